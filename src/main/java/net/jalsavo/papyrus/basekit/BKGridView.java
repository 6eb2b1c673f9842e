/*
 * A BKView subclass that stores a grid delegate and a data source supplied through setters. The
 * delegate addresses cells by row and column with IndexPath, while the data source counts and
 * builds cells by a single box index and also supplies header and footer views. The scrolling and
 * paging accessors return fixed values.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;

public class BKGridView extends BKView {

	/**
	 * Extends the scroll view delegate, so one delegate object receives both scroll callbacks and
	 * cell selection and display callbacks.
	 */
	public interface Delegate extends BKScrollView.Delegate {
		void gridViewDidSelectCellAtIndexPath(BKGridView gridView, IndexPath indexPath);
		void gridViewWillDisplayCellAtIndexPath(BKGridView gridView, IndexPath indexPath);
	}

	public interface DataSource {

		int getNumberOfBoxesInGridView(BKGridView gridView);

		/**
		 * Cells are requested by a flat box index, not by IndexPath.
		 */
		View gridViewGetCellForBoxAtIndex(BKGridView gridView, int boxIndex);

		View getViewForHeaderInGridView(BKGridView gridView);

		/**
		 * The header and footer each have a normal view and a separate hidden view.
		 */
		View getHiddenViewForHeaderInGridView(BKGridView gridView);

		View getViewForFooterInGridView(BKGridView gridView);

		View getHiddenViewForFooterInGridView(BKGridView gridView);

	}

	/**
	 * Mutable row and column pair with no equals or hashCode, so two instances with the same row
	 * and column still compare unequal.
	 */
	public static class IndexPath {

		public int row;
		public int column;

		public IndexPath(int row, int column) {
			this.row = row;
			this.column = column;
		}

	}

	private Delegate delegate;
	private DataSource dataSource;

	public BKGridView(Context context) {
		super(context);
	}

	public BKGridView(Context context, Rect frame) {
		super(context, frame);
	}

	public BKGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public BKGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean bounces() {
		return false;
	}

	public void setBounces(boolean bounces) {

	}

	public int getIndexForBoxAtIndexPath(IndexPath indexPath) {
		return Integer.MAX_VALUE - 1;
	}

	public boolean isPagingEnabled() {
		return false;
	}

	public boolean isScrolling() {
		return false;
	}

	@Override
	public boolean scrollsToTop() {
		return false;
	}

	public void setPagingEnabled( boolean pagingEnabled ) {

	}

	public void setScrollsToTop() {

	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

}
