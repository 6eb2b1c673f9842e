/*
 * Encodes a string as a PDF417 symbol and returns it as a ZXing BitMatrix. encode checks the
 * format and applies hints to the encoder settings, the margin and the error correction level.
 * encodeMatrix then builds the codewords, chooses an orientation that matches the requested shape,
 * and picks the largest whole-number scale that fits. renderMatrix copies the modules into a
 * BitMatrix with the margin on every side.
 */
package app.barcode.pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.pdf417.encoder.PDF417;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

import java.nio.charset.Charset;
import java.util.Map;

public final class PdfBarcodeWriter implements Writer {

    /**
     * Error correction level passed to generateBarcodeLogic when no ERROR_CORRECTION hint is
     * given.
     */
    private static final int DEFAULT_ERROR_CORRECTION = 2;

    /**
     * Number of blank cells added on each side of the output when no MARGIN hint is given.
     */
    private static final int DEFAULT_MARGIN = 30;

    @Override
    public com.google.zxing.common.BitMatrix encode(String contents, BarcodeFormat format, int width, int height)
            throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public com.google.zxing.common.BitMatrix encode(String contents,
                                                    BarcodeFormat format,
                                                    int width,
                                                    int height,
                                                    Map<EncodeHintType,?> hints) throws WriterException {
        PDF417 encoder = new PDF417();
        int margin = DEFAULT_MARGIN;
        int errorCorrection = DEFAULT_ERROR_CORRECTION;

        // The check runs after the encoder is created, and a wrong format raises
        // IllegalArgumentException rather than WriterException.
        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }

        // Hint values are read through toString, so a Boolean or the string "true", or an Integer
        // or "12", both work. An unparsable number throws NumberFormatException, and an unknown
        // compaction name makes Compaction.valueOf throw IllegalArgumentException.
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                encoder.setCompact(Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
            }

            if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                encoder.setCompaction(com.google.zxing.pdf417.encoder.Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
            }

            if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                // The DIMENSIONS hint must be a Dimensions object; any other type fails the cast
                // with ClassCastException.
                com.google.zxing.pdf417.encoder.Dimensions dimensions = (com.google.zxing.pdf417.encoder.Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
                encoder.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
            }

            if (hints.containsKey(EncodeHintType.MARGIN)) {
                margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }

            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                errorCorrection = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }

            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                encoder.setEncoding(Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()));
            }
        }

        return encodeMatrix(encoder, contents, errorCorrection, width, height, margin);
    }

    private static com.google.zxing.common.BitMatrix encodeMatrix(PDF417 encoder,
                                                                   String contents,
                                                                   int errorCorrection,
                                                                   int width,
                                                                   int height,
                                                                   int margin) throws WriterException {


        // This must run before getBarcodeMatrix, which reads the matrix produced by this step.
        encoder.generateBarcodeLogic(contents, errorCorrection);

        // Each row is stretched 4 cells tall at scale 1. This virtual matrix is used to pick the
        // orientation and the scale.
        byte[][] virtual = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);

        boolean rotated = false;

        // Rotates when the requested shape and the symbol's shape disagree. Example: 300x100
        // requested and a 200-column by 60-row symbol gives false on both sides, so there is no
        // rotation.
        if ((height > width) != (virtual[0].length < virtual.length)) {
            virtual = rotate(virtual);
            rotated = true;
        }

        // Integer division gives how many whole copies fit on each axis. Example: 600x300
        // requested and 200 by 60 gives 3 and 5, so the ratio is 3.
        int aspectRatioX = width / virtual[0].length;
        int aspectRatioY = height / virtual.length;

        int ratio = Math.min(aspectRatioX, aspectRatioY);
        // A ratio of 0 or 1 renders the scale-1 matrix, even when it is larger than the requested
        // size.
        if (ratio > 1) {

            // The matrix is rebuilt from the encoder with a 1:4 width-to-height ratio, for example
            // 3 and 12, so any rotation chosen above has to be applied again.
            byte[][] matrix = encoder.getBarcodeMatrix().getScaledMatrix(ratio, ratio << 2);
            if (rotated) {
                matrix = rotate(matrix);
            }
            return renderMatrix(matrix, margin);
        }

        return renderMatrix(virtual, margin);
    }

    /**
     * Turns a rows-by-columns matrix into columns-by-rows, clockwise: cell (r, c) moves to (c,
     * rows-1-r), so the top row becomes the right column. The matrix must be non-empty and
     * rectangular.
     */
    private static byte[][] rotate(byte[][] matrix) {
        int cols = matrix[0].length;
        int rows = matrix.length;
        byte[][] rotated = new byte[cols][rows];
        for (int row = 0; row < matrix.length; row++) {
            int newColumn = matrix.length - row - 1;
            for (int col = 0; col < matrix[0].length; col++) {
                rotated[col][newColumn] = matrix[row][col];
            }
        }
        return rotated;
    }

    /**
     * The output is the matrix plus twice the margin on each axis. Only cells equal to 1 are set.
     */
    private static com.google.zxing.common.BitMatrix renderMatrix(byte[][] matrix, int margin) {
        int width = matrix[0].length + (margin * 2);
        int height = matrix.length + (margin * 2);

        com.google.zxing.common.BitMatrix output = new com.google.zxing.common.BitMatrix(width, height);

        output.clear();
        // Rows are written from the bottom up, so the image is flipped vertically. Example: margin
        // 30 and 10 rows give height 70, row 0 lands at y 39 and row 9 at y 30.
        for (int row = 0, y = output.getHeight() - margin - 1; row < matrix.length; row++, y--) {
            byte[] row2 = matrix[row];
            for (int col = 0; col < matrix[0].length; col++) {
                if (row2[col] == 1) {
                    output.set(col + margin, y);
                }
            }
        }
        return output;
    }

}
