/*
 * Searches a book's text on a background thread and reports each match, then completion, to a
 * delegate on the main thread. searchText rejects a new search while one is running; mSearching is
 * cleared only by the completion block on the main thread. Cancellation sets the volatile
 * mCanceling flag, which the background loop and the main-thread match blocks both check.
 * setDelegate must be called before searchText, which calls the delegate without a null check.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;

public class PapyrusContentsSearcher {
	
    public interface Delegate {
		void contentsSearcherDidStartSearching(PapyrusContentsSearcher searcher);
		void contentsSearcherDidFinishSearching(PapyrusContentsSearcher searcher, boolean canceled);
		void contentsSearcherDidFindTextAtRange(PapyrusContentsSearcher searcher, Range range);
	}
	
	private PapyrusBook mBook;
	private Delegate mDelegate;
	private boolean mSearching;
	/**
	 * Volatile because it is written on the caller's thread and read on the background thread.
	 */
	private volatile boolean mCanceling;
	
	public PapyrusContentsSearcher(PapyrusBook book) {
		mBook = book;
	}

	/**
	 * Has no effect when no search is running. Matches already posted but not yet delivered are
	 * dropped, since their blocks recheck this flag.
	 */
	public void cancelSeaching() {
		if (isSearching()) {
			mCanceling = true;
		}
	}

	public boolean isSearching() {
		return mSearching;
	}
	
	/**
	 * Returns false without starting anything if a search is already in progress.
	 */
	public boolean searchText(final String text) {
		if (isSearching()) {
			return false;
		}
		
		mSearching = true;
		mCanceling = false;
		mDelegate.contentsSearcherDidStartSearching(this);
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				searchTextInBackground(text);
			}
		};
		BaseKit.performBlockInBackground(r);
		
		return true;
	}
	
	/**
	 * Each search resumes just past the end of the previous match, so matches never overlap.
	 * Example: "aa" in "aaaa" is found at 0 and 2. The loop stops at the book's volume, when
	 * searchText returns -1, or when cancellation is requested.
	 */
	protected void searchTextInBackground(final String text) {
    	long offset = 0;
    	
    	while (offset < mBook.getVolume()) {
    		if (mCanceling) break;
    		long location = mBook.searchText(text, offset);
    		if (location == -1L) break;
    		
    		final long _location = location;
    		
    		PapyrusContentsSearcher searcher = this;
    		BaseKit.performBlockOnMainThread(new Runnable() {
				@Override
				public void run() {
		    		if (!mCanceling) {
		        		Range range = new Range(_location, text.length());
		    			mDelegate.contentsSearcherDidFindTextAtRange(searcher, range);
		    		}
				}
    		});

    		offset = _location + text.length();
    	}
    	
		// Finish searching
		final PapyrusContentsSearcher searcher = this;
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				// isSearching stays true until this main-thread block runs. The delegate is told
				// whether the search ended through cancellation.
				mSearching = false;
				if (mDelegate != null) {
					mDelegate.contentsSearcherDidFinishSearching(searcher, mCanceling);
				}
			}
		});
	}

	public Delegate getDelegate() {
		return mDelegate;
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}
}
