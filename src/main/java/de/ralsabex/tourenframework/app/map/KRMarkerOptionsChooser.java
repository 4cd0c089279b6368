/*
 * Picks the icon for each Clusterkraf marker: a cluster pin for groups, and a single pin for
 * individual points, gray in a vario app when the point's location is not bought. All three icons
 * are decoded and scaled to 32 dip once, in the constructor. The context is held weakly; once it
 * has been collected, choose leaves the marker options unchanged.
 */
package de.ralsabex.tourenframework.app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.MarkerOptionsChooser;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.contentpacks.VarioHelper;
import de.ralsabex.tourenframework.app.helpers.ValueFormatter;

import java.lang.ref.WeakReference;

public class KRMarkerOptionsChooser extends MarkerOptionsChooser {

    private BitmapDescriptor icSingle, icSingleGray, icCluster;
    private final WeakReference<Context> contextRef;

    public KRMarkerOptionsChooser(Context context) {
        contextRef = new WeakReference<Context>(context);
        // The icons are square, 32 dip converted to pixels for this device.
        int desiredSize = ValueFormatter.dp2px(32, context);

        Bitmap ic = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.map_pin_cluster);
        icCluster = BitmapDescriptorFactory
                .fromBitmap(Bitmap.createScaledBitmap(ic, desiredSize, desiredSize, true));

        icSingle = BitmapDescriptorFactory
                .fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context
                        .getResources(), R.drawable.map_pin_single), desiredSize, desiredSize, true));

        icSingleGray = BitmapDescriptorFactory
                .fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context
                        .getResources(), R.drawable.map_pin_single_gray), desiredSize, desiredSize, true));
    }

    /**
     * Called by Clusterkraf for each marker it creates.
     */
    public void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint) {
        Context context = contextRef.get();
        if(context != null) {
            BitmapDescriptor icon;
            boolean isCluster = clusterPoint.size() > 1;
            if (isCluster) {
                icon = icCluster;
            } else {
                // Single points are taken to be the MapPointInfo objects that Clustering passes to
                // Clusterkraf.
                MapPointInfo mpi = (MapPointInfo) clusterPoint.getPointAtOffset(0);
                if (VarioHelper.isVarioApp(context) &&
                        !mpi.isBought()) {
                    icon = icSingleGray;
                } else {
                    icon = icSingle;
                }
            }
            markerOptions.icon(icon);
            // Centres the icon on the position instead of anchoring it at the bottom edge.
            markerOptions.anchor(0.5f, 0.5f);
        }
    }
}
