package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Reads showcase display units from the main database and, in the merging queries, from the
 * attached aux database. Every method returns null when anything inside it throws.
 */
public class CatalogDAO
{
    protected SQLiteDatabase mDatabase;

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(
            Range range, String showcase)
    {
        try
        {
            // Each of the four subqueries gets one showcase value, bound in the order the
            // placeholders appear in the text. The last two values fill LIMIT ?, ?.
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(showcase);
            queryParams.add(showcase);
            queryParams.add(showcase);
            // The range fields are truncated to int and bound as decimal text. For example,
            // location 20 and length 10 bind offset "20" and count "10", which returns rows 21 to
            // 30 of the merged result.
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            // This builds a full outer join of the main and aux showcase tables on id. The first
            // branch keeps every main row, with attr2 NULL when aux has no match. The second
            // branch adds only the aux rows whose id is absent from main. Main rows therefore come
            // before aux-only rows, and LIMIT takes the offset first, then the count.
            Cursor c = this.mDatabase.rawQuery(
                    "SELECT id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? " +
                    ") a " +
                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                    ") a " +
                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") LIMIT ?, ?",
                    queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            // An empty result leaves moveToFirst false, so the method returns an empty list, not
            // null.
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr2 = getDictionaryWithUTF8String(c.getString(2));
                    HashMap<String,Object> attr = new HashMap<>();
                    // attr2 is applied after attr1, so on a shared key the aux value replaces the
                    // main one. putAll throws on a null map, so the parsed map must be non-null
                    // even for the NULL column of a one-sided row. Otherwise the catch below turns
                    // the whole page into null.
                    attr.putAll(attr1);
                    attr.putAll(attr2);
                    // Every unit is tagged with the literal type "showcase" and with the showcase
                    // name passed in, not with a value read from the row.
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(
            Range range, String showcase, String category)
    {
        try
        {
            // There are sixteen values here. Eight mapping subqueries each bind showcase then
            // category, in text order, followed by the offset and the count.
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            // This is the same main/aux merge as the showcase-only query. Here each side keeps
            // only the ids linked to this showcase and category in either the main or the aux
            // mapping table. The showcases rows themselves are not filtered by their own showcase
            // column.
            Cursor c = this.mDatabase.rawQuery(
                    "SELECT id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT id,  attr AS attr1 FROM showcases WHERE id IN ( SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") a " +
                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") a " +
                    "LEFT JOIN " +
                    "( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b ON a.id = b.id WHERE b.id is NULL " +
                    ") LIMIT ?, ?",
                    queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    // One-sided rows leave one of the two columns NULL; the merge at the next
                    // lines still runs for them.
                    HashMap<String,Object> attr2 = getDictionaryWithUTF8String(c.getString(2));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    attr.putAll(attr2);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(
            Range range, String showcase, String category, ArrayList<String> itemIdentifiers)
    {
        try
        {
            String inClause = this.getInClauseForIdentifiers(itemIdentifiers);
            // This query reads only the main database. The IN list is spliced into the SQL text
            // rather than bound, so the bound values are just showcase, category, offset and
            // count, in that order.
            String querySql = String.format(
                    "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) AND item IN (%s) LIMIT ?, ?",
                    inClause);
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    // There is only a single attr column here, so no aux attributes are layered on
                    // top.
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(
            Range range, String showcase, String category, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        try
        {
            String inClause = this.getInClauseForIdentifiers(itemIdentifiers);
            String orderByClause = this.getOrderClauseForSortRule(sortRule, false);
            // ORDER BY runs before LIMIT, so the range picks a window of the sorted rows rather
            // than sorting one page.
            String querySql = String.format(
                    "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM " +
                    "( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) AND item IN (%s) ORDER BY %s LIMIT ?, ?",
                    inClause, orderByClause);
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(
            Range range, String showcase, String category, ArrayList<String> seriesIdentifiers)
    {
        try
        {
            String inClause = this.getInClauseForIdentifiers(seriesIdentifiers);
            // This filters by series rather than item, through the main showcase_to_category table
            // only. Aux rows are never consulted.
            String querySql = String.format(
                    "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) AND series IN (%s) LIMIT ?, ?",
                    inClause);
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(
            Range range, String showcase, String category, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule)
    {
        try
        {
            String inClause = this.getInClauseForIdentifiers(seriesIdentifiers);
            String orderByClause = this.getOrderClauseForSortRule(sortRule, false);
            // The series list and the sort clause are spliced in as text, so the bound values stay
            // showcase, category, offset, count.
            String querySql = String.format(
                    "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) AND series IN (%s) ORDER BY %s LIMIT ?, ?",
                    inClause, orderByClause);
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(
            Range range, String showcase, String category, CatalogSortRule sortRule)
    {
        try
        {
            // The false variant orders the main-side branch and the true variant orders the
            // aux-only branch. Both are spliced in as text, so they do not shift the order of the
            // bound values.
            String orderByClause1 = this.getOrderClauseForSortRule(sortRule, false);
            String orderByClause2 = this.getOrderClauseForSortRule(sortRule, true);
            // Only the driving subquery of each branch carries an ORDER BY. The subqueries joined
            // in on id are not ordered.
            String querySql = String.format(
                    "SELECT id, attr1, attr2 FROM " +
                    "(SELECT a.id AS id, attr1, attr2 FROM " +
                    "(SELECT id,  attr AS attr1 FROM showcases WHERE id IN (SELECT id FROM (" +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY %s ) a " +
                    "LEFT JOIN " +
                    "(SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( SELECT id FROM " +
                    "( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ) b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM " +
                    "( SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ORDER BY %s ) a " +
                    "LEFT JOIN " +
                    "( SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ) ) b ON a.id = b.id WHERE b.id is NULL " +
                    ") LIMIT ?, ?",
                    orderByClause1, orderByClause2);
            // These are the same sixteen showcase and category pairs as in the unsorted category
            // query, followed by the offset and the count.
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(showcase);
            queryParams.add(category);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    // Main-side rows carry attr1 with an optional attr2, and aux-only rows carry
                    // attr2 with a NULL attr1.
                    HashMap<String,Object> attr2 = getDictionaryWithUTF8String(c.getString(2));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    attr.putAll(attr2);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(
            Range range, String showcase, ArrayList<String> itemIdentifiers)
    {
        try
        {
            String inClause = this.getInClauseForIdentifiers(itemIdentifiers);
            // This matches on the showcase column directly instead of going through
            // showcase_to_category. It reads only the main database.
            String querySql = String.format(
                    "SELECT id, attr FROM showcases WHERE showcase = ? AND item IN (%s) LIMIT ?, ?",
                    inClause);
            ArrayList<String> queryParams = new ArrayList<>();
            // The IN list is already part of the SQL text, so only showcase, offset and count are
            // bound.
            queryParams.add(showcase);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(
            Range range, String showcase, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        try
        {
            String inClause = this.getInClauseForIdentifiers(itemIdentifiers);
            String orderByClause = this.getOrderClauseForSortRule(sortRule, false);
            // The item list and the sort clause are both formatted into the text in that order,
            // matching the two %s markers.
            String querySql = String.format(
                    "SELECT id, attr FROM showcases WHERE showcase = ? AND item IN (%s) " +
                    "ORDER BY %s LIMIT ?, ?",
                    inClause, orderByClause);
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(
            Range range, String showcase, ArrayList<String> seriesIdentifiers)
    {
        try
        {
            String inClause = this.getInClauseForIdentifiers(seriesIdentifiers);
            // This filters by the series column instead of item. Otherwise it matches the
            // item-identifier query, including the single bound showcase.
            String querySql = String.format(
                    "SELECT id, attr FROM showcases WHERE showcase = ? AND series IN (%s) LIMIT ?, ?",
                    inClause);
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(
            Range range, String showcase, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule)
    {
        try
        {
            String inClause = this.getInClauseForIdentifiers(seriesIdentifiers);
            String orderByClause = this.getOrderClauseForSortRule(sortRule, false);
            // The series list fills the first %s and the sort clause the second. Swapping the
            // format arguments would put the sort expression inside IN.
            String querySql = String.format(
                    "SELECT id, attr FROM showcases WHERE showcase = ? AND series IN (%s) " +
                    "ORDER BY %s LIMIT ?, ?",
                    inClause, orderByClause);
            ArrayList<String> queryParams = new ArrayList<>();
            queryParams.add(showcase);
            queryParams.add(String.format("%d", (int) range.location));
            queryParams.add(String.format("%d", (int) range.length));
            Cursor c = this.mDatabase.rawQuery(querySql, queryParams.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    String id = c.getString(0);
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcase, attr);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();

            return displayUnits;
        }
        catch (Exception e) { }
        return null;
    }
}
