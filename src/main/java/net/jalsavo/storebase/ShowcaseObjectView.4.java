package net.jalsavo.storebase;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * A showcase is backed by a tile view or a grid view. This class is the data source and delegate
 * for both, so each hidden-header and hidden-footer callback exists in a tile form and a grid
 * form.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    protected View mReloadView;
    private boolean mDataDownloadable;

    private int mHiddenHeaderColor;
    private int mHiddenFooterColor;
    private PapyrusImage mHiddenHeaderImage;
    private PapyrusImage mHiddenFooterImage;

    public int getHiddenHeaderColor() {
        return mHiddenHeaderColor;
    }

    public int getHiddenFooterColor() {
        return mHiddenFooterColor;
    }

    public PapyrusImage getHiddenHeaderImage() {
        return mHiddenHeaderImage;
    }

    public PapyrusImage getHiddenFooterImage() {
        return mHiddenFooterImage;
    }

    private boolean mSearchMode;
    protected boolean mLoadingCells;
    protected boolean mSearchingKeyword;

    protected boolean mUsesCollection;
    private String mSubcatalog;
    private String mName;
    private String mMembership;
    private String mAppearance;
    private DisplayUnit mCategory;
    CatalogSortRule mSortRule;
    private boolean mEditing;
    private String mFocusedCell;
    private int mFirstCell;
    protected int mActualNumberOfCells;
    protected DisplayUnit mDisplayUnitForSubviews;
    protected ArrayList<Integer> mSortedArray;
    private boolean mSortable;
    private float mHeaderWidth;
    private float mHeaderHeight;
    private float mFooterWidth;
    private float mFooterHeight;

    protected ShowcaseObjectViewImpl mImpl;
    private StoreCatalog mCatalog;

    protected ShowcaseToolbarView mToolbarView;
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseSearchIntroView mSearchIntroView;

    @Override
    public HashMap<String,String> getEnvironment() {
        // The base environment may be null, so start from an empty map. Keys set below replace any
        // keys of the same name from the base.
        HashMap<String,String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<String,String>();
        }
        if (mSubcatalog != null) {
            environment.put("SUBCATALOG", mSubcatalog);
        }
        if (mCategory != null) {
            environment.put("CATEGORY", mCategory.getIdentifier());
        }
        if (mAppearance != null) {
            environment.put("APPEARANCE", mAppearance);
        }
        // A sortable view must hold a non-null mSortRule, or this throws. SORT_ORDER is always
        // written when sortable, but SORT_KEY only when a key is set.
        if (mSortable) {
            if (mSortRule.sortKey != null) {
                environment.put("SORT_KEY", mSortRule.sortKey);
            }
            environment.put("SORT_ORDER", valueForSortOrder(mSortRule.sortOrder));
        }
        if (mSearchMode) {
            environment.put("SEARCH_MODE", "yes");
        }
        if (mEditing) {
            environment.put("EDITING", "yes");
        }
        if (mLoadingCells) {
            environment.put("LOADING", "yes");
        }
        if (mSearchingKeyword) {
            environment.put("SEARCHING", "yes");
        }
        // CELL_COUNT is always present, including "0" for an empty showcase. Every other flag key
        // is added only when true and is never written as "no".
        environment.put("CELL_COUNT", String.valueOf(mActualNumberOfCells));
        return environment;
    }

    /**
     * Always returns a map, even when the base class gives null.
     */
    @Override
    public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String,String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        if (environment == null) {
            environment = new HashMap<String, String>();
        }
        return environment;
    }

    /**
     * Lookup order is the unit named by the "header-display-unit" property, then mCategory, then
     * mDisplayUnitForSubviews. The result is null only when none of these exist.
     */
    protected DisplayUnit getHeaderDisplayUnit() {
        String displayUnitIdentifier = valueForProperty("header-display-unit", null);
        DisplayUnit displayUnit;
        if (displayUnitIdentifier != null) {
            displayUnit = getDisplayUnitForIdentifier(displayUnitIdentifier);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        }
        if (mCategory != null) {
            // No copy is made, so the subviews data is prepended into mCategory's own data dict.
            // The change stays on mCategory after this call.
            displayUnit = mCategory;
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        }
        return mDisplayUnitForSubviews;
    }

    protected DisplayUnit getFooterDisplayUnit() {
        String displayUnitIdentifier = valueForProperty("footer-display-unit", null);
        DisplayUnit displayUnit;
        if (displayUnitIdentifier != null) {
            displayUnit = getDisplayUnitForIdentifier(displayUnitIdentifier);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        }
        if (mCategory != null) {
            displayUnit = mCategory;
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        }
        return mDisplayUnitForSubviews;
    }

    protected DisplayUnit getEmptyDisplayUnit() {
        String displayUnitIdentifier = valueForProperty("empty-display-unit", null);
        DisplayUnit displayUnit;
        if (displayUnitIdentifier != null) {
            displayUnit = getDisplayUnitForIdentifier(displayUnitIdentifier);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        }
        if (mCategory != null) {
            displayUnit = mCategory;
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        }
        return mDisplayUnitForSubviews;
    }

    public float getHeaderWidth() {
        return mHeaderWidth;
    }

    public float getHeaderHeight() {
        return mHeaderHeight;
    }

    /**
     * Picks one of eight catalog queries from three switches: category present or not, collection
     * or showcase (mUsesCollection), and membership present or not. Each switch only adds or drops
     * a filter argument. mCatalog and mName are passed as they are.
     */
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCatalog(Range range) {
        // The sorted catalog queries run only when the view is sortable and no mSortedArray is
        // held. Once mSortedArray is set, the plain queries below run and the catalog's own order
        // is used, even while mSortRule is still set.
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mSortRule);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mSortRule);
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, mName, mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, mName, mSortRule);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, mName, mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, mName, mSortRule);
                    }
                }
            }
        } else {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, mName, mCategory.getIdentifier(), mMembership);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, mName, mCategory.getIdentifier());
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, mName, mCategory.getIdentifier(), mMembership);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, mName, mCategory.getIdentifier());
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfName(range, mName, mMembership);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfName(range, mName);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfName(range, mName, mMembership);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfName(range, mName);
                    }
                }
            }
        }
    }

    /**
     * Same three-way dispatch as getDisplayUnitsAtRangeInCatalog, with seriesIdentifiers added as
     * a filter. The sorted branch takes its rule from getSortRule() rather than reading mSortRule
     * directly.
     */
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForSeriesList(Range range, ArrayList<String> seriesIdentifiers) {
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, mName, mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, mName, seriesIdentifiers, getSortRule());
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, mName, mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, mName, seriesIdentifiers, getSortRule());
                    }
                }
            }
        } else {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), seriesIdentifiers);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), seriesIdentifiers);
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, mName, mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, mName, seriesIdentifiers);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, mName, mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, mName, seriesIdentifiers);
                    }
                }
            }
        }
    }

    /**
     * Asks each part in a fixed order: header, footer, toolbar, empty view, search intro, then the
     * visible cells, and finally the base class. The first non-null answer wins, so an identifier
     * known to several parts resolves to the earliest one.
     */
    @Override
    public HashMap<String,Object> getFormDataForIdentifier(String identifier) {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            HashMap<String,Object> argument = ((ShowcaseHeaderView)mImpl.getHeaderView()).getFormDataForIdentifier(identifier);
            if (argument != null) {
                return argument;
            }
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            HashMap<String,Object> argument = ((ShowcaseFooterView)mImpl.getFooterView()).getFormDataForIdentifier(identifier);
            if (argument != null) {
                return argument;
            }
        }
        if (mToolbarView != null) {
            HashMap<String,Object> argument = mToolbarView.getFormDataForIdentifier(identifier);
            if (argument != null) {
                return argument;
            }
        }
        if (mEmptyView != null) {
            HashMap<String,Object> argument = mEmptyView.getFormDataForIdentifier(identifier);
            if (argument != null) {
                return argument;
            }
        }
        if (mSearchIntroView != null) {
            HashMap<String,Object> argument = mSearchIntroView.getFormDataForIdentifier(identifier);
            if (argument != null) {
                return argument;
            }
        }
        // Every visible cell is cast to ShowcaseViewCell. Any other view type in the grid or tile
        // view throws ClassCastException here.
        for (View cell : mImpl.getVisibleCells()) {
            HashMap<String,Object> argument = ((ShowcaseViewCell)cell).getFormDataForIdentifier(identifier);
            if (argument != null) {
                return argument;
            }
        }
        return super.getFormDataForIdentifier(identifier);
    }

    /**
     * Returns new dictionaries of the same size and order, with every value HTML-decoded. The
     * input list is left untouched, and an empty list gives an empty list. Each element must be a
     * HashMap, or the cast throws.
     */
    protected ArrayList<Object> getHTMLDecodedDataArray(ArrayList<Object> dataArray) {
        int objectCount = dataArray.size();
        ArrayList<Object> result = new ArrayList<Object>(objectCount);
        for (int j = 0; j < objectCount; j++) {
            HashMap<String,String> oldDataDict = (HashMap<String, String>)dataArray.get(j);
            HashMap<String,String> newDataDict = new HashMap<String, String>();
            Set<String> keys = (Set<String>)oldDataDict.keySet();
            for (String key : keys) {
                String string = BKHashMap.getStringForKey(oldDataDict, key);
                string = BKString.HTMLDecodedString(string);
                newDataDict.put(key, string);
            }
            result.add(newDataDict);
        }
        return result;
    }

    /**
     * Fallback chain, where an empty string counts as missing. It tries the unit's
     * "form-when-selected", then the unit's "form", then the property for its template, then the
     * plain "form-when-selected" property. Returns null if all are missing.
     */
    protected String getFormWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        String form = BKHashMap.getStringForKey(displayUnit.getDataDict(), "form-when-selected");
        if (form == null || form.length() == 0) {
            form = BKHashMap.getStringForKey(displayUnit.getDataDict(), "form");
        }
        if (form == null || form.length() == 0) {
            String templateName = getTemplateForDisplayUnit(displayUnit);
            if (templateName != null && templateName.length() > 0) {
                // For example, a unit using template "card" is looked up as
                // "form-when-selected@card".
                form = valueForProperty(String.format("form-when-selected@%s", templateName), null);
            }
            if (form == null || form.length() == 0) {
                form = valueForProperty("form-when-selected", null);
            }
        }
        return form;
    }

    /**
     * Same chain as getFormWhenSelectedForDisplayUnit, but there is no fallback to the unit's
     * generic "form" key.
     */
    protected String getFormWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        String form = BKHashMap.getStringForKey(displayUnit.getDataDict(), "form-when-long-pressed");
        if (form == null || form.length() == 0) {
            String templateName = getTemplateForDisplayUnit(displayUnit);
            if (templateName != null && templateName.length() > 0) {
                form = valueForProperty(String.format("form-when-long-pressed@%s", templateName), null);
            }
            if (form == null || form.length() == 0) {
                form = valueForProperty("form-when-long-pressed", null);
            }
        }
        return form;
    }

    public String getFocusedCell() {
        return mFocusedCell;
    }

    public int getFirstCell() {
        return mFirstCell;
    }

    public float getFooterWidth() {
        return mFooterWidth;
    }

    public float getFooterHeight() {
        return mFooterHeight;
    }

    @Override
    public View getHiddenViewForHeaderInTileView(BKTileView tileView) {
        // For a downloadable showcase, the reload view takes the place of the hidden header.
        // mReloadView always holds the one handed out most recently.
        if (mDataDownloadable) {
            mReloadView = getReloadView();
            return mReloadView;
        } else {
            return getHiddenHeaderView();
        }
    }

    @Override
    public View getHiddenViewForHeaderInGridView(BKGridView gridView) {
        // The grid layout has no hidden header of its own. It shows only the reload view, and only
        // when data is downloadable.
        if (mDataDownloadable) {
            mReloadView = getReloadView();
            return mReloadView;
        } else {
            return null;
        }
    }

    @Override
    public View getHiddenViewForFooterInTileView(BKTileView tileView) {
        return getHiddenFooterView();
    }

    /**
     * The grid layout never has a hidden footer.
     */
    @Override
    public View getHiddenViewForFooterInGridView(BKGridView gridView) {
        return null;
    }

    /**
     * No hidden header or footer by default. Subclasses override these to supply one for the tile
     * layout.
     */
    protected View getHiddenHeaderView() {
        return null;
    }

    protected View getHiddenFooterView() {
        return null;
    }

    /**
     * getDataSource() must be set before headers or footers are built.
     */
    protected View getHeaderViewForDisplayUnit(DisplayUnit displayUnit) {
        return getDataSource().showcaseViewGetHeaderViewForDisplayUnit(this, displayUnit);
    }

    protected View getFooterViewForDisplayUnit(DisplayUnit displayUnit) {
        return getDataSource().showcaseViewGetFooterViewForDisplayUnit(this, displayUnit);
    }

    /**
     * Receives cell display, selection and long-press events by cell index, plus requests to
     * refresh one cell from its display unit.
     */
    public static interface Delegate extends BKScrollView.Delegate {
        public void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseView, int index);
        public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
        public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
        public void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseView, ShowcaseViewCell cell, DisplayUnit displayUnit);
    }

    /**
     * Supplies every subview the showcase shows, each built from a display unit. Cells also get
     * their index.
     */
    public static interface DataSource {
        public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        public ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index);
        public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        public ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
    }
}
