package dorlato.jce.provider.ripemd160;

import dorlato.util.ArrayConversions;

import dorlato.xcrypto.MessageDigestEngine;

import java.security.DigestException;

public class Ripemd160
  extends MessageDigestEngine
  implements Cloneable
{
  public static int digestLength = 20;
  
  public static int[] rotations = { 5, 11, 7, 
    15, 6, 13, 8, 14, 7, 
    12, 9, 11, 8, 15, 6, 12, 9, 14, 5, 13 };
  private static int[] roundConstants;
  private int[] state = new int[5];
  private int[] count = new int[2];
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
    int[] x = new int[16 + 5];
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
    x[16] = (x[0] ^ x[1] ^ x[2] ^ x[3]);
    x[17] = (x[4] ^ x[5] ^ x[6] ^ x[7]);
    x[18] = (x[8] ^ x[9] ^ x[10] ^ x[11]);
    x[19] = (x[12] ^ x[13] ^ x[14] ^ x[15]);
    
    // each step stores the new word in the register that held the oldest one
    e += ArrayConversions.rotateLeft(a, rotations[0]) + boolF(b, c, d) + x[18] + roundConstants[0];
    b = ArrayConversions.rotateLeft(b, 10);
    d += ArrayConversions.rotateLeft(e, rotations[1]) + boolF(a, b, c) + x[0] + roundConstants[0];
    a = ArrayConversions.rotateLeft(a, 10);
    c += ArrayConversions.rotateLeft(d, rotations[2]) + boolF(e, a, b) + x[1] + roundConstants[0];
    e = ArrayConversions.rotateLeft(e, 10);
    b += ArrayConversions.rotateLeft(c, rotations[3]) + boolF(d, e, a) + x[2] + roundConstants[0];
    d = ArrayConversions.rotateLeft(d, 10);
    a += ArrayConversions.rotateLeft(b, rotations[4]) + boolF(c, d, e) + x[3] + roundConstants[0];
    c = ArrayConversions.rotateLeft(c, 10);
    e += ArrayConversions.rotateLeft(a, rotations[5]) + boolF(b, c, d) + x[19] + roundConstants[0];
    b = ArrayConversions.rotateLeft(b, 10);
    d += ArrayConversions.rotateLeft(e, rotations[6]) + boolF(a, b, c) + x[4] + roundConstants[0];
    a = ArrayConversions.rotateLeft(a, 10);
    c += ArrayConversions.rotateLeft(d, rotations[7]) + boolF(e, a, b) + x[5] + roundConstants[0];
    e = ArrayConversions.rotateLeft(e, 10);
    b += ArrayConversions.rotateLeft(c, rotations[8]) + boolF(d, e, a) + x[6] + roundConstants[0];
    d = ArrayConversions.rotateLeft(d, 10);
    a += ArrayConversions.rotateLeft(b, rotations[9]) + boolF(c, d, e) + x[7] + roundConstants[0];
    c = ArrayConversions.rotateLeft(c, 10);
    e += ArrayConversions.rotateLeft(a, rotations[10]) + boolF(b, c, d) + x[16] + roundConstants[0];
    b = ArrayConversions.rotateLeft(b, 10);
    d += ArrayConversions.rotateLeft(e, rotations[11]) + boolF(a, b, c) + x[8] + roundConstants[0];
    a = ArrayConversions.rotateLeft(a, 10);
    c += ArrayConversions.rotateLeft(d, rotations[12]) + boolF(e, a, b) + x[9] + roundConstants[0];
    e = ArrayConversions.rotateLeft(e, 10);
    b += ArrayConversions.rotateLeft(c, rotations[13]) + boolF(d, e, a) + x[10] + roundConstants[0];
    d = ArrayConversions.rotateLeft(d, 10);
    a += ArrayConversions.rotateLeft(b, rotations[14]) + boolF(c, d, e) + x[11] + roundConstants[0];
    c = ArrayConversions.rotateLeft(c, 10);
    e += ArrayConversions.rotateLeft(a, rotations[15]) + boolF(b, c, d) + x[17] + roundConstants[0];
    b = ArrayConversions.rotateLeft(b, 10);
    d += ArrayConversions.rotateLeft(e, rotations[16]) + boolF(a, b, c) + x[12] + roundConstants[0];
    a = ArrayConversions.rotateLeft(a, 10);
    c += ArrayConversions.rotateLeft(d, rotations[17]) + boolF(e, a, b) + x[13] + roundConstants[0];
    e = ArrayConversions.rotateLeft(e, 10);
    b += ArrayConversions.rotateLeft(c, rotations[18]) + boolF(d, e, a) + x[14] + roundConstants[0];
    d = ArrayConversions.rotateLeft(d, 10);
    a += ArrayConversions.rotateLeft(b, rotations[19]) + boolF(c, d, e) + x[15] + roundConstants[0];
    c = ArrayConversions.rotateLeft(c, 10);
    
    x[16] = (x[3] ^ x[6] ^ x[9] ^ x[12]);
    x[17] = (x[15] ^ x[2] ^ x[5] ^ x[8]);
    x[18] = (x[11] ^ x[14] ^ x[1] ^ x[4]);
    x[19] = (x[7] ^ x[10] ^ x[13] ^ x[0]);
    
    e += ArrayConversions.rotateLeft(a, rotations[0]) + boolH(b, c, d) + x[18] + roundConstants[1];
    b = ArrayConversions.rotateLeft(b, 17);
    d += ArrayConversions.rotateLeft(e, rotations[1]) + boolH(a, b, c) + x[3] + roundConstants[1];
    a = ArrayConversions.rotateLeft(a, 17);
    c += ArrayConversions.rotateLeft(d, rotations[2]) + boolH(e, a, b) + x[6] + roundConstants[1];
    e = ArrayConversions.rotateLeft(e, 17);
    b += ArrayConversions.rotateLeft(c, rotations[3]) + boolH(d, e, a) + x[9] + roundConstants[1];
    d = ArrayConversions.rotateLeft(d, 17);
    a += ArrayConversions.rotateLeft(b, rotations[4]) + boolH(c, d, e) + x[12] + roundConstants[1];
    c = ArrayConversions.rotateLeft(c, 17);
    e += ArrayConversions.rotateLeft(a, rotations[5]) + boolH(b, c, d) + x[19] + roundConstants[1];
    b = ArrayConversions.rotateLeft(b, 17);
    d += ArrayConversions.rotateLeft(e, rotations[6]) + boolH(a, b, c) + x[15] + roundConstants[1];
    a = ArrayConversions.rotateLeft(a, 17);
    c += ArrayConversions.rotateLeft(d, rotations[7]) + boolH(e, a, b) + x[2] + roundConstants[1];
    e = ArrayConversions.rotateLeft(e, 17);
    b += ArrayConversions.rotateLeft(c, rotations[8]) + boolH(d, e, a) + x[5] + roundConstants[1];
    d = ArrayConversions.rotateLeft(d, 17);
    a += ArrayConversions.rotateLeft(b, rotations[9]) + boolH(c, d, e) + x[8] + roundConstants[1];
    c = ArrayConversions.rotateLeft(c, 17);
    e += ArrayConversions.rotateLeft(a, rotations[10]) + boolH(b, c, d) + x[16] + roundConstants[1];
    b = ArrayConversions.rotateLeft(b, 17);
    d += ArrayConversions.rotateLeft(e, rotations[11]) + boolH(a, b, c) + x[11] + roundConstants[1];
    a = ArrayConversions.rotateLeft(a, 17);
    c += ArrayConversions.rotateLeft(d, rotations[12]) + boolH(e, a, b) + x[14] + roundConstants[1];
    e = ArrayConversions.rotateLeft(e, 17);
    b += ArrayConversions.rotateLeft(c, rotations[13]) + boolH(d, e, a) + x[1] + roundConstants[1];
    d = ArrayConversions.rotateLeft(d, 17);
    a += ArrayConversions.rotateLeft(b, rotations[14]) + boolH(c, d, e) + x[4] + roundConstants[1];
    c = ArrayConversions.rotateLeft(c, 17);
    e += ArrayConversions.rotateLeft(a, rotations[15]) + boolH(b, c, d) + x[17] + roundConstants[1];
    b = ArrayConversions.rotateLeft(b, 17);
    d += ArrayConversions.rotateLeft(e, rotations[16]) + boolH(a, b, c) + x[7] + roundConstants[1];
    a = ArrayConversions.rotateLeft(a, 17);
    c += ArrayConversions.rotateLeft(d, rotations[17]) + boolH(e, a, b) + x[10] + roundConstants[1];
    e = ArrayConversions.rotateLeft(e, 17);
    b += ArrayConversions.rotateLeft(c, rotations[18]) + boolH(d, e, a) + x[13] + roundConstants[1];
    d = ArrayConversions.rotateLeft(d, 17);
    a += ArrayConversions.rotateLeft(b, rotations[19]) + boolH(c, d, e) + x[0] + roundConstants[1];
    c = ArrayConversions.rotateLeft(c, 17);
    
    x[16] = (x[12] ^ x[5] ^ x[14] ^ x[7]);
    x[17] = (x[0] ^ x[9] ^ x[2] ^ x[11]);
    x[18] = (x[13] ^ x[4] ^ x[6] ^ x[15]);
    x[19] = (x[1] ^ x[8] ^ x[10] ^ x[3]);
    
    e += ArrayConversions.rotateLeft(a, rotations[0]) + boolG(b, c, d) + x[18] + roundConstants[2];
    b = ArrayConversions.rotateLeft(b, 25);
    d += ArrayConversions.rotateLeft(e, rotations[1]) + boolG(a, b, c) + x[12] + roundConstants[2];
    a = ArrayConversions.rotateLeft(a, 25);
    c += ArrayConversions.rotateLeft(d, rotations[2]) + boolG(e, a, b) + x[5] + roundConstants[2];
    e = ArrayConversions.rotateLeft(e, 25);
    b += ArrayConversions.rotateLeft(c, rotations[3]) + boolG(d, e, a) + x[14] + roundConstants[2];
    d = ArrayConversions.rotateLeft(d, 25);
    a += ArrayConversions.rotateLeft(b, rotations[4]) + boolG(c, d, e) + x[7] + roundConstants[2];
    c = ArrayConversions.rotateLeft(c, 25);
    e += ArrayConversions.rotateLeft(a, rotations[5]) + boolG(b, c, d) + x[19] + roundConstants[2];
    b = ArrayConversions.rotateLeft(b, 25);
    d += ArrayConversions.rotateLeft(e, rotations[6]) + boolG(a, b, c) + x[0] + roundConstants[2];
    a = ArrayConversions.rotateLeft(a, 25);
    c += ArrayConversions.rotateLeft(d, rotations[7]) + boolG(e, a, b) + x[9] + roundConstants[2];
    e = ArrayConversions.rotateLeft(e, 25);
    b += ArrayConversions.rotateLeft(c, rotations[8]) + boolG(d, e, a) + x[2] + roundConstants[2];
    d = ArrayConversions.rotateLeft(d, 25);
    a += ArrayConversions.rotateLeft(b, rotations[9]) + boolG(c, d, e) + x[11] + roundConstants[2];
    c = ArrayConversions.rotateLeft(c, 25);
    e += ArrayConversions.rotateLeft(a, rotations[10]) + boolG(b, c, d) + x[16] + roundConstants[2];
    b = ArrayConversions.rotateLeft(b, 25);
    d += ArrayConversions.rotateLeft(e, rotations[11]) + boolG(a, b, c) + x[4] + roundConstants[2];
    a = ArrayConversions.rotateLeft(a, 25);
    c += ArrayConversions.rotateLeft(d, rotations[12]) + boolG(e, a, b) + x[13] + roundConstants[2];
    e = ArrayConversions.rotateLeft(e, 25);
    b += ArrayConversions.rotateLeft(c, rotations[13]) + boolG(d, e, a) + x[6] + roundConstants[2];
    d = ArrayConversions.rotateLeft(d, 25);
    a += ArrayConversions.rotateLeft(b, rotations[14]) + boolG(c, d, e) + x[15] + roundConstants[2];
    c = ArrayConversions.rotateLeft(c, 25);
    e += ArrayConversions.rotateLeft(a, rotations[15]) + boolG(b, c, d) + x[17] + roundConstants[2];
    b = ArrayConversions.rotateLeft(b, 25);
    d += ArrayConversions.rotateLeft(e, rotations[16]) + boolG(a, b, c) + x[8] + roundConstants[2];
    a = ArrayConversions.rotateLeft(a, 25);
    c += ArrayConversions.rotateLeft(d, rotations[17]) + boolG(e, a, b) + x[1] + roundConstants[2];
    e = ArrayConversions.rotateLeft(e, 25);
    b += ArrayConversions.rotateLeft(c, rotations[18]) + boolG(d, e, a) + x[10] + roundConstants[2];
    d = ArrayConversions.rotateLeft(d, 25);
    a += ArrayConversions.rotateLeft(b, rotations[19]) + boolG(c, d, e) + x[3] + roundConstants[2];
    c = ArrayConversions.rotateLeft(c, 25);
    
    x[16] = (x[7] ^ x[2] ^ x[13] ^ x[8]);
    x[17] = (x[14] ^ x[3] ^ x[9] ^ x[4]);
    x[18] = (x[15] ^ x[10] ^ x[5] ^ x[0]);
    x[19] = (x[11] ^ x[6] ^ x[1] ^ x[12]);
    
    e += ArrayConversions.rotateLeft(a, rotations[0]) + boolI(b, c, d) + x[18] + roundConstants[3];
    b = ArrayConversions.rotateLeft(b, 30);
    d += ArrayConversions.rotateLeft(e, rotations[1]) + boolI(a, b, c) + x[7] + roundConstants[3];
    a = ArrayConversions.rotateLeft(a, 30);
    c += ArrayConversions.rotateLeft(d, rotations[2]) + boolI(e, a, b) + x[2] + roundConstants[3];
    e = ArrayConversions.rotateLeft(e, 30);
    b += ArrayConversions.rotateLeft(c, rotations[3]) + boolI(d, e, a) + x[13] + roundConstants[3];
    d = ArrayConversions.rotateLeft(d, 30);
    a += ArrayConversions.rotateLeft(b, rotations[4]) + boolI(c, d, e) + x[8] + roundConstants[3];
    c = ArrayConversions.rotateLeft(c, 30);
    e += ArrayConversions.rotateLeft(a, rotations[5]) + boolI(b, c, d) + x[19] + roundConstants[3];
    b = ArrayConversions.rotateLeft(b, 30);
    d += ArrayConversions.rotateLeft(e, rotations[6]) + boolI(a, b, c) + x[3] + roundConstants[3];
    a = ArrayConversions.rotateLeft(a, 30);
    c += ArrayConversions.rotateLeft(d, rotations[7]) + boolI(e, a, b) + x[14] + roundConstants[3];
    e = ArrayConversions.rotateLeft(e, 30);
    b += ArrayConversions.rotateLeft(c, rotations[8]) + boolI(d, e, a) + x[9] + roundConstants[3];
    d = ArrayConversions.rotateLeft(d, 30);
    a += ArrayConversions.rotateLeft(b, rotations[9]) + boolI(c, d, e) + x[4] + roundConstants[3];
    c = ArrayConversions.rotateLeft(c, 30);
    e += ArrayConversions.rotateLeft(a, rotations[10]) + boolI(b, c, d) + x[16] + roundConstants[3];
    b = ArrayConversions.rotateLeft(b, 30);
    d += ArrayConversions.rotateLeft(e, rotations[11]) + boolI(a, b, c) + x[15] + roundConstants[3];
    a = ArrayConversions.rotateLeft(a, 30);
    c += ArrayConversions.rotateLeft(d, rotations[12]) + boolI(e, a, b) + x[10] + roundConstants[3];
    e = ArrayConversions.rotateLeft(e, 30);
    b += ArrayConversions.rotateLeft(c, rotations[13]) + boolI(d, e, a) + x[5] + roundConstants[3];
    d = ArrayConversions.rotateLeft(d, 30);
    a += ArrayConversions.rotateLeft(b, rotations[14]) + boolI(c, d, e) + x[0] + roundConstants[3];
    c = ArrayConversions.rotateLeft(c, 30);
    e += ArrayConversions.rotateLeft(a, rotations[15]) + boolI(b, c, d) + x[17] + roundConstants[3];
    b = ArrayConversions.rotateLeft(b, 30);
    d += ArrayConversions.rotateLeft(e, rotations[16]) + boolI(a, b, c) + x[11] + roundConstants[3];
    a = ArrayConversions.rotateLeft(a, 30);
    c += ArrayConversions.rotateLeft(d, rotations[17]) + boolI(e, a, b) + x[6] + roundConstants[3];
    e = ArrayConversions.rotateLeft(e, 30);
    b += ArrayConversions.rotateLeft(c, rotations[18]) + boolI(d, e, a) + x[1] + roundConstants[3];
    d = ArrayConversions.rotateLeft(d, 30);
    a += ArrayConversions.rotateLeft(b, rotations[19]) + boolI(c, d, e) + x[12] + roundConstants[3];
    c = ArrayConversions.rotateLeft(c, 30);
    
    this.state[0] += a;
    this.state[1] += b;
    this.state[2] += c;
    this.state[3] += d;
    this.state[4] += e;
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
    return x ^ y ^ z;
  }
  
  @Override
  protected void reset()
  {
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
    
    int index = this.count[0] >> 3 & 0x3F;
    int padLen = index < 56 ? 56 - index : 120 - index;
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
    padding[0] = -128;
    feed(padding);
    
    feed(bits);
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
    
    long bitCount = (this.count[0] & 0xFFFFFFFFL) + ((long)inputLen << 3);
    this.count[0] = (int)bitCount;
    this.count[1] += (int)(bitCount >>> 32);
    
    int partLen = 64 - index;
    
    int i = 0;
    if (inputLen >= partLen)
    {
      System.arraycopy(input, 0, this.buffer, index, partLen);
      processBlock(this.buffer, 0);
      
      i = partLen;
      for (; i + 63 < inputLen; i += 64)
      {
        System.arraycopy(input, i, this.buffer, 0, 64);
        processBlock(this.buffer, 0);
      }
      index = 0;
    }
    System.arraycopy(input, i, this.buffer, index, inputLen - i);
  }
  
  static
  {
    int[] constants = new int[4];constants[0] = 0;constants[1] = 1518500249;constants[2] = 1859775393;constants[3] = -1894007588;roundConstants = constants;
  }
}
