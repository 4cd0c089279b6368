/*
 * List adapter over the non-hidden data bundles; its constructor fetches the list itself, so
 * construction does network I/O. Each cell shows the name, the description and a buy or purchased
 * button. It also shows the price from the hosting InAppPurchaseActivity once known, with a
 * spinner until then, and highlights the current bundle. getView casts the context to
 * InAppPurchaseActivity, so the adapter has to be built with such an activity.
 */
package de.ralsabex.tourenframework.app.datapacks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.inAppPurchase.InAppPurchaseActivity;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DatapacksAdapter extends ArrayAdapter<DataBundle>
{
	private DataManager dman;

	public DatapacksAdapter(Context context)
	{
		super(context, R.layout.datapacks_list_cell, R.id.tvTitle, getList(context));
		this.dman = new DataManager(this.getContext());
	}

	/**
	 * Hidden bundles are removed in place through the iterator, e.g. three bundles with the middle
	 * one hidden leave two cells.
	 */
	private static List<DataBundle> getList(Context context)
	{
		List<DataBundle> ret;
		if (context == null)
			ret = null;
		else
		{
			ret = new DataManager(context).getCurrentDataBundles();
			if (ret == null)
				ret = null;
			else
			{
				Iterator<DataBundle> it = ret.iterator();
				while (it.hasNext())
				{
					DataBundle dbl = it.next();
					if (dbl.hidden)
						it.remove();
				}
				if (ret == null)
					ret = Collections.emptyList();
			}
		}
		return ret;
        }
        
        @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		InAppPurchaseActivity iapa = (InAppPurchaseActivity)this.getContext();
		// super.getView inflates or reuses the cell. Every view set below is set in both branches,
		// so a recycled cell keeps nothing from its previous bundle.
		View ret = super.getView(position, convertView, parent);
		DataBundle dbl = this.getItem(position);
		((TextView)ret.findViewById(R.id.tvDescription)).
                        setText(dbl.details);
                
		((TextView)ret.findViewById(R.id.tvTitle)).
                        setText(dbl.name);
		ImageView buyButton =(ImageView)ret.findViewById(com.google.android.gms.R.id.buyButton);
		
		if (dbl.isPurchased)
		{
			buyButton.setImageDrawable(parent.getResources().getDrawable(R.drawable.cell_buy_button_purchased));
			((TextView)ret.findViewById(R.id.tvPriceLabel)).
				setText("");
			ret.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
		}
		else
		{
			buyButton.setImageDrawable(parent.getResources().getDrawable(R.drawable.cell_buy_button));
			TextView priceLabel = (TextView)ret.findViewById(R.id.tvPriceLabel);
			// Prices are keyed by the lower-cased inAppID. Without a price, the spinner stays
			// until a later list rebuild finds one.
			if (iapa.prices != null && iapa.prices.containsKey(dbl.inAppID))
			{
				priceLabel.setText(iapa.prices.get(dbl.inAppID));
				ret.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			}
			else
			{
				priceLabel.setText("");
				ret.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			}
		}
		// currentDataBundleName only reads preferences, so this per-cell check does no network
		// I/O.
		if (dbl.name.equals(this.dman.currentDataBundleName()))
		{
			ret.setBackgroundResource(R.color.selectionColor);
		}
		else
		{
			ret.setBackgroundResource(R.drawable.list_selector);
		}
		return ret;
	}
}
