/*
 * Converts between byte, char, short and int arrays by packing or splitting values most
 * significant part first, copies and clears arrays, concatenates byte or int arrays, and rotates
 * single values by a bit count. In the conversion and copy methods the first array, in, is
 * written, and the array named out is only read. Each conversion and copy comes in an index-0 form
 * and in a form that adds inOffset and outOffset to the indexes. No method checks bounds itself,
 * so a count too large for either array ends in ArrayIndexOutOfBoundsException.
 */
package dorlato.util;

/**
 * This class provides a set of conversions for byte, char, short, and int
 * arrays.
 */

public final class ArrayConversions
{
	/**
	 * Low-bit masks that reduce a rotate distance to 0-7 for bytes, 0-15 for shorts and chars, and
	 * 0-31 for ints.
	 */
	static final int BYTE_MASK = 0x07, SHORT_MASK = 0x0f, CHAR_MASK = 0x0f,
			INT_MASK = 0x1f;
	
	//
	// conversion to int
	//
	public static void bytesToInts(int[] in, byte[] out, int offset)
	{
		// offset counts source bytes: offset / 4 ints are built from out[0..], most significant
		// byte first, and 1 to 3 leftover bytes are ignored. Example: 0x12 0x34 0x56 0x78 gives
		// 0x12345678.
		int intsLen = offset / 4;
		int src = 0;
		
		for(int i = 0; i < intsLen; i++, src += 4)
		{
			// The 0xFF masks stop sign extension; an unmasked 0x80 would widen to 0xFFFFFF80 and
			// set every higher bit.
			in[i] = (out[src] & 0xFF) << 24 | (out[src + 1] & 0xFF) << 16
					| (out[src + 2] & 0xFF) << 8 | (out[src + 3] & 0xFF);
		}
	}
	
	/**
	 * Builds offset / 4 ints, each from two consecutive chars with the first char in the high
	 * half, so 0x1234, 0x5678 gives 0x12345678.
	 */
	public static void charsToInts(int[] in, char[] out, int offset)
	{
		int intsLen = offset / 4;
		int src = 0;
		
		for(int i = 0; i < intsLen; i++, src += 2)
		{
			in[i] = (out[src] & 0xFFFF) << 16 | out[src + 1] & 0xFFFF;
		}
	}
	
	public static void copyInts(int[] in, int[] out, int offset)
	{
		for(int i = 0; i < offset; i++)
		{
			in[i] = out[i];
		}
	}
	
	public static void shortsToInts(int[] in, short[] out, int offset)
	{
		int intsLen = offset / 4;
		int src = 0;
		
		for(int i = 0; i < intsLen; i++, src += 2)
		{
			// The masks matter because shorts sign-extend: shorts -1 and 1 give 0xFFFF0001,
			// whereas an unmasked -1 in the low half would make the whole int -1.
			in[i] = (out[src] & 0xFFFF) << 16 | out[src + 1] & 0xFFFF;
		}
	}
	
	//
	// conversion to short
	//
	public static void bytesToShorts(short[] in, int inOffset, byte[] out,
			int outOffset, int length)
	{
		// length counts source bytes; length / 2 shorts are written to in from inOffset, each
		// built from two bytes of out starting at outOffset, high byte first.
		int numberOfShortsToConvert = length / 2;
		
		for(int i = 0, src = 0; i < numberOfShortsToConvert; i++, src += 2)
		{
			in[i + inOffset] = (short)((out[src + outOffset] & 0xFF) << 8 | out[src + 1 + outOffset] & 0xFF);
		}
	}
	
	public static void charsToShorts(short[] in, int inOffset, char[] out,
			int outOffset, int length)
	{
		// The cast keeps all 16 bits, so chars from 0x8000 up become negative shorts.
		for(int i = 0; i < length; i++)
		{
			in[i + inOffset] = (short)out[i + outOffset];
		}
	}
	
	public static void intsToShorts(short[] in, int inOffset, int[] out,
			int outOffset, int length)
	{
		// Runs length / 4 times, reading the int at out[outOffset + i] and writing two shorts at
		// in[inOffset + 2i], high half first.
		int numberOfIntsToConvert = length / 4;
		for(int i = 0, src = 0; i < numberOfIntsToConvert; i++, src += 2)
		{
			int int_i = out[i + outOffset];
			// The cast keeps only the low 16 bits, so the sign fill from the shift does not
			// matter: 0x89ABCDEF yields 0x89AB here and 0xCDEF on the next line.
			in[src + inOffset] = (short)(int_i >> 16);
			in[src + 1 + inOffset] = (short)int_i;
		}
	}
	
	public static void copyShorts(short[] in, int inOffset, short[] out,
			int outOffset, int length)
	{
		for(int i = 0; i < length; i++)
		{
			in[i + inOffset] = out[i + outOffset];
		}
	}
	
	public static void bytesToShorts(short[] in, byte[] out, int length)
	{
		int numberOfShortsToConvert = length / 2;
		
		for(int i = 0, src = 0; i < numberOfShortsToConvert; i++, src += 2)
		{
			in[i] = (short)((out[src] & 0xFF) << 8 | out[src + 1] & 0xFF);
		}
	}
	
	public static void charsToShorts(short[] in, char[] out, int length)
	{
		for(int i = 0; i < length; i++)
		{
			in[i] = (short)out[i];
		}
	}
	
	public static void intsToShorts(short[] in, int[] out, int length)
	{
		int numberOfIntsToConvert = length / 4;
		for(int i = 0, src = 0; i < numberOfIntsToConvert; i++, src += 2)
		{
			int int_i = out[i];
			in[src] = (short)(int_i >> 16);
			in[src + 1] = (short)int_i;
		}
	}
	
	public static void copyShorts(short[] in, short[] out, int length)
	{
		for(int i = 0; i < length; i++)
		{
			in[i] = out[i];
		}
	}
	
	//
	// rotate left and right
	//
	public static byte rotateLeft(byte in, int shift)
	{
		shift &= BYTE_MASK;
		// 0xFF keeps sign bits out of the unsigned shift, and the cast drops bits above bit 7:
		// 0x81 rotated by 1 gives 0x01 | 0x02 = 0x03, and a distance of 0 returns the input.
		return (byte)(((in & 0xFF) >>> 8 - shift) | (in << shift));
	}
	
	public static char rotateLeft(char in, int shift)
	{
		shift &= CHAR_MASK;
		// A char widens without sign extension, so it needs no mask before the unsigned shift.
		return (char)((in >>> 16 - shift) | (in << shift));
	}
	
	public static int rotateLeft(int in, int shift)
	{
		shift &= INT_MASK;
		// A distance of 0 works because Java takes int shift distances modulo 32; 0x80000001
		// rotated by 4 gives 0x00000018.
		return (in >>> 32 - shift) | (in << shift);
	}
	
	public static short rotateLeft(short in, int shift)
	{
		shift &= SHORT_MASK;
		// 0xFFFF keeps sign-extended ones out of the bits that the unsigned shift brings down.
		return (short)(((in & 0xFFFF) >>> 16 - shift) | (in << shift));
	}
	
	public static byte rotateRight(byte in, int shift)
	{
		shift &= BYTE_MASK;
		// The cast drops bits pushed above bit 7: 0x03 rotated by 1 gives 0x81.
		return (byte)((in << 8 - shift) | ((in & 0xFF) >>> shift));
	}
	
	public static char rotateRight(char in, int shift)
	{
		shift &= CHAR_MASK;
		return (char)((in << 16 - shift) | (in >>> shift));
	}
	
	public static int rotateRight(int in, int shift)
	{
		// The distance is unmasked here, but Java reduces int shift distances modulo 32, so a
		// distance of 33 rotates by 1.
		return (in << 32 - shift) | (in >>> shift);
	}
	
	public static short rotateRight(short in, int shift)
	{
		shift &= SHORT_MASK;
		return (short)((in << 16 - shift) | ((in & 0xFFFF) >>> shift));
	}
	
	//
	// clear
	//
	public static void clear(byte[] in)
	{
		// Zeroes the array in place; a null array throws NullPointerException at in.length.
		for(int i = 0; i < in.length; i++)
		{
			in[i] = 0;
		}
	}
	
	public static void clear(char[] in)
	{
		for(int i = 0; i < in.length; i++)
		{
			in[i] = 0;
		}
	}
	
	public static void clear(int[] in)
	{
		for(int i = 0; i < in.length; i++)
		{
			in[i] = 0;
		}
	}
	
	public static void clear(short[] in)
	{
		for(int i = 0; i < in.length; i++)
		{
			in[i] = 0;
		}
	}
	
	//
	// concat
	//
	public static byte[] concat(byte[] in, byte[] out)
	{
		// Returns a new array holding in followed by out and leaves both unchanged: {1, 2} and {3}
		// give {1, 2, 3}.
		byte[] sum = new byte[in.length + out.length];
		int i;
		for(i = 0; i < in.length; i++)
		{
			sum[i] = in[i];
		}
		for(i = 0; i < out.length; i++)
		{
			sum[in.length + i] = out[i];
		}
		return sum;
	}
	
	public static int[] concat(int[] in, int[] out)
	{
		int[] sum = new int[in.length + out.length];
		int i;
		for(i = 0; i < in.length; i++)
		{
			sum[i] = in[i];
		}
		for(i = 0; i < out.length; i++)
		{
			sum[in.length + i] = out[i];
		}
		return sum;
	}
	
	//
	// conversion to byte
	//
	public static void copyBytes(byte[] in, int inOffset, byte[] out,
			int outOffset, int length)
	{
		for(int i = 0; i < length; i++)
		{
			in[i + inOffset] = out[i + outOffset];
		}
	}
	
	public static void charsToBytes(byte[] in, int inOffset, char[] out,
			int outOffset, int length)
	{
		// length counts destination bytes: length / 2 chars are read, and each fills two bytes,
		// high byte first, so 0x1234 gives 0x12, 0x34.
		int numberOfBytesToConvert = length / 2;
		for(int i = 0, src = 0; i < numberOfBytesToConvert; i++, src += 2)
		{
			char char_i = out[i + outOffset];
			in[src + inOffset] = (byte)(char_i >> 8);
			in[src + 1 + inOffset] = (byte)char_i;
		}
	}
	
	public static void intsToBytes(byte[] in, int inOffset, int[] out,
			int outOffset, int length)
	{
		// length counts destination bytes; 0x12345678 becomes 0x12 0x34 0x56 0x78.
		int numberOfIntsToConvert = length / 4;
		for(int i = 0, src = 0; i < numberOfIntsToConvert; i++, src += 4)
		{
			int int_i = out[i + outOffset];
			in[src + inOffset] = (byte)(int_i >> 24);
			in[src + 1 + inOffset] = (byte)(int_i >> 16);
			in[src + 2 + inOffset] = (byte)(int_i >> 8);
			in[src + 3 + inOffset] = (byte)int_i;
		}
	}
	
	public static void shortsToBytes(byte[] in, int inOffset, short[] out,
			int outOffset, int length)
	{
		int numberOfShortsToConvert = length / 2;
		for(int i = 0, src = 0; i < numberOfShortsToConvert; i++, src += 2)
		{
			short short_i = out[i + outOffset];
			in[src + inOffset] = (byte)(short_i >> 8);
			in[src + 1 + inOffset] = (byte)short_i;
		}
	}
	
	public static void copyBytes(byte[] in, byte[] out, int length)
	{
		for(int i = 0; i < length; i++)
		{
			in[i] = out[i];
		}
	}
	
	public static void charsToBytes(byte[] in, char[] out, int length)
	{
		// length >> 1 equals length / 2 for non-negative length.
		int numberOfBytesToConvert = length >> 1;
		for(int i = 0, src = 0; i < numberOfBytesToConvert; i++, src += 2)
		{
			char char_i = out[i];
			in[src] = (byte)(char_i >> 8);
			in[src + 1] = (byte)char_i;
		}
	}
	
	public static void intsToBytes(byte[] in, int[] out, int length)
	{
		int numberOfIntsToConvert = length >> 2;
		for(int i = 0, src = 0; i < numberOfIntsToConvert; i++, src += 4)
		{
			int int_i = out[i];
			in[src] = (byte)(int_i >> 24);
			in[src + 1] = (byte)(int_i >> 16);
			in[src + 2] = (byte)(int_i >> 8);
			in[src + 3] = (byte)int_i;
		}
	}
	
	public static void shortsToBytes(byte[] in, short[] out, int length)
	{
		int numberOfShortsToConvert = length >> 1;
		for(int i = 0, src = 0; i < numberOfShortsToConvert; i++, src += 2)
		{
			short short_i = out[i];
			in[src] = (byte)(short_i >> 8);
			in[src + 1] = (byte)short_i;
		}
	}
	
	//
	// conversion to char
	//
	public static void bytesToChars(char[] in, int inOffset, byte[] out,
			int outOffset, int length)
	{
		// Packs length / 2 byte pairs into chars, high byte first, with 0xFF masks against sign
		// extension.
		int numberOfCharsToConvert = length / 2;
		for(int i = 0, src = 0; i < numberOfCharsToConvert; i++, src += 2)
		{
			in[i + inOffset] = (char)((out[src + outOffset] & 0xFF) << 8 | out[src + 1 + outOffset] & 0xFF);
		}
	}
	
	public static void copyChars(char[] in, int inOffset, char[] out,
			int outOffset, int length)
	{
		for(int i = 0; i < length; i++)
		{
			in[i + inOffset] = out[i + outOffset];
		}
	}
	
	public static void intsToChars(char[] in, int inOffset, int[] out,
			int outOffset, int length)
	{
		// Splits length / 4 ints into two chars each, high half first.
		int numberOfIntsToConvert = length / 4;
		for(int i = 0, src = 0; i < numberOfIntsToConvert; i++, src += 2)
		{
			int int_i = out[i + outOffset];
			in[src + inOffset] = (char)(int_i >> 16);
			in[src + 1 + inOffset] = (char)int_i;
		}
	}
	
	public static void shortsToChars(char[] in, int inOffset, short[] out,
			int outOffset, int length)
	{
		// The cast keeps the bits, so short -1 becomes char 0xFFFF.
		for(int i = 0; i < length; i++)
		{
			in[i + inOffset] = (char)out[i + outOffset];
		}
	}
	
	public static void bytesToChars(char[] in, byte[] out, int length)
	{
		int numberOfCharsToConvert = length / 2;
		for(int i = 0, src = 0; i < numberOfCharsToConvert; i++, src += 2)
		{
			in[i] = (char)((out[src] & 0xFF) << 8 | out[src + 1] & 0xFF);
		}
	}
	
	public static void copyChars(char[] in, char[] out, int length)
	{
		for(int i = 0; i < length; i++)
		{
			in[i] = out[i];
		}
	}
	
	public static void intsToChars(char[] in, int[] out, int length)
	{
		int numberOfIntsToConvert = length / 4;
		for(int i = 0, src = 0; i < numberOfIntsToConvert; i++, src += 2)
		{
			int int_i = out[i];
			in[src] = (char)(int_i >> 16);
			in[src + 1] = (char)int_i;
		}
	}
	
	public static void shortsToChars(char[] in, short[] out, int length)
	{
		for(int i = 0; i < length; i++)
		{
			in[i] = (char)out[i];
		}
	}
	
	//
	// conversion to int
	//
	public static void bytesToInts(int[] in, int inOffset, byte[] out,
			int outOffset, int length)
	{
		// length counts source bytes; length / 4 big-endian ints are written starting at
		// in[inOffset].
		int numberOfIntsToConvert = length / 4;
		for(int i = 0, src = 0; i < numberOfIntsToConvert; i++, src += 4)
		{
			in[i + inOffset] = (out[src + outOffset] & 0xFF) << 24 | (out[src + 1 + outOffset] & 0xFF) << 16
					| (out[src + 2 + outOffset] & 0xFF) << 8 | (out[src + 3 + outOffset] & 0xFF);
		}
	}
	
	public static void charsToInts(int[] in, int inOffset, char[] out,
			int outOffset, int length)
	{
		int numberOfIntsToConvert = length / 4;
		for(int i = 0, src = 0; i < numberOfIntsToConvert; i++, src += 2)
		{
			in[i + inOffset] = (out[src + outOffset] & 0xFFFF) << 16 | out[src + 1 + outOffset] & 0xFFFF;
		}
	}
	
	public static void copyInts(int[] in, int inOffset, int[] out,
			int outOffset, int length)
	{
		for(int i = 0; i < length; i++)
		{
			in[i + inOffset] = out[i + outOffset];
		}
	}
	
	public static void shortsToInts(int[] in, int inOffset, short[] out,
			int outOffset, int length)
	{
		// Builds length / 4 ints from short pairs, with the first short in the high half, masked
		// as in shortsToInts.
		int numberOfIntsToConvert = length / 4;
		for(int i = 0, src = 0; i < numberOfIntsToConvert; i++, src += 2)
		{
			in[i + inOffset] = (out[src + outOffset] & 0xFFFF) << 16 | out[src + 1 + outOffset] & 0xFFFF;
		}
	}
}
