/*
 * Searches a PapyrusBook for a string on a background thread and reports to a delegate on the main
 * thread. searchText reports the start at once from the calling thread. Each match found and the
 * final finish (with a canceled flag) are posted to the main thread. Only one search runs at a
 * time: mSearching is set when a search starts and cleared only by the posted finish block.
 * cancelSearching sets a volatile flag that the loop checks on every pass.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.ThreadUtils;

public class PapyrusTextSearcher {
    public interface Delegate {
        public void textSearcherDidStartSearching(PapyrusTextSearcher searcher);
        public void textSearcherDidFinishSearching(PapyrusTextSearcher searcher, boolean canceled);
        public void textSearcherDidFindTextAtRange(PapyrusTextSearcher searcher, Range range);
    }

    protected PapyrusBook mBook;
    private Delegate mDelegate;
    protected boolean mSearching;
    /**
     * Volatile because it is written by the caller's thread and read by the background loop.
     */
    protected volatile boolean mCanceling;

    public PapyrusTextSearcher(PapyrusBook book) {
        mBook = book;
    }

    private void searchTextInBackground(final String text) {
        // The next search starts right after the end of the previous match, so overlapping matches
        // are skipped. For example, "aa" in "aaaa" is found at 0 and 2 only.
        // An empty text has no match, as searchKeywordInBook starts no search for it.
        final long step = text.length();
        long res;

        // each search resumes right after the previous match
        for (long offset = 0; step > 0 && offset < mBook.getVolume() && !mCanceling; offset = res + step) {
            res = mBook.searchText(text, offset);
            // A result of -1 from the book ends the search as having no further matches.
            if (res == -1)
                break;

            final Range range = new Range(res, text.length());
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override public void run() {
                    // A match posted before cancelSearching but run after it is dropped, so no
                    // matches are reported once cancelling has begun.
                    if (!mCanceling && mDelegate != null) {
                        mDelegate.textSearcherDidFindTextAtRange(PapyrusTextSearcher.this, range);
                    }
                }
            });

            // Pauses 50 ms after each match before the next book search.
            ThreadUtils.sleep(50);
        }

        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override public void run() {
                // mSearching is cleared on the main thread, just before the finish callback. A
                // searchText call made after the loop ends but before this block runs still
                // returns false.
                mSearching = false;
                if (mDelegate != null) {
                    mDelegate.textSearcherDidFinishSearching(PapyrusTextSearcher.this, mCanceling);
                }
            }
        });
    }

    /**
     * Only sets the flag; the search stops at the next loop check, and the delegate still gets the
     * finish callback with canceled true.
     */
    public void cancelSearching() {
        if (isSearching()) {
            mCanceling = true;
        }
    }

    public boolean isSearching() {
        return mSearching;
    }

    /**
     * Returns false without starting anything while a search is in progress. The start callback
     * runs on the calling thread before the background work is scheduled.
     */
    public boolean searchText(final String text) {
        if (isSearching())
            return false;

        mSearching = true;
        mCanceling = false;

        if (mDelegate != null) {
            mDelegate.textSearcherDidStartSearching(this);
        }

        BaseKit.performBlockInBackground(new Runnable() {
            @Override public void run() {
                searchTextInBackground(text);
            }
        });

        return true;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
}
