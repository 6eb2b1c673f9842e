/*
 * Stores and reads package records in an SQLite table named packages, taking and returning
 * PapyrusPackage objects. Instances come only from initWithResourcePath, and all queries run on
 * the single SQLiteDatabase it opens. Each write builds an SQL string plus a string array of bind
 * values, runs it through rawQuery, then moves and closes the cursor. Reads count rows or fetch
 * one row by zero-based offset, filtered by category or channel and leaving out password-protected
 * rows, optionally pinned-first under a PackageSortRule. Read errors come back as null, false or
 * Integer.MAX_VALUE - 1 instead of exceptions.
 */
package net.jalsavo.papyrus.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKJsonWriter;

public class PackageDAO {
    /**
     * Opened once in initWithResourcePath and shared by every query; nothing in this class closes
     * it.
     */
    protected SQLiteDatabase mDatabase;

    /**
     * Private, so the only way to get an instance is initWithResourcePath, which can return null
     * when opening fails.
     */
    private PackageDAO(SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Turns the attr column's JSON text back into a map; a null column yields an empty map rather
     * than null. The cast assumes the stored text is a JSON object, as addPackage writes it from
     * getDataDict.
     */
    private HashMap<String, Object> getDictionaryWithUTF8String(String string) {
        if (string != null) {
            return (HashMap<String, Object>) BKJsonParser.parseText(string);
        }
        return new HashMap<>();
    }

    /**
     * Builds the text placed after ORDER BY. It is spliced in with String.format because SQLite
     * cannot bind column names or sort direction, and it is built only from fixed strings.
     * Example: INSTALL with ASCENDING gives "created_at ASC"; RUNNING with DESCENDING gives
     * "opened_at DESC".
     */
    private String getOrderClauseForSortRule(PackageSortRule sortRule) {
        String orderClause = null;

        // RANDOM ignores the sort type; SQLite draws a fresh random order on every query, so the
        // same index can map to different rows across calls.
        if (sortRule.sortOrder == PackageSortRule.PackageSortOrder.RANDOM) {
            orderClause = "RANDOM()";

        } else {
            String orderByKey = getSortKeyForSortType(sortRule.sortType);
            // Any non-random order other than ASCENDING sorts descending.
            String orderByDir = sortRule.sortOrder == PackageSortRule.PackageSortOrder.ASCENDING ? "ASC" : "DESC";
            orderClause = String.format("%s %s", orderByKey, orderByDir);
        }

        return orderClause;
    }

    /**
     * Maps a sort type to its column: install time, last open time, or title. Both timestamps are
     * stored as epoch milliseconds, so they sort by time.
     */
    private String getSortKeyForSortType(PackageSortRule.PackageSortType sortType) {
        String sortKey = null;

        if (sortType == PackageSortRule.PackageSortType.INSTALL) {
            sortKey = "created_at";

        } else if (sortType == PackageSortRule.PackageSortType.RUNNING) {
            sortKey = "opened_at";

        } else { // PackageSortTypeTitle
            // Any type that is neither INSTALL nor RUNNING falls back to sorting by title.
            sortKey = "title";
        }

        return sortKey;
    }

    /**
     * Opens the file at path read-write without localized collators; since CREATE_IF_NECESSARY is
     * not passed, the file must already exist.
     */
    public static PackageDAO initWithResourcePath(String path) {
        try {
            SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            return new PackageDAO(database);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Inserts the package, or replaces a row it conflicts with. In SQLite a replace deletes the
     * old row first, so columns not listed here, such as pinning and password, go back to their
     * defaults and both timestamps restart at now.
     */
    public void addPackage(PapyrusPackage papyrusPackage) {
        // Category and channel become either a placeholder or a literal null, because a null bind
        // value cannot be passed; bindParams must then add values in exactly the placeholder
        // order. Example: category null and channel set gives id, title, channel id, date, date,
        // size, attr, seven values for seven placeholders.
        String sql = String.format("INSERT OR REPLACE INTO packages (id, title, category, channel, created_at, opened_at, size, attr)" +
              "VALUES (?, ?, %s, %s, ?, ?, ?, ?)",
            (papyrusPackage.getCategory() != null) ? "?" : "null",
            (papyrusPackage.getChannel() != null)  ? "?" : "null");

        // Creation and open time both start as the current epoch milliseconds, written as text and
        // read back with getLong.
        String dateString = String.valueOf((new Date()).getTime());
        ArrayList<String> bindParams = new ArrayList<>();
        bindParams.add(papyrusPackage.getIdentifier());
        bindParams.add(papyrusPackage.getTitle());
        if (papyrusPackage.getCategory() != null) {
            bindParams.add(papyrusPackage.getCategory());
        }
        if (papyrusPackage.getChannel() != null) {
            bindParams.add(papyrusPackage.getChannel().getIdentifier());
        }
        bindParams.add(dateString);
        bindParams.add(dateString);
        bindParams.add(String.valueOf(papyrusPackage.getSize()));
        // The data dictionary is stored as JSON text; getDictionaryWithUTF8String parses it back
        // when rows are read.
        bindParams.add(BKJsonWriter.stringWithDict(papyrusPackage.getDataDict()));

        // rawQuery runs its statement lazily, so moving the cursor forces the write to execute
        // before the cursor is closed. The other write methods below rely on the same step. Errors
        // here are not caught and reach the caller.
        Cursor cursor = mDatabase.rawQuery(sql, bindParams.toArray(new String[0]));
        cursor.moveToLast();
        cursor.close();
    }

    /**
     * COUNT(*) yields one row holding zero or more; any exception, such as from a null identifier,
     * is reported as false rather than thrown.
     */
    public boolean containsPackageForIdentifier(String identifier) {
        try {
            ArrayList<String> bindParams = new ArrayList<>();
            bindParams.add(identifier);

            Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM packages WHERE id = ?", bindParams.toArray(new String[0]));

            // A result with no rows is treated as not found.
            if (cursor.getCount() == 0) {
                cursor.close();
                return false;
            }

            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return (count > 0);

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Counts only top-level packages, rows with no channel and no password, the same set
     * getPackageAtIndex and getPackageAtIndexWithSortRule page through. An empty result or an
     * exception gives Integer.MAX_VALUE - 1 rather than a count.
     */
    public int getNumberOfPackages() {
        try {
            ArrayList<String> bindParams = new ArrayList<>();

            Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM packages WHERE channel is NULL AND password is NULL", bindParams.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }

            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;

        } catch (Exception e) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * Same count limited to one category, with channel and password rows still left out, matching
     * getPackageAtIndexForCategory and its sorted variant. A null category fails inside the try
     * and yields Integer.MAX_VALUE - 1.
     */
    public int getNumberOfPackagesForCategory(String category) {
        try {
            ArrayList<String> bindParams = new ArrayList<>();
            bindParams.add(category);

            Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM packages WHERE category = ? AND channel is NULL AND password is NULL", bindParams.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }

            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;

        } catch (Exception e) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * Counts rows of one channel whatever their category; empty results and errors are handled as
     * in getNumberOfPackages.
     */
    public int getNumberOfPackagesForChannel(String channelId) {
        try {
            ArrayList<String> bindParams = new ArrayList<>();
            bindParams.add(channelId);

            // Like the category counts, this leaves out password-protected rows.
            Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM packages WHERE channel = ? AND password is NULL", bindParams.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }

            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;

        } catch (Exception e) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * Fetches the row at zero-based position index among top-level packages. In SQLite's LIMIT
     * offset, count form the first value is the offset, so index 2 skips two rows and returns the
     * third. With no ORDER BY, the row order is whatever SQLite produces. Past the end, or on any
     * error, the result is null.
     */
    public PapyrusPackage getPackageAtIndex(int index) {
        try {
            ArrayList<String> bindParams = new ArrayList<>();
            bindParams.add(String.valueOf(index));

            Cursor cursor = mDatabase.rawQuery("SELECT id, created_at, opened_at, pinning, size, attr FROM packages " +
                    "WHERE channel is NULL AND password is NULL LIMIT ?, 1", bindParams.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            // Columns are read by position, so their order must match the SELECT list: id,
            // created_at, opened_at, pinning, size, attr.
            String identifier = cursor.getString(0);
            Date createdDate = new Date(cursor.getLong(1));
            Date openedDate = new Date(cursor.getLong(2));
            // Pinning is stored as 1 or 0 by setPinningForPackage; any other value reads as false.
            boolean pinning = cursor.getInt(3) == 1;
            int size = cursor.getInt(4);
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(5));

            // The same row-to-PapyrusPackage mapping is repeated in each lookup below, so a column
            // change must be made in all of them.
            PapyrusPackage papyrusPackage = new PapyrusPackage(identifier, attr);
            papyrusPackage.setCreatedDate(createdDate);
            papyrusPackage.setOpenedDate(openedDate);
            papyrusPackage.setPinning(pinning);
            papyrusPackage.setSize(size);

            cursor.close();
            return papyrusPackage;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like getPackageAtIndex but within one category; the bind order is category then offset,
     * matching the placeholders.
     */
    public PapyrusPackage getPackageAtIndexForCategory(int index, String category) {
        try {
            ArrayList<String> bindParams = new ArrayList<>();
            bindParams.add(category);
            bindParams.add(String.valueOf(index));

            Cursor cursor = mDatabase.rawQuery("SELECT id, created_at, opened_at, pinning, size, attr FROM packages " +
                    "WHERE category = ? AND channel is NULL AND password is NULL LIMIT ?, 1", bindParams.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String identifier = cursor.getString(0);
            Date createdDate = new Date(cursor.getLong(1));
            Date openedDate = new Date(cursor.getLong(2));
            boolean pinning = cursor.getInt(3) == 1;
            int size = cursor.getInt(4);
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(5));

            PapyrusPackage papyrusPackage = new PapyrusPackage(identifier, attr);
            papyrusPackage.setCreatedDate(createdDate);
            papyrusPackage.setOpenedDate(openedDate);
            papyrusPackage.setPinning(pinning);
            papyrusPackage.setSize(size);

            cursor.close();
            return papyrusPackage;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pages through one category with pinned rows listed before unpinned ones, each half ordered
     * by sortRule. The same order clause is formatted into both halves, and UNION ALL keeps every
     * row of both. Example: with two pinned rows, index 0 and 1 return pinned packages and index 2
     * the first unpinned one.
     */
    public PapyrusPackage getPackageAtIndexForCategoryWithSortRule(int index, String category, PackageSortRule sortRule) {
        try {
            String orderClause = getOrderClauseForSortRule(sortRule);
            String sql = String.format(
                    "SELECT id, created_at, opened_at, pinning, size, attr " +
                            "FROM ( " +
                            "     SELECT * FROM ( SELECT id, created_at, opened_at, pinning, size, attr " +
                            "       FROM packages WHERE pinning = 1 AND category = ? AND channel is NULL AND password is NULL ORDER BY %s ) " +
                            "     UNION ALL " +
                            "     SELECT * FROM ( SELECT id, created_at, opened_at, pinning, size, attr " +
                            "       FROM packages WHERE pinning = 0 AND category = ? AND channel is NULL AND password is NULL ORDER BY %s ) " +
                            ") LIMIT ?, 1", orderClause, orderClause);

            // Category is bound twice, once per half, and the offset last, in placeholder order.
            ArrayList<String> bindParams = new ArrayList<>();
            bindParams.add(category);
            bindParams.add(category);
            bindParams.add(String.valueOf(index));

            Cursor cursor = mDatabase.rawQuery(sql, bindParams.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String identifier = cursor.getString(0);
            Date createdDate = new Date(cursor.getLong(1));
            Date openedDate = new Date(cursor.getLong(2));
            boolean pinning = cursor.getInt(3) == 1;
            int size = cursor.getInt(4);
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(5));

            PapyrusPackage papyrusPackage = new PapyrusPackage(identifier, attr);
            papyrusPackage.setCreatedDate(createdDate);
            papyrusPackage.setOpenedDate(openedDate);
            papyrusPackage.setPinning(pinning);
            papyrusPackage.setSize(size);

            cursor.close();
            return papyrusPackage;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pages through one channel without sorting; rows of the channel are left out only when they
     * carry a password.
     */
    public PapyrusPackage getPackageAtIndexForChannel(int index, String channelId) {
        try {
            ArrayList<String> bindParams = new ArrayList<>();
            bindParams.add(channelId);
            bindParams.add(String.valueOf(index));

            Cursor cursor = mDatabase.rawQuery("SELECT id, created_at, opened_at, pinning, size, attr FROM packages " +
                    "WHERE channel = ? AND password is NULL LIMIT ?, 1", bindParams.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String identifier = cursor.getString(0);
            Date createdDate = new Date(cursor.getLong(1));
            Date openedDate = new Date(cursor.getLong(2));
            boolean pinning = cursor.getInt(3) == 1;
            int size = cursor.getInt(4);
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(5));

            PapyrusPackage papyrusPackage = new PapyrusPackage(identifier, attr);
            papyrusPackage.setCreatedDate(createdDate);
            papyrusPackage.setOpenedDate(openedDate);
            papyrusPackage.setPinning(pinning);
            papyrusPackage.setSize(size);

            cursor.close();
            return papyrusPackage;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sorted, pinned-first variant for one channel; the query and binding follow
     * getPackageAtIndexForCategoryWithSortRule with channel in place of category and no channel IS
     * NULL filter.
     */
    public PapyrusPackage getPackageAtIndexForChannelWithSortRule(int index, String channelId, PackageSortRule sortRule) {
        try {
            String orderClause = getOrderClauseForSortRule(sortRule);
            String sql = String.format(
                    "SELECT id, created_at, opened_at, pinning, size, attr " +
                            "FROM ( " +
                            "     SELECT * FROM ( SELECT id, created_at, opened_at, pinning, size, attr " +
                            "       FROM packages WHERE pinning = 1 AND channel = ? AND password is NULL ORDER BY %s) " +
                            "     UNION ALL " +
                            "     SELECT * FROM ( SELECT id, created_at, opened_at, pinning, size, attr " +
                            "       FROM packages WHERE pinning = 0 AND channel = ? AND password is NULL ORDER BY %s ) " +
                            ") LIMIT ?, 1", orderClause, orderClause);

            ArrayList<String> bindParams = new ArrayList<>();
            bindParams.add(channelId);
            bindParams.add(channelId);
            bindParams.add(String.valueOf(index));

            Cursor cursor = mDatabase.rawQuery(sql, bindParams.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String identifier = cursor.getString(0);
            Date createdDate = new Date(cursor.getLong(1));
            Date openedDate = new Date(cursor.getLong(2));
            boolean pinning = cursor.getInt(3) == 1;
            int size = cursor.getInt(4);
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(5));

            PapyrusPackage papyrusPackage = new PapyrusPackage(identifier, attr);
            papyrusPackage.setCreatedDate(createdDate);
            papyrusPackage.setOpenedDate(openedDate);
            papyrusPackage.setPinning(pinning);
            papyrusPackage.setSize(size);

            cursor.close();
            return papyrusPackage;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sorted, pinned-first variant over top-level packages; only the offset is bound, since the
     * filters take no parameters.
     */
    public PapyrusPackage getPackageAtIndexWithSortRule(int index, PackageSortRule sortRule) {
        try {
            String orderClause = getOrderClauseForSortRule(sortRule);
            String sql = String.format(
                    "SELECT id, created_at, opened_at, pinning, size, attr " +
                            "FROM ( " +
                            "     SELECT * FROM ( SELECT id, created_at, opened_at, pinning, size, attr " +
                            "       FROM packages WHERE pinning = 1 AND channel is NULL AND password is NULL ORDER BY %s ) " +
                            "     UNION ALL " +
                            "     SELECT * FROM ( SELECT id, created_at, opened_at, pinning, size, attr " +
                            "       FROM packages WHERE pinning = 0 AND channel is NULL AND password is NULL ORDER BY %s ) " +
                            ") LIMIT ?, 1", orderClause, orderClause);

            ArrayList<String> bindParams = new ArrayList<>();
            bindParams.add(String.valueOf(index));

            Cursor cursor = mDatabase.rawQuery(sql, bindParams.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String identifier = cursor.getString(0);
            Date createdDate = new Date(cursor.getLong(1));
            Date openedDate = new Date(cursor.getLong(2));
            boolean pinning = cursor.getInt(3) == 1;
            int size = cursor.getInt(4);
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(5));

            PapyrusPackage papyrusPackage = new PapyrusPackage(identifier, attr);
            papyrusPackage.setCreatedDate(createdDate);
            papyrusPackage.setOpenedDate(openedDate);
            papyrusPackage.setPinning(pinning);
            papyrusPackage.setSize(size);

            cursor.close();
            return papyrusPackage;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks up one row by id, including rows with a channel or password, which the paged lookups
     * leave out.
     */
    public PapyrusPackage getPackageForIdentifier(String identifier) {
        try {
            ArrayList<String> bindParams = new ArrayList<>();
            bindParams.add(identifier);

            Cursor cursor = mDatabase.rawQuery("SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE id = ?",
                    bindParams.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            // The identifier is taken from the argument rather than column 0, which the WHERE
            // clause makes equal.
            Date createdDate = new Date(cursor.getLong(1));
            Date openedDate = new Date(cursor.getLong(2));
            boolean pinning = cursor.getInt(3) == 1;
            int size = cursor.getInt(4);
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(5));

            PapyrusPackage papyrusPackage = new PapyrusPackage(identifier, attr);
            papyrusPackage.setCreatedDate(createdDate);
            papyrusPackage.setOpenedDate(openedDate);
            papyrusPackage.setPinning(pinning);
            papyrusPackage.setSize(size);

            cursor.close();
            return papyrusPackage;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes every row, channel and password rows included.
     */
    public void removeAllPackages() {
        ArrayList<String> bindParams = new ArrayList<>();

        Cursor cursor = mDatabase.rawQuery("DELETE FROM packages", bindParams.toArray(new String[0]));
        cursor.moveToLast();
        cursor.close();
    }

    /**
     * Deletes the row whose id matches; no match leaves the table unchanged. Exceptions are not
     * caught.
     */
    public void removePackage(PapyrusPackage papyrusPackage) {
        ArrayList<String> bindParams = new ArrayList<>();
        bindParams.add(papyrusPackage.getIdentifier());

        Cursor cursor = mDatabase.rawQuery("DELETE FROM packages WHERE id = ?", bindParams.toArray(new String[0]));
        cursor.moveToLast();
        cursor.close();
    }

    /**
     * Clears the password so the row shows up again in the counts and lookups that require
     * password IS NULL.
     */
    public void resetPasswordForPackage(PapyrusPackage papyrusPackage) {
        ArrayList<String> bindParams = new ArrayList<>();
        bindParams.add(papyrusPackage.getIdentifier());

        Cursor cursor = mDatabase.rawQuery("UPDATE packages SET password = NULL WHERE id = ?", bindParams.toArray(new String[0]));
        cursor.moveToLast();
        cursor.close();
    }

    /**
     * A null password leaves the stored one unchanged; resetPasswordForPackage is the way to clear
     * it. A set password hides the row from every count and paged lookup.
     */
    public void setPasswordForPackage(PapyrusPackage papyrusPackage, String password) {
        // A null bind argument cannot be passed to rawQuery
        if (password == null) {
            return;
        }

        ArrayList<String> bindParams = new ArrayList<>();
        bindParams.add(password);
        bindParams.add(papyrusPackage.getIdentifier());

        Cursor cursor = mDatabase.rawQuery("UPDATE packages SET password = ? WHERE id = ?", bindParams.toArray(new String[0]));
        cursor.moveToLast();
        cursor.close();
    }

    /**
     * Stores 1 or 0, the values the pinned-first queries compare with pinning = 1 and pinning = 0.
     */
    public void setPinningForPackage(PapyrusPackage papyrusPackage, boolean pinning) {
        ArrayList<String> bindParams = new ArrayList<>();
        bindParams.add(String.valueOf(pinning ? 1 : 0));
        bindParams.add(papyrusPackage.getIdentifier());

        Cursor cursor = mDatabase.rawQuery("UPDATE packages SET pinning = ? WHERE id = ?", bindParams.toArray(new String[0]));
        cursor.moveToLast();
        cursor.close();
    }

    /**
     * Stores epoch milliseconds in opened_at, the column the RUNNING sort type orders by.
     */
    public void updateOpenedDataForPackage(PapyrusPackage papyrusPackage, Date date) {
        ArrayList<String> bindParams = new ArrayList<>();
        bindParams.add(String.valueOf(date.getTime()));
        bindParams.add(papyrusPackage.getIdentifier());

        Cursor cursor = mDatabase.rawQuery("UPDATE packages SET opened_at = ? WHERE id = ?", bindParams.toArray(new String[0]));
        cursor.moveToLast();
        cursor.close();
    }

    /**
     * Overwrites the size column only; this method does not update the package object passed in.
     */
    public void updateSizeForPackage(PapyrusPackage papyrusPackage, int size) {
        ArrayList<String> bindParams = new ArrayList<>();
        bindParams.add(String.valueOf(size));
        bindParams.add(papyrusPackage.getIdentifier());

        Cursor cursor = mDatabase.rawQuery("UPDATE packages SET size = ? WHERE id = ?", bindParams.toArray(new String[0]));
        cursor.moveToLast();
        cursor.close();
    }
}
