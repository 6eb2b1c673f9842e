/*
 * Computes a RIPEMD-160 digest as a MessageDigestEngine, taking input in any amounts and returning
 * 20 bytes. Each update path ends in feed, which keeps a 64-bit bit count and a 64-byte buffer and
 * runs processBlock on every full block. processBlock runs the two 80-step lines and folds them
 * into the five-word chaining state. digest pads the message, appends its length, reverses the
 * byte order of the state words and then resets, so one instance can hash one message after
 * another.
 */
package dorlato.jce.provider.ripemd160;

import dorlato.util.ArrayConversions;

import dorlato.xcrypto.MessageDigestEngine;

import java.security.DigestException;

public class Ripemd160
  extends MessageDigestEngine
  implements Cloneable
{
  /**
   * Twenty bytes is the five 32-bit state words written out in order.
   */
  public static int digestLength = 20;
  
  /** The shift of each of the 80 steps, of the left line and then of the right line. */
  public static int[] rotations = {
    11, 14, 15, 12, 5, 8, 7, 9, 11, 13, 14, 15, 6, 7, 9, 8,
    7, 6, 8, 13, 11, 9, 7, 15, 7, 12, 15, 9, 11, 7, 13, 12,
    11, 13, 6, 7, 14, 9, 13, 15, 14, 8, 13, 6, 5, 12, 7, 5,
    11, 12, 14, 15, 14, 15, 9, 8, 9, 14, 5, 6, 8, 6, 5, 12,
    9, 15, 5, 11, 6, 8, 13, 12, 5, 12, 13, 14, 11, 8, 5, 6,
    8, 9, 9, 11, 13, 15, 15, 5, 7, 7, 8, 11, 14, 14, 12, 6,
    9, 13, 15, 7, 12, 8, 9, 11, 7, 7, 12, 7, 6, 15, 13, 11,
    9, 7, 15, 11, 8, 6, 6, 14, 12, 13, 5, 14, 13, 13, 7, 5,
    15, 5, 8, 11, 14, 14, 6, 14, 6, 9, 12, 9, 12, 5, 15, 8,
    8, 5, 12, 9, 12, 5, 14, 6, 8, 13, 6, 5, 15, 13, 11, 11 };
  /** The message word of each step, in the same order. */
  private static int[] words = {
    0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
    7, 4, 13, 1, 10, 6, 15, 3, 12, 0, 9, 5, 2, 14, 11, 8,
    3, 10, 14, 4, 9, 15, 8, 1, 2, 7, 0, 6, 13, 11, 5, 12,
    1, 9, 11, 10, 0, 8, 12, 4, 13, 3, 7, 15, 14, 5, 6, 2,
    4, 0, 5, 9, 7, 12, 2, 10, 14, 1, 3, 8, 11, 6, 15, 13,
    5, 14, 7, 0, 9, 2, 11, 4, 13, 6, 15, 8, 1, 10, 3, 12,
    6, 11, 3, 7, 0, 13, 5, 10, 14, 15, 8, 12, 4, 9, 1, 2,
    15, 5, 1, 3, 7, 14, 6, 9, 11, 8, 12, 2, 10, 0, 4, 13,
    8, 6, 4, 1, 3, 11, 15, 0, 5, 12, 2, 13, 9, 7, 10, 14,
    12, 15, 10, 4, 1, 5, 8, 7, 6, 2, 13, 14, 0, 3, 9, 11 };
  /**
   * Indexed by round, j >> 4: entries 0 to 4 serve the left line and 5 to 9 the right line.
   */
  private static int[] roundConstants;
  private int[] state = new int[5];
  /**
   * Message length in bits, low 32 bits in count[0] and high bits in count[1].
   */
  private int[] count = new int[2];
  /**
   * Holds the bytes of the block not yet processed; its fill level is derived from count[0], not
   * kept separately.
   */
  private byte[] buffer = new byte[64];
  
  public Ripemd160()
  {
    reset();
  }
  
  private void processBlock(byte[] block, int offset)
  {
    int a = this.state[0];
    int b = this.state[1];
    int c = this.state[2];
    int d = this.state[3];
    int e = this.state[4];
    int[] x = new int[16];
    byte[] bytesTemp = new byte[4];
    byte[] bytes = new byte[4];
    int[] ints = new int[1];
    
    ArrayConversions.bytesToInts(x, 0, block, offset, 64);
    int k = 0;
    // reverse the byte order of each message word
    for (k = 0; k < 16; k++)
    {
      ArrayConversions.intsToBytes(bytesTemp, 0, x, k, 4);
      int index = bytesTemp.length;
      for (int i = index; i > 0; i--) {
        ArrayConversions.copyBytes(bytes, bytes.length - i, 
          bytesTemp, i - 1, 1);
      }
      ArrayConversions.bytesToInts(ints, 0, bytes, 0, 4);
      
      x[k] = ints[0];
    }
    // The right line starts from the same chaining values as the left line.
    int ar = a;
    int br = b;
    int cr = c;
    int dr = d;
    int er = e;
    // RIPEMD-160: two lines of 80 steps over the same words, each round of 16 steps with its own
    // function; the left line takes the functions in order, the right line in reverse
    for (int j = 0; j < 80; j++)
    {
      // Step j uses rotations[j] and words[j] on the left, rotations[80 + j] and words[80 + j] on
      // the right. For j = 17, round 1: the left line uses F, word 4, shift 6 and constant 1; the
      // right line uses round 3's function, word 11, shift 13 and constant 6.
      int t = ArrayConversions.rotateLeft(a + boolRound(j >> 4, b, c, d) + x[words[j]] + roundConstants[j >> 4], rotations[j]) + e;
      a = e;
      e = d;
      // The word moving from c to d is rotated by 10 as it moves.
      d = ArrayConversions.rotateLeft(c, 10);
      c = b;
      b = t;
      t = ArrayConversions.rotateLeft(ar + boolRound(4 - (j >> 4), br, cr, dr) + x[words[80 + j]] + roundConstants[5 + (j >> 4)], rotations[80 + j]) + er;
      ar = er;
      er = dr;
      dr = ArrayConversions.rotateLeft(cr, 10);
      cr = br;
      br = t;
    }
    
    // Each new word adds one word from each line to a shifted old word. The new state[0] is held
    // in t until the end because state[0] is still read for state[4].
    int t = this.state[1] + c + dr;
    this.state[1] = this.state[2] + d + er;
    this.state[2] = this.state[3] + e + ar;
    this.state[3] = this.state[4] + a + br;
    this.state[4] = this.state[0] + b + cr;
    this.state[0] = t;
  }
  
  private static int boolF(int x, int y, int z)
  {
    return x & (y ^ z) ^ z;
  }
  
  private static int boolG(int x, int y, int z)
  {
    return (x | (z ^ 0xFFFFFFFF)) ^ y;
  }
  
  private static int boolH(int x, int y, int z)
  {
    return x ^ y ^ z;
  }
  
  private static int boolI(int x, int y, int z)
  {
    return x ^ (y | (z ^ 0xFFFFFFFF));
  }
  
  /** The function of a round: x^y^z, then the choice, then the three mixes. */
  private static int boolRound(int round, int x, int y, int z)
  {
    // Round 0 is x^y^z, round 1 picks y or z by x, round 2 is (x | ~y) ^ z, round 3 picks x or y
    // by z, and round 4 is x ^ (y | ~z). The right line calls these from round 4 down to 0.
    switch (round)
    {
    case 0:
      return boolH(x, y, z);
    case 1:
      return boolF(x, y, z);
    case 2:
      return boolG(x, z, y);
    case 3:
      return boolF(z, x, y);
    default:
      return boolI(x, y, z);
    }
  }
  
  @Override
  protected void reset()
  {
    // Both halves of the bit count are cleared, so the buffer index restarts at 0.
    this.count[1] = (this.count[0] = 0);
    
    this.state[0] = 1732584193;
    this.state[1] = -271733879;
    this.state[2] = -1732584194;
    this.state[3] = 271733878;
    this.state[4] = -1009589776;
    ArrayConversions.clear(this.buffer);
  }
  
  @Override
  public Object clone()
  {
    // The copy gets its own state, count and buffer arrays, so updating one instance leaves the
    // other unchanged.
    Ripemd160 c = new Ripemd160();
    c.state = this.state.clone();
    c.count = this.count.clone();
    c.buffer = this.buffer.clone();
    return c;
  }
  
  @Override
  protected void updateByte(byte input)
  {
    feed(new byte[] { input });
  }
  
  @Override
  protected void updateBytes(byte[] input, int offset, int len)
  {
    // The slice is copied because feed always consumes its whole array.
    byte[] temp = new byte[len];
    System.arraycopy(input, offset, temp, 0, len);
    feed(temp);
  }
  
  @Override
  protected int digestInto(byte[] buffer, int offset, int length)
    throws DigestException
  {
    if (length < getDigestLength()) {
      throw new DigestException();
    }
    byte[] result = digest();
    System.arraycopy(result, 0, buffer, offset, result.length);
    return result.length;
  }
  
  @Override
  protected byte[] digest()
  {
    byte[] result = new byte[digestLength];
    byte[] bits = new byte[8];
    byte[] bytes = new byte[4];
    byte[] reconverse = new byte[4];
    int[] ints = new int[1];
    
    // Bytes already in the buffer: bit count divided by 8, modulo 64.
    int index = this.count[0] >> 3 & 0x3F;
    // Padding ends the data 8 bytes before a block boundary. With 10 bytes buffered, 46 are added;
    // with 60 buffered, 60 are added, which spills into a second block.
    int padLen = index < 56 ? 56 - index : 120 - index;
    // The length is encoded before the padding is fed, so it counts only message bits: low word
    // first, each word byte-reversed.
    for (int i = 0; i < 2; i++)
    {
      ArrayConversions.intsToBytes(bytes, 0, this.count, i, 4);
      int i1 = bytes.length;
      for (int i2 = i1; i2 > 0; i2--) {
        ArrayConversions.copyBytes(reconverse, reconverse.length - i2, 
          bytes, i2 - 1, 1);
      }
      ArrayConversions.bytesToInts(ints, 0, reconverse, 0, 4);
      
      ArrayConversions.intsToBytes(bits, i * 4, ints, 0, 4);
    }
    byte[] padding = new byte[padLen];
    // The first padding byte is 0x80; the rest stay zero.
    padding[0] = -128;
    feed(padding);
    
    // With the 8 length bytes the total is a multiple of 64, so the last block is processed and
    // the buffer is empty.
    feed(bits);
    // Each state word is byte-reversed before it is written out.
    for (int j = 0; j < 5; j++)
    {
      ArrayConversions.intsToBytes(bytes, 0, this.state, j, 4);
      int index1 = bytes.length;
      for (int i1 = index1; i1 > 0; i1--) {
        ArrayConversions.copyBytes(reconverse, reconverse.length - i1, bytes, i1 - 1, 1);
      }
      ArrayConversions.bytesToInts(ints, 0, reconverse, 0, 4);
      
      this.state[j] = ints[0];
    }
    ArrayConversions.intsToBytes(result, 0, this.state, 0, digestLength);
    // Resetting clears the state, so a second digest call starts a new message.
    reset();
    return result;
  }
  
  @Override
  protected int getDigestLength()
  {
    return digestLength;
  }
  
  protected void feed(byte[] input)
  {
    int inputLen = input.length;
    
    int index = this.count[0] >> 3 & 0x3F;
    
    // The bit count is added in 64-bit arithmetic, and any carry out of the low word goes into
    // count[1].
    long bitCount = (this.count[0] & 0xFFFFFFFFL) + ((long)inputLen << 3);
    this.count[0] = (int)bitCount;
    this.count[1] += (int)(bitCount >>> 32);
    
    int partLen = 64 - index;
    
    int i = 0;
    // Only if the input can complete the buffered block; otherwise it is simply appended.
    if (inputLen >= partLen)
    {
      System.arraycopy(input, 0, this.buffer, index, partLen);
      processBlock(this.buffer, 0);
      
      i = partLen;
      // Every further full 64-byte run is processed; for 100 input bytes with 10 buffered, 54
      // complete the block and the last 46 are stored.
      for (; i + 63 < inputLen; i += 64)
      {
        System.arraycopy(input, i, this.buffer, 0, 64);
        processBlock(this.buffer, 0);
      }
      index = 0;
    }
    // The remainder is always less than a block and waits in the buffer for the next call.
    System.arraycopy(input, i, this.buffer, index, inputLen - i);
  }
  
  static
  {
    int[] constants = { 0, 0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC, 0xA953FD4E, 0x50A28BE6, 0x5C4DD124, 0x6D703EF3, 0x7A6D76E9, 0 };roundConstants = constants;
  }
}
