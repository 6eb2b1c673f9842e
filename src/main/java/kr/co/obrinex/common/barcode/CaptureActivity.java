package kr.co.obrinex.common.barcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import eco.app.libropia.v2.R;

/**
 * Scans a barcode or QR code with the camera. Preview frames are decoded one by one until one
 * holds a code; its text is returned as the extra "SCAN_RESULT" with RESULT_OK. The "pageLink"
 * extra the caller passed in is returned with it. Without a camera the screen closes with
 * RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	public static final String SCAN_RESULT = "SCAN_RESULT";
	public static final String PAGE_LINK = "pageLink";

	private Camera camera = null;
	private SurfaceHolder surfaceHolder = null;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_barcode);

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		startPreview();
	}

	@Override
	protected void onPause()
	{
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview()
	{
		try {
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			// the frames still arrive through the preview callback
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The first width x height bytes of a preview frame (NV21) are its luminance plane.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		Result result;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return;
		} finally {
			reader.reset();
		}
		handleDecode(result.getText());
	}

	private void handleDecode(String text)
	{
		if (camera != null) {
			camera.setPreviewCallback(null);
		}
		Intent data = new Intent();
		data.putExtra(SCAN_RESULT, text);
		String pageLink = getIntent().getStringExtra(PAGE_LINK);
		if (pageLink != null) {
			data.putExtra(PAGE_LINK, pageLink);
		}
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
}
