package net.jalsavo.papyrus.basekit;

/**
 * A 2D affine transform [a b 0; c d 0; tx ty 1], as a point (x, y) maps to
 * (a*x + c*y + tx, b*x + d*y + ty).
 */
public class AffineTransform {
    public float a;
    public float b;
    public float c;
    public float d;
    public float tx;
    public float ty;

    public AffineTransform(float a, float b, float c, float d, float tx, float ty) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.tx = tx;
        this.ty = ty;
    }

    public static AffineTransform identity() {
        return new AffineTransform(1, 0, 0, 1, 0, 0);
    }

    /**
     * Rotation by angle radians.
     */
    public static AffineTransform makeRotation(float angle) {
        float cos = (float)Math.cos(angle);
        float sin = (float)Math.sin(angle);
        return new AffineTransform(cos, sin, -sin, cos, 0, 0);
    }

    public static AffineTransform makeScale(float sx, float sy) {
        return new AffineTransform(sx, 0, 0, sy, 0, 0);
    }

    public static AffineTransform makeTranslation(float tx, float ty) {
        return new AffineTransform(1, 0, 0, 1, tx, ty);
    }

    /**
     * This transform followed by t: a point is mapped by this first, then by t.
     */
    public AffineTransform concat(AffineTransform t) {
        return new AffineTransform(a * t.a + b * t.c, a * t.b + b * t.d, c * t.a + d * t.c, c * t.b + d * t.d,
                tx * t.a + ty * t.c + t.tx, tx * t.b + ty * t.d + t.ty);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof AffineTransform) {
            AffineTransform t = (AffineTransform)object;
            return a == t.a && b == t.b && c == t.c && d == t.d && tx == t.tx && ty == t.ty;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(a) ^ Float.floatToIntBits(d) * 31 ^ Float.floatToIntBits(tx) * 131;
    }
}
