/*
 * Adds a privacy-policy button to the main menu at runtime by cloning the look of the existing
 * imprint button and appending the clone to the same layout. The single static method reads the
 * imprint button's padding, gravity, layout parameters and icons, then wires a click listener that
 * opens WebViewActivity. The two static constants supply that activity with a remote document
 * address and a built-in HTML page, both sent as intent extras on every click.
 */
package de.ralsabex.tourenframework.app.webView;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.mainMenu.MainMenuActivity;

public class DatenschutzHelper {
	/**
	 * Must run after the menu layout is inflated, because it looks the imprint button up by id. If
	 * the button is absent or its parent is not a LinearLayout, this throws. Each call appends one
	 * more button, so calling it twice shows two privacy buttons.
	 */
	public static void addDatenschutzButton(MainMenuActivity menuActivity) {
		// Held as a final local so the anonymous click listener below can capture it to build and
		// start the intent.
		final Context ctx = menuActivity;

		Button butImprint = (Button) menuActivity.findViewById(R.id.buttonImprint);
		// The new button goes into this parent, so it sits in the same column as the imprint
		// button.
		LinearLayout ll = (LinearLayout) butImprint.getParent();
        Button b = new Button(ctx);
        b.setText("Datenschutz");

        b.setCompoundDrawablePadding(butImprint.getCompoundDrawablePadding());
        b.setGravity(butImprint.getGravity());
        // The text size is set to a fixed 20 sp rather than taken from the imprint button, so
        // changing the imprint button's size in the layout does not change this one.
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // The imprint button's own LayoutParams object is passed in, so the new button gets the
        // same width, height and margins inside the LinearLayout.
        b.setLayoutParams(butImprint.getLayoutParams());

        // Compound drawables (Icons neben dem Text) vom Impressum-Button übernehmen
        Drawable[] cds = butImprint.getCompoundDrawables();
        // Indices 0 to 3 are the left, top, right and bottom drawables, in the order
        // setCompoundDrawables expects. Empty slots are passed on as null.
        b.setCompoundDrawables(cds[0], cds[1], cds[2], cds[3]);

        // The background is set before the padding because setting a background drawable can
        // replace the view's padding with the drawable's own padding. Swapping these two steps
        // would lose the copied padding.
        b.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.shape_button_main_menu));
        b.setPadding(butImprint.getPaddingLeft(), butImprint.getPaddingTop(),
                        butImprint.getPaddingRight(), butImprint.getPaddingBottom());
        b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // Each click builds a new intent, so the extras always carry the current
                    // values of the two static constants.
                    Intent intent = new Intent(ctx, WebViewActivity.class);
                    // The "document" extra carries the remote privacy page address. The next extra
                    // carries the built-in HTML version of the same page.
                    intent.putExtra("document", dseURL);
                    intent.putExtra("defaultHTMLString", defaultHTMLString);
                    intent.putExtra("title", "Datenschutz");
                    ctx.startActivity(intent);
				}
        		
        	});
        
        // addView without an index appends the button after the parent's last child, which puts it
        // at the end of the menu column.
        ll.addView(b);
	}
	
	/**
	 * A complete UTF-8 HTML page with inline styles that shrink the h1 to h3 headings. Its first
	 * paragraph tells the reader to go online for a possibly newer version, which matches its use
	 * as the offline copy of the remote document.
	 */
	private static final String defaultHTMLString = "<html><head>"
			+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>"
			+ "<meta charset=\"utf-8\"><title>Datenschutzerklärung</title><style>"
			+ "h1 {font-size:1.3em;}" + "h2 {font-size:1.1em;}"
			+ "h3 {font-size:1em;font-weight:400;}" + "</style></head><body>"
			+

			"<h1>Datenschutzerklärung</h1>"

			+ "<p><strong><font color='red'>Für eine ggf. aktuellere Version der Datenschutzerklärung aktivieren Sie bitte Ihre Internetverbindung!</font></strong></p>"

			+ "<p>Die <strong>Muster Verlag GmbH</strong> betreibt die Apps</p>"
			+ "<p><strong>Wanderführer Europa, Wandern in Europa, Radführer Deutschland, "
			+ "Radtouren Bayern, Rennrad Guide, Mountainbike Touren, "
			+ "Muster Kanu Touren, Alpen Guide Skitouren, Alpen Guide Rodeln, "
			+ "4000er Alpen-Gipfel Tourenführer, 3000er Alpen-Gipfel Tourenführer, "
			+ "Motorrad Touren Europa, Reiseführer 99x wie Sie es noch nicht kannten, "
			+ "Wanderführer Alpenregion Tegernsee Schliersee, MVV Freizeit App, "
			+ "M. Muster Tagesausflüge, M. Muster Genusswandern, M. Muster Wandern mit Kindern, Bergsteiger Kiosk, Bergsteiger"
			+ "</strong>.</p>"

			+ "<p>Wir legen großen Wert auf die Wahrung der Privatsphäre unserer Kunden. Wir garantieren die Einhaltung der gesetzlichen Datenschutzbestimmungen und legen Wert auf größtmögliche Transparenz bei der Datenspeicherung. "
			+ "Daher im Folgenden einige Erläuterungen zu unseren Maßnahmen zum Datenschutz.</p>"

			+ "<h2>1. Personenbezogene Daten</h2>"

			+ "<p>Personenbezogene Daten sind Informationen, durch die die Identität einer Person festgestellt werden kann."
			+ " Dazu zählen der Name, Adresse, Telefon- und Faxnummer sowie die E-Mail-Adresse."
			+ " Dagegen fallen anonyme Informationen wie die Anzahl der Nutzer einer App nicht unter den Begriff personenbezogene Daten.</p>"

			+ "<h2>2. Erhebung und Verwendung personenbezogener Daten</h2>"

			+ "<p>Personenbezogene Informationen werden bei uns nur erhoben, soweit sie für die Ausführung der speziellen Dienste, Bestellungen und ähnlichen Abläufe erforderlich sind."
			+ " Wir verwenden Ihre persönlichen Daten dabei nur, um Ihnen unsere Leistungen zu übermitteln.</p>"

			+ "<h2>3. Speicherung und Widerruf personenbezogener Daten</h2>"
			+ "<p>Wir speichern Ihre personenbezogenen Daten nur so lange, wie es für die in Ziffer "
			+ "2. ausgeführten Zwecke erforderlich ist. Danach, sowie bei vorzeitiger Beendigung des Nutzungsverhältnisses"
			+ " werden alle personenbezogenen Daten umgehend gelöscht. Sie können Ihre einmal erteilte Zustimmung"
			+ " selbstverständlich jederzeit schriftlich oder per E-Mail an die Adresse datenschutz@muster-verlag.example widerrufen.</p>"

			+ "<h2>4. Weitergabe an Dritte</h2>"

			+ "<p>Wir behandeln Ihre persönlichen Daten streng vertraulich und geben diese grundsätzlich nicht an Dritte weiter, außer dass dies durch den Geschäftszweck innerhalb Ihrer Zustimmung erforderlich ist.</p>"

			+ "<h2>5. Zugriffsrechte der mobilen Applikationen</h2>"
			+ "<p>Apps der Muster Verlag GmbH übertragen keine orts-, personen- oder gerätebezogenen Daten. "
			+ "Diese werden somit auch nicht ausgewertet. Jedoch wird die Zahl der Downloads "
			+ "und In-App-Käufe der App anonymisiert gezählt und für statistische Zwecke "
			+ "ausgewertet.</p>"

			+ "<h3>Zugriffsrechte:</h3>"
			+ "<p>a) Netzwerkkommunikation / Internetzugriff:"
			+ " Dieser wird von der App ausschließlich dazu benötigt, um die Inhalte zu downloaden.</p>"

			+ "<p>b) GPS-Position/Standortinformation: Benötigt die App, um den aktuellen Standort sowie passende Inhalte zum jeweiligen Standort anzuzeigen."
			+ " Die standortbezogenen Daten werden in der App ausschließlich zur Anzeige der eigenen Position auf den Tourenkarten,"
			+ " zur Anzeige der km-Entfernung vom aktuellen Standort zu den jeweiligen Touren, sowie zur Anzeige nahegelegener Tourenpakete welche"
			+ " für den Nutzer zum Kauf verfügbar stehen, genutzt. Weder werden diese Daten an uns übertragen, noch wird eine IP-Adresse gespeichert.</p>"

			+ "<p>Bei folgenden Apps werden, anders als oben genannt, personenbezogene Daten übertragen: Bergsteiger Kiosk, Bergsteiger. Die dort abgefragten Kunden-Nummer und Abo-Nummer "
			+ "werden ausschließlich zu dem Zweck abgefragt, die Abonnement-Kunden zu validieren und ihnen dann Zugangsrechte zu "
			+ "Gratis-Downloads zu gewähren, welchen nur Print-Abonnenten angeboten werden.</p>"

			+ "<h2>6. Änderung der Datenschutzerklärung</h2>"
			+ "<p>Der Betreiber dieser App behält sich vor, die oben ausgeführten Richtlinien zu jeder Zeit im Rahmen der gesetzlichen Bestimmungen zu ändern.</p>"

			+ "<h2>7. Kontakt in Sachen Datenschutz</h2>"
			+ "<p>Bei Fragen und Anregungen zum Thema Datenschutz senden Sie uns bitte eine E-Mail an datenschutz@muster-verlag.example.</p>"

			+ "<p>Stand: 08.09.2014</p>"

			+ "</body></html>";

	/**
	 * The remote privacy page that is sent as the "document" extra. It is plain HTTP, not HTTPS.
	 */
	private static final String dseURL = "http://muster-verlag.example/dse-muster-apps.html";

}
