/*
 * Lists the entries of the directory at the base path as a showcase, one DisplayUnit per entry
 * name. setObject reads the filter and an optional regex pattern. buildDisplayUnits then lists the
 * directory into mItems, keeping only entries that pass both checks, and sortDisplayUnits reorders
 * mItems by the rule's date or name key. The index-based getters turn names into units cached
 * under their full path. setObject must run before buildDisplayUnits, and mItems must be built
 * before any getter reads it.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.ArrayUtils;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class FolderObjectView extends ShowcaseObjectView
{
    /**
     * Bare entry names, not full paths. The base path is joined back in wherever a path is needed.
     */
    protected ArrayList<String> mItems;
    protected Pattern mPattern;
    private String mFilter;

    public FolderObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void buildDisplayUnits() {
        String basePath = getBasePath();
        mItems = getItemListAtPath(basePath);
    }

    protected Comparator<String> getComparatorForSortRule(final CatalogSortRule sortRule) {
        String sortKey = sortRule.sortKey;
        // A missing sort key is treated as empty, which matches neither known key and yields no
        // comparator.
        if (sortKey == null) {
            sortKey = "";
        }
        if (sortKey.equals("date")) {
            return new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // Each comparison joins the path again and reads the file's modification time,
                    // so a sort costs two file lookups per comparison.
                    String lhsPath = BKString.getStringByAppendingPathComponent(getBasePath(), lhs);
                    String rhsPath = BKString.getStringByAppendingPathComponent(getBasePath(), rhs);
                    Long lhsDate = new File(lhsPath).lastModified();
                    Long rhsDate = new File(rhsPath).lastModified();
                    // Descending order swaps the operands instead of negating the result. The same
                    // holds for the name comparator.
                    if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
                        return rhsDate.compareTo(lhsDate);
                    }
                    else {
                        return lhsDate.compareTo(rhsDate);
                    }
                }
            };
        }
        else if (sortKey.equals("name")) {
            return new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
                        // String.compareTo compares by character code. It is case-sensitive, so
                        // "Zeta" sorts before "apple" in ascending order.
                        return rhs.compareTo(lhs);
                    }
                    else {
                        return lhs.compareTo(rhs);
                    }
                }
            };
        }
        else {
            return null;
        }
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        String name = mItems.get(index);
        return getDisplayUnitForItem(name);
    }

    protected DisplayUnit getDisplayUnitForItem(String name) {
        HashMap<String, Object>dictionary = new HashMap<>();

        String path = BKString.getStringByAppendingPathComponent(getBasePath(), name);
        // The prefixed full path is the cache key, so equal names under different base paths get
        // different units.
        String identifier = String.format("FOLDER:%s", path);

        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }

        dictionary.put("id", identifier);
        dictionary.put("path", path);
        dictionary.put("name", name);

        displayUnit = new DisplayUnit(identifier, "showcase", "folder", dictionary);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList <>();

        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                String name = mItems.get(index);
                DisplayUnit displayUnit = getDisplayUnitForItem(name);
                displayUnits.add(displayUnit);
            }
        });

        return displayUnits;
    }

    protected ArrayList<String> getItemListAtPath(String path) {
        ArrayList<String> resultList = new ArrayList<>();
        String[] contents = BKFileManager.getContentsOfDirectoryAtPath(path);

        // A null listing becomes an empty array, leaving mItems empty rather than failing.
        contents = ArrayUtils.safeArray(contents, new String[0]);

        for (String item: contents) {
            // isItemFiltered returns true for entries to keep, so false skips the entry.
            if (!isItemFiltered(item, path, mFilter)) {
                continue;
            }
            if (mPattern != null) {
                if (!matchesPatternForItem(mPattern, item)) {
                    continue;
                }
            }
            resultList.add(item);
        }

        return resultList;
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        return mItems.size();
    }

    protected boolean isItemFiltered(String item, String basePath, String filter) {
        // "folder" keeps only directories and "file" keeps everything else. Any other value,
        // including the "all" default, keeps every entry. The filter must not be null.
        if (filter.equals("folder")) {
            String path = BKString.getStringByAppendingPathComponent(basePath, item);
            if (BKFileManager.directoryExistsAtPath(path)) {
                return true;
            }
            else {
                return false;
            }
        }
        else if (filter.equals("file")) {
            String path = BKString.getStringByAppendingPathComponent(basePath, item);
            if (BKFileManager.directoryExistsAtPath(path)) {
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }
    }

    protected boolean matchesPatternForItem(Pattern pattern, String item) {
        Matcher matcher = pattern.matcher(item);
        // The first match must cover the whole name. For pattern "\\d+", "123" is kept, while
        // "12a" is rejected because the match "12" differs from the name.
        if (matcher.find()) {
            String matched = matcher.group(0);
            if (matched.equals(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        super.performAction(action, params);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The filter defaults to "all", so isItemFiltered always gets a non-null value after
        // setObject.
        mFilter = valueForProperty("filter", "all");

        String patternString = valueForProperty("pattern", null);
        if (patternString != null) {
            // An invalid pattern throws PatternSyntaxException here. When the property is absent,
            // mPattern is left as it was.
            mPattern = Pattern.compile(patternString);
        }
    }

    @Override
    protected void sortDisplayUnits() {
        CatalogSortRule sortRule = getSortRule();
        Comparator<String> comparator = getComparatorForSortRule(sortRule);
        // With no usable sort key, mItems keeps the order the directory listing returned.
        if (comparator != null) {
            Collections.sort(mItems, comparator);
        }
    }
}
