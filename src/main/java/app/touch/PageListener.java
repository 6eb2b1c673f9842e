/*
 * Callback with one method, onPage, handed an int page type.
 */
package app.touch;

public interface PageListener {
    void onPage(int pageType);
}
