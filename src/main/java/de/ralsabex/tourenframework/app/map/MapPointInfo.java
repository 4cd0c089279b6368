/*
 * Marker input for clustering that holds a position, the subject key stored in the point's tag
 * (read back as a String), and a separately set bought flag.
 */
package de.ralsabex.tourenframework.app.map;

import com.google.android.gms.maps.model.LatLng;
import com.twotoasters.clusterkraf.InputPoint;

public class MapPointInfo extends InputPoint 
{

	private boolean bought;

	public MapPointInfo(double latitude, double longitude, String subjectPK)
	{
		super(new LatLng(latitude, longitude));		
		setTag(subjectPK);
	}

	public String subjectPK()
	{
		return (String)getTag();
	}

	public boolean isBought() {
		return bought;
	}

	public void setBought(boolean bought) {
		this.bought = bought;
	}

}
