/*
 * Abstract callback for image loads: subclasses must report success, and the default failure
 * handler shows a long German toast chosen by the fail type.
 */
package de.ralsabex.tourenframework.app.helpers;

import android.content.Context;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;

public abstract class ImageViewAsyncLoadListener {

	abstract public void imageLoadingFinished();

	public void imageLoadingFailed(Context ctx, FailReason failReason) {
		// Default implementation of imageLoadingFailed()
		String message = null;
		switch (failReason.getType()) {
			case IO_ERROR:
				message = "Das Bild kann nicht geladen werden.";
				break;
			case DECODING_ERROR:
				message = "Fehlerhafter Bild-Download.";
				break;
			case NETWORK_DENIED:
				message = "Der Download des Bildes wurde vom Betriebssystem verhindert.";
				break;
			case OUT_OF_MEMORY:
				message = "Zu wenig freier Speicher. Bild kann nicht geladen werden.";
				break;
			case UNKNOWN:
				message = "Ein Fehler ist beim Download des Bildes aufgetreten. Bitte versuchen Sie es später noch einmal.";
				break;
		}

		// NETWORK_DENIED stays silent, and loadImageAsync also reports cancelled loads with this
		// type, so cancellations show no toast; a type without a case leaves message null.
		if (failReason.getType() != FailReason.FailType.NETWORK_DENIED) {
			Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
		}
	}

} // class ImageViewAsyncLoadListener
