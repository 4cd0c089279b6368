/*
 * Feeds the content pack list in two sections: up to three packs nearest the current location,
 * then every pack. The constructor loads all packs and, through getList, fills the static
 * nearbyContentPacks from the three closest localized pack names in the database. Positions 0 and
 * 4 are section headers, 1 to 3 are the nearby slots and 5 onward is the full list. getView fills
 * each pack cell with its title, description and either a purchased marker or the price known to
 * the hosting purchase activity.
 */
package de.ralsabex.tourenframework.app.contentpacks;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;
import de.ralsabex.tourenframework.app.inAppPurchase.InAppPurchaseActivity;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ContentpacksAdapter extends ArrayAdapter<ContentPack> {

	public WeakReference<ContentpacksFragment> fragment;
	/**
	 * Position drawn with the selection color; -1 marks none.
	 */
	int selectedPosition = -1;
	LayoutInflater inflater;
	/**
	 * Static, so it is shared by every adapter instance and rebuilt by each constructor.
	 */
	private static ContentPack[] nearbyContentPacks;

	public ContentpacksAdapter(Context context) {
		super(context, R.layout.datapacks_list_cell, R.id.tvTitle,
				getList(context));
		inflater = LayoutInflater.from(context);
	}

	private static List<ContentPack> getList(Context context) {
		List<ContentPack> ret = VarioHelper.getAllContentPacks(context);
		// getAllContentPacks gives null when there are no packs; the list then stays empty.
		if (ret == null) {
			ret = new LinkedList<ContentPack>();
		}
		// Slots stay null when fewer than three names match a pack; such rows render as empty
		// cells with a spinner.
		nearbyContentPacks = new ContentPack[3];
		// get nearest three
		Cursor c = DBHelper
				.get(context)
				.sql("SELECT DISTINCT l.zContentPackLocalizedName FROM zNLGeoLocation l ORDER BY zDistanceFromCurrentLocation LIMIT 3");
		int i = 0;
		while (c.moveToNext()) {
			String locName = c.getString(0);
			for (ContentPack cptmp : ret) {
				// Names are compared with equals, so a location whose name matches no pack leaves
				// its slot empty.
				if (locName.equals(cptmp.name)) {
					nearbyContentPacks[i++] = cptmp;
				}
			}
		}
		c.close();

		return ret;
	}

	@Override
	public int getCount() {
		// Example: 10 packs give 15 rows: a header, three nearby slots, a header, then the ten
		// packs.
		return super.getCount() + 5; // two section headers + three nearby packs
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 is a header and type 0 a pack cell, so a recycled view handed to getView for a
		// pack position is always a pack cell.
		return (position == 0 || position == 4) ? 1 : 0;
	}

	@Override
	public ContentPack getItem(int position) {
		// Example: position 2 gives nearbyContentPacks[1], position 7 gives the third pack of the
		// full list, and headers give null.
		return (position == 0 || position == 4) ? null : (position < 5) ? nearbyContentPacks[position - 1] : super.getItem(position-5);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		
		View ret;
		
		
		if (position == 0 || position == 4) {
			
			// Headers are inflated anew on each call and never reuse convertView.
			ret = inflater.inflate(R.layout.list_section_header, parent, false);
			TextView textView = (TextView)ret.findViewById(R.id.textView);
			
			if (position == 0) {
				textView.setText("In der Nähe");
			}
			
			if (position == 4) {
				textView.setText("Alle Inhaltspakete");
			}
		} else {
		
		
		// Assumes the adapter was built with an InAppPurchaseActivity as its context; the cast
		// throws otherwise.
		final InAppPurchaseActivity iapa = (InAppPurchaseActivity) getContext();

		final ContentPack cp = getItem(position);
		
		// A recycled cell or a fresh one; every text field is overwritten below.
		ret = convertView != null ? convertView : inflater.inflate(R.layout.datapacks_list_cell, parent, false);

		
		ImageView buyButton = (ImageView) ret.findViewById(com.google.android.gms.R.id.buyButton);
		// A null item is an empty nearby slot: all texts are cleared, so a recycled cell shows
		// nothing stale.
		if (cp == null) {
			buyButton.setImageDrawable(null);
			((TextView) ret.findViewById(R.id.tvDescription))
					.setText("");
			((TextView) ret.findViewById(R.id.tvTitle))
					.setText("");
			((TextView) ret.findViewById(R.id.tvPriceLabel))
					.setText("");
			ret.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

		} else {
			((TextView) ret.findViewById(R.id.tvDescription))
					.setText(cp.details);
			((TextView) ret.findViewById(R.id.tvTitle)).setText(cp.name);
			
			Collection<String> purchasedIDs = VarioHelper
					.allEnabledSKUs(iapa);

			if (purchasedIDs.contains(cp.inAppID)) {
				buyButton
						.setImageDrawable(parent.getResources().getDrawable(
								R.drawable.cell_buy_button_purchased));
				((TextView) ret.findViewById(R.id.tvPriceLabel))
						.setText("");
				ret.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			} else {
				buyButton.setImageDrawable(parent.getResources().getDrawable(
						R.drawable.cell_buy_button));
				final TextView priceLabel = (TextView) ret
						.findViewById(R.id.tvPriceLabel);
				// Prices arrive asynchronously; until the pack's price is known the label stays
				// empty and the spinner stays visible.
				if (iapa.prices == null
						|| iapa.prices.containsKey(cp.inAppID) == false) {
					priceLabel.setText("");
					ret.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				} else {
					priceLabel.setText(iapa.prices.get(cp.inAppID));
					ret.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
				}
			}
			// The background is reset on every bind, so a recycled cell does not keep another
			// row's highlight.
			if (position == selectedPosition) {
				ret.setBackgroundResource(R.color.selectionColor);
			} else {
				ret.setBackgroundResource(R.drawable.list_selector);
			}

		}


		}
		return ret;
	}
}
