/*
 * Shows a paged, rotating banner of catalog display units, with an optional row of page dots.
 * setObject reads the object's properties into fields and, when lazy loading is off, loads at
 * once; otherwise each didActivate reloads. reloadData first shows what the catalog already holds.
 * If a URL, file or script source is set, requestPages loads items on a background thread, writes
 * them into the catalog, then reloads on the main thread; otherwise it asks the main store to
 * refresh the named banner or collection. The inner BKBannerView gets its page count and page
 * views back through this class's data-source callbacks, and most other overrides pass calls on to
 * every loaded page view.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKBannerView;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

import org.liquidplayer.javascript.JSValue;

/**
 * Serves as both delegate and data source of the BKBannerView it builds in initSubviews; setObject
 * fills the configuration fields below from object properties.
 */
public class BannerObjectView extends StoreObjectView implements BKBannerView.Delegate, BKBannerView.DataSource {

    /**
     * Catalog key of the banner or collection, with "collection" removed; while it is still
     * "__DEFAULT__", setObject swaps it for the data URL, filename or script name.
     */
    private String mName;
    /**
     * Only consulted by isEqualToObjectView, and only when both views have one.
     */
    private String mAlternateName;
    private StoreCatalog mCatalog;
    private String mSubcatalog;
    /**
     * When non-null, every catalog read and write uses the categorized variant keyed by this
     * unit's identifier.
     */
    private DisplayUnit mCategory;
    private BKBannerView mBannerView;
    /**
     * Forces needsBackgroundLoading to report true.
     */
    private boolean mBackgroundLoading;
    /**
     * Selects collection storage over banner storage for every catalog call in this class.
     */
    protected boolean mUsesCollection;
    /**
     * Inverse of the "lazy-loading" property; when true, setObject loads and didActivate only
     * restarts rotation.
     */
    private boolean mLoadsImmediately;
    /**
     * Gates reading of data-url, data-path and data-key, and makes reloadData request pages.
     */
    private boolean mDataDownloadable;
    private Uri mDataURL;
    /**
     * Key of the array to use when the parsed JSON is an object rather than an array.
     */
    private String mDataPath;
    private String mDataKey;
    /**
     * Resource name looked up under "Texts" in the catalog; it takes precedence over mDataURL in
     * getDataURLForPages.
     */
    private String mFilename;
    /**
     * Name of a script-context function whose return value becomes the page items; checked before
     * any URL or file.
     */
    private String mDataScript;

    protected boolean mHasPageControl;
    protected boolean mInnerPageControl;
    /**
     * Zero means the page control takes its height from the dot size.
     */
    protected float mPageControlHeight;
    protected BKGeometry.BKGravity mPageControlPosition;
    protected Side mPageControlMargin;
    /**
     * A zero size means the dot size comes from the active dot image in layoutSubviews.
     */
    protected Size mPageDotSize;
    protected float mPageDotSpacing;

    protected BKPageControl mPageControl;

    /**
     * getDataSource returns the owner as this interface, so the owner must build one page view per
     * display unit.
     */
    public interface DataSource {
        BannerPageView bannerViewGetPageViewForDisplayUnit(BannerObjectView theView, DisplayUnit theUnit);
    }

    /**
     * Passed on only when the owner implements it; see bannerViewDidAppearPageAtIndex.
     */
    public interface Delegate {
        void bannerViewDidAppearPageAtIndex(BannerObjectView theView, int pageIndex);
    }

    public BannerObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Rebuilds the banner from whatever the catalog now holds, returns to the first page and
     * restarts rotation; requestPages calls it on the main thread after new data lands.
     */
    private void reloadPages() {
        // A request that ends after the page let the view go (its data source gone) shows nothing.
        if (destroyed())
            return;
        // Makes the banner re-query getNumberOfPagesInBannerView and its page views, so the
        // catalog has to be updated before this point.
        mBannerView.reloadData();
        mBannerView.setCurrentPage(0);
        mBannerView.startRotating();
        // The page count may have changed, so the dots are recounted and relaid out.
        if (mHasPageControl)
            updatePageControl();
    }

    /**
     * Chooses how fresh items arrive: loaded locally from a URL, file or script, or refreshed by
     * name through the main store; either path finishes by calling reloadPages.
     */
    private void requestPages() {
        DisplayUnit category = mCategory;
        // Captured as a final local so the background block uses the category that was set when
        // the request began.
        final String categoryId = (category != null) ? category.getIdentifier() : null;

        // Any local source takes this branch; with data-downloadable set but no data-url, all
        // three are null and the main store refresh below runs instead.
        if (mDataURL != null || mFilename != null || mDataScript != null) {
            BaseKit.performBlockInBackground(new Runnable() {
                public void run() {
                    // Runs off the main thread; a null result leaves the catalog untouched and
                    // triggers no reload.
                    ArrayList<Object> items = loadDataForPages();
                    if (items != null) {
                        if (mUsesCollection)
                            updateCollectionOfName(mName, items, categoryId, mCatalog);
                        else updateBannerOfName(mName, items, categoryId, mCatalog);
                        // View updates go back to the main thread, as Android requires.
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            public void run() {
                                reloadPages();
                            }
                        });
                    }
                }
            });
        }
        else {
            if (mUsesCollection) {
                // The RunBlock reloads the pages; when and on which thread it runs is up to the
                // store.
                getMainStore().updateCollectionOfName(mName,
                        categoryId, new Range(0, 0), null, mCatalog, new RunBlock() {
                            @Override
                            public void run(Object target) {
                                reloadPages();
                            }
                        }
                );
            }
            else {
                getMainStore().updateBannerOfName(mName, categoryId, mCatalog, new RunBlock() {
                    @Override
                    public void run(Object target) {
                        reloadPages();
                    }
                });
            }
        }
    }

    /**
     * Resets the named collection, then fills it with items; the categorized pair is used when
     * categoryId is non-null, otherwise the plain pair.
     */
    protected void updateCollectionOfName(String collectionName, ArrayList<Object> items, String categoryId, StoreCatalog catalog) {
        if (categoryId != null) {
            catalog.resetCategorizedCollectionOfName(collectionName, categoryId);
            catalog.updateCategorizedCollectionOfNameWithData(collectionName, categoryId, items);
        }
        else {
            catalog.resetCollectionOfName(collectionName);
            catalog.updateCollectionOfNameWithData(collectionName, items);
        }
    }

    /**
     * Same reset-then-fill sequence as updateCollectionOfName, applied to banner storage.
     */
    protected void updateBannerOfName(String bannerName, ArrayList<Object> items, String categoryId, StoreCatalog catalog) {
        if (categoryId != null) {
            catalog.resetCategorizedBannerOfName(bannerName, categoryId);
            catalog.updateCategorizedBannerOfNameWithData(bannerName, categoryId, items);
        }
        else {
            catalog.resetBannerOfName(bannerName);
            catalog.updateBannerOfNameWithData(bannerName, items);
        }
    }

    /**
     * Produces the raw page items. In script mode it calls the named function and converts its
     * result to a list. Otherwise it parses JSON from getDataURLForPages and keeps an array only.
     */
    protected ArrayList<Object> loadDataForPages() {
        if (mDataScript != null) {
            // The script context is fetched only while the view is not destroyed, so a destroyed
            // view yields null here.
            BKScriptContext scriptContext = (!destroyed()) ? getScriptContext() : null;
            JSValue scriptFunction = null;
            if (scriptContext != null)
                scriptFunction = scriptContext.getObjectForKeyedSubscript(mDataScript);
            if (scriptFunction != null) {
                ArrayList<Object> arguments = getScriptArgumentsForPages(scriptContext);
                JSValue result = scriptContext.callWithArguments(scriptFunction, arguments);
                if (result != null)
                    return JSValueUtils.toArray(result);
            }
            // Reached when there is no context, no function under mDataScript, or a null result.
            return null;
        }
        else {
            Uri dataURL = getDataURLForPages();
            Object dataObj = BKJsonParser.parseContentsOfURL(dataURL);
            ArrayList<Object> dataArray = null;
            // A top-level JSON array is used as is; for {"items":[...]} with data-path "items" the
            // nested list is used; an object with no data-path, or any other value, gives null.
            if (dataObj instanceof ArrayList)
                dataArray = (ArrayList<Object>)dataObj;
            if (dataObj instanceof HashMap && mDataPath != null)
                dataArray = BKHashMap.getArrayForKey((HashMap<String,Object>)dataObj, mDataPath);
            return dataArray;
        }
    }

    /**
     * Arguments passed to the data script; an empty list unless a subclass overrides it.
     */
    protected ArrayList<Object> getScriptArgumentsForPages(BKScriptContext scriptContext) {
        return new ArrayList<Object>();
    }

    /**
     * Resolves the file resource to a file URL when mFilename is set; otherwise returns mDataURL,
     * which may be null.
     */
    protected Uri getDataURLForPages() {
        if (mFilename != null) {
            String filePath = mCatalog.getResourcePathWithName(mFilename, "Texts");
            if (filePath != null)
                return URLUtils.getFileURLWithPath(filePath);
            return URLUtils.getURLWithString("file://");
        }
        return mDataURL;
    }

    /**
     * Syncs the dot count with the banner and resets the dots to the first page.
     */
    private void updatePageControl() {
        mPageControl.setNumberOfPages(mBannerView.getNumberOfPages());
        mPageControl.setCurrentPage(0);
        // Zero or one page hides the dots.
        mPageControl.setHidden(mPageControl.getNumberOfPages() <= 1);
        // The control's width follows the number of dots.
        layoutSubviews();
    }

    /**
     * Reattaches the delegate and data source that didDeactivate cleared. Lazy views reload on
     * every activation; immediate ones were already loaded by setObject and only resume rotation.
     */
    @Override
    protected void didActivate() {
        super.didActivate();
        mBannerView.setDelegate(this);
        mBannerView.setDataSource(this);
        if (!mLoadsImmediately)
            reloadData();
        else
            mBannerView.startRotating();
    }

    /**
     * Detaching the data source keeps the banner from querying this view while it is inactive.
     */
    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        mBannerView.setDataSource(null);
        mBannerView.setDelegate(null);
        mBannerView.stopRotating();
    }

    /**
     * Pages the banner has not loaded come back null and are skipped; the same pattern repeats in
     * the loops below.
     */
    @Override
    public void suspendSubviews() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
            if (pageView != null)
                pageView.didSuspend();
        }
    }

    @Override
    public void resumeSubviews() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
            if (pageView != null)
                pageView.didResume();
        }
    }

    @Override
    public void disappearSubviews() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
            if (pageView != null)
                pageView.didDisappear();
        }
    }

    @Override
    public void discardCachesForSubViews() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
            if (pageView != null)
                pageView.discardCaches();
        }
    }

    /**
     * Stays in background-loading mode while the banner is mid-scroll, as well as when the
     * property asks for it.
     */
    @Override
    public boolean needsBackgroundLoading() {
        if (mBackgroundLoading || mBannerView.isScrolling())
            return true;
        return super.needsBackgroundLoading();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        int pageCount = mBannerView.getNumberOfPages();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
            if (pageView != null) {
                pageView.updateStatus();
                pageView.updateSubviews();
            }
        }
    }

    @Override
    public void performAction(String action, PapyrusActionParams actionParams) {
        super.performAction(action, actionParams);
    }

    @Override
    public void release() {
        super.release();
        mBannerView.release();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        mBannerView = new BKBannerView(getContext(), getBounds());
        mBannerView.setAutoresizingMask(0);
        mBannerView.setDelegate(this);
        mBannerView.setDataSource(this);
        addView(mBannerView);

        mPageControl = new BKPageControl(getContext());
        mPageControl.setAutoresizingMask(0);
        mPageControl.setHidden(true);
        addView(mPageControl);
    }

    @Override
    public boolean isEqualToObjectView(StoreObjectView objectView) {
        if (objectView instanceof BannerObjectView) {
            BannerObjectView bannerView = (BannerObjectView)objectView;
            if (!mName.equals(bannerView.getName()))
                return false;
            if (mAlternateName != null && bannerView.getAlternateName() != null
                    && !mAlternateName.equals(bannerView.getAlternateName()))
                return false;
            if (!mCatalog.getIdentifier().equals(bannerView.getCatalog().getIdentifier()))
                return false;
            return true;
        }
        return false;
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        float pageControlWidth = 0;
        float pageControlHeight = 0;
        Size pageControlSize = new Size(0, 0);

        if (mHasPageControl) {
            // Without an explicit dot size, the active dot image decides it
            if (mPageDotSize.equals(new Size(0, 0)))
                pageControlSize = ImageUtils.getImageSize(mPageControl.getActivePageDot());
            else
                pageControlSize = mPageDotSize;
            // Example: 10x10 dots, 3 pages, spacing 5 gives 3*10 + 5*2 = 40; one page gives 10 and
            // zero pages 0, since the spacing count is clamped at zero.
            pageControlWidth = (pageControlSize.width * mPageControl.getNumberOfPages()) + (mPageDotSpacing * Math.max(mPageControl.getNumberOfPages() - 1, 0));
            // Example: height property 0 with 10-point dots and margins 4 and 4 gives 10 + 8 = 18.
            pageControlHeight = (mPageControlHeight != 0) ? mPageControlHeight : pageControlSize.height;
            pageControlHeight += (mPageControlMargin.top + mPageControlMargin.bottom);
        }

        float width = getBounds().width;
        float height = getBounds().height;
        float bannerX = 0;
        float bannerY = 0;
        float pageControlX = 0;
        float pageControlY = 0;

        // Outer dots take height from the banner, and top gravity pushes the banner down by the
        // same amount; inner dots overlay the banner at full size.
        if (mHasPageControl && !mInnerPageControl) {
            height -= pageControlHeight;
            if (BKGeometry.BKGravity.isTop(mPageControlPosition))
                bannerY += pageControlHeight;
        }

        Size bannerSize = new Size(width, height);
        // Reframes only when the size differs.
        if (!mBannerView.getBounds().equals(bannerSize))
            mBannerView.setFrame(new Rect(bannerX, bannerY, width, height));

        if (mHasPageControl) {
            // Defaults to horizontally centred near the bottom. With bounds height 200, control
            // height 18 and dot height 10, y = 200 - 28/2 = 186; inner dots move up by 18 to 168.
            pageControlX = (getBounds().width - pageControlWidth) / 2;
            pageControlY = getBounds().height - (pageControlHeight + pageControlSize.height) /2;
            if (mInnerPageControl)
                pageControlY -= pageControlHeight;
            // Top gravity overrides y with (18 - 10) / 2 = 4; left and right gravity then override
            // x using the side margin.
            if (BKGeometry.BKGravity.isTop(mPageControlPosition))
                pageControlY = (pageControlHeight - pageControlSize.height) / 2;
            if (BKGeometry.BKGravity.isLeft(mPageControlPosition))
                pageControlX = mPageControlMargin.left;
            if (BKGeometry.BKGravity.isRight(mPageControlPosition))
                pageControlX = getBounds().width - (mPageControlMargin.right + pageControlWidth);
            // The frame is only as tall as a dot; margins affect position, not frame height.
            mPageControl.setFrame(new Rect(pageControlX, pageControlY, pageControlWidth, pageControlSize.height));
        }
    }

    /**
     * Maps "slide", "dissolve", "cross-dissolve" and "none"; a missing or unknown value gives
     * SLIDE.
     */
    private BKBannerView.BKBannerTransitionStyle getTransitionStyleForProperty(String propertyName) {
        BKBannerView.BKBannerTransitionStyle defaultStyle = BKBannerView.BKBannerTransitionStyle.SLIDE;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            if (value.equals("slide"))
                return BKBannerView.BKBannerTransitionStyle.SLIDE;
            else if (value.equals("dissolve"))
                return BKBannerView.BKBannerTransitionStyle.DISSOLVE;
            else if (value.equals("cross-dissolve"))
                return BKBannerView.BKBannerTransitionStyle.CROSS_DISSOLVE;
            else if (value.equals("none"))
                return BKBannerView.BKBannerTransitionStyle.NONE;
        }
        return defaultStyle;
    }

    @Override
    public void reloadData() {
        reloadPages();

        if (mDataDownloadable || mFilename != null || mDataScript != null)
            requestPages();

        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    @Override
    public boolean needsInquiringPoints() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
            if (pageView != null) {
                if (pageView.needsInquiringPoints())
                    return true;
            }
        }
        return false;
    }

    @Override
    public void updateDateLabels() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            StoreBaseView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
            if (pageView != null)
                pageView.updateDateLabels();
        }
    }

    @Override
    public void updateMediaViews() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            StoreBaseView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
            if (pageView != null)
                pageView.updateMediaViews();
        }
    }

    @Override
    public void updateExpiryLabels() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            StoreBaseView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
            if (pageView != null)
                pageView.updateExpiryLabels();
        }
    }

    public BKBannerView getBannerView() {
        return mBannerView;
    }

    public String getName() {
        return mName;
    }

    public String getAlternateName() {
        return mAlternateName;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public DisplayUnit getCategory() {
        return mCategory;
    }

    /**
     * Reports a zero size whatever helper or parent frame is given.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper objectHelper, Rect parentFrame) {
        return new Size(0, 0);
    }

    /**
     * Casts the owner to StoreBaseView, so an owner of another type throws ClassCastException
     * here.
     */
    public DataSource getDataSource() {
        return (StoreBaseView) getOwner();
    }

    public boolean isDataDownloadable() {
        return mDataDownloadable;
    }

    public BannerPageView getViewForPageAtIndex(int pageIndex) {
        return (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
    }

    public int getNumberOfPages() {
        return mBannerView.getNumberOfPages();
    }

    /**
     * Picks one of four catalog lookups by whether a category is set and whether collection
     * storage is used; getNumberOfDisplayUnits uses the same choice so the index range matches.
     */
    public DisplayUnit getDisplayUnitAtIndex(int unitIndex) {
        DisplayUnit category = mCategory;
        if (category != null) {
            if (mUsesCollection)
                return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(unitIndex, mName, category.getIdentifier());
            return mCatalog.getDisplayUnitAtIndexInBannerOfNameForCategory(unitIndex, mName, category.getIdentifier());
        }
        if (mUsesCollection)
            return mCatalog.getDisplayUnitAtIndexInCollectionOfName(unitIndex, mName);
        return mCatalog.getDisplayUnitAtIndexInBannerOfName(unitIndex, mName);
    }

    public int getNumberOfDisplayUnits() {
        DisplayUnit category = mCategory;
        if (category != null) {
            if (mUsesCollection)
                return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, category.getIdentifier());
            return mCatalog.getNumberOfDisplayUnitsInBannerOfNameForCategory(mName, category.getIdentifier());
        }
        if (mUsesCollection)
            return mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName);
        return mCatalog.getNumberOfDisplayUnitsInBannerOfName(mName);
    }

    @Override
    public void bannerViewDidAppearPageAtIndex(BKBannerView bannerView, int index) {
        mPageControl.setCurrentPage(index);
        if (getOwner() instanceof BannerObjectView.Delegate)
            ((BannerObjectView.Delegate)getOwner()).bannerViewDidAppearPageAtIndex(this, index);
    }

    @Override
    public void bannerViewDidLoadPageAtIndex(BKBannerView bannerView, int index) {
        BannerPageView bannerPageView = getViewForPageAtIndex(index);
        if (bannerPageView != null && bannerPageView.getCatalog() != null)
            bannerPageView.didAppear();
    }

    @Override
    public void bannerViewWillUnloadPageAtIndex(BKBannerView bannerView, int index) {
        BannerPageView bannerPageView = getViewForPageAtIndex(index);
        if (bannerPageView != null) {
            bannerPageView.didDisappear();
        }
    }

    @Override
    public View bannerViewGetViewForPageAtIndex(BKBannerView bannerView, int index) {
        return getDataSource().bannerViewGetPageViewForDisplayUnit(this, getDisplayUnitAtIndex(index));
    }

    @Override
    public int getNumberOfPagesInBannerView(BKBannerView bannerView) {
        return getNumberOfDisplayUnits();
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        int pageCount = mBannerView.getNumberOfPages();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
            if (pageView != null) {
                if (!pageView.validateFormDataForIdentifier(identifier))
                    return false;
            }
        }
        return super.validateFormDataForIdentifier(identifier);
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        int pageCount = mBannerView.getNumberOfPages();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
            if (pageView != null) {
                HashMap<String, Object> result = pageView.getFormDataForIdentifier(identifier);
                if (result != null)
                    return result;
            }
        }
        return super.getFormDataForIdentifier(identifier);
    }

    @Override
    public boolean handleBackPressed() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
            if (pageView != null) {
                if (pageView.handleBackPressed())
                    return true;
            }
        }
        return super.handleBackPressed();
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String objectId) {
        synchronized (this) {
            int pageCount = mBannerView.getNumberOfPages();
            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
                if (pageView != null) {
                    PapyrusObjectView objectView = pageView.getObjectViewForIdentifier(objectId);
                    if (objectView != null)
                        return objectView;
                }
            }
        }
        return super.getObjectViewForIdentifier(objectId);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        synchronized (this) {
            int pageCount = mBannerView.getNumberOfPages();
            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
                if (pageView != null)
                    objectViews.addAll(pageView.getObjectViewsForGroup(group));
            }
        }
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        synchronized (this) {
            int pageCount = mBannerView.getNumberOfPages();
            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
                if (pageView != null)
                    objectViews.addAll(pageView.getObjectViewsForOwner(owner));
            }
        }
        return objectViews;
    }

    @Override
    public StoreBaseView getStoreViewForIdentifier(String objectId) {
        synchronized (this) {
            int pageCount = mBannerView.getNumberOfPages();
            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
                if (pageView != null) {
                    StoreBaseView storeView = pageView.getStoreViewForIdentifier(objectId);
                    if (storeView != null)
                        return storeView;
                }
            }
        }
        return super.getStoreViewForIdentifier(objectId);
    }

    @Override
    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        synchronized (this) {
            int pageCount = mBannerView.getNumberOfPages();
            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(pageIndex);
                if (pageView != null) {
                    StoreBaseView hostView = pageView.getHostViewForObjectView(objectView);
                    if (hostView != null)
                        return hostView;
                }
            }
        }
        return super.getHostViewForObjectView(objectView);
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> templateVariables = super.getTemplateVariables();
        if (templateVariables == null)
            templateVariables = new HashMap<String, String>();
        templateVariables.put("CELL_COUNT", String.valueOf(getNumberOfPages()));
        return templateVariables;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> templateVariables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        if (templateVariables == null)
            templateVariables = new HashMap<String, String>();
        return templateVariables;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null)
            environment = new HashMap<String, String>();
        environment.put("CELL_COUNT", String.valueOf(getNumberOfPages()));
        return environment;
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        if (environment == null)
            environment = new HashMap<String, String>();
        return environment;
    }

    /**
     * Looks in the catalog, then in the subcatalog, and otherwise creates a category unit with
     * that id and "has-own-sbml" set to "yes". Its taxonomy is the subcatalog when that was
     * searched, else the catalog identifier.
     */
    private DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String subcatalog) {
        DisplayUnit category = mCatalog.getCategoryForIdentifier(identifier);
        String taxonomy = mCatalog.getIdentifier();
        if (category == null && subcatalog != null) {
            category = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalog);
            taxonomy = subcatalog;
        }
        if (category == null) {
            category = new DisplayUnit(identifier, "category", taxonomy, new HashMap<String,Object>() {
                {
                    put("id", identifier);
                    put("has-own-sbml", "yes");
                }
            });
        }
        return category;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);

        String rawName = valueForProperty("name", "__DEFAULT__");
        String alternateName = valueForProperty("alternate-name", null);
        String identifier = valueForProperty("catalog", null);
        String subcatalog = valueForProperty("subcatalog", null);
        String catId = valueForProperty("category", null);

        String realName = rawName;
        // Every "collection" substring is removed: "newcollection" becomes "new" and switches to
        // collection storage, while a bare "collection" leaves an empty name.
        if (rawName.endsWith("collection")) {
            realName = rawName.replace("collection", "");
            mUsesCollection = true;
        }

        mName = realName;
        mAlternateName = alternateName;
        mCatalog = getDefaultCatalog();
        if (identifier != null)
            mCatalog = getCatalogForIdentifier(identifier);
        mSubcatalog = subcatalog;

        mCategory = null;
        if (catId != null)
            mCategory = getCategoryForIdentifierInSubcatalog(catId, subcatalog);

        // lazy-loading defaults to true, so loading waits for activation unless the property is
        // false.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
        mBackgroundLoading = boolValueForProperty("background-loading", false);
        mDataDownloadable = boolValueForProperty("data-downloadable", false);

        mBannerView.setTransitionStyle(getTransitionStyleForProperty("transition-style"));
        mBannerView.setRotateInterval(floatValueForProperty("rotate-interval",7.0f));
        mBannerView.setDuration(floatValueForProperty("transition-duration",0.3f));

        mHasPageControl = boolValueForProperty("has-page-control",true);
        // Dot settings are read only when the control is enabled; layoutSubviews reads them only
        // in that case too.
        if (mHasPageControl) {
            mInnerPageControl = boolValueForProperty("inner-page-control",false);

            mPageControlHeight = objectHelper.resolveLengthForProperty("page-control-height");
            mPageControlPosition = gravityForProperty("page-control-position", BKGeometry.BKGravity.Bottom);
            mPageControlMargin = objectHelper.resolveSideForProperty("page-control-margin");

            mPageDotSize = objectHelper.resolveSizeForProperty("page-dot-size");
            mPageDotSpacing = objectHelper.resolveLengthForProperty("page-dot-spacing");

            mPageControl.setActivePageDot(drawableForProperty("active-page-dot"));
            mPageControl.setInactivePageDot(drawableForProperty("inactive-page-dot"));
            mPageControl.setPageDotSize(mPageDotSize);
            mPageControl.setPageDotSpacing(mPageDotSpacing);
        }
        mPageControl.setHidden(!mHasPageControl);

        // Each fallback applies only while the name is still "__DEFAULT__", so data-url wins over
        // filename, which wins over data-script.
        if (mDataDownloadable) {
            mDataURL = URLForProperty("data-url");
            mDataPath = valueForProperty("data-path", null);
            mDataKey = valueForProperty("data-key", null);
            if (mDataURL != null && mName.equals("__DEFAULT__"))
                mName = mDataURL.toString();
        }

        mFilename = valueForProperty("filename", null);
        if (mFilename != null && mName.equals("__DEFAULT__"))
            mName = mFilename;

        mDataScript = valueForProperty("data-script", null);
        if (mDataScript != null && mName.equals("__DEFAULT__"))
            mName = mDataScript;

        // Lays out first so the banner has its frame before any page loads.
        layoutSubviews();
        if (mLoadsImmediately)
            reloadData();
    }

}
