/*
 * Callback that receives a page number and a float progress value for that page.
 */
package app.touch;

public interface ProgressListener {
    void onProgress(int page, float progress);
}
