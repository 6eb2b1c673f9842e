/*
 * Runs the last step of a showcase search on the main thread. It takes the task from the given
 * result handler and passes the owner's display units for the task's range to the task's callback.
 */
package net.jalsavo.storebase;

//##################################################################################################

class MainThreadDelivery implements Runnable {

    final SearchResultHandler resultHandler;

    //==============================================================================================
    // Constructors
    //==============================================================================================

    MainThreadDelivery(SearchResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    //==============================================================================================
    // Public
    //==============================================================================================

    public void run() {
        ShowcaseObjectViewSearchTask task = resultHandler.task;

        // The callback gets what the owner now holds for the range, not the raw search result. So
        // it still gets a list when the search returned null.
        task.handler.run(task.owner.getDisplayUnitsAtRange(task.range));
    }
}

//##################################################################################################
