/*
 * A single-section list of search results that acts as data source and delegate for a BKTableView.
 * It translates the table's index-path callbacks into row-index calls on its own DataSource and
 * Delegate. Row counts and cells come from the DataSource, while selection and row heights go
 * through the Delegate. Headers, zooming and scroll events are left empty. The table is supplied
 * through setResultTable, and insertions and reloads are forwarded to it only once it is set.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Rect;

public class BKSearchResultListView extends BKView implements BKTableView.DataSource, BKTableView.Delegate {
  private BKTableView mResultTable;
  private Delegate mDelegate;
  private DataSource mDataSource;

  public BKSearchResultListView(Context context) {
    super(context);
  }

  public BKSearchResultListView(Context context, Rect frame) {
    super(context, frame);
  }

  public BKSearchResultListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BKSearchResultListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void addResultAtIndex(int index) {
    // Builds a one-element list of index paths pairing 0 with index, to match the single section;
    // nothing happens until a result table is set.
    ArrayList indexPaths = BKArrayList.getArrayWithObjects(new BKTableView.IndexPath[]{new BKTableView.IndexPath(0, index)});
    if (mResultTable != null) {
      mResultTable.insertRowsAtIndexPaths(indexPaths);
    }
  }

  public BKTableView getResultTable() {
    return mResultTable;
  }

  public void reloadData() {
    if (mResultTable != null) {
      mResultTable.reloadData();
    }
  }

  /**
   * There is always one section, so only indexPath.row is passed on to the DataSource and
   * Delegate.
   */
  public int getNumberOfSectionsInTableView(BKTableView tableView) {
    return 1;
  }

  /**
   * No view is offered for zooming.
   */
  public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
    return null;
  }

  /**
   * Scroll events are ignored.
   */
  public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) { }
  public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean willDecelerate) { }
  public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) { }
  public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View zoomView, float scale) { }
  public void scrollViewDidScroll(BKScrollViewBase scrollView) { }
  public void scrollViewDidZoom(BKScrollViewBase scrollView) { }
  public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) { }
  public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) { }
  public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View zoomView) { }

  public void setDataSource(DataSource dataSource) {
    mDataSource = dataSource;
  }

  public void setDelegate(Delegate delegate) {
    mDelegate = delegate;
  }

  public void setResultTable(BKTableView resultTable) {
    mResultTable = resultTable;
  }

  /**
   * Only the row is reported, so the delegate sees a flat result index.
   */
  public void tableViewDidSelectRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
    if (mDelegate != null) {
      mDelegate.searchViewDidSelectSearchResultAtIndex(this, indexPath.row);
    }
  }

  /**
   * No headers: zero height here and a null view below.
   */
  public float tableViewGetHeightForHeaderInSection(BKTableView tableView, int section) {
    return 0;
  }

  /**
   * The delegate chooses each row height; without a delegate, every row is 44 dp converted to
   * pixels.
   */
  public float tableViewGetHeightForRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
    if (mDelegate != null) {
      return mDelegate.searchViewGetSearchResultHeightForRowAtIndex(this, indexPath.row);
    }
    return DisplayUtils.DP2PX(44f);
  }

  /**
   * Cells and the row count come straight from the DataSource without a null check, so one must be
   * set before the table asks for rows.
   */
  public View tableViewGetCellForRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
    return mDataSource.searchResultListViewGetCellForResultAtIndex(this, indexPath.row);
  }

  public int tableViewGetNumberOfRowsInSection(BKTableView tableView, int section) {
    return mDataSource.getNumberOfResultsInSearchResultListView(this);
  }

  public View tableViewGetViewForHeaderInSection(BKTableView tableView, int section) {
    return null;
  }

  /**
   * Indices are row positions within the single section.
   */
  public interface Delegate {
    void searchViewDidSelectSearchResultAtIndex(BKSearchResultListView listView, int index);
    float searchViewGetSearchResultHeightForRowAtIndex(BKSearchResultListView listView, int index);
  }

  /**
   * The count bounds the indices for which cells will be requested.
   */
  public interface DataSource {
    int getNumberOfResultsInSearchResultListView(BKSearchResultListView listView);
    View searchResultListViewGetCellForResultAtIndex(BKSearchResultListView listView, int index);
  }
}
