/*
 * Wraps the framework ListView so rows come from a DataSource and clicks go to a Delegate, instead
 * of an adapter the caller writes. reloadData installs a fresh private adapter that reads the
 * count and row views from the data source on demand, and updateStatus asks that same adapter to
 * refresh. Each constructor configures the list and registers this object as its own click and
 * long-click listener. It then runs the initAttributes and initSubviews hooks in that order.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class BKListView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public interface DataSource {
        int getNumberOfItemsInListView(BKListView listView);
        View getViewForListView(BKListView listView, int index, View cell);
    }

    public interface Delegate {
        void listViewDidClickItem(BKListView listView, View item, int index, long itemId);
        void listViewDidLongClickItem(BKListView listView, View item, int index, long itemId);
    }

    /**
     * Each row id is its position and getItem returns null, so callers identify rows by index
     * only.
     */
    private class BKListViewAdapter extends BaseAdapter {
        private BKListView mListView;

        public BKListViewAdapter(BKListView listView) {
            mListView = listView;
        }

        @Override
        public int getCount() {
            return mDataSource.getNumberOfItemsInListView(mListView);
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View cell, ViewGroup parent) {
            return mDataSource.getViewForListView(mListView, index, cell);
        }
    }

    private DataSource mDataSource;
    private Delegate mDelegate;

    private BKListViewAdapter mAdapter;

    public BKListView(Context context) {
        super(context);
        initListView();
        this.initAttributes();
        this.initSubviews();
    }

    public void setLayoutParams(int width, int height) {
        super.setLayoutParams(new AbsListView.LayoutParams(width, height));
    }

    /**
     * Uses the one value for both width and height.
     */
    public void setLayoutParams(int dimen) {
        super.setLayoutParams(new AbsListView.LayoutParams(dimen, dimen));
    }

    public BKListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initListView();
        this.initAttributes();
        this.initSubviews();
    }

    public BKListView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initListView();
        this.initAttributes();
        this.initSubviews();
    }

    private void initListView() {
        setCacheColorHint(Color.TRANSPARENT);
        setDividerHeight(0);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    /**
     * Maps an adapter position to a child index by subtracting the first visible position; rows
     * off screen give null. Example: with rows 5 to 9 visible, index 7 returns child 2.
     */
    public View getCellForListViewAtPosition(int index) {
        int firstIndex = getFirstVisiblePosition();
        int lastIndex = getLastVisiblePosition();
        if (index >= firstIndex && index <= lastIndex) {
            return getChildAt(index - firstIndex);
        } else {
            return null;
        }
    }

    public ArrayList<View> getVisibleCells() {
        ArrayList<View> cells = new ArrayList<View>();
        for (int i = 0; i < this.getChildCount(); i++)
            cells.add(getChildAt(i));
        return cells;
    }

    protected void initAttributes() {
    }

    protected void initSubviews() {
    }

    public void onItemClick(AdapterView<?> adapterView, View cell, int index, long id) {
        if (mDelegate != null)
            mDelegate.listViewDidClickItem(this, cell, index, id);
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View cell, int index, long id) {
        if (mDelegate != null)
            mDelegate.listViewDidLongClickItem(this, cell, index, id);
        // Returning true consumes the long press even when no delegate is set, so no item click
        // follows it.
        return true;
    }

    public void release() {
        setAdapter(null);
    }

    /**
     * The data source must be set first, because the new adapter reads it for the count once the
     * list lays out.
     */
    public void reloadData() {
        mAdapter = new BKListViewAdapter(this);
        this.setAdapter(mAdapter);
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Needs an earlier reloadData, since only that call creates the adapter notified here.
     */
    public void updateStatus() {
        mAdapter.notifyDataSetChanged();
    }
}
