package app.barcode;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import java.util.List;

/**
 * What PatternRowDetector found: the matrix it searched (turned round when the first pass found
 * nothing) and, per barcode, the eight corner points of its start and stop patterns.
 */
public final class PatternDetectionResult {

  private final BitMatrix image;
  private final List<ResultPoint[]> patterns;

  public PatternDetectionResult(BitMatrix image, List<ResultPoint[]> patterns) {
    this.image = image;
    this.patterns = patterns;
  }

  public BitMatrix getImage() {
    return image;
  }

  public List<ResultPoint[]> getPatterns() {
    return patterns;
  }
}
