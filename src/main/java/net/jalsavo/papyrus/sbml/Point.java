/*
 * Mutable 2D point, compared by exact float coordinates.
 */
package net.jalsavo.papyrus.sbml;

public class Point implements Cloneable {
    public float x;
    public float y;

    public Point() {
        this.x = 0;
        this.y = 0;
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point clone() {
        java.lang.Object object = null;
        try {
            // Point implements Cloneable, so super.clone does not throw here, and copying two
            // floats makes a full copy.
            object = super.clone();
        } catch (CloneNotSupportedException e) {}
        return (Point)object;
    }

    @Override
    public boolean equals(java.lang.Object object) {
        if (object instanceof Point) {
            Point point = (Point)object;
            return (point.x == this.x) && (point.y == this.y);
        }
        // A non-Point can't be this object, so the identity check of Object.equals gives false.
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        // Hashes the bit patterns of the floats, so points with equal coordinate bits hash alike.
        return Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y);
    }

    @Override
    public String toString() {
        return String.format("{ %f, %f }", this.x, this.y);
    }
}
