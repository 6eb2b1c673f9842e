/*
 * Shows a document image in a BKImageView child, optionally covered by a mask ImageView. setObject
 * resolves the main image in order: the filename property, a cached or asynchronously loaded image
 * URL, an asynchronous filename load, and finally the default image. Asynchronous results arrive
 * through didLoadImage and go to setImage. Every replaced image is passed to releaseImage before
 * its successor is retained. Any change to the image, scale mode or gravity re-fits the mask view
 * to the image view's image frame, so the mask follows where the image is actually drawn.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusImageView extends PapyrusObjectView {
    
    /**
     * Maps type strings to classes and stays null until the first registration, so
     * getObjectClassForType returns null before then.
     */
    private static HashMap<String, Class> sClassMap;
    
    private BKImageView mImageView;
    private PapyrusImage mImage;
    private PapyrusImage mMaskImage;
    private ImageView mMaskView;
    
    public PapyrusImageView(Context context, Rect frameRect) {
        super(context, frameRect);
    }
    
    public static Class getObjectClassForType(String type) {
        if (sClassMap != null) {
            return sClassMap.get(type);
        } else {
            return null;
        }
    }
    
    /**
     * Tries content-size first, then the size of the filename image, then the size of the
     * default-image. For example, content-size unset gives (0,0); with an empty filename and
     * default-image "bg", the result is the size of "bg". It can still end as (0,0).
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frameRect) {
        Size size = helper.resolveSizeForProperty("content-size");
        if (size.equals(new Size(0, 0))) {
            String imageName = helper.valueForProperty("filename");
            if (imageName.length() > 0) {
                size = PapyrusObjectView.getSizeForImageNamed(imageName, helper);
            }
            if (size.equals(new Size(0, 0))) {
                imageName = helper.valueForProperty("default-image");
                if (imageName.length() > 0) {
                    size = PapyrusObjectView.getSizeForImageNamed(imageName, helper);
                }
            }
        }
        return size;
    }
    
    /**
     * Creates the map lazily. Registering the same type again replaces the earlier class.
     */
    public static void registerObjectClassForType(Class objectClass, String type) {
        if (sClassMap == null) {
            sClassMap = new HashMap<String, Class>();
        }
        sClassMap.put(type, objectClass);
    }
    
    /**
     * Shared callback target for the URL and filename loads started in setObject and
     * setProperties.
     */
    public void didLoadImage(PapyrusImage image) {
        setImage(image);
    }
    
    public int getBorderColor() {
        return mImageView.getBorderColor();
    }
    
    public float getBorderWidth() {
        return mImageView.getBorderWidth();
    }
    
    public float getCornerRadius() {
        return mImageView.getCornerRadius();
    }
    
    public BKGeometry.BKGravity getGravity() {
        return mImageView.getGravity();
    }
    
    public PapyrusImage getImage() {
        return mImage;
    }
    
    public PapyrusImage getMaskImage() {
        return mMaskImage;
    }
    
    public BKView.BKContentMode getScaleMode() {
        return mImageView.getScaleMode();
    }
    
    protected void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
        setUserInteractionEnabled(false);
    }
    
    /**
     * FIT and Center are the defaults, and setObject uses them as fallbacks when scale-mode or
     * content-gravity is absent.
     */
    protected void initSubviews() {
        super.initSubviews();
        
        mImageView = new BKImageView(getContext(), getBounds());
        // Flexible width and height
        mImageView.setAutoresizingMask(18);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        mImageView.setScaleMode(BKView.BKContentMode.FIT);
        mImageView.setGravity(BKGeometry.BKGravity.Center);
        addView(mImageView);
    }
    
    public void release() {
        super.release();
        releaseImage(mImage);
        releaseImage(mMaskImage);
    }
    
    public void setBorderColor(int color) {
        mImageView.setBorderColor(color);
    }
    
    public void setBorderWidth(float borderWidth) {
        mImageView.setBorderWidth(borderWidth);
    }
    
    public void setCornerRadius(float borderRadius) {
        mImageView.setCornerRadius(borderRadius);
    }
    
    /**
     * Gravity moves the drawn image, so the mask frame has to follow it.
     */
    public void setGravity(BKGeometry.BKGravity gravity) {
        mImageView.setGravity(gravity);
        if (mMaskView != null) {
            BKView.setFrame(mMaskView, mImageView.getImageFrame());
        }
    }
    
    /**
     * A null image clears the drawable.
     */
    public void setImage(PapyrusImage image) {
        releaseImage(mImage);
        mImage = retainImage(image);
        
        Drawable drawable = mImage != null ? mImage.getDrawable() : null;
        mImageView.setImageDrawable(drawable);
        
        if (mMaskView != null) {
            BKView.setFrame(mMaskView, mImageView.getImageFrame());
        }
    }
    
    /**
     * The mask view is created lazily, only when the first non-null mask arrives. A null before
     * that does nothing; a null afterwards releases the old mask and clears the drawable. The view
     * is added inside mImageView and starts with the full bounds. It only snaps to the image frame
     * on the next setImage, setGravity or setScaleMode call.
     */
    public void setMaskImage(PapyrusImage image) {
        if (mMaskView == null && image != null) {
            mMaskView = new ImageView(getContext());
            BKView.setFrame(mMaskView, getBounds());
            // Flexible width and height
            BKView.setAutoresizingMask(mMaskView, 18);
            mMaskView.setBackgroundColor(Color.TRANSPARENT);
            mMaskView.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageView.addView(mMaskView);
        }
        if (mMaskView != null) {
            releaseImage(mMaskImage);
            mMaskImage = retainImage(image);
            Drawable drawable = mMaskImage != null ? image.getDrawable() : null;
            mMaskView.setImageDrawable(drawable);
        }
    }
    
    /**
     * The mask, scale mode and gravity are applied after the image. Because setScaleMode and
     * setGravity re-fit a newly created mask view, the mask ends up on the image frame.
     * Lazy-loading objects skip the synchronous filename lookup.
     */
    public void setObject(PapyrusObject object, final PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        
        PapyrusImage image = object.isLazyLoading() ? null : imageForProperty("filename", isImageDownloadable());
        setImage(image);
        
        image = resizableImageForProperty("mask-image");
        setMaskImage(image);
        
        setScaleMode(contentModeForProperty("scale-mode", mImageView.getScaleMode()));
        setGravity(gravityForProperty("content-gravity", mImageView.getGravity()));
        
        // These fallbacks run only when no synchronous image was found.
        if (getImage() == null) {
            Uri url = URLForProperty("image-url");
            if (url != null) {
                // Looks in the cache under a name derived from the URL, so an image that is
                // already loaded is set at once without starting a new load.
                String imageCacheName = getImageCacheNameForURL(url);
                PapyrusImage cachedImage = getResourceLoader().cachedImageNamed(imageCacheName);
                if (cachedImage == null) {
                    loadImageAtURL(url, null, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            PapyrusImage image = (PapyrusImage)object;
                            didLoadImage(image);
                        }
                    });
                } else {
                    setImage(cachedImage);
                }
            } else {
                loadImageForProperty("filename", new RunBlock() {
                    @Override
                    public void run(Object object) {
                        PapyrusImage image = (PapyrusImage)object;
                        didLoadImage(image);
                    }
                });
            }
            // Fills in with the default image if nothing is set by now. A later didLoadImage call
            // replaces it.
            if (getImage() == null) {
                setImage(getDefaultImage());
            }
        }
    }

	/**
	 * Each image-url or filename key starts a load. If both keys are present, whichever callback
	 * runs last sets the image.
	 */
	public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);
        for (String key : properties.keySet()) {
            String value = BKHashMap.getStringForKey(properties, key);
            
            if (key.equals("image-url")) {
                Uri url = URLUtils.getURLWithString(value);
                loadImageAtURL(url, null, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        PapyrusImage image = (PapyrusImage)object;
                        didLoadImage(image);
                    }
                });
            } else if (key.equals("filename")) {
                loadImageForName(value, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        PapyrusImage image = (PapyrusImage)object;
                        didLoadImage(image);
                    }
                });
            }
        }
	}

	public void setScaleMode(BKView.BKContentMode scaleMode) {
        mImageView.setScaleMode(scaleMode);
        if (mMaskView != null) {
            BKView.setFrame(mMaskView, mImageView.getImageFrame());
        }
	}

}
