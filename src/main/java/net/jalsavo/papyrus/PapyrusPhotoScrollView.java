/*
 * Shows a zoomable photo with a caption block, set up from a document object. setObject copies the
 * object's properties into the photo subview and the caption subview. It then picks an image: the
 * property image unless the object loads lazily, or else a cached or asynchronously loaded image
 * from a URL or the filename property, with a default image as the fallback. Images pass through
 * retainImage and releaseImage, so setImage and release balance the reference held in mImage.
 * layoutSubviews splits the bounds between the photo and a caption strip at the bottom. The
 * setters, theme handling and layout all use the two subviews created in initSubviews.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKImageScrollView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPhotoScrollView extends PapyrusObjectView {
	private PapyrusImage mImage;
    protected PapyrusCaptionView mCaptionView;
    protected BKImageScrollView mPhotoView;
    /**
     * Fixed caption height; zero means the caption view's own height is used instead.
     */
    private float mCaptionHeight;
    /**
     * When true, the caption is drawn over the photo and takes no height away from it.
     */
    private boolean mInnerCaption;
    /**
     * The stored colors act as defaults in setObject, and the background color is reapplied per
     * theme in didChangeTheme.
     */
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;
	private BKView.BKContentMode mScaleMode;

	public PapyrusPhotoScrollView(Context context, Rect frame) {
		super(context, frame);
	}

	@Override
	protected void didChangeTheme(String theme) {
		super.didChangeTheme(theme);

		// An outside caption at night gets a transparent background, so the stored caption
		// background color is ignored in this branch.
		if (! mInnerCaption && theme.equals("Night")) {
			mCaptionView.setBackgroundColor(0);
			mCaptionView.setTheme("Night");
		}
		else {
			// An inner caption sits on the photo, so it keeps the light look at night.
			if (mInnerCaption && theme.equals("Night")) {
				theme = "White";
			}

			mCaptionView.setBackgroundColor(PapyrusUtil.getColorForTheme(theme, mCaptionBackgroundColor));
			mCaptionView.setTheme(theme);
		}
	}

	/**
	 * Callback target for the asynchronous loads started in setObject; going through setImage
	 * releases any image shown before.
	 */
	public void didLoadImage(PapyrusImage image) {
		setImage(image);
	}

	@Override
	protected void initAttributes() {
		super.initAttributes();

		setBackgroundColor(0);
		setEnabled(true);

		// Opaque black caption text and a transparent caption background, used as fallbacks when
		// the object gives no color.
		mCaptionColor = Color.argb(255,0,0,0);
		mSubcaptionColor = Color.argb(255,0,0,0);
		mCaptionBackgroundColor = 0;
	}

	@Override
	protected void initSubviews() {
		super.initSubviews();

		// Autoresizing is off because layoutSubviews sets this frame itself; zoom stays between 1x
		// and 3x until setMaxScale changes the upper limit.
		mPhotoView = new BKImageScrollView(getContext(), getBounds());
		mPhotoView.setAutoresizingMask(0);
		mPhotoView.setBackgroundColor(0);
		mPhotoView.setScaleMode(BKView.BKContentMode.FILL);
		mPhotoView.setMaximumImageScale(3.f);
		mPhotoView.setMinimumImageScale(1.f);
		mPhotoView.setBounces(false);
		mPhotoView.setBouncesZoom(true);
		addView(mPhotoView);

		// The zero size marks the caption as never measured; layoutSubviews and getCaptionHeight
		// then size it once against these bounds.
		mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
		mCaptionView.setAutoresizingMask(0);
		mCaptionView.setBackgroundColor(0);
		mCaptionView.setTextAlignment(BKView.BKTextAlignment.Left);
		addView(mCaptionView);
	}

	@Override
	protected void layoutSubviews() {
		super.layoutSubviews();

		// Update the caption height if necessary.
		if (mCaptionView.getBounds().size().equals(new Size(0, 0)) && mCaptionHeight == 0) {
			// Now, bounds.size is determined. So update for self.captionHeight.
			mCaptionView.setFrame(getBounds());
			mCaptionView.sizeToFit();
		}

		// Use the caption height as the height of the layout object.
		float captionHeight = (mCaptionHeight != 0) ? mCaptionHeight : mCaptionView.getHeight();
		// Only an outside caption with positive height reserves space below the photo.
		boolean hasCaption = ((captionHeight > 0) && ! mInnerCaption);

		// Update the geometry of the photo view and the caption container.
		float imageWidth = getBounds().width;
		// Example: bounds height 400, caption height 60, outside caption, and DP2PX(8) giving 16:
		// the photo height is 400 - (16 + 60) = 324. With an inner caption the photo keeps all
		// 400.
		float imageHeight = getBounds().height - ((hasCaption ? DisplayUtils.DP2PX(8.0F) + captionHeight : 0));

		if (! mPhotoView.getBounds().equals(new Size(imageWidth, imageHeight))) {
			mPhotoView.setFrame(new Rect(0, 0, imageWidth, imageHeight));
		}

		// The caption is pinned to the bottom: 400 - 60 = 340, which leaves a 16 gap below a
		// 324-high photo, or overlaps the photo's bottom 60 when the caption is inner.
		float captionY = getBounds().height - captionHeight;
		float captionWidth = getBounds().width;

		if (! mCaptionView.getOrigin().equals(new Point(0, captionY))) {
			mCaptionView.setFrame(new Rect(0, captionY, captionWidth, captionHeight));
		}
	}

	public String getCaption() {
		return mCaptionView.getCaption();
	}

	public BKView.BKTextAlignment getCaptionAlignment2() {
		return mCaptionView.getTextAlignment2();
	}

	/**
	 * A positive fixed height wins; otherwise the caption view is sized to the bounds if never
	 * measured, and its fitting height is returned.
	 */
	public float getCaptionHeight() {
		if (mCaptionHeight > 0) {
			return mCaptionHeight;
		}

		if (mCaptionView.getBounds().size().equals(new Size(0, 0))) {
			mCaptionView.setFrame(getBounds());
			mCaptionView.sizeToFit();
		}

		return mCaptionView.getHeightThatFits();
	}

	public PapyrusImage getImage() {
		return mImage;
	}

	public Rect getImageFrame() {
		return mPhotoView.getImageFrame();
	}

	public String getSubcaption() {
		return mCaptionView.getSubcaption();
	}

	public boolean isCenterAlign() {
		return mPhotoView.isCenterAlign();
	}

	public boolean isInnerCaption() {
		return mInnerCaption;
	}

	public boolean isZoomable() {
		return mPhotoView.isZoomable();
    }


	@Override
	public void release() {
		super.release();
		// Balances the retain done by the last setImage call.
		releaseImage(mImage);
	}

	public void setCaption(String caption) {
		mCaptionView.setCaption(caption);
		// A text change asks for a new layout so the photo and caption split is recomputed.
		requestLayout();
	}

	public void setSubcaption(String subcaption) {
		mCaptionView.setSubcaption(subcaption);
		requestLayout();
	}

	public void setCaptionAlignment(BKView.BKTextAlignment captionAlign) {
		mCaptionView.setTextAlignment(captionAlign);
	}

	public void setCaptionHeight(float captionHeight) {
		mCaptionHeight = captionHeight;
		requestLayout();
	}

	public void setCenterAlign(boolean centerAlign) {
		mPhotoView.setCenterAlign(centerAlign);
	}

    /**
     * The old image is released before the new one is retained; passing null clears the drawable
     * shown.
     */
    public void setImage(PapyrusImage image) {
		releaseImage(mImage);
		mImage = retainImage(image);

		Drawable drawable = null;
		if (mImage != null) {
			drawable = mImage.getDrawable();
		}

		mPhotoView.setImageDrawable(drawable);
	}

	public void setInnerCaption(boolean innerCaption) {
		// Turning this off leaves the current caption background in place.
		mInnerCaption = innerCaption;

		if (innerCaption) {
			mCaptionView.setBackgroundColor(Color.argb(156,255,255,255));
		}
		requestLayout();
	}

	public void setMaxScale(float maxScale) {
		mPhotoView.setMaximumImageScale(maxScale);
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);

		// A lazily loaded object skips the synchronous property image, so the loading branch below
		// runs.
		PapyrusImage image = (object.isLazyLoading()) ? null : imageForProperty("filename", isImageDownloadable());
		setImage(image);
		setCaption(valueForProperty("caption"));
		setSubcaption(valueForProperty("subcaption"));
		// The current values are passed as defaults, so a missing property keeps the existing
		// setting.
		setScaleMode(contentModeForProperty("scale-mode", mPhotoView.getScaleMode()));
		setMaxScale(floatValueForProperty("max-scale", 3.f));

		setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
		setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
		setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2()));
		// A resolved length of zero leaves the caption height to measurement.
		setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
		setInnerCaption(boolValueForProperty("inner-caption", false));
		setCaptionColor(colorForProperty("caption-color", mCaptionColor));
		setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
		// This runs after setInnerCaption, so a set color replaces the translucent background that
		// setInnerCaption applied. Without one, an inner caption keeps the translucent background.
		setCaptionBackgroundColor(colorForProperty("caption-background-color", mInnerCaption ? Color.argb(156,255,255,255) : mCaptionBackgroundColor));

		// "image-url" takes precedence: a cache hit is shown at once, and a miss loads
		// asynchronously into didLoadImage. With no URL, the filename property is loaded instead.
		if (getImage() == null) {
			Uri url = URLForProperty("image-url");
			if (url != null) {
				String cacheName = getImageCacheNameForURL(url);
				image = getResourceLoader().cachedImageNamed(cacheName);
				if (image == null) {
					loadImageAtURL(url, null, new RunBlock() {
						@Override
						public void run(Object argument) {
							didLoadImage((PapyrusImage) argument);
						}
					});
				}
				else {
					setImage(image);
				}
			}
			else {
				loadImageForProperty("filename", new RunBlock() {
					@Override
					public void run(Object argument) {
						didLoadImage((PapyrusImage) argument);
					}
				});
			}

			// If neither path produced an image yet, the default image is shown; a later callback
			// replaces it through didLoadImage.
			if (getImage() == null) {
				setImage(getDefaultImage());
			}
		}

		requestLayout();
	}


	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect refRect) {
		// Sizing is the same as for PapyrusPhotoView, so the work is handed to it.
		return PapyrusPhotoView.getSizeWithHelper(helper, refRect);
	}

	public PapyrusFont getCaptionFont() {
		return mCaptionView.getCaptionFont();
	}

	public int getCaptionColor() {
		return mCaptionColor;
	}

	public void setCaptionColor(int captionColor) {
		mCaptionColor = captionColor;
		mCaptionView.setCaptionColor(captionColor);
	}

	public int getSubcaptionColor() {
		return mSubcaptionColor;
	}

	public void setSubcaptionColor(int subcaptionColor) {
		mSubcaptionColor = subcaptionColor;
		mCaptionView.setSubcaptionColor(subcaptionColor);
	}

	public int getCaptionBackgroundColor() {
		return mCaptionBackgroundColor;
	}

	public void setCaptionBackgroundColor(int captionBackgroundColor) {
		// This stored value is what didChangeTheme passes through the theme color lookup.
		mCaptionBackgroundColor = captionBackgroundColor;
		mCaptionView.setBackgroundColor(captionBackgroundColor);
	}

	public BKView.BKContentMode getScaleMode() {
		return mPhotoView.getScaleMode();
	}

	public void setScaleMode(BKView.BKContentMode scaleMode) {
		mPhotoView.setScaleMode(scaleMode);
	}

	public float getMaxScale() {
		return mPhotoView.getMaximumImageScale();
	}

	public PapyrusFont getSubcaptionFont() {
		return mCaptionView.getSubcaptionFont();
	}

	public void setCaptionFont(PapyrusFont captionFont) {
		mCaptionView.setCaptionFont(captionFont);
	}

	public void setSubcaptionFont(PapyrusFont subcaptionFont) {
		mCaptionView.setSubcaptionFont(subcaptionFont);
	}

	/**
	 * Zoom state lives entirely in the photo subview.
	 */
	public void setZoomScale(float zoomScale) {
		mPhotoView.setZoomScale(zoomScale);
	}

	public float getZoomScale() {
		return mPhotoView.getZoomScale();
	}

	public void setZoomable(boolean zoomable) {
		mPhotoView.setZoomable(zoomable);
	}
}
