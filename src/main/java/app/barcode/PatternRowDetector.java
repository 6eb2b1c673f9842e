/*
 * Finds the start and stop bar patterns of barcodes in a binarized image and returns their corner
 * points. findPatterns asks getRowPatterns for one barcode at a time, and getRowPatterns runs
 * scanEdgePatterns first for the start pattern and then for the stop pattern. Each
 * scanEdgePatterns call tracks its pattern down the rows with scanPattern, and patternVariance
 * scores scanPattern's run-length windows. detect retries on a copy rotated 180 degrees when
 * nothing is found.
 */
package app.barcode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Detects rows that contain patterns of bars in 2D Barcode.
 *
 */
public final class PatternRowDetector {

  private static final float MAX_AVG_VARIANCE = 0.42f;
  /**
   * Limit for any one run, in module widths; patternVariance scales it by the measured module
   * width.
   */
  private static final float MAX_INDIVIDUAL_VARIANCE = 0.8f;
  private static final int ROW_STEP = 5;
  private static final int BARCODE_MIN_HEIGHT = 10;
  /**
   * Slots in the eight-point result: these four hold the start pattern's top-left, top-right,
   * bottom-left and bottom-right points, and RIGHT_ROWS does the same for the stop pattern.
   */
  private static final int[] LEFT_ROWS = {0, 4, 1, 5};
  private static final int[] RIGHT_ROWS = {6, 2, 7, 3};
  /**
   * Relative widths of alternating runs, beginning with a dark one.
   */
  private static final int[] START_PATTERN = {8, 1, 1, 1, 1, 1, 1, 3};
  private static final int[] STOP_PATTERN = {7, 1, 1, 3, 1, 1, 1, 2, 1};
  private static final int MAX_SKIP = 3;
  private static final int MAX_GAP = 25;
  private static final int COLUMN_TOLERANCE = 5;

  private PatternRowDetector() {
  }

  /**
   * Places the points of {@code right} at the given indices of {@code left}.
   */
  private static void copyPatterns(ResultPoint[] left, ResultPoint[] right, int[] index) {
    for (int i = 0; i < index.length; i++) {
      left[index[i]] = right[i];
    }
  }

  /**
   * Returns one corner array per barcode, or only the first when multiple is false. After a hit
   * the search resumes at that barcode's top-right point. After a miss it restarts at column 0,
   * ROW_STEP rows below the lowest bottom edge found so far, and a second miss in a row ends the
   * search.
   */
  private static List<ResultPoint[]> findPatterns(boolean multiple, com.google.zxing.common.BitMatrix matrix) {
    int row = 0;
    int startColumn = 0;
    boolean found = false;
    List<ResultPoint[]> result = new ArrayList<>();
    ResultPoint[] array;
    while (row < matrix.getHeight()) {
      array = getRowPatterns(matrix, row, startColumn);
      if (array[0] != null || array[3] != null) {
        result.add(array);
        if (multiple) {
          found = true;
          if (array[2] != null) {
            startColumn = (int) array[2].getX();
            row = (int) array[2].getY();
          } else {
            startColumn = (int) array[4].getX();
            row = (int) array[4].getY();
          }
          continue;
        }
        break;
      } else if (found) {
        found = false;
        for (ResultPoint[] points : result) {
          if (points[1] != null) {
            row = (int) Math.max(row, points[1].getY());
          }
          if (points[3] != null) {
            row = Math.max(row, (int) points[3].getY());
          }
        }
        row += ROW_STEP;
        startColumn = 0;
        continue;
      } else {
        break;
      }
    }
    return result;
  }

  public static PatternDetectionResult detect(BinaryBitmap image, Map<DecodeHintType, ?> hints, boolean multiple) throws NotFoundException {
    com.google.zxing.common.BitMatrix matrix = image.getBlackMatrix();
    List<ResultPoint[]> patterns = findPatterns(multiple, matrix);

    // The retry runs rotate180() on a clone, so the image's own matrix is left untouched. The returned
    // matrix is the one the points were found in.
    if (patterns.isEmpty()) {
      matrix = matrix.clone();
      matrix.rotate180();
      patterns = findPatterns(multiple, matrix);
    }
    return new PatternDetectionResult(matrix, patterns);
  }

  /**
   * Returns the first and last column of the first window of runs that matches countDown, or null;
   * counters is scratch storage of the same length and is cleared here.
   */
  private static int[] scanPattern(com.google.zxing.common.BitMatrix image, int startColumn, int row, int endColumn, boolean pure, int[] countDown, int[] counters) {
    Arrays.fill(counters, 0, counters.length, 0);
    int skip = 0;
    while (startColumn > 0 && image.get(startColumn, row) && skip++ < MAX_SKIP) {
      startColumn--;
    }
    int column = startColumn;
    int counterPosition = 0;
    int[] result = null;
    int patternLength = countDown.length;
    boolean isWhite = pure;
    for (int x = column; x < endColumn; x++) {
      if (image.get(x, row) != isWhite) {
        counters[counterPosition]++;
      } else {
        if (counterPosition == patternLength - 1) {
          if (patternVariance(counters, countDown, MAX_INDIVIDUAL_VARIANCE) < MAX_AVG_VARIANCE) {
            result = new int[]{column, x};
            break;
          }
          // No match, so drop the first dark-light pair and shift the remaining counts down.
          column += counters[0] + counters[1];
          System.arraycopy(counters, 2, counters, 0, counterPosition - 1);
          counters[counterPosition - 1] = 0;
          counters[counterPosition] = 0;
          counterPosition--;
        } else {
          counterPosition++;
        }
        counters[counterPosition] = 1;
        isWhite = !isWhite;
      }
    }
    // A window that ends at endColumn has no closing transition, so it is tested here.
    if (result == null && counterPosition == patternLength - 1) {
      if (patternVariance(counters, countDown, MAX_INDIVIDUAL_VARIANCE) < MAX_AVG_VARIANCE) {
        result = new int[]{column, endColumn - 1};
      }
    }
    return result;
  }

  /**
   * Returns the top and bottom start/end points of the pattern, or four nulls. Rows are probed
   * every ROW_STEP; a hit is walked up to its top row and then followed down until more than
   * MAX_GAP consecutive rows fail.
   */
  private static ResultPoint[] scanEdgePatterns(com.google.zxing.common.BitMatrix bitMatrix, int rows, int columns,
                                       int startRow, int midColumn, int[] pattern) {
    ResultPoint[] result = new ResultPoint[4];
    int[] counters = new int[pattern.length];
    int gap = 0;
    boolean found = false;
    for (; startRow < rows; startRow += ROW_STEP) {
      int[] columnNumbers = scanPattern(bitMatrix, midColumn, startRow, columns, false, pattern,
          counters);
      if (columnNumbers != null) {
        // move up while the pattern is still found in the previous row
        while (startRow > 0) {
          int[] previousRowColumns = scanPattern(bitMatrix, midColumn, startRow - 1,
              columns, false, pattern, counters);
          if (previousRowColumns == null) {
            break;
          }
          columnNumbers = previousRowColumns;
          startRow--;
        }
        result[0] = new ResultPoint(columnNumbers[0], startRow);
        result[1] = new ResultPoint(columnNumbers[1], startRow);
        found = true;
        break;
      }
    }
    int row = startRow + 1;
    if (found) {
      int[] previousColumns = new int[]{(int) result[0].getX(), (int) result[1].getX()};
      for (; row < rows; row++) {
        int[] columnExtent = scanPattern(bitMatrix, previousColumns[0], row, columns, false, pattern, counters);
        if (columnExtent != null &&
            Math.abs(previousColumns[0] - columnExtent[0]) < COLUMN_TOLERANCE &&
            Math.abs(previousColumns[1] - columnExtent[1]) < COLUMN_TOLERANCE) {
          previousColumns = columnExtent;
          gap = 0;
        } else {
          if (gap > MAX_GAP) {
            break;
          }
          gap++;
        }
      }
      // Back to the last matching row: with the last match at 100 and misses from 101 to 127, gap
      // is 26 and row is 127, and 127 - 27 = 100.
      row -= gap + 1;
      result[2] = new ResultPoint(previousColumns[0], row);
      result[3] = new ResultPoint(previousColumns[1], row);
    }
    // This also nulls the not-found case, where the height is 1.
    if (row - startRow < BARCODE_MIN_HEIGHT) {
      Arrays.fill(result, null);
    }
    return result;
  }

  private static ResultPoint[] getRowPatterns(com.google.zxing.common.BitMatrix bitMatrix, int startRow, int midColumn) {
    int yMax = bitMatrix.getHeight();
    int xMax = bitMatrix.getWidth();

    ResultPoint[] result = new ResultPoint[8];
    copyPatterns(result, scanEdgePatterns(bitMatrix, yMax, xMax, startRow, midColumn, START_PATTERN), LEFT_ROWS);
    if (result[4] != null) {
      midColumn = (int) result[4].getX();
      startRow = (int) result[4].getY();
    }
    // When the start pattern was found, the stop pattern is searched from its top-right point.
    copyPatterns(result, scanEdgePatterns(bitMatrix, yMax, xMax, startRow, midColumn, STOP_PATTERN), RIGHT_ROWS);
    return result;
  }

  /**
   * Mean absolute error per pixel against the pattern scaled to the total width, or infinity if
   * the total is under one pixel per module or one run is off too far. Example: START counts
   * {16,2,2,2,2,2,2,6} give a unit of 2 and an error of 0; widening one 2 to 4 gives a unit of
   * 36/17 ≈ 2.12, and that run's error of 1.88 exceeds the 1.69 limit.
   */
  private static float patternVariance(int[] counters, int[] pattern, float maxIndividualVariance) {
    int numCounters = counters.length;
    int total = 0;
    int patternLength = 0;
    for (int i = 0; i < numCounters; i++) {
      total += counters[i];
      patternLength += pattern[i];
    }
    if (total < patternLength) {
      return Float.POSITIVE_INFINITY;
    }

    float unitBarWidth = (float) total / patternLength;
    maxIndividualVariance *= unitBarWidth;

    float totalVariance = 0.0f;
    for (int x = 0; x < numCounters; x++) {
      int counter = counters[x];
      float scaledPattern = pattern[x] * unitBarWidth;
      float variance = counter > scaledPattern ? counter - scaledPattern : scaledPattern - counter;
      if (variance > maxIndividualVariance) {
        return Float.POSITIVE_INFINITY;
      }
      totalVariance += variance;
    }
    return totalVariance / total;
  }

}
