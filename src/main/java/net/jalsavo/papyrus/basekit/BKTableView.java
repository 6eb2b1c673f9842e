/*
 * Lays out sections of header views and row cells down a vertical scroll view, asking the
 * DataSource for counts and views and the Delegate for heights. reloadData runs the full sequence:
 * reset the scroll offset, tear down views from any earlier build, fill null placeholders per row,
 * cache every height and their total, size the scroll content, then create views only for headers
 * and rows that intersect the visible window. Scroll callbacks rerun that visible pass and forward
 * the event to the Delegate; insert and delete edit the placeholder lists and rerun the height and
 * layout passes. A single-finger press picks a loaded cell, and a single tap reports its index
 * path.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKTableView extends BKView implements BKScrollView.Delegate {
    public static class IndexPath {
        public int section;
        public int row;

        public IndexPath(int section, int row) {
            this.section = section;
            this.row = row;
        }
    }

    public interface DataSource {
        View tableViewGetViewForHeaderInSection(BKTableView sender, int section);
        View tableViewGetCellForRowAtIndexPath(BKTableView sender, IndexPath indexPath);
        int getNumberOfSectionsInTableView(BKTableView sender);
        int tableViewGetNumberOfRowsInSection(BKTableView sender, int section);
    }

    public interface Delegate extends BKScrollView.Delegate {
        float tableViewGetHeightForHeaderInSection(BKTableView sender, int section);
        float tableViewGetHeightForRowAtIndexPath(BKTableView sender, IndexPath indexPath);
        void tableViewDidSelectRowAtIndexPath(BKTableView sender, IndexPath indexPath);
    }

    private DataSource mDataSource;
    private Delegate mDelegate;
    private View mReusableCell;
    protected BKScrollView mScrollView;
    /**
     * Loaded cell under the finger from touchesBegan; touchesEnded or touchesCancelled clears it.
     */
    protected View mTouchedCell;

    /**
     * Header view per section index, or null while the header is off screen or the data source
     * gave none.
     */
    protected ArrayList<View> mSections;
    /**
     * Row views per section, null for any row not currently loaded; each list's size tracks the
     * matching entry in mNumbersOfCells.
     */
    protected ArrayList<ArrayList<View>> mCellsArrays; // 각 섹션의 셀들 Array
    /**
     * Rebuilt from the Delegate on each recalc; a zero height keeps the row out of layout.
     */
    protected ArrayList<ArrayList<Float>> mCellsHeights; // 각 섹션의 셀들의 높이 Array
    protected int mNumberOfSections;
    /**
     * Sum of every header and row height, e.g. one section with header 20 and rows 44 and 44 gives
     * 108.
     */
    protected float mContentHeight; // 콘텐츠의 높이 (파라미터 미리 캐싱하기 위함)
    /**
     * Row count per section, adjusted by insert and delete instead of asking the data source
     * again.
     */
    protected ArrayList<Integer> mNumbersOfCells;
    /**
     * Header height per section; zero means the header gets no frame and is never loaded.
     */
    protected ArrayList<Float> mSectionHeights;

    public BKTableView(Context context) {
        super(context);
    }

    public BKTableView(Context context, Rect frame) {
        super(context);
        BKView.setFrame(this, frame);
    }

    public BKTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKTableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void initSubviews() {
        super.initSubviews();

        // The table becomes the scroll view's delegate, so scrolling drives
        // loadVisibleSectionAndCells through scrollViewDidScroll.
        mScrollView = new BKScrollView(getContext(), getBounds());
        mScrollView.setAutoresizingMask(18);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        mScrollView.setDelegate(this);
        addView(mScrollView);
    }

    public void release() {
        super.release();

        // Detaching the delegate stops the scroll view from calling back into this released table.
        mScrollView.setDelegate(null);
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public int getNumberOfSections() {
        // Asks the data source on each call rather than reading the cached mNumberOfSections.
        return mDataSource.getNumberOfSectionsInTableView(this);
    }

    public int getNumberOfRowsInSection(int section) {
        return mDataSource.tableViewGetNumberOfRowsInSection(this, section);
    }

    public View getCellForRowAtIndexPath(IndexPath indexPath) {
        // Yields null both for a row whose view is not loaded and for a section past the built
        // list.
        if (mCellsArrays.size() > indexPath.section) {
            ArrayList<View> cellsArray = mCellsArrays.get(indexPath.section);
            if (cellsArray != null) {
                return cellsArray.get(indexPath.row);
            }
        }
        return null;
    }

    public ArrayList<View> getVisibleCells() {
        return null;
    }

    public IndexPath getIndexPathForCell(View cell) {
        // Linear search by reference over loaded views only; a cell that scrolling has unloaded is
        // no longer found and gives null.
        for (int section = 0; section < mCellsArrays.size(); section++) {
            ArrayList<View> cellsOfSection = mCellsArrays.get(section);
            for (int row = 0; row < cellsOfSection.size(); row++) {
                View cellInIndexPath = cellsOfSection.get(row);
                if (cellInIndexPath == cell) {
                    return new IndexPath(section, row);
                }
            }
        }
        return null;
    }

    public IndexPath getIndexPathForCellAtPoint(Point point) {
        // Converts the point to scroll-content coordinates by adding the content offset, e.g. (10,
        // 30) with offset (0, 200) tests (10, 230); unloaded rows are null and skipped, so only
        // on-screen cells can match.
        float contentPointX = mScrollView.getContentOffset().x + point.x;
        float contentPointY = mScrollView.getContentOffset().y + point.y;
        Point contentPoint = new Point(contentPointX, contentPointY);

        for (int section = 0; section < mCellsArrays.size(); section++) {
            ArrayList<View> cellsOfSection = mCellsArrays.get(section);

            for (int row = 0; row < cellsOfSection.size(); row++) {
                View cell = cellsOfSection.get(row);
                if (cell != null ) {
                    Rect cellFrame = BKView.getFrame(cell);
                    if (cellFrame.contains(contentPoint)) {
                        return new IndexPath(section, row);
                    }
                }
            }
        }

        return null;
    }

    public boolean isEditing() {
        return false;
    }

    public void setEditing(boolean editing) {

    }

    public void insertRowsAtIndexPaths(ArrayList<IndexPath> indexPaths) {
        // Sorts the caller's list in place by section, then row, so each insert lands at its final
        // position: inserting rows 1 and 3 into [a,b,c] gives [a,_,b,_,c].
        Collections.sort(indexPaths, new Comparator<IndexPath>() {
            @Override
            public int compare(IndexPath indexPath1, IndexPath indexPath2) {
                if (indexPath1.section < indexPath2.section) {
                    return -1;
                } else if (indexPath1.section > indexPath2.section) {
                    return 1;
                }
                else {
                    if (indexPath1.row < indexPath2.row) {
                        return -1;
                    } else if (indexPath1.row > indexPath2.row) {
                        return 1;
                    }
                    else {
                        return 0;
                    }
                }
            }
        });

        for (IndexPath indexPath : indexPaths) {
            // New rows start as null placeholders; the raised count makes recalc ask the Delegate
            // for their heights.
            mCellsArrays.get(indexPath.section).add(indexPath.row, null);
            mNumbersOfCells.set(indexPath.section, mNumbersOfCells.get(indexPath.section) + 1);
        }

        // Reruns heights, content size and the visible pass so a new placeholder that lands on
        // screen gets a view from the data source.
        recalcSectionAndCellsRect();
        updateContentSize();
        loadVisibleSectionAndCells();
        appearVisibleSectionAndCells();
    }

    public void deleteRowsAtIndexPaths(ArrayList<IndexPath> indexPaths) {
        Collections.sort(indexPaths, new Comparator<IndexPath>() {
            @Override
            public int compare(IndexPath indexPath1, IndexPath indexPath2) {
                if (indexPath1.section < indexPath2.section) {
                    return -1;
                } else if (indexPath1.section > indexPath2.section) {
                    return 1;
                }
                else {
                    if (indexPath1.row < indexPath2.row) {
                        return -1;
                    } else if (indexPath1.row > indexPath2.row) {
                        return 1;
                    }
                    else {
                        return 0;
                    }
                }
            }
        });

        // Walking from the highest index path down keeps lower indices valid, e.g. deleting rows 1
        // and 3 of [a,b,c,d] removes d, then b, leaving [a,c].
        for (int i = indexPaths.size() - 1; i >= 0; i--) {
            IndexPath indexPath = indexPaths.get(i);
            // A loaded view is released and detached before its slot leaves the list.
            unloadCellForIndexPath(indexPath);
            mCellsArrays.get(indexPath.section).remove(indexPath.row);
            mNumbersOfCells.set(indexPath.section, mNumbersOfCells.get(indexPath.section) - 1);
        }

        recalcSectionAndCellsRect();
        updateContentSize();
        loadVisibleSectionAndCells();
        appearVisibleSectionAndCells();
    }

    public Point getContentOffset() {
        return mScrollView.getContentOffset();
    }

    public void setContentOffset(Point contentOffset) {
        mScrollView.setContentOffset(contentOffset);
    }

    public void scrollToRowAtIndexPath(IndexPath indexPath, boolean animated) {
    }

    public void selectRowAtIndexPath(IndexPath indexPath, boolean animated) {
    }

    public void deselectRowAtIndexPath(IndexPath indexPath, boolean animated) {
    }

    public View dequeueReusableCellWithIdentifier(String identifier) {
        // Only a BKTableViewCell whose reuse identifier equals the given one is returned; any
        // other case gives null.
        if (mReusableCell instanceof BKTableViewCell) {
            BKTableViewCell reusableTableViewCell = (BKTableViewCell) mReusableCell;
            if (identifier.equals(reusableTableViewCell.getReuseIdentifier())) {
                return reusableTableViewCell;
            }
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////
    // protected
    //////////////////////////////////////////////////////////////////

    protected void buildSectionAndCells() {
        // Sizes every per-section list from the data source and fills it with nulls, so later
        // set(index, view) calls have a slot to write; no views are created here.
        mNumberOfSections = mDataSource.getNumberOfSectionsInTableView(this);
        mSections = new ArrayList<View>(mNumberOfSections);
        mCellsArrays = new ArrayList<ArrayList<View>>(mNumberOfSections);
        mNumbersOfCells = new ArrayList<Integer>(mNumberOfSections);

        for (int section = 0; section < mNumberOfSections; section++) {
            int numberOfCells = mDataSource.tableViewGetNumberOfRowsInSection(this, section);
            mNumbersOfCells.add(numberOfCells);
            ArrayList<View> cellsOfSection = new ArrayList<View>(numberOfCells);

            for (int row = 0; row < numberOfCells; row++) {
                cellsOfSection.add(null);
            }
            mSections.add(null);
            mCellsArrays.add(cellsOfSection);
        }
    }

    //
    // 화면에 보이는 header/cell은 스크롤뷰에 추가하고, 보이지 않게 된 것은 제거한다.
    //
    private void loadVisibleSectionAndCells() {
        // Visible window in content coordinates, with the scroll offset as origin and this view's
        // size.
        Rect screenFrame = new Rect(getContentOffset().x,
                getContentOffset().y,
                getBounds().width,
                getBounds().height);
        float sectionWidth = getBounds().width;
        // Running y down the content, with each header stacked above its rows, e.g. header 20 then
        // rows of 44 place row 0 at y 20 and row 1 at y 64.
        float headerY = 0.f;

        for (int section = 0; section < mNumberOfSections; section++) {
            float sectionHeight = mSectionHeights.get(section);
            View sectionView = mSections.get(section);
            // A zero-height header gets no frame, so it is neither loaded nor unloaded.
            if (sectionHeight != 0) {
                Rect sectionFrame = new Rect(0.f, headerY, sectionWidth, sectionHeight);
                headerY += sectionHeight;
                // On screen, the header is created once; after that the existing view is only
                // moved to the recomputed frame.
                if (sectionFrame.intersects(screenFrame)) {
                    if (sectionView == null) {
                        loadHeaderForSection(section, sectionFrame);
                    } else {
                        BKView.setFrame(sectionView, sectionFrame);
                    }
                } else {
                    if (sectionView != null) {
                        unloadHeaderForSection(section);
                    }
                }
            }

            int numberOfCells = mNumbersOfCells.get(section);
            ArrayList<Float> cellHeights = mCellsHeights.get(section);
            ArrayList<View> cellViews = mCellsArrays.get(section);
            for (int row = 0; row < numberOfCells; row++) {
                float cellHeight = cellHeights.get(row);
                View cellView = cellViews.get(row);
                // Zero-height rows are skipped without advancing y, so they take no space and
                // never load.
                if (cellHeight == 0) {
                    continue;
                }
                Rect cellFrame = new Rect(0.f, headerY, sectionWidth, cellHeight);
                headerY += cellHeight;
                // Rows leaving the window are released and their slot is reset to null, so only
                // rows that intersect it hold views.
                if (cellFrame.intersects(screenFrame)) {
                    if (cellView == null) {
                        loadCellForIndexPath(new IndexPath(section, row), cellFrame);
                    } else {
                        BKView.setFrame(cellView, cellFrame);
                    }
                } else {
                    if (cellView != null) {
                        unloadCellForIndexPath(new IndexPath(section, row));
                    }
                }
            }
        }
    }

    private void appearVisibleSectionAndCells() {

    }

    private void recalcSectionAndCellsRect() {
        // Rebuilds both height caches and the total from scratch using mNumbersOfCells, so counts
        // changed by insert or delete are picked up; mDelegate must be set before this runs.
        mSectionHeights = new ArrayList<Float>(mNumberOfSections);
        mCellsHeights = new ArrayList<ArrayList<Float>>(mNumberOfSections);
        mContentHeight = 0;

        for (int section = 0; section < mNumberOfSections; section++) {
            float headerHeight = mDelegate.tableViewGetHeightForHeaderInSection(this, section);
            mContentHeight += headerHeight;
            mSectionHeights.add(headerHeight);

            ArrayList<Float> cellHeights = new ArrayList<Float>();
            int numberOfCells = mNumbersOfCells.get(section);
            for (int row = 0; row < numberOfCells; row++) {
                IndexPath indexPath = new IndexPath(section, row);
                float cellHeight = mDelegate.tableViewGetHeightForRowAtIndexPath(this, indexPath);
                mContentHeight += cellHeight;
                cellHeights.add(cellHeight);
            }

            mCellsHeights.add(cellHeights);
        }
    }

    /**
     * Releases each loaded BKViewBase header and cell and removes it from the scroll view, then
     * drops both lists for buildSectionAndCells to recreate.
     */
    protected void destroySectionAndCells() {
        for (View sectionView : mSections) {
            if (sectionView != null) {
                if (sectionView instanceof BKViewBase) {
                    ((BKViewBase) sectionView).release();
                }
                mScrollView.removeView(sectionView);
            }
        }
        for (ArrayList<View> cellViewArray : mCellsArrays) {
            for (View cellView : cellViewArray) {
                if (cellView != null) {
                    if (cellView instanceof BKViewBase) {
                        ((BKViewBase) cellView).release();
                    }
                    mScrollView.removeView(cellView);
                }
            }
        }
        mSections = null;
        mCellsArrays = null;
    }

    public void reloadData() {
        // 스크롤을 리셋한다.
        mScrollView.setContentOffset(new Point(0, 0));

        // mCellsArrays is null before the first build, so teardown runs only when a build has
        // happened.
        if (mCellsArrays != null) {
            destroySectionAndCells();
        }

        buildSectionAndCells();

        recalcSectionAndCellsRect();
        updateContentSize();

        loadVisibleSectionAndCells();

        appearVisibleSectionAndCells();
    }

    private void loadHeaderForSection(int section, Rect sectionFrame) {
        // A null header leaves the slot null, so the next visible pass asks the data source again.
        View headerView = mDataSource.tableViewGetViewForHeaderInSection(this, section);
        if (headerView != null) {
            BKView.setFrame(headerView, sectionFrame);
            mScrollView.addView(headerView);
            mSections.set(section, headerView);
        }
    }

    private void unloadHeaderForSection(int section) {
        View headerView = mSections.get(section);
        if (headerView != null) {
            if (headerView instanceof BKViewBase) {
                ((BKViewBase) headerView).release();
            }
            mScrollView.removeView(headerView);
            mSections.set(section, null);
        }
    }

    private void loadCellForIndexPath(IndexPath indexPath, Rect frame) {
        // Storing the returned view at its row lets later passes move it instead of asking for it
        // again; a null view leaves the slot empty.
        View cellView = mDataSource.tableViewGetCellForRowAtIndexPath(this, indexPath);

        if (cellView != null) {
            BKView.setFrame(cellView, frame);
            mScrollView.addView(cellView);
            mCellsArrays.get(indexPath.section).set(indexPath.row, cellView);
        }
    }

    private void unloadCellForIndexPath(IndexPath indexPath) {
        // Does nothing when the row holds no view; otherwise a BKViewBase is released before
        // removal and the slot is set back to null.
        ArrayList<View> cellsOfSection = mCellsArrays.get(indexPath.section);
        if (cellsOfSection != null) {
            View cellView = cellsOfSection.get(indexPath.row);
            if (cellView != null) {
                if (cellView instanceof BKViewBase) {
                    ((BKViewBase) cellView).release();
                }
                mScrollView.removeView(cellView);
                cellsOfSection.set(indexPath.row, null);
            }
        }
    }

    public void updateContentSize() {
        // Width follows the current bounds and height comes from the cache, so this must follow
        // recalcSectionAndCellsRect.
        mScrollView.setContentSize(new Size(getBounds().width, mContentHeight));
    }

    //////////////////////////////////////////////////////////////////
    // BKScrollViewDelegate
    //////////////////////////////////////////////////////////////////

    public View getViewForZoomingInScrollView(BKScrollViewBase sender) {
        return null;
    }

    public void scrollViewWillBeginDragging(BKScrollViewBase sender) {
        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDragging(sender);
        }
    }

    public void scrollViewDidScroll(BKScrollViewBase sender) {
        // Each scroll step loads rows that came into view and releases those that left, before the
        // Delegate hears of it.
        loadVisibleSectionAndCells();
        appearVisibleSectionAndCells();

        if (mDelegate != null) {
            mDelegate.scrollViewDidScroll(sender);
        }
    }

    public void scrollViewDidEndDragging(BKScrollViewBase sender, boolean decelerate) {
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndDragging(sender, decelerate);
        }
    }

    public void scrollViewWillBeginDeceleration(BKScrollViewBase sender) {
        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDeceleration(sender);
        }
    }

    public void scrollViewDidEndDecelerating(BKScrollViewBase sender) {
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndDecelerating(sender);
        }
    }

    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase sender) {
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndScrollingAnimation(sender);
        }
    }

    public void scrollViewWillBeginZooming(BKScrollViewBase sender, View view) {
    }

    public void scrollViewDidZoom(BKScrollViewBase sender) {
    }

    public void scrollViewDidEndZooming(BKScrollViewBase sender, View view, float scale) {
    }

    //////////////////////////////////////////////////////////////////
    // Touch
    //////////////////////////////////////////////////////////////////

    @Override
    public void touchesBegan(MotionEvent event) {
        // A press with more than one pointer never picks a cell.
        if (event.getPointerCount() == 1) {
            Point touchLocationInView = BKView.getLocationInView(event, this);
            IndexPath touchedIndexPath = getIndexPathForCellAtPoint(touchLocationInView);
            if (touchedIndexPath != null) {
                // Keeps the view itself rather than its index path; touchesEnded finds the
                // position again through getIndexPathForCell.
                mTouchedCell = getCellForRowAtIndexPath(touchedIndexPath);
            }
        }
    }

    @Override
    public void touchesMoved(MotionEvent event) {

    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap plays the click and reports a selection; any other kind of release
        // still clears the touched cell.
        if (mTouchedCell != null) {
            if (isSingleTapUp(event)) {
                IndexPath touchedIndexPath = getIndexPathForCell(mTouchedCell);
                playClickSound();
                if (mDelegate != null) {
                    mDelegate.tableViewDidSelectRowAtIndexPath(this, touchedIndexPath);
                }
            }
            mTouchedCell = null;
        }
    }

    @Override
    public void touchesCancelled(MotionEvent event) {
        if (mTouchedCell != null) {
            mTouchedCell = null;
        }
    }
}
