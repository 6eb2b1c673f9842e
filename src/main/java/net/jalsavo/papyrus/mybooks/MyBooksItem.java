/*
 * Keeps one library entry's record: its metadata, cached reading counters, dates and download
 * progress. The constructor reads these from an XML dictionary named after the identifier under
 * the base path, and setters change only memory until synchronize writes them back. Two side files
 * hold synchronized marks and reading steps with their version numbers, and those are written as
 * soon as they are set. Reading positions, marks, reviews and reading steps come from a
 * PapyrusBook that is created lazily, on first use. When the book is not loaded, the mark
 * operations first make its marks valid. Title, author, publisher, date and series fall back to
 * the MainStore item when no local value is held.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookmark;
import net.jalsavo.papyrus.PapyrusClipMark;
import net.jalsavo.papyrus.PapyrusGroupMark;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObjectMark;
import net.jalsavo.papyrus.PapyrusQuestionMark;
import net.jalsavo.papyrus.PapyrusReadingMark;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.PapyrusSectionMark;
import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreItem;

/**
 * Each instance is tied to one identifier and base path for its whole life. Its cached counters
 * let callers show status without loading the book; they are refreshed only by loadBook,
 * updateStatus and updateMarks.
 */
public class MyBooksItem {
    private String mIdentifier;
    private String mBasePath;
    protected MainStore mMainStore;
    /**
     * Defaults to "invalid" when absent. equals and hasValidBook compare it against other items
     * and against the book's own type.
     */
    private String mType;
    private String mProduct;
    private String mTitle;
    private String mShortTitle;
    private String mAuthor;
    private String mPublisher;
    private Date mPublicationDate;
    private ArrayList<String> mSeries;
    /**
     * Total extent of the book in locations. getReadingProgress and updateStatus treat volume - 1
     * as the last location.
     */
    private long mVolume;
    private int mNumberOfPages;
    /**
     * Page index derived from the most recent location, recomputed by loadBook and updateStatus.
     */
    private int mCurrentPage;
    /**
     * These counters persist between runs, so a list can show mark and track counts without
     * loading any book.
     */
    private int mNumberOfBookmarks;
    private int mNumberOfHighlights;
    private int mNumberOfMemos;
    private int mNumberOfClipMarks;
    private int mNumberOfQuestionMarks;
    private int mNumberOfReadingTracks;
    private int mNumberOfAudioTracks;
    private boolean mReadingDone;
    private boolean mNotReading;
    private long mStorageSize;
    private Date mLastReadingDate;
    private Date mDownloadDate;
    private Date mExpiredDate;
    /**
     * File size, received size and the unzipping flag are not written by saveData, so they exist
     * only for this instance's lifetime.
     */
    private long mFileSize;
    private long mReceivedSize;
    private boolean mUnzippingFile;
    public static enum MyBooksSortOrder {
        ASCENDING, DESCENDING, NOORDER,
    }
    public static enum MyBooksSortType {
        BOOKCASE, IDENTIFIER, DATE, TITLE, AUTHOR, READING, EXPIRED, DOWNLOAD,
    }

    /**
     * Null until getBook creates it. discardBook resets it to null so that the next getBook builds
     * a fresh book.
     */
    private PapyrusBook mBook;
    /**
     * Null until loadSyncMarks or setSyncMarks runs. The steps map below follows the same rule
     * with its own load and set methods.
     */
    protected ArrayList<PapyrusMark> mSyncMarks;
    protected HashMap<String, PapyrusReadingStep> mSyncSteps;
    /**
     * Versions are stored alongside the sync data in their files and read back with it; a missing
     * version reads as 0.
     */
    private int mVersionOfSyncMarks;
    private int mVersionOfSyncSteps;

    /**
     * loadData runs last, so the defaults set just before it are replaced by stored values, or
     * reapplied as the same defaults when no dictionary is read.
     */
    public MyBooksItem(String identifier, String basePath, MainStore mainStore) {
        mIdentifier = identifier;
        mBasePath = basePath;
        mMainStore = mainStore;
        mType = "invalid";
        mNotReading = true;
        mExpiredDate = null;
        this.loadData();
    }

    /**
     * Joins the base path with the identifier plus ".xml". The sync paths below are built with a
     * literal slash, for example identifier "b7" under "/lib" gives "/lib/b7_syncmarks.xml".
     */
    private String getPathForDataFile() {
        String filename = String.format("%s.xml", mIdentifier);
        return BKString.getStringByAppendingPathComponent(mBasePath, filename);
    }

    private String getPathForSyncMarks() {
        String filename = String.format("%s_syncmarks.xml", mIdentifier);
        return String.format("%s/%s", mBasePath, filename);
    }

    private String getPathForSyncSteps() {
        String filename = String.format("%s_syncsteps.xml", mIdentifier);
        return String.format("%s/%s", mBasePath, filename);
    }

    /**
     * Every field is read only when the dictionary is non-null. Otherwise it takes the same
     * defaults: type "invalid", strings and dates null, numbers 0, readingDone false and
     * notReading true. Any field absent from the file gets the default passed to its accessor.
     */
    private void loadData() {
        String dataPath = this.getPathForDataFile();
        HashMap dict = BKHashMap.getDictionaryWithContentsOfFile(dataPath);
        String type = dict != null ? BKHashMap.getStringForKey(dict, "type") : null;
        mType = type != null ? type : "invalid";
        mProduct = dict != null ? BKHashMap.getStringForKey(dict, "product") : null;
        mTitle = dict != null ? BKHashMap.getStringForKey(dict, "title") : null;
        mShortTitle = dict != null ? BKHashMap.getStringForKey(dict, "shortTitle") : null;
        mAuthor = dict != null ? BKHashMap.getStringForKey(dict, "author") : null;
        mPublisher = dict != null ? BKHashMap.getStringForKey(dict, "publisher") : null;
        mPublicationDate = dict != null ? BKHashMap.getDateForKey(dict, "publicationDate") : null;
        mSeries = dict != null ? BKHashMap.getArrayForKey(dict, "series") : null;
        mVolume = dict != null ? BKHashMap.getNumberForKey(dict, "volume", 0).longValue() : 0;
        mNumberOfPages = dict != null ? BKHashMap.getNumberForKey(dict, "numberOfPages", 0).intValue() : 0;
        mCurrentPage = dict != null ? BKHashMap.getNumberForKey(dict, "currentPage", 0).intValue() : 0;
        mNumberOfBookmarks = dict != null ? BKHashMap.getNumberForKey(dict, "numberOfBookmarks", 0).intValue() : 0;
        mNumberOfHighlights = dict != null ? BKHashMap.getNumberForKey(dict, "numberOfHighlights", 0).intValue() : 0;
        mNumberOfMemos = dict != null ? BKHashMap.getNumberForKey(dict, "numberOfMemos", 0).intValue() : 0;
        mNumberOfClipMarks = dict != null ? BKHashMap.getNumberForKey(dict, "numberOfClipMarks", 0).intValue() : 0;
        mNumberOfQuestionMarks = dict != null ? BKHashMap.getNumberForKey(dict, "numberOfQuestionMarks", 0).intValue() : 0;
        mNumberOfReadingTracks = dict != null ? BKHashMap.getNumberForKey(dict, "numberOfReadingTracks", 0).intValue() : 0;
        mNumberOfAudioTracks = dict != null ? BKHashMap.getNumberForKey(dict, "numberOfAudioTracks", 0).intValue() : 0;
        mReadingDone = dict != null ? BKHashMap.getBoolForKey(dict, "readingDone") : false;
        // notReading defaults to true rather than false, matching the constructor's initial value,
        // so an item with no saved data counts as not being read.
        mNotReading = dict != null ? BKHashMap.getBoolForKey(dict, "notReading", true) : true;
        mStorageSize = dict != null ? BKHashMap.getNumberForKey(dict, "storageSize", 0).longValue() : 0l;
        mLastReadingDate = dict != null ? BKHashMap.getDateForKey(dict, "lastReadingDate") : null;
        mExpiredDate = dict != null ? BKHashMap.getDateForKey(dict, "expiredDate") : null;
        mDownloadDate = dict != null ? BKHashMap.getDateForKey(dict, "downloadDate") : null;
    }

    /**
     * Strings and dates are put only when non-null, so loadData reads an omitted key back as null.
     * Numbers and flags are always written.
     */
    private void saveData() {
        String dataPath = this.getPathForDataFile();
        HashMap dict = new HashMap();
        if (mType != null) {
            dict.put("type", mType);
        }
        if (mProduct != null) {
            dict.put("product", mProduct);
        }
        // The getters are used here, not the fields, so a value that came from the store item
        // fallback is written into the local file and is local from then on.
        if (this.getTitle() != null) {
            dict.put("title", this.getTitle());
        }
        if (this.getShortTitle() != null) {
            dict.put("shortTitle", this.getShortTitle());
        }
        if (this.getAuthor() != null) {
            dict.put("author", this.getAuthor());
        }
        if (this.getPublisher() != null) {
            dict.put("publisher", this.getPublisher());
        }
        if (this.getPublicationDate() != null) {
            dict.put("publicationDate", this.getPublicationDate());
        }
        if (this.getSeries() != null) {
            dict.put("series", this.getSeries());
        }
        // Long and Integer boxes match the longValue and intValue reads in loadData.
        dict.put("volume", new Long(mVolume));
        dict.put("numberOfPages", new Integer(mNumberOfPages));
        dict.put("currentPage", new Integer(mCurrentPage));
        dict.put("numberOfBookmarks", new Integer(mNumberOfBookmarks));
        dict.put("numberOfHighlights", new Integer(mNumberOfHighlights));
        dict.put("numberOfMemos", new Integer(mNumberOfMemos));
        dict.put("numberOfClipMarks", new Integer(mNumberOfClipMarks));
        dict.put("numberOfQuestionMarks", new Integer(mNumberOfQuestionMarks));
        dict.put("numberOfReadingTracks", new Integer(mNumberOfReadingTracks));
        dict.put("numberOfAudioTracks", new Integer(mNumberOfAudioTracks));
        dict.put("readingDone", new Boolean(mReadingDone));
        dict.put("notReading", new Boolean(mNotReading));
        dict.put("storageSize", new Long(mStorageSize));
        if (mLastReadingDate != null) {
            dict.put("lastReadingDate", mLastReadingDate);
        }
        if (mExpiredDate != null) {
            dict.put("expiredDate", mExpiredDate);
        }
        if (mDownloadDate != null) {
            dict.put("downloadDate", mDownloadDate);
        }
        // The write goes through the shared asynchronous writer, unlike the sync files, so the
        // file may be updated after this method returns.
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(dataPath, dict);
    }

    /**
     * Recounts only the mark-based counters from the book's current mark list; reading and audio
     * track counts are untouched. Callers make the marks valid first. A highlight with non-empty
     * note text counts as a memo, otherwise as a highlight. For example [highlight "", highlight
     * "see p.3", bookmark] gives one highlight, one memo and one bookmark. Mark kinds not matched
     * below are not counted.
     */
    private void updateNumberOfMarks() {
        PapyrusBook book = this.getBook();
        mNumberOfBookmarks = 0;
        mNumberOfHighlights = 0;
        mNumberOfMemos = 0;
        mNumberOfClipMarks = 0;
        mNumberOfQuestionMarks = 0;
        for (PapyrusMark mark: book.getMarks()) {
            // The highlight check comes first, so a class that is both a highlight and a bookmark
            // would be counted as a highlight.
            if (mark instanceof PapyrusHighlight) {
                PapyrusHighlight highlight = (PapyrusHighlight) mark;
                if (highlight.getNoteText().length() > 0) {
                    mNumberOfMemos += 1;
                } else {
                    mNumberOfHighlights += 1;
                }
            } else if (mark instanceof PapyrusBookmark) {
                mNumberOfBookmarks += 1;
            } else if (mark instanceof PapyrusClipMark) {
                mNumberOfClipMarks += 1;
            } else if (mark instanceof PapyrusQuestionMark) {
                mNumberOfQuestionMarks += 1;
            }
        }
    }

    /**
     * The marks are loaded before adding, so the new mark joins the full list rather than an empty
     * one. The cached counters stay unchanged until updateMarks runs.
     */
    public void addMark(PapyrusMark mark) {
        PapyrusBook book = this.getBook();
        if (!book.isLoaded()) {
            book.ensureMarksValid();
        }
        book.addMark(mark);
    }

    /**
     * Every keyword must occur, case-sensitively via String.contains, in at least one String value
     * of the store item's data dictionary, and non-string values are skipped. An empty keyword
     * list returns true. For example ["Sea", "Old"] matches a value "Old Maps of the Sea", but
     * ["sea"] does not.
     */
    public boolean containsKeywords(ArrayList<String> keywords) {
        StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);
        for (String keyword: keywords) {
            boolean found = false;
            // No break after a match; the loop goes on scanning, but found stays true, so the
            // result is the same.
            for (Object metadata: storeItem.getDataDict().values()) {
                if (metadata instanceof String) {
                    if (metadata.toString().contains(keyword)) {
                        found = true;
                    }
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes only this item's three files when present. The in-memory fields and the book are
     * left as they are.
     */
    public void discard() {
        if (BKFileManager.fileExistsAtPath(this.getPathForDataFile()))
            BKFileManager.removeItemAtPath(this.getPathForDataFile());
        if (BKFileManager.fileExistsAtPath(this.getPathForSyncMarks()))
            BKFileManager.removeItemAtPath(this.getPathForSyncMarks());
        if (BKFileManager.fileExistsAtPath(this.getPathForSyncSteps()))
            BKFileManager.removeItemAtPath(this.getPathForSyncSteps());
    }

    /**
     * getBook may create the book just to discard it. Clearing mBook makes later calls build a new
     * instance. The reset storage size and notReading flag reach the file only at the next
     * synchronize.
     */
    public void discardBook() {
        PapyrusBook book = this.getBook();
        book.discard();
        mBook = null;
        mNotReading = true;
        mStorageSize = 0;
    }

    /**
     * Loads at most once, while the field is null. After that the in-memory list stays until
     * setSyncMarks replaces it. The steps variant below works the same way.
     */
    public void ensureSyncMarksValid() {
        if (mSyncMarks == null) {
            this.loadSyncMarks();
        }
    }

    public void ensureSyncStepsValid() {
        if (mSyncSteps == null) {
            this.loadSyncSteps();
        }
    }

    /**
     * Items with the same identifier and type are equal. Anything else falls back to Object's
     * identity comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MyBooksItem) {
            MyBooksItem other = (MyBooksItem) o;
            if (other == this) {
                return true;
            }
            if (other.getIdentifier().equals(mIdentifier) && other.getType().equals(mType)) {
                return true;
            }
        }
        return super.equals(o);
    }

    /**
     * An item with no expiry date never expires. An expiry date equal to now does not yet count,
     * because before() is strict.
     */
    public boolean expired() {
        Date now = new Date();
        return mExpiredDate != null && mExpiredDate.before(now);
    }

    public void forceReadingDone() {
        mReadingDone = true;
    }

    /**
     * A local value wins. Otherwise the store item is looked up on every call, and the result is
     * null when neither source has one. The other metadata getters below follow this pattern.
     */
    public String getAuthor()
    {
        String author = mAuthor;
        if (author == null) {
            StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);
            if (storeItem != null) {
                author = storeItem.getAuthor();
            }
        }
        return author;
    }

    /**
     * Milliseconds left until expiry, or 0 when there is no expiry date. The value goes negative
     * after expiry, for example -5000 five seconds past it.
     */
    public long getAvailableTime() {
        long time = 0;
        Date now = new Date();
        if (mExpiredDate != null) {
            time = mExpiredDate.getTime() - now.getTime();
        }
        return time;
    }

    public String getBasePath() {
        return mBasePath;
    }

    /**
     * Every book-backed method goes through here, so the book is created on first use whether or
     * not it is then loaded.
     */
    public PapyrusBook getBook() {
        if (mBook == null) {
            mBook = PapyrusBook.createBookForIdentifier(mIdentifier);
        }
        return mBook;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public long getDefaultLocationForEpisode(String mediaType) {
        PapyrusBook book = this.getBook();
        return book.getDefaultLocationForEpisode(mediaType);
    }

    public Date getDownloadDate() {
        return mDownloadDate;
    }

    public Date getExpiredDate() {
        return mExpiredDate;
    }

    /**
     * Computed in double and then narrowed. For example 512 received of 2048 gives 0.25, and a
     * size of 0 or less gives 0 instead of dividing.
     */
    public float getFileProgress() {
        float progress = 0;
        if (mFileSize > 0) {
            progress = (float) ((double) mReceivedSize / mFileSize);
        }
        return progress;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public String getFormat()
    {
        String format = null;
        PapyrusBook book = this.getBook();
        if (book != null) {
            format = book.getFormat();
        }
        return format;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public Date getLastReadingDate() {
        return mLastReadingDate;
    }

    /**
     * Marks are made valid first so the index refers to the full list; an index outside it fails
     * in the list's get.
     */
    public PapyrusMark getMarkAtIndex(int i) {
        PapyrusBook book = this.getBook();
        if (!book.isLoaded()) {
            book.ensureMarksValid();
        }
        return book.getMarks().get(i);
    }

    public int getNumberOfAudioTracks() {
        return mNumberOfAudioTracks;
    }

    public int getNumberOfBookmarks() {
        return mNumberOfBookmarks;
    }

    public int getNumberOfClipMarks() {
        return mNumberOfClipMarks;
    }

    public int getNumberOfHighlights() {
        return mNumberOfHighlights;
    }

    /**
     * Unlike the cached per-kind counters, this counts the book's live mark list. mBook is safe to
     * use directly because getBook has just set it.
     */
    public int getNumberOfMarks()
    {
        PapyrusBook book = this.getBook();
        if (!book.isLoaded()) {
            book.ensureMarksValid();
        }
        return mBook.getMarks().size();
    }

    public int getNumberOfMemos() {
        return mNumberOfMemos;
    }

    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    public int getNumberOfQuestionMarks() {
        return mNumberOfQuestionMarks;
    }

    public int getNumberOfReadingTracks() {
        return mNumberOfReadingTracks;
    }

    public String getProduct() {
        return mProduct;
    }

    /**
     * Sums lengths and progress over all steps and divides the totals, capping the result at 1.
     * For example steps (length 100, progress 50) and (length 300, progress 300) give 350 / 400 =
     * 0.875. No steps, or a zero total length, gives 0.
     */
    public float getProgressForReadingSteps() {
        float totalLength = 0;
        float totalProgress = 0;
        PapyrusBook book = this.getBook();
        for (PapyrusReadingStep step: book.getReadingSteps().values()) {
            totalLength += step.getLength();
            totalProgress += step.getProgress();
        }
        float progress = 0;
        if (totalLength > 0) {
            progress = totalProgress / totalLength;
        }
        return Math.min(progress, 1.0f);
    }

    public Date getPublicationDate() {
        Date publicationDate = mPublicationDate;
        if (publicationDate == null) {
            StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);
            if (storeItem != null) {
                publicationDate = storeItem.getPublicationDate();
            }
        }
        return publicationDate;
    }

    public String getPublisher()
    {
        String publisher = mPublisher;
        if (publisher == null) {
            StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);
            if (storeItem != null) {
                publisher = storeItem.getPublisher();
            }
        }
        return publisher;
    }

    /**
     * Divides the default episode's recent location by the last location, volume - 1. For example
     * volume 1001 at location 500 gives 0.5, and reaching location 1000 gives 1.0.
     */
    public float getReadingProgress() {
        PapyrusBook book = this.getBook();
        return (float) book.getRecentLocationForEpisode(null) / (this.getVolume() - 1);
    }

    public HashMap<String, PapyrusReadingStep> getReadingSteps()
    {
        PapyrusBook book = this.getBook();
        return book.getReadingSteps();
    }

    public long getReceivedSize() {
        return mReceivedSize;
    }

    public long getRecentLocationForEpisode(String episode) {
        PapyrusBook book = this.getBook();
        return book.getRecentLocationForEpisode(episode);
    }

    /**
     * Loads the review, not the marks, when the book is not loaded.
     */
    public PapyrusReview getReview() {
        PapyrusBook book = this.getBook();
        if (!book.isLoaded()) {
            book.ensureReviewValid();
        }
        return book.getReview();
    }

    public ArrayList<String> getSeries() {
        ArrayList<String> series = mSeries;
        if (series == null) {
            StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);
            if (storeItem != null) {
                series = storeItem.getSeries();
            }
        }
        return series;
    }

    public String getShortTitle() {
        String shortTitle = mShortTitle;
        if (shortTitle == null) {
            StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);
            if (storeItem != null) {
                shortTitle = storeItem.getShortTitle();
            }
        }
        return shortTitle;
    }

    public long getStorageSize() {
        return mStorageSize;
    }

    /**
     * Returns a new list on each call, so a caller changing the list leaves the stored one intact;
     * the mark objects themselves are shared.
     */
    public ArrayList<PapyrusMark> getSyncMarks() {
        if (mSyncMarks == null) {
            this.loadSyncMarks();
        }
        return new ArrayList<PapyrusMark>(mSyncMarks);
    }

    public HashMap<String, PapyrusReadingStep> getSyncSteps() {
        if (mSyncSteps == null) {
            this.loadSyncSteps();
        }
        return new HashMap<String, PapyrusReadingStep>(mSyncSteps);
    }

    public String getTitle() {
        String title = mTitle;
        if (title == null) {
            StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);
            if (storeItem != null) {
                title = storeItem.getTitle();
            }
        }
        return title;
    }

    public String getType() {
        return mType;
    }

    /**
     * Despite the local variable's name, this returns the book's version string.
     */
    public String getVersion()
    {
        String format = null;
        PapyrusBook book = this.getBook();
        if (book != null) {
            format = book.getVersion();
        }
        return format;
    }

    public int getVersionOfSyncMarks() {
        return mVersionOfSyncMarks;
    }

    public int getVersionOfSyncSteps() {
        return mVersionOfSyncSteps;
    }

    public long getVolume() {
        return mVolume;
    }

    public boolean hasAudioTracks() {
        return mNumberOfAudioTracks > 0;
    }

    public boolean hasClipMarks() {
        return mNumberOfClipMarks > 0;
    }

    public boolean hasQuestionMarks() {
        return mNumberOfQuestionMarks > 0;
    }

    /**
     * Reading marks here means bookmarks, highlights and memos. Clip marks and question marks have
     * their own checks.
     */
    public boolean hasReadingMarks() {
        return mNumberOfBookmarks > 0 || mNumberOfHighlights > 0 || mNumberOfMemos > 0;
    }

    public boolean hasReadingTracks() {
        return mNumberOfReadingTracks > 0;
    }

    /**
     * Goes through getSeries, so a series held only by the store item also counts.
     */
    public boolean hasSeries() {
        ArrayList<String> series = getSeries();
        return series != null && series.size() > 0;
    }

    /**
     * The book's type must be non-null and equal to this item's type, so an item still typed
     * "invalid" only matches a book of that same type.
     */
    public boolean hasValidBook() {
        PapyrusBook book = this.getBook();
        return book.getType() != null && book.getType().equals(mType);
    }

    public boolean isBookLoaded() {
        PapyrusBook book = this.getBook();
        return book.isLoaded();
    }

    public boolean isNotReading() {
        return mNotReading;
    }

    public boolean isReadingDone() {
        return mReadingDone;
    }

    /**
     * Only the last reading date decides this; loadBook, updateStatus and
     * setRecentLocationForEpisode set it.
     */
    public boolean isUnread() {
        return mLastReadingDate == null;
    }

    public boolean isUnzippingFile() {
        return mUnzippingFile;
    }

    /**
     * On a successful reload it copies page count, volume and track counts from the book, and
     * derives the current page from the default episode's recent location. It also stamps the last
     * reading date with now and recounts marks. On failure nothing changes and false is returned.
     */
    public boolean loadBook() {
        PapyrusBook book = this.getBook();
        if (book.reloadWithSettings()) {
            mNumberOfPages = book.getNumberOfPages();
            mCurrentPage = book.getPageIndexForLocation(book.getRecentLocationForEpisode(null));
            mVolume = book.getVolume();
            mNumberOfReadingTracks = book.getNumberOfReadingTracks();
            mNumberOfAudioTracks = book.getNumberOfAudioTracks();
            mLastReadingDate = new Date();
            this.updateNumberOfMarks();
            return true;
        }
        return false;
    }

    /**
     * Each entry's "type" picks the mark class through createMarkForType. Common fields are read
     * first, then fields per subclass. The keys here must stay the same as the ones saveSyncMarks
     * writes.
     */
    public void loadSyncMarks() {
        HashMap dict = BKHashMap.getDictionaryWithContentsOfFile(this.getPathForSyncMarks());
        ArrayList array = BKHashMap.getSafeArrayForKey(dict, "marks");
        mSyncMarks = new ArrayList<PapyrusMark>(array.size());
        mVersionOfSyncMarks = BKHashMap.getNumberForKey(dict, "version", 0).intValue();
        for (Object obj: array) {
            HashMap d = (HashMap) obj;
            PapyrusMark mark = PapyrusBook.createMarkForType(BKHashMap.getStringForKey(d, "type"));
            mark.setLocation(BKHashMap.getNumberForKey(d, "location", 0).longValue());
            mark.setLength(BKHashMap.getNumberForKey(d, "length", 0).longValue());
            mark.setVolume(BKHashMap.getNumberForKey(d, "volume", 0).longValue());
            mark.setMarkedTime(BKHashMap.getDateForKey(d, "markedTime"));
            mark.setPreviewText(BKHashMap.getStringForKey(d, "previewText"));
            mark.setSource(BKHashMap.getStringForKey(d, "source"));
            // Colour and note text are read only for marks that are both reading marks and
            // highlights, exactly as they are written.
            if (mark instanceof PapyrusReadingMark && mark instanceof PapyrusHighlight)
            {
                PapyrusHighlight highlight = (PapyrusHighlight) mark;
                highlight.setColorIndex(BKHashMap.getNumberForKey(d, "color", 0).intValue());
                highlight.setNoteText(BKHashMap.getStringForKey(d, "noteText"));
            }
            if (mark instanceof PapyrusInputMark)
            {
                PapyrusInputMark inputMark = (PapyrusInputMark) mark;
                inputMark.setStatesDict(BKHashMap.getDictionaryForKey(d, "statesDict"));
                inputMark.setQuestion(BKHashMap.getStringForKey(d, "question"));
                inputMark.setRightAnswer(BKHashMap.getBoolForKey(d, "rightAnswer"));
                // Object and group marks are handled only inside the input-mark branch. The "id"
                // key is also used by section marks.
                if (mark instanceof PapyrusObjectMark) {
                    PapyrusObjectMark objectMark = (PapyrusObjectMark) mark;
                    objectMark.setIdentifier(BKHashMap.getStringForKey(d, "id"));
                }
                if (mark instanceof PapyrusGroupMark) {
                    PapyrusGroupMark groupMark = (PapyrusGroupMark) mark;
                    groupMark.setGroup(BKHashMap.getStringForKey(d, "group"));
                }
            }
            if (mark instanceof PapyrusSectionMark)
            {
                PapyrusSectionMark sectionMark = (PapyrusSectionMark) mark;
                sectionMark.setIdentifier(BKHashMap.getStringForKey(d, "id"));
            }
            mSyncMarks.add(mark);
        }
    }

    /**
     * Each key under "steps" becomes the step's identifier. Only location, length, position and
     * source are restored, because those are the only fields saveSyncSteps writes.
     */
    public void loadSyncSteps() {
        HashMap dict = BKHashMap.getDictionaryWithContentsOfFile(this.getPathForSyncSteps());
        HashMap d = BKHashMap.getSafeDictionaryForKey(dict, "steps");
        mSyncSteps = new HashMap<String, PapyrusReadingStep>(d.size());
        mVersionOfSyncSteps = BKHashMap.getNumberForKey(dict, "version", 0).intValue();
        for (String key: (Set<String>) d.keySet()) {
            HashMap dd = (HashMap) d.get(key);
            PapyrusReadingStep step = new PapyrusReadingStep(key);
            step.setLocation(BKHashMap.getNumberForKey(dd, "location", 0).longValue());
            step.setLength(BKHashMap.getNumberForKey(dd, "length", 0).longValue());
            step.setPosition(BKHashMap.getNumberForKey(dd, "position", 0).longValue());
            step.setSource(BKHashMap.getStringForKey(dd, "source"));
            mSyncSteps.put(key, step);
        }
    }

    /**
     * Forwards only to a book that already exists; it does not create one.
     */
    public void refreshPaths() {
        if (mBook != null) {
            mBook.refreshPaths();
        }
    }

    /**
     * Marks are made valid before clearing. The cached counters stay stale until updateMarks runs.
     * removeMark below follows the same pattern.
     */
    public void removeAllMarks() {
        PapyrusBook book = this.getBook();
        if (!book.isLoaded()) {
            book.ensureMarksValid();
        }
        book.removeAllMarks();
    }

    public void removeMark(PapyrusMark mark) {
        PapyrusBook book = this.getBook();
        if (!book.isLoaded()) {
            book.ensureMarksValid();
        }
        book.removeMark(mark);
    }

    /**
     * mSyncMarks must already be set through loadSyncMarks or setSyncMarks. Each mark becomes a
     * dictionary with common keys, plus subclass keys under the same type tests loadSyncMarks
     * uses. The file is written through BKHashMap, not the shared asynchronous writer that
     * saveData uses.
     */
    public void saveSyncMarks() {
        HashMap dict = new HashMap();
        ArrayList arr = new ArrayList(mSyncMarks.size());
        for (PapyrusMark mark: mSyncMarks) {
            HashMap d = new HashMap();
            d.put("type", mark.getType());
            d.put("location", mark.getLocation());
            d.put("length", mark.getLength());
            d.put("volume", mark.getVolume());
            d.put("markedTime", mark.getMarkedTime());
            d.put("previewText", mark.getPreviewText());
            d.put("source", mark.getSource());
            if (mark instanceof PapyrusReadingMark && mark instanceof PapyrusHighlight) {
                PapyrusHighlight highlight = (PapyrusHighlight) mark;
                d.put("color", highlight.getColorIndex());
                d.put("noteText", highlight.getNoteText());
            }
            if (mark instanceof PapyrusInputMark) {
                PapyrusInputMark inputMark = (PapyrusInputMark) mark;
                d.put("statesDict", inputMark.getStatesDict());
                d.put("question", inputMark.getQuestion());
                d.put("rightAnswer", inputMark.isRightAnswer());
                if (mark instanceof PapyrusObjectMark) {
                    d.put("id", ((PapyrusObjectMark) mark).getIdentifier());
                }
                if (mark instanceof PapyrusGroupMark) {
                    d.put("group", ((PapyrusGroupMark) mark).getGroup());
                }
            }
            if (mark instanceof PapyrusSectionMark) {
                d.put("id", ((PapyrusSectionMark) mark).getIdentifier());
            }
            arr.add(d);
        }
        dict.put("marks", arr);
        dict.put("version", mVersionOfSyncMarks);
        BKHashMap.writeDictionaryToFile(dict, this.getPathForSyncMarks());
    }

    /**
     * Steps are keyed by their identifier, so loadSyncSteps restores the same keys. mSyncSteps
     * must already be set.
     */
    public void saveSyncSteps() {
        HashMap dict = new HashMap();
        HashMap d = new HashMap(mSyncSteps.size());
        for (PapyrusReadingStep step: mSyncSteps.values()) {
            HashMap dd = new HashMap();
            dd.put("location", step.getLocation());
            dd.put("length", step.getLength());
            dd.put("position", step.getPosition());
            dd.put("source", step.getSource());
            d.put(step.getIdentifier(), dd);
        }
        dict.put("steps", d);
        dict.put("version", mVersionOfSyncSteps);
        String savePath = this.getPathForSyncSteps();
        BKHashMap.writeDictionaryToFile(dict, savePath);
    }

    public void setAuthor(String newValue)
    {
        mAuthor = newValue;
    }

    public void setCurrentPage(int newValue) {
        mCurrentPage = newValue;
    }

    public void setDownloadDate(Date newDate) {
        mDownloadDate = newDate;
    }

    public void setExpiredDate(Date newDate) {
        mExpiredDate = newDate;
    }

    public void setFileSize(long size) {
        mFileSize = size;
    }

    /**
     * Replaces the book's marks. The cached counters change only after updateMarks.
     */
    public void setMarks(ArrayList<PapyrusMark> marks)
    {
        PapyrusBook book = this.getBook();
        book.setMarks(marks);
    }

    public void setMarksAltered()
    {
        PapyrusBook book = this.getBook();
        book.setMarksAltered();
    }

    public void setNumberOfPages(int newValue)
    {
        mNumberOfPages = newValue;
    }

    public void setProduct(String newProduct) {
        mProduct = newProduct;
    }

    public void setPublicationDate(Date newDate) {
        mPublicationDate = newDate;
    }

    public void setPublisher(String newValue)
    {
        mPublisher = newValue;
    }

    public void setReadingSteps(HashMap<String, PapyrusReadingStep> readingSteps)
    {
        PapyrusBook book = this.getBook();
        book.setReadingSteps(readingSteps);
    }

    public void setReceivedSize(long receivedSize) {
        mReceivedSize = receivedSize;
    }

    /**
     * Stores the position in the book and records the volume and reading date here. It also flags
     * the item as being read. These item fields persist only at the next synchronize.
     */
    public void setRecentLocationForEpisode(long location, long volume, String episode, Date readingDate)
    {
        PapyrusBook book = this.getBook();
        book.setRecentLocationForEpisode(location, episode);
        mVolume = volume;
        mLastReadingDate = readingDate;
        mNotReading = false;
    }

    public void setReview(PapyrusReview newReview) {
        PapyrusBook book = this.getBook();
        book.setReview(newReview);
    }

    public void setSeries(ArrayList<String> newSeries)
    {
        mSeries = newSeries;
    }

    public void setShortTitle(String newValue)
    {
        mShortTitle = newValue;
    }

    /**
     * The given list is copied, so later changes by the caller do not affect the stored marks. The
     * file is written at once together with the version. The steps setter below does the same.
     */
    public void setSyncMarks(ArrayList<PapyrusMark> newSyncMarks, int version) {
        mSyncMarks = new ArrayList<PapyrusMark>(newSyncMarks);
        mVersionOfSyncMarks = version;
        this.saveSyncMarks();
    }

    public void setSyncStepsWithVersion(HashMap<String, PapyrusReadingStep> newSyncSteps, int version) {
        mSyncSteps = new HashMap<String, PapyrusReadingStep>(newSyncSteps);
        mVersionOfSyncSteps = version;
        this.saveSyncSteps();
    }

    public void setTitle(String newValue)
    {
        mTitle = newValue;
    }

    public void setType(String newValue)
    {
        mType = newValue;
    }

    public void setUnzippingFile(boolean unzippingFile) {
        mUnzippingFile = unzippingFile;
    }

    /**
     * Lets an existing book synchronize first, then writes the item dictionary. Without this call,
     * setter changes to item fields are never saved.
     */
    public void synchronize() {
        if (mBook != null) {
            mBook.synchronize();
        }
        this.saveData();
    }

    /**
     * Creates the book if needed only to unload it.
     */
    public void unloadBook() {
        PapyrusBook book = this.getBook();
        book.unload();
    }

    /**
     * Run this after adding, removing or replacing marks so the cached counters match the book's
     * list.
     */
    public void updateMarks() {
        PapyrusBook book = this.getBook();
        if (!book.isLoaded()) {
            book.ensureMarksValid();
        }
        this.updateNumberOfMarks();
    }

    /**
     * Does nothing unless the book is already loaded. Otherwise it refreshes the same fields as
     * loadBook. It can set readingDone but never clears it.
     */
    public void updateStatus() {
        PapyrusBook book = this.getBook();
        if (book.isLoaded()) {
            long location = book.getRecentLocationForEpisode(null);
            mNumberOfPages = book.getNumberOfPages();
            mCurrentPage = book.getPageIndexForLocation(location);
            mVolume = book.getVolume();
            mNumberOfReadingTracks = book.getNumberOfReadingTracks();
            mNumberOfAudioTracks = book.getNumberOfAudioTracks();
            mLastReadingDate = new Date();
            // Done means the recent location is exactly the last one. For example volume 1000 at
            // location 999 sets it, while 998 does not.
            if (location == mVolume - 1) {
                mReadingDone = true;
            }
            this.updateNumberOfMarks();
        }
    }

    /**
     * Copies the book's current storage size. It persists only at the next synchronize.
     */
    public void updateStorageSize() {
        PapyrusBook book = this.getBook();
        mStorageSize = book.getStorageSize();
    }
}
