package mapmarker;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Puts the places of a map screen's position string on its map. The string holds one place per
 * '/'-separated entry; an entry is "lat,lng|...|name" or "lat|lng|name", its last '|' part being
 * the marker's title. Entries whose position does not parse are skipped.
 */
public class MapMarkerHelper {

	private final Context context;
	private final GoogleMap googleMap;

	public MapMarkerHelper(Context context, GoogleMap googleMap) {
		this.context = context;
		this.googleMap = googleMap;
	}

	/** Returns the number of markers added. */
	public int addMarkers(String positionInfo) {
		if (positionInfo == null || googleMap == null) {
			return 0;
		}
		int added = 0;
		for (String entry : positionInfo.split("/")) {
			String[] parts = entry.split("\\|");
			LatLng latLng = parse(parts);
			if (latLng == null) {
				continue;
			}
			MarkerOptions options = new MarkerOptions().position(latLng);
			if (parts.length > 1) {
				options.title(parts[parts.length - 1].trim());
			}
			googleMap.addMarker(options);
			added++;
		}
		return added;
	}

	private static LatLng parse(String[] parts) {
		try {
			if (parts[0].contains(",")) {
				String[] ll = parts[0].split(",");
				return new LatLng(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
			}
			if (parts.length >= 3) {
				return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
			}
		} catch (NumberFormatException e) {
			// not a position
		} catch (ArrayIndexOutOfBoundsException e) {
			// not a position
		}
		return null;
	}
}
