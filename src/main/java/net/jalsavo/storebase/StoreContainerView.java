/*
 * Hosts store content, keeping a stack of detail views, a queue of object views waiting to reload,
 * and the current showcase sort type and order. The sort settings start as RECENT and NOORDER in
 * initAttributes, are read back from the default preferences when the markup view finishes
 * loading, and are written back whenever setSortType changes them. Both preference keys begin with
 * getUserDefaultsKey(). setDisplayUnit records the unit's environment and, when usesModuleLoader()
 * is true, a module loader. didResume puts the recorded environment back, and getResourceLoader
 * prefers the module loader over the catalog's own loader.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreContainerView extends StoreBaseView {
    protected BKView mDetailContainer;
    protected BKView mDimView;
    protected PapyrusResourceLoader mModuleLoader;
    private ArrayList<StoreDetailBaseView> mDetailStack;
    private StoreCatalog.ShowcaseSortType mSortType;
    private StoreCatalog.ShowcaseSortOrder mSortOrder;
    private SubViewController.SubViewOrientation mOrientation;
    protected HashMap<String, Object> mLastEnvironment;
    protected ArrayList<StoreObjectView> mViewsToReload;
    private View mCoverView;

    /**
     * A stored name that matches no ShowcaseSortOrder constant makes valueOf throw
     * IllegalArgumentException. When no value is stored, the current order is left as it is.
     */
    private void restoreRecentSortOrder() {
        SharedPreferences defaults;
        String key;
        String value;

        defaults = BaseKit.getDefaultPreferences();
        key = String.format("%s:RecentSortOrder", getUserDefaultsKey());
        value = defaults.getString(key, null);
        if (value != null) {
            mSortOrder = StoreCatalog.ShowcaseSortOrder.valueOf(value);
        }
    }

    public StoreContainerView(Context context) {
        super(context);
    }

    public StoreContainerView(Context context, Rect frame) {
        super(context, frame);
    }

    public StoreContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void cancelReloadingView(StoreObjectView storeView) {
        if (mViewsToReload.contains(storeView)) {
            mViewsToReload.remove(storeView);
        }
    }

    /**
     * Puts back the environment recorded by the last setDisplayUnit, since the display unit's
     * environment may have been replaced while this view was paused.
     */
    public void didResume() {
        super.didResume();
        DisplayUnit displayUnit = getDisplayUnit();
        displayUnit.setEnvironment(mLastEnvironment);
    }

    /**
     * Checks the parent chain from the view's parent upward, so the view itself is never returned.
     * The nearest enclosing container wins, and null comes back when none is found.
     */
    public static StoreContainerView getContainerViewForDescendant(View view) {
        for (ViewParent obj = view.getParent(); obj != null; obj = obj.getParent()) {
            if (obj instanceof StoreContainerView) {
                return (StoreContainerView)obj;
            }
        }

        return null;
    }

    public View getCoverView() {
        return mCoverView;
    }

    public BKView getDetailContainer() {
        return mDetailContainer;
    }

    public ArrayList<StoreDetailBaseView> getDetailStack() {
        return mDetailStack;
    }

    public BKView getDimView() {
        return mDimView;
    }

    public PapyrusResourceLoader getResourceLoader() {
        if (mModuleLoader != null) {
            return mModuleLoader;
        }

        return getCatalog().getResourceLoader();
    }

    public StoreCatalog.ShowcaseSortOrder getSortOrder() {
        return mSortOrder;
    }

    public StoreCatalog.ShowcaseSortType getSortType() {
        return mSortType;
    }

    /**
     * Returns null here, and String.format then writes the key prefix as the text null, so every
     * container that keeps this key reads and writes the same preference entries.
     */
    public String getUserDefaultsKey() {
        return null;
    }

    protected void initAttributes() {
        super.initAttributes();
        mDetailStack = new ArrayList<StoreDetailBaseView>();
        mViewsToReload = new ArrayList<StoreObjectView>();
        mSortType = StoreCatalog.ShowcaseSortType.RECENT;
        mSortOrder = StoreCatalog.ShowcaseSortOrder.NOORDER;
    }

    public void release() {
        super.release();
    }

    /**
     * Iterates over a copy, so views can be scheduled or cancelled while reloading runs. Only
     * activated views are reloaded, and entries stay queued until cancelReloadingView or
     * resetSubviews removes them.
     */
    public void reloadScheduledViews() {
        for (StoreObjectView storeView : new ArrayList<StoreObjectView>(mViewsToReload)) {
            if (storeView.activated()) {
                storeView.disappearSubviews();
                storeView.reloadData();
            }
        }
    }

    /**
     * Empties the reload queue, since the queued views belong to the subviews that are being
     * reset.
     */
    public void resetSubviews() {
        super.resetSubviews();
        mViewsToReload.clear();
    }

    protected void restoreRecentSortType() {
        SharedPreferences defaults;
        String key;
        String value;

        defaults = BaseKit.getDefaultPreferences();
        key = String.format("%s:RecentSortType", getUserDefaultsKey());
        value = defaults.getString(key, null);
        if (value != null) {
            mSortType = StoreCatalog.ShowcaseSortType.valueOf(value);
        }
    }

    protected void saveRecentSortOrder() {
        SharedPreferences defaults;
        String key;
        SharedPreferences.Editor editor;

        defaults = BaseKit.getDefaultPreferences();
        key = String.format("%s:RecentSortOrder", getUserDefaultsKey());
        editor = defaults.edit();
        editor.putString(key, mSortOrder.name());
        editor.apply();
    }

    protected void saveRecentSortType() {
        SharedPreferences defaults;
        String key;
        SharedPreferences.Editor editor;

        defaults = BaseKit.getDefaultPreferences();
        key = String.format("%s:RecentSortType", getUserDefaultsKey());
        editor = defaults.edit();
        editor.putString(key, mSortType.name());
        editor.apply();
    }

    /**
     * The sort type and order are restored before sorting, so the showcases come up in the last
     * saved arrangement.
     */
    public void sbmlViewDidFinishLoading(final PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);
        restoreRecentSortType();
        restoreRecentSortOrder();
        sortShowcaseViews();
    }

    /**
     * New views are put at the front and duplicates are ignored, so reloadScheduledViews visits
     * the most recently scheduled view first.
     */
    public void scheduleToReloadView(StoreObjectView storeView) {
        if (! mViewsToReload.contains(storeView)) {
            mViewsToReload.add(0, storeView);
        }
    }

    public void setCoverView(View coverView) {
        mCoverView = coverView;
    }

    public void setDetailContainer(BKView detailContainer) {
        mDetailContainer = detailContainer;
    }

    public void setDimView(BKView dimView) {
        mDimView = dimView;
    }

    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);

        if (usesModuleLoader()) {
            mModuleLoader = getModuleLoaderForDisplayUnit(displayUnit);
        }

        mLastEnvironment = displayUnit.getEnvironment();
    }

    /**
     * Sorts before saving, so the saved values always match what is on screen. The type and order
     * go under two separate keys.
     */
    public void setSortType(StoreCatalog.ShowcaseSortType sortType, StoreCatalog.ShowcaseSortOrder sortOrder) {
        mSortType = sortType;
        mSortOrder = sortOrder;
        sortShowcaseViews();
        saveRecentSortType();
        saveRecentSortOrder();
    }

    /**
     * A showcase's own sort key and order take precedence, and the container's values fill in only
     * where the showcase has a null key or NOORDER. For example, a showcase with key "price" and
     * NOORDER, under container order DESCENDING, is sorted by price in descending order.
     */
    public void sortShowcaseViews() {
        String theSortKey = StoreCatalog.getSortKeyForSortType(mSortType);
        StoreCatalog.ShowcaseSortOrder theSortOrder = mSortOrder;
        ArrayList<ShowcaseObjectView> showcaseViews;

        showcaseViews = getShowcaseViewsSortable();
        for (ShowcaseObjectView showcaseView : showcaseViews) {
            String sortKey = showcaseView.getSortKey() != null ? showcaseView.getSortKey() : theSortKey;
            StoreCatalog.ShowcaseSortOrder sortOrder = showcaseView.getSortOrder() != StoreCatalog.ShowcaseSortOrder.NOORDER ? showcaseView.getSortOrder() : theSortOrder;
            showcaseView.sortBySortKey(sortKey, sortOrder);
        }
    }

    /**
     * Returns true here, so setDisplayUnit always replaces the module loader with the one for the
     * new unit.
     */
    public boolean usesModuleLoader() {
        return true;
    }
}
