/*
 * Provides a BKGridView that can be used wherever a ShowcaseObjectViewImpl is expected. Each
 * interface query returns a fixed value (0, false, null or a zero Size), and each setter, insert,
 * delete, move, reload, layout and scroll method has an empty body. Layout and drawing come from
 * BKGridView, and this class sets only the autoresizing mask.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class ShowcaseGridView extends BKGridView implements ShowcaseObjectView.ShowcaseObjectViewImpl {
    public ShowcaseGridView(Context context) {
        super(context);
    }

    public ShowcaseGridView(Context context, Rect frame) {
        super(context, frame);
    }

    public ShowcaseGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @Override
    protected void initAttributes() {
        // The base attributes are applied first, and the autoresizing mask is then set on top of
        // them.
        super.initAttributes();
        // flexible width and height
        setAutoresizingMask(18);

    }

    /* ShowcaseObjectViewImpl */

    @Override
    public int getDefaultMoreCount() {
        // The queries in this group describe an empty view: zero cells, zero pages, page 0,
        // zero-sized cells, and no header, footer or content view.
        return 0;
    }
    
    @Override
    public boolean isFooterFloating() {
        return false;
    }
    
    @Override
    public boolean isHeaderFloating() {
        return false;
    }
    
    @Override
    public boolean isEagerLoading() {
        return false;
    }
    
    @Override
    public View getFooterView() {
        return null;
    }
    
    @Override
    public View getHeaderView() {
        return null;
    }
    
    @Override
    public Size getCellSize() {
        return new Size(0.0f, 0.0f);
    }
    
    @Override
    public int getCurrentPage() {
        return 0;
    }
    
    @Override
    public int getNumberOfPages() {
        return 0;
    }
    
    @Override
    public int getNumberOfCells() {
        return 0;
    }
    
    /**
     * Setters such as this one keep nothing, so the getters keep returning their fixed values
     * after any call.
     */
    @Override
    public void setEagerLoading(boolean eagerLoading) {
    }
    
    @Override
    public void setFooterView(View footerView) {
    }
    
    @Override
    public void setHeaderFloating(boolean headerFloating) {
    }
    
    @Override
    public void setHeaderView(View headerView) {
    }
    
    @Override
    public void setFooterFloating(boolean footerFloating) {
    }
    
    @Override
    public Size getSizeForCellAtIndex(int index) {
        return new Size(0.0f, 0.0f);
    }
    
    @Override
    public ArrayList<View> getVisibleCells() {
        // Returns null rather than an empty list, so a caller that iterates the result must check
        // for null first.
        return null;
    }
    
    /**
     * Insert and delete calls leave the grid unchanged, so getNumberOfCells stays 0 afterwards.
     */
    @Override
    public void insertCellsAtIndexes(IndexSet indexes, boolean animated) {
    }
    
    @Override
    public void insertCellAtIndex(int index, boolean animated) {
    }
    
    @Override
    public void deleteCellsAtIndexes(IndexSet indexes, boolean animated) {
    }
    
    @Override
    public void deleteCellAtIndex(int index, boolean animated) {
    }
    
    @Override
    public void moveToPageAtIndex(int index, boolean animated) {
    }
    
    @Override
    public void reloadData() {
    }
    
    @Override
    public void updateLayout() {
    }
    
    @Override
    public void unloadOffscreenCells() {
    }
    
    @Override
    public ShowcaseViewCell getViewForCellAtIndex(int index) {
        return null;
    }
    
    @Override
    public int getIndexOfCell(ShowcaseViewCell cell) {
        // Returns 0 for any cell, including one that is not in this grid, so a result of 0 does
        // not show that the cell is at index 0.
        return 0;
    }
    
    /**
     * The scroll methods have no effect, whatever index or animated flag is passed.
     */
    @Override
    public void scrollToTop() {
    }
    
    @Override
    public void scrollToBottom() {
    }
    
    @Override
    public void scrollCellAtIndexToVisible(int index, boolean animated) {
    }
    
    @Override
    public void scrollCellAtIndexToTop(int index, boolean animated) {
    }
    
    @Override
    public void scrollCellAtIndexToCenter(int index, boolean animated) {
    }
    
    @Override
    public void scrollCellAtIndexToBottom(int index, boolean animated) {
    }
    
    @Override
    public BKView getContentView() {
        return null;
    }
}
