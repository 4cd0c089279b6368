/*
 * Handles taps on a Clusterkraf info window and returns whether the tap was handled. A single
 * point that is not bought in a vario app leads to a prompt offering the content pack store for
 * its content pack. Other single points ask to start navigation when shown from a tablet items
 * list or from the details screen, and otherwise open the details screen directly. A cluster asks
 * to open a list of its entries only at the maximum map zoom; the remaining cases return false.
 */
package de.ralsabex.tourenframework.app.map;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.OnInfoWindowClickDownstreamListener;

import de.ralsabex.tourenframework.app.contentpacks.ContentpacksActivity;
import de.ralsabex.tourenframework.app.contentpacks.VarioHelper;
import de.ralsabex.tourenframework.app.details.DetailsActivity;
import de.ralsabex.tourenframework.app.helpers.LayoutUtils;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;
import de.ralsabex.tourenframework.app.itemslist.ItemsListActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class KROnInfoWindowClickDownstreamListener implements OnInfoWindowClickDownstreamListener {

	/**
	 * Held weakly; once the context has been collected, every click returns false.
	 */
	private final WeakReference<Context> contextRef;
    private final WeakReference<GoogleMap> gmapRef;

	public KROnInfoWindowClickDownstreamListener(Context context, GoogleMap gmap) {
		contextRef = new WeakReference<Context>(context);
        gmapRef = new WeakReference<GoogleMap>(gmap);
	}

	/**
	 * Each prompt runs its action only on the positive button, and the method returns before the
	 * user answers.
	 */
	public boolean onInfoWindowClick(Marker marker, final ClusterPoint clusterPoint) {
		final Context context = contextRef.get();
		if(context != null && marker != null && clusterPoint != null) {
			if(clusterPoint.size() == 1) {
                // The instanceof check comes before the cast, so points of another type skip the
                // purchase prompt.
                if(VarioHelper.isVarioApp(context) &&
                        clusterPoint.getPointAtOffset(0) instanceof MapPointInfo &&
                        !((MapPointInfo)clusterPoint.getPointAtOffset(0)).isBought()) {
                    MapPointInfo mpi = ((MapPointInfo)clusterPoint.getPointAtOffset(0));
                    String subject_z_pk = mpi.subjectPK();
                    // Looks up the content pack pk of the tapped subject; without one the click is
                    // logged and reported as not handled.
                    final String cppk = DBHelper.get(context).propertyValueForID(subject_z_pk, "zContentPack");
                    if(cppk == null) {
                        Log.e(null, "Error loading content pack for subject with z_pk: "+subject_z_pk);
                        return false;
                    }
                    // The content pack's localized name is shown inside the prompt text.
                    Cursor c = DBHelper.get(context).sql("SELECT zLocalizedName FROM ZNLContentPack WHERE z_pk = "+cppk);
                    c.moveToFirst();
                    String cpName = c.getString(0);
                    c.close();


                    LayoutUtils.askYesNo(context,
                            "Diese Tour gehört zum Inhaltspaket '"+cpName+"', das Sie im Inhaltspakete-Store kaufen können. Möchten Sie diesen jetzt anzeigen?",
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                Intent i = new Intent(context, ContentpacksActivity.class);
                                // The store screen receives the content pack pk as a string extra.
                                i.putExtra("contentPackPK", cppk);
                                context.startActivity(i);
                            }
                        }
                    });
                    return true;
                }
				// Since && binds tighter than ||, this reads as (tablet and items list) or details
				// screen. This branch does not return true, so it reaches the final return false.
				if(LayoutUtils.isTabletDevice(context) && context instanceof ItemsListActivity
						|| (context instanceof DetailsActivity)) {
                    LayoutUtils.askYesNo(context, "Möchten Sie die Navigation starten?", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                LatLng ll = clusterPoint.getPointAtOffset(0).getMapPosition();
                                // Builds a navigation URI from the point's position, for example
                                // "google.navigation:q=48.1,11.5".
                                Intent startNavi = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("google.navigation:q=" + ll.latitude + "," + ll.longitude));
                                context.startActivity(startNavi);
                            }
                        }
                    });
				} else {
					Intent i = new Intent(context, DetailsActivity.class);
					// The point's tag is the subject pk string, passed to the details screen with
					// its next and previous buttons hidden.
					i.putExtra("pk", (String) clusterPoint.getPointAtOffset(0).getTag());
					i.putExtra("hideNextPrevButtons", true);
					context.startActivity(i);
					return true;
				}
			} else {
                GoogleMap gmap = gmapRef.get();
				// Below the maximum zoom level, or once the map has been collected, a cluster
				// click returns false.
				if(gmap != null && gmap.getCameraPosition().zoom >= MapFragment.MAX_ZOOM_LEVEL) {
                    LayoutUtils.askYesNo(context, clusterPoint.size()+" Einträge als Liste anzeigen?", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE) {
								// Collects the subject pk of every point in the cluster, in
								// Clusterkraf's offset order, for the list screen.
								ArrayList<String> subjectIDs = new ArrayList<String>();
								for (int i = 0; i < clusterPoint.size(); i++) {
									InputPoint ip = clusterPoint.getPointAtOffset(i);
									String subject_Z_PK = (String) ip.getTag();
									subjectIDs.add(subject_Z_PK);
								}
								Intent i = new Intent(context, ItemsListActivity.class);
								i.putExtra("subjectZ_PKs", subjectIDs);
								context.startActivity(i);
							}
						}
					});
					return true;
                }
			}
		}
		return false;
	}
}
