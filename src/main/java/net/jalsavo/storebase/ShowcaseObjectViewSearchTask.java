/*
 * Holds one paged search request for a ShowcaseObjectView and, when run, starts it with the
 * owner's current keyword and sort rule. The result passes through SearchResultHandler, which
 * stores it in the owner, then through MainThreadDelivery, which hands the range's units to
 * handler on the main thread.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;

//##################################################################################################

class ShowcaseObjectViewSearchTask implements Runnable {

    final ShowcaseObjectView owner;
    final Range range;
    final String category;
    final RunBlock handler;

    //==============================================================================================
    // Constructors
    //==============================================================================================

    ShowcaseObjectViewSearchTask(ShowcaseObjectView _owner, Range _range, String _category, RunBlock _handler) {
        owner = _owner;
        range = _range;
        category = _category;
        handler = _handler;
    }

    //==============================================================================================
    // Public
    //==============================================================================================

    public void run() {
        // Keyword and sort rule are read when the task runs, not when it is built, so changes made
        // in between apply to this search.
        owner.searchDataWithHandler(owner.mKeywordToSearch, range, owner.mSortRule, new SearchResultHandler(this));
    }
}

//##################################################################################################
