/*
 * Plays a frame-by-frame image animation in a child image view that fills this view. setObject
 * reads the filename, frame count, duration, repeat count and autoplay flag, then builds the frame
 * names. It either loads the frames at once, or shows default images while the frames load through
 * a callback that swaps them in. Activation starts playback when autoplay is on and frames are
 * set, deactivation stops it, and release frees each image. initSubviews creates the image view,
 * so it must run before setObject or any setter that forwards to it.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.ImageView;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusAnimationView extends PapyrusObjectView
{
    private String mFilename;
    private int mFrameCount;
    private boolean mAutoplay;
    private ArrayList<PapyrusImage> mImageList;

    private ImageView mImageView;

    public PapyrusAnimationView(Context context, Rect frame)
    {
        super(context, frame);
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect parentRect)
    {
        // The size is chosen in order: an explicit content size, then the first frame file's
        // image, then the default image, and otherwise zero.
        Size contentSize = helper.resolveSizeForProperty("content-size");

        if (contentSize.equals(new Size(0.0f, 0.0f))) {
            String filename = helper.valueForProperty("filename");
            if (filename.length() > 0) {
                // For example "walk.png" becomes "walk_1.png", and that image's size stands for
                // the whole animation.
                filename = String.format("%s_1.%s", BKString.getStringByDeletingPathExtension(filename), BKString.getPathExtension(filename));
                contentSize = PapyrusObjectView.getSizeForImageNamed(filename, helper);
            }
            if (contentSize.equals(new Size(0.0f, 0.0f))) {
                String defaultImage = helper.valueForProperty("default-image");
                if (defaultImage.length() > 0) {
                    contentSize = PapyrusObjectView.getSizeForImageNamed(defaultImage, helper);
                }
            }
        }

        return contentSize;
    }

    @Override
    protected void didActivate()
    {
        super.didActivate();

        // With no frames set there is nothing to play yet; the load callback starts playback later
        // instead.
        if (mAutoplay) {
            if (mImageList != null) {
                mImageView.startAnimating();
            }
        }
    }

    @Override
    protected void didDeactivate()
    {
        super.didDeactivate();

        // Stopping happens whether or not playback was ever started.
        mImageView.stopAnimating();
    }

    public long getDuration()
    {
        return mImageView.getDuration();
    }

    public String getFilename()
    {
        return mFilename;
    }

    public int getFrameCount()
    {
        return mFrameCount;
    }

    public ArrayList<PapyrusImage> getImageList()
    {
        return mImageList;
    }

    @Override
    protected void initAttributes()
    {
        super.initAttributes();

        // The animation ignores touches.
        setUserInteractionEnabled(false);
    }

    @Override
    protected void initSubviews()
    {
        super.initSubviews();

        mImageView = new ImageView(getContext());
        BKView.setFrame(mImageView, getBounds());
        BKView.setAutoresizingMask(mImageView, 18);
        mImageView.setBackgroundColor(Color.TRANSPARENT);

        addView(mImageView);
    }

    @Override
    public void release()
    {
        super.release();

        // Each image is released and the list is emptied, but mImageList keeps pointing at the
        // now-empty list.
        if (mImageList != null) {
            for (PapyrusImage image : mImageList) {
                releaseImage(image);
            }
            mImageList.clear();
        }
    }

    public void setAutoplay(boolean autoplay)
    {
        mAutoplay = autoplay;
    }

    public void setDuration(long duration)
    {
        mImageView.setDuration(duration);
    }

    public void setFilename(String filename)
    {
        mFilename = filename;
    }

    public void setFrameCount(int frameCount)
    {
        mFrameCount = frameCount;
    }

    public void setImageList(ArrayList<PapyrusImage> imageList)
    {
        mImageList = imageList;

        ArrayList<Drawable> drawables = new ArrayList<Drawable>();
        // Each image's drawable is added in list order, so the frame order matches the image list.
        for (Object item : BKArrayList.safeArray(imageList)) {
            PapyrusImage image = (PapyrusImage) item;
            drawables.add(image.getDrawable());
        }

        mImageView.setAnimationDrawables(drawables);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        setFilename(valueForProperty("filename"));
        setFrameCount(intValueForProperty("frame-count", 0));
        // The duration is given in seconds and converted to milliseconds, so 1.5 becomes 1500 and
        // the default 1.0 becomes 1000.
        setDuration((int)(floatValueForProperty("duration", 1.0f) * 1000));
        setRepeatCount(intValueForProperty("repeat-count", 0));
        setAutoplay(boolValueForProperty("autoplay", true));

        ArrayList<String> names = getImageNamesForName(mFilename, mFrameCount);
        boolean lazyLoading = object.isLazyLoading();
        boolean checkMemory = isImageDownloadable();
        // Lazy-loading objects skip the synchronous load entirely; otherwise the downloadable flag
        // is passed on as the memory check.
        ArrayList<PapyrusImage> images = lazyLoading ? null : getImageListForNames(names, checkMemory);
        setImageList(images);

        // Images are null either because of lazy loading or because the synchronous load returned
        // nothing; both cases fall back to asynchronous loading.
        if (images == null) {
            loadImageListForNames(names, new RunBlock()
            {
                @Override
                public void run(Object argument)
                {
                    @SuppressWarnings("unchecked")
                    ArrayList<PapyrusImage> images = (ArrayList<PapyrusImage>) argument;
                    setImageList(images);

                    // The frames may arrive after the view was deactivated, so playback starts
                    // only if the view is still active and autoplay is on.
                    if (activated()) {
                        if (mAutoplay) {
                            mImageView.startAnimating();
                        }
                    }
                }
            });

            // Placeholder frames, one set for the frame count, are shown until the callback
            // replaces them with the loaded frames.
            ArrayList<PapyrusImage> defaultImages = getDefaultImagesForCount(mFrameCount);
            setImageList(defaultImages);
        }
    }

    public void setRepeatCount(int repeatCount)
    {
        mImageView.setRepeatCount(repeatCount);
    }
}
