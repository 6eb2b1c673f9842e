package net.jalsavo.storebase;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import org.liquidplayer.javascript.JSValue;

/**
 * Lays out display units as tiles or as a grid, acting as data source and delegate for both
 * BKTileView and BKGridView. Header, footer, visible cells and cell sizes are read from mImpl.
 */
public class ShowcaseObjectView extends StoreObjectView
    implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    /**
     * Cell events are reported by index; extending the scroll delegate lets one object receive
     * scroll events too.
     */
    public interface Delegate extends BKScrollView.Delegate {
        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView sv, int index);
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView sv, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView sv, int index);
        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView sv, ShowcaseViewCell cell, DisplayUnit du);
    }

    /**
     * Supplies the cell and every auxiliary subview for a given display unit.
     */
    public interface DataSource {
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView sv, DisplayUnit displayUnit, int index);

        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView sv, DisplayUnit displayUnit);

        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView sv, DisplayUnit displayUnit);

        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView sv, DisplayUnit displayUnit);

        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView sv, DisplayUnit displayUnit);

        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView sv, DisplayUnit displayUnit);
    }

    protected ShowcaseObjectViewImpl mImpl;

    protected DisplayUnit mDisplayUnitForSubviews;
    protected ShowcaseToolbarView mToolbarView;
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseSearchIntroView mSearchIntroView;
    private boolean mHasHeader;
    private boolean mHasFooter;
    private boolean mLoadsMore;
    protected View mLoadMoreView;
    private boolean mSortable;
    private String mSubcatalog;
    private DisplayUnit mCategory;
    private int mSelectedColor;

    /**
     * Published to templates as CELL_COUNT.
     */
    protected int mActualNumberOfCells;
    private StoreCatalog mCatalog;
    CatalogSortRule mSortRule;
    private float mToolbarHeight;

    private boolean mExpiryLabelsHidden;

    protected String mKeywordToSearch;
    protected ArrayList<DisplayUnit> mSearchResults;

    private String mSortKey;
    private StoreCatalog.ShowcaseSortOrder mSortOrder;

    protected MainStore mMainStore;
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;

    /**
     * Adds to the superclass result the object views of every subview, holding this view's monitor
     * for the walk. Only visible cells are searched, so cells scrolled out of view contribute
     * nothing. The instanceof checks skip header or footer views of other types, such as the
     * load-more view, which can serve as the tile footer.
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupId) {
        ArrayList<PapyrusObjectView> answer = super.getObjectViewsForGroup(groupId);

        synchronized (this) {
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
                answer.addAll(headerView.getObjectViewsForGroup(groupId));
            }
            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
                answer.addAll(footerView.getObjectViewsForGroup(groupId));
            }
            if (mToolbarView != null) {
                answer.addAll(mToolbarView.getObjectViewsForGroup(groupId));
            }
            if (mEmptyView != null) {
                answer.addAll(mEmptyView.getObjectViewsForGroup(groupId));
            }
            if (mSearchIntroView != null) {
                answer.addAll(mSearchIntroView.getObjectViewsForGroup(groupId));
            }

            for (View cellView : mImpl.getVisibleCells()) {
                if (cellView instanceof ShowcaseViewCell) {
                    ShowcaseViewCell showcaseViewCell = (ShowcaseViewCell) cellView;
                    answer.addAll(showcaseViewCell.getObjectViewsForGroup(groupId));
                }
            }
        }

        return answer;
    }

    /**
     * Same walk as getObjectViewsForGroup, matched by owner instead of group.
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerId) {
        ArrayList<PapyrusObjectView> answer = super.getObjectViewsForOwner(ownerId);

        synchronized (this) {
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
                answer.addAll(headerView.getObjectViewsForOwner(ownerId));
            }
            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
                answer.addAll(footerView.getObjectViewsForOwner(ownerId));
            }
            if (mToolbarView != null) {
                answer.addAll(mToolbarView.getObjectViewsForOwner(ownerId));
            }
            if (mEmptyView != null) {
                answer.addAll(mEmptyView.getObjectViewsForOwner(ownerId));
            }
            if (mSearchIntroView != null) {
                answer.addAll(mSearchIntroView.getObjectViewsForOwner(ownerId));
            }

            for (View cellView : mImpl.getVisibleCells()) {
                if (cellView instanceof ShowcaseViewCell) {
                    ShowcaseViewCell showcaseViewCell = (ShowcaseViewCell)cellView;
                    answer.addAll(showcaseViewCell.getObjectViewsForOwner(ownerId));
                }
            }
        }

        return answer;
    }

    /**
     * Keeps only objects that have a view and whose owner is "self". Returns null when the subview
     * has no object list, but an empty list when objects exist and none match.
     */
    protected ArrayList<PapyrusObjectView> getObjectViewsForSubview(ShowcaseBaseView sv) {
        ArrayList<PapyrusObject> objects = sv.getObjects();
        if (objects != null) {
            ArrayList<PapyrusObjectView> objectViews = new ArrayList<>();
            for (PapyrusObject papyrusObject : objects) {
                PapyrusObjectView objectView = (PapyrusObjectView)papyrusObject.getView();
                if (objectView != null && papyrusObject.getOwner().equals("self")) {
                    objectViews.add(objectView);
                }
            }
            return objectViews;
        }
        return null;
    }

    /**
     * Lookup order is the unit's own "params-when-long-pressed", then the property
     * "params-when-long-pressed@<template>", then the plain property. With template "book" the
     * second key is "params-when-long-pressed@book". An empty map counts as missing at every step.
     */
    protected HashMap<String, Object> getParamsWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> params = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "params-when-long-pressed");
        if (params == null || params.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template != null && template.length() > 0) {
                params = paramsForProperty(String.format("params-when-long-pressed@%s", template));
            }
            if (params == null || params.size() == 0) {
                params = paramsForProperty("params-when-long-pressed");
            }
        }

        return params;
    }

    /**
     * Same cascade as long press, except that the unit's generic "params" is tried before any
     * property.
     */
    protected HashMap<String, Object> getParamsWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> params = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "params-when-selected");
        if (params == null || params.size() == 0) {
            params = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "params");
        }
        if (params == null || params.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template != null && template.length() > 0) {
                params = paramsForProperty(String.format("params-when-selected@%s", template));
            }
            if (params == null || params.size() == 0) {
                params = paramsForProperty("params-when-selected");
            }
        }

        return params;
    }

    /**
     * For location 20, length 10, keyword "abc" and sort key "title" this starts
     * "location=20&length=10&keyword=abc&sortkey=title". Only the keyword is URL-encoded, and
     * "sortorder" is left out when the order has no string value.
     */
    protected String getQueryStringAtRange(Range range, String keyword, CatalogSortRule sortRule) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("location=%d", range.location));
        sb.append("&");
        sb.append(String.format("length=%d", range.length));

        if (keyword != null) {
            sb.append("&");
            String urlEncodedKeyword = BKString.URLEncodedString(keyword);
            sb.append(String.format("keyword=%s", urlEncodedKeyword));
        }

        if (sortRule != null) {
            sb.append("&");
            sb.append(String.format("sortkey=%s", sortRule.sortKey));

            String sortOrderString = valueForSortOrder(sortRule.sortOrder);
            if (sortOrderString != null) {
                sb.append("&");
                sb.append(String.format("sortorder=%s", sortOrderString));
            }
        }

        return sb.toString();
    }

    /**
     * The owner must be a StoreBaseView, since its delegate is handed to the reload view. The view
     * is sized and told it appeared before it is returned.
     */
    protected View getReloadView() {
        ShowcaseMoreView moreView = new ShowcaseMoreView(getContext(), getBounds());
        moreView.setDelegate(((StoreBaseView)getOwner()).getDelegate());
        moreView.setOwner(this);
        moreView.setType("reload", mCatalog);
        moreView.sizeToFit();
        moreView.didAppear();
        return moreView;
    }

    /**
     * Always yields five arguments in fixed positions: keyword, location, length, sort key, sort
     * order. A missing keyword or sort key, or a missing sort rule, is filled with a blank JSValue
     * of the context so later positions never shift.
     */
    protected ArrayList<Object> getScriptArgumentsForKeyword(BKScriptContext context, String keyword, Range range, CatalogSortRule sortRule) {
        ArrayList<Object> arguments = new ArrayList<>();

        Object keywordArg = (keyword == null ? new JSValue(context) : keyword);
        arguments.add(keywordArg);

        arguments.add(range.location);
        arguments.add(range.length);

        if (sortRule != null) {
            Object sortKeyArg = (sortRule.sortKey == null ? new JSValue(context) : sortRule.sortKey);
            arguments.add(sortKeyArg);

            Object sortOrderArg = valueForSortOrder(sortRule.sortOrder);
            arguments.add(sortOrderArg);
        } else {
            arguments.add(new JSValue(context));
            arguments.add(new JSValue(context));
        }

        return arguments;
    }

    /**
     * Same three-step cascade as getParamsWhenLongPressedForDisplayUnit, for scripts; an empty
     * string counts as missing.
     */
    protected String getScriptWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        String script = BKHashMap.getStringForKey(displayUnit.getDataDict(), "script-when-long-pressed");
        if (script == null || script.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template != null && template.length() > 0) {
                script = valueForProperty(String.format("script-when-long-pressed@%s", template), null);
            }
            if (script == null || script.length() == 0) {
                script = valueForProperty("script-when-long-pressed", null);
            }
        }

        return script;
    }

    /**
     * The unit's "script-when-selected" is tried first, then its generic "script", then the
     * template-suffixed and plain properties.
     */
    protected String getScriptWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        String script = BKHashMap.getStringForKey(displayUnit.getDataDict(), "script-when-selected");
        if (script == null || script.length() == 0) {
            script = BKHashMap.getStringForKey(displayUnit.getDataDict(), "script");
        }
        if (script == null || script.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template != null && template.length() > 0) {
                script = valueForProperty(String.format("script-when-selected@%s", template), null);
            }
            if (script == null || script.length() == 0) {
                script = valueForProperty("script-when-selected", null);
            }
        }

        return script;
    }

    /**
     * Prefers the unit named by "search-intro-display-unit", then the category, then
     * mDisplayUnitForSubviews itself. In the first two cases the subviews' data dict is prepended
     * onto the returned unit, which changes that unit in place, including mCategory.
     */
    protected DisplayUnit getSearchIntroDisplayUnit() {
        String displayUnitIdentifier = valueForProperty("search-intro-display-unit", null);
        if (displayUnitIdentifier != null) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifier(displayUnitIdentifier);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        } else if (mCategory != null) {
            if (mDisplayUnitForSubviews != null) {
                mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return mCategory;
        } else {
            return mDisplayUnitForSubviews;
        }
    }

    /**
     * Without search results the unit is resolved by index and written into mCachedDisplayUnits at
     * the same index. This uses set, not add, so the cache must already hold a slot for that
     * index.
     */
    protected DisplayUnit getSearchResultAtIndex(int index) {
        if (mSearchResults != null) {
            return mSearchResults.get(index);
        } else {
            DisplayUnit found = getDisplayUnitAtIndex(index);
            if (found != null) {
                mCachedDisplayUnits.set(index, found);
            }
            return found;
        }
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    protected MyBooksGroup getSeriesForIdentifierInBookcase(String seriesIdentifier, MyBooksItemList bookcase) {
        // find a series in a bookcase. if not found, return a new group for it.
        MyBooksItem findObject = bookcase.getItemForIdentifier(seriesIdentifier);
        if (findObject instanceof MyBooksGroup) {
            MyBooksGroup group = (MyBooksGroup)findObject;
            return group;
        }
       // The new group is returned without being added to the bookcase. An item with this
       // identifier that is not a group also ends up here.
       return new MyBooksGroup(seriesIdentifier, mMainStore);
    }

    public Size getSizeForCellAtIndex(int index) {
        return mImpl.getSizeForCellAtIndex(index);
    }

    public String getSortKey() {
        return mSortKey;
    }

    public StoreCatalog.ShowcaseSortOrder getSortOrder() {
        return mSortOrder;
    }

    /**
     * A missing "sortorder" means NOORDER rather than a default ascending or descending order.
     */
    protected StoreCatalog.ShowcaseSortOrder getSortOrderForParams(PapyrusActionParams paramsWhenSelected) {
        String sortOrderString = paramsWhenSelected.valueForProperty("sortorder");
        if (sortOrderString != null) {
            return sortOrderForValue(sortOrderString);
        } else {
            return StoreCatalog.ShowcaseSortOrder.NOORDER;
        }
    }

    public CatalogSortRule getSortRule() {
        return mSortRule;
    }

    /**
     * Sort state is saved only when sortable, and then mSortRule must be set. The order is stored
     * as its enum ordinal, so reordering ShowcaseSortOrder changes the meaning of saved states.
     * NOORDER is left out, while expiryLabelsHidden is always written as "yes" or "no".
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

        if (mSortable) {
            String sortKey = mSortRule.sortKey;
            if (sortKey != null) {
                params.put("sortKey", sortKey);
            }

            StoreCatalog.ShowcaseSortOrder sortOrder = mSortRule.sortOrder;
            if (sortOrder != StoreCatalog.ShowcaseSortOrder.NOORDER) {
                params.put("sortOrder", new Integer(sortOrder.ordinal()));
            }
        }

        params.put("expiryLabelsHidden", (mExpiryLabelsHidden ? "yes" : "no"));

        return params;
    }

    /**
     * Searches header, footer, toolbar, empty view, search intro, then visible cells; the first
     * match wins and the superclass is asked only when none of these has the identifier. Unlike
     * the group and owner walks, every visible cell is cast without a type check, so each must be
     * a ShowcaseViewCell here.
     */
    @Override
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        synchronized (this) {
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
                StoreBaseView storeView = headerView.getStoreViewForIdentifier(identifier);
                if (storeView != null)
                    return storeView;
            }
            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
                StoreBaseView storeView = footerView.getStoreViewForIdentifier(identifier);
                if (storeView != null)
                    return storeView;
            }
            if (mToolbarView != null) {
                StoreBaseView storeView = mToolbarView.getStoreViewForIdentifier(identifier);
                if (storeView != null)
                    return storeView;
            }
            if (mEmptyView != null) {
                StoreBaseView storeView = mEmptyView.getStoreViewForIdentifier(identifier);
                if (storeView != null)
                    return storeView;
            }
            if (mSearchIntroView != null) {
                StoreBaseView storeView = mSearchIntroView.getStoreViewForIdentifier(identifier);
                if (storeView != null)
                    return storeView;
            }
            for (View cellView : mImpl.getVisibleCells()) {
                ShowcaseViewCell showcaseViewCell = (ShowcaseViewCell)cellView;
                StoreBaseView storeView = showcaseViewCell.getStoreViewForIdentifier(identifier);
                if (storeView != null)
                    return storeView;
            }
        }
        return super.getStoreViewForIdentifier(identifier);
    }

    public String getSubcatalog() {
        return mSubcatalog;
    }

    /**
     * Returns the "subcatalog" property, or null when it is absent.
     */
    protected String getSubcatalogForParams(PapyrusActionParams params) {
        String result = params.valueForProperty("subcatalog");
        if (result != null) {
            return result;
        }
        return null;
    }

    protected String getTemplateForDisplayUnit(DisplayUnit displayUnit) {
        return BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");
    }

    /**
     * CELL_COUNT is always set, even when zero; the other variables are added only when their
     * source is non-null.
     */
    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        if (variables == null) {
            variables = new HashMap<String, String>();
        }
        if (mSubcatalog != null) {
            variables.put("SUBCATALOG", mSubcatalog);
        }
        if (mCategory != null) {
            variables.put("CATEGORY", mCategory.getIdentifier());
        }
        if (mKeywordToSearch != null) {
            variables.put("KEYWORD", mKeywordToSearch);
        }

        variables.put("CELL_COUNT", String.valueOf(mActualNumberOfCells));

        return variables;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        if (variables == null) {
            variables = new HashMap<String, String>();
        }

        return variables;
    }

    /**
     * Same precedence and prepending as getSearchIntroDisplayUnit, keyed by
     * "toolbar-display-unit".
     */
    protected DisplayUnit getToolbarDisplayUnit() {
        String displayUnitIdentifier = valueForProperty("toolbar-display-unit", null);
        if (displayUnitIdentifier != null) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifier(displayUnitIdentifier);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        } else if (mCategory != null) {
            if (mDisplayUnitForSubviews != null) {
                mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return mCategory;
        } else {
            return mDisplayUnitForSubviews;
        }
    }

    public float getToolbarHeight() {
        return mToolbarHeight;
    }

    /**
     * A "value" in the focused cell's data takes precedence; without a focused cell or that key,
     * the superclass value is used.
     */
    @Override
    public String getValue() {
        DisplayUnit displayUnitForFocusedCell = getDisplayUnitForFocusedCell();
        if (displayUnitForFocusedCell != null) {
            String value = BKHashMap.getStringForKey(displayUnitForFocusedCell.getDataDict(), "value", null);
            if (value != null)
                return value;
        }
        return super.getValue();
    }

    public ShowcaseViewCell getViewForCellAtIndex(int index) {
        return mImpl.getViewForCellAtIndex(index);
    }

    @Override
    public View getViewForFooterInGridView(BKGridView gridView) {
        if (mHasFooter) {
            return getFooterViewForDisplayUnit(getFooterDisplayUnit());
        } else {
            return null;
        }
    }

    /**
     * In the tile view the load-more view replaces the footer whenever more can be loaded; the
     * grid view footer ignores mLoadsMore.
     */
    @Override
    public View getViewForFooterInTileView(BKTileView tv) {
        if (mLoadsMore)
            return mLoadMoreView;
        if (mHasFooter)
            return getFooterViewForDisplayUnit(getFooterDisplayUnit());
        return null;
    }

    @Override
    public View getViewForHeaderInGridView(BKGridView gv) {
        if (mHasHeader)
            return getHeaderViewForDisplayUnit(getHeaderDisplayUnit());
        return null;
    }

    @Override
    public View getViewForHeaderInTileView(BKTileView gv) {
        if (mHasHeader)
            return getHeaderViewForDisplayUnit(getHeaderDisplayUnit());
        return null;
    }

    /**
     * Returning null leaves the scroll view with nothing to zoom.
     */
    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

}
