/*
 * Read-only view of a scroll view's state (offset, size, zoom, deceleration, and reaching the
 * edges or a page), passed to scroll delegate callbacks.
 */
package net.jalsavo.papyrus.basekit;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Size;

public interface BKScrollViewBase extends BKViewBase {
  Point getContentOffset();
  Size getContentSize();
  float getZoomScale();
  int getScrollX();
  int getScrollY();
  boolean isDecelerating();
  boolean reachesToBottom();
  boolean reachesToPage();
  boolean reachesToTop();
  boolean isPagingEnabled();
}
