/*
 * Exports the GPS tracks of every subject in one content pack as GPX files in a temporary zip,
 * which FileHelper.exportFile then sends on. exportGPX queries the pack's subjects, shows a
 * progress dialog sized to the row count and hands the cursor to doExport_ on an AsyncTask.
 * doExport_ walks the rows, parses each subject's "gPSTrack" file with GPXParser and writes one
 * entry per track through exportSingleGPX. Cancelling the dialog cancels the task, which ends the
 * loop and skips sending.
 */
package de.ralsabex.tourenframework.app.contentpacks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.helpers.FileHelper;
import de.ralsabex.tourenframework.app.helpers.LayoutUtils;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;
import de.ralsabex.tourenframework.app.map.GPXParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GPXExporter {

	/**
	 * At most eight fraction digits and English symbols, so the decimal separator is '.' on every
	 * device; 11.5 prints as "11.5", not "11.50000000".
	 */
	private static DecimalFormat llFormat = new DecimalFormat("#.########", new DecimalFormatSymbols(Locale.ENGLISH));

	public static void exportGPX(final Context ctx, final String contentPackID) {
		// Only the part after the last dot is matched: LIKE '%.Elsass' finds any zInAppID ending
		// in ".Elsass".
		String truncatedDbInAppID = VarioHelper.truncateID(contentPackID);
		final Cursor c = DBHelper.get(ctx).sql("SELECT s.zSubjectName, s.z_pk, s.zpk, p.zLocalizedName FROM zNLSubject s, zNLContentPack p " +
				"WHERE s.zContentPack = p.z_pk AND p.zInAppID LIKE '%." + truncatedDbInAppID + "'");
		c.moveToFirst();
		if (!c.isAfterLast()) {
			final String cpLocName = c.getString(3);
			final ProgressDialog pd = new ProgressDialog(ctx);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage("Exportiere GPX-Daten für Inhaltspaket: " + cpLocName);
			// doExport_ adds one step per row, including rows with no track or a failed parse, so
			// the bar reaches its maximum.
			pd.setMax(c.getCount());
			pd.show();
			final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// From here the cursor belongs to doExport_, which closes it at the end. After an
						// error it is closed in the catch below.
						doExport_(ctx, c, pd, cpLocName, this);
					} catch (Exception ex) {
						c.close();
						LayoutUtils.toastL(ctx, "Die Daten konnten nicht exportiert werden. Bitte versuchen Sie es später noch einmal.");
						Log.e(null, "Error while trying to export GPX for pack: " + contentPackID, ex);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					pd.dismiss();
				}

				@Override
				protected void onCancelled() {
					pd.dismiss();
				}
			};
			task.execute();	
		} else {
			c.close();
		}
	}

	private static void doExport_(Context ctx, Cursor c, ProgressDialog pd, String cpLocName, final AsyncTask task) throws IOException {
		// The "-gpx" suffix keeps the prefix at least three characters long, as createTempFile
		// requires, even when makeFilename strips the whole name.
		final File fOut = File.createTempFile(makeFilename(cpLocName) + "-gpx", ".zip");
		ZipOutputStream zOut = new ZipOutputStream(new FileOutputStream(fOut));
		
		// The loop checks isCancelled once per row, so a cancel takes effect after the current
		// entry.
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});
		
		while (!c.isAfterLast() && !task.isCancelled()) {
			String subjectName = c.getString(0);

			String coredata_pk = c.getString(1);
			String zpk = c.getString(2);
			final String filenameifiedSubjectName = makeFilename(subjectName);
			String inFilename = DBHelper.get(ctx).getAttributeValue("gPSTrack", coredata_pk);
			if (inFilename != null) {
				try {
					GPXParser parser = GPXParser.parse(inFilename, ctx);
					
					List<List<LatLng>> legs = parser.result;
					// Raised as IOException so an empty result shares the toast below; no entry is
					// open yet, so the zip gets no empty file.
					if (legs == null || legs.size() == 0) {
						throw new IOException("no tracks in gpx file");
					}
					ZipEntry ze = new ZipEntry(filenameifiedSubjectName + ".gpx");
					// Two subjects whose names reduce to the same string give a duplicate entry
					// name, which ZipOutputStream rejects with a ZipException, an IOException
					// caught below.
					zOut.putNextEntry(ze);
					exportSingleGPX(parser, zOut, filenameifiedSubjectName);
				} catch (IOException e) {
					LayoutUtils.toastL(ctx, "Mindestens eine GPX-Datei ('" + inFilename + "') konnte nicht verarbeitet werden!");
				}
			}

			c.moveToNext();
			pd.incrementProgressBy(1);
		}
		zOut.finish();
		zOut.close();
		
		pd.dismiss();
		
		// A cancelled export still finishes and closes the zip but is not sent.
		if (!task.isCancelled()) {
			sendMail(ctx, fOut, cpLocName);
		}
		
		c.close();
		fOut.deleteOnExit();
	}

	private static String makeFilename(String subjectName) {
		// Keeps ASCII letters, digits, umlauts, ß, space, underscore and hyphen: "Ammersee: Süd
		// (Rundweg)" becomes "Ammersee Süd Rundweg".
		return subjectName.replaceAll("[^A-Za-z0-9äöüÄÖÜß _-]", "");
	}

	private static void sendMail(Context ctx, File file, String cpLocName) {
		FileHelper.exportFile(ctx, file, "GPX Daten aus der App: " + ctx.getResources().getString(R.string.title_long), 
				"Hier sind Ihre GPX Dateien zu den Touren aus dem Inhaltspaket '" + cpLocName + "'.",
				"GPX-Dateien verschicken...");
	}

	public static void exportSingleGPX(GPXParser p, OutputStream outS, String trackName) {
		// Left unclosed, since closing a PrintStream closes the stream beneath it, and doExport_
		// still writes further entries to that zip stream.
		PrintStream out = new PrintStream(outS);
		List<List<LatLng>> legs = p.result;
		out.println("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>");
		out.println("<gpx version='1.1' creator='Touren App for Android' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns='http://www.topografix.com/GPX/1/1' xsi:schemaLocation='http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd'>");
		out.println("<trk>");
		out.print("<name>");
		out.print(trackName);
		out.println("</name>");
		// Each inner list becomes one trkseg and each point one trkpt. trackName goes in
		// unescaped; from doExport_ it has passed makeFilename, which leaves no XML special
		// characters.
		for (List<LatLng> leg : legs) {
			out.println("<trkseg>");
			for (LatLng ll : leg) {
				out.print(" <trkpt ");
				out.print("lat='");
				out.print(llFormat.format(ll.latitude));
				out.print("' lon='");
				out.print(llFormat.format(ll.longitude));
				out.println("' />");
			}
			out.println("</trkseg>");
		}
		out.println("</trk>");
		out.println("</gpx>");
	}

}
