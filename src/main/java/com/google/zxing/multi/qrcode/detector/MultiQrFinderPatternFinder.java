package com.google.zxing.multi.qrcode.detector;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.detector.FinderPattern;
import com.google.zxing.qrcode.detector.FinderPatternFinder;
import com.google.zxing.qrcode.detector.FinderPatternInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Finds the finder pattern triples of one or more QR Codes in an image.
 * </p>
 */
final class MultiQrFinderPatternFinder extends FinderPatternFinder {
  
  /**
   * Shared zero-length result, returned when no triple is left after the checks.
   */
  private static final FinderPatternInfo[] EMPTY_RESULT_ARRAY = new FinderPatternInfo[0];

  /**
   * Absolute module-size gap, in pixels. A pair is rejected only when both this and the relative
   * gap DIFF_MODSIZE_CUTOFF_PERCENT are exceeded.
   */
  private static final float DIFF_MODSIZE_CUTOFF = 0.5f;
  private static final float DIFF_MODSIZE_CUTOFF_PERCENT = 0.05f;
  /**
   * MIN_MODULE_COUNT_PER_EDGE and MAX_MODULE_COUNT_PER_EDGE bound the estimated module count along
   * a code side. A triple whose (dA + dB) / (2 * module size) falls outside 9..180 is skipped.
   */
  private static final float MIN_MODULE_COUNT_PER_EDGE =  9f;
  private static final float MAX_MODULE_COUNT_PER_EDGE =  180f;

  MultiQrFinderPatternFinder(BitMatrix image) {
    super(image);
  }

  MultiQrFinderPatternFinder(BitMatrix image, ResultPointCallback resultPointCallback) {
    super(image, resultPointCallback);
  }

  /**
   * Returns every triple of possible centers that passes the module-size, side-length and
   * right-angle tests. Throws NotFoundException when there are fewer than three centers or when no
   * triple passes. With exactly three centers they are returned unchecked.
   */
  private FinderPattern[][] selectMultipleBestPatterns() throws NotFoundException {
    List<FinderPattern> centers = getPossibleCenters();
    int size = centers.size();

    if (size < 3) {
      // Couldn't find enough finder patterns
      throw NotFoundException.getNotFoundInstance();
    }

    if (size == 3) {
      return new FinderPattern[][] { new FinderPattern[] { centers.get(0), centers.get(1), centers.get(2) } };
    }

    // Sort by estimated module size to speed up the upcoming checks
    Collections.sort(centers, new ModuleSizeComparator());

    /*
     * Now lets start: build a list of tuples of three finder locations that
     *  - feature similar module sizes
     *  - are placed in a distance so the estimated module count is within the QR specification
     *  - have similar distance between upper left/right and left top/bottom finder patterns
     *  - form a triangle with 90° angle (checked by comparing top right/bottom left distance
     *    with pythagoras)
     *
     * Note: we allow each point to be used for more than one code region: this might seem
     * counterintuitive at first, but the performance penalty is not that big. At this point,
     * we cannot make a good quality decision whether the three finders actually represent
     * a QR code, or are just by chance layouted so it looks like there might be a QR code there.
     * So, if the layout seems right, lets have the decoder try to decode.
     */
    
    List<FinderPattern[]> results = new ArrayList<FinderPattern[]>(); // holder for the results

    // The bounds leave room for i2 and i3, so each unordered triple is visited once with i1 < i2 <
    // i3.
    for (int i1 = 0; i1 < (size - 2); i1++) {

      FinderPattern p1 = centers.get(i1);
      if (p1 == null) {
        continue;
      }

      for (int i2 = i1 + 1; i2 < (size - 1); i2++) {

        FinderPattern p2 = centers.get(i2);
        if (p2 == null) {
          continue;
        }

        // Compare the expected module sizes; if they are really off, skip
        float vModSize12 = (p1.getEstimatedModuleSize() - p2.getEstimatedModuleSize()) /
            Math.min(p1.getEstimatedModuleSize(), p2.getEstimatedModuleSize());
        float vModSize12A = Math.abs(p1.getEstimatedModuleSize() - p2.getEstimatedModuleSize());
        // Centers are sorted largest first, so p1 >= p2 and the relative gap is never negative.
        // Example: sizes 4.0 and 3.0 give a gap of 1.0 > 0.5 and a ratio of 0.333 >= 0.05. Every
        // later p2 is smaller still, so the loop can stop.
        if (vModSize12A > DIFF_MODSIZE_CUTOFF && vModSize12 >= DIFF_MODSIZE_CUTOFF_PERCENT) {
          // break, since elements are ordered by the module size deviation there cannot be
          // any more interesting elements for the given p1.
          break;
        }

        for (int i3 = i2 + 1; i3 < size; i3++) {
          FinderPattern p3 = centers.get(i3);
          if (p3 == null) {
            continue;
          }

          // Compare the expected module sizes; if they are really off, skip
          float vModSize23 = (p2.getEstimatedModuleSize() - p3.getEstimatedModuleSize()) /
              Math.min(p2.getEstimatedModuleSize(), p3.getEstimatedModuleSize());
          float vModSize23A = Math.abs(p2.getEstimatedModuleSize() - p3.getEstimatedModuleSize());
          if (vModSize23A > DIFF_MODSIZE_CUTOFF && vModSize23 >= DIFF_MODSIZE_CUTOFF_PERCENT) {
            // break, since elements are ordered by the module size deviation there cannot be
            // any more interesting elements for the given p2.
            break;
          }

          FinderPattern[] test = new FinderPattern[] { p1, p2, p3 };
          // Reorders test in place, so FinderPatternInfo can read top-left, top-right and
          // bottom-left by position.
          ResultPoint.orderBestPatterns(test);

          // Calculate the distances: a = topleft-bottomleft, b=topleft-topright, c = diagonal
          FinderPatternInfo info = new FinderPatternInfo(test);
          float dA = ResultPoint.distance(info.getTopLeft(), info.getBottomLeft());
          float dC = ResultPoint.distance(info.getTopRight(), info.getBottomLeft());
          float dB = ResultPoint.distance(info.getTopLeft(), info.getTopRight());

          // Check the sizes
          float estimatedModuleCount = (dA + dB) / (p1.getEstimatedModuleSize() * 2.0f);
          // Example: dA = dB = 100 and a module size of 4 give (100 + 100) / 8 = 25 modules, which
          // passes.
          if (estimatedModuleCount > MAX_MODULE_COUNT_PER_EDGE || estimatedModuleCount < MIN_MODULE_COUNT_PER_EDGE) {
            continue;
          }

          // Calculate the difference of the edge lengths in percent
          float vABBC = Math.abs((dA - dB) / Math.min(dA, dB));
          // The two sides must differ by less than 10% of the shorter one. 100 and 109 pass; 100
          // and 111 do not.
          if (vABBC >= 0.10f) {
            continue;
          }

          // Calculate the diagonal length by assuming a 90° angle at topleft
          float dCpy = (float) Math.sqrt(dA * dA + dB * dB);
          // Compare to the real distance in %
          float vPyC = Math.abs((dC - dCpy) / Math.min(dC, dCpy));

          // With dA = dB = 100 the expected diagonal is about 141.4. A measured dC outside roughly
          // 128.6..155.5 fails.
          if (vPyC >= 0.10f) {
            continue;
          }

          // All tests passed!
          results.add(test);
        } // end iterate p3
      } // end iterate p2
    } // end iterate p1

    if (results.isEmpty()) {
      throw NotFoundException.getNotFoundInstance();
    }

    return results.toArray(new FinderPattern[results.size()][]);
  }

  /**
   * @param hints optional hints to detector
   * @return finder pattern info for each candidate code
   * @throws NotFoundException if no candidate finder pattern triple can be found
   */
  public FinderPatternInfo[] findMulti(Map<DecodeHintType,?> hints) throws NotFoundException {

    // Hints may be null. Only the presence of each key matters, not its value.
    boolean tryHarder = hints != null && hints.containsKey(DecodeHintType.TRY_HARDER);
    boolean pureBarcode = hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE);

    BitMatrix image = getImage();
    int maxI = image.getHeight();
    int maxJ = image.getWidth();
    // The row step scales with image height: 456 rows give 456 / 228 * 3 = 6. The step never drops
    // below 3, and TRY_HARDER forces it to 3.
    int skip = (int) (maxI / 228.0f * 3);

    if (skip < 3 || tryHarder) {
      skip = 3;
    }

    int[] stateCount = new int[5];
    for (int i = skip - 1; i < maxI; i += skip) {
      // Get a row of black/white values
      stateCount[0] = 0;
      stateCount[1] = 0;
      stateCount[2] = 0;
      stateCount[3] = 0;
      stateCount[4] = 0;
      // currentState indexes stateCount. Even states count black runs, odd states count white
      // runs.
      int currentState = 0;
      for (int j = 0; j < maxJ; j++) {
        if (image.get(j, i)) {
          // Black pixel
          if ((currentState & 1) == 1) { // Counting white pixels
            currentState++;
          }
          stateCount[currentState]++;
        } else { // White pixel
          if ((currentState & 1) == 0) { // Counting black pixels
            if (currentState == 4) { // A winner?
              if (FinderPatternFinder.foundPatternCross(stateCount) && handlePossibleCenter(stateCount, i, j, pureBarcode)) { // Yes
                // Clear state to start looking again
                currentState = 0;
                stateCount[0] = 0;
                stateCount[1] = 0;
                stateCount[2] = 0;
                stateCount[3] = 0;
                stateCount[4] = 0;
              } else { // No, shift counts back by two
                // Drops the first black/white pair and keeps the last three runs, with the current
                // white pixel starting run 3, so overlapping patterns are still found.
                stateCount[0] = stateCount[2];
                stateCount[1] = stateCount[3];
                stateCount[2] = stateCount[4];
                stateCount[3] = 1;
                stateCount[4] = 0;
                currentState = 3;
              }
            } else { // Counting white pixels
              stateCount[++currentState]++;
            }
          } else { // Counting white pixels
            stateCount[currentState]++;
          }
        }
      }
      // A pattern touching the right edge has no closing white pixel. It is checked once more
      // after the row, with maxJ as the end column.
      if (FinderPatternFinder.foundPatternCross(stateCount)) {
        handlePossibleCenter(stateCount, i, maxJ, pureBarcode);
      }
    }

    FinderPattern[][] patternInfo = selectMultipleBestPatterns();

    List<FinderPatternInfo> result = new ArrayList<FinderPatternInfo>();

    for (FinderPattern[] pattern : patternInfo) {
      ResultPoint.orderBestPatterns(pattern);
      result.add(new FinderPatternInfo(pattern));
    }

    if (result.isEmpty()) {
      return MultiQrFinderPatternFinder.EMPTY_RESULT_ARRAY;
    } else {
      return result.toArray(new FinderPatternInfo[result.size()]);
    }
  }

  /**
   * A comparator that orders FinderPatterns by their estimated module size, largest first.
   */
  private static final class ModuleSizeComparator implements Serializable, Comparator<FinderPattern> {
    @Override
    public int compare(FinderPattern center1, FinderPattern center2) {
      // The reversed subtraction sorts the largest module size first, which the early breaks in
      // selectMultipleBestPatterns() rely on.
      double value = center2.getEstimatedModuleSize() - center1.getEstimatedModuleSize();
      return value < 0.0 ? -1 : value > 0.0 ? 1 : 0;
    }
  }
  
}
