/*
 * Renders a text string as a QR code image sized to the view's bounds times a scale factor. The
 * bitmap is built on a background thread and handed to setImage on the main thread. This happens
 * when the object is set and again whenever a text property arrives. A result that finishes after
 * the view is destroyed is dropped.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusQrCodeView extends PapyrusImageView {
	private String mText;
	private float mScale; 

	public PapyrusQrCodeView(Context context, Rect frame) {
		super(context, frame);
	}

	/**
	 * The requested size is bounds times scale, so 100x50 bounds at scale 2 ask for 200x100. Set
	 * modules become black pixels and all others white. Any exception gives null, and callers then
	 * set no image.
	 */
	protected PapyrusImage generateQrCodeWithText(String text) {
		try {
			MultiFormatWriter writer = new MultiFormatWriter();
			BitMatrix matrix = writer.encode(text, BarcodeFormat.QR_CODE, (int)(getBounds().width*mScale), (int)(getBounds().height*mScale), null);
			
			int width = matrix.getWidth();
			int height = matrix.getHeight();
	
			int[] pixels = new int[width * height];
	
			for (int y = 0; y < height; y++) {
				int offset = y * width;
				for (int x = 0; x < width; x++) {
					pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			BitmapDrawable drawable = new BitmapDrawable(BaseKit.getResources(), bitmap);
			return new PapyrusImage(drawable, mScale);
		} catch (Exception e) {
			return null;
		}
	}
	
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
		super.setObject(object, objectHelper);
		
		// Text defaults to null, in which case no code is generated. Scale defaults to 1.
		mText = valueForProperty("text", null);
		mScale = floatValueForProperty("scale", 1.0f);

		if (mText != null) {
			BaseKit.performBlockInBackground(new Runnable() {
				public void run() {
					final PapyrusImage image = generateQrCodeWithText(mText);
					if (image != null && !destroyed()) {
						BaseKit.performBlockOnMainThread(new Runnable() {
							public void run() {
								setImage(image);
							}
						});
					}
				}
			});
		}
    }

    @Override
    public void setProperties(HashMap<String,Object> properties) {
    	super.setProperties(properties);
    	
		java.util.Set<String> keys = properties.keySet();
		for (String name : keys) {
			String value = BKHashMap.getStringForKey(properties, name);
			// Only the text key triggers a new code. The scale stays as setObject left it.
			if (name.equals("text")) {
				mText = value;
				BaseKit.performBlockInBackground(new Runnable() {
					public void run() {
						final PapyrusImage image = generateQrCodeWithText(mText);
						if (image != null && !destroyed()) {
							BaseKit.performBlockOnMainThread(new Runnable() {
								public void run() {
									setImage(image);
								}
							});
						}
					}
				});
			}
		}
    }
}
