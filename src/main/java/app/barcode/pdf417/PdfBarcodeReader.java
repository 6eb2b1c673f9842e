/*
 * Decodes PDF417 barcodes from a binarized image with ZXing. PatternRowDetector finds candidate
 * barcodes, each as an array of ResultPoints, and each candidate goes through
 * PDF417ScanningDecoder with codeword width bounds taken from the spacing of those points. The
 * single and multiple entry points share decodeAll and differ only in whether the detector is
 * asked for several barcodes. Single decoding keeps the first result and turns an empty list into
 * NotFoundException. Multiple decoding turns format and checksum failures into NotFoundException.
 * The class has no fields, so reset has nothing to clear.
 */
package app.barcode.pdf417;

import com.google.zxing.DecodeHintType;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.multi.MultipleBarcodeReader;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import app.barcode.PatternDetectionResult;
import app.barcode.PatternRowDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PdfBarcodeReader implements Reader, MultipleBarcodeReader {
    @Override
    public Result decode(com.google.zxing.BinaryBitmap bitmap) throws NotFoundException, FormatException, ChecksumException {
        return decode(bitmap, null);
    }

    @Override
    public Result decode(com.google.zxing.BinaryBitmap bitmap, Map<DecodeHintType,?> hints)
            throws NotFoundException, FormatException, ChecksumException {
        // Asks the detector for one barcode only (multiple is false) and keeps element 0; a null
        // or empty array falls through to the NotFoundException below.
        Result[] result = decodeAll(bitmap, hints, false);
        if (result != null && result.length != 0 && result[0] != null) {
            return result[0];
        }
        throw NotFoundException.getNotFoundInstance();
    }

    @Override
    public Result[] decodeMultiple(com.google.zxing.BinaryBitmap image) throws NotFoundException {
        return decodeMultiple(image, null);
    }

    @Override
    public Result[] decodeMultiple(com.google.zxing.BinaryBitmap image, Map<DecodeHintType,?> hints) throws NotFoundException {
        // The multiple-reader signature declares only NotFoundException, so a format or checksum
        // failure in any one candidate is reported as not found and the results of the other
        // candidates are lost.
        try {
            return decodeAll(image, hints, true);
        } catch (FormatException | ChecksumException ignored) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    @Override
    public void reset() {
    }

    /**
     * Candidates are decoded in the detector's order, and the first one that throws ends the loop,
     * so either every candidate decodes or no array is returned.
     */
    private static Result[] decodeAll(com.google.zxing.BinaryBitmap image, Map<DecodeHintType,?> hints, boolean multiple)
            throws NotFoundException, FormatException, ChecksumException {

        List<Result> resultList = new ArrayList<>();
        PatternDetectionResult detectorResult = PatternRowDetector.detect(image, hints, multiple);

        for (ResultPoint[] points : detectorResult.getPatterns()) {
            // Points 4 to 7 are passed to the decoder as the image bounds, while the width limits
            // come from horizontal distances between pairs of points.
            DecoderResult decoderResult = PDF417ScanningDecoder.decode(
                    detectorResult.getImage(), points[4], points[5], points[6], points[7],
                    minCodewordWidth(points), maxCodewordWidth(points)
            );
            Result result = new Result(
                    decoderResult.getText(),
                    decoderResult.getRawBytes(),
                    points,
                    com.google.zxing.BarcodeFormat.PDF_417
            );
            result.putMetadata(
                    ResultMetadataType.ERROR_CORRECTION_LEVEL,
                    decoderResult.getECLevel()
            );
            // the decoder hands its PDF417ResultMetadata on as is
            Object extra = decoderResult.getOther();
            // The PDF417 extra metadata key is added only when the decoder supplied a value, so a
            // result without one has no entry rather than a null entry.
            if (extra != null) {
                result.putMetadata(
                        ResultMetadataType.PDF417_EXTRA_METADATA, extra
                );
            }
            resultList.add(result);
        }

        return resultList.toArray(new Result[resultList.size()]);
    }

    /**
     * Takes the largest of four horizontal distances, scaling the pairs (6,2) and (7,3) by 17/18
     * with integer math, multiplying before dividing. A pair with a null point counts as 0.
     * Example: distances 34, 36, 40 and 18 give 34, 612/18 = 34, 40 and 306/18 = 17, so the result
     * is 40.
     */
    private static int maxCodewordWidth(ResultPoint[] p) {
            return Math.max(
                    Math.max(codewordDistance(p[0], p[4]), codewordDistance(p[6], p[2]) * 17 / 18),
                    Math.max(codewordDistance(p[1], p[5]), codewordDistance(p[7], p[3]) * 17 / 18));
        }

    /**
     * Takes the smallest of the same four distances with the same 17/18 scaling; a pair with a
     * null point yields Integer.MAX_VALUE from minCodewordDistance. With the example distances 34,
     * 36, 40 and 18, the result is 17.
     */
    private static int minCodewordWidth(ResultPoint[] p) {
        return Math.min(
                Math.min(
                        minCodewordDistance(p[0], p[4]), minCodewordDistance(p[6], p[2]) * 17 / 18),
                Math.min(
                        minCodewordDistance(p[1], p[5]), minCodewordDistance(p[7], p[3]) * 17 / 18));
    }

    /**
     * Uses only the x difference, truncated to int, so points at different heights still measure
     * just their horizontal gap.
     */
    private static int minCodewordDistance(ResultPoint pointA, ResultPoint pointB) {
        return pointA == null || pointB == null ? Integer.MAX_VALUE : (int) Math.abs(pointA.getX() - pointB.getX());
    }

    private static int codewordDistance(ResultPoint a, ResultPoint b) {
            return a == null || b == null ? 0 : (int) Math.abs(a.getX() - b.getX());
    }
}
