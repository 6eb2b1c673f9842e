/*
 * Displays a value as a bar by mapping a position inside a minimum to maximum range onto a
 * fraction for an inner BKProgressView. Settings come through setObject from named properties, or
 * later through setProperties. Every setter for range, position or inversion calls updateStatus,
 * which recomputes the bar from all fields, so they can be set in any order. The track and the
 * progress can each take a colour or a retained image. The setters write to mProgressView, so
 * initSubviews must have created it first.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKProgressView;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusProgressView extends PapyrusObjectView {
	private float mPosition;
	private float mMinValue;
	private float mMaxValue;
	private boolean mInvertsValue;
	private int mTrackColor;
	private int mProgressColor;
	private PapyrusImage mTrackImage;
	private PapyrusImage mProgressImage;
	protected BKProgressView mProgressView;

	/**
	 * Uses the declared content-size. When that is 0x0 and a track-image name is given, the size
	 * of that image is returned instead.
	 */
	public static Size getSizeWithHelper(PapyrusObjectHelper objectHelper, Rect bounds) {
		Size size = objectHelper.resolveSizeForProperty("content-size");

		if (size.equals(new Size(0, 0))) {
			String trackImage = objectHelper.valueForProperty("track-image");
			if (trackImage.length() > 0) {
				size = getSizeForImageNamed(trackImage, objectHelper);
			}
		}

		return size;
	}
	
	public PapyrusProgressView(Context context, net.jalsavo.papyrus.sbml.Rect frame) {
		super(context, frame);
	}
	
	@Override
	protected void initSubviews() {
		super.initSubviews();
		
		// The inner bar fills this view's bounds and has a transparent background, so only the
		// track and progress drawables show.
		mProgressView = new BKProgressView(getContext(), getBounds());
		mProgressView.setAutoresizingMask(18);
		mProgressView.setBackgroundColor(0x00000000);
		addView(mProgressView);
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
		super.setObject(object, objectHelper);

		// The defaults give a 0 to 1 range starting at 0. Images are applied after colours, so
		// when both are declared the image's drawable is the one left in place.
		setMinValue(floatValueForProperty("min-value", 0f));
		setMaxValue(floatValueForProperty("max-value", 1f));
		setPosition(floatValueForProperty("position", 0f));
		setInvertsValue(boolValueForProperty("inverts-value", false));
		setTrackColor(colorForProperty("track-color", 0));
		setProgressColor(colorForProperty("progress-color", 0));
		setTrackImage(imageForProperty("track-image", false));
		setProgressImage(imageForProperty("progress-image", false));
	}

	public float getMinValue() {
		return mMinValue;
	}
	
	public void setMinValue(float minValue) {
		mMinValue = minValue;
		updateStatus();
	}
	
	public float getMaxValue() {
		return mMaxValue;
	}
	
	public void setMaxValue(float maxValue) {
		mMaxValue = maxValue;
		updateStatus();
	}
	
	public float getPosition() {
		return mPosition;
	}
	
	public void setPosition(float position) {
		mPosition = position;
		updateStatus();
	}
	
	public boolean invertsValue() {
		return mInvertsValue;
	}
	
	public void setInvertsValue(boolean invertsValue) {
		mInvertsValue = invertsValue;
		updateStatus();
	}

	public int getTrackColor() {
		return mTrackColor;
	}
	
	public void setTrackColor(int trackColor) {
		mTrackColor = trackColor;
		// A colour of 0 is treated as unset and leaves the current track drawable in place.
		if (mTrackColor != 0x00000000) {
			mProgressView.setTrackImageDrawable(new ColorDrawable(mTrackColor));
		}
	}
	
	public int getProgressColor() {
		return mProgressColor;
	}
	
	public void setProgressColor(int progressColor) {
		mProgressColor = progressColor;
		if (mProgressColor != 0x00000000) {
			mProgressView.setProgressImageDrawable(new ColorDrawable(mProgressColor));
		}
	}
	
	public PapyrusImage getTrackImage() {
		return mTrackImage;
	}
	
	public void setTrackImage(PapyrusImage trackImage) {
		// The previous image is released before the new one is retained. A null argument clears
		// the field but keeps the drawable the bar already shows.
		releaseImage(mTrackImage);
		mTrackImage = retainImage(trackImage);
		if (mTrackImage != null) {
			mProgressView.setTrackImageDrawable(mTrackImage.getDrawable());
		}
	}

	public PapyrusImage getProgressImage() {
		return mProgressImage;
	}

	public void setProgressImage(PapyrusImage progressImage) {
		releaseImage(mProgressImage);
		mProgressImage = retainImage(progressImage);
		if (mProgressImage != null) {
			mProgressView.setProgressImageDrawable(mProgressImage.getDrawable());
		}
	}
	
	@Override
	public void setProperties(HashMap<String,Object> properties) {
		super.setProperties(properties);
		
		// HashMap order is unspecified, so an early updateStatus may clamp against an old range.
		// The last call sees every new field and leaves the bar consistent.
		java.util.Set<String> keys = properties.keySet();
		for (String name : keys) {
			String value = BKHashMap.getStringForKey(properties, name);
			if (name.equals("min-value")) {
				this.setMinValue(BKString.getFloatValue(value));
			} else if (name.equals("max-value")) {
				this.setMaxValue(BKString.getFloatValue(value));
			} else if (name.equals("position")) {
				this.setPosition(BKString.getFloatValue(value));
			}
		}
	}

	@Override
	public void updateStatus() {
		super.updateStatus();
		
		// Example: min 0, max 10, position 3 gives 0.3, and with inversion the position becomes 7,
		// giving 0.7. A position of 12 is clamped to 10, giving 1.0. When max is not above min,
		// the bar keeps its previous value and no division happens.
		float position = mInvertsValue ? mMaxValue-mPosition : mPosition;
		float newValue = Math.min(Math.max(position, mMinValue), mMaxValue);
		if (mMaxValue > mMinValue) {
			mProgressView.setProgressValue((newValue-mMinValue)/(mMaxValue-mMinValue));
		}
	}

	@Override
	public void release() {
		super.release();
		
		releaseImage(mTrackImage);
		releaseImage(mProgressImage);
	}
	
	@Override
	public String getValue() {
		// Uses six decimals in the default locale, so 0.5 becomes "0.500000".
		return String.format("%f", mPosition);
	}

	@Override
	public String valueForProperty(String name) {
		if (mMaxValue > 0.0f) {
			if (name.equals("min-value")) {
				return String.valueOf(mMinValue);
			} else if (name.equals("max-value")) {
				return String.valueOf(mMaxValue);
			} else if (name.equals("position")) {
				return String.valueOf(mPosition);
			}
		}
		return super.valueForProperty(name);
	}
}
