/*
 * Shows a store collection as horizontally paged cards, where each page is a CardPageView supplied
 * by the owning StoreBaseView for one display unit of a named collection in a catalog, optionally
 * narrowed to a category. setObject reads the object's properties, then reloadData fills the
 * BKPageScrollView, either at once or on first activation when lazy loading is on, and may ask the
 * main store to refresh the collection, which calls reloadPages when it finishes. The class is its
 * own scroll view's data source and delegate, so the page count and page views come from the
 * catalog, and page load or unload events become didAppear and didDisappear calls on the pages.
 * Most lookups, lifecycle hooks and label or status updates walk the pages the scroll view holds
 * before falling back to the superclass. An optional dot page control is placed in the parent view
 * and positioned from this view's frame.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKPageScrollView;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * The page walks below run from 0 to the scroll view's page count and skip indices whose view is
 * null, so only page views the scroll view currently returns are reached.
 */
public class CardObjectView extends StoreObjectView implements BKPageScrollView.DataSource,
        BKPageScrollView.Delegate {
    /**
     * Builds the page view for one display unit; getDataSource obtains this from the owner, and
     * pageScrollViewGetViewForPageAtIndex calls it for each page the scroll view asks for.
     */
    public interface DataSource {
        CardPageView cardViewGetPageViewForDisplayUnit(CardObjectView sender,
                DisplayUnit unit, int pageIndex);
    }

    /**
     * Told of each page the scroller moves to; it is called on the owner only when the owner
     * implements this interface.
     */
    public interface Delegate {
        void cardViewDidAppearPageAtIndex(CardObjectView sender, int pageIndex);
    }

    /**
     * Created in initSubviews; every page walk and page count goes through it, so members that
     * touch it depend on initSubviews having run.
     */
    private BKPageScrollView mPagesView;
    protected BKPageControl mPageControl;
    /**
     * When true, layoutPageControl shifts the control by its total height so it sits inside the
     * view's bounds instead of just beyond the chosen edge.
     */
    protected boolean mInnerPageControl;
    protected BKGeometry.BKGravity mPageControlPosition;
    /**
     * Zero means the control takes its height from the dot size.
     */
    protected float mPageControlHeight;
    protected boolean mHasPageControl;
    /**
     * A zero size makes layoutPageControl use the size of the active dot image instead.
     */
    protected Size mPageDotSize;
    protected float mPageDotSpacing;
    protected Side mPageControlMargin;
    /**
     * Saved in the state params, reapplied to the scroll view on each reload, and updated whenever
     * the scroller moves to a page.
     */
    protected int mCurrentPage;
    private String mName;
    private String mAlternateName;
    private String mSubcatalog;
    /**
     * When non-null, counting and fetching display units use the category-scoped catalog queries.
     */
    private DisplayUnit mCategory;
    private StoreCatalog mCatalog;
    /**
     * The inverse of the lazy-loading property, so it is false unless lazy loading is turned off.
     */
    private boolean mLoadsImmediately;
    private boolean mBackgroundLoading;
    private boolean mDataDownloadable;

    public CardObjectView(Context context, Rect rect) {
        super(context, rect);
    }

    /**
     * Tries the whole catalog first, then the subcatalog; if both miss, a placeholder category is
     * built. For example, identifier "x" with subcatalog "s" and no match yields a DisplayUnit for
     * "x" tagged with catalog "s"; without a subcatalog it is tagged with the main catalog's
     * identifier.
     */
    private DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String subcatalog) {
        DisplayUnit category = mCatalog.getCategoryForIdentifier(identifier);
        String categoryCatalog = mCatalog.getIdentifier();
        if (category == null && subcatalog != null) {
            category = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalog);
            categoryCatalog = subcatalog;
        }
        if (category == null) {
            // The placeholder carries its own id and marks has-own-sbml as yes, so callers always
            // get a non-null category.
            HashMap<String, Object> subdata = new HashMap<String, Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};
            category = new DisplayUnit(identifier, "category", categoryCatalog, subdata);
        }
        return category;
    }

    /**
     * Returns a zero size whatever helper and frame are given.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect viewFrame) {
        return new Size(0, 0);
    }

    @Override
    protected void didActivate() {
        super.didActivate();

        // Run lazy-loading
        if (!mLoadsImmediately) {
            // With immediate loading, setObject has already loaded, so activation does not load
            // again.
            reloadData();
        }
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
    
        // dissociate the data source and the delegate
        mPagesView.setDataSource(null);
        mPagesView.setDelegate(null);
    }

    @Override
    protected void didMoveToSuperview() {
        super.didMoveToSuperview();
    
        // The page control goes into the parent, not into this view, so its frame is in the
        // parent's coordinates; layoutPageControl adds this view's frame origin for that reason.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).addView(mPageControl);
        }
    }

    @Override
    public void disappearSubviews() {
        // Forwards didDisappear to every page view the scroll view returns, leaving the scroll
        // view itself untouched.
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; ++i) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.didDisappear();
            }
        }
    }

    @Override
    public void discardCachesForSubViews() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; ++i) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.discardCaches();
            }
        }
    }

    public String getAlternateName() {
        return this.mAlternateName;
    }

    public StoreCatalog getCatalog() {
        return this.mCatalog;
    }

    public DisplayUnit getCategory() {
        return mCategory;
    }

    /**
     * The cast requires the owner to be a StoreBaseView, which the return type shows is a
     * CardObjectView.DataSource.
     */
    public DataSource getDataSource() {
        return (StoreBaseView) getOwner();
    }

    /**
     * Index is a position in the named collection; with a category set, only that category's units
     * count, so the same index can give a different unit.
     */
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        DisplayUnit displayUnit;
    
        if (mCategory != null) {
            displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier());
        } else {
            displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName);
        }

        return displayUnit;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<String, String>();
        }
        // CELL_COUNT is the page count the scroll view reports at the time of the call.
        environment.put("CELL_COUNT", String.valueOf(getNumberOfPages()));

        return environment;
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        // Adds nothing of its own; it only guarantees callers a non-null map.
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        if (environment == null) {
            environment = new HashMap<String, String>();
        }

        return environment;
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String formId) {
        // The first page returning non-null form data wins; the superclass is asked only when no
        // page has the form.
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; ++i) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView == null) continue;

            HashMap<String, Object> formData = pageView.getFormDataForIdentifier(formId);
            if (formData != null) return formData;
        }  // for i

        return super.getFormDataForIdentifier(formId);
    }

    @Override
    public StoreBaseView getHostViewForObjectView(StoreObjectView owner) {
        // Holds this view's monitor while walking pages; the first page that knows a host view for
        // the owner wins, otherwise the superclass answers.
        synchronized (this) {
            int numberOfPages = mPagesView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; ++i) {
                CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
                if (pageView == null) continue;

                StoreBaseView hostView = pageView.getHostViewForObjectView(owner);
                if (hostView != null) return hostView;
            }
        }  // sync

        return super.getHostViewForObjectView(owner);
    }

    public String getName() {
        return mName;
    }

    /**
     * Uses the same category scoping as getDisplayUnitAtIndex so the page count and page contents
     * agree.
     */
    public int getNumberOfDisplayUnits() {
        int numberOfDisplayUnits;
        if (mCategory != null) {
            numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier());
        } else {
            numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName);
        }
        return numberOfDisplayUnits;
    }

    public int getNumberOfPages() {
        return mPagesView.getNumberOfPages();
    }

    @Override
    public int getNumberOfPagesInPageScrollView(BKPageScrollView sender) {
        // One page per display unit, so an empty collection yields zero pages.
        int numberOfPage = getNumberOfDisplayUnits();
        return numberOfPage;
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String objectId) {
        synchronized (this) {
            int numberOfPages = mPagesView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; ++i) {
                CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
                if (pageView == null) continue;

                PapyrusObjectView objectView = pageView.getObjectViewForIdentifier(objectId);
                if (objectView != null) return objectView;
            }
        }

        return super.getObjectViewForIdentifier(objectId);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupId) {
        // Matches from every page are appended to the list the superclass returned, so the result
        // holds this view's matches first and then each page's in index order.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupId);

        synchronized (this) {
            int numberOfPages = mPagesView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; ++i) {
                CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
                if (pageView == null) continue;

                objectViews.addAll(pageView.getObjectViewsForGroup(groupId));
            }
        }

        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerObjectId) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerObjectId);

        synchronized (this) {
            int numberOfPages = mPagesView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; ++i) {
                CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
                if (pageView == null) continue;

                objectViews.addAll(pageView.getObjectViewsForOwner(ownerObjectId));
            }
        }

        return objectViews;
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        // The map always has currentPage; subcatalog and category appear only when set, and the
        // category is saved by identifier.
        HashMap<String, Object> params = new HashMap<String, Object>();

        if (mSubcatalog != null) {
            params.put("subcatalog", mSubcatalog);
        }
        if (mCategory != null) {
            params.put("category", mCategory.getIdentifier());
        }
        params.put("currentPage", mCurrentPage);

        return params;
    }

    @Override
    public StoreBaseView getStoreViewForIdentifier(String objectId) {
        synchronized (this) {
            int numberOfPages = mPagesView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; ++i) {
                CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
                if (pageView == null) continue;

                StoreBaseView storeBaseView = pageView.getStoreViewForIdentifier(objectId);
                if (storeBaseView != null) return storeBaseView;
            }
        }  // sync

        return super.getStoreViewForIdentifier(objectId);
    }

    public String getSubcatalog() {
        return mSubcatalog;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> templateVariables = super.getTemplateVariables();
        if (templateVariables == null) {
            templateVariables = new HashMap<String, String>();
        }
        templateVariables.put("CELL_COUNT", String.valueOf(getNumberOfPages()));

        return templateVariables;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        // Like getEnvironmentForDisplayUnit, this only turns a null result from the superclass
        // into an empty map.
        HashMap<String, String> templateVariables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        if (templateVariables == null) {
            templateVariables = new HashMap<String, String>();
        }

        return templateVariables;
    }

    public CardPageView getViewForPageAtIndex(int index) {
        return (CardPageView) mPagesView.getViewForPageAtIndex(index);
    }

    @Override
    public boolean handleBackPressed() {
        // Pages get the back press first and the walk stops at the first one that handles it; the
        // superclass is asked only if none did.
        boolean handled = false;
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; ++i) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView == null) continue;

            if (pageView.handleBackPressed()) {
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.handleBackPressed();
        }

        return handled;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Zero defaults keep layoutPageControl working when no page-control properties are read,
        // and the zero dot size selects the dot image's own size.
        mPageControlMargin = new Side(0, 0, 0, 0);
        mPageDotSize = new Size(0, 0);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Each page is the size of this view's bounds, so one card fills the view at a time.
        mPagesView = new BKPageScrollView(getContext(), getBounds());
        // flexible width and height
        mPagesView.setAutoresizingMask(18);
        mPagesView.setBackgroundColor(Color.TRANSPARENT);
        mPagesView.setPageSize(getBounds().size());
        // Registering this view as data source and delegate is undone in didDeactivate.
        mPagesView.setDataSource(this);
        mPagesView.setDelegate(this);
        addView(mPagesView);

        // The control is not added here; didMoveToSuperview adds it to the parent, and it stays
        // hidden until setObject enables it.
        mPageControl = new BKPageControl(getContext());
        mPageControl.setAutoresizingMask(0);
        mPageControl.setHidden(true);
    }

    public boolean isDataDownloadable() {
        return mDataDownloadable;
    }

    @Override
    public boolean isEqualToObjectView(StoreObjectView otherObjectView) {
        // Two card views match when name and catalog identifier are equal; alternate names are
        // compared only when both are non-null, so a missing one on either side is ignored.
        if (!(otherObjectView instanceof CardObjectView)) return false;

        CardObjectView otherView = (CardObjectView) otherObjectView;
    
        if (!mName.equals(otherView.getName())) return false;
    
        if (mAlternateName != null && otherView.getAlternateName() != null) {
            if (!mAlternateName.equals(otherView.getAlternateName())) return false;
        }
    
        if (!mCatalog.getIdentifier().equals(otherView.getCatalog().getIdentifier())) return false;

        return true;
    }

    protected void layoutPageControl() {
        Size pageDotSize;

        // Zero dot size means the active dot image decides, e.g. an 8 by 8 image gives dots of 8
        // by 8.
        if (mPageDotSize.equals(new Size(0, 0))) {
            pageDotSize = ImageUtils.getImageSize(mPageControl.getActivePageDot());
        } else {
            pageDotSize = mPageDotSize;
        }

        // Width is dots plus the gaps between them: 5 dots of width 8 with spacing 4 give 8*5 +
        // 4*4 = 56; one or zero pages add no gap.
        float pageControlWidth = pageDotSize.width * mPageControl.getNumberOfPages() + mPageDotSpacing * Math.max(mPageControl.getNumberOfPages() - 1, 0);
        // Zero height falls back to the dot height.
        float pageControlHeight = mPageControlHeight != 0 ? mPageControlHeight : pageDotSize.height;
        float pageControlTotalHeight = pageControlHeight + (mPageControlMargin.top + mPageControlMargin.bottom);

        // Despite the name this is the control's left edge, centered: bounds width 320 and control
        // width 56 give (320 - 56) / 2 = 132.
        float centerX = (getBounds().width - pageControlWidth) / 2;
        // By default the control sits just below the bounds: height 400, dot height 8 and margins
        // 2 and 2 (total 12) give 400 + (12 - 8) / 2 = 402; an inner control moves up by 12 to
        // 390.
        float centerY = getBounds().height + (pageControlTotalHeight - pageDotSize.height) / 2;
        if (mInnerPageControl) {
            centerY -= pageControlTotalHeight;
        }

        // A top gravity places the control above the view: with the same numbers y is -(8 + 12) /
        // 2 = -10, or 2 when inner.
        if (BKGeometry.BKGravity.isTop(mPageControlPosition)) {
            centerY = -(pageDotSize.height + pageControlTotalHeight) / 2;
            if (mInnerPageControl) {
                centerY += pageControlTotalHeight;
            }
        }

        // Left gravity pins the control to the left margin; right gravity is checked after it, so
        // if both hold the right edge wins.
        if (BKGeometry.BKGravity.isLeft(mPageControlPosition)) {
            centerX = mPageControlMargin.left;
        }
        if (BKGeometry.BKGravity.isRight(mPageControlPosition)) {
            centerX = getBounds().width - (pageControlWidth + mPageControlMargin.right);
        }

        // The control lives in the parent view, so the offsets are converted by adding this view's
        // frame origin.
        float pageControlX = getFrame().x + centerX;
        float pageControlY = getFrame().y + centerY;
        mPageControl.setFrame(new Rect(pageControlX, pageControlY, pageControlWidth, pageDotSize.height));
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // Without a page control nothing beyond the superclass layout is needed.
        if (!mHasPageControl) return;

        layoutPageControl();
    }

    @Override
    public boolean needsBackgroundLoading() {
        // Loading moves to the background while the background-loading property is set or while
        // pages are still scrolling.
        if (mBackgroundLoading || mPagesView.isScrolling()) return true;

        return super.needsBackgroundLoading();
    }

    @Override
    public boolean needsInquiringPoints() {
        // True as soon as any loaded page needs inquiring points; the superclass is not consulted.
        boolean eligible = false;
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; ++i) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView == null) continue;

            if (pageView.needsInquiringPoints()) {
                eligible = true;
                break;
            }
        }

        return eligible;
    }

    // ---------------------------------------------------------------------------- //
    // @name BKPageScrollView DataSource & Delegate
    // ---------------------------------------------------------------------------- //

    @Override
    public void pageScrollViewDidEndAnimation(BKPageScrollView bkPageScrollView) {
        // Do nothing
    }

    @Override
    public void pageScrollViewDidEndDragging(BKPageScrollView bkPageScrollView) {
        // Do nothing
    }

    @Override
    public void pageScrollViewDidLoadPageAtIndex(BKPageScrollView sender, int index) {
        // Pages without a catalog are not told they appeared.
        CardPageView pageView = getViewForPageAtIndex(index);
        if (pageView != null && pageView.getCatalog() != null) {
            pageView.didAppear();
        }
    }

    @Override
    public void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView bkPageScrollView, int pageIndex, boolean scrolling) {
        // updatePageControl reads the current page from the scroll view, not from mCurrentPage, so
        // calling it before mCurrentPage is set is fine.
        if (mHasPageControl) {
            updatePageControl();
        }
        mCurrentPage = pageIndex;
        // The owner hears of the new page only if it implements CardObjectView.Delegate.
        if (getOwner() instanceof CardObjectView.Delegate) {
            ((CardObjectView.Delegate) getOwner()).cardViewDidAppearPageAtIndex(this, pageIndex);
        }
    }

    @Override
    public void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView bkPageScrollView) {
        // Do nothing
    }

    @Override
    public void pageScrollViewDidReachEndOfLastPage(BKPageScrollView bkPageScrollView) {
        // Do nothing
    }

    @Override
    public View pageScrollViewGetViewForPageAtIndex(BKPageScrollView sender, int index) {
        // The display unit for the index is resolved here and handed to the owner, which builds
        // the page view.
        View cardPageView = getDataSource().cardViewGetPageViewForDisplayUnit(this, getDisplayUnitAtIndex(index), index);
        return cardPageView;
    }

    @Override
    public void pageScrollViewWillBeginAnimation(BKPageScrollView bkPageScrollView) {
        // Do nothing
    }

    @Override
    public void pageScrollViewWillBeginDragging(BKPageScrollView bkPageScrollView) {
        // Do nothing
    }

    @Override
    public void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView bkPageScrollView, int pageIndex) {
        // Pages hear didDisappear before the scroll view unloads them, matching the didAppear sent
        // when they load.
        CardPageView pageView = getViewForPageAtIndex(pageIndex);
        if (pageView != null) {
            pageView.didDisappear();
        }
    }

    @Override
    public void release() {
        super.release();
        // The scroll view is released after the superclass has released this view.
        mPagesView.release();
    }

    @Override
    public void reloadData() {
        // Load pages
        mPagesView.reloadData();
        // Restores the saved page, for example one set by setStateParams, after pages are rebuilt.
        mPagesView.setCurrentPage(mCurrentPage);

        // Download data
        if (mDataDownloadable) {
            // requestPages only starts the refresh; reloadPages shows the result when the main
            // store calls back.
            requestPages();
        }

        // Update page control
        if (mHasPageControl) {
            updatePageControl();
        }

        // Load actions and scripts run after pages and page control are in place, whether or not a
        // download was started.
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    // Shows the pages of the updated collection. Subclasses may override this method.
    protected void reloadPages() {
        // A request that ends after the page let the view go (its data source gone) shows nothing.
        if (destroyed())
            return;
        mPagesView.reloadData();
        // As in reloadData, the saved page is reapplied after the rebuild.
        mPagesView.setCurrentPage(mCurrentPage);
        if (mHasPageControl) {
            updatePageControl();
        }
    }

    // ---------------------------------------------------------------------------- //
    // @name Update Entries
    // ---------------------------------------------------------------------------- //

    protected void requestPages() {
        // Without a category the update covers the whole named collection.
        String categoryId = null;
        if (mCategory != null) {
            categoryId = mCategory.getIdentifier();
        }

        // Asks the main store to update this collection, scoped to the category if there is one.
        // reloadPages runs when the update finishes.
        getMainStore().updateCollectionOfName(mName, categoryId, new Range(0, 0), null, mCatalog, new RunBlock() {
            @Override
            public void run(Object obj) {
                reloadPages();
            }
        });
    }

    @Override
    public void resumeSubviews() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; ++i) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.didResume();
            }
        }
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
    
        // read properties
        String name = valueForProperty("name", "__DEFAULT__");
        // Properties are read before any state is set, and a missing name falls back to
        // "__DEFAULT__".
        String alternateName = valueForProperty("alternate-name", null);
        String catalogId = valueForProperty("catalog", null);
        String subcatalog = valueForProperty("subcatalog", null);
        String categoryId = valueForProperty("category", null);

        // set attributes
        mName = name;
        mAlternateName = alternateName;

        // The default catalog is used unless a catalog identifier is given.
        mCatalog = getDefaultCatalog();
        if (catalogId != null) {
            mCatalog = getCatalogForIdentifier(catalogId);
        }

        mSubcatalog = subcatalog;

        // Cleared first so a reused view does not keep the previous object's category.
        mCategory = null;
        if (categoryId != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(categoryId, subcatalog);
        }

        mHasPageControl = boolValueForProperty("has-page-control", false);
        // lazy-loading defaults to true, so loading waits for didActivate unless the property is
        // set to false.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
        mBackgroundLoading = boolValueForProperty("background-loading", false);
        mDataDownloadable = boolValueForProperty("data-downloadable", false);

        // Page spacing is applied whether or not the page control is on.
        mPagesView.setPageSpacing(helper.resolveLengthForProperty("cell-spacing"));

        // Page-control properties are read only when the control is enabled; otherwise the zero
        // defaults from initAttributes stay.
        if (mHasPageControl) {
            mInnerPageControl = boolValueForProperty("inner-page-control", false);
            mPageControlHeight = helper.resolveLengthForProperty("page-control-height");
            // Bottom is used when no position is given.
            mPageControlPosition = gravityForProperty("page-control-position", BKGeometry.BKGravity.Bottom);
            mPageControlMargin = helper.resolveSideForProperty("page-control-margin");
            mPageDotSize = helper.resolveSizeForProperty("page-dot-size");
            mPageDotSpacing = helper.resolveLengthForProperty("page-dot-spacing");

            mPageControl.setActivePageDot(drawableForProperty("active-page-dot"));
            mPageControl.setInactivePageDot(drawableForProperty("inactive-page-dot"));
            mPageControl.setPageDotSize(mPageDotSize);
            mPageControl.setPageDotSpacing(mPageDotSpacing);
        }

        // Hidden whenever the object has no page control; updatePageControl may hide it again for
        // one page or none.
        mPageControl.setHidden(!mHasPageControl);

        // Immediate loading happens only after all properties are applied, since reloadData reads
        // them.
        if (mLoadsImmediately) {
            reloadData();
        }
    }

    @Override
    public void setStateParams(HashMap<String, Object> stateParams) {
        // The subcatalog is replaced even when absent, but a missing category leaves the current
        // one in place.
        String subcatalog = BKHashMap.getStringForKey(stateParams, "subcatalog");
        String categoryId = BKHashMap.getStringForKey(stateParams, "category");
        mSubcatalog = subcatalog;
        if (categoryId != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(categoryId, subcatalog);
        }
        // Only stored here; it reaches the scroll view on the next reloadData or reloadPages.
        mCurrentPage = BKHashMap.getNumberForKey(stateParams, "currentPage").intValue();
    }

    @Override
    public void suspendSubviews() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; ++i) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.didSuspend();
            }
        }
    }

    @Override
    public void updateDateLabels() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; ++i) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updateDateLabels();
            }
        }
    }

    @Override
    public void updateExpiryLabels() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; ++i) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updateExpiryLabels();
            }
        }
    }

    @Override
    public void updateMediaViews() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; ++i) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updateMediaViews();
            }
        }
    }

    protected void updatePageControl() {
        // The dot count follows the pages the scroll view holds after its reload.
        mPageControl.setNumberOfPages(mPagesView.getNumberOfPages());
        mPageControl.setCurrentPage(mPagesView.getCurrentPage());

        // hide page control when there is at most one page
        mPageControl.setHidden(mPageControl.getNumberOfPages() <= 1);
        // The control's width follows the number of dots.
        layoutPageControl();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();

        int numberOfPages = mPagesView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; ++i) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                // Each page refreshes its status before its subviews so they see the new status.
                pageView.updateStatus();
                pageView.updateSubviews();
            }
        }
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Every loaded page must pass before the superclass is asked; the first failing page stops
        // the walk and returns false.
        boolean eligible = true;

        int numberOfPages = mPagesView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; ++i) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView == null) continue;

            if (!pageView.validateFormDataForIdentifier(identifier)) {
                eligible = false;
                break;
            }
        }

        if (eligible) {
            return super.validateFormDataForIdentifier(identifier);
        }

        return eligible;
    }
}
