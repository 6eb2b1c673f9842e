/*
 * Shows a paged strip of captioned photos with a page indicator and, on a tap, expands the current
 * photo into a zoomable full-host pager over a faded backdrop. setObject reads the photo items and
 * styling properties while the layout is locked, so commitLayout reloads the inline pager once.
 * This view is the data source and delegate for both the inline pager and the maximized pager and
 * tells them apart by identity. One tap recognizer moves between this view and the maximized
 * pager, and the shared mZoomingView animates the frame change in both directions; mPhotoMaximized
 * and mLastPhotoIndex record the current state and page.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKImageScrollView;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKPageScrollView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusMultiPhotoView extends PapyrusObjectView 
        implements BKPageScrollView.Delegate, BKPageScrollView.DataSource {

    // 常量
    private static float PAGECONROL_HEIGHT = DisplayUtils.DP2PX(20);
    
    // 属性
    protected ArrayList<PapyrusPhotoItem> mPhotoArray;
    /**
     * Colour of the backdrop that fades in behind a maximized photo. It is opaque white unless the
     * "dim-color" property overrides it.
     */
    private int mDimColor;
    private int mCaptionColor, mSubcaptionColor, mCaptionBackgroundColor;
    private BKView.BKTextAlignment mCaptionAlignment;
    private PapyrusFont mCaptionFont, mSubcaptionFont;
    /**
     * Zero means automatic. setObject replaces zero with a height computed from the items, and the
     * maximized caption view sizes itself to fit while this is still zero.
     */
    private float mCaptionHeight;
    /**
     * Only read in setObject, where it picks the default caption background colour.
     */
    private boolean mInnerCaption;
    protected float mPhotoSpacing;
    private BKView.BKContentMode mScaleMode;
    
    // 视图
    protected BKPageScrollView mPhotoList;
    protected PapyrusPageControl mPageControl;
    protected BKView mDimView;
    protected PapyrusCaptionView mCaptionView;
    protected TapGestureRecognizer mTapRecognizer;
    /**
     * Exists only while a photo is maximized. presentMaximizedPhoto creates it after the grow
     * animation, and dismissMaximizedPhoto nulls it.
     */
    protected BKPageScrollView mMaximumPhotos;
    /**
     * Stays hidden except during the grow and shrink animations, where it carries the photo's
     * drawable between the inline frame and the host bounds.
     */
    protected BKImageView mZoomingView;
        
    // 状态
    protected boolean mPhotoMaximized, mLockLayout;
    /**
     * Page last shown in the maximized pager. Integer.MAX_VALUE - 1 marks "unset" and is tested
     * against that exact value in pageScrollViewDidMoveToPageAtIndex.
     */
    protected int mLastPhotoIndex; 
    
    public PapyrusMultiPhotoView( Context context, Rect frame ) {
        super( context, frame );
    }
    
    /**
     * Builds a new backdrop covering the host view, starting fully transparent, and fades it to
     * full alpha over 300 ms. Touches on it go to this view.
     */
    private void dimOutBackground() {
        ViewGroup hostView = this.getHostView();
        
        // 创建背景变暗的View，并添加
        mDimView = new BKView( this.getContext(), BKView.getBounds(hostView) );
        
        mDimView.setTouchResponder( this );
        // Uses the same mask value as mMaximumPhotos, so the backdrop and the full-host pager
        // follow the host's size in the same way.
        mDimView.setAutoresizingMask( 18 );
        mDimView.setBackgroundColor( mDimColor );
        mDimView.setAlpha( 0 );
        
        hostView.addView( mDimView );
        
        // 将背景变暗的View放在ZoomingView下面
        if (mZoomingView.getParent() == hostView) {
            int idx = hostView.indexOfChild( mZoomingView );
            hostView.addView( mDimView, idx );
        }
        
        BKAnimator.animateWithDuration( 300, new Runnable() {
            
            @Override
            public void run() {
                mDimView.setAlpha( 1.f );
            }
            
        });
    }
    
    /**
     * The backdrop is captured in a local, so the completion removes this exact view even if a
     * later maximize has already put a new one in mDimView. The field is cleared only when it
     * still points at the captured view.
     */
    private void dimUpBackground() {
        final BKView dimView = mDimView;
        BKAnimator.animateWithDuration( 300, new Runnable() {
            
            @Override
            public void run() {
                dimView.setAlpha( 0.f );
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
    
    /**
     * Lays the zooming view over the current inline page in host coordinates with the same
     * drawable, then hides the inline pager and animates the zooming view to the full host bounds
     * over 300 ms. The real maximized pager is built only in the completion. mPhotoMaximized is
     * set before the animation ends.
     */
    private void maximizePhoto() {
        // 用zooming view显示放大的动画
        PapyrusPhotoView photoView = (PapyrusPhotoView) mPhotoList.getViewForPageAtIndex( mPhotoList.getCurrentPage() );
        ViewGroup hostView = getHostView();
        
        hostView.addView( mZoomingView );
        // lockLayout and commitLayout batch the frame and scale-mode changes into one layout pass.
        mZoomingView.lockLayout();
        // The inline page's frame is in its pager's coordinates, so it is converted to the host
        // view's coordinates, where the zooming view now lives.
        mZoomingView.setFrame( BKView.convertRect(photoView.getFrame(), (View) photoView.getParent(), hostView) );
        mZoomingView.setImageDrawable( photoView.getImage().getDrawable() );
        mZoomingView.setScaleMode( mScaleMode );
        mZoomingView.commitLayout();
        mZoomingView.setHidden( false );
        
        mPhotoList.setHidden(true);
        
        BKAnimator.animateWithDuration( 300, new Runnable() {
            
            @Override
            public void run() {
                mZoomingView.lockLayout();
                mZoomingView.setFrame( BKView.getBounds(getHostView()) );
                mZoomingView.setScaleMode( mScaleMode );
                mZoomingView.commitLayout();
            }
        }, 
        new BKAnimator.AnimationHandler() {
            
            @Override
            public void onComplete() {
                mZoomingView.setHidden( true );
                presentMaximizedPhoto();
            }
        } );
        
        mPhotoMaximized = true;
        
        if (getDelegate() != null) {
            getDelegate().objectViewWillMaximizeContent( this );
        }
    }
    
    /**
     * Builds the full-host pager with a caption child that starts transparent, opens it at the
     * inline pager's current page without animation, and adds it to the host. The caption gets its
     * text and frame later, in pageScrollViewDidMoveToPageAtIndex.
     */
    private void presentMaximizedPhoto() {
        ViewGroup hostView = getHostView();
        
        mMaximumPhotos = new BKPageScrollView( getContext(), BKView.getBounds(hostView) );
        mMaximumPhotos.setAutoresizingMask( 18 );
        mMaximumPhotos.setBackgroundColor( Color.TRANSPARENT );
        mMaximumPhotos.setDataSource( this );
        mMaximumPhotos.setDelegate( this );
        
        mCaptionView = new PapyrusCaptionView( this.getContext(), new Rect(0, 0, 0, 0) );
        mCaptionView.setTextAlignment( mCaptionAlignment );
        mCaptionView.setCaptionFont( mCaptionFont );
        mCaptionView.setSubcaptionFont( mSubcaptionFont );
        mCaptionView.setCaptionColor( mCaptionColor );
        mCaptionView.setSubcaptionColor( mSubcaptionColor );
        mCaptionView.setBackgroundColor( mCaptionBackgroundColor );
        mCaptionView.setAlpha( 0 );
        
        mMaximumPhotos.addView( mCaptionView );
        // Page size equals the pager's bounds, so each page fills the host and shows one photo.
        mMaximumPhotos.setPageSize( mMaximumPhotos.getBounds().size() );
        mMaximumPhotos.setPageSpacing( DisplayUtils.DP2PX(5.f) );
        mMaximumPhotos.setTouchResponder( this );
        mMaximumPhotos.reloadData();
        // Must come after reloadData, because the page views have to exist before the pager can
        // jump to the page the user tapped.
        mMaximumPhotos.setCurrentPage( mPhotoList.getCurrentPage(), false );
        
        hostView.addView(mMaximumPhotos);
        
        // The recognizer moves to the maximized pager, so any tap on the full-screen photo reaches
        // didTapWithGestureRecognizer and restores it.
        this.removeGestureRecognizer( mTapRecognizer );
        mMaximumPhotos.addGestureRecognizer( mTapRecognizer );
    }
    
    /**
     * Undoes presentMaximizedPhoto: the pager and caption leave the view tree, and the tap
     * recognizer goes back to this view. Both fields end up null.
     */
    private void dismissMaximizedPhoto() {
        mMaximumPhotos.removeFromSuperview();
        mCaptionView.removeFromSuperview();
        mMaximumPhotos.removeGestureRecognizer( mTapRecognizer );
        this.addGestureRecognizer( mTapRecognizer );
        
        mCaptionView = null;
        mMaximumPhotos = null;
    }
    
    private void restorePhoto() {
        // Everything read from mMaximumPhotos has to happen before dismissMaximizedPhoto below,
        // because that call removes the pager and nulls the field. photoView is read here while
        // the pager still exists.
        final BKImageScrollView photoView = (BKImageScrollView) mMaximumPhotos.getViewForPageAtIndex( mLastPhotoIndex );
        
        // 用ZoomingView来显示Zoom out的动画
        mZoomingView.lockLayout();
        // The start frame is the image frame inside the scroll view, so the shrink begins from the
        // photo as it is currently zoomed or panned.
        mZoomingView.setFrame( BKView.convertRect(photoView.getImageFrame(), photoView, this.getHostView()) );
        mZoomingView.setImageDrawable( photoView.getImageDrawable() );
        mZoomingView.setScaleMode( mScaleMode );
        mZoomingView.commitLayout();
        mZoomingView.setHidden( false );
        
        // Reset相册的位置
        mPhotoList.setCurrentPage( mLastPhotoIndex, false );
        // Read after the inline pager jumps to mLastPhotoIndex, so the shrink target is the inline
        // view of the same photo the user was last viewing.
        final PapyrusPhotoView inlineView = (PapyrusPhotoView) mPhotoList.getViewForPageAtIndex( mLastPhotoIndex );
        dismissMaximizedPhoto();

        // Shrinks the zooming view onto the inline page over 300 ms. The completion hides it and
        // shows the inline pager again, which has been hidden since maximizePhoto.
        BKAnimator.animateWithDuration( 300, new Runnable() {
            
            @Override
            public void run() {
                mZoomingView.lockLayout();
                mZoomingView.setFrame( BKView.convertRect(inlineView.getFrame(), (View) inlineView.getParent(), getHostView()) );
                mZoomingView.setScaleMode( mScaleMode );
                mZoomingView.commitLayout();
            }
        }, new BKAnimator.AnimationHandler() {
            
            @Override
            public void onComplete() {
                mZoomingView.setHidden( true );
                mPhotoList.setHidden( false );
            }
        } );
        
        // Cleared at once, so a back press or tap during the shrink no longer takes the restore
        // path.
        mPhotoMaximized = false;
        
        if (getDelegate() != null) {
            getDelegate().objectViewDidRestoreContent( this );
        }
    }
    
    /**
     * Does nothing when this view has no enclosing book view. unfreezeBookView below is its
     * counterpart and makes the matching call with false.
     */
    private void freezeBookView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant( this );
        
        if (bookView != null) {
            bookView.setFrozen( true, true );
        }
    }
    
    private void unfreezeBookView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant( this );
        
        if (bookView != null) {
            bookView.setFrozen( false, true );
        }
    }
    
    /**
     * Visits every page index and skips indexes where the pager returns no view. Setters therefore
     * update only pages that are already built; pages built later read the fields in
     * pageScrollViewGetViewForPageAtIndex.
     */
    private void performBlockOnPhotoViews( RunBlock block ) {
        for (int i = 0; i < mPhotoList.getNumberOfPages(); i++) {
            PapyrusPhotoView photoView = (PapyrusPhotoView) mPhotoList.getViewForPageAtIndex( i );
            
            if (photoView != null) {
                block.run( photoView );
            }
        }
    }
    
    /**
     * The action is bound by the method name string, so renaming didTapWithGestureRecognizer
     * silently stops tap handling. Because this view is the delegate,
     * gestureRecognizerShouldReceiveTouch filters the touches.
     */
    private void initTapRecognizer() {
        mTapRecognizer = new TapGestureRecognizer();
        mTapRecognizer.addTargetWithAction( this, "didTapWithGestureRecognizer" );
        mTapRecognizer.setDelegate( this );
        mTapRecognizer.setNumberOfTapsRequired( 1 );
        
        this.addGestureRecognizer( mTapRecognizer );
    }
    
    /**
     * While the layout is locked, the item is only appended. Otherwise each call sets the page
     * count, reloads the inline pager and returns to the page control's current page.
     */
    private void addPhotoItem( PapyrusPhotoItem photoItem ) {
        mPhotoArray.add( photoItem );
        
        if (mPhotoArray.size() > 0 && !mLockLayout) {
            mPageControl.setNumberOfPages( mPhotoArray.size() );
            mPhotoList.reloadData();
            mPhotoList.setCurrentPage( mPageControl.getCurrentPage(), false );
        }
    }
    
    private void lockLayout() {
        mLockLayout = true;
    }
    
    /**
     * Reloads once for all the items appended while locked. For example, five items added in
     * setObject cause one reload instead of five. With an empty list the reload is skipped, but
     * the lock is still released.
     */
    private void commitLayout() {
        if (mPhotoArray.size() > 0) {
            mPageControl.setNumberOfPages( mPhotoArray.size() );
            mPhotoList.reloadData();
            mPhotoList.setCurrentPage( mPageControl.getCurrentPage(), false );
        }
        
        mLockLayout = false;
    }
    
    /**
     * When unlocked, the page control drops to zero pages and the pager reloads empty.
     */
    private void resetPhotoItems() {
        mPhotoArray.clear();
        
        if (!mLockLayout) {
            mPageControl.setNumberOfPages( mPhotoArray.size() );
            mPhotoList.reloadData();
        }
    }
    
    /**
     * Estimates the size needed before any view exists. A zero "content-size" is replaced by the
     * largest image width and height, taken separately; for example, images of 400x300 and 300x500
     * give 400x500. When "inner-caption" is false, 8dp plus the caption height and 8dp plus the
     * page-control height are added to the height.
     */
    public static Size getSizeWithHelper( PapyrusObjectHelper helper, Rect frame ) {
        ArrayList<PapyrusPhotoItem> photoItems = PapyrusPhotoItem.getPhotoItemsWithHelper( helper );
        Size contentSize = helper.resolveSizeForProperty( "content-size" );
        
        if (contentSize.equals(new Size(0, 0))) {
            for (PapyrusPhotoItem photoItem : photoItems) {
                Size image = getSizeForImageNamed( photoItem.getFilename(), helper );
                contentSize.width = Math.max( contentSize.width, image.width );
                contentSize.height = Math.max( contentSize.height, image.height );
            }
        }
        
        if (!helper.boolValueForProperty("inner-caption", false)) {
            // 读取caption-height属性
            float captionHeight = helper.resolveLengthForProperty( "caption-height" );
            
            // 计算说明高度
            if (captionHeight == 0.f) {
                // When "caption-height" resolves to zero, the height is derived from the items'
                // captions at the content width. A result of zero adds no caption space.
                captionHeight = PapyrusPhotoView.getCaptionHeightForPhotoItems( photoItems, contentSize.width, helper );
            }
            
            if (captionHeight > 0) {
                contentSize.height += DisplayUtils.DP2PX( 8.f ) + captionHeight;
            }
            
            // 页面控制的高度
            contentSize.height += DisplayUtils.DP2PX( 8.f ) + PAGECONROL_HEIGHT;
        }
        
        return contentSize;
    }
    
    /*************************************************************************
     *** PapyrusObjectView Methods
     */
    
    @Override
    protected void didMoveToSuperview() {
        // The maximized pager and the backdrop live in the host view, not under this view, so they
        // are taken out here when this view moves. Only mDimView is nulled; mMaximumPhotos keeps
        // its reference.
        if (mPhotoMaximized) {
            mMaximumPhotos.removeFromSuperview();
        }
        
        if (mDimView != null) {
            mDimView.removeFromSuperview();
            mDimView = null;
        }
    }
    
    /**
     * Sets defaults before any property is read. setObject passes several of these fields as
     * fallbacks, so they must be set first.
     */
    @Override
    protected void initAttributes() {
        super.initAttributes();
        
        mPhotoArray = new ArrayList<PapyrusPhotoItem>();
        mDimColor = Color.argb( 255, 255, 255, 255 );
        mCaptionColor = Color.argb( 255, 0, 0, 0 );
        mSubcaptionColor = Color.argb( 255, 0, 0, 0 );
        mCaptionBackgroundColor = Color.argb( 0, 0, 0, 0 );
        mPhotoSpacing = DisplayUtils.DP2PX( 20 );
        mScaleMode = BKView.BKContentMode.FIT;
        mCaptionAlignment = BKView.BKTextAlignment.Left;
        // Sentinel value meaning no page has been recorded yet; see the check in
        // pageScrollViewDidMoveToPageAtIndex.
        mLastPhotoIndex = Integer.MAX_VALUE - 1;
        
        this.initTapRecognizer();
    }
    
    /**
     * All three children start with empty frames, and layoutSubviews sets the pager and
     * page-control frames. The zooming view starts hidden and gets its frame only when an
     * animation needs it.
     */
    @Override
    protected void initSubviews() {
        super.initSubviews();
        
        // 相册列表
        mPhotoList = new BKPageScrollView( getContext(), new Rect(0, 0, 0, 0) );
        mPhotoList.setAutoresizingMask( 0 );
        mPhotoList.setBackgroundColor( Color.TRANSPARENT );
        mPhotoList.setPageSpacing( mPhotoSpacing );
        mPhotoList.setDataSource( this );
        mPhotoList.setDelegate( this );
        this.addView( mPhotoList );
        
        // 页面控制
        mPageControl = new PapyrusPageControl( getContext(), new Rect(0, 0, 0, 0) );
        mPageControl.setAutoresizingMask( 0 );
        this.addView( mPageControl );
        
        // Zooming View
        mZoomingView = new BKImageView( getContext(), new Rect(0, 0, 0, 0) );
        mZoomingView.setAutoresizingMask( 0 );
        mZoomingView.setHidden( true );
        this.addView( mZoomingView );
    }
    
    /**
     * Only tap recognizers are let through; any other recognizer is refused every touch.
     */
    @Override
    public boolean gestureRecognizerShouldReceiveTouch( GestureRecognizer recognizer, MotionEvent motionEvent ) {
        if (recognizer instanceof TapGestureRecognizer) {
            return true;
        }
        
        return false;
    }
    
    /**
     * When not maximized, a tap inside the inline pager maximizes if canMaximizeContent allows it.
     * The page is recorded first, and maximizePhoto runs before dimOutBackground so the backdrop
     * can be placed under the zooming view. Taps elsewhere, such as on the page control, go to the
     * superclass. When maximized, any tap restores.
     */
    @Override
    public void didTapWithGestureRecognizer( GestureRecognizer recognizer ) {
        if (!mPhotoMaximized) {
            Point pt = recognizer.getLocationInView( mPhotoList );
            
            if (mPhotoList.getBounds().contains( pt )) {
                if (canMaximizeContent()) {
                    mLastPhotoIndex = mPhotoList.getCurrentPage();
                    
                    maximizePhoto();
                    freezeBookView();
                    dimOutBackground();
                }
            }        
            else {
                super.didTapWithGestureRecognizer( recognizer );
            }
        }
        else {
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
        }
    }

    /**
     * The layout is locked while items are added, so the single reload in commitLayout happens
     * after the styling properties have also been applied.
     */
    @Override
    public void setObject( PapyrusObject object, PapyrusObjectHelper helper ) {
        super.setObject( object, helper );
        
        // 锁定图片布局
        this.lockLayout();
        
        // 添加所有的图片
        ArrayList<PapyrusPhotoItem> newPhotoItems = PapyrusPhotoItem.getPhotoItemsWithHelper( helper );
        for (PapyrusPhotoItem photoItem : newPhotoItems) {
            this.addPhotoItem( photoItem );
        }
        
        // 属性
        this.setScaleMode( this.contentModeForProperty("scale-mode", mScaleMode) );
        this.setDimColor( this.colorForProperty("dim-color", mDimColor) );
        // The second argument is the fallback passed to resolveFontForProperty when the property
        // is absent.
        this.setCaptionFont( helper.resolveFontForProperty("caption-font", "0.8") );
        this.setSubcaptionFont( helper.resolveFontForProperty("subcaption-font", "0.6") );
        this.setCaptionAlignment( this.textAlignmentForProperty("caption-align", mCaptionAlignment) );
        this.setCaptionHeight( this.floatValueForProperty("caption-height", 0) );    // 图片说明文字高度
        // Must run before the caption background read below, which picks its default from
        // mInnerCaption: semi-transparent white for inner captions, otherwise the transparent
        // default.
        this.setInnerCaption( this.boolValueForProperty("inner-caption", false) );
        this.setCaptionColor( this.colorForProperty("caption-color", mCaptionColor) );
        this.setSubcaptionColor( this.colorForProperty("subcaption-color", mCaptionColor) );
        this.setCaptionBackgroundColor( this.colorForProperty("caption-background-color", mInnerCaption ? Color.argb( 156, 255, 255, 255 ) : mCaptionBackgroundColor) );
        
        // A zero caption height is replaced by one computed from the new items at this view's
        // current bounds width.
        if (this.getCaptionHeight() == 0.f) {
            this.setCaptionHeight( PapyrusPhotoView.getCaptionHeightForPhotoItems(newPhotoItems, this.getBounds().width, helper) );
        }
        
        // 提交图片布局
        this.commitLayout();
    }
    
    /**
     * If the view is released while a photo is maximized, the delegate still gets
     * objectViewDidRestoreContent to pair with the earlier objectViewWillMaximizeContent.
     */
    @Override
    public void release() {
        super.release();
        
        if (mPhotoMaximized && getDelegate() != null) {
            getDelegate().objectViewDidRestoreContent( this );
        }
    }
    
    @Override
    protected void didChangeTheme( final String theme ) {
        super.didChangeTheme( theme );
        
        // Only inline photo views that are already built get the new theme.
        this.performBlockOnPhotoViews( new RunBlock() {
            
            @Override
            public void run( Object obj ) {
                PapyrusPhotoView photoView = (PapyrusPhotoView) obj;
                photoView.setTheme( theme );
            }
            
        } );
    }
    
    @Override
    public boolean handleBackPressed() {
        // The back press is consumed while maximized and runs the same restore, unfreeze and undim
        // sequence as a tap. Otherwise the superclass decides.
        if (mPhotoMaximized) {
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
            return true;
        }
        else {
            return super.handleBackPressed();
        }
    }
    
    /*************************************************************************
     *** BKPageScrollView Methods
     */
    
    @Override
    public int getNumberOfPagesInPageScrollView( BKPageScrollView pageScrollView ) {
        // Both pagers report the same count, so page indexes match between the inline and
        // maximized views.
        return mPhotoArray.size();
    }

    /**
     * Builds page views for both pagers, which are told apart by identity. Inline pages are
     * captioned photo views sized to the inline pager; maximized pages are zoomable scroll views
     * from scale 1 to 6. Any other pager gets null.
     */
    @Override
    public View pageScrollViewGetViewForPageAtIndex( final BKPageScrollView pageScrollView, int index ) {
        if (pageScrollView == mPhotoList) {
            // 初始化
            final PapyrusPhotoView photoView = new PapyrusPhotoView( this.getContext(), mPhotoList.getBounds() );
            final PapyrusPhotoItem photoItem = mPhotoArray.get( index );
            
            photoView.setDelegate( this.getDelegate() );
            photoView.setImage( getImageNamed(photoItem.getFilename(), this.isImageDownloadable()) );
            photoView.setScaleMode( mScaleMode );
            photoView.setCaptionAlignment( mCaptionAlignment );
            
            // With no image available yet, an asynchronous load is started, and its callback
            // replaces whatever image is shown.
            if (photoView.getImage() == null) {
                loadImageForName( photoItem.getFilename(), new RunBlock() {
                    
                    @Override
                    public void run( Object obj ) {
                        PapyrusImage image = (PapyrusImage) obj;
                        photoView.setImage( image );
                    }
                    
                } );
                
                // Checked again because the callback may already have set an image. Only when it
                // has not does the default image fill in until the load finishes.
                if (photoView.getImage() == null) {
                    photoView.setImage( getDefaultImage() );
                }
            }
            
            photoView.setCaption( photoItem.getCaption() );
            photoView.setSubcaption( photoItem.getSubcaption() );
            photoView.setCaptionHeight( mCaptionHeight );
            photoView.setCaptionColor( mCaptionColor );
            photoView.setSubcaptionColor( mSubcaptionColor );
            photoView.setCaptionBackgroundColor( mCaptionBackgroundColor );
            photoView.setCaptionFont( mCaptionFont );
            photoView.setSubcaptionFont( mSubcaptionFont );
            
            return photoView;
        }
        else if (pageScrollView == mMaximumPhotos) {
            // 初始化
            final BKImageScrollView photoView = new BKImageScrollView( this.getContext(), pageScrollView.getBounds() );
            final PapyrusPhotoItem photoItem = mPhotoArray.get( index );
            // The second argument differs from the inline case: avoidsImageCaching is passed here,
            // while isImageDownloadable is passed for inline pages.
            PapyrusImage image = getImageNamed( photoItem.getFilename(), this.avoidsImageCaching() );
            
            photoView.setImageDrawable( (image != null) ? image.getDrawable() : null );
            photoView.setScaleMode( mScaleMode );
            photoView.setMinimumImageScale( 1 );
            photoView.setMaximumImageScale( 6 );
            photoView.setBackgroundColor( Color.TRANSPARENT );
            photoView.setClipChildren( true );
            
            // Same fallback as inline pages: start a load and show the default drawable until the
            // callback sets the real one.
            if ( photoView.getImageDrawable() == null) {
                loadImageForName( photoItem.getFilename(), new RunBlock() {
                    
                    @Override
                    public void run( Object obj ) {
                        PapyrusImage image = (PapyrusImage) obj;
                        photoView.setImageDrawable( image.getDrawable() );
                    }
                    
                } );
                
                if (photoView.getImageDrawable() == null) {
                    photoView.setImageDrawable( getDefaultImage().getDrawable() );
                }
            }
                       
            return photoView;
        }
        
        return null;
    }
    
    @Override
    public void pageScrollViewWillBeginAnimation( BKPageScrollView pageScrollView ) {
        
    }
    
    /**
     * Fades out the caption when dragging starts; pageScrollViewDidMoveToPageAtIndex fades it back
     * in on the new page. mCaptionView is null when no photo is maximized, so inline drags change
     * nothing.
     */
    @Override
    public void pageScrollViewWillBeginDragging( BKPageScrollView pageScrollView ) {
        BKAnimator.animateWithDuration( 200, new Runnable() {
            
            @Override
            public void run() {
                if (mCaptionView != null) {
                    mCaptionView.setAlpha( 0 );
                }
            }
        });
    }
    
    @Override
    public void pageScrollViewDidEndDragging( BKPageScrollView pageScrollView ) {
        
    }
    
    @Override
    public void pageScrollViewWillUnloadPageAtIndex( BKPageScrollView pageScrollView, int index ) {
        
    }
    
    @Override
    public void pageScrollViewDidLoadPageAtIndex( BKPageScrollView pageScrollView, int index ) {
        
    }
    
    @Override
    public void pageScrollViewDidEndAnimation( BKPageScrollView pageScrollView ) {
        
    }
    
    /**
     * Inline moves only update the page control. Maximized moves retitle the caption and pin it to
     * the bottom: with a zero height it is fitted from the full bounds, otherwise it spans the
     * full width. For example, with bounds 800 high and a caption height of 60, the caption starts
     * at y 740.
     */
    @Override
    public void pageScrollViewDidMoveToPageAtIndex( BKPageScrollView pageScrollView, int index, boolean animate ) {
        if (pageScrollView == mPhotoList) {
            mPageControl.setCurrentPage( index );
        }
        else if (pageScrollView == mMaximumPhotos) {
            PapyrusPhotoItem photoItem = mPhotoArray.get( index );
            
            mCaptionView.setCaption( photoItem.getCaption() );
            mCaptionView.setSubcaption( photoItem.getSubcaption() );
            float captionY;
            float captionWidth;
            float captionHeight;
            
            if (mCaptionHeight == 0.f) {
                mCaptionView.setFrame( mMaximumPhotos.getBounds() );
                mCaptionView.sizeToFit();
                captionY = mMaximumPhotos.getBounds().height - mCaptionView.getBounds().height;
                captionWidth = mCaptionView.getBounds().width;
                captionHeight = mCaptionView.getBounds().height;
            }
            else {
                captionY = mMaximumPhotos.getBounds().height - mCaptionHeight;
                captionWidth = mMaximumPhotos.getBounds().width;
                captionHeight = mCaptionHeight;
            }
            
            mCaptionView.setFrame( new Rect(0, captionY, captionWidth, captionHeight) );
            
            if (animate) {
                BKAnimator.animateWithDuration( 200, new Runnable() {
                    
                    @Override
                    public void run() {
                        mCaptionView.setAlpha( 1 );
                    }
                });
            }
            else {
                mCaptionView.setAlpha( 1 );
            }
            
            // Keeps the caption above the page views, which the pager adds as it loads them.
            mMaximumPhotos.bringChildToFront( mCaptionView );
            
            // Reset Zoom 之前的PhotoView
            if ( mLastPhotoIndex != index && mLastPhotoIndex != Integer.MAX_VALUE-1 ) {
                BKImageScrollView zoomPhotoView = (BKImageScrollView) mMaximumPhotos.getViewForPageAtIndex( mLastPhotoIndex );
                
                if (zoomPhotoView != null) {
                    zoomPhotoView.setZoomScale( 1 );
                }
                
                mLastPhotoIndex = index;
            }        
        }
    }
    
    @Override
    public void pageScrollViewDidReachBeginOfFirstPage( BKPageScrollView pageScrollView ) {
        
    }
    
    @Override
    public void pageScrollViewDidReachEndOfLastPage( BKPageScrollView pageScrollView ) {
        
    }

    /*************************************************************************
     *** Properties
     */

    @Override
    public int getDimColor() {
        return mDimColor;
    }
    
    /**
     * Inline pager height is the bounds height minus the page-control height and an 8dp gap. At
     * density 2, a 400px-high view gives 400 − 40 − 16 = 344px. The pager is not resized while a
     * photo is maximized, and the page control fills the bottom strip.
     */
    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        
        float pageListWidth = this.getBounds().width;
        float pageListHeight = this.getBounds().height - PAGECONROL_HEIGHT - DisplayUtils.DP2PX( 8.f );
        
        if (!mPhotoList.getBounds().equals(new Size(pageListWidth, pageListHeight)) && !mPhotoMaximized) {
            mPhotoList.setFrame( new Rect(0, 0, pageListWidth, pageListHeight) );
            mPhotoList.setPageSize( new Size(pageListWidth, pageListHeight) );
        }
        
        float pageControlY = this.getBounds().height - PAGECONROL_HEIGHT;
        float pageControlWidth = this.getBounds().width;
        float pageControlHeight = PAGECONROL_HEIGHT;
        
        if (!mPageControl.getBounds().equals(new Size(pageControlWidth, pageControlHeight))) {
            mPageControl.setFrame( new Rect(0, pageControlY, pageControlWidth, pageControlHeight) );
        }
    }
    
    /**
     * Only backdrops created after this call use the new colour.
     */
    public void setDimColor( int dimColor ) {
        mDimColor = dimColor;
    }
    
    /**
     * Each setter below stores its value and pushes it to inline pages that are already built.
     * Later pages read the field when they are created.
     */
    public void setScaleMode( BKView.BKContentMode scaleMode ) {
        mScaleMode = scaleMode;
        
        this.performBlockOnPhotoViews( new RunBlock() {
            
            @Override
            public void run( Object obj ) {
                PapyrusPhotoView photoView = (PapyrusPhotoView) obj;
                photoView.setScaleMode( mScaleMode );
            }
            
        });
    }
    
    public BKView.BKContentMode getScaleMode() {
        return mScaleMode;
    }
    
    public PapyrusFont getCaptionFont() {
        return mCaptionFont;
    }
    
    public void setCaptionFont( PapyrusFont captionFont ) {
        mCaptionFont = captionFont;
        
        this.performBlockOnPhotoViews( new RunBlock() {
            
            @Override
            public void run( Object obj ) {
                PapyrusPhotoView photoView = (PapyrusPhotoView) obj;
                photoView.setCaptionFont( mCaptionFont );
            }
            
        });
    }
    
    public PapyrusFont getSubcaptionFont() {
        return mSubcaptionFont;
    }
    
    public void setSubcaptionFont( PapyrusFont subcaptionFont ) {
        mSubcaptionFont = subcaptionFont;
        
        this.performBlockOnPhotoViews( new RunBlock() {
            
            @Override
            public void run( Object obj ) {
                PapyrusPhotoView photoView = (PapyrusPhotoView) obj;
                photoView.setSubcaptionFont( mSubcaptionFont );
            }
            
        });
    }

    public BKView.BKTextAlignment getCaptionAlignment() {
        return mCaptionAlignment;
    }
    
    public void setCaptionAlignment( BKView.BKTextAlignment captionAlignment ) {
        this.mCaptionAlignment = captionAlignment;
        
        this.performBlockOnPhotoViews( new RunBlock() {
            
            @Override
            public void run( Object obj ) {
                PapyrusPhotoView photoView = (PapyrusPhotoView) obj;
                photoView.setCaptionAlignment( mCaptionAlignment );
            }
            
        });
    }
    
    public float getCaptionHeight() {
        return mCaptionHeight;
    }
    
    /**
     * Besides inline pages, the new height is used for the maximized caption at its next page
     * move, where zero selects size-to-fit.
     */
    public void setCaptionHeight( float captionHeight ) {
        this.mCaptionHeight = captionHeight;
        
        this.performBlockOnPhotoViews( new RunBlock() {
            
            @Override
            public void run( Object obj ) {
                PapyrusPhotoView photoView = (PapyrusPhotoView) obj;
                photoView.setCaptionHeight( mCaptionHeight );
            }
            
        });
    }
    
    public boolean isInnerCaption() {
        return mInnerCaption;
    }
    
    /**
     * Does not change the caption background default, which only setObject derives from this flag.
     */
    public void setInnerCaption( boolean innerCaption ) {
        this.mInnerCaption = innerCaption;
        
        this.performBlockOnPhotoViews( new RunBlock() {
            
            @Override
            public void run( Object obj ) {
                PapyrusPhotoView photoView = (PapyrusPhotoView) obj;
                photoView.setInnerCaption( mInnerCaption );
            }
            
        });
    }
    
    public int getCaptionColor() {
        return mCaptionColor;
    }
    
    public void setCaptionColor( int captionColor ) {
        this.mCaptionColor = captionColor;
        
        this.performBlockOnPhotoViews( new RunBlock() {
            
            @Override
            public void run( Object obj ) {
                PapyrusPhotoView photoView = (PapyrusPhotoView) obj;
                photoView.setCaptionColor( mCaptionColor );
            }
            
        });
    }
    
    /**
     * A maximized caption view copies this colour only when presentMaximizedPhoto creates it, so
     * changes while a photo is maximized do not show until the next maximize.
     */
    public void setCaptionBackgroundColor( int captionBackgroundColor ) {
        this.mCaptionBackgroundColor = captionBackgroundColor;
        
        this.performBlockOnPhotoViews( new RunBlock() {
            
            @Override
            public void run( Object obj ) {
                PapyrusPhotoView photoView = (PapyrusPhotoView) obj;
                photoView.setCaptionBackgroundColor( mCaptionBackgroundColor );
            }
            
        });
    }
    
    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }
    
    public void setSubcaptionColor( int subcaptionColor ) {
        this.mSubcaptionColor = subcaptionColor;
        
        this.performBlockOnPhotoViews( new RunBlock() {
            
            @Override
            public void run( Object obj ) {
                PapyrusPhotoView photoView = (PapyrusPhotoView) obj;
                photoView.setSubcaptionColor( mSubcaptionColor );
            }
            
        });
    }
    
}
