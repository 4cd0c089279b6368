/*
 * Shows one subject's details in a vertical container that a DetailsDelegate fills by calling back
 * into the public add methods, addImageIfPresent and buildSeasonsString. The subject ID comes from
 * the activity intent extra "pk". setSubjectID clears the container and header image, resets the
 * zebra alternation, refills through updateView and scrolls to the top. The options menu toggles
 * favourites, opens the delegate's extra-info activity and steps through the shared
 * ItemsListFragment's cursor, writing the new "pk" and "position" back into the intent. updateView
 * must run before the add methods, because it sets dh, marginInPixels and detailsDelegate.
 */
package de.ralsabex.tourenframework.app.details;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app._implementierung.TourDetailsDelegate;
import de.ralsabex.tourenframework.app.helpers.BaseFragment;
import de.ralsabex.tourenframework.app.helpers.HistoryFavoritesHelper;
import de.ralsabex.tourenframework.app.helpers.ImageViewAsyncLoad;
import de.ralsabex.tourenframework.app.helpers.ImageViewAsyncLoadListener;
import de.ralsabex.tourenframework.app.helpers.LayoutUtils;
import de.ralsabex.tourenframework.app.helpers.ValueFormatter;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;
import de.ralsabex.tourenframework.app.itemslist.ItemsListContentAdapter;
import de.ralsabex.tourenframework.app.itemslist.ItemsListFragment;
import de.ralsabex.tourenframework.app.map.MapFragment;

import java.util.regex.Pattern;

public class DetailsFragment extends BaseFragment {

	/**
	 * Flips after each zebra-coloured row, so rows alternate between zebraBGColor0 and
	 * zebraBGColor1; setSubjectID resets it so each subject starts with colour 0.
	 */
	private boolean backgroundColorSecondary;

	/**
	 * Replaced by a new TourDetailsDelegate on each updateView; the menu handlers and the add
	 * methods depend on updateView having run first.
	 */
	DetailsDelegate detailsDelegate;

	/**
	 * Kept from onCreateOptionsMenu so updateOptionsMenu can adjust the items after moving to
	 * another subject; null until the menu has been created.
	 */
	private Menu optionsMenu;
	private View view;
	private DBHelper dh;
	private String subjectID;

	/**
	 * 9 dp converted to pixels in updateView; used as the left and right margin of every added
	 * row.
	 */
	private int marginInPixels;

	/**
	 * Copied once, when the fragment is constructed, from DetailsActivity's static field;
	 * moveToPosition reads its adapter, while updateOptionsMenu checks the static field directly.
	 */
	private ItemsListFragment itemsListFragment = DetailsActivity.itemsListFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The retained instance keeps subjectID and the other fields when the activity is
		// recreated.
		setRetainInstance(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.details, menu);
		optionsMenu = menu;
		updateOptionsMenu();
	}

	/**
	 * Does nothing until both a subject and the menu exist. The favourite icon shows minus when
	 * the subject is already a favourite and plus otherwise. Next/previous are removed when the
	 * "hideNextPrevButtons" extra is set, on tablets, or when no items list is shared.
	 */
	private void updateOptionsMenu() {
		if (getSubjectID() != null && optionsMenu != null) {
			if (optionsMenu.findItem(R.id.action_favorites) != null) {
				FragmentActivity activity = getActivity();
				MenuItem iFaves = optionsMenu.findItem(R.id.action_favorites);
				boolean isFave = HistoryFavoritesHelper.isFavorite(getSubjectID(), activity);
				if (isFave) {
					iFaves.setIcon(R.drawable.minus_bar_button);
				} else {
					iFaves.setIcon(R.drawable.plus_bar_button);
				}

				boolean hideNextPrev = activity.getIntent().getBooleanExtra("hideNextPrevButtons", false);
				if (hideNextPrev || LayoutUtils.isTabletDevice(activity)) {
					optionsMenu.removeItem(R.id.action_next);
					optionsMenu.removeItem(R.id.action_prev);
				} else if (activity instanceof DetailsActivity) {
					if (DetailsActivity.itemsListFragment == null) {
						optionsMenu.removeItem(R.id.action_next);
						optionsMenu.removeItem(R.id.action_prev);
					}
				}
				
				// disable and dim the button if necessary
				boolean hideRelated = getActivity().getIntent().getBooleanExtra("hideRelatedButton", false);
				// The intent extra takes precedence; the delegate is asked only when the extra is
				// false.
				if (!hideRelated) {
					hideRelated = detailsDelegate.hideAddInfoButton();
				}
				if (hideRelated) {
					// Alpha 80 of 255 dims the icon to show that the disabled item cannot be used.
					optionsMenu.findItem(R.id.action_related).getIcon().setAlpha(80);
					optionsMenu.findItem(R.id.action_related).setEnabled(false);
				} else {
					optionsMenu.findItem(R.id.action_related).getIcon().setAlpha(255);
					optionsMenu.findItem(R.id.action_related).setEnabled(true);
				}
			}
		}
	}

	// menu selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean actionConsumed = false;
		String subjectID = getSubjectID();
		// Without a subject, every item returns false, including those the superclass would
		// otherwise handle.
		if (subjectID != null) {
			FragmentActivity activity = getActivity();
			switch (item.getItemId()) {
			case R.id.action_favorites: // "Favorite" item has been selected

				// toggleFavorite returns the new state, so the icon offers the next action: minus
				// to remove, plus to add.
				boolean isFave = HistoryFavoritesHelper.toggleFavorite(subjectID, activity);
				if (isFave) {
					item.setIcon(R.drawable.minus_bar_button);
				} else {
					item.setIcon(R.drawable.plus_bar_button);
				}
				actionConsumed = true;
				break;
			case R.id.action_related:
				Intent intt = detailsDelegate.addInfoActivityIntent(this);
				// A null intent from the delegate leaves the item unconsumed.
				if (intt != null) {
					startActivity(intt);
					actionConsumed = true;
				}
				break;
			case R.id.action_next:
				// A missing "position" extra yields -1, so next tries 0 and previous tries -2,
				// which moveToPosition rejects with a toast.
				int pos = activity.getIntent().getIntExtra("position", -1);
				pos++;
				actionConsumed = moveToPosition(this, pos);
				break;

			case R.id.action_prev:
				pos = activity.getIntent().getIntExtra("position", -1);
				pos--;
				actionConsumed = moveToPosition(this, pos);
				break;
			default:
				actionConsumed = super.onOptionsItemSelected(item);
			}
		}
		return actionConsumed;
	}

	/**
	 * Example: with a cursor of 5 rows, position 4 and next gives 5, which is out of range and
	 * shows the no-more-entries toast. A valid position takes column 0 of that row as the new pk,
	 * reloads this fragment, switches back to the Details tab, refreshes the menu and points the
	 * map fragment, if it exists, at that single subject. The pk must parse as a long.
	 */
	private boolean moveToPosition(DetailsFragment fragment, int pos) {
		boolean actionConsumed = false;
		ActionBarActivity activity = (ActionBarActivity) getActivity();
		ItemsListContentAdapter ca = itemsListFragment.getAdapter();
		if (ca == null) {
			Log.e(null, "no ItemsListContentAdapter");
		} else if (pos > -1 && pos < ca.getCursor().getCount()) {
			ca.getCursor().moveToPosition(pos);
			String nextSubjectPK = ca.getCursor().getString(0);
			fragment.setSubjectID(nextSubjectPK);
			// onCreateView and the next step read "pk" and "position" from the intent, so both are
			// updated here.
			activity.getIntent().putExtra("pk", nextSubjectPK);
			activity.getIntent().putExtra("position", pos);
			activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(0));
			updateMenu();
			MapFragment mf = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("map");
			if (mf != null) {
				mf.setSubjectPKs(new long[] { Long.parseLong(nextSubjectPK) });
			}
			actionConsumed = true;
		} else {
			Toast.makeText(activity, "Keine weiteren Eintr\u00e4ge", Toast.LENGTH_SHORT).show();
		}

		return actionConsumed;
	}

	private void updateMenu() {
		updateOptionsMenu();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.details_fragment, container, false);
		// Without a "pk" extra, the placeholder views are cleared instead of being filled.
		subjectID = getActivity().getIntent().getStringExtra("pk");
		if (subjectID != null) {
			updateView();
		} else {
			emptyContentView(R.id.imageView);
			emptyContentView(R.id.textView_icon);
			emptyContentView(com.google.android.gms.R.id.text1);
			emptyContentView(com.google.android.gms.R.id.text2);
			emptyContentView(R.id.text3);
		}
		return view;
	}

	/**
	 * IDs not present in the layout are skipped. ImageViews lose their drawable and TextViews get
	 * empty text; any other view type throws.
	 */
	private void emptyContentView(int viewID) {
		View v = view.findViewById(viewID);
		if (v != null) {
			if (v instanceof ImageView)
				((ImageView) v).setImageDrawable(null);
			else if (v instanceof TextView)
				((TextView) v).setText("");
			else
				throw new UnsupportedOperationException("emptyContentView not implemented for class " + v.getClass().getName());
		}
	}

	private void updateView() {
		// dont load the image of the previous detail
		ImageViewAsyncLoad.cancelCurrentDisplay((ImageView) view.findViewById(R.id.imageView1), true);
		dh = DBHelper.get(getActivity().getApplicationContext());
		marginInPixels = ValueFormatter.dp2px(9, getActivity());

		// dh and marginInPixels are set above because the delegate's updateView calls back into
		// the add methods that use them.
		detailsDelegate = new TourDetailsDelegate();
		detailsDelegate.updateView(DetailsFragment.this, view, getSubjectID());
		updateMenu();
	}

	/**
	 * Loads the delegate's thumbnail, given by file name and remote URL, into imageView1 only when
	 * the name is not blank. The height is adjusted right away, again when loading finishes, and
	 * on every global layout, because the width is 0 until the view has been laid out.
	 */
	public void addImageIfPresent() {
		final ImageView iv = (ImageView) view.findViewById(R.id.imageView1);
		String thumbnailName = detailsDelegate.thumbnailFilename(getActivity());
		if (thumbnailName != null && thumbnailName.trim().length() > 0) {
            ImageViewAsyncLoad.loadImageAsync(iv, thumbnailName, detailsDelegate.remoteImageURL(getActivity()), new ImageViewAsyncLoadListener() {
                @Override
                public void imageLoadingFinished() {
                    adjustImageViewHeight(iv, true);
                }
            });
            adjustImageViewHeight(iv, true);
			ViewTreeObserver vto = iv.getViewTreeObserver();
			if (vto == null)	// in case we already have a deprecated view exception
				throw new NullPointerException();	// TODO crash is better than ignoring really
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					adjustImageViewHeight(iv, true);
				}
			});
		}
	}

	// TODO refactor: scale hier weg
	private void adjustImageViewHeight(ImageView iv, boolean scaleUp) {
		int w = iv.getWidth();
		// Skips while the view is not yet laid out (width 0) or has no drawable; the cast assumes
		// the drawable wraps a bitmap.
		if (w > 0 && iv.getDrawable() != null) {
			Bitmap bmp = ((BitmapDrawable) iv.getDrawable()).getBitmap();
			int idh = bmp.getHeight();
			int idw = bmp.getWidth();
            int idwd2p = ValueFormatter.dp2px(idw, getActivity());
			float scale = (float) w / (float) idw;
			float scaleidw2p = (float) w / (float) idwd2p;
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) iv.getLayoutParams();
			assert(llp!=null);
			int oldHeight = llp.height;
            // With scaleUp false and the view wider than the bitmap's width converted from dp, the
            // height becomes the bitmap height converted from dp, so the image is not stretched
            // further.
            if (!scaleUp && scaleidw2p>1) {
                llp.height = ValueFormatter.dp2px(idh, getActivity());
            } else {
                // Fills the width: a 600 px wide view and a 300×200 bitmap give scale 2.0, so the
                // height is round(200 × 2.0) + 4 = 404.
                int h = Math.round(idh * scale) + 4;

                if (llp.height != h) {
                    llp.height = h;
                }
            }
			// Only a changed height is set: setting the params lays out again, which calls this
			// method again from onGlobalLayout.
			if (llp.height != oldHeight)
				iv.setLayoutParams(llp);
		}
	}

	public void addLinkCell(String readableName, String url) {
		createAndAddTextViewFromValue(readableName, null, false);
	}

	/**
	 * Bold grey 19 sp header that spans the full width, with 15 dp of top padding; spec must not
	 * be null, since a null value yields no view.
	 */
	public void createAndAddHeaderWithTitle(String spec) {
		TextView tv = createAndAddTextViewFromValue(spec, null, false);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		tv.setTypeface(null, Typeface.BOLD);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		tv.setTextColor(Color.rgb(150, 150, 150));
		tv.setPadding(marginInPixels, ValueFormatter.dp2px(15, getActivity()), marginInPixels, 0);
		tv.setAutoLinkMask(0);
		tv.setBackgroundResource(R.drawable.details_header_background);
	}

	public TextView createAndAddTextViewFromAttribute(String attName) {
		return createAndAddTextViewFromAttribute(attName, null, false);
	}

	public TextView createAndAddTextViewFromAttribute(String attName, String optionalPrefix) {
		return createAndAddTextViewFromAttribute(attName, optionalPrefix, false);
	}

	/**
	 * Reads the named attribute of the current subject from dh; a null value adds nothing and
	 * returns null.
	 */
	public TextView createAndAddTextViewFromAttribute(String attName, String optionalPrefix, boolean zebraColor) {
		String value = dh.getAttributeValue(attName, subjectID);
		return createAndAddTextViewFromValue(value, optionalPrefix, zebraColor);
	}

	public TextView createAndAddTextViewFromValue(String value, String optionalPrefix, boolean zebraColor) {
		return createAndAddTextViewFromValue(value, optionalPrefix, zebraColor, null);
	}

	/**
	 * A null image adds nothing and returns null. Otherwise the image is appended with side
	 * margins, and its height is recomputed on each global layout using the given scaleUp.
	 */
	public ImageView createAndAddImageView(Drawable image, final boolean scaleUp) {
		final ImageView iv;
		if (image == null) {
			iv = null;
		} else {
			iv = new ImageView(view.getContext());
            int pad6 = ValueFormatter.dp2px(6, getActivity());
			iv.setPadding(0, 0, 0, pad6);
			iv.setImageDrawable(image);
			LinearLayout ll = (LinearLayout) view.findViewById(R.id.detailsViewContainer);
			ll.addView(iv);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(marginInPixels, 0, marginInPixels, 0);
			iv.setLayoutParams(llp);
			ViewTreeObserver vto = iv.getViewTreeObserver();
			if (vto == null)	// in case we already have a deprecated view exception
				throw new NullPointerException();	// TODO crash is better than ignoring really
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					adjustImageViewHeight(iv, scaleUp);
				}
			});
		}
		return iv;
	}

	/**
	 * Appends an 18 sp row to the container. The text is the prefix, a space and the value, so
	 * "Länge:" and "12 km" give "Länge: 12 km"; a null or empty prefix leaves the value alone. A
	 * null value adds nothing and returns null.
	 */
	public TextView createAndAddTextViewFromValue(String value, String optionalPrefix, boolean zebraColor, String iconName) {
		TextView tv;
		if (value == null) {
			tv = null;
		} else {
			tv = new TextView(view.getContext());
            int pad6 = ValueFormatter.dp2px(6, getActivity());
			tv.setPadding(0, 0, 0, pad6);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tv.setLinkTextColor(Color.rgb(0, 0, 128));
			// A zebra row takes the next alternating colour and gets padding on every side,
			// replacing the bottom-only padding.
			if (zebraColor) {
				tv.setBackgroundColor(backgroundColorSecondary ? detailsDelegate.zebraBGColor1(getActivity()) : detailsDelegate.zebraBGColor0(getActivity()));
				backgroundColorSecondary = !backgroundColorSecondary;
				tv.setPadding(pad6, pad6, pad6, pad6);
			}
			String caption = (optionalPrefix == null || optionalPrefix.length() <= 0 ? "" : optionalPrefix + " ") + value;
			tv.setText(caption);
			LinearLayout ll = (LinearLayout) view.findViewById(R.id.detailsViewContainer);
			ll.addView(tv);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(marginInPixels, 0, marginInPixels, 0);
			// The icon name is resolved to a drawable drawn left of the text; vertical padding and
			// centring keep the text aligned with the icon.
			if (iconName != null) {
				int res = ValueFormatter.drawableNameToID(iconName, getActivity().getApplicationContext());
				tv.setCompoundDrawablePadding(ValueFormatter.dp2px(9, getActivity()));
				tv.setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
				tv.setPadding(0, pad6, 0, pad6);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				llp.setMargins(marginInPixels, 0, marginInPixels, 0);
			}
			tv.setLayoutParams(llp);
			// Matches numbers that start with 0 or +, continue with at least five digits, spaces,
			// slashes, parentheses, dots or hyphens, and end in a digit; for example, "0123/45678"
			// becomes a tel: link.
			Pattern phonePattern = Pattern.compile("(\\(|^|\\b)\\(?[0+]{1}[0-9(/) .-]{5,}[0-9](\\b|$)");
			// Auto-linking is turned off, so links come only from the two addLinks calls below.
			tv.setAutoLinkMask(0);
			Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			Linkify.addLinks(tv, phonePattern, "tel:");
		}
		return tv;
	}

	/**
	 * Joins, in the order spring, summer, autumn, winter, each season whose attribute is "Ja",
	 * separated by ", "; summer and autumn give "Sommer, Herbst", and no season gives an empty
	 * string.
	 */
	public String buildSeasonsString() {
		StringBuilder tmp = new StringBuilder();
		if ("Ja".equals(dh.getAttributeValue("fruehjahr", subjectID))) {
			tmp.append("Frühjahr");
		}
		if ("Ja".equals(dh.getAttributeValue("sommer", subjectID))) {
			if (tmp.length() > 0)
				tmp.append(", ");
			tmp.append("Sommer");
		}
		if ("Ja".equals(dh.getAttributeValue("herbst", subjectID))) {
			if (tmp.length() > 0)
				tmp.append(", ");
			tmp.append("Herbst");
		}
		if ("Ja".equals(dh.getAttributeValue("winter", subjectID))) {
			if (tmp.length() > 0)
				tmp.append(", ");
			tmp.append("Winter");
		}
		return tmp.toString();
	}	

	public String getSubjectID() {
		return subjectID;
	}

	/**
	 * Needs the view from onCreateView. The old rows and image are cleared before updateView
	 * refills them, so content from the previous subject does not remain.
	 */
	public void setSubjectID(String subjectID) {
		this.subjectID = subjectID;
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.detailsViewContainer);
		ll.removeAllViewsInLayout();
		ImageView iv = ((ImageView)view.findViewById(R.id.imageView1));
		iv.setImageDrawable(null);
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) iv.getLayoutParams();
		// Height 0 collapses the header image until adjustImageViewHeight sets a height for the
		// new subject's image.
		llp.height = 0;
		iv.setLayoutParams(llp);
		backgroundColorSecondary = false;
		updateView();
		scrollToTop();
	}

	private void scrollToTop() {
		ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView1);
		// Scrolls back to the top so the new subject is shown from its start.
		scrollView.smoothScrollTo(0, 0);
	}
}
