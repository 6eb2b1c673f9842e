/*
 * Callback that receives a new width and height as integers.
 */
package app.touch;

public interface SizeListener {
    void onSizeChanged(int width, int height);
}
