/*
 * Callback with one method, onScroll, handed a link's LinkBounds.
 */
package app.listener;

import app.pdf.link.LinkBounds;

public interface ScrollListener {
    void onScroll(LinkBounds link);
}
