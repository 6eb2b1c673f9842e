/*
 * Copies bytes from a static 500-byte pattern into a range of an array. The pattern is never
 * written after allocation, so it holds Java's default zero bytes.
 */
package dorlato.util;

public class ArrayFiller {

  private final static int SIZE = 500;
  private static byte[] pattern;

  static {
    pattern = new byte[SIZE];
  }

  public static void fill(byte[] array) {
    fillPattern(array, 0, array.length);
  }

  public static void fillPattern(byte[] array, int offset, int length) {
    if (length > SIZE) {
      System.arraycopy(pattern, 0, array, offset, SIZE);
      int halfValue = length / 2;

      // double the filled region by copying it onto itself
      int i = SIZE;
      // Example: length 1300 copies 500 pattern bytes, then 500 bytes onto offset 500, then the
      // last 300.
      while (i < length) {
        System.arraycopy(array, offset, array, offset + i, (i <= halfValue ? i : length - i));
        i += i;
      }
    } else {
      System.arraycopy(pattern, 0, array, offset, length);
    }
  }
}
