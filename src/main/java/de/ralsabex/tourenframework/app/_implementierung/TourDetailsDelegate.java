/*
 * Fills a tour's detail fragment and supplies the extras around it. updateView records the subject
 * in history and reads name, text, distance and a duration class in one joined query. It then
 * appends the image, intro texts and the "Tourinfo", "Wissenswertes" and "Wegbeschreibung"
 * sections, in that order, through the fragment's builder methods. It also stores the subject ID
 * in a field read by addInfoActivityIntent, remoteImageURL and thumbnailFilename, so those need
 * updateView to have run first.
 */
package de.ralsabex.tourenframework.app._implementierung;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.R;

import de.ralsabex.tourenframework.app.details.DetailsDelegate;
import de.ralsabex.tourenframework.app.details.DetailsFragment;
import de.ralsabex.tourenframework.app.helpers.AppConfig;
import de.ralsabex.tourenframework.app.helpers.HistoryFavoritesHelper;
import de.ralsabex.tourenframework.app.helpers.LayoutUtils;
import de.ralsabex.tourenframework.app.helpers.ValueFormatter;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;

public class TourDetailsDelegate implements DetailsDelegate {

	/**
	 * Set by updateView and null until then.
	 */
	private String subjectID;

	@Override
	public void updateView(DetailsFragment fragment, View view,
			String subjectID_) {
		this.subjectID = subjectID_;
		final DBHelper dh = DBHelper.get(fragment.getActivity()
				.getApplicationContext());

		HistoryFavoritesHelper.addToHistory(subjectID, fragment.getActivity());

		final SQLiteDatabase db = dh.getReadableDatabase();
		// The join only yields a row when the subject has a linked geolocation. The indices used
		// below are 0 for the name, 1 for the additional text, 4 for the distance from the current
		// location and 7 for zInteger_0, the duration class.
		final Cursor c = db
				.rawQuery(
						"select s.ZSUBJECTNAME, s.ZADDITIONALTEXT, s.ZTHUMBNAILTEXT, s.ZADDITIONALTHUMBNAILTEXT, l.ZDISTANCEFROMCURRENTLOCATION, s.ZSUBJECTTYPE, s.ZSTATUSFLAG, s.zInteger_0  from ZNLSUBJECT s, ZNLGEOLOCATION l where s.ZLOCATION = l.Z_PK and s.Z_PK = ?",
						new String[] { subjectID });
		c.moveToFirst();
		// On phones the activity title shows the tour name; on tablets the title is left
		// unchanged.
		if (!LayoutUtils.isTabletDevice(fragment.getActivity())) {
			fragment.getActivity().setTitle(c.getString(0));
		}
		((TextView) view.findViewById(R.id.text1)).setText(c.getString(0));
		final TextView tv = (TextView) view.findViewById(R.id.text1);
		final Context context = fragment.getActivity();
		tv.setTextColor(context.getResources().getColor(
				de.talmelix.fahrradguide.bayern.R.color.mainAppTextColor));
		((TextView) view.findViewById(R.id.text2)).setText(c.getString(1));
		((TextView) view
				.findViewById(de.talmelix.fahrradguide.bayern.R.id.text3))
				.setText(ValueFormatter.distanceToReadableText(c.getFloat(4)));

		// Read before the cursor is closed, because the switch further down needs it after the
		// cursor is gone.
		final int dauerklasse = c.getInt(7);

		c.close();

		String value = null;

		// Image
		fragment.addImageIfPresent();

		// Intro Texts
		{
			value = DBHelper.get(context).getAttributeValue(
					"tourUntertitelKurzverlauf", subjectID);
			final String value2 = DBHelper.get(context).getAttributeValue(
					"tourencharakterLang", subjectID);
			fragment.createAndAddTextViewFromValue(value, null, false);
			// The long character text is shown only when present and not identical to the short
			// course text, so the same paragraph never appears twice.
			if ((value2 != null) && !value2.equals(value)) {
				fragment.createAndAddTextViewFromValue(value2, null, false);
			}
		}

		// Tourinfo
		fragment.createAndAddHeaderWithTitle("Tourinfo");
		fragment.createAndAddTextViewFromAttribute("tourencharakterKurz",
				"Charakter:", true);
		fragment.createAndAddTextViewFromAttribute("schwierigkeit",
				"Schwierigkeit:", true);
		fragment.createAndAddTextViewFromAttribute("inhaltspaket", "Region:",
				true);
		// When this returns null, no Jahreszeit row is added.
		value = fragment.buildSeasonsString();
		if (value != null) {
			fragment.createAndAddTextViewFromValue(value, "Jahreszeit: ", true);
		}
		fragment.createAndAddTextViewFromAttribute("kindgerecht",
				"Kindgerecht:", true);
		fragment.createAndAddTextViewFromAttribute("ausgangspunkt",
				"Ausgangspunkt:", true);
		fragment.createAndAddTextViewFromAttribute("endpunkt", "Endpunkt:",
				true);
		fragment.createAndAddTextViewFromAttribute("markierung", "Markierung:",
				true);
		// Class 0 to 3 maps to Kurztour, Halbtagestour, Tagestour and Mehrtagestour; any other
		// value adds no Dauer row.
		switch (dauerklasse) {
		case 0:
			fragment.createAndAddTextViewFromValue("Kurztour", "Dauer:", true);
			break;
		case 1:
			fragment.createAndAddTextViewFromValue("Halbtagestour", "Dauer:",
					true);
			break;
		case 2:
			fragment.createAndAddTextViewFromValue("Tagestour", "Dauer:", true);
			break;
		case 3:
			fragment.createAndAddTextViewFromValue("Mehrtagestour", "Dauer:",
					true);
			break;
		}

		// find out if section is needed
		final String essenUndTrinken = DBHelper.get(context)
				.getAttributeValue("essenUndTrinken", subjectID);
		final String tipp = DBHelper.get(context).getAttributeValue("tipp",
				subjectID);
		final String uebernachten = DBHelper.get(context).getAttributeValue(
				"uebernachten", subjectID);
		final String tVBTour = DBHelper.get(context).getAttributeValue(
				"tVBTour", subjectID);
		final String hinweis = DBHelper.get(context).getAttributeValue(
				"hinweis", subjectID);
		final String info = DBHelper.get(context).getAttributeValue("info",
				subjectID);
		final String sehenswertes = DBHelper.get(context).getAttributeValue(
				"sehenswertes", subjectID);
		final String ausruestung = DBHelper.get(context).getAttributeValue(
				"ausruestung", subjectID);
		final String bademoeglichkeit = DBHelper.get(context)
				.getAttributeValue("bademoeglichkeit", subjectID);
		final String materialverleih = DBHelper.get(context)
				.getAttributeValue("materialverleih", subjectID);
		final String verkehrsanbindung = DBHelper.get(context)
				.getAttributeValue("verkehrsanbindung", subjectID);

		// Wissenswertes
		if (!((essenUndTrinken == null) && (tipp == null)
				&& (uebernachten == null) && (tVBTour == null)
				&& (hinweis == null) && (info == null)
				&& (sehenswertes == null) && (ausruestung == null)
				&& (bademoeglichkeit == null) && (materialverleih == null) && (verkehrsanbindung == null))) {

			fragment.createAndAddHeaderWithTitle("Wissenswertes");
			fragment.createAndAddTextViewFromAttribute("essenUndTrinken",
					"Einkehr:");
			fragment.createAndAddTextViewFromAttribute("tipp", "Tipp:");
			fragment.createAndAddTextViewFromAttribute("uebernachten",
					"Unterkunft:");
			fragment.createAndAddTextViewFromAttribute("tVBTour", "Tourist Info:");
			fragment.createAndAddTextViewFromAttribute("hinweis", "Hinweis:");
			fragment.createAndAddTextViewFromAttribute("info", "Info:");
			fragment.createAndAddTextViewFromAttribute("sehenswertes", "Sehenswertes:");

			fragment.createAndAddTextViewFromAttribute("ausruestung", "Karten:");
			fragment.createAndAddTextViewFromAttribute("bademoeglichkeit", "Wegbeschaffenheit:");
			fragment.createAndAddTextViewFromAttribute("materialverleih", "Hinweis:");
			fragment.createAndAddTextViewFromAttribute("verkehrsanbindung", "Übernachten:");
		}


		// Wegbeschreibung
		fragment.createAndAddHeaderWithTitle("Wegbeschreibung");
		// The route description row is added without a label.
		fragment.createAndAddTextViewFromAttribute("wegbeschreibung");

		fragment.createAndAddTextViewFromAttribute("autor", "Autor:");

	}

	/**
	 * Index 0 uses the zebraTableBGColor1 resource and index 1 uses zebraTableBGColor2.
	 */
	@Override
	public int zebraBGColor0(Context ctxt) {
		return ctxt
				.getResources()
				.getColor(de.talmelix.fahrradguide.bayern.R.color.zebraTableBGColor1);
	}

	@Override
	public int zebraBGColor1(Context ctxt) {
		return ctxt
				.getResources()
				.getColor(
						de.talmelix.fahrradguide.bayern.R.color.zebraTableBGColor2);
	}

	/**
	 * Returning false keeps the extras button visible; it opens the intent built below with the
	 * stored subject ID.
	 */
	@Override
	public boolean hideAddInfoButton() {
		return false;
	}

	@Override
	public Intent addInfoActivityIntent(DetailsFragment fragment) {
		final Intent intt = new Intent(fragment.getActivity(),
				AddInfoActivity.class);
		intt.putExtra("title", "Karten");
		intt.putExtra("subjectID", this.subjectID);
		return intt;
	}

	@Override
	public String remoteImageURL(Context ctx) {
		// A base path without a trailing slash gets one appended, so "res" and "a.jpg" give
		// "res/pictures/a.jpg".
		String urlpath = AppConfig.getAdditionalResourcesWebserverPath(ctx);
		if (urlpath != null) {
			if (!urlpath.endsWith("/")) {
				urlpath += "/";
			}
		}
		final String strURL = String.format(
				"%spictures/%s",
				urlpath,
				thumbnailFilename(ctx));
		return strURL;
	}

	@Override
	public String thumbnailFilename(Context ctx) {
		// Tries the attribute "bild", then "logo", then the zThumbnailText property, keeping the
		// first non-null result. The final replaceAll uses a regex and replaces every ".png"
		// anywhere in the name, not only at the end.
		final DBHelper dh = DBHelper.get(ctx);
		String bild = dh.getAttributeValue("bild", this.subjectID);
		if (bild == null) { // fallback
			bild = dh.getAttributeValue("logo", this.subjectID);
		}
		if (bild == null) { // fallback
			bild = dh.propertyValueForID(this.subjectID, "zThumbnailText");
		}
		// Missing or whitespace-only names return null.
		if ((bild == null) || (bild.trim().length() == 0)) {
			return null;
		}

		// use .jpg instead of .png
		return bild.replaceAll("\\.png", ".jpg");
	}
}
