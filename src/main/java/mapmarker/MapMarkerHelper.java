package mapmarker;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Puts the markers of a position text on a map: entries "latitude|longitude|name" separated by '/'; an entry
 * whose position does not read is left out.
 */
public class MapMarkerHelper {

	private final GoogleMap googleMap;

	public MapMarkerHelper(Context context, GoogleMap googleMap) {
		this.googleMap = googleMap;
	}

	public void addMarkers(String markerInfo) {
		if (markerInfo == null || googleMap == null) {
			return;
		}
		for (String entry : markerInfo.split("/")) {
			String[] parts = entry.split("\\|");
			if (parts.length < 2) {
				continue;
			}
			try {
				LatLng position = new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
				googleMap.addMarker(new MarkerOptions().position(position).title(parts.length > 2 ? parts[2] : ""));
			} catch (NumberFormatException e) {
				// not a position
			}
		}
	}
}
