/*
 * Callback that receives a page number from TouchDispatcher.dispatchIndex.
 */
package app.touch;

public interface IndexListener {
    void onIndex(int page);
}
