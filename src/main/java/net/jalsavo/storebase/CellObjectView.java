/*
 * Shows a single StoreViewCell child built from a DisplayUnit, and routes most view-tree queries
 * and lifecycle events to that cell before or after the superclass. setObject reads the
 * configuration properties and resolves the display unit from the catalog or builds a stand-alone
 * one. The cell itself is requested from the owning StoreBaseView through DataSource in
 * loadCellForDisplayUnit, and reloadData always tears down the old cell first. Whether a load
 * happens now, on activation, or on the next show depends on the lazy-loading property, the
 * activated state and the hidden state.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class CellObjectView extends StoreObjectView {

    /**
     * Unit the current cell is built from. It can be set while no cell is loaded, and the next
     * reloadData then builds from it.
     */
    protected DisplayUnit mDisplayUnit;
    /**
     * Null whenever no cell is loaded. Only loadCellForDisplayUnit sets it and only
     * unloadCurrentCell clears it, so every forwarding method checks it first.
     */
    protected StoreViewCell mCell;

    private String mAlternateName;
    private StoreCatalog mCatalog;

    private boolean mLoadsImmediately;
    /**
     * Deferred-reload flag: set when the display unit changes while the view is activated but
     * hidden, consumed and cleared by setHidden(false).
     */
    protected boolean mLoadsWhenShow;
    private boolean mBackgroundLoading;
    /**
     * When true, getDisplayUnitForIdentifier ignores any catalog entry and always builds a fresh
     * unit carrying download hints.
     */
    private boolean mDataDownloadable;
    private boolean mDecodesHtml;
    private Uri mDataURL;
    private String mDataPath;
    private String mDataKey;

    public CellObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Returns a zero size whatever the helper and frame are.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0.0f, 0.0f);
    }

    /**
     * Reads each value as a string, decodes it with BKString.HTMLDecodedString, and merges the
     * decoded copy back through appendDataDict rather than swapping the map. Keys are cast to
     * String, so a non-String key would throw.
     */
    protected void decodeHtmlForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> formData = displayUnit.getDataDict();
        HashMap<String, Object> newFormData = new HashMap<>(formData.size());
        for (Object o : formData.keySet()) {
            String name = (String) o;
            String value = BKHashMap.getStringForKey(formData, name);
            value = BKString.HTMLDecodedString(value);
            newFormData.put(name, value);
        }
        displayUnit.appendDataDict(newFormData);
    }

    @Override
    protected void didActivate() {
        // A cell that was never loaded, for example because lazy-loading was on, is built on first
        // activation.
        super.didActivate();
        if (mCell == null)
            this.reloadData();
    }

    @Override
    public void disappearSubviews() {
        if (mCell != null)
            mCell.didDisappear();
    }

    @Override
    public void discardCachesForSubViews() {
        if (mCell != null)
            mCell.discardCaches();
    }

    public String getAlternateName() { return mAlternateName; }
    public StoreCatalog getCatalog() { return mCatalog; }

    /**
     * The owner must be a StoreBaseView, which serves as the DataSource; any other owner makes the
     * cast throw ClassCastException.
     */
    public DataSource getDataSource() {
        return (StoreBaseView)this.getOwner();
    }

    /**
     * Uses the catalog entry unless it is missing or data-downloadable is set; in both cases a new
     * "showcase"/"cell" unit is built instead. Example: id "a" with downloadable on and a data-url
     * gives {id: a, has-own-sbml: yes, data-downloadable: yes, data-url: …}. A unit is always
     * returned, but mCatalog must be non-null.
     */
    protected DisplayUnit getDisplayUnitForIdentifier(String uniqueId) {
        DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(uniqueId);
        if (displayUnit == null || mDataDownloadable) {
            HashMap<String, Object> dataDict = new HashMap<>();
            dataDict.put("id", uniqueId);
            dataDict.put("has-own-sbml", "yes");
            if (mDataDownloadable) {
                dataDict.put("data-downloadable", "yes");
                if (mDataURL != null)
                    dataDict.put("data-url", mDataURL.toString());
            }
            displayUnit = new DisplayUnit(uniqueId, "showcase", "cell", dataDict);
        }
        return displayUnit;
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // The cell gets first say; the superclass answers only when no cell is loaded or the cell
        // returns null.
        HashMap<String, Object> formData = null;
        if (mCell != null)
            formData = mCell.getFormDataForIdentifier(identifier);
        if (formData != null) {
            return formData;
        }
        return super.getFormDataForIdentifier(identifier);
    }

    @Override
    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        StoreBaseView hostView = null;
        if (mCell != null)
            hostView = mCell.getHostViewForObjectView(objectView);
        if (hostView != null) {
            return hostView;
        }
        return super.getHostViewForObjectView(objectView);
    }

    public boolean getLoadsImmediately() {
        return mLoadsImmediately;
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Only the cell lookup runs while holding this view's monitor; the superclass fallback
        // runs after the lock is released.
        synchronized (this) {
            if (mCell != null) {
                PapyrusObjectView target = mCell.getObjectViewForIdentifier(identifier);
                if (target != null) {
                    return target;
                }
            }
        }
        return super.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        // Superclass results come first and the cell's matches are appended to the same list, so
        // the returned list is the one super produced.
        ArrayList<PapyrusObjectView> targets = super.getObjectViewsForGroup(groupName);
        synchronized (this) {
            if (mCell != null) {
                targets.addAll(mCell.getObjectViewsForGroup(groupName));
            }
        }
        return targets;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerId) {
        ArrayList<PapyrusObjectView> targets = super.getObjectViewsForOwner(ownerId);
        synchronized (this) {
            if (mCell != null) {
                targets.addAll(mCell.getObjectViewsForOwner(ownerId));
            }
        }
        return targets;
    }

    @Override
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        synchronized (this) {
            if (mCell != null) {
                StoreBaseView targetView = mCell.getStoreViewForIdentifier(identifier);
                if (targetView != null) {
                    return targetView;
                }
            }
        }
        return super.getStoreViewForIdentifier(identifier);
    }

    @Override
    public boolean handleBackPressed() {
        // A loaded cell can consume the back press; otherwise the superclass handles it.
        if (mCell != null) {
            if (mCell.handleBackPressed())
                return true;
        }
        return super.handleBackPressed();
    }

    protected void loadCellForDisplayUnit(DisplayUnit displayUnit) {
        // The cell is added as a child before mCell is assigned. didAppear is sent only when the
        // cell already has a catalog.
        StoreViewCell cell = this.getDataSource().cellViewGetCellForDisplayUnit(this, displayUnit);
        addView(cell);
        mCell = cell;
        if (mCell.getCatalog() != null)
            mCell.didAppear();
    }

    @Override
    public boolean needsBackgroundLoading() {
        if (mBackgroundLoading)
            return true;
        return super.needsBackgroundLoading();
    }

    @Override
    public boolean needsInquiringPoints() {
        // Without a cell there is nothing to inquire, so the answer is false.
        return mCell != null && mCell.needsInquiringPoints();
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {

        // "load" takes the unit id from display-unit, falling back to id. It always returns here,
        // even with no id, so super never sees a "load" action.
        if (action.equals("load")) {

            String uniqueId = params.valueForProperty("display-unit");
            if (uniqueId == null)
                uniqueId = params.valueForProperty("id");

            if (uniqueId != null) {
                DisplayUnit displayUnit = getDisplayUnitForIdentifier(uniqueId);
                if (displayUnit != null) {
                    this.setDisplayUnit(displayUnit);
                    this.updateCatalogView();
                }
            }

            return;
        }

        super.performAction(action, params);
    }

    @Override
    public void reloadData() {
        // Removing the old cell first keeps at most one cell child under this view.
        if (mCell != null)
            this.unloadCurrentCell();

        if (mDisplayUnit != null)
            this.loadCellForDisplayUnit(mDisplayUnit);

        // The when-loaded action and script run even if no display unit was set and no cell was
        // built.
        this.performActionWhenLoaded();
        this.performScriptWhenLoaded();
    }

    @Override
    public void resumeSubviews() {
        if (mCell != null)
            mCell.didResume();
    }

    @Override
    public Object scriptDataForKey(BKScriptContext context, String key, Object realData) {

        // Acts as a setter when realData is a HashMap (it merges into the unit's data and returns
        // null) and as a getter otherwise. With no unit it returns null and ignores realData.
        if (key.equals("display-unit")) {
            if (mDisplayUnit != null) {
                if (realData instanceof HashMap) {
                    mDisplayUnit.appendDataDict((HashMap<String, Object>)realData);
                    return null;
                }
                return mDisplayUnit.getDataDict();
            }
            return null;
        }

        return super.scriptDataForKey(context, key, realData);
    }

    public void setAlternateName(String alternateName) {
        mAlternateName = alternateName;
    }

    public void setCatalog(StoreCatalog catalog) { mCatalog = catalog; }

    public void setDisplayUnit(DisplayUnit displayUnit) {
        // Decoding happens before any reload so the new cell sees decoded values; it alters the
        // passed unit in place.
        mDisplayUnit = displayUnit;
        if (mDecodesHtml) {
            if (displayUnit != null)
                decodeHtmlForDisplayUnit(displayUnit);
        }
        // Activated and visible means reload now; activated but hidden defers to setHidden; not
        // activated only drops the old cell, leaving didActivate to load the new one.
        if (this.activated()) {
            if (!this.isHidden()) {
                this.disappearSubviews();
                this.reloadData();
            } else {
                mLoadsWhenShow = true;
            }
        } else if (mCell != null) {
            this.disappearSubviews();
            this.unloadCurrentCell();
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        super.setHidden(hidden);
        // A reload deferred by setDisplayUnit runs once on the first show, then the flag is
        // cleared.
        if (!hidden) {
            if (mLoadsWhenShow) {
                this.disappearSubviews();
                this.reloadData();
                mLoadsWhenShow = false;
            }
        }
    }

    public void setLoadsImmediately(boolean loadsImmediately) {
        mLoadsImmediately = loadsImmediately;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        String alternateName = this.valueForProperty("alternate-name", null);
        String catalogId = this.valueForProperty("catalog", null);

        mAlternateName = alternateName;

        // The default catalog is used unless the catalog property names another.
        mCatalog = this.getDefaultCatalog();
        if (catalogId != null)
            mCatalog = this.getCatalogForIdentifier(catalogId);

        // lazy-loading defaults to true, so loading is immediate only when it is explicitly false.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
        mBackgroundLoading = boolValueForProperty("background-loading", false);
        mDataDownloadable = boolValueForProperty("data-downloadable", false);
        mDecodesHtml = boolValueForProperty("decodes-html", false);

        // The URL, path and key are read only for downloadable data.
        if (mDataDownloadable) {
            mDataURL = this.URLForProperty("data-url");
            mDataPath = this.valueForProperty("data-path", null);
            mDataKey = this.valueForProperty("data-key", null);
        }

        // The lookup also reads mDataDownloadable and mDataURL, so it follows them.
        String uniqueId = this.valueForProperty("display-unit", null);
        if (uniqueId != null)
            mDisplayUnit = getDisplayUnitForIdentifier(uniqueId);

        if (mDecodesHtml) {
            if (mDisplayUnit != null)
                decodeHtmlForDisplayUnit(mDisplayUnit);
        }

        // Without immediate loading, the cell waits for didActivate or a later setDisplayUnit.
        if (mLoadsImmediately)
            this.reloadData();
    }

    @Override
    public void setProperties(HashMap<String, Object> attrs) {
        super.setProperties(attrs);
        for (Object o : attrs.keySet()) {
            String key = (String) o;
            String value = BKHashMap.getStringForKey(attrs, key);
            if (key.equals("alternate-name")) {
                mAlternateName = value;
            } else if (key.equals("display-unit")) {
                // The field is assigned directly: unlike setDisplayUnit, no HTML decoding and no
                // reload happen here.
                mDisplayUnit = this.getDisplayUnitForIdentifier(value);
            }
        }
    }

    @Override
    public void suspendSubviews() {
        if (mCell != null)
            mCell.didSuspend();
    }

    /**
     * Requires a loaded cell; each caller checks mCell first.
     */
    protected void unloadCurrentCell() {
        mCell.removeFromSuperview();
        mCell = null;
    }

    @Override
    public void updateDateLabels() {
        if (mCell != null)
            mCell.updateDateLabels();
    }

    @Override
    public void updateExpiryLabels() {
        if (mCell != null)
            mCell.updateExpiryLabels();
    }

    @Override
    public void updateMediaViews() {
        if (mCell != null)
            mCell.updateMediaViews();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        if (mCell != null)
            mCell.updateStatus();
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Cell validation runs first and a failure stops there; the superclass validates only
        // after the cell passes or when no cell is loaded.
        boolean cellResult = true;
        if (mCell != null) {
            cellResult = mCell.validateFormDataForIdentifier(identifier);
            if (!cellResult)
                return false;
        }
        if (!super.validateFormDataForIdentifier(identifier)) {
            return false;
        }
        return true;
    }

    public interface Delegate {
        void cellViewDidSelectCell(CellObjectView cellView);
    }

    /**
     * Implemented by the owning StoreBaseView, which builds the cell for a display unit.
     */
    public interface DataSource {
        StoreViewCell cellViewGetCellForDisplayUnit(CellObjectView cellView, DisplayUnit displayUnit);
    }

}
