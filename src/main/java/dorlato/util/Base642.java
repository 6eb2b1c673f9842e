/*
 * Standard Base64 with the A-Z, a-z, 0-9, +, / alphabet and '=' padding. encode turns each 3-byte
 * group into 4 characters and pads the last group. decode reverses this, handling the final 4
 * characters separately so that the padding fixes the output length. Characters outside the
 * alphabet decode as zero bits rather than causing an error. selfTest round-trips prefixes of a
 * fixed string.
 */
package dorlato.util;

public class Base642 {

	/**
	 * Indexed by a 6-bit value from 0 to 63; toBase64Char throws ArrayIndexOutOfBoundsException
	 * for anything outside that range.
	 */
	private static byte[] ALPHABET;

	static {
		ALPHABET = new byte[]{
				(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I',
				(byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R',
				(byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z',
				(byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i',
				(byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r',
				(byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z',
				(byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
				(byte) '8', (byte) '9', (byte) '+', (byte) '/'
		};
	}

	public static byte toBase64Char(byte b) {return ALPHABET[b];}


	public static byte[] decode(String encodedStr) {

		byte[] got = encodedStr.getBytes();
		int len = got.length;

		// Empty input, or a length that is not a multiple of 4, returns null rather than throwing.
		if (len == 0 || len % 4 != 0) {return null;}

		int padding = 0;
		// Each '=' at the end drops one output byte, e.g. "TWE=" gives 3 - 1 = 2 bytes.
		int length = (len / 4) * 3;

		if (got[len - 1] == '=') {
			length--;
			if (got[len - 2] == '=') {
				length--;
				padding=2;
			} else {
				padding=1;
			}
		}
		
		byte[] out = new byte[length];

		int codesProcessed = 0;
		int index = 0;

		int integerRepresentation = 0;
		
		int i;

		// Covers all groups except the last four characters; each 6-bit value is shifted in, and
		// every fourth one emits 3 bytes.
		for (i = 0; i < len - 4; i++) {

			byte value = got[i];

			if (value == '+') {
				integerRepresentation = (integerRepresentation << 6) | 0x3E;
			}
			else if (value == '/') {
				integerRepresentation = (integerRepresentation << 6) | 0x3F;
			} 
			else if (isDigit(got[i])) {
				integerRepresentation = (integerRepresentation << 6) | (got[i] + 4); // [0  - 9] =>  4 +  0
			}
			else if(isUpperAlpha(got[i])) {
				integerRepresentation = (integerRepresentation << 6) | (got[i] - 65); // [A  - Z] => 65 +  0
			}	
			else if(isLowerAlpha(got[i])) {
				integerRepresentation = (integerRepresentation << 6) | (got[i] - 71); // [a  - z] => 71 + 26
			}
			else {
				// characters outside the alphabet still take a 6-bit slot
				integerRepresentation = integerRepresentation << 6;
			}

			codesProcessed++;

			if (codesProcessed >= 4) {
				out[index] = (byte) ((integerRepresentation & 0x00FF0000) >>> 16);
				out[index + 1] = (byte) ((integerRepresentation & 0x0000FF00) >>> 8);
				out[index + 2] = (byte) ((integerRepresentation & 0x000000FF) >>> 0);

				index += 3;

				integerRepresentation = 0;
				codesProcessed = 0;
			}
		}
		
		int last = 0;
		
		// The final group always runs here, e.g. "TWE=" packs 19, 22, 4 and a zero slot into last,
		// whose top two bytes are 'M' and 'a'.
		for (; i < len; i++) {

			byte value = got[i];

			if (value == '+') {
				last = (last << 6) | 0x3E;
			}
			else if (value == '/') {
				last = (last << 6) | 0x3F;
			}
			else if (isDigit(got[i])) {
				last = (last << 6) | (got[i] + 4); // [0  - 9] =>  4 +  0
			}
			else if(isUpperAlpha(got[i])) {
				last = (last << 6) | (got[i] - 65); // [A  - Z] => 65 +  0
			}	
			else if(isLowerAlpha(got[i])) {
				last = (last << 6) | (got[i] - 71); // [a  - z] => 71 + 26
			}
			else {
				// padding '=' and other characters still take a 6-bit slot
				last = last << 6;
			}
		}

		// padding decides how many of last's bytes are real: one for "==", two for "=", and all
		// three otherwise.
		switch (padding) {

			case 2:
				
				out[index] = (byte)((last & 0x00FF0000) >>> 16);
				break;

			case 1:
				
				out[index] = (byte)((last & 0x00FF0000) >>> 16);
				out[index + 1] = (byte)((last & 0x0000FF00) >>> 8);
				break;
				
			case 0:

				out[index] = (byte)((last & 0x00FF0000) >>> 16);
				out[index + 1] = (byte)((last & 0x0000FF00) >>> 8);
				out[index + 2] = (byte)((last & 0x000000FF) >>> 0);
				
				break;

		}

		return out;
	}



	public static String encode(byte[] input) {
		if (input == null) {return null;}
		if (input.length == 0) {return "";}

		int gruops = 0;
		int length = input.length;

		// Output always has 4 characters per started 3-byte group, e.g. 5 bytes make 2 groups and
		// 8 characters.
		int leftOver = length % 3;

		if (leftOver != 0) {
			gruops = length / 3 + 1;
		} else {
			gruops = length / 3;
		}

		byte[] output = new byte[gruops * 4];
		int outputIndex = 0;

		int index = 0;
		int value = 0;
		
		if (length >= 3) {
			index = 0;
			value = 0;
			// The first character takes the top 6 bits of the first byte, the second its low 2
			// bits plus 4 from the next byte, the third 4 plus 2 from the last byte, and the
			// fourth the last byte's low 6. The masks undo sign extension of negative bytes.
			for (; index <= length - 3; index += 3, outputIndex += 4) {
				output[outputIndex]     = toBase64Char((byte) ((input[index] >>> 2) & 0x3F));
				value                   = (input[index] << 4) & 0x30;
				output[outputIndex + 1] = toBase64Char((byte) (value | ((input[index + 1] >>> 4) & 0x0F)));
				value                   = (input[index + 1] << 2) & 0x3C;
				output[outputIndex + 2] = toBase64Char((byte) (value | ((input[index + 2] >>> 6) & 0x03)));
				output[outputIndex + 3] = toBase64Char((byte)  (input[index + 2] & 0x3F));
			}                    
		}                    
		                    
		// index and outputIndex now point past the full groups; the remaining 1 or 2 bytes are
		// zero-padded into characters and finished with '='.
		switch (leftOver) {    
			case 2:
				output[outputIndex]     = toBase64Char((byte) ((input[index] >>> 2) & 0x3F));
				value                   = (input[index] << 4) & 0x30;
				output[outputIndex + 1] = toBase64Char((byte)(value | (((input[index + 1] >>> 4) & 0x0F))));
				output[outputIndex + 2] = toBase64Char((byte) (((input[index + 1]) << 2) & 0x3C));
				output[outputIndex + 3] = '=';
				break;

			case 1:
				output[outputIndex]     = toBase64Char((byte) ((input[index] >>> 2) & 0x3F));
				output[outputIndex + 1] = toBase64Char((byte) ((input[index] << 4) & 0x30));
				output[outputIndex + 2] = '=';
				output[outputIndex + 3] = '=';
				break;
		}
		
		return new String(output);
	}

	public static boolean isDigit(byte c) {return ((c >= '0') && (c <= '9'));}

	public static boolean isLowerAlpha(byte c) {return ((c >= 'a') && (c <= 'z'));}

	public static boolean isUpperAlpha(byte c) {return ((c >= 'A') && (c <= 'Z'));}

	public static void selfTest(String[] args) {

		// Prints an OK line only for lengths 1 to 7 whose round trip matches; a mismatch prints
		// nothing.
		for (int i = 1; i < 8; i++) {

			String org = "TEST..! ".substring(0, i);

			byte[] toEncode = org.getBytes();

			String encoded = encode(toEncode);
			byte[] decoded = decode(encoded);

			if (new String(decoded).equals(org)) {System.out.println("same ... [OK]");}
		}
	}
}
