/*
 * Geometry, visibility, alpha and transform accessors that a view exposes through the Rect, Point
 * and Size types, together with sizing, release and back-press hooks.
 */
package net.jalsavo.papyrus.basekit;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public interface BKViewBase {
	public Rect getBounds();
	public void setBounds(Rect bounds);
	public Rect getFrame();
	public void setFrame(Rect frame);
	public Point getCenter();
	public void setCenter(Point center);
	public Point getOrigin();
	public void setOrigin(Point origin);
	public boolean isHidden();
	public void setHidden(boolean hidden);
	public float getAlpha();
	public void setAlpha(float alpha);
	public AffineTransform getTransform();
	public void setTransform(AffineTransform transform);
	public void sizeToFit();
	public Size getSizeThatFits();
	public void release();
	public boolean handleBackPressed();
}
