/*
 * Shows a pager of panes whose display units come from a named set of panes or a collection in a
 * store catalog, with an optional header, a tile-strip navibar and a toolbar around it. setObject
 * reads the object's properties, picks the catalog and category, and builds the header and navibar
 * before sizing the pages. reloadData rebuilds mDisplayUnits from the catalog and reloads the
 * pager and navibar from that same list, so page i and tile i always refer to one display unit.
 * When a data URL, file or script is configured, requestPanes fetches fresh data, writes it into
 * the catalog and rebuilds again. The owner view supplies every pane, header, toolbar and navibar
 * cell, and many queries fan out in a fixed order: loaded panes, then navibar cells, then header,
 * then toolbar.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKPageScrollView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BKTileView.IndexPath;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

import org.liquidplayer.javascript.JSValue;

/**
 * Acts as data source and delegate for both the page scroll view and the navibar tile view; both
 * read their counts from mDisplayUnits, which keeps pages and tiles aligned index for index.
 */
public class PanesObjectView extends StoreObjectView implements BKPageScrollView.DataSource,
                                                                BKPageScrollView.Delegate,
                                                                BKTileView.DataSource,
                                                                BKTileView.Delegate {

    /**
     * Implemented by the owner view; getDataSource casts getOwner() to reach it, so the owner must
     * provide all four factory methods before any header, navibar, pane or toolbar is built.
     */
    public interface DataSource {
        /**
         * Called from pageScrollViewGetViewForPageAtIndex with the unit stored at that index in
         * mDisplayUnits, which may be null.
         */
        PanesPaneView panesViewGetPaneViewForDisplayUnit(PanesObjectView view, DisplayUnit displayUnit, int paneIndex);
        /**
         * Called once, from loadHeaderViewWithHelper; the display unit is null when no
         * "header-display-unit" property is set.
         */
        PanesHeaderView panesViewGetHeaderViewForDisplayUnit(PanesObjectView view, DisplayUnit displayUnit);
        /**
         * Called on every page move through reloadToolbarView, with the current pane's display
         * unit, so each move builds a new toolbar.
         */
        PanesToolbarView panesViewGetToolbarViewForDisplayUnit(PanesObjectView view, DisplayUnit displayUnit);
        /**
         * Called once per navibar tile with the display unit at the same index as the matching
         * page.
         */
        PanesNavibarViewCell panesViewGetNavibarCellForDisplayUnit(PanesObjectView view, DisplayUnit displayUnit, int index);
    }

    /**
     * Optional listener; pageScrollViewDidMoveToPageAtIndex notifies it only when the owner view
     * implements this interface.
     */
    public interface Delegate {
        void panesViewDidAppearPaneAtIndex(PanesObjectView sender, int paneIndex);
    }

    /**
     * Catalog that the panes, categories and display units are read from and written to; the
     * default catalog unless a non-empty "catalog" property names another.
     */
    private StoreCatalog mCatalog;
    /**
     * Fallback where a category identifier is looked up when the main catalog has no such
     * category.
     */
    private String mSubcatalog;
    private String mName;
    private String mAlternateName;
    /**
     * When non-null, every catalog count, lookup and update uses the categorized variant keyed by
     * this unit's identifier.
     */
    private DisplayUnit mCategory;
    /**
     * Selects the catalog's collection methods instead of its panes methods everywhere the name is
     * resolved.
     */
    protected boolean mUsesCollection;
    private boolean mHasHeader;
    private float mHeaderWidth;
    private float mHeaderHeight;
    private boolean mHasToolbar;
    private float mToolbarHeight;
    private BKPageScrollView mPanesView;
    private boolean mHasNavibar;
    protected boolean mNavibarCenterAlign;
    protected boolean mNavibarInToolbar;
    private BKTileView mNavibarView;
    private Size mNavibarCellSize;
    private Uri mDataURL;
    private String mDataPath;
    private String mDataKey;
    private String mFilename;
    private String mDataScript;
    /**
     * A positive value fixes the pane count and overrides the count the catalog reports; 0 means
     * use the catalog's count.
     */
    private int mNumberOfPanes;
    /**
     * When set, page turning is switched off and the pager caches no neighbouring pages.
     */
    private boolean mSingleMode;
    private boolean mWeekdayMode;
    /**
     * Inverse of the "lazy-loading" property; when false, the first reloadData waits for
     * didActivate.
     */
    private boolean mLoadsImmediately;
    private boolean mBackgroundLoading;
    private boolean mShowsThrobber;
    private boolean mDataDownloadable;
    private boolean mAutoHidesToolbar;
    private boolean mAutoMinimizesToolbar;
    private boolean mAnimatesToolbar;
    /**
     * Vertical scroll offset last recorded by scrollViewDidScroll, reset to 0 on each page move;
     * moves are measured against it.
     */
    protected float mLastScrollOffsetY;
    /**
     * Direction flag for toolbar auto-hide: cleared after a move toward larger offsets, set after
     * a move toward smaller ones, so each direction change toggles the toolbar at most once.
     */
    protected boolean mScrollsToForward;
    /**
     * Toolbar show and hide animation length in milliseconds, derived from a property given in
     * seconds.
     */
    protected long mToolbarAnimateDuration;

    protected PanesHeaderView mHeaderView;
    protected PanesToolbarView mToolbarView;
    protected BKGeometry.BKGravity mNavibarPosition;
    protected BKGeometry.BKGravity mToolbarPosition;
    /**
     * True when the navibar sits on the left or right edge; it then lays out as one column and
     * consumes width instead of height.
     */
    protected boolean mVerticalNavibar;
    protected boolean mMondayIsFirst;
    /**
     * Added to the weekday-derived pane index, with no wrap-around.
     */
    protected int mWeekdayOffset;
    /**
     * Index of the page last reached through pageScrollViewDidMoveToPageAtIndex, or restored from
     * state or "focused-pane"; it can hold BaseKit.NotFound.
     */
    protected int mCurrentPane;

    /**
     * One entry per page and per navibar tile, null entries included; must be rebuilt by
     * buildDisplayUnits before the pager or navibar is reloaded, since their counts read its size.
     */
    protected ArrayList<DisplayUnit> mDisplayUnits;

    public PanesObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Applies the superclass properties, then lets "name", "alternate-name" and "category" in the
     * map override the current values. The category is resolved against the mSubcatalog already
     * set, so a "subcatalog" entry in the same map has no effect on it.
     */
    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        for (String key : properties.keySet()) {
            String value = BKHashMap.getStringForKey(properties, key);

            if (key.equals("name")) {
                mName = value;
            }

            if (key.equals("alternate-name")) {
                mAlternateName = value;
            }

            if (key.equals("category")) {
                mCategory = getCategoryForIdentifierInSubcatalog(value, mSubcatalog);
            }
        }
    }

    /**
     * Looks the identifier up in the catalog, then in the subcatalog when one is given, and
     * otherwise builds a placeholder category unit marked "has-own-sbml", so it never returns
     * null. The placeholder's catalog is the subcatalog when that search ran: identifier "x"
     * missing from both catalog and subcatalog "s" yields DisplayUnit("x", "category", "s", ...).
     */
    protected DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String subcatalog) {
        DisplayUnit category = mCatalog.getCategoryForIdentifier(identifier);
        String catalog = mCatalog.getIdentifier();

        if (category == null && subcatalog != null) {
            category = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalog);
            catalog = subcatalog;
        }

        if (category == null) {
            HashMap<String, Object> properties = new HashMap<String, Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};
            category = new DisplayUnit(identifier, "category", catalog, properties);
        }

        return category;
    }

    /**
     * Order matters here: the name is settled before the data properties may replace
     * "__DEFAULT__", mCatalog is set before any category lookup, and the header and navibar are
     * built before layoutPaneSize reads their bounds. mPanesView already exists from initSubviews.
     */
    @Override
    public void setObject(PapyrusObject object, final PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        String name = valueForProperty("name", "__NONAME__");
        String alternateName = valueForProperty("alternate-name", null);
        String catalog = valueForProperty("catalog", null);
        String subcatalog = valueForProperty("subcatalog", null);
        String category = valueForProperty("category", null);

        // For example "news@collection" becomes name "news" and switches every catalog call to the
        // collection variants; replace removes every occurrence of the suffix.
        if (name.endsWith("@collection")) {
            name = name.replace("@collection", "");
            mUsesCollection = true;
        }

        mName = name;
        mAlternateName = alternateName;
        mCatalog = getDefaultCatalog();

        // An empty "catalog" value keeps the default catalog.
        if (catalog != null && catalog.length() > 0) {
            mCatalog = getCatalogForIdentifier(catalog);
        }

        mSubcatalog = subcatalog;
        mCategory = null;

        // Uses the local subcatalog value, which matches mSubcatalog set just above.
        if (category != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);
        }

        mHasHeader = boolValueForProperty("has-header", false);
        mHasNavibar = boolValueForProperty("has-navibar", false);
        mHasToolbar = boolValueForProperty("has-toolbar", false);
        mNumberOfPanes = intValueForProperty("number-of-panes", 0);
        mSingleMode = boolValueForProperty("single-mode", true);
        mWeekdayMode = boolValueForProperty("weekday-mode", false);
        // "lazy-loading" defaults to true, so without the property the data loads only on
        // activation.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
        mBackgroundLoading = boolValueForProperty("background-loading", false);
        mDataDownloadable = boolValueForProperty("data-downloadable", false);
        mShowsThrobber = boolValueForProperty("shows-throbber", false);
        mAutoHidesToolbar = boolValueForProperty("auto-hides-toolbar", false);
        mAutoMinimizesToolbar = boolValueForProperty("auto-minimizes-toolbar", false);
        mAnimatesToolbar = boolValueForProperty("animates-toolbar", true);
        String initialPane = valueForProperty("focused-pane", null);
        // Resolved against the catalog and category as they stand now; an unknown identifier
        // stores BaseKit.NotFound.
        if (initialPane != null) {
            mCurrentPane = getIndexOfPaneForIdentifier(initialPane);
        }

        // The resolved header sizes are only stored here; layout reads the header view's own
        // bounds.
        if (mHasHeader) {
            mHeaderWidth = helper.resolveLengthForProperty("header-width");
            mHeaderHeight = helper.resolveLengthForProperty("header-height");
            loadHeaderViewWithHelper(helper);
        }
        if (mHasNavibar) {
            // mVerticalNavibar is derived before loadNavibarViewWithHelper because that method
            // picks rows or columns from it.
            mNavibarPosition = gravityForProperty("navibar-position", BKGeometry.BKGravity.Top);
            mNavibarCenterAlign = boolValueForProperty("navibar-center-align", false);
            mVerticalNavibar = BKGeometry.BKGravity.isLeft(mNavibarPosition) || BKGeometry.BKGravity.isRight(mNavibarPosition);
            mNavibarInToolbar = boolValueForProperty("navibar-in-toolbar", false);
            loadNavibarViewWithHelper(helper);
        }
        if (mHasToolbar) {
            mToolbarHeight = helper.resolveLengthForProperty("toolbar-height");
            mToolbarPosition = gravityForProperty("toolbar-position", BKGeometry.BKGravity.Bottom);
        }

        if (mAnimatesToolbar) {
            // Converts seconds to milliseconds, e.g. the default 0.3 gives 300.
            mToolbarAnimateDuration = (long)(floatValueForProperty("toolbar-animate-duration", 0.3f) * 1000);
        }

        // With turning off and a cache count of 0, only the current page is kept and pages change
        // through the navibar or actions.
        if (mSingleMode) {
            mPanesView.setTurnEnabled(false);
            mPanesView.setCacheCount(0);
        }

        if (mWeekdayMode) {
            mWeekdayOffset = intValueForProperty("weekday-offset", 0);
            mMondayIsFirst = boolValueForProperty("monday-is-first", false);
        }

        // The "__DEFAULT__" name is replaced by the first source present in the order data URL
        // (only when downloadable), filename, data script, because each later check sees the name
        // already changed.
        if (mDataDownloadable) {
            mDataURL = URLForProperty("data-url");
            mDataPath = valueForProperty("data-path", null);
            mDataKey = valueForProperty("data-key", null);

            if (mDataURL != null) {
                if (mName.equals("__DEFAULT__")) {
                    mName = mDataURL.toString();
                }
            }
        }
        mFilename = valueForProperty("filename", null);
        if (mFilename != null) {
            if (mName.equals("__DEFAULT__")) {
                mName = mFilename;
            }
        }
        mDataScript = valueForProperty("data-script", null);
        if (mDataScript != null) {
            if (mName.equals("__DEFAULT__")) {
                mName = mDataScript;
            }
        }

        // Sizing runs after header and navibar are in place, since layoutPaneSize subtracts their
        // bounds.
        mPanesView.setBounces(boolValueForProperty("bounces", true));
        layoutPaneSize();
        requestLayout();
        // In lazy mode the first load happens in didActivate instead.
        if (mLoadsImmediately) {
            reloadData();
        }
    }

    /**
     * Starts toolbar auto-hide tracking at offset 0 with the forward flag set, the same state each
     * page move restores.
     */
    @Override
    protected void initAttributes() {
        super.initAttributes();
        mLastScrollOffsetY = 0;
        mScrollsToForward = true;
    }

    /**
     * The pager is created here, before setObject, so setObject and layoutPaneSize can configure
     * it; its autoresizing is off because layoutSubviews sets its frame explicitly.
     */
    @Override
    protected void initSubviews() {
        super.initSubviews();

        mPanesView = new BKPageScrollView(getContext(), getBounds());
        mPanesView.setAutoresizingMask(0);
        mPanesView.setDataSource(this);
        mPanesView.setDelegate(this);
        addView(mPanesView);
    }

    /**
     * Page size is the pager's bounds minus the header height and minus the navibar's height
     * (horizontal) or width (vertical); a navibar inside the toolbar takes no space. Example:
     * bounds 360x640, header 60 high, horizontal navibar 40 high gives pages of 360x540.
     */
    protected void layoutPaneSize() {
        float paneWidth = mPanesView.getBounds().width;
        float paneHeight = mPanesView.getBounds().height;

        if (mHasHeader) {
            paneHeight -= mHeaderView.getBounds().height;
        }

        if (mHasNavibar && !mNavibarInToolbar) {
            if (!mVerticalNavibar) {
                paneHeight -= mNavibarView.getBounds().height;
            } else {
                paneWidth -= mNavibarView.getBounds().width;
            }
        }

        mPanesView.setPageSize(new Size(paneWidth, paneHeight));
    }

    /**
     * Places the header at the top, the navibar below it, at the bottom or on a side, and gives
     * the pager the remaining rectangle. Example: bounds 360x640, header 60, bottom navibar with
     * tile height 40 and margins 4 and 4 gives a navibar 48 high at y 592 and a pager from y 60
     * with height 532.
     */
    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        float headerHeight = 0.0f;
        float navibarWidth = 0.0f;
        float navibarHeight = 0.0f;
        if (mHasHeader) {
            float width = mHeaderView.getBounds().width;
            headerHeight = mHeaderView.getBounds().height;
            mHeaderView.setFrame(new net.jalsavo.papyrus.sbml.Rect(0.0f, 0.0f, width, headerHeight));
        }

        boolean reverseMode = false;
        boolean bottomAlign = false;
        if (mHasNavibar && !mNavibarInToolbar) {
            if (!mVerticalNavibar) {
                navibarWidth = mNavibarView.getBounds().width;
                // Navibar thickness comes from its tile size plus margins rather than its current
                // bounds, so it is recomputed from the tile settings on every layout.
                navibarHeight = mNavibarView.getTileSize().height + (mNavibarView.getMargin().top + mNavibarView.getMargin().bottom);
                if (BKGeometry.BKGravity.isBottom(mNavibarPosition)) {
                    bottomAlign = true;
                    mNavibarView.setFrame(new net.jalsavo.papyrus.sbml.Rect(0.0f, getBounds().height - navibarHeight, navibarWidth, navibarHeight));
                } else {
                    mNavibarView.setFrame(new net.jalsavo.papyrus.sbml.Rect(0.0f, headerHeight, navibarWidth, navibarHeight));
                }
            } else {
                navibarWidth = mNavibarView.getTileSize().width + (mNavibarView.getMargin().left + mNavibarView.getMargin().right);
                navibarHeight = getBounds().height - headerHeight;
                if (BKGeometry.BKGravity.isRight(mNavibarPosition)) {
                    reverseMode = true;
                    mNavibarView.setFrame(new net.jalsavo.papyrus.sbml.Rect(getBounds().width - navibarWidth, headerHeight, navibarWidth, navibarHeight));
                } else {
                    mNavibarView.setFrame(new net.jalsavo.papyrus.sbml.Rect(0.0f, headerHeight, navibarWidth, navibarHeight));
                }
            }
        }

        float paneView_x = 0.0f;
        float paneView_y = 0.0f;
        float paneView_width = 0.0f;
        float paneView_height = 0.0f;
        // With no navibar, or one inside the toolbar, the navibar sizes stay 0 and the pager fills
        // everything under the header.
        if (!mVerticalNavibar) {
            paneView_x = 0.0f;
            paneView_width = getBounds().width;
            if (!bottomAlign) {
                paneView_y = headerHeight + navibarHeight;
                paneView_height = getBounds().height - (headerHeight + navibarHeight);
            } else {
                paneView_y = headerHeight;
                paneView_height = getBounds().height - (headerHeight + navibarHeight);
            }
        } else {
            paneView_y = headerHeight;
            paneView_height = getBounds().height - headerHeight;
            // A right-side navibar leaves the pager at x 0; a left-side one shifts it right by the
            // navibar width.
            if (!reverseMode) {
                paneView_x = navibarWidth;
                paneView_width = getBounds().width - navibarWidth;
            } else {
                paneView_x = 0.0f;
                paneView_width = getBounds().width - navibarWidth;
            }
        }
        mPanesView.setFrame(new net.jalsavo.papyrus.sbml.Rect(paneView_x, paneView_y, paneView_width, paneView_height));
    }

    /**
     * Two panes views match when both are PanesObjectView with the same name and catalog
     * identifier; alternate names are compared only when both are non-null, so a null alternate
     * name matches any other.
     */
    @Override
    public boolean isEqualToObjectView(StoreObjectView objectView) {
        if (!(objectView instanceof PanesObjectView))
            return false;

        PanesObjectView panesView = (PanesObjectView)objectView;

        if (!mName.equals(panesView.getName()))
            return false;

        if (mAlternateName != null && panesView.getAlternateName() != null) {
            if (!mAlternateName.equals(panesView.getAlternateName()))
                return false;
        }

        if (!mCatalog.getIdentifier().equals(panesView.getCatalog().getIdentifier()))
            return false;

        return true;
    }

    /**
     * Fills mDisplayUnits with one entry per index, using the fixed pane count when set and
     * otherwise the catalog's count; entries are added as returned, null included, so indices stay
     * aligned with pages and tiles.
     */
    protected void buildDisplayUnits() {
        int count = getNumberOfDisplayUnits();
        if (mNumberOfPanes > 0) {
            count = mNumberOfPanes;
        }

        mDisplayUnits = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            DisplayUnit unit = getPaneDisplayUnitAtIndex(i);
            mDisplayUnits.add(unit);
        }
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public String getName() {
        return mName;
    }

    public String getAlternateName() {
        return mAlternateName;
    }

    public float getHeaderWidth() {
        return mHeaderWidth;
    }

    public float getHeaderHeight() {
        return mHeaderHeight;
    }

    public float getToolbarHeight() {
        return mToolbarHeight;
    }

    public BKPageScrollView getPanesView() {
        return mPanesView;
    }

    public BKTileView getNavibarView() {
        return mNavibarView;
    }

    /**
     * Reads the pager's page rather than mCurrentPane; the two differ between a setCurrentPage
     * call and the move callback that updates mCurrentPane.
     */
    public int getCurrentPane() {
        return mPanesView.getCurrentPage();
    }

    public Size getPaneSize() {
        return mPanesView.getPageSize();
    }

    /**
     * Returns a zero size when there is no navibar.
     */
    public Size getNavibarCellSize() {
        if (mNavibarView != null)
            return mNavibarView.getTileSize();
        return new Size(0.0f, 0.0f);
    }

    public boolean hasHeader() {
        return mHasHeader;
    }

    public boolean hasNavibar() {
        return mHasNavibar;
    }

    public boolean hasToolbar() {
        return mHasToolbar;
    }

    /**
     * The toolbar counts as visible only while its top edge lies in [0, height);
     * hideToolbarAnimated moves it to -h or to height, e.g. y 640 in a 640-high view, which fails
     * this check.
     */
    @Override
    public boolean isToolbarVisible() {
        return mToolbarView != null && mToolbarView.isVisible()
                && mToolbarView.getFrame().y >= 0 && mToolbarView.getFrame().y < getBounds().height;
    }

    /**
     * With a throbber, the view is frozen with a loading message and the page change runs 10 ms
     * later, giving the message a chance to draw before the possibly slow page build; unfreeze
     * follows the change inside the same block.
     */
    public void setCurrentPane(final int currentPane, final boolean animated) {
        if (mShowsThrobber) {
            freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_loading, "불러오는 중..."));
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    mPanesView.setCurrentPage(currentPane, animated);
                    unfreeze();
                }
            });
        } else {
            mPanesView.setCurrentPage(currentPane, animated);
        }
    }

    /**
     * Stores the new category and subcatalog; the reload happens now only if the view is active,
     * otherwise the values wait for the next reloadData.
     */
    public void setCategory(DisplayUnit category, String subcatalog) {
        mCategory = category;
        mSubcatalog = subcatalog;

        if (activated()) {
            reloadData();
        }
    }

    /**
     * Lazy mode loads here, on activation, instead of in setObject.
     */
    @Override
    protected void didActivate() {
        super.didActivate();

        if (!mLoadsImmediately) {
            reloadData();
        }
    }

    /**
     * Detaches this view from the pager and navibar so neither calls back into it after
     * deactivation.
     */
    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        mPanesView.setDataSource(null);
        mPanesView.setDelegate(null);

        if (mNavibarView != null) {
            mNavibarView.setDataSource(null);
            mNavibarView.setDelegate(null);
        }
    }

    /**
     * Saves subcatalog and category identifier when present, and the current pane as a decimal
     * string.
     */
    @Override
    public HashMap<String, Object> getStateParams() {
        HashMap<String, Object> params = new HashMap<>();
        if (mSubcatalog != null) {
            params.put("subcatalog", mSubcatalog);
        }
        if (mCategory != null) {
            params.put("category", mCategory.getIdentifier());
        }
        params.put("currentPane", String.valueOf(mCurrentPane));
        return params;
    }

    /**
     * The subcatalog is overwritten even when absent, while the category is replaced only when the
     * params carry one; the category lookup uses the new subcatalog.
     */
    @Override
    public void setStateParams(HashMap<String, Object> params) {
        String subcatalog = BKHashMap.getStringForKey(params, "subcatalog");
        String category = BKHashMap.getStringForKey(params, "category");

        mSubcatalog = subcatalog;
        if (category != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);
        }

        Number currentPane = BKHashMap.getNumberForKey(params, "currentPane", null);
        if (currentPane != null) {
            mCurrentPane = currentPane.intValue();
        }
    }

    /**
     * The first loaded pane that consumes back wins, then the navibar cells, then the superclass;
     * unloaded pages give null views and are skipped.
     */
    @Override
    public boolean handleBackPressed() {
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView) mPanesView.getViewForPageAtIndex(i);
            if (paneView == null)
                continue;

            if (paneView.handleBackPressed()) {
                return true;
            }
        }

        if (mNavibarView != null) {
            // Loops over the page count because there is one navibar tile per page.
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                // Maps the linear tile index to the row and column the tile view uses, which works
                // for either navibar orientation.
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell) mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell == null)
                    continue;

                if (navibarCell.handleBackPressed())
                    return true;
            }
        }

        return super.handleBackPressed();
    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    /**
     * True as soon as any loaded pane or navibar cell needs inquiring points; only loaded views
     * are asked.
     */
    @Override
    public boolean needsInquiringPoints() {
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView) mPanesView.getViewForPageAtIndex(i);
            if (paneView == null)
                continue;

            if (paneView.needsInquiringPoints()) {
                return true;
            }
        }

        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell) mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell == null)
                    continue;

                if (navibarCell.needsInquiringPoints())
                    return true;
            }
        }

        return false;
    }

    @Override
    public boolean needsBackgroundLoading() {
        return mBackgroundLoading || mPanesView.isScrolling() || super.needsBackgroundLoading();
    }

    /**
     * Forwards the cache discard to each loaded pane and navibar cell; unloaded pages are skipped.
     */
    @Override
    public void discardCachesForSubViews() {
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView) mPanesView.getViewForPageAtIndex(i);
            if (paneView == null)
                continue;
            paneView.discardCaches();
        }

        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell) mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell == null)
                    continue;

                navibarCell.discardCaches();
            }
        }
    }

    /**
     * Sends didDisappear to every loaded pane and navibar cell, not only the current one.
     */
    @Override
    public void disappearSubviews() {
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView) mPanesView.getViewForPageAtIndex(i);
            if (paneView == null)
                continue;
            paneView.didDisappear();
        }

        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell) mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell == null)
                    continue;

                navibarCell.didDisappear();
            }
        }
    }

    /**
     * Sends didResume to every loaded pane and navibar cell.
     */
    @Override
    public void resumeSubviews() {
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView) mPanesView.getViewForPageAtIndex(i);
            if (paneView == null)
                continue;
            paneView.didResume();
        }

        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell) mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell == null)
                    continue;

                navibarCell.didResume();
            }
        }
    }

    /**
     * Sends didSuspend to every loaded pane and navibar cell.
     */
    @Override
    public void suspendSubviews() {
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView) mPanesView.getViewForPageAtIndex(i);
            if (paneView == null)
                continue;
            paneView.didSuspend();
        }

        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell) mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell == null)
                    continue;

                navibarCell.didSuspend();
            }
        }
    }

    /**
     * The owner builds the header from the "header-display-unit" unit; it is added as a subview
     * before being stored, and its own bounds later drive layoutPaneSize and layoutSubviews.
     * didAppear runs only when the header has a catalog.
     */
    protected void loadHeaderViewWithHelper(final PapyrusObjectHelper helper) {
        PanesHeaderView headerView = getDataSource().panesViewGetHeaderViewForDisplayUnit(this, getHeaderDisplayUnit());
        addView(headerView);
        mHeaderView = headerView;
        if (mHeaderView.getCatalog() != null) {
            mHeaderView.didAppear();
        }
    }

    /**
     * Builds the navibar as one row for a horizontal strip or one column for a vertical one,
     * styled from the navibar properties and fed by this view. It is added here only when it is
     * not inside the toolbar; otherwise loadToolbarView attaches it. sizeToFit runs after the tile
     * settings so its bounds reflect them.
     */
    protected void loadNavibarViewWithHelper(final PapyrusObjectHelper helper) {
        BKTileView navibarView = new BKTileView(getContext(), getBounds());
        navibarView.setNumberOfRows(mVerticalNavibar? 0 : 1);
        navibarView.setNumberOfColumns(mVerticalNavibar? 1 : 0);
        navibarView.setTileSize(helper.resolveSizeForProperty("navibar-cell-size"));
        navibarView.setTileSpacing(helper.resolveLengthForProperty("navibar-cell-spacing"));
        navibarView.setMargin(helper.resolveSideForProperty("navibar-margin"));
        navibarView.setBackgroundColor(helper.colorForProperty("navibar-background-color", Color.TRANSPARENT));
        navibarView.setEagerLoading(true);
        navibarView.setShowsScrollIndicator(false);
        navibarView.setDataSource(this);
        navibarView.setDelegate(this);
        if (!mNavibarInToolbar) {
            addView(navibarView);
        }
        navibarView.sizeToFit();
        mNavibarView = navibarView;
    }

    /**
     * Builds a new toolbar for the current pane's display unit, expecting that page's view to be
     * loaded. It is pinned to the top or bottom edge, added to the view only when the unit does
     * not hide the toolbar, yet stored either way, so the navibar is still attached and later show
     * and hide calls still move it.
     */
    protected void loadToolbarView() {
        StoreBaseView paneView = getViewForPaneAtIndex(mPanesView.getCurrentPage());
        PanesToolbarView toolbarView = getDataSource().panesViewGetToolbarViewForDisplayUnit(this, paneView.getDisplayUnit());
        float toolbarView_y = 0.0f;
        if (BKGeometry.BKGravity.isTop(mToolbarPosition)) {
            toolbarView_y = 0.0f;
        } else {
            toolbarView_y = getBounds().height - toolbarView.getBounds().height;
        }
        float toolbarView_width = toolbarView.getBounds().width;
        float toolbarView_height = toolbarView.getBounds().height;
        toolbarView.setFrame(new Rect(0.0f, toolbarView_y, toolbarView_width, toolbarView_height));
        if (!paneView.getDisplayUnit().hidesToolbar()) {
            addView(toolbarView);
        }

        if (mNavibarInToolbar && mNavibarView != null) {
            float navibarWidth = mNavibarView.getBounds().width;
            float navibarHeight = mNavibarView.getTileSize().height + (mNavibarView.getMargin().top + mNavibarView.getMargin().bottom);
            float navibarY = 0.0f;
            // A bottom navibar sits at the toolbar's lower edge: a 56-high toolbar and a 48-high
            // navibar give y 8.
            if (BKGeometry.BKGravity.isBottom(mNavibarPosition)) {
                navibarY = toolbarView.getBounds().height - navibarHeight;
            }
            mNavibarView.setFrame(new Rect(0.0f, navibarY, navibarWidth, navibarHeight));
            toolbarView.attachNavibarView(mNavibarView);
        }

        mToolbarView = toolbarView;
        if (mToolbarView.getCatalog() != null) {
            mToolbarView.didAppear();
        }
    }

    /**
     * Falls back to a placeholder unit of type "panes" marked "has-own-sbml", built with mName, so
     * it never returns null.
     */
    protected DisplayUnit getDisplayUnitForIdentifier(String identifier) {
        DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            HashMap<String, Object> properties = new HashMap<String, Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};
            displayUnit = new DisplayUnit(identifier, "panes", mName, properties);
        }
        return displayUnit;
    }

    /**
     * Chooses among four catalog lookups by whether a category is set and whether collection mode
     * is on.
     */
    protected DisplayUnit getDisplayUnitAtIndex(int paneIndex) {
        if (mCategory != null) {
            if (mUsesCollection) {
                return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(paneIndex, mName, mCategory.getIdentifier());
            } else {
                return mCatalog.getDisplayUnitAtIndexInPanesOfNameForCategory(paneIndex, mName, mCategory.getIdentifier());
            }
        } else {
            if (mUsesCollection) {
                return mCatalog.getDisplayUnitAtIndexInCollectionOfName(paneIndex, mName);
            } else {
                return mCatalog.getDisplayUnitAtIndexInPanesOfName(paneIndex, mName);
            }
        }
    }

    /**
     * Exposes the pane number 1-based under "PANE": index 0 gives "1", index 2 gives "3".
     */
    protected HashMap<String, Object> getDataDictForPaneAtIndex(int index) {
        HashMap<String, Object> dataDict = new HashMap<>();
        dataDict.put("PANE", String.valueOf(index + 1));
        return dataDict;
    }

    /**
     * Returns null when no "header-display-unit" property is set.
     */
    protected DisplayUnit getHeaderDisplayUnit() {
        String headerDisplayUnit = valueForProperty("header-display-unit", null);
        if (headerDisplayUnit != null) {
            return getDisplayUnitForIdentifier(headerDisplayUnit);
        }
        return null;
    }

    /**
     * Starts from the catalog unit at the index and, when "pane-display-unit" names a template,
     * adds the pane number to the template's data and merges the template data into the catalog
     * unit. Example: template "tpl" at index 2 gets PANE=3, and that data is appended to the
     * catalog unit; with no catalog unit the template itself is returned.
     */
    protected DisplayUnit getPaneDisplayUnitAtIndex(int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndex(index);
        String paneDisplayUnit = valueForProperty("pane-display-unit", null);

        if (paneDisplayUnit != null) {
            DisplayUnit unitForPane = getDisplayUnitForIdentifier(paneDisplayUnit);
            if (unitForPane != null) {
                unitForPane.appendDataDict(getDataDictForPaneAtIndex(index));
                if (displayUnit != null) {
                    displayUnit.appendDataDict(unitForPane.getDataDict());
                } else {
                    displayUnit = unitForPane;
                }
            }
        }

        return displayUnit;
    }

    /**
     * Matches the identifier against each pane's display unit first; failing that, treats it as a
     * 1-based pane number. With 5 panes, "3" gives index 2, while "0" or "7" give
     * BaseKit.NotFound.
     */
    protected int getIndexOfPaneForIdentifier(String identifier) {
        int count = getNumberOfDisplayUnits();
        if (mNumberOfPanes > 0) {
            count = mNumberOfPanes;
        }

        for (int i = 0; i < count; i++) {
            DisplayUnit unit = getDisplayUnitAtIndex(i);
            if (unit != null && identifier.equals(unit.getIdentifier())) {
                return i;
            }
        }

        int identifierAsInt = BKString.getIntegerValue(identifier);
        // The pre-decrement turns the 1-based number into an index before the bound check.
        if (identifierAsInt > 0 && --identifierAsInt < count) {
            return identifierAsInt;
        }

        // no matching pane
        return BaseKit.NotFound;
    }

    /**
     * Maps today's weekday to a pane index, then adds the offset. Monday-first example: Monday (2)
     * gives (2+5)%7 = 0 and Sunday (1) gives 6; the offset is added without wrapping, so the
     * result can fall outside 0 to 6.
     */
    protected int getIndexOfPaneForWeekday() {
        Calendar calendar = Calendar.getInstance();
        int weekday = calendar.get(Calendar.DAY_OF_WEEK); // 일요일이 1이다
        int paneIndex = weekday - 1; // mMondayIsFirst 가 false 일 경우

        if (mMondayIsFirst) {
            paneIndex = (weekday + 5) % 7;
        }

        return paneIndex + mWeekdayOffset;
    }

    /**
     * Hook for subclasses; the base version passes no arguments to the data script.
     */
    protected ArrayList<Object> getScriptArgumentsForPanes(BKScriptContext scriptContext) {
        ArrayList<Object> args = new ArrayList<>();
        return args;
    }

    protected Uri getDataURLForPanes() {
        if (mFilename != null) {
            String filepath = getResourceLoader().getResourcePathWithName(mFilename, "Texts");
            if (filepath != null) {
                return URLUtils.getFileURLWithPath(filepath);
            }
            return URLUtils.getURLWithString("file://");
        }
        return mDataURL;
    }

    /**
     * With a data script, looks the function up by name in the script context, calls it with
     * getScriptArgumentsForPanes, and returns its result only if it converts to a list. Otherwise
     * parses JSON from the data URL: a top-level array is returned as is, an object yields the
     * array at "data-path", and anything else gives null. Runs on a background thread from
     * requestPanes.
     */
    protected ArrayList<Object> loadDataForPanes() {
        if (mDataScript != null) {
            ArrayList<Object> array = null;

            BKScriptContext scriptContext = getScriptContext();
            JSValue scriptValue = null;

            if (scriptContext != null) {
                scriptValue = scriptContext.getObjectForKeyedSubscript(mDataScript);
            }

            if (scriptValue != null) {
                ArrayList<Object> args = getScriptArgumentsForPanes(scriptContext);
                JSValue returnValue = scriptContext.callWithArguments(scriptValue, args);
                if (returnValue != null) {
                    Object dataValue = JSValueUtils.toArray(returnValue);
                    if (dataValue instanceof ArrayList) {
                        array = (ArrayList<Object>)dataValue;
                    }
                }
            }

            return array;
        }

        Object data = BKJsonParser.parseContentsOfURL(getDataURLForPanes());
        if (data instanceof ArrayList) {
            return (ArrayList<Object>)data;
        }

        // `data` can be a (key,value) collection
        Object arrayValue = data;
        // An object without a "data-path" is left as a map, which fails the list check below and
        // gives null.
        if (data instanceof HashMap) {
            if (mDataPath != null) {
                arrayValue = BKHashMap.getArrayForKey((HashMap<String,Object>)data, mDataPath);
            }
        }

        if (arrayValue instanceof ArrayList) {
            return (ArrayList<Object>)arrayValue;
        }

        return null;
    }

    /**
     * The category identifier is captured once in a final local so the background and callback
     * blocks see the value from the moment of the request.
     */
    protected void requestPanes() {
        final String category;
        if (mCategory != null) {
            category = mCategory.getIdentifier();
        } else {
            category = null;
        }

        // Local data sources load off the main thread and write into the catalog there; the
        // rebuild and reload run back on the main thread. A null result changes nothing.
        if (mDataURL != null || mFilename != null || mDataScript != null) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Object> dataArray = loadDataForPanes();
                    if (dataArray != null) {
                        if (mUsesCollection) {
                            updateCollectionOfName(mName, dataArray, category, mCatalog);
                        } else {
                            updatePanesOfName(mName, dataArray, category, mCatalog);
                        }

                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                buildDisplayUnits();
                                reloadPanes();
                            }
                        });
                    }
                }
            });
        } else {
            // Without a local source, the main store refreshes the named collection or showcase
            // and calls back when done.
            if (mUsesCollection) {
                getMainStore().updateCollectionOfName(mName, category, new Range(0, 0), null, mCatalog, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        buildDisplayUnits();
                        reloadPanes();
                    }
                });
            } else {
                getMainStore().updateShowcaseOfName(mName, category, new Range(0, 0), null, mCatalog, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        // The store sends the panes as the showcase of their name; they become the
                        // panes read below.
                        ArrayList<Object> panes = new ArrayList<>();
                        // The range starts at 0 and spans the showcase's full unit count,
                        // categorized when a category is set.
                        for (DisplayUnit unit : BKArrayList.safeArray(category != null
                                ? mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(new Range(0, mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(mName, category)), mName, category)
                                : mCatalog.getDisplayUnitsAtRangeInShowcaseOfName(new Range(0, mCatalog.getNumberOfDisplayUnitsInShowcaseOfName(mName)), mName)))
                            panes.add(unit.getDataDict());
                        updatePanesOfName(mName, panes, category, mCatalog);
                        buildDisplayUnits();
                        reloadPanes();
                    }
                });
            }
        }
    }

    /**
     * The reset call precedes the update, choosing the categorized pair when a category is given
     * and the plain pair otherwise.
     */
    protected void updateCollectionOfName(String collection, ArrayList<Object> array, String category, StoreCatalog catalog) {
        if (category != null) {
            catalog.resetCategorizedCollectionOfName(collection, category);
            catalog.updateCategorizedCollectionOfNameWithData(collection, category, array);
        } else {
            catalog.resetCollectionOfName(collection);
            catalog.updateCollectionOfNameWithData(collection, array);
        }
    }

    /**
     * Same reset-then-update order as updateCollectionOfName, using the catalog's panes methods.
     */
    protected void updatePanesOfName(String pane, ArrayList<Object> array, String category, StoreCatalog catalog) {
        if (category != null) {
            catalog.resetCategoriezedPanesOfName(pane, category);
            catalog.updateCategorizedPanesOfNameWithData(pane, category, array);
        } else {
            catalog.resetPanesOfName(pane);
            catalog.updatePanesOfNameWithData(pane, array);
        }
    }

    /**
     * Shows whatever the catalog holds right away, then requests fresh data whose callback
     * rebuilds and reloads again. The when-loaded action and script run immediately after the
     * request starts, not after it finishes.
     */
    @Override
    public void reloadData() {
        buildDisplayUnits();
        reloadPanes();

        // Differs from requestPanes' own check: a downloadable view without a data URL still
        // requests, and then takes the main-store path.
        if (mDataDownloadable || (mFilename != null) || (mDataScript != null)) {
            requestPanes();
        }

        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    /**
     * Refreshes loaded panes, then header and toolbar; navibar cells are not included here.
     */
    @Override
    public void updateStatus() {
        super.updateStatus();

        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView) mPanesView.getViewForPageAtIndex(i);
            if (paneView == null)
                continue;
            paneView.updateStatus();
            paneView.updateSubviews();
        }

        if (mHeaderView != null) {
            mHeaderView.updateStatus();
            mHeaderView.updateSubviews();
        }

        if (mToolbarView != null) {
            mToolbarView.updateStatus();
            mToolbarView.updateSubviews();
        }
    }

    /**
     * Forwards the date-label refresh to loaded panes and navibar cells only.
     */
    @Override
    public void updateDateLabels() {
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView) mPanesView.getViewForPageAtIndex(i);
            if (paneView == null)
                continue;
            paneView.updateDateLabels();
        }

        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell) mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell == null)
                    continue;

                navibarCell.updateDateLabels();
            }
        }
    }

    /**
     * Forwards the expiry-label refresh to loaded panes and navibar cells only.
     */
    @Override
    public void updateExpiryLabels() {
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView) mPanesView.getViewForPageAtIndex(i);
            if (paneView == null)
                continue;
            paneView.updateExpiryLabels();
        }

        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell) mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell == null)
                    continue;

                navibarCell.updateExpiryLabels();
            }
        }
    }

    /**
     * Forwards the media refresh to loaded panes and navibar cells only.
     */
    @Override
    public void updateMediaViews() {
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView) mPanesView.getViewForPageAtIndex(i);
            if (paneView == null)
                continue;
            paneView.updateMediaViews();
        }

        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarCell = (PanesNavibarViewCell) mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarCell == null)
                    continue;

                navibarCell.updateMediaViews();
            }
        }
    }

    /**
     * For "display-unit", a map query is merged into the current pane's data and null is returned,
     * while any other query returns that data; other keys go to the superclass. With no current
     * pane view, null is returned.
     */
    @Override
    public Object scriptDataForKey(BKScriptContext scriptContext, String key, Object valueInQuery) {
        if (key.equals("display-unit")) {
            StoreBaseView paneView = getViewForPaneAtIndex(mCurrentPane);
            DisplayUnit displayUnit = null;
            if (paneView != null) {
                displayUnit = paneView.getDisplayUnit();
            }
            if (displayUnit != null) {
                if (valueInQuery instanceof HashMap) {
                    HashMap<String, Object> dataDict = (HashMap<String, Object>)valueInQuery;
                    displayUnit.appendDataDict(dataDict);
                } else {
                    return displayUnit.getDataDict();
                }
            }
            return null;
        }
        return super.scriptDataForKey(scriptContext, key, valueInQuery);
    }

    /**
     * Adds PANE_COUNT to the inherited environment, creating the map when the superclass returns
     * none.
     */
    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<>();
        }

        environment.put("PANE_COUNT", String.valueOf(getNumberOfPanes()));

        return environment;
    }

    /**
     * Guarantees a non-null map; nothing pane-specific is added.
     */
    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        if (environment == null) {
            environment = new HashMap<>();
        }
        return environment;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        if (variables == null) {
            variables = new HashMap<>();
        }

        variables.put("PANE_COUNT", String.valueOf(getNumberOfPanes()));

        return variables;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        if (variables == null) {
            variables = new HashMap<>();
        }
        return variables;
    }

    @Override
    public int getNumberOfPagesInPageScrollView(BKPageScrollView scrollView) {
        return mDisplayUnits.size();
    }

    @Override
    public View pageScrollViewGetViewForPageAtIndex(BKPageScrollView scrollView, int paneIndex) {
        DisplayUnit displayUnit = mDisplayUnits.get(paneIndex);
        PanesPaneView paneView = getDataSource().panesViewGetPaneViewForDisplayUnit(this, displayUnit, paneIndex);
        return paneView;
    }

    @Override
    public void pageScrollViewDidLoadPageAtIndex(BKPageScrollView pageScrollView, int index) {
        PanesPaneView paneView = getViewForPaneAtIndex(index);
        if (paneView != null) {
            if (paneView.getCatalog() != null) {
                paneView.didAppear();
            }
        }
    }

    @Override
    public void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView pageScrollView, int index) {
        PanesPaneView paneView = getViewForPaneAtIndex(index);
        if (paneView != null) {
            paneView.didDisappear();
        }
    }

    /**
     * Lets the current pane drop its own offscreen views before the pager unloads pages other than
     * the current one.
     */
    public void unloadOffscreenPanes() {
        StoreBaseView currentPaneView = getViewForPaneAtIndex(mCurrentPane);
        if (currentPaneView != null) {
            currentPaneView.unloadOffscreenViews();
        }
        mPanesView.unloadOffscreenPages();
    }

    /**
     * No action is needed when the user starts dragging the pager.
     */
    @Override
    public void pageScrollViewWillBeginDragging(BKPageScrollView pageScrollView) {

    }

    /**
     * No action is needed when the user stops dragging the pager.
     */
    @Override
    public void pageScrollViewDidEndDragging(BKPageScrollView pageScrollView) {

    }

    /**
     * No action is needed when a pager animation starts.
     */
    @Override
    public void pageScrollViewWillBeginAnimation(BKPageScrollView pageScrollView) {

    }

    /**
     * No action is needed when a pager animation ends.
     */
    @Override
    public void pageScrollViewDidEndAnimation(BKPageScrollView pageScrollView) {

    }

    /**
     * Fires "action-when-paging" with "params-when-paging" plus every data entry of the current
     * pane's unit; each value is cast to String, so those entries are expected to be strings.
     */
    private void performActionWhenPaging() {
        String action = valueForProperty("action-when-paging", null);

        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-paging");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);

            DisplayUnit unitForPane = getDisplayUnitAtIndex(mCurrentPane);
            if (unitForPane != null) {
                for (String key : unitForPane.getDataDict().keySet()) {
                    actionParams.setValueForProperty(key, (String) unitForPane.getDataDict().get(key));
                }
            }

            didFireAction(action, actionParams);
        }
    }

    /**
     * Runs "script-when-paging" when no form is named or the named form validates, passing the
     * form data and the current pane's unit when it exists.
     */
    private void performScriptWhenPaging() {
        String script = valueForProperty("script-when-paging", null);

        if (script != null) {
            String form = valueForProperty("form-when-paging", null);
            HashMap<String, Object> formData = null;

            if (form == null || validateFormDataForIdentifier(form)) {
                if (form != null) {
                    formData = getFormDataForIdentifier(form);
                }

                DisplayUnit unit = getDisplayUnitAtIndex(mCurrentPane);
                if (unit != null) {
                    performScriptForDisplayUnit(script, unit, formData);
                } else {
                    performScript(script, formData);
                }
            }
        }
    }

    /**
     * A position-specific property such as "action-when-reach@first" wins over the generic one;
     * the params fall back to the generic property when the specific one is null or empty.
     */
    private void performActionWhenReachWithPosition(String position) {
        String action = valueForProperty(String.format("action-when-reach@%s", position), null);
        if (action == null) {
            action = valueForProperty("action-when-reach", null);
        }

        if (action != null) {
            HashMap<String, Object> params = paramsForProperty(String.format("params-when-reach@%s", position));
            if (params == null || params.size() == 0) {
                params = paramsForProperty("params-when-reach");
            }
            didFireAction(action, new PapyrusDataActionParams(params));
        }
    }

    private void performScriptWhenReachWithPosition(String position) {
        String script = valueForProperty(String.format("script-when-reach@%s", position), null);
        if (script == null) {
            script = valueForProperty("script-when-reach", null);
        }

        if (script != null) {
            String form = valueForProperty(String.format("form-when-reach@%s", position), null);
            if (form == null) {
                form = valueForProperty("form-when-reach", null);
            }

            HashMap<String, Object> formData = null;

            if (form == null || validateFormDataForIdentifier(form)) {
                if (form != null) {
                    formData = getFormDataForIdentifier(form);
                }

                DisplayUnit unit = getDisplayUnitAtIndex(mCurrentPane);
                if (unit != null) {
                    performScriptForDisplayUnit(script, unit, formData);
                } else {
                    performScript(script, formData);
                }
            }
        }
    }

    @Override
    public void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView pageScrollView) {
        performActionWhenReachWithPosition("first");
        performScriptWhenReachWithPosition("first");
    }

    @Override
    public void pageScrollViewDidReachEndOfLastPage(BKPageScrollView pageScrollView) {
        performActionWhenReachWithPosition("last");
        performScriptWhenReachWithPosition("last");
    }

    /**
     * Runs every side effect of a page change in order; mCurrentPane still holds the previous
     * index while that pane is suspended, so the assignment must stay after suspendPaneAtIndex.
     */
    @Override
    public void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView pageScrollView, int index, boolean animated) {
        if (mHasNavibar) {
            // A horizontal navibar addresses tiles as row 0, column index; a vertical one as row
            // index, column 0.
            IndexPath indexPath = new IndexPath(0, index);
            if (mVerticalNavibar) {
                indexPath = new IndexPath(index, 0);
            }
            if (mNavibarCenterAlign) {
                mNavibarView.scrollTileAtIndexPathToCenter(indexPath, animated);
            } else {
                mNavibarView.scrollTileAtIndexPathToVisible(indexPath, animated);
            }
            updateNavibarView();
        }
        if (mHasToolbar) {
            // The toolbar is rebuilt for each page because its content depends on the new pane's
            // display unit.
            reloadToolbarView();
        }

        // Skips suspension when no earlier pane was recorded.
        if (mCurrentPane != BaseKit.NotFound) {
            suspendPaneAtIndex(mCurrentPane);
        }

        resumePaneAtIndex(index);

        updateStatus();
        // Resets auto-hide tracking so scrolling on the new pane starts from offset 0.
        mLastScrollOffsetY = 0;
        mScrollsToForward = true;
        mCurrentPane = index;
        if (mSavesState) {
            saveState();
        }

        performActionWhenPaging();
        performScriptWhenPaging();

        if (getOwner() instanceof Delegate) {
            Delegate delegate = (Delegate)getOwner();
            delegate.panesViewDidAppearPaneAtIndex(this, index);
        }
    }

    /**
     * Does nothing when the page view is not loaded.
     */
    protected void resumePaneAtIndex(int index) {
        PanesPaneView paneView = getViewForPaneAtIndex(index);
        if (paneView != null) {
            paneView.didResume();
        }
    }

    /**
     * Does nothing when the page view is not loaded.
     */
    protected void suspendPaneAtIndex(int index) {
        PanesPaneView paneView = getViewForPaneAtIndex(index);
        if (paneView != null) {
            paneView.didSuspend();
        }
    }

    /**
     * Returns null for pages the pager has not loaded.
     */
    public PanesPaneView getViewForPaneAtIndex(int index) {
        return (PanesPaneView) mPanesView.getViewForPageAtIndex(index);
    }

    /**
     * Searches loaded panes, then navibar cells, then header, then toolbar under a lock on this
     * view, and finally defers to the superclass.
     */
    @Override
    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        synchronized (this) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                StoreBaseView paneView = (PanesPaneView) mPanesView.getViewForPageAtIndex(i);
                if (paneView == null)
                    continue;

                StoreBaseView hostView = paneView.getHostViewForObjectView(objectView);
                if (hostView != null) {
                    return hostView;
                }
            }

            if (mNavibarView != null) {
                for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                    BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                    StoreBaseView navibarCell = (PanesNavibarViewCell) mNavibarView.getCellForTileAtIndexPath(indexPath);
                    if (navibarCell == null)
                        continue;

                    StoreBaseView hostView = navibarCell.getHostViewForObjectView(objectView);
                    if (hostView != null) {
                        return hostView;
                    }
                }
            }

            if (mHeaderView != null) {
                StoreBaseView hostView = mHeaderView.getHostViewForObjectView(objectView);
                if (hostView != null)
                    return hostView;
            }

            if (mToolbarView != null) {
                StoreBaseView hostView = mToolbarView.getHostViewForObjectView(objectView);
                if (hostView != null)
                    return hostView;
            }
        }

        return super.getHostViewForObjectView(objectView);
    }

    /**
     * Same search order and lock as getHostViewForObjectView; the first match wins.
     */
    @Override
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        synchronized (this) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                StoreBaseView paneView = (PanesPaneView) mPanesView.getViewForPageAtIndex(i);
                if (paneView == null)
                    continue;

                StoreBaseView result = paneView.getStoreViewForIdentifier(identifier);
                if (result != null) {
                    return result;
                }
            }

            if (mNavibarView != null) {
                for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                    BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                    StoreBaseView navibarCell = (PanesNavibarViewCell) mNavibarView.getCellForTileAtIndexPath(indexPath);
                    if (navibarCell == null)
                        continue;

                    StoreBaseView result = navibarCell.getStoreViewForIdentifier(identifier);
                    if (result != null) {
                        return result;
                    }
                }
            }

            if (mHeaderView != null) {
                StoreBaseView storeView = mHeaderView.getStoreViewForIdentifier(identifier);
                if (storeView != null)
                    return storeView;
            }

            if (mToolbarView != null) {
                StoreBaseView storeView = mToolbarView.getStoreViewForIdentifier(identifier);
                if (storeView != null)
                    return storeView;
            }
        }

        return super.getStoreViewForIdentifier(identifier);
    }

    /**
     * Same search order and lock as getHostViewForObjectView; the first match wins.
     */
    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        synchronized (this) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                PanesPaneView paneView = (PanesPaneView) mPanesView.getViewForPageAtIndex(i);
                if (paneView == null)
                    continue;

                PapyrusObjectView objectView = paneView.getObjectViewForIdentifier(identifier);
                if (objectView != null)
                    return objectView;
            }

            if (mNavibarView != null) {
                for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                    BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                    PanesNavibarViewCell navibarCell = (PanesNavibarViewCell) mNavibarView.getCellForTileAtIndexPath(indexPath);
                    if (navibarCell == null)
                        continue;

                    PapyrusObjectView objectView = navibarCell.getObjectViewForIdentifier(identifier);
                    if (objectView != null)
                        return objectView;
                }
            }

            if (mHeaderView != null) {
                PapyrusObjectView objectView = mHeaderView.getObjectViewForIdentifier(identifier);
                if (objectView != null)
                    return objectView;
            }

            if (mToolbarView != null) {
                PapyrusObjectView objectView = mToolbarView.getObjectViewForIdentifier(identifier);
                if (objectView != null)
                    return objectView;
            }
        }

        return super.getObjectViewForIdentifier(identifier);
    }

    /**
     * Appends matches from loaded panes, navibar cells, header and toolbar to the list returned by
     * the superclass.
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupIdentifier) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupIdentifier);

        synchronized (this) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                PanesPaneView paneView = (PanesPaneView) mPanesView.getViewForPageAtIndex(i);
                if (paneView == null)
                    continue;
                objectViews.addAll(paneView.getObjectViewsForGroup(groupIdentifier));
            }

            if (mNavibarView != null) {
                for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                    BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                    PanesNavibarViewCell navibarCell = (PanesNavibarViewCell) mNavibarView.getCellForTileAtIndexPath(indexPath);
                    if (navibarCell == null)
                        continue;
                    objectViews.addAll(navibarCell.getObjectViewsForGroup(groupIdentifier));
                }
            }

            if (mHeaderView != null) {
                objectViews.addAll(mHeaderView.getObjectViewsForGroup(groupIdentifier));
            }

            if (mToolbarView != null) {
                objectViews.addAll(mToolbarView.getObjectViewsForGroup(groupIdentifier));
            }
        }

        return objectViews;
    }

    /**
     * Appends matches from loaded panes, navibar cells, header and toolbar to the list returned by
     * the superclass.
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerIdentifier) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerIdentifier);

        synchronized (this) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                PanesPaneView paneView = (PanesPaneView) mPanesView.getViewForPageAtIndex(i);
                if (paneView == null)
                    continue;
                objectViews.addAll(paneView.getObjectViewsForOwner(ownerIdentifier));
            }

            if (mNavibarView != null) {
                for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                    BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                    PanesNavibarViewCell navibarCell = (PanesNavibarViewCell) mNavibarView.getCellForTileAtIndexPath(indexPath);
                    if (navibarCell == null)
                        continue;
                    objectViews.addAll(navibarCell.getObjectViewsForOwner(ownerIdentifier));
                }
            }

            if (mHeaderView != null) {
                objectViews.addAll(mHeaderView.getObjectViewsForOwner(ownerIdentifier));
            }

            if (mToolbarView != null) {
                objectViews.addAll(mToolbarView.getObjectViewsForOwner(ownerIdentifier));
            }
        }

        return objectViews;
    }

    /**
     * Uses the current pane's non-empty "value" entry when there is one, else the superclass
     * value.
     */
    @Override
    public String getValue() {
        DisplayUnit unitOfPane = getDisplayUnitAtIndex(mCurrentPane);
        if (unitOfPane != null) {
            String value = BKHashMap.getStringForKey(unitOfPane.getDataDict(), "value");
            if (value != null && value.length() > 0)
                return value;
        }
        return super.getValue();
    }

    /**
     * Fails if any loaded pane or the toolbar rejects the form; navibar cells and header are not
     * checked.
     */
    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView) mPanesView.getViewForPageAtIndex(i);
            if (paneView == null)
                continue;

            if (!paneView.validateFormDataForIdentifier(formIdentifier))
                return false;
        }

        if (mToolbarView != null && !mToolbarView.validateFormDataForIdentifier(formIdentifier)) {
            return false;
        }

        return super.validateFormDataForIdentifier(formIdentifier);
    }

    /**
     * Returns the first non-null form data from loaded panes, then the toolbar, then the
     * superclass.
     */
    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String formIdentifier) {
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView) mPanesView.getViewForPageAtIndex(i);
            if (paneView == null)
                continue;

            HashMap<String, Object> formData = paneView.getFormDataForIdentifier(formIdentifier);
            if (formData != null)
                return formData;
        }

        if (mToolbarView != null) {
            HashMap<String, Object> formData = mToolbarView.getFormDataForIdentifier(formIdentifier);
            if (formData != null)
                return formData;
        }

        return super.getFormDataForIdentifier(formIdentifier);
    }

    /**
     * Chooses among four catalog counts by category and collection mode, matching
     * getDisplayUnitAtIndex.
     */
    protected int getNumberOfDisplayUnits() {
        if (mCategory != null) {
            if (mUsesCollection) {
                return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier());
            } else {
                return mCatalog.getNumberOfDisplayUnitsInPanesOfNameForCategory(mName, mCategory.getIdentifier());
            }
        } else {
            if (mUsesCollection) {
                return mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName);
            } else {
                return mCatalog.getNumberOfDisplayUnitsInPanesOfName(mName);
            }
        }
    }

    /**
     * A fixed pane count wins; otherwise the pager's page count is used.
     */
    public int getNumberOfPanes() {
        return (mNumberOfPanes == 0)? mPanesView.getNumberOfPages() : mNumberOfPanes;
    }

    @Override
    public int getNumberOfTilesInTileView(BKTileView tileView) {
        return mDisplayUnits.size();
    }

    /**
     * Marks the tile selected when it is created for the pager's current page; other tiles keep
     * their default state, and updateNavibarView handles later changes.
     */
    @Override
    public View tileViewGetCellForTileAtIndex(BKTileView tileView, int index) {
        DisplayUnit displayUnit = mDisplayUnits.get(index);
        PanesNavibarViewCell navibarCell = getDataSource().panesViewGetNavibarCellForDisplayUnit(this, displayUnit, index);
        if (index == mPanesView.getCurrentPage()) {
            navibarCell.setSelected(true);
        }
        if (navibarCell.getCatalog() != null) {
            navibarCell.didAppear();
        }
        return navibarCell;
    }

    /**
     * The navibar has no hidden header.
     */
    @Override
    public View getHiddenViewForHeaderInTileView(BKTileView tileView) {
        return null;
    }

    /**
     * The navibar has no hidden footer.
     */
    @Override
    public View getHiddenViewForFooterInTileView(BKTileView tileView) {
        return null;
    }

    /**
     * The navibar has no header view.
     */
    @Override
    public View getViewForHeaderInTileView(BKTileView tileView) {
        return null;
    }

    /**
     * The navibar has no footer view.
     */
    @Override
    public View getViewForFooterInTileView(BKTileView tileView) {
        return null;
    }

    /**
     * No per-tile work is needed before a tile is shown.
     */
    @Override
    public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, IndexPath indexPath) {

    }

    /**
     * No per-tile work is needed after a tile loads.
     */
    @Override
    public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, IndexPath indexPath) {

    }

    /**
     * No per-tile work is needed before a tile unloads.
     */
    @Override
    public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, IndexPath indexPath) {

    }

    /**
     * A long press on a tile does nothing.
     */
    @Override
    public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, IndexPath indexPath) {

    }

    /**
     * Every tile may be displayed.
     */
    @Override
    public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, IndexPath indexPath) {
        return true;
    }

    /**
     * Takes the row of a vertical navibar or the column of a horizontal one as the pane index, and
     * jumps without animation; tapping the current pane does nothing.
     */
    @Override
    public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, IndexPath indexPath) {
        int paneIndex = mVerticalNavibar? indexPath.row : indexPath.column;
        if (paneIndex != mPanesView.getCurrentPage()) {
            setCurrentPane(paneIndex, false);
        }
    }

    /**
     * No zoom handling is needed.
     */
    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View zoomView) {

    }

    /**
     * No zoom handling is needed.
     */
    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View zoomView, float scale) {

    }

    /**
     * No zoom handling is needed.
     */
    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {

    }

    /**
     * Hides the toolbar when the offset grows and shows it when the offset shrinks, once per
     * direction change. Moves of DP2PX(10) or less are ignored, as are offsets at the very top or
     * bottom, which filters out bounce. Example with a 30 px threshold: last 100, now 140 is a 40
     * px move down, so the visible toolbar hides, the flag clears and 140 is recorded.
     */
    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
        if (mAutoHidesToolbar) {
            float contentOffsetY = scrollView.getScrollY();
            float diff = Math.abs(mLastScrollOffsetY - contentOffsetY);

            // The largest reachable offset, content height minus viewport height.
            float contentHeight = scrollView.getContentSize().height - scrollView.getBounds().height;

            if (diff > DisplayUtils.DP2PX(10) && contentOffsetY > 0 && contentOffsetY < contentHeight) {
                if (mLastScrollOffsetY < contentOffsetY) {
                    if (mScrollsToForward && isToolbarVisible()) {
                        hideToolbarAnimated(true);
                    }
                    mScrollsToForward = false;
                } else if (mLastScrollOffsetY > contentOffsetY) {
                    if (!mScrollsToForward && !isToolbarVisible()) {
                        showToolbarAnimated(true);
                    }
                    mScrollsToForward = true;
                }
                mLastScrollOffsetY = contentOffsetY;
            }
        }
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {

    }

    /**
     * Moves the toolbar back flush with its edge: y 0 at the top, or view height minus toolbar
     * height at the bottom (640 and 56 give 584), keeping its x and size.
     */
    @Override
    public void showToolbarAnimated(boolean animated) {
        if (mToolbarView != null) {
            boolean isTop = BKGeometry.BKGravity.isTop(mToolbarPosition);
            final float x = mToolbarView.getFrame().x;
            final float y = isTop ? 0 : getBounds().height - mToolbarView.getBounds().height;
            final float w = mToolbarView.getBounds().width;
            final float h = mToolbarView.getBounds().height;

            if (animated) {
                BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
                    @Override
                    public void run() {
                        mToolbarView.setFrame(new Rect(x, y, w, h));
                    }
                });
            } else {
                mToolbarView.setFrame(new Rect(x, y, w, h));
            }
        }
    }

    /**
     * Moves the toolbar just out of view: y equal to minus its height at the top, or the view
     * height at the bottom, e.g. 640 for a 640-high view.
     */
    @Override
    public void hideToolbarAnimated(boolean animated) {
        if (mToolbarView != null) {
            boolean isTop = BKGeometry.BKGravity.isTop(mToolbarPosition);
            final float x = mToolbarView.getFrame().x;
            final float y = isTop ? -mToolbarView.getBounds().height : getBounds().height;
            final float w = mToolbarView.getBounds().width;
            final float h = mToolbarView.getBounds().height;

            if (animated) {
                BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
                    @Override
                    public void run() {
                        mToolbarView.setFrame(new Rect(x, y, w, h));
                    }
                });
            } else {
                mToolbarView.setFrame(new Rect(x, y, w, h));
            }
        }
    }

    /**
     * "category" switches category and subcatalog from the params; "pane" resolves an identifier
     * or 1-based number and jumps without animation, saving state even when nothing matched. Other
     * identifiers go to the superclass.
     */
    @Override
    public void performAction(String identifier, PapyrusActionParams params) {
        if (identifier.equals("category")) {
            String subcatalog = getSubcatalogForParams(params);
            setCategory(getCategoryForParams(params), subcatalog);
            if (mSavesState) {
                saveState();
            }
        } else if (identifier.equals("pane")) {
            String pane = params.valueForProperty("pane");
            if (pane != null) {
                int paneIndex = getIndexOfPaneForIdentifier(pane);
                if (paneIndex != BaseKit.NotFound)
                    setCurrentPane(paneIndex, false);
                if (mSavesState) {
                    saveState();
                }
            }
        } else {
            super.performAction(identifier, params);
        }
    }

    /**
     * Unloads any existing toolbar first so only one is attached at a time.
     */
    protected void reloadToolbarView() {
        if (mToolbarView != null) {
            unloadToolbarView();
        }

        loadToolbarView();
    }

    /**
     * Callers must check that a toolbar exists. It is told it disappears before being removed and
     * released, and the field is cleared so later checks see no toolbar.
     */
    protected void unloadToolbarView() {
        mToolbarView.didDisappear();
        mToolbarView.removeFromSuperview();
        mToolbarView.release();
        mToolbarView = null;
    }

    protected void reloadPanes() {
        // A request that ends after the page let the view go (its data source gone) shows nothing.
        if (destroyed())
            return;
        // Weekday mode ignores the stored pane and jumps to today's pane instead.
        int paneIndex = mCurrentPane;
        if (mWeekdayMode) {
            paneIndex = getIndexOfPaneForWeekday();
        }

        // The pager reload reads mDisplayUnits, so callers rebuild it first.
        mPanesView.reloadData();
        mPanesView.setCurrentPage(paneIndex);

        // The navibar reloads from the same list, keeping tiles in step with pages.
        if (mNavibarView != null) {
            mNavibarView.reloadData();
        }
    }

    public DataSource getDataSource() {
        // Relies on the owner view serving as this view's DataSource; every header, pane, toolbar
        // and tile factory call goes through here.
        return (StoreBaseView) getOwner();
    }

    /**
     * Clears the selection on every visible tile, then selects the tile for the pager's current
     * page when it is loaded.
     */
    protected void updateNavibarView() {
        BKTileView.IndexPath indexPath = new BKTileView.IndexPath(0, mPanesView.getCurrentPage());
        if (mVerticalNavibar) {
            indexPath = new BKTileView.IndexPath(mPanesView.getCurrentPage(), 0);
        }
        PanesNavibarViewCell navibarCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
        for (View view : mNavibarView.getVisibleCells()) {
            ((PanesNavibarViewCell)view).setSelected(false);
        }
        if (navibarCell != null) {
            navibarCell.setSelected(true);
        }
    }

    /**
     * Releases the pager, header and navibar after the superclass; the toolbar goes through
     * unloadToolbarView so it also gets didDisappear and is removed.
     */
    @Override
    public void release() {
        super.release();

        mPanesView.release();
        if (mHeaderView != null) {
            mHeaderView.release();
        }
        if (mNavibarView != null) {
            mNavibarView.release();
        }
        if (mToolbarView != null) {
            unloadToolbarView();
        }
    }

    /**
     * Returns the "subcatalog" value of the params, or null when absent.
     */
    protected String getSubcatalogForParams(PapyrusActionParams params) {
        String subcatalog = params.valueForProperty("subcatalog");
        if (subcatalog != null)
            return subcatalog;
        return null;
    }

    /**
     * Resolves the "category" value of the params the same way as
     * getCategoryForIdentifierInSubcatalog, using the params' own subcatalog; returns null only
     * when the params name no category.
     */
    protected DisplayUnit getCategoryForParams(PapyrusActionParams params) {
        String categoryIdentifier = params.valueForProperty("category");
        if (categoryIdentifier != null) {
            DisplayUnit category = mCatalog.getCategoryForIdentifier(categoryIdentifier);
            String subcatalog = params.valueForProperty("subcatalog");
            String catalog = mCatalog.getIdentifier();

            if (category == null && subcatalog != null) {
                category = mCatalog.getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalog);
                catalog = subcatalog;
            }

            if (category == null) {
                HashMap<String, Object> properties = new HashMap<String, Object>() {{
                    put("id", categoryIdentifier);
                    put("has-own-sbml", "yes");
                }};
                category = new DisplayUnit(categoryIdentifier, "category", catalog, properties);
            }

            return category;
        }

        return null;
    }
}
