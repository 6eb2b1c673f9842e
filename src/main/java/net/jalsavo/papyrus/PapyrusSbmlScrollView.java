/*
 * Shows a loaded SBML page inside a BKScrollView by cutting it into horizontal rows, each drawn by
 * a recycled PapyrusSbmlImageView that asks this class, as its renderer, to paint its slice
 * through the hosted PapyrusSbmlView. Each load method sizes the SBML view to this view's bounds,
 * loads through it, then fits the scroll content to the result. When the SBML view asks to draw
 * its page, a flag is set and the next onDraw measures the page and rebuilds the rows. Scrolling
 * loads rows that come into view, unloads the rest into a reuse pool, and schedules delayed
 * activation of pending objects whose views are now visible. Most other public methods pass
 * straight through to the SBML view.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSbmlScrollView extends BKView implements PapyrusSbmlView.Renderer, PapyrusSbmlImageView.Renderer, BKScrollView.Delegate {

    /**
     * Set only by drawContent; every row-geometry method reads it, so rows can be built only after
     * a drawContent pass.
     */
    protected Size mPageSize;
    protected BKScrollView mScrollView;
    protected PapyrusSbmlView mSbmlView;
    /**
     * Height of each row except possibly the last; fixed in initAttributes as the larger of the
     * bounds height at that time and 100dp in pixels.
     */
    protected float mRowHeight;
    protected Handler mActivateHandler;

    /**
     * Pool of row views taken off screen, reused last-in-first-out by loadRowAtIndex.
     */
    protected ArrayList<PapyrusSbmlImageView> mReusableViews;
    /**
     * One slot per row, null where the row is not loaded; the list itself stays null until the
     * first reloadData.
     */
    protected ArrayList<PapyrusSbmlImageView> mRowArray;
    /**
     * Objects still waiting to be activated; refilled by activateObjects and drained by
     * activateVisibleObjects as their views scroll into view.
     */
    protected ArrayList<PapyrusObject> mObjectsToActivate;
    /**
     * Set by sbmlViewDidRequestToDrawPage and consumed by onDraw, so the row rebuild happens
     * inside a draw pass.
     */
    protected boolean mNeedsDraw;

    /**
     * Kept here so a delegate set before the SBML view exists can still be handed to it in
     * initSubviews.
     */
    private PapyrusSbmlView.Delegate mDelegate;

    public PapyrusSbmlScrollView(Context context) {
        super(context);
    }

    public PapyrusSbmlScrollView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusSbmlScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusSbmlScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * SBML 파일을 불러옵니다.
     *
     * @param fileName        SBML 파일명
     * @param inParameters    SBML 변수
     * @return 성공 여부
     */
    public boolean loadContentsOfFileNamed(String fileName, HashMap<String,String> inParameters) {
        // The page size is set before loading so the SBML view lays out to this view's bounds;
        // fitSbmlView then resizes everything to the measured content, and on a failed load
        // nothing is resized.
        mSbmlView.setPageSize(getBounds().size());

        if (!mSbmlView.loadContentsOfFileNamed(fileName, inParameters, null)) return false;

        fitSbmlView();

        return true;
    }

    /**
     * SBML 파일을 불러옵니다.
     *
     * @param fileName        SBML 파일명
     * @param inParameters    SBML 변수
     * @param outParameters   SBML 변수
     * @return 성공 여부
     */
    public boolean loadContentsOfFileNamed(String fileName, HashMap<String,String> inParameters, HashMap<String,String>outParameters) {
        mSbmlView.setPageSize(getBounds().size());

        if (!mSbmlView.loadContentsOfFileNamed(fileName, inParameters, outParameters)) return false;

        fitSbmlView();

        return true;
    }

    /**
     * SBML 텍스트를 불러옵니다.
     *
     * @param sbmlText        SBML 텍스트
     * @param inParameters    SBML 변수
     * @return 성공 여부
     */
    public boolean loadSbmlText(String sbmlText, HashMap<String,String> inParameters) {
        mSbmlView.setPageSize(getBounds().size());

        if (!mSbmlView.loadSbmlText(sbmlText, inParameters, null)) return false;

        fitSbmlView();

        return true;
    }

    /**
     * SBML 텍스트를 불러옵니다.
     *
     * @param sbmlText        SBML 텍스트
     * @param inParameters    SBML 변수
     * @param outParameters   SBML 변수
     * @return 성공 여부
     */
    public boolean loadSbmlText(String sbmlText, HashMap<String,String> inParameters, HashMap<String,String>outParameters) {
        mSbmlView.setPageSize(getBounds().size());

        if (!mSbmlView.loadSbmlText(sbmlText, inParameters, outParameters)) return false;

        fitSbmlView();

        return true;
    }

    /**
     * 식별자에 해당하는 섹션을 전자책에서 불러옵니다.
     *
     * @param identifier       섹션 식별자
     * @param book             전자책 객체
     * @return 성공 여부
     */
    public boolean loadSectionForIdentifier(String identifier, PapyrusBook book) {
        mSbmlView.setPageSize(getBounds().size());

        if (!mSbmlView.loadSectionForIdentifier(identifier, book)) return false;

        fitSbmlView();

        return true;
    }

    public boolean loadSectionForIdentifier(String identifier, PapyrusBook book, String theme) {
        mSbmlView.setPageSize(getBounds().size());

        if (!mSbmlView.loadSectionForIdentifier(identifier, book, theme)) return false;

        fitSbmlView();

        return true;
    }

    /**
     * 식별자에 해당하는 섹션을 페이지에서 불러옵니다.
     *
     * @param identifier      섹션 식별자
     * @param page            PapyrusPage 객체
     * @return 성공 여부
     */
    public boolean loadSectionForIdentifier(String identifier, PapyrusPage page) {
        mSbmlView.setPageSize(getBounds().size());

        if (!mSbmlView.loadSectionForIdentifier(identifier, page)) return false;

        fitSbmlView();

        return true;
    }

    /**
     * Activates each pending object whose view exists and is visible in the scroll view; objects
     * without a view or still off screen stay pending for a later scroll. Activated objects are
     * gathered first and removed after the loop, because removing inside the for-each would fail
     * the iteration.
     */
    private void activateVisibleObjects() {
        ArrayList<PapyrusObject> objectsTodeactivate = new ArrayList<>();

        for (PapyrusObject object : mObjectsToActivate) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && mScrollView.isSubviewVisible(objectView)) {
                objectView.activate();
                objectsTodeactivate.add(object);
            }
        }

        mObjectsToActivate.removeAll(objectsTodeactivate);
    }

    /**
     * Fills the list with nulls so loadRowAtIndex can set any index directly.
     */
    private void buildRowArray() {
        int numberOfRows = getNumberOfImageRows();

        mRowArray = new ArrayList<>();
        for (int i=0; i < numberOfRows; i++)
            mRowArray.add(null);
    }

    /**
     * Returns every loaded row to the reuse pool and detaches it before the list is dropped.
     */
    private void destroyRowArray() {
        for (int i=0; i < mRowArray.size(); i++) {
            if (mRowArray.get(i) != null) {
                unloadRowAtIndex(i);
            }
        }

        mRowArray = null;
    }

    private void drawContent() {
        mPageSize = mSbmlView.getSizeThatFits();
        reloadData();
    }

    /**
     * Makes the SBML view's frame and the scroll content both equal the measured size and scrolls
     * back to the top. Bouncing is on only when content is taller than the scroll view, e.g.
     * content 1500 high in a 800 high scroll view bounces, 600 high does not.
     */
    private void fitSbmlView() {
        Size contentSize = mSbmlView.getSizeThatFits();
        mSbmlView.setFrame(new Rect(contentSize));
        mScrollView.setContentSize(contentSize);
        mScrollView.setContentOffset(new Point(0f, 0f));

        if (contentSize.height > mScrollView.getBounds().height)
            mScrollView.setBounces(true);
        else
            mScrollView.setBounces(false);
    }

    /**
     * The last row takes only what remains of the page: page height 2500 with row height 1000
     * gives 3 rows and row 2 is 2500 - 2000 = 500 high; a page of exactly 2000 gives 2 rows and
     * the last is a full 1000.
     */
    private float getImageHeightForRowAtIndex(int index) {
        if (index == getNumberOfImageRows()-1) {
            return mPageSize.height - (mRowHeight * (float)index);
        }
        else {
            return mRowHeight;
        }
    }

    /**
     * Rows span the full page width and stack from the top at multiples of mRowHeight.
     */
    private Rect getImageRectForRowAtIndex(int index) {
        float originX = 0f;
        float originY = (float)index * mRowHeight;
        float width = mPageSize.width;
        float height = getImageHeightForRowAtIndex(index);
        return new Rect(originX, originY, width, height);
    }

    /**
     * Index of the row holding the bottom edge of the visible area, truncated; negative offsets
     * during overscroll count as 0. Offset 1500, height 800, row height 1000 gives (1500 + 800) /
     * 1000 = 2. The result may exceed the last row index, which loadVisibleRows tolerates because
     * it only walks existing rows.
     */
    private int getMaxIndexVisible() {
        float offsetY = Math.max(mScrollView.getContentOffset().y, 0);
        return (int)((offsetY + mScrollView.getHeight()) / mRowHeight);
    }

    /**
     * Row holding the top edge of the visible area; offset 1500 with row height 1000 gives row 1,
     * so with the example above rows 1 and 2 are loaded.
     */
    private int getMinIndexVisible() {
        float offsetY = Math.max(mScrollView.getContentOffset().y, 0);
        return (int)(offsetY / mRowHeight);
    }

    /**
     * Number of rows rounded up, so a partial final strip gets its own row; a page of zero height
     * gives no rows.
     */
    private int getNumberOfImageRows() {
        float height = mPageSize.height;
        int numberOfRows = (int)(height / mRowHeight);
        float remainedHeight = height - (mRowHeight * (float)numberOfRows);
        return remainedHeight > 0 ? numberOfRows + 1 : numberOfRows;
    }

    /**
     * Takes a pooled view if one exists, otherwise creates one, then points it at this row's rect.
     * Inserting at child index 0 puts rows beneath the SBML view and object views, which are added
     * later at the end.
     */
    private void loadRowAtIndex(int index) {
        Rect rect = getImageRectForRowAtIndex(index);

        PapyrusSbmlImageView imageView = BKArrayList.getLastObject(mReusableViews);
        if (imageView != null)
            BKArrayList.removeLastObject(mReusableViews);
        else
            imageView = new PapyrusSbmlImageView(getContext(), rect);

        imageView.setFrame(rect);
        imageView.setRenderer(this);
        imageView.setImageRect(rect);
        mScrollView.addView(imageView, 0);

        mRowArray.set(index, imageView);
    }

    /**
     * One pass over all rows both unloads rows outside the visible index range and loads missing
     * rows inside it.
     */
    private void loadVisibleRows() {
        int indexMin = getMinIndexVisible();
        int indexMax = getMaxIndexVisible();

        for (int index=0; index < mRowArray.size(); index++) {
            if (index < indexMin || index > indexMax) {
                if (mRowArray.get(index) != null)
                    unloadRowAtIndex(index);
            }
            else {
                if (mRowArray.get(index) == null)
                    loadRowAtIndex(index);
            }
        }
    }

    /**
     * Cancels any pending run and posts a new one, so during steady scrolling activation happens
     * only 200 ms after the last scroll event.
     */
    private void scheduleToActivateVisibleObjects() {
        mActivateHandler.removeCallbacksAndMessages(null);
        mActivateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activateVisibleObjects();
            }
        }, 200);
    }

    /**
     * The renderer is cleared before pooling so a recycled view no longer asks this class to draw.
     */
    private void unloadRowAtIndex(int index) {
        PapyrusSbmlImageView imageView = mRowArray.get(index);
        imageView.setRenderer(null);
        mReusableViews.add(imageView);
        mScrollView.removeView(imageView);
        mRowArray.set(index, null);
    }

    private void updateContentSize() {
        mScrollView.setContentSize(mPageSize);
    }

    /**
     * The pending list is replaced with every SBML object only when there are objects; otherwise
     * it is left as it was. Later scrolls then activate those whose views are visible.
     */
    public void activateObjects() {
        if (mSbmlView.hasObjects()) {
            mObjectsToActivate.clear();
            mObjectsToActivate.addAll(mSbmlView.getObjects());
        }

        mSbmlView.activateObjects();
    }

    public boolean bounces() {
        return mScrollView.bounces();
    }

    public void deactivateObjects() {
        mSbmlView.deactivateObjects();
    }

    /**
     * 내부 캐시를 삭제합니다.
     */
    public void discardCaches() {
        mSbmlView.discardCaches();
    }

    /**
     * A StackOverflowError during drawing is swallowed and another draw pass is requested instead
     * of letting the error escape.
     */
    @Override
    public void draw(Canvas canvas) {
        try {
            super.draw(canvas);
        }
        catch (StackOverflowError exception) {
            invalidate();
        }
    }

    public ArrayList<String> enumerateGroups() {
        return mSbmlView.enumerateGroups();
    }

    public Size getContentSize() {
        return mScrollView.getContentSize();
    }

    public PapyrusSbmlView.Delegate getDelegate() {
        return mDelegate;
    }

    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    public PapyrusObject getObjectForIdentifier(String identifier) {
        return mSbmlView.getObjectForIdentifier(identifier);
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        return mSbmlView.getObjectViewsForGroup(group);
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        return mSbmlView.getObjectViewsForOwner(owner);
    }

    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }

    public ArrayList<PapyrusObject> getObjectsForGroup(String group) {
        return mSbmlView.getObjectsForGroup(group);
    }

    public ArrayList<PapyrusObject> getObjectsForOwner(String owner) {
        return mSbmlView.getObjectsForOwner(owner);
    }

    public ArrayList<PapyrusObject> getObjectsForPair(String pair) {
        return mSbmlView.getObjectsForPair(pair);
    }

    /**
     * PapyrusSbmlView와 연결된 PapyrusPage 객체를 제공합니다.
     *
     * @return PapyrusPage 객체
     */
    public PapyrusPage getPage() {
        return mSbmlView.getPage();
    }

    public ArrayList<PapyrusObject> getRandomObjectsForGroup(String group) {
        return mSbmlView.getRandomObjectsForGroup(group);
    }

    /**
     * PapyrusSbmlView에 로딩된 섹션 노드를 리턴합니다.
     *
     * @return <sbml:section> 노드
     */
    public Section getSectionNode() {
        return mSbmlView.getSectionNode();
    }

    public String getTheme() {
        return mSbmlView.getTheme();
    }

    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    @Override
    public boolean handleBackPressed() {
        return mSbmlView.handleBackPressed();
    }

    /**
     * ViewGroups skip onDraw by default; setWillNotDraw(false) is needed for the deferred
     * drawContent in onDraw to run.
     */
    @Override
    protected void initAttributes() {
        super.initAttributes();

        setWillNotDraw(false);
        mReusableViews = new ArrayList<>();
        mObjectsToActivate = new ArrayList<>();
        mRowHeight = Math.max(getBounds().height, DisplayUtils.DP2PX(100));
        mActivateHandler = new Handler();
    }

    /**
     * The scroll view fills this view, and the SBML view sits inside it with the bounds of the
     * scroll view; a delegate set earlier is passed on here.
     */
    @Override
    protected void initSubviews() {
        super.initSubviews();

        mScrollView = new BKScrollView(getContext(), getBounds());
        mScrollView.setAutoresizingMask(18);
        mScrollView.setBackgroundColor(0);
        mScrollView.setDelegate(this);
        addView(mScrollView);
        
        mSbmlView = new PapyrusSbmlView(getContext(), mScrollView.getBounds());
        mSbmlView.setAutoresizingMask(36);
        mSbmlView.setBackgroundColor(0);
        mSbmlView.setRenderer(this);
        if (mDelegate != null)
            mSbmlView.setDelegate(mDelegate);
        mScrollView.addView(mSbmlView);
    }

    public boolean isScrollEnabled() {
        return true;
    }

    public boolean isTouchInLink(MotionEvent event) {
        return mSbmlView.isTouchInLink(event);
    }

    public ArrayList<PapyrusObject> leaseObjects() {
        return mSbmlView.leaseObjects();
    }

    /**
     * drawContent runs at most once per page draw request, then the flag is cleared.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mNeedsDraw) {
            drawContent();
            mNeedsDraw = false;
        }
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * Rebuilds rows from scratch: old rows go to the pool first, then the list is sized to the
     * current page, the scroll content is resized, and only visible rows are loaded.
     */
    public void reloadData() {
        if (mRowArray != null)
            destroyRowArray();

        buildRowArray();
        updateContentSize();
        loadVisibleRows();
    }

    public void resumeObjects() {
        mSbmlView.resumeObjects();
    }

    /**
     * Each row paints its own rect of the page through the SBML view.
     */
    @Override
    public void sbmlImageViewDidRequestToDrawRect(PapyrusSbmlImageView view, Canvas canvas, Rect rect) {
        mSbmlView.drawPageForRect(canvas, rect);
    }

    /**
     * Object views are appended last, so they sit above the image rows.
     */
    @Override
    public void sbmlViewAddObjectView(PapyrusSbmlView view, PapyrusObjectView objectView) {
        mScrollView.addView(objectView, mScrollView.getChildCount());
    }

    /**
     * Applies the page background if the SBML view supplies one, then marks the rows for
     * rebuilding on the next onDraw.
     */
    @Override
    public void sbmlViewDidRequestToDrawPage(PapyrusSbmlView view) {
        if (mSbmlView.getPageBackgroundColor() != null)
            setBackground(mSbmlView.getPageBackgroundColor());

        invalidate();

        mNeedsDraw = true;
    }

    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean willDecelerate) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {

    }

    /**
     * Rows are refreshed only once reloadData has built the row list; activation is rescheduled on
     * every scroll event.
     */
    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
        if (mRowArray != null)
            loadVisibleRows();

        scheduleToActivateVisibleObjects();
    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {

    }

    @Override
    public boolean scrollsToTop() {
        return mScrollView.scrollsToTop();
    }

    public void setBounces(boolean bounce) {
        mScrollView.setBounces(bounce);
    }

    /**
     * Stores the delegate even before the SBML view exists, so initSubviews can pass it on.
     */
    public void setDelegate(PapyrusSbmlView.Delegate delegate) {
        if (mSbmlView != null)
            mSbmlView.setDelegate(delegate);

        mDelegate = delegate;
    }

    public void setScrollEnabled(boolean enabled) {

    }

    @Override
    public void setScrollsToTop(boolean scrollsToTop) {
        mScrollView.setScrollsToTop(scrollsToTop);
    }

    public void setShowsScrollIndicator(boolean show) {

    }

    public void setTheme(String theme) {
        mSbmlView.setTheme(theme);
    }

    /**
     * 백그라운드 로딩 기능 사용 여부를 설정합니다.
     *
     * @param usesBackgroundLoading 백그라운드 로딩 기능 사용 여부
     */
    public void setUsesBackgroundLoading(boolean usesBackgroundLoading) {
        mSbmlView.setUsesBackgroundLoading(usesBackgroundLoading);
    }

    public boolean showsSrollIndicator() {
        return false;
    }

    public void suspendObjects() {
        mSbmlView.suspendObjects();
    }

    public void updateObjects() {
        mSbmlView.updateObjects();
    }

    /**
     * 백그라운드 로딩 기능 사용 여부를 리턴합니다.
     *
     * @return 백그라운드 로딩 기능 사용 여부
     */
    public boolean usesBackgroundLoading() {
        return mSbmlView.usesBackgroundLoading();
    }

    public boolean validateFormDataForIdentifier(String identifier) {
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }
}
