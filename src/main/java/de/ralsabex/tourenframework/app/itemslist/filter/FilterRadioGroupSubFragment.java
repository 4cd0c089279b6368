/*
 * Shows a row of radio buttons from which the user picks exactly one filter option. Index 0 is a
 * default button that adds no condition, followed by the icon buttons, then one text button per
 * option. Every button is tagged with its position, and a checked position i selects
 * sqlExpressions[i-1]. The title, default label and options are set through init and addOption
 * before the view is built; they are saved and restored along with the checked index.
 */
package de.ralsabex.tourenframework.app.itemslist.filter;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.helpers.ValueFormatter;

import java.util.ArrayList;

public class FilterRadioGroupSubFragment extends FilterSubFragment {

	private String title;
	private String defaultButtonLabel;
	private int[] iconResIDs;
	/**
	 * Fallback used when no button in the view is checked; it also carries the restored index
	 * until the view exists.
	 */
	private int checkedIndex;
	private ArrayList<String> sqlExpressions = new ArrayList<String>();
	private ArrayList<String> labels = new ArrayList<String>();
	private View view;

	public FilterRadioGroupSubFragment() {
	}

	public FilterRadioGroupSubFragment init(String title, String defaultButtonLabel) {
		this.title = title;
		this.defaultButtonLabel = defaultButtonLabel;
		return this;
	}

	public FilterRadioGroupSubFragment addOption(String label, String sqlExpression) {
		labels.add(label);
		sqlExpressions.add(sqlExpression);
        return this;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putString("defaultButtonLabel", defaultButtonLabel);
		outState.putIntArray("iconResIDs", iconResIDs);
		// getCheckedIndex reads the live radio group, so the view must already exist when state is
		// saved.
		outState.putInt("checkedIndex", getCheckedIndex());
		outState.putStringArrayList("labels", labels);
		outState.putStringArrayList("sqlExpressions", sqlExpressions);
	}

	@Override
	public void onViewStateRestored(final Bundle savedInstanceState) {
		initFromBundle(savedInstanceState);
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void initFromBundle(final Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState;
        if (bundle != null) {
            // Accepts either this fragment's own state or a parent bundle that nests it under
            // key().
            if (bundle.containsKey(this.key()))
                bundle = savedInstanceState.getBundle(this.key());
            if (bundle != null) {
                title = bundle.getString("title");
                defaultButtonLabel = bundle.getString("defaultButtonLabel");
                iconResIDs = bundle.getIntArray("iconResIDs");
                labels = bundle.getStringArrayList("labels");
                sqlExpressions = bundle.getStringArrayList("sqlExpressions");
                checkedIndex = bundle.getInt("checkedIndex");
                if (view != null) {
                    setCheckedIndex(checkedIndex);
                }
            }
        }
	}

	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.filter_radio_fragment, container, false);

        // Restoring first supplies the title, labels and icons that the buttons below are built
        // from.
        if (savedInstanceState != null)
           onViewStateRestored(savedInstanceState);

		assert view != null;
        TextView label = (TextView) view.findViewById(R.id.label);
        label.setText(title);

		RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);

        // Read before the children are removed: the live selection if there is one, otherwise
        // checkedIndex.
        final int ci = getCheckedIndex();

		radioGroup.removeAllViewsInLayout();

		int tag = 0;

		RadioButton butDefault = (RadioButton) inflater.inflate(R.layout.filter_radiobutton_text, container, false);
		assert butDefault != null;
		// Tags run 0, 1, 2 in the order the buttons are added, which matches their child
		// positions; setCheckedIndex finds buttons by these tags.
		butDefault.setTag(Integer.valueOf(tag++));
		butDefault.setText(defaultButtonLabel);
		radioGroup.addView(butDefault);

		int dp20neg = 0;

		// The negative top margin of -22 dp is applied to text buttons only when there are icons;
		// all buttons are 40 dp high.
		if (iconResIDs != null && iconResIDs.length > 0)
			dp20neg = ValueFormatter.dp2px(-22, getActivity());
		int dp40 = ValueFormatter.dp2px(40, getActivity());
		ViewGroup.LayoutParams llp = butDefault.getLayoutParams();
		assert llp != null;
		// A width of 0 with weight 1 makes the buttons share the row width equally.
		llp.width = 0;
		((LinearLayout.LayoutParams) llp).weight = 1;
		((LinearLayout.LayoutParams) llp).topMargin = dp20neg;
		llp.height = dp40;

		if (iconResIDs != null) {
			for (int id : iconResIDs) {
				RadioButton but = (RadioButton) inflater.inflate(R.layout.filter_radiobutton_icon, container, false);
				assert but != null;
				but.setTag(Integer.valueOf(tag++));
				radioGroup.addView(but);
				// The icon is drawn above the button as its top compound drawable.
				Drawable d = getActivity().getResources().getDrawable(id);
				but.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

				llp = but.getLayoutParams();
				assert llp != null;
				llp.width = 0;
				llp.height = dp40;
				((LinearLayout.LayoutParams) llp).weight = 1;
			}
		}

		if (labels != null) {
			for (String l : labels) {
				RadioButton but = (RadioButton) inflater.inflate(R.layout.filter_radiobutton_text, container, false);
				assert but != null;
				but.setTag(Integer.valueOf(tag++));
				but.setText(l);
				radioGroup.addView(but);

				llp = but.getLayoutParams();
				assert llp != null;
				llp.width = 0;
				((LinearLayout.LayoutParams) llp).weight = 1;
				llp.height = dp40;
                ((LinearLayout.LayoutParams) llp).topMargin = dp20neg;
			}
		}

        int cix = ci;
        // An explicitly saved "checkedIndex" overrides the value that was read before the rebuild.
        if (savedInstanceState != null)
            cix = savedInstanceState.getInt("checkedIndex");
        
        setCheckedIndex(cix);
        
        return view;
	}

	private int getCheckedIndex() {
		RadioGroup rg = (RadioGroup) view.findViewById(R.id.radioGroup);
		// When nothing is checked, no child is found and indexOfChild gives -1, so the stored
		// checkedIndex is returned instead.
		int ret = rg.indexOfChild(view.findViewById(rg.getCheckedRadioButtonId()));
		if (ret < 0)
			ret = checkedIndex;
		return ret;
	}

	private void setCheckedIndex(int index) {
		assert index > -1;
		RadioGroup rg = (RadioGroup) view.findViewById(R.id.radioGroup);
		assert index < rg.getChildCount();
		// The button is found by its tag; an index with no matching button leaves the selection
		// unchanged.
		View button = rg.findViewWithTag(Integer.valueOf(index));
		if (button != null) {
			int cid = button.getId();
			// Clearing first makes check start from an empty selection.
			rg.clearCheck();
			rg.check(cid);
		}
	}

	@Override
	public void resetFilter() {
		// Reset goes through the view and selects the default button at index 0.
		RadioGroup rg = (RadioGroup) view.findViewById(R.id.radioGroup);
		if (rg != null)
			setCheckedIndex(0);
	}

	@Override
	public String sqlConditions() {
        int ix = getCheckedIndex();
		// Index 0 means no condition. Index i returns sqlExpressions[i-1], so the first added
		// option, at index 1, returns expression 0.
		return ix == 0 ? null : sqlExpressions.get(ix - 1);
	}

	@Override
	public String key() {
		// The key combines the title with the hash of the expression list, so instances configured
		// identically share a key. Without options, each instance gets its own key from its own
		// hashCode.
		return (sqlExpressions == null || sqlExpressions.size() == 0) ? "INVALIDKEY@" + hashCode() : "radio:" + title + "@" + sqlExpressions.hashCode();
	}
}
