/*
 * Computes the HAS-160 hash. Bytes gather in a 64-byte block, each full block is run through
 * compress into the five-word chaining value h, and count tracks the total bytes for the final
 * length field. digest pads the message, writes h out little-endian and resets, so the engine then
 * starts a fresh message.
 */
package dorlato.jce.provider.has160;

import dorlato.xcrypto.MessageDigestEngine;

import java.security.DigestException;

/**
 * HAS-160, the Korean hash standard (TTAS.KO-12.0011/R2): 512-bit blocks read as little-endian
 * words, a 160-bit chaining value, 4 rounds of 20 steps, each round with 4 extra message words.
 */
public class Has160 extends MessageDigestEngine {

  public static final int DIGEST_LENGTH = 20;

  /**
   * Gives the message word index for each of the 80 steps, read as L[20 * r + j]; entries 16 to 19
   * select the extra words that compress builds each round.
   */
  private static final int[] L = {
      18, 0, 1, 2, 3, 19, 4, 5, 6, 7, 16, 8, 9, 10, 11, 17, 12, 13, 14, 15,
      18, 3, 6, 9, 12, 19, 15, 2, 5, 8, 16, 11, 14, 1, 4, 17, 7, 10, 13, 0,
      18, 12, 5, 14, 7, 19, 0, 9, 2, 11, 16, 4, 13, 6, 15, 17, 8, 1, 10, 3,
      18, 7, 2, 13, 8, 19, 3, 14, 9, 4, 16, 15, 10, 5, 0, 17, 11, 6, 1, 12};
  private static final int[] S1 = {5, 11, 7, 15, 6, 13, 8, 14, 7, 12, 9, 11, 8, 15, 6, 12, 9, 14, 5, 13};
  private static final int[] S2 = {10, 17, 25, 30};
  private static final int[] K = {0x00000000, 0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC};
  /** The four extra words of each round, as the indexes XORed into X16..X19. */
  private static final int[][] EXTRA = {
      {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
      {3, 6, 9, 12, 15, 2, 5, 8, 11, 14, 1, 4, 7, 10, 13, 0},
      {12, 5, 14, 7, 0, 9, 2, 11, 4, 13, 6, 15, 8, 1, 10, 3},
      {7, 2, 13, 8, 3, 14, 9, 4, 15, 10, 5, 0, 11, 6, 1, 12}};

  private final int[] h = new int[5];
  private final byte[] block = new byte[64];
  private int blockLen;
  private long count;
  /**
   * Rebuilt at the start of every compress, which is why clone does not copy it.
   */
  private final int[] x = new int[20];

  public Has160() {
    reset();
  }

  @Override
  protected void reset() {
    h[0] = 0x67452301;
    h[1] = 0xEFCDAB89;
    h[2] = 0x98BADCFE;
    h[3] = 0x10325476;
    h[4] = 0xC3D2E1F0;
    blockLen = 0;
    count = 0;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Has160 c = new Has160();
    System.arraycopy(h, 0, c.h, 0, 5);
    System.arraycopy(block, 0, c.block, 0, 64);
    c.blockLen = blockLen;
    c.count = count;
    return c;
  }

  @Override
  protected void updateByte(byte input) {
    block[blockLen++] = input;
    count++;
    if (blockLen == 64) {
      compress();
      blockLen = 0;
    }
  }

  @Override
  protected void updateBytes(byte[] input, int offset, int len) {
    for (int i = 0; i < len; i++) {
      updateByte(input[offset + i]);
    }
  }

  @Override
  protected int digestInto(byte[] buffer, int bufOfs, int len) throws DigestException {
    if (len < DIGEST_LENGTH) {
      throw new DigestException("output buffer too small");
    }
    byte[] d = digest();
    System.arraycopy(d, 0, buffer, bufOfs, DIGEST_LENGTH);
    return DIGEST_LENGTH;
  }

  @Override
  protected byte[] digest() {
    // Taken before padding, because the padding bytes below also go through updateByte and raise
    // count.
    long bits = count << 3;
    updateByte((byte) 0x80);
    // Pads until 56 bytes are in the block, leaving 8 for the length. For example, a 56-byte
    // message reaches 57 after the 0x80 byte, fills to 64 and compresses, then gets 56 zero bytes
    // in a second block.
    while (blockLen != 56) {
      updateByte((byte) 0);
    }
    for (int i = 0; i < 8; i++) {
      // Writes the bit length low byte first, which completes the block and triggers the last
      // compress.
      updateByte((byte) (bits >>> (8 * i)));
    }
    byte[] out = new byte[DIGEST_LENGTH];
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 4; j++) {
        out[4 * i + j] = (byte) (h[i] >>> (8 * j));
      }
    }
    reset();
    return out;
  }

  @Override
  protected int getDigestLength() {
    return DIGEST_LENGTH;
  }

  private void compress() {
    for (int i = 0; i < 16; i++) {
      x[i] = (block[4 * i] & 0xff) | ((block[4 * i + 1] & 0xff) << 8)
          | ((block[4 * i + 2] & 0xff) << 16) | ((block[4 * i + 3] & 0xff) << 24);
    }
    int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
    for (int r = 0; r < 4; r++) {
      int[] ex = EXTRA[r];
      for (int k = 0; k < 4; k++) {
        x[16 + k] = x[ex[4 * k]] ^ x[ex[4 * k + 1]] ^ x[ex[4 * k + 2]] ^ x[ex[4 * k + 3]];
      }
      for (int j = 0; j < 20; j++) {
        int f;
        // Rounds 0 and 2 each have their own boolean function, while rounds 1 and 3 share the XOR.
        if (r == 0) {
          f = (b & c) | (~b & d);
        } else if (r == 2) {
          f = c ^ (b | ~d);
        } else {
          f = b ^ c ^ d;
        }
        // Int arithmetic wraps, which gives the sum modulo 2^32 that each step needs.
        int t = Integer.rotateLeft(a, S1[j]) + f + e + x[L[20 * r + j]] + K[r];
        e = d;
        d = c;
        c = Integer.rotateLeft(b, S2[r]);
        b = a;
        a = t;
      }
    }
    // Adds the working words back into the chaining value, again modulo 2^32.
    h[0] += a;
    h[1] += b;
    h[2] += c;
    h[3] += d;
    h[4] += e;
  }
}
