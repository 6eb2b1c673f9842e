/*
 * Mutable holder of four side insets, compared and hashed by exact float values.
 */
package net.jalsavo.papyrus.sbml;

/**
 * Insets of the four sides of a box, in the CSS order top, right, bottom, left.
 */
public class Side implements Cloneable {
    public float top;
    public float right;
    public float bottom;
    public float left;

    public Side() {
    }

    public Side(float top, float right, float bottom, float left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    public Side clone() {
        java.lang.Object object = null;
        // Side implements Cloneable, so super.clone does not throw, and the copy of four floats is
        // complete.
        try {
            object = super.clone();
        } catch (CloneNotSupportedException e) {}
        return (Side)object;
    }

    @Override
    public boolean equals(java.lang.Object object) {
        if (object instanceof Side) {
            Side side = (Side)object;
            return (side.top == this.top) && (side.right == this.right) &&
                   (side.bottom == this.bottom) && (side.left == this.left);
        }
        // A non-Side can't be this object, so Object.equals gives false.
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        // Multiplication binds before XOR, so right, bottom and left are weighted by 7, 31 and
        // 127. The same value on different sides then hashes differently: insets (1, 0, 0, 0) and
        // (0, 0, 0, 1) give 0x3F800000 and 127 times that.
        return Float.floatToIntBits(top) ^ Float.floatToIntBits(right) * 7 ^
               Float.floatToIntBits(bottom) * 31 ^ Float.floatToIntBits(left) * 127;
    }
}
