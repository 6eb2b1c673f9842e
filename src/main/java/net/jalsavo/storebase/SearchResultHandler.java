/*
 * Receives the raw result of a showcase search and stores it in the owning view under the task's
 * category and range. It then schedules MainThreadDelivery so that the task's callback runs on the
 * main thread.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;

//##################################################################################################

class SearchResultHandler implements RunBlock {

    /**
     * Supplies the owner, category and range for storing the result, and the callback reached
     * later.
     */
    final ShowcaseObjectViewSearchTask task;

    //==============================================================================================
    // Constructors
    //==============================================================================================

    SearchResultHandler(ShowcaseObjectViewSearchTask task) {
        this.task = task;
    }

    //==============================================================================================
    // Public
    //==============================================================================================

    public void run(Object uncastedResult) {
        // The result must be an ArrayList or null; any other type throws ClassCastException here.
        ArrayList result = (ArrayList) uncastedResult;

        if (result != null) {
            task.owner.updateWithData(result, task.category, task.range);
        }

        // Posted whether or not the result was null, so the caller's callback runs in both cases.
        BaseKit.performBlockOnMainThread(new MainThreadDelivery(this));
    }
}

//##################################################################################################
