/*
 * Shows a map for a book object that grows to fill the host view on the first tap and shrinks back
 * when the close button or the back key is pressed. setObject reads the location, zoom level and
 * place-mark text from the object's properties into fields, and layoutSubviews pushes them to the
 * embedded map view. To grow, the map is moved out of this view into the host view with its frame
 * converted to host coordinates, animated to the host's bounds, and the enclosing book view is
 * frozen. Restoring animates back to the saved frame and then moves the map back under this view.
 * mMapMaximized and mIsZooming track the map's state and block taps while an animation runs.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKMapView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusMiniMapView extends PapyrusObjectView
{
    /**
     * Starts as a child of this view and is a child of the host view instead while maximized; the
     * helpers below test which parent it has before acting.
     */
    protected BKMapView mMapView;

    /**
     * Lives inside the map view so it travels with the map when the map changes parent; it is
     * shown only once the maximize animation finishes.
     */
    protected BKButton mCloseButton;
    /**
     * Half-transparent black overlay shown while a finger is down, kept above the map in z-order.
     */
    protected BKView mHighlightView;

    protected TapGestureRecognizer mTapRecognizer;
    /**
     * Map frame in host-view coordinates, captured when the map is attached to the host;
     * restoreMap animates back to it.
     */
    protected Rect mNormalMapFrame;
    /**
     * True from the start of a maximize or restore animation until its completion handler runs;
     * taps are ignored meanwhile.
     */
    protected boolean mIsZooming;
    /**
     * Set at the start of maximizeMap and restoreMap, not when the animation ends, so it already
     * shows the target state during the animation.
     */
    protected boolean mMapMaximized;

    private BKMapView.BKGeoLocation mLocation;
    private int mZoomLevel;
    private BKMapView.BKPlaceMark mPlaceMark;

    public PapyrusMiniMapView(Context context, Rect frame) {
        super(context, frame);
    }
    
    /**
     * Moves the map from this view to the host view, converting its frame so it stays where it was
     * on screen. The early return skips the move when the map is not under this view, as when it
     * is already attached.
     */
    private void attachMapToHostView() {
        ViewGroup hostView = getHostView();
        
        /*
         * 아직 맵이 사용되지 않았을 때만 attach 한다.
         */
        if (!isDescendantOfView(mMapView, this))
            return;

        // The frame is converted before it is saved, so mNormalMapFrame is in host coordinates,
        // matching the frame the map has while attached.
        mMapView.setFrame(convertRect(mMapView.getFrame(), hostView));
        mNormalMapFrame = mMapView.getFrame();
        hostView.addView(mMapView);
    }

    /**
     * Reverse of attachMapToHostView: converts the frame from host coordinates back to this view's
     * and re-adds the map here.
     */
    private void putMapBackInPlace() {
        ViewGroup hostView = getHostView();

        /*
         * 이미 자리에 있으면 아무것도 하지 않고 리턴한다.
         */
        if (!isDescendantOfView(mMapView, hostView))
            return;

        mMapView.setFrame(convertRect(mMapView.getFrame(), hostView, this));
        addView(mMapView);
        // Re-adding the map places it on top of the highlight overlay, so the overlay is raised
        // again to keep the touch dimming visible.
        bringChildToFront(mHighlightView);
    }

    /**
     * If no book view is found for this view, nothing is frozen; the same holds for unfreezing
     * below.
     */
    private void freezeBookView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null)
            bookView.setFrozen(true, true);
    }

    private void unfreezeBookView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null)
            bookView.setFrozen(false, true);
    }

    /**
     * Requires the map to be in the host view already, so attachMapToHostView must run first;
     * otherwise nothing happens and no flags change.
     */
    private void maximizeMap() {
        ViewGroup hostView = getHostView();

        /*
         * 맵이 호스트 뷰에 붙어 있을 때만 최대 크기로 만든다.
         */
        if (!isDescendantOfView(mMapView, hostView))
            return;

        // Over 300 ms the map grows to the host's full bounds on a black background; the
        // completion then shows the place mark and close button and ends the zooming state.
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                mMapView.setFrame(BKView.getBounds(hostView));
                mMapView.setBackgroundColor(Color.BLACK);
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                mMapView.showPlaceMark();
                mCloseButton.setHidden(false);
                mIsZooming = false;
            }
        });

        // Interaction is turned on at once, before the animation finishes, so the maximized map
        // accepts touches.
        mMapView.setUserInteractionEnabled(true);

        mMapMaximized = true;
        mIsZooming = true;

        /*
         * 마지막으로 delegate 에게 알린다.
         */
        if (getDelegate() != null)
            getDelegate().objectViewWillMaximizeContent(this);
    }

    /**
     * Mirror of maximizeMap; it also returns without effect unless the map is in the host view.
     */
    private void restoreMap() {
        ViewGroup hostView = getHostView();

        /*
         * 맵이 호스트 뷰에 붙어 있을 때만 보통 크기로 만든다.
         */
        if (!isDescendantOfView(mMapView, hostView))
            return;

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                mMapView.setFrame(mNormalMapFrame);
                mMapView.setBackgroundColor(Color.TRANSPARENT);
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                mMapView.showPlaceMark();
                // The map is moved back under this view only after the shrink animation ends, so
                // the animation runs in host coordinates against mNormalMapFrame.
                putMapBackInPlace();
                mIsZooming = false;
            }
        });

        // The place mark and close button are hidden before shrinking, and the completion shows
        // the place mark again once the map is back at normal size.
        mMapView.hidePlaceMark();
        mCloseButton.setHidden(true);
        mMapView.setUserInteractionEnabled(false);

        mMapMaximized = false;
        mIsZooming = true;

        /*
         * 마지막으로 delegate 에게 알린다.
         */
        if (getDelegate() != null)
            getDelegate().objectViewDidRestoreContent(this);
    }

    /**
     * Bound by name in initSubviews through addTargetWithAction, so renaming it breaks the close
     * button. It uses the same restore-then-unfreeze order as handleBackPressed.
     */
    public void closeButtonPressed(View sender) {
        restoreMap();
        unfreezeBookView();
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Registers the single-tap recognizer that drives maximizing.
        initTapRecognizer();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        mMapView = new BKMapView(getContext(), getBounds());
        // 18 is the mask PapyrusObject.autoresizingForValue returns for flexible-size, so the map
        // and the overlay resize with this view.
        mMapView.setAutoresizingMask(18);
        mMapView.setBackgroundColor(Color.TRANSPARENT);
        mMapView.setUserInteractionEnabled(false);
        addView(mMapView);

        mHighlightView = new BKView(getContext(), getBounds());
        mHighlightView.setAutoresizingMask(18);
        mHighlightView.setBackgroundColor(Color.argb(128, 0, 0, 0));
        // Hidden until touchesBegan; touchesEnded and touchesCancelled hide it again.
        mHighlightView.setHidden(true);
        addView(mHighlightView);

        mCloseButton = new BKButton(getContext());
        // Mask 0 keeps the close button at its fixed frame when the map resizes.
        mCloseButton.setAutoresizingMask(0);
        mCloseButton.setHidden(true);

        Drawable closeImage = ImageUtils.getResourceImageNamed("minimap_btn_close");
        mCloseButton.setImageDrawable(closeImage, 0);
        mCloseButton.addTargetWithAction(this, "closeButtonPressed");
        mMapView.addView(mCloseButton);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        ImageUtils.getImageSize(mCloseButton.getImageDrawable(0));
        // The close button sits 10 dp from the map's top-left corner at 34 x 30 dp, converted to
        // pixels for the current display.
        float closeButtonMarginX = DisplayUtils.DP2PX(10);
        float closeButtonMarginY = DisplayUtils.DP2PX(10);
        float closeButtonWidth = DisplayUtils.DP2PX(34);
        float closeButtonHeight = DisplayUtils.DP2PX(30);

        if (!mCloseButton.getBounds().equals(new Size(closeButtonWidth, closeButtonHeight)))
            mCloseButton.setFrame(new Rect(closeButtonMarginX, closeButtonMarginY, closeButtonWidth, closeButtonHeight));

        // Layout is where stored values reach the map: each setter below only saves its value and
        // calls requestLayout.
        mMapView.setLocation(mLocation);
        mMapView.setZoomLevel(mZoomLevel);
        mMapView.setPlaceMark(mPlaceMark);
    }

    public BKMapView.BKGeoLocation getLocation() {
        return mLocation;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public BKMapView.BKPlaceMark getPlaceMark() {
        return mPlaceMark;
    }

    public void setLocation(BKMapView.BKGeoLocation location) {
        mLocation = location;
        requestLayout();
    }

    public void setZoomLevel(int zoomLevel) {
        mZoomLevel = zoomLevel;
        requestLayout();
    }

    public void setPlaceMark(BKMapView.BKPlaceMark placeMark) {
        mPlaceMark = placeMark;
        requestLayout();
    }

    @Override
    public boolean handleBackPressed() {
        // When maximized, the back key restores the map, unfreezes the book view and is consumed
        // by returning true; otherwise the parent decides.
        if (mMapMaximized) {
            restoreMap();
            unfreezeBookView();
            return true;
        }

        return super.handleBackPressed();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // A missing latitude or longitude falls back to the fixed coordinates below, and a missing
        // zoom-level falls back to 17; title and subtitle come straight from the properties.
        BKMapView.BKGeoLocation location = new BKMapView.BKGeoLocation();

        // 서울특별시청
        location.latitude = doubleValueForProperty("latitude", 37.566535);
        location.longitude = doubleValueForProperty("longitude", 126.977969);

        BKMapView.BKPlaceMark placeMark = new BKMapView.BKPlaceMark();
        placeMark.title = valueForProperty("title");
        placeMark.subtitle = valueForProperty("subtitle");
        // The place mark shares the same location object that is passed to setLocation.
        placeMark.location = location;

        setLocation(location);
        setZoomLevel(intValueForProperty("zoom-level", 17));
        setPlaceMark(placeMark);
    }

    @Override
    public void didTapWithGestureRecognizer(GestureRecognizer rec) {
        // A maximize or restore animation is still running, so the tap is ignored.
        if (mIsZooming)
            return;

        // 첫번째 탭 이므로 지도를 최대 크기로 변경.
        if (!mMapMaximized) {
            // Order matters: maximizeMap does nothing unless attachMapToHostView has already moved
            // the map into the host view.
            attachMapToHostView();
            maximizeMap();
            freezeBookView();
        }
        else
            super.didTapWithGestureRecognizer(rec); // delegate 에게 알린다.
    }

    @Override
    public void touchesBegan(MotionEvent thisMotionEvent) {
        mHighlightView.setHidden(false);
    }

    @Override
    public void touchesEnded(MotionEvent thisMotionEvent) {
        mHighlightView.setHidden(true);
    }

    @Override
    public void touchesCancelled(MotionEvent thisMotionEvent) {
        mHighlightView.setHidden(true);
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent event) {
        // Only tap recognizers get touches from this view; any other recognizer type is refused.
        if (gestureRecognizer instanceof TapGestureRecognizer)
            return true;

        return false;
    }

    private void initTapRecognizer() {
        mTapRecognizer = new TapGestureRecognizer();
        mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        // Making this view the delegate routes touches through
        // gestureRecognizerShouldReceiveTouch.
        mTapRecognizer.setDelegate(this);
        mTapRecognizer.setNumberOfTapsRequired(1);
        addGestureRecognizer(mTapRecognizer);
    }

    /**
     * Returns a zero size for any helper and reference rect.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect referenceRect) {
        return new Size(0, 0);
    }

    @Override
    public void release() {
        super.release();
    }
}
