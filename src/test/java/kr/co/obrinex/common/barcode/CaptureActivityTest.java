/*
 * Robolectric test that feeds preview frames to CaptureActivity's camera through the shadow's
 * preview callback. A blank frame leaves the activity open. A frame holding a QR code ends it with
 * RESULT_OK, the decoded text as SCAN_RESULT, and the pageLink extra passed back unchanged.
 */
package kr.co.obrinex.common.barcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	@Test
	public void decodesAPreviewFrameAndReturnsItsTextWithThePageLink() throws Exception {
		Intent intent = new Intent().putExtra("pageLink", "{\"page\":\"card\"}");
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
		CaptureActivity activity = controller.get();
		// The camera field is private; it is read by reflection to reach the camera the activity
		// opened and drive its shadow.
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(activity);

		// a frame that shows nothing is passed over
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame holds width*height luminance bytes plus half as many chroma bytes. For
		// example, 640x480 gives 307200 + 153600 = 460800 bytes.
		byte[] blank = new byte[size.width * size.height * 3 / 2];
		// Uniform 0xFF luminance is an all-white picture with nothing to decode.
		java.util.Arrays.fill(blank, (byte) 0xFF);
		shadowOf(camera).invokePreviewCallback(blank);
		assertEquals(false, activity.isFinishing());

		shadowOf(camera).invokePreviewCallback(frame("9788912345678", size.width, size.height));

		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("9788912345678", shadow.getResultIntent().getStringExtra("SCAN_RESULT"));
		assertEquals("{\"page\":\"card\"}", shadow.getResultIntent().getStringExtra("pageLink"));
	}

	/** An NV21 frame whose luminance plane shows the QR code of the text. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// The code is square and as tall as the frame, so it fits vertically.
		BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
		byte[] data = new byte[width * height * 3 / 2];
		// Centres the square horizontally; with width 640 and height 480, left is 80.
		int left = (width - height) / 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int mx = x - left;
				// Columns outside the matrix stay light. Only the luminance plane is written, and
				// the chroma bytes stay zero.
				boolean black = mx >= 0 && mx < matrix.getWidth() && matrix.get(mx, y);
				data[y * width + x] = black ? 0 : (byte) 0xFF;
			}
		}
		return data;
	}
}
