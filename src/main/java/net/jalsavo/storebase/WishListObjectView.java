package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.WishList;

/**
 * Lists the items of the owner's wish list (the "wishlist" showcase type), in the order they were
 * added by the "wishlist" action.
 */
public class WishListObjectView extends ShowcaseObjectView
{
    protected ArrayList<StoreItem> mItems;

    public WishListObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void buildDisplayUnits() {
        // The list is read anew on every build, so items added since the last one show up.
        WishList wishList = getWishList();
        mItems = (wishList != null) ? wishList.getItems() : new ArrayList<StoreItem>();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // An item the "wishlist" action added (the page is then updated) shows at once.
        WishList wishList = getWishList();
        if (wishList != null && !wishList.getItems().equals(mItems)) {
            reloadData();
        }
    }

    protected DisplayUnit getDisplayUnitForItem(StoreItem item) {
        HashMap<String, Object> dataDict = new HashMap<>();
        // Item "abc" gives "WISHLIST:abc".
        String identifier = String.format("WISHLIST:%s", item.getIdentifier());

        DisplayUnit unit = getCachedDisplayUnitForIdentifier(identifier);
        if (unit != null) {
            return unit;
        }

        dataDict.put("id", identifier);
        dataDict.put("item", item.getIdentifier());

        if (item.getType() != null) {
            dataDict.put("type", item.getType());
            dataDict.put("template", item.getType());
        }

        if (item.getTitle() != null) {
            dataDict.put("title", item.getTitle());
        }

        if (item.getAuthor() != null) {
            dataDict.put("author", item.getAuthor());
        }

        unit = new DisplayUnit(identifier, "showcase", "wishlist", dataDict);
        cacheDisplayUnit(unit);

        return unit;
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        return getDisplayUnitForItem(mItems.get(index));
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<>();

        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                displayUnits.add(getDisplayUnitForItem(mItems.get(index)));
            }
        });

        return displayUnits;
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        return mItems.size();
    }
}
