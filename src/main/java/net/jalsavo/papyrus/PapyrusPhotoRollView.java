/*
 * Shows a photo roll as a one-row strip of thumbnails and lets the user open any photo full
 * screen, with paging, zoom and captions. It serves as data source and delegate for both the
 * thumbnail BKTileView and the full-screen BKPageScrollView, so the two are driven from the same
 * mPhotoArray. Selecting a tile animates a copy of the thumbnail from its cell up to the host
 * view's bounds, dims the background and then shows the pager. A tap in the pager reverses this by
 * animating back into the thumbnail cell. mPhotoMaximized, mLastThumbnailIndex and the shared tap
 * recognizer hold the state that links the two directions.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKImageScrollView;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKPageScrollView;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPhotoRollView extends PapyrusObjectView implements BKPageScrollView.DataSource,
        BKPageScrollView.Delegate, BKTileView.DataSource, BKTileView.Delegate {
    protected BKTileView mThumbnailList;
    protected ArrayList<PapyrusPhotoItem> mPhotoArray;
    protected BKImageView mZoomingView;
    protected BKPageScrollView mMaximumPhotos;
    protected PapyrusCaptionView mCaptionView;
    private BKView.BKContentMode mMaximizeScaleMode;
    private int mDimColor;
    protected BKView mDimView;
    protected boolean mPhotoMaximized;
    private int mCaptionBackgroundColor;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private BKView.BKTextAlignment mCaptionAlignment;
    private PapyrusFont mCaptionFont;
    private PapyrusFont mSubcaptionFont;
    private float mCaptionHeight;
    private boolean mInnerCaption;
    protected boolean mLockLayout;
    protected TapGestureRecognizer mTapRecognizer;
    protected Rect mLastPhotoFrame;
    protected View mLastThumbnailCell;
    /**
     * Index of the photo being maximized or restored. Both maximize and restore read it as the
     * tile column and as the index into mPhotoArray, so it must be valid before either runs.
     */
    protected int mLastThumbnailIndex;

    /**
     * Last page shown in the pager, used to reset that page's zoom when another page is reached;
     * NotFound means no page has been shown yet.
     */
    protected int mLastPhotoIndex;
    protected int mLastThumbnailOffset;

    public PapyrusPhotoRollView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Appends one photo and reloads the strip unless a layout batch is open. setObject opens such
     * a batch, so a load of N photos causes one reload instead of N.
     */
    private void addPhotoItem(PapyrusPhotoItem photo) {
        mPhotoArray.add(photo);

        if (mPhotoArray.size() > 0 && !mLockLayout) {
            mThumbnailList.reloadData();
        }
    }

    public int captionBackgroundColor() {
        return mCaptionBackgroundColor;
    }

    @Override
    protected void didChangeTheme(String theme) {
        super.didChangeTheme(theme);

        String captionBackgroundColor = getObject().valueForProperty("caption-background-color");

        // The theme reaches the caption view only when the caption sits outside the photo and the
        // object sets no caption-background-color. An explicit background colour therefore takes
        // precedence over the theme.
        if (mInnerCaption == false && captionBackgroundColor.length() == 0) {
            if (mCaptionView != null) {
                mCaptionView.setTheme(theme);
            }
        }
    }

    @Override
    protected void didMoveToSuperview() {
        // The pager and the dim view are added to the host view rather than to this view, so they
        // must be detached here by hand; otherwise they would stay on screen after this view
        // moves.
        if (mPhotoMaximized) {
            mMaximumPhotos.removeFromSuperview();
        }

        if (mDimView != null) {
            mDimView.removeFromSuperview();
            mDimView = null;
        }
    }

    @Override
    public void didTapWithGestureRecognizer(GestureRecognizer sender) {
        // The tap recognizer is attached to the pager only while a photo is maximized, so this
        // branch handles taps that close the full-screen view. Other taps go to the superclass.
        if (mPhotoMaximized) {
            int photoIndex = mMaximumPhotos.getCurrentPage();

            BKTileView.IndexPath indexPath = new BKTileView.IndexPath(0, photoIndex);
            // Scrolls the strip so the tile for the current page is visible, giving restorePhoto a
            // cell whose frame it can animate toward.
            mThumbnailList.scrollTileAtIndexPathToVisible(indexPath, false);

            mLastThumbnailIndex = mMaximumPhotos.getCurrentPage();

            // Order matters here. dismissMaximizedPhoto records mLastPhotoFrame from the visible
            // page before the pager is dropped, and restorePhoto starts its animation from that
            // frame.
            dismissMaximizedPhoto();
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
        } else {
            super.didTapWithGestureRecognizer(sender);
        }
    }

    // Dismissing Maximized Photo
    private void dimUpBackground() {
        // Keeps a local reference so the completion removes the view that was faded, even if
        // mDimView has since been replaced by a new dim view. The field is cleared only when it
        // still points at this view.
        final BKView dimView = mDimView;
        BKAnimator.animateWithDuration(500L, new Runnable() {
            @Override
            public void run() {
                dimView.setAlpha(0.0f);
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                dimView.removeFromSuperview();
                if (mDimView == dimView) {
                    mDimView = null;
                }
            }
        });
    }

    private void dismissMaximizedPhoto() {
        ViewGroup hostView = getHostView();

        BKImageScrollView cell;

        // The page for mLastThumbnailIndex is the current page, set just before this call. Its
        // image frame is converted into host coordinates so the restore animation begins where the
        // photo is currently drawn.
        cell = (BKImageScrollView)mMaximumPhotos.getViewForPageAtIndex(mLastThumbnailIndex);

        mLastPhotoFrame = cell.convertRect(cell.getImageFrame(), hostView);

        mMaximumPhotos.setTouchResponder(null);
        mMaximumPhotos.removeFromSuperview();

        // Moves the tap recognizer back from the pager to this view, reversing the move made in
        // presentMaximizedPhoto.
        mMaximumPhotos.removeGestureRecognizer(mTapRecognizer);
        addGestureRecognizer(mTapRecognizer);

        mCaptionView = null;
        mMaximumPhotos = null;
    }

    private void dimOutBackground() {
        ViewGroup hostView = getHostView();

        // Covers the whole host view, starts fully transparent and fades to mDimColor over 500 ms.
        // It registers this view as its touch responder.
        mDimView = new BKView(getContext(), BKView.getBounds(hostView));
        mDimView.setTouchResponder(this);
        // flexible width | flexible height
        mDimView.setAutoresizingMask(18);
        mDimView.setBackgroundColor(mDimColor);
        mDimView.setAlpha(0.0f);

        BKView.addView(hostView, mDimView);

        // When the zooming view is already in the host, the dim view is added at the zooming
        // view's child index, so it sits below the moving photo.
        if (mZoomingView.getParent() == hostView) {
            BKView.addView(hostView, mDimView, hostView.indexOfChild(mZoomingView));
        }

        BKAnimator.animateWithDuration(500L, new Runnable() {
            @Override
            public void run() {
                mDimView.setAlpha(1.0f);
            }
        });
    }

    /**
     * Freezing the enclosing book view while a photo is maximized keeps it from responding
     * underneath the overlay. unfreezeBookView reverses this; both do nothing when there is no
     * book view ancestor.
     */
    private void freezeBookView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);

        if (bookView != null) {
            bookView.setFrozen(true, true);
        }
    }

    private void unfreezeBookView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);

        if (bookView != null) {
            bookView.setFrozen(false, true);
        }
    }

    /**
     * Width comes from getPhotoWidthForItems. When "height" resolves to 0, the height is the
     * smallest aspect-preserving height across all images at that width, and both dimensions are
     * then scaled by content-ratio. Example: width 200 with images 400x300 and 400x200 gives
     * heights 150 and 100, so 100 is used; content-ratio 0.9 gives 180x90. content-ratio applies
     * only when the height was derived.
     */
    private static Size getPhotoSizeForItems(ArrayList<PapyrusPhotoItem> photoArray, PapyrusObjectHelper helper) {
        float photoWidth = getPhotoWidthForItems(photoArray, helper);
        float photoHeight = helper.resolveLengthForProperty("height");

        Size photoSize = new Size(photoWidth, photoHeight);

        if (photoSize.height == 0) {
            if (photoArray.size() > 0) {
                // Starts at the largest float so Math.min can lower it. Images with zero width are
                // skipped, so the value stays Float.MAX_VALUE if none has a positive width.
                photoSize.height = Float.MAX_VALUE;

                for (PapyrusPhotoItem photo : photoArray) {
                    float imageHeight;

                    Size imageSize = PapyrusObjectView.getSizeForImageNamed(photo.getFilename(), helper);

                    if (imageSize.width > 0) {
                        // photoWidth : imageWidth == photoHeight(x) : imageHeight;
                        imageHeight = imageSize.height * photoWidth / imageSize.width;

                        photoSize.height = Math.min(photoSize.height, imageHeight);
                    }
                }
            }

            float contentRatio = helper.floatValueForProperty("content-ratio", 1.0f);

            photoSize.width *= contentRatio;
            photoSize.height *= contentRatio;
        }

        return photoSize;
    }

    /**
     * An explicit positive photo-width wins. Otherwise the container width ("width", or the widest
     * image when that is 0) is split evenly among the photos. Example: width 600 with 3 photos
     * gives 200 per photo. With no photos the whole container width is returned.
     */
    private static float getPhotoWidthForItems(ArrayList<PapyrusPhotoItem> photoArray, PapyrusObjectHelper helper) {
        float photoWidth = helper.resolveLengthForProperty("photo-width");

        if (photoWidth > 0) {
            return photoWidth;
        } else {
            float containerWidth = helper.resolveLengthForProperty("width");

            if (containerWidth == 0) {
                for (PapyrusPhotoItem photo : photoArray) {
                    Size imageSize = helper.getSizeForImageNamed(photo.getFilename());

                    containerWidth = Math.max(containerWidth, imageSize.width);
                }
            }

            if (photoArray.size() > 0) {
                photoWidth = containerWidth / photoArray.size();
            } else {
                photoWidth = containerWidth;
            }

            return photoWidth;
        }
    }

    private float getMaximumCaptionHeight() {
        return 0;
    }

    public BKView.BKTextAlignment getCaptionAlignment() {
        return mCaptionAlignment;
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public PapyrusFont getCaptionFont() {
        return mCaptionFont;
    }

    /**
     * A positive explicit caption height wins; otherwise getMaximumCaptionHeight supplies the
     * value, which is 0 as written.
     */
    public float getCaptionHeight() {
        if (mCaptionHeight > 0) {
            return mCaptionHeight;
        } else {
            return getMaximumCaptionHeight();
        }
    }

    @Override
    public int getDimColor() {
        return mDimColor;
    }

    // Tile View Data Source Delegate
    @Override
    public View getHiddenViewForFooterInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public View getHiddenViewForHeaderInTileView(BKTileView tileView) {
        return null;
    }

    public BKView.BKContentMode getMaximizeScaleMode() {
        return mMaximizeScaleMode;
    }

    /**
     * The pager and the strip both count pages and tiles from mPhotoArray, so page index i and
     * tile column i refer to the same photo.
     */
    @Override
    public int getNumberOfPagesInPageScrollView(BKPageScrollView scrollView) {
        return mPhotoArray.size();
    }

    // Tile View Data Source
    @Override
    public int getNumberOfTilesInTileView(BKTileView tileView) {
        return mPhotoArray.size();
    }

    /**
     * Photo size and spacing are stored only in the tile view, so these getters read them back
     * from it.
     */
    public Size getPhotoSize() {
        return mThumbnailList.getTileSize();
    }

    public float getPhotoSpacing() {
        return mThumbnailList.getTileSpcaing();
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public PapyrusFont getSubcaptionFont() {
        return mSubcaptionFont;
    }

    @Override
    public View getViewForFooterInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public View getViewForHeaderInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Default colours: opaque white dim, opaque black captions and a fully transparent caption
        // background. setObject uses these as fallbacks when the matching properties are absent.
        mPhotoArray = new ArrayList<PapyrusPhotoItem>();

        mDimColor = Color.argb(255, 255, 255, 255);

        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 0, 0, 0);
        mCaptionBackgroundColor = Color.argb(0, 0, 0, 0);

        mMaximizeScaleMode = BKView.BKContentMode.FIT;

        mCaptionAlignment = BKView.BKTextAlignment.Left;

        // no index selected yet
        mLastPhotoIndex = BaseKit.NotFound;
        mLastThumbnailIndex = BaseKit.NotFound;

        initTapRecognizer();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        mThumbnailList = new BKTileView(getContext(), getBounds());
        // flexible width | flexible height
        mThumbnailList.setAutoresizingMask(18);
        mThumbnailList.setDataSource(this);
        mThumbnailList.setDelegate(this);
        // One row, so each tile's column in its IndexPath is its index in mPhotoArray; the select
        // and restore code relies on this.
        mThumbnailList.setNumberOfRows(1);
        mThumbnailList.setNumberOfColumns(0);
        mThumbnailList.setBackgroundColor(Color.TRANSPARENT);
        mThumbnailList.setClipChildren(true);
        addView(mThumbnailList);

        // The zooming view is an image copy used only during the maximize and restore animations.
        // It starts hidden with an empty frame and is re-parented into the host view when it is
        // used.
        mZoomingView = new BKImageView(getContext(),
                new Rect(0, 0, 0, 0));
        mZoomingView.setAutoresizingMask(0);
        mZoomingView.setHidden(true);
        addView(mZoomingView);
    }

    /**
     * The recognizer starts disabled and attached to this view. maximizePhoto enables it,
     * presentMaximizedPhoto moves it to the pager, dismissMaximizedPhoto moves it back, and
     * restorePhoto disables it again.
     */
    private void initTapRecognizer() {
        mTapRecognizer = new TapGestureRecognizer();
        mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        mTapRecognizer.setDelegate(this);
        mTapRecognizer.setNumberOfTapsRequired(1);
        mTapRecognizer.setEnabled(false);
        addGestureRecognizer(mTapRecognizer);
    }

    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // Skips the reload while a layout batch is open and when there are no photos to show.
        if (mPhotoArray.size() > 0 && !mLockLayout) {
            mThumbnailList.reloadData();
        }
    }

    // Scroll View Delegate
    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
    }

    @Override
    public void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView sender, int pageIndex, boolean animated) {
        // Called for each page shown in the pager. It updates the caption text, places the caption
        // at the bottom, fades it back in and resets the zoom of the page that was left.
        PapyrusPhotoItem photo = mPhotoArray.get(pageIndex);

        mCaptionView.setCaption(photo.getCaption());
        mCaptionView.setSubcaption(photo.getSubcaption());

        float captionY, captionWidth, captionHeight;

        // With no fixed caption height, the caption is sized to fit inside the pager bounds and
        // anchored to the bottom. Example: pager height 800 and a fitted height of 60 give y =
        // 740. With a fixed height, the caption spans the full pager width.
        if (mCaptionHeight == 0) {
            mCaptionView.setFrame(mMaximumPhotos.getBounds());
            mCaptionView.sizeToFit();

            captionY = mMaximumPhotos.getBounds().height - mCaptionView.getBounds().height;
            captionWidth = mCaptionView.getBounds().width;
            captionHeight = mCaptionView.getBounds().height;
        } else {
            captionY = mMaximumPhotos.getBounds().height - mCaptionHeight;
            captionWidth = mMaximumPhotos.getBounds().width;
            captionHeight = mCaptionHeight;
        }

        mCaptionView.setFrame(new Rect(0, captionY, captionWidth, captionHeight));

        if (animated) {
            BKAnimator.animateWithDuration(200L, new Runnable() {
                @Override
                public void run() {
                    mCaptionView.setAlpha(1.0f);
                }
            });
        } else {
            mCaptionView.setAlpha(1.0f);
        }

        // Pages are added to the pager as it scrolls, so the caption is brought back on top each
        // time.
        mMaximumPhotos.bringChildToFront(mCaptionView);

        // Sets the page that was left back to zoom 1.0, so returning to it starts unzoomed. The
        // lookup may return null when that page is no longer loaded.
        if (mLastPhotoIndex != pageIndex &&
                mLastPhotoIndex != BaseKit.NotFound) {
            BKImageScrollView scrollView =
                    (BKImageScrollView)mMaximumPhotos.getViewForPageAtIndex(mLastPhotoIndex);

            if (scrollView != null) {
                scrollView.setZoomScale(1.0f);
            }
        }

        mLastPhotoIndex = pageIndex;
    }

    /**
     * lockLayout and commitLayout bracket a batch of setters. Reloads are suppressed while
     * mLockLayout is true, and commitLayout then performs one reload if there are any photos.
     */
    private void lockLayout() {
        mLockLayout = true;
    }

    private void commitLayout() {
        if (mPhotoArray.size() > 0) {
            mThumbnailList.reloadData();
        }

        mLockLayout = false;
    }

    /**
     * Starts the zoom-in. The zooming view is placed over the selected thumbnail in host
     * coordinates with the thumbnail's FILL mode, then animated to the host bounds in the maximize
     * scale mode. The real thumbnail is hidden so only the moving copy is seen.
     */
    private void maximizePhoto() {
        ViewGroup hostView = getHostView();

        BKTileView.IndexPath indexPath = new BKTileView.IndexPath(0, mLastThumbnailIndex);

        BKImageView thumbnailView =
                (BKImageView)mThumbnailList.getCellForTileAtIndexPath(indexPath);

        PapyrusPhotoItem photo = mPhotoArray.get(mLastThumbnailIndex);

        mZoomingView.setFrame(BKView.convertRect(thumbnailView.getFrame(), (View)thumbnailView.getParent(), hostView));

        {
            PapyrusImage image = getImageNamed(photo.getFilename(), avoidsImageCaching());
            Drawable drawable = (image != null) ? image.getDrawable() : null;
            mZoomingView.setImageDrawable(drawable);
        }

        mZoomingView.setScaleMode(BKView.BKContentMode.FILL);
        mZoomingView.setHidden(false);
        BKView.addView(hostView, mZoomingView);

        mLastThumbnailCell = thumbnailView;
        BKView.setHidden(thumbnailView, true);

        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                mZoomingView.lockLayout();
                mZoomingView.setFrame(BKView.getBounds(hostView));
                mZoomingView.setScaleMode(mMaximizeScaleMode);
                mZoomingView.commitLayout();
            }
        }, new BKAnimator.AnimationHandler() {
            // After the animation, the copy gives way to the pager built by presentMaximizedPhoto.
            // The thumbnail is shown again and taps are enabled so the pager can be closed.
            @Override
            public void onComplete() {
                mZoomingView.setHidden(true);

                BKView.setHidden(mLastThumbnailCell, false);

                mTapRecognizer.setEnabled(true);

                presentMaximizedPhoto();

                mLastThumbnailCell = null;
            }
        });

        // Set right away rather than on completion, so a second tile selection during the
        // animation is ignored.
        mPhotoMaximized = true;

        if (getDelegate() != null) {
            getDelegate().objectViewWillMaximizeContent(this);
        }
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent touch) {
        // The tap recognizer always receives touches; every other recognizer is left to the
        // superclass's rule.
        if (gestureRecognizer == mTapRecognizer) {
            return true;
        } else {
            return super.gestureRecognizerShouldReceiveTouch(gestureRecognizer, touch);
        }
    }

    @Override
    public void pageScrollViewDidEndAnimation(BKPageScrollView scrollView) {

    }

    @Override
    public void pageScrollViewDidEndDragging(BKPageScrollView sender) {

    }

    @Override
    public void pageScrollViewDidLoadPageAtIndex(BKPageScrollView scrollView, int pageIndex) {

    }

    @Override
    public void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView sender) {
    }

    @Override
    public void pageScrollViewDidReachEndOfLastPage(BKPageScrollView sender) {
    }

    /**
     * Builds a zoomable page scaled from 1x to 6x. When no image is available at once, an
     * asynchronous load is started and the default image is shown until the load's callback
     * replaces it.
     */
    @Override
    public View pageScrollViewGetViewForPageAtIndex(BKPageScrollView scrollView, int index) {
        BKImageScrollView cell = new BKImageScrollView(getContext(), scrollView.getBounds());

        PapyrusPhotoItem photo = mPhotoArray.get(index);

        {
            PapyrusImage image = getImageNamed(photo.getFilename(), avoidsImageCaching());
            cell.setImageDrawable((image != null) ? image.getDrawable() : null);
        }

        cell.setScaleMode(mMaximizeScaleMode);
        cell.setMinimumImageScale(1.0f);
        cell.setMaximumImageScale(6.0f);
        cell.setBackgroundColor(Color.TRANSPARENT);
        cell.setClipChildren(true);

        if (cell.getImageDrawable() == null) {
            loadImageForName(photo.getFilename(), new RunBlock() {
                @Override
                public void run(Object result) {
                    PapyrusImage image = (PapyrusImage)result;
                    cell.setImageDrawable(image.getDrawable());
                }
            });

            PapyrusImage image = getDefaultImage();
            cell.setImageDrawable((image != null) ? image.getDrawable() : null);
        }

        return cell;
    }

    @Override
    public void pageScrollViewWillBeginAnimation(BKPageScrollView scrollView) {

    }

    /**
     * Fades the caption out while the user drags between pages; pageScrollViewDidMoveToPageAtIndex
     * fades it back in.
     */
    @Override
    public void pageScrollViewWillBeginDragging(BKPageScrollView sender) {
        // Hide Caption Label
        BKAnimator.animateWithDuration(200L, new Runnable() {
            @Override
            public void run() {
                mCaptionView.setAlpha(0.0f);
            }
        });
    }

    @Override
    public void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView scrollView, int pageIndex) {

    }

    /**
     * Builds the full-screen pager over the host view and opens it on the selected photo. The
     * caption view is a child of the pager and stays transparent until the first page-move
     * callback places and shows it.
     */
    private void presentMaximizedPhoto() {
        ViewGroup hostView = getHostView();

        mMaximumPhotos = new BKPageScrollView(getContext(),
                BKView.getBounds(hostView));
        // flexible width | flexible height
        mMaximumPhotos.setAutoresizingMask(18);
        mMaximumPhotos.setBackgroundColor(Color.TRANSPARENT);
        mMaximumPhotos.setDataSource(this);
        mMaximumPhotos.setDelegate(this);

        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setAutoresizingMask(0);
        mCaptionView.setTextAlignment(mCaptionAlignment);
        mCaptionView.setCaptionFont(mCaptionFont);
        mCaptionView.setSubcaptionFont(mSubcaptionFont);
        mCaptionView.setCaptionColor(mCaptionColor);
        mCaptionView.setSubcaptionColor(mSubcaptionColor);
        mCaptionView.setBackgroundColor(mCaptionBackgroundColor);
        mCaptionView.setAlpha(0.0f);
        mMaximumPhotos.addView(mCaptionView);

        mMaximumPhotos.setPageSpacing(DisplayUtils.DP2PX(5));

        mMaximumPhotos.setTouchResponder(this);
        mMaximumPhotos.reloadData();
        mMaximumPhotos.setCurrentPage(mLastThumbnailIndex, false);

        BKView.addView(hostView, mMaximumPhotos);

        // Moves the tap recognizer onto the pager so taps on the full-screen photo reach
        // didTapWithGestureRecognizer.
        removeGestureRecognizer(mTapRecognizer);
        mMaximumPhotos.addGestureRecognizer(mTapRecognizer);
    }

    @Override
    public void release() {
        super.release();

        // Still being maximized at release means no restore was reported, so the delegate receives
        // objectViewDidRestoreContent to pair with the earlier objectViewWillMaximizeContent.
        if (mPhotoMaximized) {
            if (getDelegate() != null) {
                getDelegate().objectViewDidRestoreContent(this);
            }
        }
    }

    private void resetPhotoItems() {
        mPhotoArray.clear();

        if (!mLockLayout) {
            mThumbnailList.reloadData();
        }
    }

    /**
     * Reverses maximizePhoto. The copy starts at mLastPhotoFrame in the maximize scale mode,
     * matching the page it replaces, and shrinks into the thumbnail cell's frame in FILL mode. It
     * needs dismissMaximizedPhoto to have set mLastPhotoFrame first.
     */
    private void restorePhoto() {
        ViewGroup hostView = getHostView();

        BKTileView.IndexPath indexPath = new BKTileView.IndexPath(0, mLastThumbnailIndex);

        final BKImageView thumbnailCell =
                (BKImageView)mThumbnailList.getCellForTileAtIndexPath(indexPath);

        PapyrusPhotoItem photo = mPhotoArray.get(mLastThumbnailIndex);

        // The frame, image and scale mode are applied inside a layout lock, so the copy is laid
        // out once with all three in place.
        mZoomingView.lockLayout();
        mZoomingView.setFrame(mLastPhotoFrame);

        {
            PapyrusImage image = getImageNamed(photo.getFilename(), avoidsImageCaching());
            Drawable drawable = (image != null) ? image.getDrawable() : null;
            mZoomingView.setImageDrawable(drawable);
        }

        mZoomingView.setScaleMode(mMaximizeScaleMode);
        mZoomingView.setHidden(false);
        mZoomingView.commitLayout();

        mLastThumbnailCell = thumbnailCell;
        BKView.setHidden(thumbnailCell, true);

        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                mZoomingView.lockLayout();
                mZoomingView.setFrame(BKView.convertRect(thumbnailCell.getFrame(), (View)thumbnailCell.getParent(), hostView));
                mZoomingView.setScaleMode(BKView.BKContentMode.FILL);
                mZoomingView.commitLayout();
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                mZoomingView.setHidden(true);

                BKView.setHidden(mLastThumbnailCell, false);

                // Taps are disabled once the photo is back in the strip, which returns the
                // recognizer to its initial state.
                mTapRecognizer.setEnabled(false);

                mLastThumbnailCell = null;
            }
        });

        // Cleared before the animation ends, so a new tile selection is accepted while the shrink
        // is still running.
        mPhotoMaximized = false;

        if (getDelegate() != null) {
            getDelegate().objectViewDidRestoreContent(this);
        }
    }

    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase sender, boolean decelerate) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase sender) {

    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scaleAmount) {

    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase sender) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase sender) {

    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase sender) {

    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View zoomingView) {

    }

    public void setCaptionAlignment(BKView.BKTextAlignment captionAlignment) {
        mCaptionAlignment = captionAlignment;
    }

    public void setCaptionBackgroundColor(int captionBackgroundColor) {
        mCaptionBackgroundColor = captionBackgroundColor;
    }

    public void setCaptionColor(int captionColor) {
        mCaptionColor = captionColor;
    }

    public void setCaptionFont(PapyrusFont captionFont) {
        mCaptionFont = captionFont;
    }

    public void setCaptionHeight(float captionHeight) {
        mCaptionHeight = captionHeight;
    }

    public void setDimColor(int dimColor) {
        mDimColor = dimColor;
    }

    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;
    }

    public void setMaximizeScaleMode(BKView.BKContentMode maximizeScaleMode) {
        mMaximizeScaleMode = maximizeScaleMode;
    }

    /**
     * All setters run between lockLayout and commitLayout, so the strip reloads once at the end.
     * Each property falls back to the current field value, which initAttributes set.
     */
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        lockLayout();

        ArrayList<PapyrusPhotoItem> photoArray = PapyrusPhotoItem.getPhotoItemsWithHelper(helper);

        for (PapyrusPhotoItem photo : photoArray) {
            addPhotoItem(photo);
        }

        // Photo size is computed from the full item list, so it depends on every image's size.
        setPhotoSize(getPhotoSizeForItems(photoArray, helper));
        setPhotoSpacing(helper.resolveLengthForProperty("photo-spacing"));
        setMaximizeScaleMode(contentModeForProperty("maximize-scale-mode", mMaximizeScaleMode));
        setDimColor(colorForProperty("dim-color", mDimColor));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionAlignment));
        setCaptionHeight(floatValueForProperty("caption-height", 0.0f));
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));

        commitLayout();
    }

    /**
     * Changing the tile size or spacing reloads the strip right away, unless a batch is open or
     * there are no photos.
     */
    public void setPhotoSize(Size photoSize) {
        mThumbnailList.setTileSize(photoSize);

        if (mPhotoArray.size() > 0 && !mLockLayout) {
            mThumbnailList.reloadData();
        }
    }

    public void setPhotoSpacing(float photoSpacing) {
        mThumbnailList.setTileSpacing(photoSpacing);

        if (mPhotoArray.size() > 0 && !mLockLayout) {
            mThumbnailList.reloadData();
        }
    }

    public void setSubcaptionColor(int subcaptionColor) {
        mSubcaptionColor = subcaptionColor;
    }

    public void setSubcaptionFont(PapyrusFont subcaptionFont) {
        mSubcaptionFont = subcaptionFont;
    }

    /**
     * Every tile may be displayed; no index is filtered out.
     */
    @Override
    public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        return true;
    }

    /**
     * Computes the view's size before the view exists. An explicit content-size is used as given.
     * Otherwise the width is "width", or photo width times photo count, and the height is the
     * derived photo height. Example: with no width, 2 photos and a widest image of 400, each photo
     * is 200 wide (content-ratio 1), so the width is 400.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        Size size = helper.resolveSizeForProperty("content-size");

        if (size.equals(new Size(0,0))) {
            ArrayList<PapyrusPhotoItem> photoArray = PapyrusPhotoItem.getPhotoItemsWithHelper(helper);
            Size photoSize = PapyrusPhotoRollView.getPhotoSizeForItems(photoArray, helper);
            float photoWidth = helper.resolveLengthForProperty("width");

            size.width = photoWidth;
            size.height = photoSize.height;

            if (photoWidth == 0) {
                size.width = photoSize.width * photoArray.size();
            }
        }

        boolean innerCaption = helper.boolValueForProperty("inner-caption", false);

        // An outer caption adds space below the photos: an 8 dp gap plus the caption height. The
        // height comes from caption-height, or from the width when that is 0. Nothing is added
        // when the result is 0 or the caption is inner.
        if (innerCaption == false) {
            float captionHeight = helper.resolveLengthForProperty("caption-height");

            if (captionHeight == 0) {
                captionHeight = PapyrusObjectView.getCaptionHeightInWidth(size.width, helper);
            }

            if (captionHeight > 0) {
                size.height += DisplayUtils.DP2PX(8);
                size.height += captionHeight;
            }
        }

        return size;
    }

    @Override
    public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

    }

    @Override
    public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

    }

    /**
     * Opens the tapped photo unless one is already maximized or maximizing is not allowed. The
     * index must be set before maximizePhoto reads it; freezing and dimming follow the start of
     * the zoom animation.
     */
    @Override
    public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        if (mPhotoMaximized == false && canMaximizeContent()) {
            mThumbnailList.getIndexPathForTileAtPoint(new Point(0, 0));

            mLastThumbnailOffset = mLastThumbnailIndex = indexPath.column;

            maximizePhoto();

            freezeBookView();

            dimOutBackground();
        }
    }

    @Override
    public View tileViewGetCellForTileAtIndex(BKTileView tileView, int tileIndex) {
        // Each call creates a new cell. Its image setup runs inside a layout lock so the drawable
        // and scale mode are laid out together.
        final BKImageView cell = new BKImageView(getContext());

        PapyrusPhotoItem photo = mPhotoArray.get(tileIndex);

        cell.lockLayout();
        {
            // Requests a thumbnail sized to the current tile size rather than the full image.
            PapyrusImage image = getThumbnailImageNamed(photo.getFilename(), mThumbnailList.getTileSize());
            Drawable drawable = (image != null) ? image.getDrawable() : null;
            cell.setImageDrawable(drawable);
        }
        cell.setScaleMode(BKView.BKContentMode.FILL);

        if (cell.getImageDrawable() == null) {
            // When no thumbnail is available, the full image is loaded; the callback then builds
            // the thumbnail again and sets it on this cell.
            loadImageForName(photo.getFilename(), new RunBlock() {
                @Override
                public void run(Object result) {
                    PapyrusImage image = getThumbnailImageNamed(photo.getFilename(), mThumbnailList.getTileSize());
                    Drawable drawable = (image != null) ? image.getDrawable() : null;
                    cell.setImageDrawable(drawable);
                }
            });

            // Checked again after the load request is made; the default-image property is used
            // only when the cell still has no drawable.
            if (cell.getImageDrawable() == null) {
                PapyrusImage image = thumbnailImageForProperty("default-image", mThumbnailList.getTileSize());
                Drawable drawable = (image != null) ? image.getDrawable() : null;
                cell.setImageDrawable(drawable);
            }
        }
        cell.commitLayout();

        return cell;
    }

    /**
     * The remaining tile-view callbacks do nothing in this view.
     */
    @Override
    public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

    }

    @Override
    public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

    }
}
