/*
 * Mutable holder for a PDF417 result: text, an int array of points, an error correction level and
 * a compacted flag, set and read with no checks. The points array is stored and returned by
 * reference, so callers share one array.
 */
package app.barcode.pdf417;

public final class PdfDecodeResult {

    private int errorCorrection;
    private String text;
    private int[] points;
    private boolean compacted;

    public String getText() {
        return text;
    }

    public int[] getPoints() {
        return points;
    }

    public int getErrorCorrection() {
        return errorCorrection;
    }

    public boolean isCompacted() {
        return compacted;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCompacted(boolean compacted) {
        this.compacted = compacted;
    }

    public void setPoints(int[] points) {
        this.points = points;
    }

    public void setErrorCorrection(int errorCorrection) {
        this.errorCorrection = errorCorrection;
    }
}
