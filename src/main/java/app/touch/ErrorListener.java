/*
 * Callback for an error, given an integer code and the throwable; TouchDispatcher passes a page
 * number as the code.
 */
package app.touch;

public interface ErrorListener {
    void onError(int viewType, Throwable throwable);
}
