package net.jalsavo.storebase;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * Shows display units through a tile view held in mImpl. It routes named actions that arrive from
 * params, cell taps and long presses, and runs separate actions and scripts when the view loads or
 * reloads with no units.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate
{
    public interface Delegate extends BKScrollView.Delegate
    {
        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView catalogView, int index);
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView catalogView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView catalogView, int index);
        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView catalogView, ShowcaseViewCell cell, DisplayUnit displayUnit);
    }

    public interface DataSource
    {
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView catalogView, DisplayUnit displayUnit);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView catalogView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView catalogView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView catalogView, DisplayUnit unit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView catalogView, DisplayUnit displayUnit);
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView catalogView, DisplayUnit displayUnit, int index);
    }

    protected MainStore mMainStore;
    protected ShowcaseObjectViewImpl mImpl;
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseSearchIntroView mSearchIntroView;
    protected ShowcaseToolbarView mToolbarView;
    protected ShowcasePurchasesHelper mPurchasesHelper;

    private boolean mPagingEnabled;
    private boolean mEagerLoading;
    private int mMoreCount;
    private PapyrusImage mDividerImage;

    protected BKGeometry.BKGravity mToolbarPosition;
    private boolean mAutoHidesToolbar;

    private boolean mBackgroundLoading;
    protected boolean mLockBackgroundLoading;
    private boolean mLoadsImmediately;
    private boolean mLoadsMore;

    /**
     * Builds the tile view from object properties and stores it in mImpl. This must run before
     * loadToolbarView, which sets mImpl's frame and inserts the toolbar relative to mImpl's child
     * index.
     */
    protected void loadTileViewWithHelper(PapyrusObjectHelper helper)
    {
        ShowcaseTileView tileView
                = new ShowcaseTileView(getContext(), getBounds());

        tileView.setNumberOfRows(intValueForProperty("row-count", 0));
        tileView.setNumberOfColumns(intValueForProperty("column-count", 0));
        tileView.setTileSize(helper.resolveSizeForProperty("cell-size"));
        tileView.setTileSpacing(helper.resolveLengthForProperty("cell-spacing"));
        tileView.setHeaderSpacing(helper.resolveLengthForProperty("header-spacing"));
        tileView.setFooterSpacing(helper.resolveLengthForProperty("footer-spacing"));
        tileView.setMargin(helper.resolveSideForProperty("content-margin"));
        tileView.setScrollEnabled(boolValueForProperty("scroll-enabled", true));
        tileView.setShowsScrollIndicator(!boolValueForProperty("scroll-indicator-hidden", false));
        tileView.setHeaderFloating(boolValueForProperty("header-floating", false));
        tileView.setFooterFloating(boolValueForProperty("footer-floating", false));
        tileView.setDividerImage(mDividerImage != null ? mDividerImage.getDrawable() : null);
        tileView.setDividerSize(helper.resolveSizeForProperty("divider-size"));
        tileView.setDividerGravity(gravityForProperty("divider-gravity", BKGeometry.BKGravity.Center));
        tileView.setKeepsOffscreenTiles(boolValueForProperty("keeps-offscreen-cells", false));
        tileView.setBounces(boolValueForProperty("bounces", true));

        // Paging turns bouncing off even when "bounces" is true. It has to come after the
        // setBounces call above, or that call would override it.
        if (mPagingEnabled) {
            tileView.setPagingEnabled(true);
            tileView.setBounces(false);
        }

        if (mEagerLoading)
            tileView.setEagerLoading(true);

        // A mMoreCount of 0 counts as unset and is replaced by the tile view's default, so 0
        // itself can never be kept.
        if (mMoreCount == 0)
            mMoreCount = tileView.getDefaultMoreCount();

        // 이벤트 설정
        tileView.setDataSource(this);
        tileView.setDelegate(this);

        // 서브 뷰 설정
        this.addView(tileView);

        mImpl = tileView;
    }

    /**
     * Pins the toolbar to the top or bottom edge according to mToolbarPosition. It needs a data
     * source and an already loaded mImpl.
     */
    protected void loadToolbarView()
    {
        ShowcaseToolbarView toolbarView = getDataSource().showcaseViewGetToolbarViewForDisplayUnit(this, getToolbarDisplayUnit());

        // 프레임 설정
        float originY = BKGeometry.BKGravity.isTop(mToolbarPosition) ? 0 : getBounds().height - toolbarView.getBounds().height;
        float width = toolbarView.getBounds().width;
        float height = toolbarView.getBounds().height;

        // 틀 설정
        Rect toolbarFrame = new Rect(0, originY, width, height);

        toolbarView.setFrame(toolbarFrame);

        // Contents 프레임 설정
        if (!mAutoHidesToolbar) {
            originY = BKGeometry.BKGravity.isTop(mToolbarPosition) ? toolbarView.getBounds().height : 0;
            width = getBounds().width;
            height = getBounds().height - toolbarView.getBounds().height;
            Rect coreViewFrame = new Rect(0, originY, width, height);
            mImpl.setFrame(coreViewFrame);
        }

        // Inserted right after mImpl in child order so it draws over the content.
        addView(toolbarView, indexOfChild((View)mImpl) + 1);

        // 툴바
        mToolbarView = toolbarView;
        // didAppear is sent only when the toolbar already has a catalog.
        if (mToolbarView.getCatalog() != null)
            mToolbarView.didAppear();
    }

    public boolean loadsImmediately()
    {
        return mLoadsImmediately;
    }

    public boolean loadsMore()
    {
        return mLoadsMore;
    }

    /**
     * Does nothing on the last page. With 0 pages, currentPage < -1 is false, so no move is made.
     */
    protected void moveToNextPage()
    {
        int numberOfPages = mImpl.getNumberOfPages();
        int currentPage = mImpl.getCurrentPage();

        if (currentPage < numberOfPages - 1)
            mImpl.moveToPageAtIndex(currentPage + 1, true);
    }

    protected void moveToPrevPage()
    {
        int currentPage = mImpl.getCurrentPage();

        // Does nothing on the first page.
        if (currentPage > 0)
            mImpl.moveToPageAtIndex(currentPage - 1, true);
    }

    @Override
    public boolean needsBackgroundLoading()
    {
        // Scrolling always requests background loading. The lock only suppresses
        // mBackgroundLoading.
        if ((mBackgroundLoading && !mLockBackgroundLoading) || mImpl.isScrolling())
            return true;

        return super.needsBackgroundLoading();
    }

    /**
     * True if the header, footer, toolbar, empty view, search intro or any visible cell still
     * needs points. The checks run in that order and stop at the first true.
     */
    @Override
    public boolean needsInquiringPoints()
    {
        // 헤더/푸터가 준비되었는지 확인합니다.
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            if (((ShowcaseHeaderView)mImpl.getHeaderView()).needsInquiringPoints())
                return true;
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            if (((ShowcaseFooterView) mImpl.getFooterView()).needsInquiringPoints())
                return true;
        }

        // 툴바가 준비되었는지 확인합니다.
        if (mToolbarView != null && mToolbarView.needsInquiringPoints())
            return true;

        // 빈 뷰가 준비되었는지 확인합니다.
        if (mEmptyView != null && mEmptyView.needsInquiringPoints())
            return true;

        // 검색 뷰가 준비되었는지 확인합니다.
        if (mSearchIntroView != null && mSearchIntroView.needsInquiringPoints())
            return true;

        // 자식 뷰들이 준비되었는지 확인합니다.
        for (View child : mImpl.getVisibleCells()) {
            // Every visible cell is cast to ShowcaseViewCell. Any other view type throws
            // ClassCastException.
            ShowcaseViewCell cell = (ShowcaseViewCell)child;

            if (cell.needsInquiringPoints())
                return true;
        }

        return false;
    }

    /**
     * Dispatches named actions. Names not matched here go to super.
     */
    @Override
    public void performAction(String action, PapyrusActionParams params)
    {
        if (action.equals("category")) {
            String subcatalogIdentifier = getSubcatalogForParams(params);
            setCategory(getCategoryForParams(params), subcatalogIdentifier);

            // State is saved only after category, sort, layout and appearance changes, and only
            // when mSavesState is set.
            if (mSavesState)
                saveState();
        } else if (action.equals("search")) {
            String keyword = params.valueForProperty("keyword");

            // 키워드를 체크합니다.
            String format = params.valueForProperty("valid-format", null);
            // When "valid-format" is given and the keyword does not match, an alert is shown and
            // the method returns before search mode is entered. A missing message shows an empty
            // alert.
            if (format != null) {
                if (!BKString.matchesStringWithPattern(keyword, format)) {
                    String message = params.valueForProperty("message-when-invalid", null);
                    alertMessage(message != null ? message : "");

                    return;
                }
            }

            // Search mode turns on even with a null keyword. In that case no search runs.
            setSearchMode(true);
            if (keyword != null)
                searchKeyword(keyword);
        } else if (action.equals("search-cancel")) {
            setSearchMode(false);
            cancelSearching();
        } else if (action.equals("sort")) {
            String key = params.valueForProperty("sortkey");
            String order = getSortOrderForParams(params);
            sortBySortKey(key, order);

            if (mSavesState)
                saveState();
        } else if (action.equals("layout") || action.equals("mode")) {
            // "layout" takes precedence over "mode" when both are present.
            String layout = params.valueForProperty("layout");
            if (layout == null)
                layout = params.valueForProperty("mode");
            setLayout(layout);

            if (mSavesState)
                saveState();
        } else if (action.equals("appearance")) {
            String appearance = params.valueForProperty("appearance");
            setAppearance(appearance);

            updateCatalogView();

            if (mSavesState)
                saveState();
        } else if (action.equals("next-page")) {
            moveToNextPage();
        } else if (action.equals("prev-page")) {
            moveToPrevPage();
        } else if (action.equals("top")) {
            mImpl.scrollToTop();
        } else if (action.equals("bottom")) {
            mImpl.scrollToBottom();
        } else if (action.equals("edit")) {
            setEditing(true);
            updateCatalogView();
        } else if (action.equals("edit-done")) {
            setEditing(false);
            updateCatalogView();
        } else if (action.equals("select")) {
            String identifier = params.valueForProperty("display-unit");

            if (identifier != null) {
                int index = getIndexOfCellForIdentifier(identifier);

                // Only a lookup result other than 2147483646 is selected.
                if (index != 2147483646) {
                    selectCellAtIndex(index);
                    updateStatus();
                }
            } else {
                // "number" is 1-based, and 0 or absent means no target. For example, number 3
                // selects index 2.
                int number = params.intValueForProperty("number", 0);

                if (number != 0) {
                    selectCellAtIndex(number - 1);
                    updateStatus();
                }
            }
        } else if (action.equals("deselect")) {
            String identifier = params.valueForProperty("display-unit");

            if (identifier != null) {
                int index = getIndexOfCellForIdentifier(identifier);

                if (index != 2147483646) {
                    deselectCellAtIndex(index);
                    updateStatus();
                }
            } else {
                int number = params.intValueForProperty("number", 0);

                if (number != 0) {
                    deselectCellAtIndex(number - 1);
                    updateStatus();
                }
            }
        } else if (action.equals("select-all")) {
            selectAllCells();
            updateStatus();
        } else if (action.equals("deselect-all")) {
            deselectAllCells();
            updateStatus();
        } else if (action.equals("remove")) {
            String identifier = params.valueForProperty("display-unit");

            if (identifier != null) {
                removeCellForIdentifier(identifier);
                updateStatus();
            } else {
                int number = params.intValueForProperty("number", 0);

                if (number != 0) {
                    removeCellAtIndex(number - 1);
                    updateStatus();
                } else {
                    removeSelectedCells();
                    updateStatus();
                }
            }
        } else if (action.equals("focus")) {
            String identifier = params.valueForProperty("display-unit");

            if (identifier != null) {
                focusCellForIdentifier(identifier);
                scrollToFocusedCell();
                updateStatus();
            } else {
                int number = params.intValueForProperty("number", 0);

                if (number != 0) {
                    focusCellAtIndex(number - 1);
                    scrollToFocusedCell();
                    updateStatus();
                } else {
                    // With no target, this only scrolls to the current focus and does not update
                    // status.
                    scrollToFocusedCell();
                }
            }
        } else if (action.equals("show-expiry")) {
            setExpiryLabelsHidden(false);
        } else if (action.equals("hide-expiry")) {
            setExpiryLabelsHidden(true);
        } else if (action.equals("purchase")) {
            // 상품 키를 가져온다. 지정되지 않은 경우 기본 값을 사용하도록 한다.
            String productKey = params.valueForProperty("product-key", "product");

            // The action fires only after the asynchronous product query returns. "products" is
            // set to the comma-joined identifiers, e.g. "a,b".
            mPurchasesHelper.queryProductListForProductKeyWithHandler(productKey, false, new RunBlock() {
                @Override
                public void run(Object result) {
                    ArrayList<StoreProduct> products = (ArrayList<StoreProduct>)result;

                    // 상품 식별자 목록을 구성합니다.
                    ArrayList<String> identifiers = new ArrayList<>();

                    for (StoreProduct product: products)
                        identifiers.add(product.getIdentifier());

                    params.setValueForProperty("products", StringUtils.joinValues(identifiers, ","));
                    didFireAction(action, params);
                }
            });
        } else if (action.equals("open")) {
            String identifier = params.valueForProperty("display-unit");

            // Without "display-unit", the current item is opened. Nothing fires when there is no
            // current item.
            if (identifier == null) {
                String currentItemIdentifier = getIdentifierForCurrentItem();
                if (currentItemIdentifier != null) {
                    params.setValueForProperty("item", currentItemIdentifier);
                    didFireAction(action, params);
                }
            } else if (identifier.equals("next")) {
                String currentItemIdentifier = getIdentifierForCurrentItem();
                if (currentItemIdentifier != null) {
                    // The neighbour is resolved asynchronously. The action fires only if the item
                    // has a next item.
                    mMainStore.queryItemForIdentifier(currentItemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object result) {
                            StoreItem item = (StoreItem)result;
                            if (item.getNextItem() != null) {
                                params.setValueForProperty("item", item.getNextItem());
                                didFireAction(action, params);
                            }
                        }
                    });
                }
            } else if (identifier.equals("prev")) {
                String currentItemIdentifier = getIdentifierForCurrentItem();
                if (currentItemIdentifier != null) {
                    // Same as "next", but fires only if the item has a previous item.
                    mMainStore.queryItemForIdentifier(currentItemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object result) {
                            StoreItem item = (StoreItem)result;
                            if (item.getPrevItem() != null) {
                                params.setValueForProperty("item", item.getPrevItem());
                                didFireAction(action, params);
                            }
                        }
                    });
                }
            } else {
                DisplayUnit displayUnit = getDisplayUnitForIdentifier(identifier);
                MyBooksItem item = displayUnit != null ? getItemForDisplayUnit(displayUnit) : null;

                // A group opens its last item.
                if (item instanceof MyBooksGroup)
                    item = ((MyBooksGroup)item).getLastItem();

                if (item != null) {
                    params.setValueForProperty("item", item.getIdentifier());

                    // Items of type "preview" fire "preview" instead of "open", with the same
                    // params.
                    if (item.getType().equals("preview"))
                        didFireAction("preview", params);
                    else
                        didFireAction(action, params);
                }
            }
        } else if (action.equals("discard-book")) {
            IndexSet indexes = getIndexesForActionWithParams(params);

            // An empty index set shows an alert and stops before anything is scheduled.
            if (indexes.size() == 0) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_022, "선택된 도서가 없습니다."));
                return;
            }

            boolean prompts = params.boolValueForProperty("prompts", true);

            // When prompting, the done action and script are only scheduled here, not performed.
            if (prompts) {
                promptToDiscardBooksAtIndexes(indexes);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            } else {
                // Without a prompt, the books are discarded at once and the selection is cleared.
                // Each scheduled action or script is then performed with a null result.
                ArrayList<MyBooksItem> items = getItemsInBookcaseAtIndexes(indexes);
                discardBookForItemsInBookcase(items);
                deselectAllCells();
                updateCatalogView();

                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);
            }
        } else if (action.equals("download")) {
            IndexSet indexes = getIndexesForActionWithParams(params);

            if (indexes.size() == 0) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_022, "선택된 도서가 없습니다."));
                return;
            }

            // Downloads start immediately. The done action and script are performed right after
            // scheduling, with a null result.
            ArrayList<MyBooksItem> items = getItemsInBookcaseAtIndexes(indexes);
            downloadItemsInBookcase(items);
            updateCatalogView();

            scheduleActionWhenDoneWithParams(params);
            performActionWhenDoneWithResult(null);
            scheduleScriptWhenDoneWithParams(params);
            performActionWhenDoneWithResult(null);
        } else
            super.performAction(action, params);
    }

    // 셀의 액션을 처리합니다.
    protected void performActionForCell(final String action, ShowcaseViewCell cell, final PapyrusActionParams params)
    {
        // 타겟이 오너인지 체크한다.
        if (isOwnerTargetedForParams(params))
            performAction(action, params);
        else
            didFireAction(action, params);
    }

    @Override
    public void performActionWhenLoaded()
    {
        // 빈 액션은 별도 처리한다.
        if (getNumberOfDisplayUnitsForImpl() == 0) {
            String action = valueForProperty("action-when-loaded@empty", null);
            if (action != null) {
                HashMap<String, Object> actionParams = paramsForProperty("params-when-loaded@empty");
                didFireAction(action, new PapyrusDataActionParams(actionParams));
                return;
            }
        }

        super.performActionWhenLoaded();
    }

    /**
     * Builds params from the long-pressed unit's data and runs its action. Post-action and
     * post-script handling follow whichever branch was taken.
     */
    protected void performActionWhenLongPressedForCell(ShowcaseViewCell cell)
    {
        // 액션을 가져옵니다.
        String action = getActionWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        HashMap params = getParamsWhenLongPressedForDisplayUnit(cell.getDisplayUnit());

        params = getDataDictForActionParams(params, cell.getDisplayUnit());

        // 액션을 수행한다.
        PapyrusActionParams actionParams = new PapyrusDataActionParams(params);
        actionParams.setDisplayUnit(cell.getDisplayUnit());

        // 타겟이 오너인지 체크한다.
        if (isOwnerTargetedForParams(actionParams))
            performActionForCell(action, cell, actionParams);
        else {
            // Actions fired to a non-owner target are marked "ignore-post-action" before firing.
            actionParams.setValueForProperty("ignore-post-action", "yes");
            didFireAction(action, actionParams);
        }

        // 액션 이후의 처리를 수행합니다.
        performPostActionForCell(cell, actionParams);

        // 스크립트 이후의 처리를 수행합니다.
        performPostScriptForCell(cell, actionParams);
    }

    @Override
    public void performActionWhenReload()
    {
        // 빈 액션은 별도 처리한다.
        if (getNumberOfDisplayUnitsForImpl() == 0) {
            // An "@empty" reload action replaces super's reload action when there are no display
            // units.
            String action = valueForProperty("action-when-reload@empty", null);
            if (action != null) {
                HashMap<String, Object> actionParams = paramsForProperty("params-when-reload@empty");
                didFireAction(action, new PapyrusDataActionParams(actionParams));
                return;
            }
        }

        super.performActionWhenReload();
    }

    /**
     * Same flow as a long press, using the selected-action properties of the cell's display unit.
     */
    protected void performActionWhenSelectedForCell(ShowcaseViewCell cell)
    {
        String action = getActionWhenSelectedForDisplayUnit(cell.getDisplayUnit());
        HashMap params = getParamsWhenSelectedForDisplayUnit(cell.getDisplayUnit());

        params = getDataDictForActionParams(params, cell.getDisplayUnit());

        // 액션을 수행한다.
        PapyrusActionParams actionParams = new PapyrusDataActionParams(params);
        actionParams.setDisplayUnit(cell.getDisplayUnit());

        // 타겟이 오너인지 체크한다.
        if (isOwnerTargetedForParams(actionParams))
            performActionForCell(action, cell, actionParams);
        else {
            actionParams.setValueForProperty("ignore-post-action", "yes");
            didFireAction(action, actionParams);
        }

        // 액션 이후의 처리를 수행합니다.
        performPostActionForCell(cell, actionParams);

        // 스크립트 이후의 처리를 수행합니다.
        performPostScriptForCell(cell, actionParams);
    }

    /**
     * Runs one chained "post-action" with "post-params", which are resolved against the cell's
     * display unit data.
     */
    protected void performPostActionForCell(ShowcaseViewCell cell, PapyrusActionParams params)
    {
        // 계속 액션을 처리한다.
        String postAction = params.valueForProperty("post-action");
        if (postAction != null) {
            HashMap postActionParams = params.paramsForProperty("post-params");
            postActionParams = getDataDictForActionParams(postActionParams, cell.getDisplayUnit());

            PapyrusActionParams postParams = new PapyrusDataActionParams(postActionParams);
            postParams.setDisplayUnit(cell.getDisplayUnit());

            // 타겟이 오너인지 체크한다.
            if (isOwnerTargetedForParams(postParams))
                performActionForCell(postAction, cell, postParams);
            else {
                params.setValueForProperty("ignore-post-action", "yes");
                didFireAction(postAction, postParams);
            }
        }
    }

    protected void performPostScriptForCell(ShowcaseViewCell cell, PapyrusActionParams params)
    {
        // 계속 실행할 스크립트가 존재하는지 확인합니다.
        String postScript = params.valueForProperty("post-script");

        // A "post-form", when named, must validate or the script is skipped without notice.
        // Without a form, the script runs with null form data.
        if (postScript != null) {
            // 폼 데이터를 수집합니다.
            String formIdentifier = params.valueForProperty("post-form");
            if (formIdentifier == null || (formIdentifier != null && validateFormDataForIdentifier(formIdentifier))) {
                HashMap formDict = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;

                // 스크립트를 수행합니다.
                performScriptForDisplayUnit(postScript, cell.getDisplayUnit(), formDict);
            }
        }
    }

    @Override
    public void performScriptWhenLoaded()
    {
        // 빈 스크립트 및 폼 데이터는 별도 처리합니다.
        if (getNumberOfDisplayUnitsForImpl() == 0) {
            // An "@empty" loaded script replaces super's script, even when its form fails
            // validation.
            String resultScript = valueForProperty("script-when-loaded@empty", null);

            if (resultScript != null) {
                // 폼 데이터를 수집합니다.
                String formIdentifier = valueForProperty("form-when-loaded@empty", null);
                if (formIdentifier == null || (formIdentifier != null && validateFormDataForIdentifier(formIdentifier))) {
                    HashMap formDict = getFormDataForIdentifier(formIdentifier);

                    // 스크립트를 수행합니다.
                    performScript(resultScript, formDict);
                }

                return;
            }
        }

        super.performScriptWhenLoaded();
    }
}
