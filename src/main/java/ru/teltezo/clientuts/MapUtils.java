/*
 * Builds map markers for a unit's track, choosing the icon and title by mode code. The START,
 * CURRENT, ALERT and PLACE modes read FragmentMap's shared current unit or current event, so the
 * needed one must be set before a marker is added.
 */
package ru.teltezo.clientuts;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public final class MapUtils
{
    // Текущие данные;
    public static final int     START          = 0;
    public static final int     CURRENT        = 1;
    public static final int     PLACE          = 3;
    public static final int     ALERT          = 4;
    
	/*-----------------------------------------------------------------------------------------------------------------*/
	/* Singleton Utils																								   */
	/*-----------------------------------------------------------------------------------------------------------------*/
	private static MapUtils instance;
	/**
	 * The single instance is created on the first call and reused afterwards.
	 */
	public static MapUtils getInstance()
	{
		if(instance == null)
		{
			instance = new MapUtils();
		}
		return (instance);
	}
	
	private void addTrackMarker(GoogleMap googleMap, int mode, LatLng latlng, String snippet)
	{
		int icon;
		String title;
		switch (mode)
		{
			case START:
				icon = R.drawable.start;
				title = FragmentMap.getInstance().getString(R.string.START);
				break;
			case CURRENT:
				// CURRENT needs FragmentMap.CURRENT_UNIT to be set; its icon type maps to a
				// drawable.
				icon = CommonSettings.getIconIdent(FragmentMap.CURRENT_UNIT.icon_type);
				title = FragmentMap.CURRENT_UNIT.title;
				break;
			case ALERT:
                icon = R.drawable.alert;
				// The alert title puts the event name and its attributes on two lines.
				title = FragmentMap.CURRENT_EVENT.event + "\n" + FragmentMap.CURRENT_EVENT.attrs;
                break;
			case PLACE:
				icon = CommonSettings.getIconIdent(FragmentMap.CURRENT_UNIT.icon_type);
				title = FragmentMap.CURRENT_EVENT.event;
				// A null or empty event name falls back to the unit title, e.g. event "" on unit
				// "Truck 1" gives "Truck 1".
				if(title == null)
					title = "";
				if(title.equals(""))
					title = FragmentMap.CURRENT_UNIT.title;
				break;
			default:
				icon  = -1;
				title = null;
				break;
		}
		// The 0.5 anchor centres the icon on the position instead of its bottom edge.
		googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(icon)).position(latlng).snippet(snippet).title(title).anchor(0.5f, 0.5f));
	}
	
	public final void addWaypointMarker(GoogleMap googleMap, int mode, LatLng latlng, String snippet)
	{
		addTrackMarker(googleMap, mode, latlng, snippet);
	}
}
