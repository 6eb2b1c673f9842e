/*
 * Axis-aligned rectangle in float coordinates, stored as an origin plus a width and height in
 * public mutable fields. The geometry methods read these fields and return new Rect, Point or Size
 * objects, so only the constructors or direct field writes change a rect. Edges are derived as x +
 * width and y + height, and the rounding, intersection and union methods work on those edges
 * rather than on width and height directly.
 */
package net.jalsavo.papyrus.sbml;

public class Rect implements Cloneable {
    public float x, y;
    public float width, height;

    public Rect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect(Rect rect) {
        this.x = rect.x;
        this.y = rect.y;
        this.width = rect.width;
        this.height = rect.height;
    }

    public Rect(float x, float y, Size size) {
        this.x = x;
        this.y = y;
        this.width = size.width;
        this.height = size.height;
    }

    public Rect(Point origin, Size size) {
        this.x = origin.x;
        this.y = origin.y;
        this.width = size.width;
        this.height = size.height;
    }

    /**
     * x and y keep Java's default of 0, so the rect starts at the origin.
     */
    public Rect(Size size) {
        this.width = size.width;
        this.height = size.height;
    }

    public Rect clone() {
        java.lang.Object object = null;
        try {
            object = super.clone();
        } catch (CloneNotSupportedException e) {}
        return (Rect)object;
    }

    /**
     * Each edge is rounded up separately, and width is the distance between the rounded edges, not
     * ceil(width); e.g. x 1.2 and width 2.5 give x 2 and right edge ceil(3.7) = 4, so width 2.
     */
    public Rect ceil() {
        float x = (float)Math.ceil(this.x);
        float y = (float)Math.ceil(this.y);
        float width = (float)Math.ceil(this.x + this.width) - x;
        float height = (float)Math.ceil(this.y + this.height) - y;
        return new Rect(x, y, width, height);
    }

    /**
     * The comparisons are strict, so a point lying on any edge counts as outside.
     */
    public boolean contains(Point point) {
        return this.x < point.x && (this.x + this.width) > point.x &&
               this.y < point.y && (this.y + this.height) > point.y;
    }

    @Override
    public boolean equals(java.lang.Object object) {
        if (object == this) {
            return true;
        } else if (object instanceof Rect) {
            Rect rect = (Rect)object;
            // Exact float comparison: a NaN field makes two rects unequal, while 0.0 and -0.0
            // compare equal.
            return (rect.x == this.x) && (rect.y == this.y) && (rect.width == this.width) && (rect.height == this.height);
        }
        return super.equals(object);
    }

    public Rect floor() {
        float x = (float)Math.floor(this.x);
        float y = (float)Math.floor(this.y);
        float width = (float)Math.floor(this.x + this.width) - x;
        float height = (float)Math.floor(this.y + this.height) - y;
        return new Rect(x, y, width, height);
    }

    public Point getCenter() {
        return new Point(this.x + this.width / 2.0f, this.y + this.height / 2.0f);
    }

    public float getMaxX() {
        return this.x + this.width;
    }

    public float getMidX() {
        return this.x + this.width / 2.0f;
    }

    public float getMaxY() {
        return this.y + this.height;
    }

    public float getMidY() {
        return this.y + this.height / 2.0f;
    }

    public float getMinX() {
        return this.x;
    }

    public float getMinY() {
        return this.y;
    }

    /**
     * Moves each edge inward by the given amount, so width shrinks by twice x; e.g. (0, 0, 10, 6)
     * inset by (1, 2) gives (1, 2, 8, 2), and negative values grow the rect.
     */
    public Rect inset(float x, float y) {
        return new Rect(this.x + x, this.y + y, this.width - x * 2.0f, this.height - y * 2.0f);
    }

    /**
     * When the rects do not overlap, width or height comes out negative rather than zero; e.g. (0,
     * 0, 2, 2) with (5, 0, 1, 1) gives x 5 and width 2 - 5 = -3.
     */
    public Rect intersection(Rect rect) {
        float x0 = Math.max(this.x, rect.x);
        float y0 = Math.max(this.y, rect.y);
        float w0 = Math.min(this.getMaxX(), rect.getMaxX()) - x0;
        float h0 = Math.min(this.getMaxY(), rect.getMaxY()) - y0;
        return new Rect(x0, y0, w0, h0);
    }

    /**
     * Because the comparisons are strict, rects that only share an edge do not intersect.
     */
    public boolean intersects(Rect rect) {
        return (this.x < (rect.x + rect.width)) && (rect.x < (this.x + this.width)) &&
               (this.y < (rect.y + rect.height)) && (rect.y < (this.y + this.height));
    }

    public Rect offset(float x, float y) {
        return new Rect(this.x + x, this.y + y, this.width, this.height);
    }

    public Point origin() {
        return new Point(this.x, this.y);
    }

    /**
     * Math.round on a float rounds half up and returns an int, which is widened back to float. The
     * edges are rounded first, so x 1.5 and width 2.3 give x 2 and right edge round(3.8) = 4, so
     * width 2.
     */
    public Rect round() {
        float x = Math.round(this.x);
        float y = Math.round(this.y);
        float width = Math.round(this.x + this.width) - x;
        float height = Math.round(this.y + this.height) - y;
        return new Rect(x, y, width, height);
    }

    public Size size() {
        return new Size(this.width, this.height);
    }

    @Override
    public String toString() {
        return String.format("{ %f, %f, %f, %f }", this.x, this.y, this.width, this.height);
    }

    public Rect union(Rect rect) {
        float x0 = Math.min(this.x, rect.x);
        float y0 = Math.min(this.y, rect.y);
        float w0 = Math.max(this.getMaxX(), rect.getMaxX()) - x0;
        float h0 = Math.max(this.getMaxY(), rect.getMaxY()) - y0;
        return new Rect(x0, y0, w0, h0);
    }
}
