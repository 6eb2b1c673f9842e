/*
 * Lists the items of one bookcase, or of one series in it, that have review text, and shows each
 * as a showcase display unit. setObject reads the bookcase, filter and preview-hiding properties,
 * and buildDisplayUnits relies on those fields to fill mItemList with item identifiers. The count,
 * index and range methods all read mItemList. Under the name "__DEFAULT__" each identifier becomes
 * a "reviews" unit built from that item's review; under any other name the base class maps the
 * list. The "filter" action swaps mFilter and reloads, while "open" and "preview" store a reading
 * location before passing the action on.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

public class ReviewsObjectView extends ShowcaseObjectView {

    protected MyBooksGroup mSeries;
    /**
     * Identifiers of the shown items in display order, so entry i backs display unit i; rebuilt on
     * every buildDisplayUnits.
     */
    protected ArrayList<String> mItemList;
    protected MyBooksItemList mBookcase;
    /**
     * Set to "all" by setObject unless the object gives a "filter" property; isItemFiltered only
     * lets items through when this equals "all".
     */
    private String mFilter;
    /**
     * When true, items whose type is "preview" are left out whatever their review says.
     */
    private boolean mHidesPreviewItems;

    public ReviewsObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * In series mode with a history list, the history identifier picks the series and only its
     * members are listed. Otherwise the whole bookcase is walked, with groups unfolded or not as
     * getItemListForBookcase decides.
     */
    protected void buildDisplayUnits() {
        if (isSeriesMode() && mHistoryList != null) {
            mSeries = getSeriesForIdentifier(mHistoryList.getIdentifier(), mBookcase);
            mItemList = getItemListForSeries(mSeries, mFilter);
        }
        else {
            mItemList = getItemListForBookcase(mBookcase, mFilter);
        }
    }

    @Override
    public void reloadReadingsView() {
        super.reloadReadingsView();
        // The "review" action reloads the readings views once a review is written: it shows at once.
        scheduleToReload();
    }

    /**
     * Falls back to the storage's default bookcase when no bookcase matches the identifier.
     */
    protected MyBooksItemList getBookcaseForIdentifier(String identifier) {
        MyBooksItemList bookcase = getBookcaseStorage().getBookcaseForIdentifier(identifier);
        return (bookcase != null) ? bookcase : getBookcaseStorage().getDefaultBookcase();
    }

    /**
     * The index must lie within mItemList; under "__DEFAULT__" the item is looked up again in
     * mBooksStorage and its review turned into a unit.
     */
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        if (getName().equals("__DEFAULT__")) {
            String itemIdentifier = mItemList.get(index);
            MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
            return getDisplayUnitForReview(item.getReview(), item);
        }
        else {
            return super.getDisplayUnitAtIndexForItemList(index, mItemList);
        }
    }

    /**
     * The cache key is "REVIEWS:" plus the item identifier, e.g. item "B12" gives "REVIEWS:B12".
     * On a cache hit the cached unit is returned without reading the review again. Otherwise the
     * unit carries id, item, the review's update time as text, and the review text.
     */
    protected DisplayUnit getDisplayUnitForReview(PapyrusReview review, MyBooksItem item) {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        String identifier = String.format("REVIEWS:%s", item.getIdentifier());

        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }

        dataDict.put("id", identifier);
        dataDict.put("item", item.getIdentifier());
        dataDict.put("updated-at", getStringFromDate(review.getUpdatedDate()));
        dataDict.put("text", review.getText());

        displayUnit = new DisplayUnit(identifier, "showcase", "reviews", dataDict);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    protected DisplayUnit getDisplayUnitForSubviews() {
        return super.getDisplayUnitForSubviews();
    }

    /**
     * Builds one review unit per index in the range, reusing the same cache as
     * getDisplayUnitAtIndex; every index must be valid for mItemList.
     */
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        if (getName().equals("__DEFAULT__")) {
            IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
            final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
                public void run(int index, BooleanPtr stop) {
                    String itemIdentifier = mItemList.get(index);
                    MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
                    displayUnits.add(getDisplayUnitForReview(item.getReview(), item));
                }
            });
            return displayUnits;
        }
        else {
            return super.getDisplayUnitsAtRangeForItemList(range, mItemList);
        }
    }

    /**
     * Adds the current filter under "FILTER" to the base environment, writing into the base map
     * itself when one is returned.
     */
    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> superDict = super.getEnvironment();
        HashMap<String,String> dict = (superDict != null) ? superDict : new HashMap<String,String>();
        dict.put("FILTER", mFilter);
        return dict;
    }

    public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String,String> superDict = super.getEnvironmentForDisplayUnit(displayUnit);
        HashMap<String,String> dict = (superDict != null) ? superDict : new HashMap<String,String>();
        return dict;
    }

    /**
     * With "unfolds-series" true, a group is replaced by its own filtered members. With it false,
     * a group counts as one item and must pass the filter itself. Example: items A, group G{B, C},
     * D with reviews on A and C and filter "all" give [A, C] when unfolding and [A] when not.
     */
    protected ArrayList<String> getItemListForBookcase(MyBooksItemList bookcase, String filter) {
        ArrayList<String> itemList = new ArrayList<String>();
        boolean unfoldsSeries = boolValueForProperty("unfolds-series", false);
        ArrayList<MyBooksItem> items = bookcase.getItems();
        for (MyBooksItem item : items) {
            if (item instanceof MyBooksGroup && unfoldsSeries) {
                ArrayList<String> itemListInSeries = getItemListForSeries((MyBooksGroup)item, filter);
                itemList.addAll(itemListInSeries);
            }
            else {
                if (isItemFiltered(item, filter)) {
                    itemList.add(item.getIdentifier());
                }
            }
        }
        return itemList;
    }

    /**
     * Walks only the group's direct members; a group nested inside is tested as one item, not
     * unfolded.
     */
    protected ArrayList<String> getItemListForSeries(MyBooksGroup group, String filter) {
        ArrayList<String> itemList = new ArrayList<String>();
        ArrayList<MyBooksItem> items = group.getItems();
        for (MyBooksItem item : items) {
            if (isItemFiltered(item, filter)) {
                itemList.add(item.getIdentifier());
            }
        }
        return itemList;
    }

    /**
     * Under "__DEFAULT__" every listed identifier is one unit; otherwise the base class decides
     * how many units the list makes.
     */
    protected int getNumberOfDisplayUnits() {
        if (getName().equals("__DEFAULT__")) {
            return mItemList.size();
        }
        else {
            return getNumberOfDisplayUnitsForItemList(mItemList);
        }
    }

    /**
     * When the identifier is missing from the bookcase or names a plain item, a new group is built
     * from the identifier and the main store and returned without being added to the bookcase.
     */
    protected MyBooksGroup getSeriesForIdentifier(String identifier, MyBooksItemList bookcase) {
        MyBooksItem item = bookcase.getItemForIdentifier(identifier);
        if (item instanceof MyBooksGroup) {
            return (MyBooksGroup)item;
        }
        return new MyBooksGroup(identifier, getMainStore());
    }

    /**
     * Formats with a 24-hour clock and seconds; a new formatter is made on each call.
     */
    protected String getStringFromDate(Date date) {
        DateFormatter dateFormatter = new DateFormatter();
        dateFormatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormatter.getStringFromDate(date);
    }

    public HashMap<String,String> getTemplateVariables() {
        HashMap<String,String> superVars = super.getTemplateVariables();
        if (superVars != null) {
            return superVars;
        }
        return null;
    }

    public HashMap<String,String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String,String> superVars = super.getTemplateVariablesForDisplayUnit(displayUnit);
        HashMap<String,String> vars = (superVars != null) ? superVars : new HashMap<String,String>();
        return vars;
    }

    protected void initAttributes() {
        super.initAttributes();
    }

    /**
     * Returns true only when three things hold: the item is not a hidden preview, its review has
     * non-empty text, and the filter equals "all". Any other filter value, e.g. "recent", excludes
     * every item.
     */
    protected boolean isItemFiltered(MyBooksItem item, String filter) {
        if (mHidesPreviewItems && item.getType().equals("preview")) {
            return false;
        }
        if (item.getReview() != null && item.getReview().getText() != null && item.getReview().getText().length() != 0) {
            if (filter.equals("all")) {
                return true;
            }
        }
        return false;
    }

    /**
     * "open" takes the location from the params, falling back to the item's recent location cut to
     * int. It stores that location with the item's volume and the current time, then fires the
     * action. "preview" does the same but fires "open" instead when a purchased product holds the
     * item.
     */
    public void performAction(String actionName, PapyrusActionParams info) {
        if (actionName.equals("open")) {
            String itemIdentifier = info.valueForProperty("item");
            if (itemIdentifier != null) {
                MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
                int location = info.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null));
                item.setRecentLocationForEpisode(location, item.getVolume(), null, new Date());
                info.setValueForProperty("item", item.getIdentifier());
                didFireAction(actionName, info);
            }
            return;
        }

        if (actionName.equals("preview")) {
            String itemIdentifier = info.valueForProperty("item");
            if (itemIdentifier != null) {
                MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
                int location = info.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null));
                item.setRecentLocationForEpisode(location, item.getVolume(), null, new Date());
                info.setValueForProperty("item", item.getIdentifier());
                StoreItem storeItem = getMainStore().getItemForIdentifier(item.getIdentifier());
                StoreProduct product = (storeItem != null) ? getPurchasedProductContainsItem(storeItem) : null;
                didFireAction((product != null) ? "open" : actionName, info);
            }
            return;
        }

        if (actionName.equals("filter")) {
            String filter = info.valueForProperty("filter");
            // A missing "filter" value leaves the current filter untouched.
            if (filter != null) {
                setFilter(filter);
            }
            return;
        }

        super.performAction(actionName, info);
    }

    /**
     * When not activated only the field changes, and the new filter takes effect at the next
     * build. Subviews are made to disappear before the data reloads.
     */
    public void setFilter(String filter) {
        mFilter = filter;
        if (activated()) {
            disappearSubviews();
            reloadData();
        }
    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper mallocator) {
        super.setObject(object, mallocator);
        // The bookcase identifier defaults to "__DEFAULT__", and an unknown identifier falls back
        // to the default bookcase.
        mBookcase = getBookcaseForIdentifier(valueForProperty("bookcase", "__DEFAULT__"));
        mFilter = valueForProperty("filter", "all");
        mHidesPreviewItems = boolValueForProperty("hides-preview-items", false);
    }

}
