/*
 * Mutable float width and height pair; ceil, floor, round and swap each return a new Size and
 * leave this one unchanged.
 */
package net.jalsavo.papyrus.sbml;

public class Size implements Cloneable {
    public float width;
    public float height;

    public Size() {
        this.width = 0;
        this.height = 0;
    }

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public Size clone() {
        java.lang.Object object = null;
        try {
            object = super.clone();
        } catch (CloneNotSupportedException e) {}
        return (Size)object;
    }

    public Size ceil() {
        float width = (float)Math.ceil(this.width);
        float height = (float)Math.ceil(this.height);
        return new Size(width, height);
    }

    @Override
    public boolean equals(java.lang.Object object) {
        if (object instanceof Size) {
            Size size = (Size)object;
            return (size.width == this.width) && (size.height == this.height);
        }
        return super.equals(object);
    }

    public Size floor() {
        float width = (float)Math.floor(this.width);
        float height = (float)Math.floor(this.height);
        return new Size(width, height);
    }

    /**
     * Compares the width-to-height ratios of both sizes: both landscape (above 1), both portrait
     * (below 1) or both square counts as the same orientation. A zero height makes the ratio
     * infinite, or NaN when width is also zero, and NaN fails every test here, so the result is
     * false.
     */
    public boolean hasSameOrientation(Size size) {
        float rw = this.width / this.height;
        float rh = size.width / size.height;
        if ((rw > 1.0f) && (rh > 1.0f)) {
            return true;
        } else if ((rw < 1.0f) && (rh < 1.0f)) {
            return true;
        } else if ((rw == 1.0f) && (rh == 1.0f)) {
            return true;
        }
        return false;
    }

    public Size round() {
        // Math.round on a float rounds half up, so 2.5 becomes 3 and -2.5 becomes -2.
        float width = Math.round(this.width);
        float height = Math.round(this.height);
        return new Size(width, height);
    }

    public Size swap() {
        return new Size(this.height, this.width);
    }
}
