/*
 * Shows a photo with an optional caption strip, either below the photo or laid over its bottom
 * edge, plus an optional hidden image beneath the photo that can be revealed by fading the photo
 * out, and an optional mask drawn over it. setObject reads the object's properties in a fixed
 * order, applies them through the setters, and then starts loads for any images that are not yet
 * available; finished loads come back through didLoadImage or setHiddenImage. Each image field
 * holds a reference taken with retainImage, which the next setter call or release() gives back
 * with releaseImage. layoutSubviews splits the bounds between photo and caption, and the static
 * getSizeWithHelper adds the same 8 dp gap and caption height so a size computed in advance
 * matches that layout.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPhotoView extends PapyrusObjectView {
    protected BKImageView mPhotoView;
    protected ImageView mMaskView;
    /**
     * Stays null until the first setHiddenImage call, which creates it just below mPhotoView in
     * drawing order, so it only shows where the photo is transparent.
     */
    protected BKImageView mHiddenView;
    protected PapyrusCaptionView mCaptionView;
    /**
     * Caches of the half images derived from mImage and mHiddenImage. The matching image setter
     * releases and nulls its cache, so the next half-mode lookup rebuilds it from the new source.
     */
    protected PapyrusImage mHalfImage;
    protected PapyrusImage mHalfHiddenImage;
    private PapyrusImage mImage;
    private PapyrusImage mHiddenImage;
    private PapyrusImage mMaskImage;
	private boolean mHalfMode;
    private BKGeometry.BKGravity mHalfSide;
	/**
	 * When true, the caption sits over the bottom of the photo instead of taking space below it,
	 * and the photo keeps the full height.
	 */
	private boolean mInnerCaption;
	private boolean mDissolving;
    /**
     * Zero means the caption takes its height from the caption view's fitted size, while a
     * positive value fixes the height.
     */
    private float mCaptionHeight;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;

    public PapyrusPhotoView(Context context, Rect bounds) {
        super(context, bounds);
    }

    protected void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
        setUserInteractionEnabled(false);
        // Center makes the half-mode helpers return the whole image, so half mode changes nothing
        // until another side is set.
        mHalfSide = BKGeometry.BKGravity.Center;
        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 0, 0, 0);
        mCaptionBackgroundColor = Color.TRANSPARENT;
    }

    protected void initSubviews() {
        super.initSubviews();
        // Starts with the full bounds; layoutSubviews shrinks its height when the caption goes
        // below the photo.
        mPhotoView = new BKImageView(getContext(), getBounds());
        mPhotoView.setAutoresizingMask(0);
        mPhotoView.setBackgroundColor(Color.TRANSPARENT);
        mPhotoView.setScaleMode(BKView.BKContentMode.FIT);
        mPhotoView.setGravity(BKGeometry.BKGravity.Center);
        addView(mPhotoView);
        // The zero size is what layoutSubviews checks to know that the caption has never been
        // sized.
        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0,0,0,0));
        mCaptionView.setAutoresizingMask(0);
        mCaptionView.setBackgroundColor(Color.TRANSPARENT);
        mCaptionView.setTextAlignment(BKView.BKTextAlignment.Left);
        addView(mCaptionView);
    }

    protected void didActivate() {
        super.didActivate();
		// The hidden view exists here because setObject always calls setHiddenImage. It copies the
		// photo's scaling so both images line up. It becomes visible under the photo, and after
		// 400 ms the photo fades to alpha 0 over 2000 ms, uncovering the hidden image.
		if (mDissolving) {
			mHiddenView.setScaleMode(mPhotoView.getScaleMode());
			mHiddenView.setActualMode(mPhotoView.isActualMode());
			mHiddenView.setHidden(false);
            BaseKit.performBlockAfterDelay(400, new Runnable() {
                public void run() {
                    BKAnimator.animateWithDuration(2000, new Runnable() {
                        public void run() {
                            mPhotoView.setAlpha(0);
                        }
                    });
                }
            });
		}
    }

    public void release() {
        super.release();
        // Each of these fields holds a reference from retainImage, so all five are returned here.
        // That includes the cached half images.
        releaseImage(mImage);
        releaseImage(mHiddenImage);
        releaseImage(mHalfImage);
        releaseImage(mHalfHiddenImage);
        releaseImage(mMaskImage);
    }

    protected void didChangeTheme(String theme) {
        super.didChangeTheme(theme);
        // A caption below the photo follows the standard Night theme with no background of its
        // own.
        if (!mInnerCaption && theme.equals("Night")) {
            // 기본 Night 테마를 따르는 경우
            mCaptionView.setBackgroundColor(Color.TRANSPARENT);
            mCaptionView.setTheme("Night");
        } else {
            // An inner caption sits on the photo behind its own light background, so under Night
            // it is styled as White rather than dark.
            if (mInnerCaption && theme.equals("Night")) {
                theme = "White";
            }
            mCaptionView.setBackgroundColor(PapyrusUtil.getColorForTheme(theme, mCaptionBackgroundColor));
            mCaptionView.setTheme(theme);
        }
    }

    protected void didDeactivate() {
        super.didDeactivate();
    }

    public void didLoadImage(PapyrusImage image) {
        setImage(image);
    }

    public boolean getActualMode() {
        return mPhotoView.isActualMode();
    }

    public String getCaption() {
        return mCaptionView.getCaption();
    }

    public BKView.BKTextAlignment getCaptionAlignment2() {
        return mCaptionView.getTextAlignment2();
    }

    public int getCaptionBackgroundColor() {
        return mCaptionBackgroundColor;
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public PapyrusFont getCaptionFont() {
        return mCaptionView.getCaptionFont();
    }

    public float getCaptionHeight() {
        // A fixed height wins; otherwise the caption view reports the height its current text
        // needs.
        if (mCaptionHeight > 0) {
            return mCaptionHeight;
        } else {
            return mCaptionView.getHeightThatFits();
        }
    }

    public BKGeometry.BKGravity getGravity() {
        return mPhotoView.getGravity();
    }

    public BKGeometry.BKGravity getHalfSide() {
        return mHalfSide;
    }

    public PapyrusImage getHiddenImage() {
        return mHiddenImage;
    }

    public PapyrusImage getImage() {
        return mImage;
    }

    public PapyrusImage getMaskImage() {
        return mMaskImage;
    }

    public BKView.BKContentMode getScaleMode() {
        return mPhotoView.getScaleMode();
    }

    public String getSubcaption() {
        return mCaptionView.getSubcaption();
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public PapyrusFont getSubcaptionFont() {
        return mCaptionView.getSubcaptionFont();
    }

    public boolean isDissolving() {
        return mDissolving;
    }

    public boolean isFloating()
    {
        return mPhotoView.isFloating();
    }

    public boolean isHalfMode() {
        return mHalfMode;
    }

    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    protected void layoutSubviews() {
        super.layoutSubviews();

        // captionHeight 결정
        if (mCaptionView.getBounds().size().equals(new Size(0, 0)) && mCaptionHeight == 0) {
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }
        float captionHeight = mCaptionHeight != 0 ? mCaptionHeight : mCaptionView.getHeight();

        // - 캡션 표시 여부를 결정
        // - 캡션은 이미지 영역 바깥쪽에 표시되어야 한다.
        boolean drawCaption = captionHeight > 0 && !mInnerCaption;

        // mPhotoView에 대한 frame을 지정한다.
        float iw = getBounds().width;
        // For example, with bounds of 300 x 400, a caption height of 40, and DP2PX(8) giving 16
        // px, the photo gets 400 - 16 - 40 = 344 px. That leaves a 16 px gap above the caption.
        float ih = getBounds().height - (drawCaption ? DisplayUtils.DP2PX(8) + captionHeight : 0);
        if (!mPhotoView.getBounds().equals(new Size(iw, ih))) {
            mPhotoView.setFrame(new Rect(0, 0, iw, ih));
            if (mHiddenView != null) {
                // The hidden view must match the photo's frame exactly so that the dissolve
                // reveals an image in the same place.
                mHiddenView.setFrame(new Rect(0, 0, iw, ih));
            }
        }

        // mCaptionView에 대한 frame을 지정한다.
        float cy = getBounds().height - captionHeight;
        float cw = getBounds().width;
        if (!mCaptionView.getOrigin().equals(new Point(0, cy))) {
            mCaptionView.setFrame(new Rect(0, cy, cw, captionHeight));
        }
    }

    public void setActualMode(boolean actualMode) {
        mPhotoView.setActualMode(actualMode);
    }

    public void setCaption(String caption) {
        mCaptionView.setCaption(caption);
        requestLayout();
    }

    public void setCaptionAlignment(BKView.BKTextAlignment captionAlignment) {
        mCaptionView.setTextAlignment(captionAlignment);
    }

    public void setCaptionBackgroundColor(int captionBackgroundColor) {
        mCaptionBackgroundColor = captionBackgroundColor;
        mCaptionView.setBackgroundColor(captionBackgroundColor);
    }

    public void setCaptionColor(int captionColor) {
        mCaptionColor = captionColor;
        mCaptionView.setCaptionColor(captionColor);
    }

    public void setCaptionFont(PapyrusFont captionFont) {
        mCaptionView.setCaptionFont(captionFont);
    }

    public void setCaptionHeight(float captionHeight) {
        mCaptionHeight = captionHeight;
        requestLayout();
    }

    public void setDissolving(boolean dissolving) {
        mDissolving = dissolving;
    }

    public void setFloating(boolean floating)
    {
        mPhotoView.setFloating(floating);
    }

    public void setGravity(BKGeometry.BKGravity gravity) {
        mPhotoView.setGravity(gravity);
    }

	public void setHalfMode(boolean halfMode) {
		mHalfMode = halfMode;

        // Both views are refreshed only when they have a source image, because the half-mode
        // helpers dereference that image.
        if (mImage != null) {
            Drawable drawable = getImageForHalfMode(mHalfMode, mHalfSide);
            mPhotoView.setImageDrawable(drawable);
        }
        if (mHiddenView != null && mHiddenImage != null) {
            Drawable drawable = getHiddenImageForHalfMode(mHalfMode, mHalfSide);
            mHiddenView.setImageDrawable(drawable);
        }
	}

	public void setHalfSide(BKGeometry.BKGravity halfSide) {
        mHalfSide = halfSide;

        if (mImage != null) {
            Drawable drawable = getImageForHalfMode(mHalfMode, mHalfSide);
            mPhotoView.setImageDrawable(drawable);
        }
        if (mHiddenView != null && mHiddenImage != null) {
            Drawable drawable = getHiddenImageForHalfMode(mHalfMode, mHalfSide);
            mHiddenView.setImageDrawable(drawable);
        }
	}

    public void setHiddenImage(PapyrusImage hiddenImage) {
        // The half cache is dropped along with the old image, so it cannot keep showing half of
        // the previous picture.
        releaseImage(mHiddenImage);
        mHiddenImage = retainImage(hiddenImage);
        releaseImage(mHalfHiddenImage);
        mHalfHiddenImage = null;

        if (mHiddenView == null) {
            // Inserting at mPhotoView's index puts this view beneath the photo. It starts hidden
            // until didActivate runs a dissolve.
            mHiddenView = new BKImageView(getContext(), mPhotoView.getFrame());
            mHiddenView.setBackgroundColor(Color.TRANSPARENT);
            mHiddenView.setHidden(true);
            addView(mHiddenView, indexOfChild(mPhotoView));
        }

        // A null image clears the drawable rather than keeping the old one.
        Drawable drawable = mHiddenImage != null ? getHiddenImageForHalfMode(mHalfMode, mHalfSide) : null;
        mHiddenView.setImageDrawable(drawable);
    }

    public void setImage(PapyrusImage image) {
        releaseImage(mImage);
        // The new image is retained before the cache is cleared. A null image leaves the photo
        // view empty.
        mImage = retainImage(image);
        releaseImage(mHalfImage);
        mHalfImage = null;

        Drawable drawable = mImage != null ? getImageForHalfMode(mHalfMode, mHalfSide) : null;
        mPhotoView.setImageDrawable(drawable);
    }

    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;
		if (innerCaption) {
            // The background is white at alpha 156 of 255. Turning inner caption off does not undo
            // it; only the layout changes.
            mCaptionView.setBackgroundColor(Color.argb(156, 255, 255, 255));
		}
		requestLayout();
	}

    public void setMaskImage(PapyrusImage maskImage) {
        releaseImage(mMaskImage);
        mMaskImage = retainImage(maskImage);

        if (mMaskView == null && mMaskImage != null) {
            mMaskView = new ImageView(getContext());
            // 부모 크기에 맞춰 늘어나도록 한다.
            BKView.setAutoresizingMask(mMaskView, 18);
            mMaskView.setBackgroundColor(Color.TRANSPARENT);
            // As a child of the photo view, the mask is drawn on top of the photo and sized with
            // it.
            mPhotoView.addView(mMaskView);
        }
        // The mask view is created only for the first non-null mask. After that, a null mask just
        // clears its drawable and the view stays.
        if (mMaskView != null) {
            Drawable drawable = mMaskImage != null ? mMaskImage.getDrawable() : null;
            mMaskView.setImageDrawable(drawable);
        }
    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // With lazy loading, the photo starts empty and is filled by the loading code at the end
        // of this method.
        setImage((object.isLazyLoading() ? null : imageForProperty("filename", isImageDownloadable())));
        setHiddenImage(imageForProperty("hidden-image", false));
        setMaskImage(resizableImageForProperty("mask-image"));
        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));
        setScaleMode(contentModeForProperty("scale-mode", mPhotoView.getScaleMode()));
        setActualMode(boolValueForProperty("actual-mode", false));
        setGravity(gravityForProperty("content-gravity", mPhotoView.getGravity()));
        // Half mode is set before half side. Each call refreshes the drawables with whatever the
        // other value currently is.
        setHalfMode(boolValueForProperty("half-mode", false));
        setHalfSide(gravityForProperty("half-side", BKGeometry.BKGravity.Center));
        setFloating(boolValueForProperty("floating", false));
		setDissolving(boolValueForProperty("dissolving", false));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2()));
        setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
        // caption-background-color is applied after inner-caption, so a set color replaces the
        // translucent white that setInnerCaption sets. Without one, an inner caption keeps it.
        setInnerCaption(boolValueForProperty("inner-caption", false));
		setCaptionColor(colorForProperty("caption-color", mCaptionColor));
		setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        // With no explicit color, an inner caption defaults to the same translucent white that
        // setInnerCaption applied. An outer caption keeps its previous color.
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mInnerCaption ? Color.argb(156, 255, 255, 255) : mCaptionBackgroundColor));
        
        //-- 이미지 로딩
        if (getImage() == null) {
		    // An image URL takes priority over the filename. A cached copy is used at once;
		    // otherwise the download reports back through didLoadImage.
		    Uri imageUrl = URLForProperty("image-url");
		    if (imageUrl != null) {
		        String imageCacheName = getImageCacheNameForURL(imageUrl);
		        PapyrusImage image = getResourceLoader().cachedImageNamed(imageCacheName);
		        if (image == null) {
		            loadImageAtURL(imageUrl, null, new RunBlock() {
                        public void run(Object argument) {
                            PapyrusImage image = (PapyrusImage)argument;
                            didLoadImage(image);
                        }
                    });
		        } else {
		            setImage(image);
                }
		    } else {
                // Without a URL, the filename property is loaded with a callback that passes the
                // result to didLoadImage.
                loadImageForProperty("filename", new RunBlock() {
                    public void run(Object argument) {
                        PapyrusImage image = (PapyrusImage)argument;
                        didLoadImage(image);
                    }
                });
		    }
            // If nothing was set right away, the default image is shown. A later load callback
            // replaces it through didLoadImage.
            if (getImage() == null) {
                setImage(getDefaultImage());
            }
        }

        if (getHiddenImage() == null) {
            // Unlike the main image, the hidden image callback ignores a null result, so a failed
            // load keeps the default image set below.
            loadImageForProperty("hidden-image", new RunBlock() {
                public void run(Object argument) {
                    PapyrusImage image = (PapyrusImage)argument;
                    if (image != null) {
                        setHiddenImage(image);
                    }
                }
            });
            if (getHiddenImage() == null) {
                setHiddenImage(getDefaultImage());
            }
        }
    }

    public void setScaleMode(BKView.BKContentMode scaleMode) {
        mPhotoView.setScaleMode(scaleMode);
    }

    public void setSubcaption(String subcaption) {
        mCaptionView.setSubcaption(subcaption);
        requestLayout();
    }

    public void setSubcaptionColor(int subcaptionColor) {
        mSubcaptionColor = subcaptionColor;
        mCaptionView.setSubcaptionColor(subcaptionColor);
    }

    public void setSubcaptionFont(PapyrusFont subcaptionFont) {
        mCaptionView.setSubcaptionFont(subcaptionFont);
    }

    private Drawable getImageForHalfMode(boolean halfMode, BKGeometry.BKGravity halfSide) {
        // Half mode with a Center side falls back to the whole image. The caller must ensure
        // mImage is non-null, since it is used without a check.
        if (halfMode && halfSide != BKGeometry.BKGravity.Center) {
            if (mHalfImage == null) {
                // The cached half image is retained like the other image fields, so release() and
                // setImage can give it back.
                mHalfImage = retainImage(mImage.getHalfImageWithGravity(halfSide));
            }
            return mHalfImage.getDrawable();
        } else {
            return mImage.getDrawable();
        }
    }

    private Drawable getHiddenImageForHalfMode(boolean halfMode, BKGeometry.BKGravity halfSide) {
        if (halfMode && halfSide != BKGeometry.BKGravity.Center) {
            if (mHalfHiddenImage == null) {
                mHalfHiddenImage = retainImage(mHiddenImage.getHalfImageWithGravity(halfSide));
            }
            return mHalfHiddenImage.getDrawable();
        } else {
            return mHiddenImage.getDrawable();
        }
    }

    //==============================================================================================

    public static float getCaptionHeightForPhotoItems(ArrayList<PapyrusPhotoItem> photoItems, float viewWidth, PapyrusObjectHelper helper) {
        // Uses the same caption fonts and defaults as setObject, so these heights match the photo
        // views. An empty list gives 0.
        float captionHeight = 0;
        PapyrusFont captionFont = helper.resolveFontForProperty("caption-font", "0.8");
        PapyrusFont subcaptionFont = helper.resolveFontForProperty("subcaption-font", "0.6");
        for (PapyrusPhotoItem photoItem : photoItems) {
            // The largest fitted height across all items is kept, so every photo in a set can
            // reserve the same caption space.
            captionHeight = Math.max(captionHeight, PapyrusCaptionView.getHeightThatFitsInWidth(viewWidth, photoItem.getCaption(), photoItem.getSubcaption(), captionFont, subcaptionFont));
        }
        return captionHeight;
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        // An explicit content size wins. A 0 x 0 size falls back to the named image's size, then
        // to the default image's size.
        Size size = helper.resolveSizeForProperty("content-size");
		if (size.equals(new Size(0, 0))) {
			String imageName = helper.valueForProperty("filename");
			if (imageName.length() > 0) {
				size = getSizeForImageNamed(imageName, helper);
			}
			if (size.equals(new Size(0, 0))) {
                String defaultImageName = helper.valueForProperty("default-image");
				if (defaultImageName.length() > 0) {
					size = getSizeForImageNamed(defaultImageName, helper);
				}
			}
		}
        // This mirrors layoutSubviews: only a caption outside the image adds height, with a fixed
        // caption height preferred over the one measured for the content width.
        boolean innerCaption = helper.boolValueForProperty("inner-caption", false);
		if (!innerCaption) {
			float captionHeight = helper.resolveLengthForProperty("caption-height");
			if (captionHeight == 0) {
				captionHeight = getCaptionHeightInWidth(size.width, helper);
			}
			if (captionHeight > 0) {
				// For example, a 300 x 200 image with a 40 px caption and a 16 px gap gives 300 x
				// 256.
				size.height += DisplayUtils.DP2PX(8) + captionHeight;
			}
		}
        return size;
    }
}
