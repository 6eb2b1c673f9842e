/*
 * Robolectric test that builds LibMapActivity with the extras its launcher passes, then hands
 * onMapReady a GoogleMap whose delegate is a dynamic proxy. The proxy logs marker and camera calls
 * into calls. A proxy is also installed as the camera-update factory, so camera updates carry a
 * readable string through to moveCamera. The test checks the logged calls in order and that the
 * title shows the library name in at most two lines.
 */
package kr.co.obrinex.common.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.MarkerOptions;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.TestGateway;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class LibMapActivityTest {

	/**
	 * Entries are added in call order and compared as a whole list.
	 */
	private final List<String> calls = new ArrayList<>();

	/** The map the Play services renderer would hand over (device stand-in): it records what is asked of it. */
	@SuppressWarnings("unchecked")
	private <T> T recorder(Class<T> type) {
		// Dispatches on the method name; any other method returns null. getUiSettings returns
		// another recorder, so settings calls on it are absorbed too.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getUiSettings":
					return recorder(IUiSettingsDelegate.class);
				case "addMarker":
					MarkerOptions marker = (MarkerOptions) args[0];
					// Only the title and latitude are logged, which is enough to tell the two
					// markers apart.
					calls.add("marker " + marker.getTitle() + " " + marker.getPosition().latitude);
					return null;
				case "newLatLngZoom":
					// The update wraps its own description; moveCamera unwraps it, which yields
					// "camera to lat/lng: (37.5665,126.978) zoom 14.0".
					return ObjectWrapper.wrap("to " + args[0] + " zoom " + args[1]);
				case "moveCamera":
					calls.add("camera " + ObjectWrapper.unwrap((com.google.android.gms.dynamic.IObjectWrapper) args[0]));
					return null;
				default:
					return null;
			}
		});
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void libraryPositionIsMarkedAndShownUnderItsName() {
		// As AndroidExecuter.showLibMap starts it.
		LibMapActivity activity = Robolectric.buildActivity(LibMapActivity.class, new Intent()
				.putExtra("positionInfo", "37.5665,126.978|중구 세종대로|시립도서관/37.57|126.98|분관")
				.putExtra("useGPS", "1").putExtra("position", "37.5665,126.978").putExtra("libName", "시립도서관"))
				.setup().get();
		// Installed before onMapReady, since the camera update the activity builds passes through
		// this factory.
		CameraUpdateFactory.zza(recorder(ICameraUpdateFactoryDelegate.class));

		// The two "/"-separated positionInfo entries must give two markers in order, then one
		// camera move to the first position at zoom 14.
		activity.onMapReady(new GoogleMap(recorder(IGoogleMapDelegate.class)));

		assertEquals(Arrays.asList("marker 시립도서관 37.5665", "marker 분관 37.57",
				"camera to lat/lng: (37.5665,126.978) zoom 14.0"), calls);
		TextView title = activity.findViewById(R.id.textTitle);
		assertEquals("시립도서관", title.getText().toString());
		// the name reads on one or two lines beside the close button, the map's buttons below it
		TestGateway.assertShown(title);
		// The line count is put in the failure message so a wrapping title shows how many lines it
		// took.
		assertTrue(title.getLineCount() + " lines", title.getLineCount() <= 2);
	}
}
