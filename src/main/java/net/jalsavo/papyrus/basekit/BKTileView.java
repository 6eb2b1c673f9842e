/*
 * Lays out a scrolling grid of tiles inside a BKScrollView. It asks a DataSource for the tile
 * count, for each cell view and for optional header, footer and hidden header and footer views,
 * and it reports load, display, unload, tap and long-press events to a Delegate. One axis has a
 * fixed count and the other grows: columns > 0 with rows 0 scroll vertically, and rows > 0 with
 * columns 0 scroll horizontally. mCellArray and mDividerArray keep one slot per tile or divider,
 * null until loaded, and each scroll or layout pass loads the slots in the visible range and
 * unloads the rest. reloadData builds these arrays from the data source, and the insert, delete
 * and update methods edit them and rerun the same layout steps.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Acts as its own scroll view's delegate, so scroll callbacks can reload tiles before they are
 * forwarded to mDelegate.
 */
public class BKTileView extends BKView implements BKScrollView.Delegate {
    /**
     * Supplies content: the tile count, read once per reloadData; a cell view per flat tile index,
     * requested on demand; and the four edge views, any of which may be null to leave that view
     * out.
     */
    public static interface DataSource {
        public View tileViewGetCellForTileAtIndex(BKTileView tileView, int index);
        public int getNumberOfTilesInTileView(BKTileView tileView);
        public View getViewForHeaderInTileView(BKTileView tileView);
        public View getViewForFooterInTileView(BKTileView tileView);
        public View getHiddenViewForHeaderInTileView(BKTileView tileView);
        public View getHiddenViewForFooterInTileView(BKTileView tileView);
    }

    /**
     * Receives the scroll callbacks forwarded by this view plus per-tile lifecycle events, all
     * identified by row and column rather than flat index. tileViewCanDisplayCellAtIndexPath gates
     * when a loaded cell is announced as displayed.
     */
    public static interface Delegate extends BKScrollView.Delegate {
        public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, IndexPath indexPath);
        public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, IndexPath indexPath);
        public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, IndexPath indexPath);
        public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, IndexPath indexPath);
        public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, IndexPath indexPath);
        public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, IndexPath indexPath);
    }

    /**
     * Row and column of a tile. It is mutable and declares no equals, so compare its fields rather
     * than its instances.
     */
    public static class IndexPath {
        public int row;
        public int column;

        public IndexPath(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /**
     * One slot per tile in flat index order, holding the cell's view while loaded and null
     * otherwise; insert and delete keep its size equal to the tile count.
     */
    protected ArrayList<View> mCellArray;
    /**
     * Loaded cells not yet announced through tileViewWillDisplayCellAtIndexPath;
     * appearVisibleTiles drains it and unloadTileForRowAndColumn drops a cell from it.
     */
    protected ArrayList<View> mCellsToAppear;
    protected BKScrollView mScrollView;
    /**
     * Size of the tile grid including margins but excluding header and footer; updateContentSize
     * adds those on the growing axis.
     */
    protected Size mContentSize;
    /**
     * Tile size as requested through setTileSize; a zero width or height here means fill the
     * bounds, and recalcTileSize resolves it into mTileSize.
     */
    protected Size mOriginTileSize;

    /**
     * One slot per divider, null until loaded; loadVisibleDividers creates views only when a
     * divider image is set.
     */
    protected ArrayList<View> mDividerArray;
    /**
     * Each new divider goes to list index 0 and to child index 0 of the scroll view, so the list's
     * last element is the divider highest in child order; cells are inserted just above it so they
     * stay over every divider.
     */
    protected ArrayList<View> mVisibleDividers;

    private View mFooterView;
    /**
     * Placed right where the tile content ends, before the footer spacing, unlike the regular
     * footer which sits after that spacing.
     */
    private View mHiddenFooterView;

    private View mHeaderView;
    /**
     * Placed at a negative origin just outside the content's leading edge, so only overscroll
     * reveals it.
     */
    private View mHiddenHeaderView;

    private DataSource mDataSource;

    /**
     * Inset around the tile grid; it is counted in mContentSize and in every tile position and hit
     * test.
     */
    private Side mMargin;
    /**
     * Effective tile size after auto sizing; all frames, hit testing and visible-range arithmetic
     * use this value rather than mOriginTileSize.
     */
    private Size mTileSize;
    private Drawable mDividerImage;
    private Size mDividerSize;
    /**
     * Gap between adjacent tiles on both axes; it is placed only between tiles, never before the
     * first or after the last.
     */
    private float mTileSpacing;
    private boolean mEditing;
    /**
     * When true, loadVisibleTiles loads every tile instead of only those in the visible range.
     */
    private boolean mEagerLoading;
    private float mHeaderSpacing;
    private float mFooterSpacing;
    /**
     * Aligns divider images within their row or column and across the scroll axis; see
     * getDividerFrameAtIndex.
     */
    private BKGeometry.BKGravity mDividerGravity;
    private boolean mHeaderFloating;
    private boolean mFooterFloating;
    /**
     * When true, tiles and dividers that leave the visible range stay loaded; unloadOffscreenTiles
     * clears it for one pass.
     */
    private boolean mKeepsOffscreenTiles;

    /**
     * A count of 0 marks the growing axis. The pair also decides flat index order in
     * getTileIndexForRowAndColumn and which axis gets header and footer extents.
     */
    private int mNumberOfRows;
    private int mNumberOfColumns;
    private long mCellAnimationDelay;

    /**
     * True from the start of a user drag until deceleration or a scroll animation ends.
     */
    private boolean mScrolling;
    /**
     * When false, a tile keeps its own width and height and only its origin follows the grid.
     */
    private boolean mAutoresizesCells;

    private Delegate mDelegate;

    /**
     * Cell under the single finger at touchesBegan; touchesEnded reports it as selected only if it
     * is still set and the gesture is a single tap.
     */
    protected View mTouchedCell;

    public BKTileView(Context context) {
        super(context);
    }

    public BKTileView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKTileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // 인스턴스 메소드 - public

    public void setContentOffset(Point contentOffset) {
        mScrollView.setContentOffset(contentOffset);
    }

    public void setContentOffset(Point contentOffset, boolean animated) {
        mScrollView.setContentOffset(contentOffset, animated);
    }

    public boolean alwaysBounceHorizontal() {
        return mScrollView.alwaysBounceHorizontal();
    }

    public boolean alwaysBounceVertical() {
        return mScrollView.alwaysBounceVertical();
    }

    public boolean bounces() {
        return mScrollView.bounces();
    }

    /**
     * Removes the cell view if loaded and drops its slot, then reruns the layout pipeline: grow
     * divider slots, recompute content size, move loaded tiles to their new frames, reposition
     * footers, and load or unload by visibility.
     */
    public void deleteTileAtIndex(int index, boolean animated) {
        View cell = mCellArray.get(index);
        if (cell != null) {
            mScrollView.removeView(cell);
        }

        // Removing the slot before relayout is what shifts every later tile back to the previous
        // grid position.
        mCellArray.remove(index);

        // Divider slots are only ever added here, so the divider array may keep more slots than
        // the new tile count needs.
        resizeDividerArray();
        recalcContentSize();
        updateContentSize();
        layoutTilesAnimated(animated);
        layoutFooterView();
        layoutHiddenFooterView();
        loadVisibleDividers();
        loadVisibleTiles();
        appearVisibleTiles();
    }

    /**
     * The loop reads each view by its index before any slot is removed, and only then are all the
     * slots removed together; the same relayout pipeline as deleteTileAtIndex follows.
     */
    public void deleteTilesAtIndexes(IndexSet ixs, boolean animated) {
        for (Integer index : ixs) {
            View cell = mCellArray.get(index);
            if (cell != null) {
                mScrollView.removeView(cell);
            }
        }

        BKArrayList.removeObjectsAtIndexes(mCellArray, ixs);

        resizeDividerArray();
        recalcContentSize();
        updateContentSize();
        layoutTilesAnimated(animated);
        layoutFooterView();
        layoutHiddenFooterView();
        loadVisibleDividers();
        loadVisibleTiles();
        appearVisibleTiles();
    }

    /**
     * Registered by its name string in initLongPressRecognizer, so renaming it means updating that
     * string too. It acts once per press, at the Begin state, and ignores presses that land in a
     * gap or past the last tile.
     */
    public void didLongPressWithGestureRecognizer(GestureRecognizer recognizer) {
        if (recognizer.getState() == GestureRecognizer.State.Begin) {
            Point location = recognizer.getLocationInView(this);
            IndexPath indexPath = getIndexPathForTileAtPoint(location);
            if (indexPath != null) {
                if (mDelegate != null) {
                    mDelegate.tileViewDidLongPressCellAtIndexPath(this, indexPath);
                }
            }
        }
    }

    public long getCellAnimationDelay() {
        return mCellAnimationDelay;
    }

    /**
     * Returns null both for an index past the end and for a tile whose slot is not loaded.
     */
    public View getCellForTileAtIndexPath(IndexPath indexPath) {
        int index = getTileIndexForRowAndColumn(indexPath.row, indexPath.column);

        if (index < BKArrayList.safeArray(mCellArray).size()) {
            return mCellArray.get(index);
        }

        return null;
    }

    public Point getContentOffset() {
        return mScrollView.getContentOffset();
    }

    public Size getContentSize() {
        return mScrollView.getContentSize();
    }

    /**
     * A page is the view's bounds along the scrolling axis, with vertical checked first, and a
     * partly passed page rounds up. E.g. height 500 and offset 1200 gives 1200/500 = 2, and 1200 >
     * 1000 bumps it to 3, while offset 1000 stays at 2. Returns 0 when content fits on both axes
     * or the bounds are zero.
     */
    public int getCurrentPage() {
        if (mScrollView.getContentSize().height > getBounds().height && getBounds().height > 0) {
            int currentPage = (int)(mScrollView.getContentOffset().y / getBounds().height);
            if (mScrollView.getContentOffset().y > currentPage * getBounds().height) {
                currentPage++;
            }
            return currentPage;
        } else if (mScrollView.getContentSize().width > getBounds().width && getBounds().width > 0) {
            int currentPage =  (int)(mScrollView.getContentOffset().x / getBounds().width);
            if (mScrollView.getContentOffset().x > currentPage * getBounds().width) {
                currentPage++;
            }
            return currentPage;
        }

        return 0;
    }

    public BKGeometry.BKGravity getDividerGravity() {
        return mDividerGravity;
    }

    public Drawable getDividerImage() {
        return mDividerImage;
    }

    public Size getDividerSize() {
        return mDividerSize;
    }

    public float getFooterSpacing() {
        return mFooterSpacing;
    }

    public View getFooterView() {
        return mFooterView;
    }

    public float getHeaderSpacing() {
        return mHeaderSpacing;
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public int getIndexForTileAtIndexPath(IndexPath indexPath) {
        return getTileIndexForRowAndColumn(indexPath.row, indexPath.column);
    }

    /**
     * Linear search of mCellArray; returns null for a view that is not in any slot, including a
     * cell already unloaded.
     */
    public IndexPath getIndexPathForCell(View cell) {
        int index = mCellArray.indexOf(cell);
        if (index >= 0) {
            return getIndexPathForTileAtIndex(index);
        } else {
            return null;
        }
    }

    /**
     * Inverse of getTileIndexForRowAndColumn. With 3 columns, index 7 gives row 2 and column 1;
     * with columns 0 and 2 rows, index 7 gives row 1 and column 3.
     */
    public IndexPath getIndexPathForTileAtIndex(int index) {
        int row;
        int column;

        if (mNumberOfColumns > 0) {
            column = index % mNumberOfColumns;
            row = index / mNumberOfColumns;
        } else {
            row = index % mNumberOfRows;
            column = index / mNumberOfRows;
        }

        return new IndexPath(row, column);
    }

    /**
     * Converts a point in this view to content coordinates by adding the scroll offset, then
     * subtracts the margin and, on the growing axis only, the header extent. It divides by the
     * tile pitch and returns null for a point in the spacing after a tile, before the grid or past
     * the last tile.
     */
    public IndexPath getIndexPathForTileAtPoint(net.jalsavo.papyrus.sbml.Point location) {
        // row를 구한다.
        float posY = mScrollView.getContentOffset().y + location.y - mMargin.top;
        if (mNumberOfRows == 0) {
            posY -= getHeaderHeight();
        }

        if (posY < 0) {
            return null;
        }

        // Example: tile height 100, spacing 10 and posY 215 give row 1; since 215 exceeds
        // 1*110+100 = 210, the point lies in the gap and is rejected.
        int row = (int)(posY / (mTileSize.height + mTileSpacing));

        if (posY > row * (mTileSize.height + mTileSpacing) + mTileSize.height) {
            return null;
        }

        // column을 구한다.
        float posX = mScrollView.getContentOffset().x + location.x - mMargin.left;
        if (mNumberOfColumns == 0) {
            posX -= getHeaderWidth();
        }

        // Same pitch arithmetic as for rows: posX 105 with tile width 100 and spacing 10 gives
        // column 0, and 105 > 100 rejects it as gap.
        int column = (int)(posX / (mTileSize.width + mTileSpacing));

        if (posX < 0) {
            return null;
        }

        if (posX > column * (mTileSize.width + mTileSpacing) + mTileSize.width) {
            return null;
        }

        // A position in the incomplete last row or column maps past the tile count and returns
        // null.
        int index = getTileIndexForRowAndColumn(row, column);
        if (index >= BKArrayList.safeArray(mCellArray).size()) {
            return null;
        }

        return new IndexPath(row, column);
    }

    public Side getMargin() {
        return mMargin;
    }

    public int getNumberOfColumns() {
        return mNumberOfColumns;
    }

    /**
     * Rounds the content-to-bounds ratio to the nearest integer: content height 1240 over bounds
     * 500 is 2.48, plus 0.5 truncates to 2, while 1260 gives 3. Returns 0 when the content fits.
     */
    public int getNumberOfPages() {
        if (mScrollView.getContentSize().height > getBounds().height && getBounds().height > 0) {
            return (int)(mScrollView.getContentSize().height / getBounds().height + 0.5F);
        } else if (mScrollView.getContentSize().width > getBounds().width && getBounds().width > 0) {
            return (int)(mScrollView.getContentSize().width / getBounds().width + 0.5F);
        }

        return 0;
    }

    public int getNumberOfRows() {
        return mNumberOfRows;
    }

    public int getNumberOfTiles() {
        return mCellArray != null ? mCellArray.size() : 0;
    }

    /**
     * Only an axis with a fixed count is sized to hold its tiles plus margins; an axis with count
     * 0 keeps the current bounds. E.g. 3 columns of width 100, spacing 10 and margins 8 per side
     * give 300 + 20 + 16 = 336.
     */
    @Override
    public net.jalsavo.papyrus.sbml.Size getSizeThatFits() {
        float width = getBounds().width;
        float height = getBounds().height;

        if (mNumberOfColumns > 0) {
            width = mTileSize.width * mNumberOfColumns + mTileSpacing * (mNumberOfColumns - 1) + mMargin.left + mMargin.right;
        }

        if (mNumberOfRows > 0) {
            height = mTileSize.height * mNumberOfRows + mTileSpacing * (mNumberOfRows - 1) + mMargin.top + mMargin.bottom;
        }

        return new net.jalsavo.papyrus.sbml.Size(width, height);
    }

    public Size getTileSize() {
        return mTileSize;
    }

    public float getTileSpcaing() {
        return mTileSpacing;
    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    /**
     * Returns a new list of every loaded cell. With keepsOffscreenTiles or eager loading, it can
     * include cells outside the viewport.
     */
    public ArrayList<View> getVisibleCells() {
        ArrayList<View> cells = new ArrayList<View>();
        for (View cell : BKArrayList.safeArray(mCellArray)) {
            if (cell != null) {
                cells.add(cell);
            }
        }

        return cells;
    }

    /**
     * Adds an empty slot so later tiles shift up one index; the following loadVisibleTiles asks
     * the data source for the new tile by its flat index if it lands in view.
     */
    public void insertTileAtIndex(int index, boolean animated) {
        mCellArray.add(index, null);

        resizeDividerArray();
        recalcContentSize();
        updateContentSize();
        layoutTilesAnimated(animated);
        layoutFooterView();
        layoutHiddenFooterView();
        loadVisibleDividers();
        loadVisibleTiles();
        appearVisibleTiles();
    }

    /**
     * Each insert applies to the list as already grown by the previous ones, so in ascending order
     * the indexes name positions after insertion.
     */
    public void insertTilesAtIndexes(IndexSet ixs, boolean animated) {
        for (Integer index : ixs) {
            mCellArray.add(index.intValue(), null);
        }

        resizeDividerArray();
        recalcContentSize();
        updateContentSize();
        layoutTilesAnimated(animated);
        layoutFooterView();
        layoutHiddenFooterView();
        loadVisibleDividers();
        loadVisibleTiles();
        appearVisibleTiles();
    }

    public boolean isCellVisible(View cell) {
        return mScrollView.isSubviewVisible(cell);
    }

    public boolean isEagerLoading() {
        return mEagerLoading;
    }

    public boolean isEditing() {
        return mEditing;
    }

    public boolean isFooterFloating() {
        return mFooterFloating;
    }

    public boolean isFooterViewVisible() {
        return mScrollView.isSubviewVisible(mFooterView);
    }

    public boolean isHeaderFloating() {
        return mHeaderFloating;
    }

    public boolean isHeaderViewVisible() {
        return mScrollView.isSubviewVisible(mHeaderView);
    }

    public boolean isPagingEnabled() {
        return mScrollView.isPagingEnabled();
    }

    public boolean isScrollEnabled() {
        return mScrollView.isScrollEnabled();
    }

    public boolean isScrolling() {
        return mScrolling;
    }

    public boolean keepsOffScreenTiles() {
        return mKeepsOffscreenTiles;
    }

    /**
     * Scrolls to a bounds-sized rectangle starting at index times the page extent on the scrolling
     * axis, keeping the other axis's offset. E.g. page 2 with height 500 targets y 1000. It does
     * nothing when the content fits.
     */
    public void moveToPageAtIndex(int index, boolean animated) {
        if (mScrollView.getContentSize().height > getBounds().height && getBounds().height > 0) {
            float x = mScrollView.getContentOffset().x;
            float y = index * getBounds().height;
            float width = getBounds().width;
            float height = getBounds().height;
            Rect rect = new Rect(x, y, width, height);
            mScrollView.scrollRectToVisible(rect, animated);
        } else if (mScrollView.getContentSize().width > getBounds().width && getBounds().width > 0) {
            float x = index * getBounds().width;
            float y = mScrollView.getContentOffset().y;
            float width = getBounds().width;
            float height = getBounds().height;
            Rect rect = new Rect(x, y, width, height);
            mScrollView.scrollRectToVisible(rect, animated);
        }
    }

    /**
     * True only when the tile is loaded; an unloaded slot is fetched from the data source anyway
     * when it next becomes visible.
     */
    public boolean needsUpdatingTileAtIndex(int index) {
        return mCellArray.get(index) != null;
    }

    /**
     * Unloads loaded cells with delegate calls, removes dividers, then rebuilds the slots from the
     * data source count. The tile size is recomputed after the cell array because auto sizing uses
     * the derived row or column count. Dividers come after that because their count depends on the
     * tile size.
     */
    public void reloadData() {
        if (mCellArray != null) {
            unloadAppearedTiles();
            destroyCellArray();
            destroyDividerArray();
        }

        buildCellArray();
        recalcTileSize();
        buildDividerArray();

        recalcContentSize();
        // Edge views are fetched before updateContentSize because their extents feed into the
        // scroll content size on the growing axis.
        loadHeaderView();
        loadFooterView();
        loadHiddenHeaderView();
        loadHiddenFooterView();

        updateContentSize();
        loadVisibleDividers();
        loadVisibleTiles();
        appearVisibleTiles();
    }

    /**
     * Computes the tile's leading position like the tile frame, but one spacing less for any index
     * after the first. It then subtracts the viewport extent minus one tile, so the tile ends at
     * the far edge, and clamps the result to the scrollable range.
     */
    public void scrollTileAtIndexPathToBottom(IndexPath indexPath, boolean animated) {
        float x = mMargin.left + (mTileSize.width + mTileSpacing) * indexPath.column - (indexPath.column <= 0 ? 0 : mTileSpacing);
        x -= getBounds().width - mTileSize.width;
        if (mNumberOfColumns == 0) {
            x += getHeaderWidth();
        }

        final float maxOffsetX = mScrollView.getContentSize().width - getBounds().width;
        if (x > maxOffsetX) {
            x = maxOffsetX;
        }
        x = Math.max(x, 0);

        float y = mMargin.top + (mTileSize.height + mTileSpacing) * indexPath.row - (indexPath.row <= 0 ? 0 : mTileSpacing);
        // Example: margin 0, tile 100, spacing 10, row 5 gives y = 550 - 10 = 540; with bounds
        // height 400 that becomes 540 - 300 = 240.
        y -= getBounds().height - mTileSize.height;
        if (mNumberOfRows == 0) {
            y += getHeaderHeight();
        }

        // The upper clamp keeps the offset from passing the content's end. The max with 0 below
        // also covers content shorter than the view, where maxOffsetY is negative.
        final float maxOffsetY = mScrollView.getContentSize().height - getBounds().height;
        if (y > maxOffsetY) {
            y = maxOffsetY;
        }
        y = Math.max(y, 0);

        mScrollView.setContentOffset(new net.jalsavo.papyrus.sbml.Point(x, y), animated);
    }

    /**
     * Same as the bottom variant, but it subtracts half of the free viewport so the tile is
     * centered. E.g. y 540 with bounds 400 and tile 100 gives 540 - 150 = 390 before clamping.
     */
    public void scrollTileAtIndexPathToCenter(IndexPath indexPath, boolean animated) {
        float x = mMargin.left + (mTileSize.width + mTileSpacing) * indexPath.column - (indexPath.column <= 0 ? 0 : mTileSpacing);
        x -= (getBounds().width - mTileSize.width)/2;
        if (mNumberOfColumns == 0) {
            x += getHeaderWidth();
        }

        final float maxOffsetX = mScrollView.getContentSize().width - getBounds().width;
        if (x > maxOffsetX) {
            x = maxOffsetX;
        }
        x = Math.max(x, 0);

        float y = mMargin.top + (mTileSize.height + mTileSpacing) * indexPath.row - (indexPath.row <= 0 ? 0 : mTileSpacing);
        y -= (getBounds().height - mTileSize.height)/2;
        if (mNumberOfRows == 0) {
            y += getHeaderHeight();
        }

        final float maxOffsetY = mScrollView.getContentSize().height - getBounds().height;
        if (y > maxOffsetY) {
            y = maxOffsetY;
        }
        y = Math.max(y, 0);

        mScrollView.setContentOffset(new net.jalsavo.papyrus.sbml.Point(x, y), animated);
    }

    /**
     * Puts the tile's leading edge at the viewport's top or left, clamped to the scrollable range.
     */
    public void scrollTileAtIndexPathToTop(IndexPath indexPath, boolean animated) {
        float x = mMargin.left + (mTileSize.width + mTileSpacing) * indexPath.column - (indexPath.column <= 0 ? 0 : mTileSpacing);
        if (mNumberOfColumns == 0) {
            x += getHeaderWidth();
        }

        final float maxOffsetX = mScrollView.getContentSize().width - getBounds().width;
        if (x > maxOffsetX) {
            x = maxOffsetX;
        }
        x = Math.max(x, 0);

        float y = mMargin.top + (mTileSize.height + mTileSpacing) * indexPath.row - (indexPath.row <= 0 ? 0 : mTileSpacing);
        if (mNumberOfRows == 0) {
            y += getHeaderHeight();
        }

        final float maxOffsetY = mScrollView.getContentSize().height - getBounds().height;
        if (y > maxOffsetY) {
            y = maxOffsetY;
        }
        y = Math.max(y, 0);

        mScrollView.setContentOffset(new net.jalsavo.papyrus.sbml.Point(x, y), animated);
    }

    /**
     * Scrolls only as far as needed on each axis: a tile that would extend past the far edge gets
     * its far side aligned with the viewport end, and otherwise the current offset is kept unless
     * the tile starts before it.
     */
    public void scrollTileAtIndexPathToVisible(IndexPath indexPath, boolean animated) {
        float x = mMargin.left + (mTileSize.width + mTileSpacing) * indexPath.column - (indexPath.column <= 0 ? 0 : mTileSpacing);
        if (mNumberOfColumns == 0) {
            x += getHeaderWidth();
        }

        if (x - mScrollView.getContentOffset().x + mTileSize.width > getBounds().width) {
            x -= getBounds().width - (mTileSize.width + mTileSpacing);
        } else {
            // The tile ends before the far edge here, so min keeps the offset unless the tile
            // starts to the left of it, in which case the tile's start becomes the offset.
            x = Math.min(x, mScrollView.getContentOffset().x);
        }

        float y = mMargin.top + (mTileSize.height + mTileSpacing) * indexPath.row - (indexPath.row <= 0 ? 0 : mTileSpacing);
        if (mNumberOfRows == 0) {
            y += getHeaderHeight();
        }

        // Example: offset 0, bounds 400, tile at y 540 with height 100 and spacing 10; 540 + 100 >
        // 400, so y = 540 - 290 = 250, which places the tile at 290 to 390 in the viewport.
        if (y - mScrollView.getContentOffset().y + mTileSize.height > getBounds().height) {
            y -= getBounds().height - (mTileSize.height + mTileSpacing);
        } else {
            y = Math.min(y, mScrollView.getContentOffset().y);
        }

        mScrollView.setContentOffset(new net.jalsavo.papyrus.sbml.Point(x, y), animated);
    }

    public void scrollToBottomAnimated(boolean animated) {
    }

    public void scrollToTopAnimated(boolean animated) {
        mScrollView.setContentOffset(new Point(0, 0), animated);
    }

    /**
     * Clears mScrolling, schedules one more visible-range load through
     * BaseKit.performBlockAfterDelay with a delay of 10 instead of running it inline, and forwards
     * the event.
     */
    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
        mScrolling = false;

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                loadVisibleDividers();
                loadVisibleTiles();
                appearVisibleTiles();
            }
        });

        if (mDelegate != null) {
            mDelegate.scrollViewDidEndDecelerating(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndDragging(scrollView, decelerate);
        }
    }

    /**
     * Mirrors scrollViewDidEndDecelerating for the end of a scroll animation, including the
     * deferred reload.
     */
    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
        mScrolling = false;

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                loadVisibleDividers();
                loadVisibleTiles();
                appearVisibleTiles();
            }
        });

        if (mDelegate != null) {
            mDelegate.scrollViewDidEndScrollingAnimation(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {

    }

    /**
     * Runs on every offset change, so loading follows the finger. When it skips a load while
     * paging, the deferred load in scrollViewDidEndDecelerating catches up once the page settles.
     */
    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
        // 페이징 중에 감속하면서 페이지에 도달한 경우에는 타일을 다시 로드하지 않는다.
        if (!scrollView.isPagingEnabled() || !scrollView.isDecelerating() || !scrollView.reachesToPage()) {
            loadVisibleDividers();
            loadVisibleTiles();
            appearVisibleTiles();
        }

        // layoutHiddenHeaderView reads the hidden view's current size each time, so a size change
        // shows up on the next pull past the top.
        if (scrollView.getContentOffset().y < 0) {
            layoutHiddenHeaderView();
        }

        if (mDelegate != null) {
            mDelegate.scrollViewDidScroll(scrollView);
        }
    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDeceleration(scrollView);
        }
    }

    /**
     * Only a user drag sets mScrolling; setContentOffset calls leave it unchanged.
     */
    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
        mScrolling = true;

        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDragging(scrollView);
        }
    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {
    }

    @Override
    public boolean scrollsToTop() {
        return mScrollView.scrollsToTop();
    }

    public void setAlwaysBounceHorizontal(boolean alwaysBounceHorizontal) {
        mScrollView.setAlwaysBounceHorizontal(alwaysBounceHorizontal);
    }

    public void setAlwaysBounceVertical(boolean alwaysBounceVertical) {
        mScrollView.setAlwaysBounceVertical(alwaysBounceVertical);
    }

    public void setBounces(boolean bounces) {
        mScrollView.setBounces(bounces);
    }

    public void setCellAnimationDelay(long cellAnimationDelay) {
        mCellAnimationDelay = cellAnimationDelay;
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setDividerGravity(BKGeometry.BKGravity dividerGravity) {
        mDividerGravity = dividerGravity;
    }

    public void setDividerImage(Drawable dividerImage) {
        mDividerImage = dividerImage;
    }

    public void setDividerSize(net.jalsavo.papyrus.sbml.Size dividerSize) {
        mDividerSize = dividerSize;
    }

    public void setEagerLoading(boolean eagerLoading) {
        mEagerLoading = eagerLoading;
    }

    /**
     * Pushes the flag to each loaded BKTileViewCell; cells loaded later pick it up in
     * loadTileForRowAndColumn.
     */
    public void setEditing(boolean editing) {
        mEditing = editing;

        ArrayList<View> cells = getVisibleCells();
        for (View cell : cells) {
            if (cell instanceof BKTileViewCell) {
                ((BKTileViewCell)cell).setEditing(mEditing);
            }
        }
    }

    public void setFooterFloating(boolean footerFloating) {
        mFooterFloating = footerFloating;
    }

    public void setFooterSpacing(float footerSpacing) {
        mFooterSpacing = footerSpacing;
    }

    /**
     * Removes the old footer from the scroll view but neither adds the new one nor relays out;
     * updateFooterView does both. reloadData replaces the footer with the data source's view
     * whenever a data source is set.
     */
    public void setFooterView(View footerView) {
        if (mFooterView != null) {
            mScrollView.removeView(mFooterView);
            mFooterView = null;
        }

        mFooterView = footerView;
    }

    public void setHeaderFloating(boolean headerFloating) {
        mHeaderFloating = headerFloating;
    }

    public void setHeaderSpacing(float headerSpacing) {
        mHeaderSpacing = headerSpacing;
    }

    /**
     * Same rules as setFooterView, for the header.
     */
    public void setHeaderView(View headerView) {
        if (mHeaderView != null) {
            mScrollView.removeView(mHeaderView);
            mHeaderView = null;
        }

        mHeaderView = headerView;
    }

    public void setKeepsOffscreenTiles(boolean flag) {
        mKeepsOffscreenTiles = flag;
    }

    public void setMargin(Side margin) {
        mMargin = margin;
    }

    /**
     * Nothing is recomputed here; the new count applies at the next layout pass through
     * reloadData, updateLayout or layoutSubviews.
     */
    public void setNumberOfColumns(int numberOfColumns) {
        mNumberOfColumns = numberOfColumns;
    }

    public void setNumberOfRows(int numberOfRows) {
        mNumberOfRows = numberOfRows;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        mScrollView.setPagingEnabled(pagingEnabled);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mScrollView.setScrollEnabled(scrollEnabled);
    }

    @Override
    public void setScrollsToTop(boolean scrollsToTop) {
        mScrollView.setScrollsToTop(scrollsToTop);
    }

    /**
     * Sets both axes, while showsScrollIndicator reports only the horizontal one.
     */
    public void setShowsScrollIndicator(boolean showsScrollIndicator) {
        mScrollView.setShowsHorizontalScrollIndicator(showsScrollIndicator);
        mScrollView.setShowsVerticalScrollIndicator(showsScrollIndicator);
    }

    /**
     * Stores the requested size and resolves any zero component against the current bounds at
     * once; pass 0 for a dimension to have tiles fill the view on that axis.
     */
    public void setTileSize(Size tileSize) {
        mOriginTileSize = tileSize;

        recalcTileSize();
    }

    /**
     * Applied at the next layout pass; recalcTileSize also reads it when auto-sizing tiles.
     */
    public void setTileSpacing(float tileSpacing) {
        mTileSpacing = tileSpacing;
    }

    public boolean showsScrollIndicator() {
        return mScrollView.showsHorizontalScrollIndicator();
    }

    /**
     * A point in a gap leaves mTouchedCell unset, and an unloaded tile yields null, so the
     * following touchesEnded selects nothing.
     */
    @Override
    public void touchesBegan(MotionEvent event) {
        // 손가락 개수가 1개일 때만 단일 터치를 주기 위해 검사한다.
        if (event.getPointerCount() != 1) {
            return;
        }

        // 터치된 좌표로 셀을 구한다.
        net.jalsavo.papyrus.sbml.Point touchLocation = BKView.getLocationInView(event, this);
        IndexPath indexPath = getIndexPathForTileAtPoint(touchLocation);
        if (indexPath != null) {
            mTouchedCell = getCellForTileAtIndexPath(indexPath);
        }
    }

    @Override
    public void touchesCancelled(MotionEvent event) {
        if (mTouchedCell != null) {
            mTouchedCell = null;
        }
    }

    /**
     * The index path is looked up again from the cell at release, so it reflects any insertion or
     * deletion while the finger was down. isSingleTapUp decides whether the gesture counts as a
     * tap.
     */
    @Override
    public void touchesEnded(MotionEvent event) {
        // 셀이 터치되지 않았으면 리턴한다.
        if (mTouchedCell == null) {
            return;
        }

        // 단일 탭이면 셀이 선택된 것이다.
        if (isSingleTapUp(event)) {
            IndexPath indexPath = getIndexPathForCell(mTouchedCell);
            playClickSound();

            if (mDelegate != null) {
                mDelegate.tileViewDidSelectCellAtIndexPath(this, indexPath);
            }
        }

        // Cleared after every release so the next gesture starts without a cell.
        mTouchedCell = null;
    }

    @Override
    public void touchesMoved(MotionEvent event) {
        // Nothing to do
    }

    /**
     * Forces one load pass with keeping turned off, so every tile and divider outside the visible
     * range is unloaded, then restores the caller's setting.
     */
    public void unloadOffscreenTiles() {
        boolean isKeepingOldValue = mKeepsOffscreenTiles;
        mKeepsOffscreenTiles = false;

        loadVisibleDividers();
        loadVisibleTiles();
        appearVisibleTiles();

        mKeepsOffscreenTiles = isKeepingOldValue;
    }

    /**
     * Header and footer extents, each including its spacing, are added only on the axis whose
     * count is 0.
     */
    public void updateContentSize() {
        float width = mContentSize.width;
        float height = mContentSize.height;

        if (mNumberOfColumns == 0) {
            width += getHeaderWidth() + getFooterWidth();
        }
        if (mNumberOfRows == 0) {
            height += getHeaderHeight() + getFooterHeight();
        }

        mScrollView.setContentSize(new net.jalsavo.papyrus.sbml.Size(width, height));
    }

    /**
     * Replaces the footer, adds it to the scroll view right away, extends the content by its size
     * and places it after the tiles.
     */
    public void updateFooterView(View footerView) {
        if (mFooterView != null) {
            mScrollView.removeView(mFooterView);
            mFooterView = null;
        }

        mFooterView = footerView;
        mScrollView.addView(footerView);

        updateContentSize();
        layoutFooterView();
    }

    /**
     * Same as updateFooterView for the header, which is placed at the content origin.
     */
    public void updateHeaderView(View headerView) {
        if (mHeaderView != null) {
            mScrollView.removeView(mHeaderView);
            mHeaderView = null;
        }

        mHeaderView = headerView;
        mScrollView.addView(headerView);

        updateContentSize();
        layoutHeaderView();
    }

    /**
     * Relays out without fetching data: loaded cells stay and move to their frames for their
     * current indexes. It does not call recalcTileSize, so the tile size stays as last computed.
     */
    public void updateLayout() {
        resizeDividerArray();
        recalcContentSize();
        updateContentSize();
        layoutTilesAnimated(false);
        layoutHeaderView();
        layoutFooterView();
        layoutFooterView();
        layoutHiddenFooterView();
        loadVisibleDividers();
        loadVisibleTiles();
        appearVisibleTiles();
    }

    /**
     * Refetches the tile from the data source even when it is off screen, first unloading the old
     * view with the usual delegate call; appearVisibleTiles then announces it only if it is
     * visible.
     */
    public void updateTileAtIndex(int index) {
        IndexPath indexPath = getIndexPathForTileAtIndex(index);

        if (mCellArray.get(index) != null) {
            unloadTileForRowAndColumn(indexPath.row, indexPath.column);
        }

        loadTileForRowAndColumn(indexPath.row, indexPath.column);
        appearVisibleTiles();
    }

    // 인스턴스 메소드 - protected

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Zero sizes mean auto-sized tiles and empty content until the first layout; cells
        // autoresize by default.
        mContentSize = new Size(0, 0);
        mMargin = new Side(0, 0, 0, 0);
        mTileSize = new Size(0, 0);
        mOriginTileSize = new Size(0, 0);
        mCellAnimationDelay = 100;
        mAutoresizesCells = true;

        initLongPressRecognizer();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // scroll view를 만든다.
        mScrollView = new BKScrollView(getContext(), getBounds());
        mScrollView.setAutoresizingMask(18);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        // The scroll view calls back into this view, which updates tiles before forwarding to
        // mDelegate.
        mScrollView.setDelegate(this);
        addView(mScrollView);
    }

    /**
     * Runs on each layout pass. The tile size is recomputed first because auto-sized tiles depend
     * on the new bounds, and content size and visible tiles follow from it.
     */
    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        recalcTileSize();
        recalcContentSize();
        updateContentSize();
        loadVisibleDividers();
        loadVisibleTiles();
        appearVisibleTiles();
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // cell, divider array들을 만든다.
        mDividerArray = new ArrayList<View>();
        mCellArray = new ArrayList<View>();

        // 클릭 사운드를 켠다.
        setSoundEffectsEnabled(true);
    }

    @Override
    public void release() {
        super.release();

        // Destroy
        mScrollView.setDelegate(null);
    }

    // 인스턴스 메소드 - private

    private Rect getTileFrameForRowAndColumn(int row, int column) {
        float x = mMargin.left + (mTileSize.width + mTileSpacing) * column;
        float y = mMargin.top + (mTileSize.height + mTileSpacing) * row;
        float width = mTileSize.width;
        float height = mTileSize.height;

        if (mNumberOfColumns == 0) {
            x += getHeaderWidth();
        }
        if (mNumberOfRows == 0) {
            y += getHeaderHeight();
        }

        return new Rect(x, y, width, height);
    }

    /**
     * With autoresizing off, the cell keeps the size already set on it and only its origin follows
     * the grid.
     */
    private Rect getTileFrameForRowAndColumn(int row, int column, View tile) {
        Rect tileFrame = getTileFrameForRowAndColumn(row, column);
        if (!mAutoresizesCells) {
            float x = tileFrame.x;
            float y = tileFrame.y;
            float width = BKView.getFrame(tile).width;
            float height = BKView.getFrame(tile).height;
            tileFrame = new net.jalsavo.papyrus.sbml.Rect(x, y, width, height);
        }

        return tileFrame;
    }

    /**
     * A loaded cell stays pending until it is both inside the scroll view's visible area and
     * approved by the delegate, so tileViewWillDisplayCellAtIndexPath fires at most once per load
     * of a cell.
     */
    private void appearVisibleTiles() {
        ArrayList<View> cellsAfterAppeared = new ArrayList<View>();

        // timed appearing cell array에 대해서, visible이고 display 가능한 것을 appear한다.
        // visible하고 display 가능한 것은 cellsToAppear에서 remove한다.
        for (View cell : BKArrayList.safeArray(mCellsToAppear)) {
            IndexPath indexPath = getIndexPathForCell(cell);

            // cell이 visible하고 display 가능한가?
            if (isCellVisible(cell) && canDisplayCellAtIndexPath(indexPath)) {
                willDisplayCellAtIndexPath(indexPath);
                continue;
            }

            // 그렇지 않으면 timed appearing 목록에 남겨둔다.
            cellsAfterAppeared.add(cell);
        }

        // Swapping in the new list, rather than removing in place, leaves the iterated list
        // unchanged during the loop.
        mCellsToAppear = cellsAfterAppeared;
    }

    /**
     * Requires a data source, since the count is read from it directly; every slot starts null so
     * tiles load lazily.
     */
    private void buildCellArray() {
        int count = mDataSource.getNumberOfTilesInTileView(this);
        mCellArray = new ArrayList<View>(count);
        for (int i = 0; i < count; ++i) {
            mCellArray.add(null);
        }

        mCellsToAppear = new ArrayList<View>();
    }

    /**
     * The divider count depends on mTileSize and the bounds, so reloadData calls this after
     * recalcTileSize.
     */
    private void buildDividerArray() {
        int count = getActualNumberOfDividers();
        mDividerArray = new ArrayList<View>(count);
        for (int i = 0; i < count; ++i) {
            mDividerArray.add(null);
        }

        mVisibleDividers = new ArrayList<View>();
    }

    /**
     * Without a delegate, a cell may display as soon as it is visible.
     */
    private boolean canDisplayCellAtIndexPath(IndexPath indexPath) {
        if (mDelegate != null) {
            return mDelegate.tileViewCanDisplayCellAtIndexPath(this, indexPath);
        }

        return true;
    }

    /**
     * Leaves both fields null, so buildCellArray has to follow before any slot access.
     */
    private void destroyCellArray() {
        for (View cell : mCellArray) {
            if (cell != null) {
                mScrollView.removeView(cell);
            }
        }

        mCellArray = null;
        mCellsToAppear = null;
    }

    private void destroyDividerArray() {
        for (View dividerView : mDividerArray) {
            if (dividerView != null) {
                mScrollView.removeView(dividerView);
            }
        }

        mDividerArray = null;
        mVisibleDividers = null;
    }

    /**
     * Column count for layout: with columns growing, the tile count divided by rows rounded up,
     * e.g. 10 tiles in 3 rows need 4 columns; otherwise the fixed count, which is 0 when both
     * counts are 0.
     */
    private int getActualNumberOfColumns() {
        if (mNumberOfColumns == 0 && mNumberOfRows > 0) {
            return (getNumberOfTiles() + (mNumberOfRows - 1)) / mNumberOfRows;
        }

        return mNumberOfColumns;
    }

    /**
     * On a growing axis there is one divider per row or column, but at least enough to cover the
     * view: (bounds + tile) / tile. E.g. height 450 and tile height 100 give 5, so 3 rows still
     * get 5 divider slots. With both counts fixed, the count is rows times columns.
     */
    private int getActualNumberOfDividers() {
        if (mNumberOfRows == 0 && mNumberOfColumns > 0 && mTileSize.height > 0) {
            int count = (int)((getBounds().height + mTileSize.height)/ mTileSize.height);
            return Math.max(count, getActualNumberOfRows());
        } else if (mNumberOfColumns == 0 && mNumberOfRows > 0 && mTileSize.width > 0) {
            int count = (int)((getBounds().width + mTileSize.width)/ mTileSize.width);
            return Math.max(count, getActualNumberOfColumns());
        } else {
            return mNumberOfRows * mNumberOfColumns;
        }
    }

    /**
     * Row count for layout, rounded up the same way: 10 tiles in 3 columns need 4 rows.
     */
    private int getActualNumberOfRows() {
        if (mNumberOfRows == 0 && mNumberOfColumns > 0) {
            return (getNumberOfTiles() + (mNumberOfColumns - 1)) / mNumberOfColumns;
        }

        return mNumberOfRows;
    }

    /**
     * Dividers line up with rows when rows grow and with columns when columns grow, and the other
     * index stays 0. A zero mDividerSize means the image's own size is used.
     */
    private Rect getDividerFrameAtIndex(int index) {
        // divider image 크기를 구한다.
        Size dividerSize;

        if (mDividerSize.equals(new Size(0, 0))) {
            dividerSize = ImageUtils.getImageSize(mDividerImage);
        } else {
            dividerSize = mDividerSize;
        }

        // row와 column을 구한다.
        int row = 0;
        int column = 0;

        if (mNumberOfRows == 0) {
            row = index;
        }
        if (mNumberOfColumns == 0) {
            column = index;
        }

        // divider frame을 구한다.
        float x = mMargin.left + (mTileSize.width + mTileSpacing) * column + getHeaderWidth();
        float y = mMargin.top + (mTileSize.height + mTileSpacing) * row + getHeaderHeight();
        float width = dividerSize.width;
        float height = dividerSize.height;

        if (mNumberOfColumns == 0) {
            // Right or bottom gravity moves the divider to the far side of its tile, and vertical
            // or horizontal centering centers it across the scroll axis within the view's bounds.
            if (BKGeometry.BKGravity.isRight(mDividerGravity)) {
                x += mTileSize.width - dividerSize.width;
            }
            if (BKGeometry.BKGravity.isVertCenter(mDividerGravity)) {
                y = (getBounds().height - mDividerSize.height)/2;
            }
        }

        if (mNumberOfRows == 0) {
            if (BKGeometry.BKGravity.isBottom(mDividerGravity)) {
                y += mTileSize.height - dividerSize.height;
            }
            if (BKGeometry.BKGravity.isHorzCenter(mDividerGravity)) {
                x = (getBounds().width - mDividerSize.width)/2;
            }
        }

        return new Rect(x, y, width, height);
    }

    /**
     * Footer extent including its spacing; with no footer the spacing alone still counts toward
     * content size and tile positions.
     */
    private float getFooterHeight() {
        if (mFooterView != null) {
            return BKView.getBounds(mFooterView).height + mFooterSpacing;
        } else {
            return mFooterSpacing;
        }
    }

    private float getFooterWidth() {
        if (mFooterView != null) {
            return BKView.getBounds(mFooterView).width + mFooterSpacing;
        } else {
            return mFooterSpacing;
        }
    }

    /**
     * Header extent including its spacing; with no header the spacing alone still offsets the
     * first tile on the growing axis.
     */
    private float getHeaderHeight() {
        if (mHeaderView != null) {
            return BKView.getBounds(mHeaderView).height + mHeaderSpacing;
        } else {
            return mHeaderSpacing;
        }
    }

    private float getHeaderWidth() {
        if (mHeaderView != null) {
            return BKView.getBounds(mHeaderView).width + mHeaderSpacing;
        } else {
            return mHeaderSpacing;
        }
    }

    /**
     * Last column touching the viewport's far edge; the minus 1 keeps an edge that lands exactly
     * on a tile boundary from counting the next tile. E.g. width 330, tile 100, spacing 10 gives
     * 329/110 = 2, but with paging the extra pixel makes 330/110 = 3, preloading the next page's
     * column. A fixed column count caps the result.
     */
    private int getMaxColumnVisible() {
        float width = mScrollView.getContentOffset().x + getBounds().width;
        if (mScrollView.isPagingEnabled()) {
            width += 1;
        }

        if (mNumberOfColumns == 0) {
            // On the growing axis the header and leading margin come before column 0, so they are
            // removed from the extent first.
            width = Math.max(width - (getHeaderWidth() + mMargin.left), 0);
        }

        int columnIndex;
        if (mTileSize.width > 0) {
            columnIndex = (int) ((width - 1) / (mTileSize.width + mTileSpacing));
            if (mNumberOfColumns > 0 && columnIndex >= mNumberOfColumns) {
                columnIndex = mNumberOfColumns - 1;
            }
        } else {
            columnIndex = 0;
        }

        return columnIndex;
    }

    /**
     * On a growing axis, dividers share the tile row or column range; with both counts fixed,
     * every divider index falls in range.
     */
    private int getMaxDividerVisible() {
        if (mNumberOfRows == 0 && mNumberOfColumns > 0) {
            return getMaxRowVisible();
        } else if (mNumberOfColumns == 0 && mNumberOfRows > 0) {
            return getMaxColumnVisible();
        } else {
            return mNumberOfRows * mNumberOfColumns;
        }
    }

    /**
     * Same as getMaxColumnVisible on the vertical axis, reading the frame height as the viewport
     * extent.
     */
    private int getMaxRowVisible() {
        float height = mScrollView.getContentOffset().y + getFrame().height;
        if (mScrollView.isPagingEnabled()) {
            height += 1;
        }

        if (mNumberOfRows == 0) {
            height = Math.max(height - (getHeaderHeight() + mMargin.top), 0);
        }

        int rowIndex;
        if (mTileSize.height > 0) {
            rowIndex = (int) ((height - 1) / (mTileSize.height + mTileSpacing));
            if (mNumberOfRows > 0 && rowIndex >= mNumberOfRows) {
                rowIndex = mNumberOfRows - 1;
            }
        } else {
            rowIndex = 0;
        }
        return rowIndex;
    }

    /**
     * First column whose slot, counting its trailing gap, reaches the left edge. E.g. offset 215
     * with pitch 110 gives column 1.
     */
    private int getMinColumnVisible() {
        float width = mScrollView.getContentOffset().x;

        // content offset 위치를 구한다.
        if (mNumberOfColumns == 0) {
            width = Math.max(width - (getHeaderWidth() + mMargin.left), 0);
        }

        // column index를 구한다.
        int columnIndex = 0;

        if (mTileSize.width > 0) {
            columnIndex = (int)(width / (mTileSize.width + mTileSpacing));
        }

        // 반환한다.
        return columnIndex;
    }

    private int getMinDividerVisible() {
        if (mNumberOfRows == 0 && mNumberOfColumns > 0) {
            return getMinRowVisible();
        } else if (mNumberOfColumns == 0 && mNumberOfRows > 0) {
            return getMinColumnVisible();
        } else {
            return 0;
        }
    }

    /**
     * First visible row, computed the same way from the vertical offset.
     */
    private int getMinRowVisible() {
        float height = mScrollView.getContentOffset().y;

        if (mNumberOfRows == 0) {
            height = Math.max(height - (getHeaderHeight() + mMargin.top), 0);
        }

        // row index를 구한다.
        int rowIndex = 0;
        if (mTileSize.height > 0) {
            rowIndex = (int)(height / (mTileSize.height + mTileSpacing));
        }

        return rowIndex;
    }

    /**
     * The flat index runs along the fixed axis first. E.g. with 3 columns, row 2 column 1 is 7;
     * with 2 rows and columns growing, row 1 column 3 is 7.
     */
    private int getTileIndexForRowAndColumn(int row, int column) {
        int index;

        if (mNumberOfColumns == 0) {
            index = column * mNumberOfRows + row;
        } else {
            index = row * mNumberOfColumns + column;
        }

        return index;
    }

    /**
     * Returns the divider highest in the scroll view's child order, or null when none is loaded.
     */
    private View getTopmostVisibleDivider() {
        return mVisibleDividers.size() > 0 ? (View)BKArrayList.getLastObject(mVisibleDividers) : null;
    }

    private void initLongPressRecognizer() {
        LongPressGestureRecognizer recognizer = new LongPressGestureRecognizer();
        recognizer.addTargetWithAction(this, "didLongPressWithGestureRecognizer");
        addGestureRecognizer(recognizer);
    }

    /**
     * Same range test that loadVisibleTiles applies when not eager-loading.
     */
    private boolean isTileVisibleForRowAndColumn(int row, int column) {
        if (row < getMinRowVisible()) {
            return false;
        }

        if (row > getMaxRowVisible()) {
            return false;
        }

        if (column < getMinColumnVisible()) {
            return false;
        }

        if (column > getMaxColumnVisible()) {
            return false;
        }

        return true;
    }

    /**
     * Places the footer after the header, the tile content and the footer spacing on the growing
     * axis, and at 0 on a fixed axis; the footer keeps its own size.
     */
    private void layoutFooterView() {
        if (mFooterView != null) {
            float width = BKView.getBounds(mFooterView).width;
            float height = BKView.getBounds(mFooterView).height;
            float x = 0;
            float y = 0;

            if (mNumberOfColumns == 0) {
                x = getHeaderWidth() + mContentSize.width + mFooterSpacing;
            }

            if (mNumberOfRows == 0) {
                y = getHeaderHeight() + mContentSize.height + mFooterSpacing;
            }

            BKView.setFrame(mFooterView, new Rect(x, y, width, height));
        }
    }

    /**
     * The header always sits at the content origin; tiles leave room for it on the growing axis
     * through getHeaderWidth and getHeaderHeight.
     */
    private void layoutHeaderView() {
        if (mHeaderView != null) {
            float width = BKView.getBounds(mHeaderView).width;
            float height = BKView.getBounds(mHeaderView).height;
            float x = 0;
            float y = 0;

            BKView.setFrame(mHeaderView, new Rect(x, y, width, height));
        }
    }

    /**
     * Placed directly after the tiles, where the footer spacing begins.
     */
    private void layoutHiddenFooterView() {
        if (mHiddenFooterView != null) {
            float width = BKView.getBounds(mHiddenFooterView).width;
            float height = BKView.getBounds(mHiddenFooterView).height;
            float x = 0;
            float y = 0;

            if (mNumberOfColumns == 0) {
                x = getHeaderWidth() + mContentSize.width;
            }

            if (mNumberOfRows == 0) {
                y = getHeaderHeight() + mContentSize.height;
            }

            BKView.setFrame(mHiddenFooterView, new Rect(x, y, width, height));
        }
    }

    /**
     * E.g. a 60-high hidden header with rows growing sits at y = -60, just above the content.
     */
    private void layoutHiddenHeaderView() {
        if (mHiddenHeaderView != null) {
            float width = BKView.getBounds(mHiddenHeaderView).width;
            float height = BKView.getBounds(mHiddenHeaderView).height;
            float x = 0;
            float y = 0;

            if (mNumberOfColumns == 0) {
                x = -BKView.getBounds(mHiddenHeaderView).width;
            }

            if (mNumberOfRows == 0) {
                y = -BKView.getBounds(mHiddenHeaderView).height;
            }

            BKView.setFrame(mHiddenHeaderView, new Rect(x, y, width, height));
        }
    }

    /**
     * Moves each loaded tile to the frame for its current index and skips tiles already in place;
     * positions past the tile count are skipped.
     */
    private void layoutTilesAnimated(boolean animated) {
        for (int row = 0; row < getActualNumberOfRows(); ++row) {
            for (int column = 0; column < getActualNumberOfColumns(); ++column) {
                int index = getTileIndexForRowAndColumn(row, column);

                if (index < mCellArray.size()) {
                    View cell = mCellArray.get(index);
                    if (cell != null) {
                        Rect newFrame = getTileFrameForRowAndColumn(row, column, cell);
                        if (!newFrame.equals(BKView.getFrame(cell))) {
                            if (animated) {
                                BKView.setFrame(cell, newFrame);
                            } else {
                                BKView.setFrame(cell, newFrame);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stretches the divider image to its frame with FIT_XY and puts it at child index 0, behind
     * everything already in the scroll view.
     */
    private void loadDividerAtIndex(int index) {
        ImageView dividerView = new ImageView(this.getContext());
        dividerView.setImageDrawable(mDividerImage);
        dividerView.setScaleType(ImageView.ScaleType.FIT_XY);
        BKView.setFrame(dividerView, getDividerFrameAtIndex(index));
        mScrollView.addView(dividerView, 0);

        mDividerArray.set(index, dividerView);
        mVisibleDividers.add(0, dividerView);
    }

    /**
     * With a data source, the footer is replaced by whatever it returns, possibly null, and the
     * old one is removed and released; without one, a footer set through setFooterView is added as
     * is.
     */
    private void loadFooterView() {
        if (mDataSource != null) {
            if (mFooterView != null) {
                BKView.removeFromSuperview(mFooterView);
                BKView.release(mFooterView);
            }

            mFooterView = mDataSource.getViewForFooterInTileView(this);
        }

        if (mFooterView != null) {
            mScrollView.addView(mFooterView);
        }

        layoutFooterView();
    }

    /**
     * Same replacement rule as loadFooterView, for the header placed at the content origin.
     */
    private void loadHeaderView() {
        if (mDataSource != null) {
            if (mHeaderView != null) {
                BKView.removeFromSuperview(mHeaderView);
                BKView.release(mHeaderView);
            }

            mHeaderView = mDataSource.getViewForHeaderInTileView(this);
        }

        if (mHeaderView != null) {
            mScrollView.addView(mHeaderView);
        }

        layoutHeaderView();
    }

    /**
     * Same replacement rule as loadFooterView, for the hidden footer placed at the end of the
     * tiles.
     */
    private void loadHiddenFooterView() {
        if (mDataSource != null) {
            if (mHiddenFooterView != null) {
                BKView.removeFromSuperview(mHiddenFooterView);
                BKView.release(mHiddenFooterView);
            }

            mHiddenFooterView = mDataSource.getHiddenViewForFooterInTileView(this);
        }

        if (mHiddenFooterView != null) {
            mScrollView.addView(mHiddenFooterView);
        }

        layoutHiddenFooterView();
    }

    /**
     * Same replacement rule as loadFooterView, for the hidden header placed before the content
     * origin.
     */
    private void loadHiddenHeaderView() {
        if (mDataSource != null) {
            if (mHiddenHeaderView != null) {
                BKView.removeFromSuperview(mHiddenHeaderView);
                BKView.release(mHiddenHeaderView);
            }

            mHiddenHeaderView = mDataSource.getHiddenViewForHeaderInTileView(this);
        }

        if (mHiddenHeaderView != null) {
            mScrollView.addView(mHiddenHeaderView);
        }

        layoutHiddenHeaderView();
    }

    /**
     * Fetches a view for the flat index and frames it for its grid position, then fills the slot
     * and queues the cell for appearance before the delegate hears it loaded.
     */
    private void loadTileForRowAndColumn(int row, int column) {
        int index = getTileIndexForRowAndColumn(row, column);

        // data source에서 cell을 가져온다.
        View cell = mDataSource.tileViewGetCellForTileAtIndex(this, index);
        BKView.setFrame(cell, getTileFrameForRowAndColumn(row, column, cell));

        if (cell instanceof BKTileViewCell) {
            ((BKTileViewCell)cell).setEditing(mEditing);
        }

        // 가장 위에 있는(topmost) divider 바로 위에 cell을 추가한다.
        View topmostView = getTopmostVisibleDivider();

        // With no dividers loaded, the cell goes to child index 0, behind any views added earlier
        // such as the header and footer.
        int insertIndex;
        if (topmostView != null) {
            insertIndex = mScrollView.indexOfChild(topmostView) + 1;
        } else {
            insertIndex = 0;
        }

        mScrollView.addView(cell, insertIndex);

        // cell array에 할당하고, timed appearing cell array에 포함시킨다.
        mCellArray.set(index, cell);
        mCellsToAppear.add(cell);

        // delegate method를 호출한다.
        if (mDelegate != null) {
            mDelegate.tileViewDidLoadCellAtIndexPath(this, getIndexPathForTileAtIndex(index));
        }
    }

    /**
     * Loads dividers in the visible range and unloads those outside it unless mKeepsOffscreenTiles
     * is set. The size check skips indexes for which no slot exists yet.
     */
    private void loadVisibleDividers() {
        int minIndex = getMinDividerVisible();
        int maxIndex = getMaxDividerVisible();

        // 모든 divider를 처리한다.
        for (int index = 0; index < getActualNumberOfDividers(); ++index) {
            if (index < mDividerArray.size()) {
                View dividerView = mDividerArray.get(index);

                if (index >= minIndex && index <= maxIndex) {
                    if (dividerView == null) {
                        // divider를 로드한다. (만약 image가 없으면 그냥 넘어간다.)
                        if (mDividerImage != null) {
                            loadDividerAtIndex(index);
                        }
                    }
                } else if (dividerView != null) {
                    // offscreen tile을 컨트롤한다.
                    if (mKeepsOffscreenTiles) {
                        continue;
                    }

                    // divider를 언로드한다.
                    unloadDividerAtIndex(index);
                }
            }
        }
    }

    /**
     * Walks every grid position rather than only the visible range, so the same pass can unload
     * tiles that left it; positions past the tile count are skipped.
     */
    private void loadVisibleTiles() {
        int startRowIndex;
        int endRowIndex;
        int startColumnIndex;
        int endColumnIndex;

        // Eager loading widens the range to the whole grid, so this method never unloads anything
        // in that mode.
        if (mEagerLoading) {
            startRowIndex = 0;
            endRowIndex = getActualNumberOfRows() - 1;
            startColumnIndex = 0;
            endColumnIndex = getActualNumberOfColumns() - 1;

        } else {
            startRowIndex = getMinRowVisible();
            endRowIndex = getMaxRowVisible();
            startColumnIndex = getMinColumnVisible();
            endColumnIndex = getMaxColumnVisible();
        }

        for (int row = 0; row < getActualNumberOfRows(); ++row) {
            for (int column = 0; column < getActualNumberOfColumns(); ++column) {
                int index = getTileIndexForRowAndColumn(row, column);

                if (index < mCellArray.size()) {
                    View cell = mCellArray.get(index);

                    if ((row >= startRowIndex && row <= endRowIndex) && (column >= startColumnIndex && column <= endColumnIndex)) {
                        if (cell == null) {
                            loadTileForRowAndColumn(row, column);
                        }
                    } else if (cell != null) {
                        // destroy tile offscreen
                        if (mKeepsOffscreenTiles) {
                            continue;
                        }

                        unloadTileForRowAndColumn(row, column);
                    }
                }
            }
        }
    }

    /**
     * Spacing goes only between tiles, so n tiles add n-1 gaps. E.g. 4 rows of height 100, spacing
     * 10, margins 5 top and bottom: 400 + 30 + 10 = 440. With both derived counts 0 the size stays
     * 0 by 0.
     */
    private void recalcContentSize() {
        int actualNumberOfRows = getActualNumberOfRows();
        int actualNumberOfColumns = getActualNumberOfColumns();

        mContentSize = new Size(0, 0);
        if (actualNumberOfRows > 0 || actualNumberOfColumns > 0) {
            float width = mTileSize.width * actualNumberOfColumns + mTileSpacing * (actualNumberOfColumns - (actualNumberOfColumns > 0 ? 1 : 0)) + mMargin.left + mMargin.right;
            float height = mTileSize.height * actualNumberOfRows + mTileSpacing * (actualNumberOfRows - (actualNumberOfRows > 0 ? 1 : 0)) + mMargin.top + mMargin.bottom;
            mContentSize = new Size(width, height);
        }
    }

    /**
     * Starts from mOriginTileSize each time, so an earlier auto value never sticks, and a zero
     * dimension becomes an even share of the bounds. E.g. width 340, margins 10 and 10, 3 columns,
     * spacing 10: (340 - 20 - 20) / 3 = 100.
     */
    private void recalcTileSize() {
        mTileSize = new Size(mOriginTileSize.width, mOriginTileSize.height);

        if (mTileSize.width == 0) {
            // 남는 너비를 열 개수로 나누어 타일 너비를 정한다.
            int actualNumberOfColumns = getActualNumberOfColumns();
            if (actualNumberOfColumns > 0) {
                float targetWidth = getBounds().width;
                if (mNumberOfColumns == 0) {
                    targetWidth -= getHeaderWidth();
                }

                mTileSize.width = (targetWidth - (mMargin.left + mMargin.right) - (actualNumberOfColumns - 1) * mTileSpacing) / actualNumberOfColumns;
            }
        }

        if (mTileSize.height == 0) {
            // 남는 높이를 행 개수로 나누어 타일 높이를 정한다.
            int actualNumberOfRows = getActualNumberOfRows();
            if (actualNumberOfRows > 0) {
                float targetHeight = getBounds().height;
                if (mNumberOfRows == 0) {
                    targetHeight -= getHeaderHeight();
                }

                mTileSize.height = (targetHeight - (mMargin.top + mMargin.bottom) - (actualNumberOfRows - 1) * mTileSpacing) / actualNumberOfRows;
            }
        }
    }

    /**
     * Only grows the array; a smaller divider count leaves the extra slots in place.
     */
    private void resizeDividerArray() {
        int count = getActualNumberOfDividers() - mDividerArray.size();
        count = Math.max(count, 0);
        for (int i = 0; i < count; ++i) {
            mDividerArray.add(null);
        }
    }

    /**
     * Unloads every loaded tile through unloadTileForRowAndColumn, so the delegate hears about
     * each one.
     */
    private void unloadAppearedTiles() {
        for (int row = 0; row < getActualNumberOfRows(); ++row) {
            for (int column = 0; column < getActualNumberOfColumns(); ++column) {
                int index = getTileIndexForRowAndColumn(row, column);

                if (index < mCellArray.size()) {
                    View cell = mCellArray.get(index);
                    if (cell != null) {
                        unloadTileForRowAndColumn(row, column);
                    }
                }
            }
        }
    }

    /**
     * Expects a loaded divider in the slot; loadVisibleDividers calls it only after checking for
     * null.
     */
    private void unloadDividerAtIndex(int index) {
        View dividerView = mDividerArray.get(index);

        // divider view를 언로드한다.
        BKView.removeFromSuperview(dividerView);

        mDividerArray.set(index, null);
        mVisibleDividers.remove(dividerView);
    }

    /**
     * The delegate is told before the view is removed and the slot cleared, so during that call
     * getCellForTileAtIndexPath still returns the cell. The cell is released only when it is a
     * BKViewBase.
     */
    private void unloadTileForRowAndColumn(int row, int column) {
        int index = getTileIndexForRowAndColumn(row, column);
        View cell = mCellArray.get(index);

        if (mCellsToAppear.contains(cell)) {
            mCellsToAppear.remove(cell);
        }

        // delegate method를 호출한다.
        if (mDelegate != null) {
            mDelegate.tileViewWillUnloadCellAtIndexPath(this, getIndexPathForTileAtIndex(index));
        }

        // cell을 제거한다.
        BKView.removeFromSuperview(cell);

        mCellArray.set(index, null);

        if (cell instanceof BKViewBase) {
            ((BKViewBase)cell).release();
        }
    }

    private void willDisplayCellAtIndexPath(IndexPath indexPath) {
        if (mDelegate != null) {
            mDelegate.tileViewWillDisplayCellAtIndexPath(this, indexPath);
        }
    }
}
