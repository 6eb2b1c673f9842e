/*
 * Shows one comic image inside a zoomable image scroll view, with an optional gutter image
 * overlaid on the left or right edge. setObject reads the object's properties and applies them:
 * image, scale mode, zoomability, gutter alignment and gutter visibility. If no image is available
 * yet, it takes one from the resource cache or starts an asynchronous load, whose callback goes
 * through didLoadImage to setImage. The gutter has no autoresizing, so layoutSubviews and
 * setGutterAlignment both reposition it with layoutGutterView. The current image is retained in
 * setImage and released when it is replaced or when the view is released.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import net.jalsavo.papyrus.PapyrusObject.PapyrusGutterAlignment;
import net.jalsavo.papyrus.basekit.BKImageScrollView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKView.BKContentMode;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusComicView extends PapyrusObjectView implements GestureRecognizer.Delegate {

	private BKImageScrollView mImageView;
	private PapyrusImage mImage;
	private ImageView mGutterView;
	private PapyrusGutterAlignment mGutterAlignment;
	
	////

	private Drawable getGutterImage() {
		return ImageUtils.getResourceImageNamed("comicview_gutter.png");
	}
	
	/**
	 * With Left alignment the gutter's x is minus half the gutter image's width, so half the image
	 * hangs past the left edge. With Right alignment its x is bounds width minus that half, so it
	 * straddles the right edge. Example: a 40-wide image in a 320-wide view gives x = -20 for Left
	 * and x = 300 for Right. In both cases the height is the view's full height. With None
	 * alignment the frame is left unchanged.
	 */
	private void layoutGutterView() {
        if (mGutterAlignment == PapyrusGutterAlignment.Left) {
            float gutterWidth = ImageUtils.getImageSize(mGutterView.getDrawable()).width / 2;
            float contentWidth = ImageUtils.getImageSize(mGutterView.getDrawable()).width;
            float contentHeight = getBounds().height;
            BKView.setFrame(mGutterView, new Rect(-gutterWidth, 0, contentWidth, contentHeight));
        } else if (mGutterAlignment == PapyrusGutterAlignment.Right) {
            float gutterWidth = ImageUtils.getImageSize(mGutterView.getDrawable()).width / 2;
            float contentWidth = ImageUtils.getImageSize(mGutterView.getDrawable()).width;
            float contentHeight = getBounds().height;
            BKView.setFrame(mGutterView, new Rect(getBounds().width - gutterWidth, 0, contentWidth, contentHeight));
        }
	}
	
	/**
	 * Centering is enabled for every scale mode except FILL.
	 */
	private boolean needsAlignCenter() {
	    return (mImageView.getScaleMode() != BKContentMode.FILL);
	}

	public PapyrusComicView(Context context, Rect frame) {
		super(context, frame);
	}

	@Override
	protected void initAttributes() {
		super.initAttributes();
		setBackgroundColor(Color.TRANSPARENT);
		// The gutter is not positioned until an alignment other than None is set.
		mGutterAlignment = PapyrusGutterAlignment.None;
	}
	
	@Override
	protected void initSubviews() {
		super.initSubviews();

		// Image scroll view
		mImageView = new BKImageScrollView(getContext(), getBounds());
		mImageView.setAutoresizingMask(18);
		mImageView.setBackgroundColor(Color.TRANSPARENT);
		mImageView.setScaleMode(BKContentMode.FILL);
		mImageView.setZoomable(true);
		mImageView.setZoomScale(1.0f);
		mImageView.setContentOffset(new Point(0, 0));
        mImageView.setShowsScrollIndicator(false);
        // Routes the scroll view's recognizers to this view, so taps reach
        // didTapWithGestureRecognizer.
        for (GestureRecognizer gr : mImageView.getGestureRecognizers()) {
            gr.setDelegate(this);
        }

		addView(mImageView);

		// Gutter View
        mGutterView = new ImageView(getContext());
		// No autoresizing, so the gutter frame comes only from layoutGutterView.
		BKView.setAutoresizingMask(mGutterView, 0);
		// Stretches the gutter image to fill whatever frame layoutGutterView assigns.
		mGutterView.setScaleType(ImageView.ScaleType.FIT_XY);
		mGutterView.setImageDrawable(getGutterImage());

		// The gutter starts hidden and stays hidden until setGutterHidden(false) is called.
		mGutterView.setVisibility(View.GONE);

		addView(mGutterView);
	}

	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
		return new Size(0, 0);
	}

	public boolean isZoomable() {
		return mImageView.isZoomable();
	}

	public void setZoomable(boolean zoomable) {
		mImageView.setZoomable(zoomable);
	}
	
	public BKContentMode getScaleMode() {
		return mImageView.getScaleMode();
	}
	
	public void setScaleMode(BKContentMode scaleMode) {
		// Center alignment is recomputed here so it always matches the new scale mode.
		mImageView.setScaleMode(scaleMode);
		mImageView.setCenterAlign(needsAlignCenter());
	}
	
	public void scrollToBottom() {
		mImageView.scrollToBottom();
	}

	public float getZoomScale() {
		return mImageView.getZoomScale();
	}

	public void setZoomScale(float zoomScale) {
		mImageView.setZoomScale(zoomScale);
	}

	public Point getContentOffset() {
		return new Point(0, 0);
	}

	public void setContentOffset(Point contentOffset) {
	    // do nothing.
	}
	
	public PapyrusGutterAlignment getGutterAlignment() {
		return mGutterAlignment;
	}

	public void setGutterAlignment(PapyrusGutterAlignment gutterAlignment) {
		mGutterAlignment = gutterAlignment;
		// Relayouts immediately, so the gutter frame matches the new alignment without waiting for
		// layoutSubviews.
		layoutGutterView();
	}

	public boolean isGutterHidden() {
		return (mGutterView.getVisibility() == View.GONE);
	}
	
	public void setGutterHidden(boolean gutterHidden) {
		mGutterView.setVisibility((gutterHidden) ? View.GONE : View.VISIBLE);
	}

	public BKImageScrollView getImageView() {
		return mImageView;
	}
	
	public PapyrusImage getImage() {
		return mImage;
	}
	
	/**
	 * The previous image is released before the new one is retained. Passing null clears the
	 * scroll view's drawable.
	 */
	public void setImage(PapyrusImage image) {
		releaseImage(mImage);
		mImage = retainImage(image);
		Drawable drawable = (mImage != null) ? mImage.getDrawable() : null;
		mImageView.setImageDrawable(drawable);
	}

	/**
	 * Completion point for the asynchronous loads started in setObject.
	 */
	public void didLoadImage(PapyrusImage image) {
		setImage(image);
	}
	
	@Override
	protected void layoutSubviews() {
		super.layoutSubviews();
		// Needed after every bounds change, because the gutter's autoresizing mask is 0.
		layoutGutterView();
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);

		// Lazy-loading objects skip the inline image here, which falls through to the URL or
		// asynchronous path below. Each property falls back to the view's current value, except
		// gutter-hidden, which defaults to true.
		setImage((object.isLazyLoading()) ? null : imageForProperty("image", isImageDownloadable()));
		setScaleMode(contentModeForProperty("scale-mode", mImageView.getScaleMode()));
		setZoomable(boolValueForProperty("zoomable", mImageView.isZoomable()));
		setGutterAlignment(gutterAlignmentForProperty("gutter-align", mGutterAlignment));
		setGutterHidden(boolValueForProperty("gutter-hidden", true));
		
		// Cache check first: a cached image for the URL is shown at once, otherwise the image is
		// loaded asynchronously and delivered to didLoadImage.
		if (getImage() == null) {
			Uri url = URLForProperty("image-url");
			if (url != null) {
				String key = getImageCacheNameForURL(url);
				PapyrusImage image = getResourceLoader().cachedImageNamed(key);
				if (image == null) {
					loadImageAtURL(url, null, new RunBlock() {
						@Override
						public void run(Object object) {
							PapyrusImage image = (PapyrusImage)object;
							didLoadImage(image);
						}
					});
				} else {
					setImage(image);
				}
			} else {
				loadImageForProperty("image", new RunBlock() {
					@Override
					public void run(Object object) {
						PapyrusImage image = (PapyrusImage)object;
						didLoadImage(image);
					}
				});
			}

			// The default image is a placeholder until an asynchronous load replaces it. If a
			// loader called back synchronously, the image is already set and this step is skipped.
			if (getImage() == null) {
				setImage(getDefaultImage());
			}
		}
	}
	
	@Override
    public boolean avoidsImageCaching()  {
    	String value = this.valueForProperty("avoids-image-caching");
    	// Caching is avoided unless the property is exactly "no". A missing property also means
    	// avoid.
    	return (value == null || !value.equals("no"));
    }

	@Override
	public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
	    super.didTapWithGestureRecognizer(gestureRecognizer);
	}

	@Override
	public void release() {
		super.release();
		// The image is released after the superclass teardown.
		releaseImage(mImage);
	}
}
