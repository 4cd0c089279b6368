/*
 * Reads subject locations from the database, turns each row into a MapPointInfo and hands the
 * points with a configured Options object to Clusterkraf, which places and clusters the markers on
 * the given GoogleMap. While reading the rows, cluster also records the bounding box of all points
 * in minLatLng and maxLatLng. Info window contents are built on demand by querying the subject
 * name and extra text for the first point of the tapped marker. Camera changes reach the listener
 * stored by setOnCameraChangeListener; because the field is read at each callback, the listener
 * may be set before or after processLocations.
 */
package de.ralsabex.tourenframework.app.map;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InfoWindowDownstreamAdapter;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.OnCameraChangeDownstreamListener;
import com.twotoasters.clusterkraf.Options;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.helpers.ValueFormatter;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Clustering {

    Map<String, String> markersToSubjectIDs = new HashMap<String, String>();
    /**
     * Bounding box of the points from the last cluster run; with zero rows they stay at the
     * starting values, so minLatLng holds positive infinity and maxLatLng negative infinity.
     */
    LatLng minLatLng, maxLatLng;
    /**
     * Replaced by a new instance on every processLocations call.
     */
    Clusterkraf clusterkraf;

    private GoogleMap.OnCameraChangeListener onCameraChangeListener;


    /**
     * Builds the location query whose column order (latitude, longitude, subject pk, bought flag)
     * cluster reads by index; additionalConditions is appended as raw SQL after the join
     * condition.
     */
    private static Cursor createCursor(Context ctx, long[] subjectIDs,
                                       String additionalConditions) {
        // A condition without a leading connective gets " AND " in front: "l.zBought = 1" becomes
        // " AND l.zBought = 1", while " Or x" is kept as given because the check runs on the
        // trimmed, lower-cased text.
        if (additionalConditions == null) {
            additionalConditions = "";
        } else {
            String tmp = additionalConditions.trim().toLowerCase();
            if (!tmp.startsWith("and ") && !tmp.startsWith("or ")) {
                additionalConditions = " AND " + additionalConditions;
            }
        }

        Cursor c;
        // A null or empty id array falls through to the query over all subjects.
        if (subjectIDs != null && subjectIDs.length > 0) {
            // show only specified subject
            c = DBHelper
                    .get(ctx)
                    .sql(" SELECT l.zLatitude, l.zLongitude, s.z_pk, l.zBought  FROM zNLSubject s, zNLGeoLocation l  WHERE s.z_pk IN "
                            + ValueFormatter.arrayToSQLArg(subjectIDs)
                            + " and l.z_pk = s.zLocation "
                            + additionalConditions);

        } else {
            // show all subjects
            c = DBHelper
                    .get(ctx)
                    .sql(" SELECT l.zLatitude, l.zLongitude, s.z_pk, l.zBought  FROM zNLSubject s, zNLGeoLocation l  WHERE l.z_pk = s.zLocation "
                            + additionalConditions);
        }

        return c;
    }

    /**
     * Uses the row count to choose the join distance: fewer than 18 rows passes -1 dip, 18 or more
     * passes 90 dip; both are converted to pixels by dp2px.
     */
    public void processLocations(GoogleMap mMap, Context ctx, long[] subjectPKs, String additionalConditions) {
        Cursor c = createCursor(ctx, subjectPKs, additionalConditions);
        if (c.getCount() < 18) {
            cluster(mMap, ctx, c, -1);
        } else {
            cluster(mMap, ctx, c, 90);
        }
    }

    /**
     * Consumes and closes the cursor, then replaces the clusterkraf field, so the cursor must not
     * be reused by the caller.
     */
    private void cluster(GoogleMap mMap, final Context ctx, Cursor cursor, int dipDistance) {
        // Starting at the opposite infinities lets the first row set all four bounds; for example
        // rows (48.1, 11.5) and (47.9, 12.0) give min (47.9, 11.5) and max (48.1, 12.0).
        double minLat = Double.POSITIVE_INFINITY;
        double minLon = Double.POSITIVE_INFINITY;
        double maxLat = Double.NEGATIVE_INFINITY;
        double maxLon = Double.NEGATIVE_INFINITY;

        List<InputPoint> mpis = new LinkedList<InputPoint>();
        while (cursor.moveToNext()) {
            double lat = cursor.getDouble(0);
            double lon = cursor.getDouble(1);
            MapPointInfo mpi = new MapPointInfo(lat, lon, cursor.getString(2));
            // Only a stored value of exactly 1 marks the location as bought; any other value
            // counts as not bought.
            mpi.setBought(cursor.getInt(3) == 1);
            mpis.add(mpi);

            if (minLat > lat)
                minLat = lat;
            if (minLon > lon)
                minLon = lon;
            if (maxLat < lat)
                maxLat = lat;
            if (maxLon < lon)
                maxLon = lon;
        }
        cursor.close();
        minLatLng = new LatLng(minLat, minLon);
        maxLatLng = new LatLng(maxLat, maxLon);

        Options options = new Options();
        options.setMarkerOptionsChooser(new KRMarkerOptionsChooser(ctx));
        options.setOnInfoWindowClickDownstreamListener(new KROnInfoWindowClickDownstreamListener(ctx, mMap));
        options.setSinglePointClickBehavior(Options.SinglePointClickBehavior.SHOW_INFO_WINDOW);
        // The join distance and the padding are given in dip and converted to device pixels here.
        options.setPixelDistanceToJoinCluster(ValueFormatter.dp2px(dipDistance, ctx));
        options.setTransitionDuration(0);
        options.setZoomToBoundsPadding(ValueFormatter.dp2px(70, ctx));
        // Tapping a cluster opens its info window, and tapping that info window zooms to the
        // cluster's bounds.
        options.setClusterClickBehavior(Options.ClusterClickBehavior.SHOW_INFO_WINDOW);
        options.setClusterInfoWindowClickBehavior(Options.ClusterInfoWindowClickBehavior.ZOOM_TO_BOUNDS);
        // Zooming to a single point is capped at the map fragment's maximum zoom level.
        options.setSinglePointZoomToBoundsMaxZoomLevel(MapFragment.MAX_ZOOM_LEVEL);

        options.setInfoWindowDownstreamAdapter(new InfoWindowDownstreamAdapter() {
            @Override
            public View getInfoWindow(Marker arg0, ClusterPoint cp) {
                return null; // null means use default
            }

            @Override
            public View getInfoContents(Marker arg0, ClusterPoint cp) {
                // Each point's tag is the subject pk string from column 2; for a cluster only the
                // first point's subject is looked up.
                String subjectID = cp.getPointAtOffset(0).getTag().toString();

                DBHelper dh = DBHelper.get(ctx);
                Cursor c = dh.sql("select s.ZSUBJECTNAME, s.ZADDITIONALTEXT from ZNLSUBJECT s where s.Z_PK = ?", subjectID);
                c.moveToFirst();
                String title, detail;
                // A single point shows its subject name and additional text; a cluster shows its
                // size as the title and the first subject's name as the detail line.
                if (cp.size() == 1) { // single point
                    title = c.getString(0);
                    detail = c.getString(1);
                } else {
                    title = String.format(ctx.getString(R.string.map_cluster_contains_x_items), cp.size());
                    detail = String.format(ctx.getString(R.string.map_cluster_first_item), c.getString(0));
                }
                // The cursor is closed before the view is built, since the strings have already
                // been copied out.
                c.close();

                LinearLayout ret = createViewWithStrings(title, detail, ctx);

                return ret;
            }
        });

        options.setOnCameraChangeDownstreamListener(new OnCameraChangeDownstreamListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (onCameraChangeListener != null)
                    onCameraChangeListener.onCameraChange(cameraPosition);
            }
        });

        // Clusterkraf receives the map, options and points at construction.
        clusterkraf = new Clusterkraf(mMap, options, mpis);
    }

    /**
     * Builds the info window body: a horizontal layout wrapping a vertical one that holds a
     * centred title line and a centred detail line.
     */
    private LinearLayout createViewWithStrings(String title, String detail, Context ctx) {
        LinearLayout ret = new LinearLayout(ctx);
        ret.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout innerLL = new LinearLayout(ctx);
        innerLL.setOrientation(LinearLayout.VERTICAL);
        ret.addView(innerLL);

        TextView tv = new TextView(ctx);
        tv.setText(title);
        tv.setTextAppearance(ctx, R.style.mapInfoViewTitle);
        // The title is held to one line and cut with an ellipsis at the end; the detail text has
        // no line limit.
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setLines(1);
        tv.setGravity(Gravity.CENTER);
        innerLL.addView(tv);

        tv = new TextView(ctx);
        tv.setText(detail);
        tv.setTextAppearance(ctx, R.style.mapInfoViewSubtitle);
        tv.setGravity(Gravity.CENTER);
        innerLL.addView(tv);

        return ret;
    }

    /**
     * Stored only; takes effect on the next camera change reported through Clusterkraf.
     */
    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener onCameraChangeListener) {
        this.onCameraChangeListener = onCameraChangeListener;
    }
}
