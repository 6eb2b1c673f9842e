/*
 * Wraps the opcode-based RemoteCipher in a stateful object that can be fed data in pieces. The
 * transformation string, or the defaults, pick the opcodes. init then sets the direction, key and
 * iv, and the data and sizing methods throw IllegalStateException while the mode is still NONE.
 * Each data method first joins the held-back pending bytes with the new input. The
 * processBlocks-based methods send only whole key-length blocks through the unpadded opcode and
 * hold the remainder in pending. update, updateFinal, processBytes and the finish family send
 * everything through the padded opcode and leave pending empty.
 */
package dorlato.crypto2;

import dorlato.util.ByteArrays;

import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

import javax.crypto.NoSuchPaddingException;

public class BlockCipher {
	final static boolean debug = false;
	private static final int  NONE   = 0;
	public static final int  ENCRYPT_MODE = 1;
	public static final int  DECRYPT_MODE = 2;

	protected static int ALGO_TAG_11 = 11;
	protected static int ALGO_TAG_12 = 12;
	protected static int ALGO_TAG_13 = 13;


	/**
	 * Stays NONE until init runs. ENCRYPT_MODE selects symmetricCipher, and any other value set by
	 * init is treated as decryption through symmetricCipherNext.
	 */
	int opMode = NONE;
	RemoteCipher remote = new RemoteCipher();
	/**
	 * Its length serves as the block size in processBlocks and getOutputSize.
	 */
	byte[] key;
	/**
	 * This is the same array passed to init. processBlocks overwrites its first 16 bytes after
	 * each remote call so the next call chains from the last ciphertext block.
	 */
	byte[] iv;
	/**
	 * Input bytes held back between calls; null means nothing is held.
	 */
	byte[] pending;

	/**
	 * algorithm is the opcode for the final and one-shot paths, while operation is the opcode
	 * processBlocks uses for whole blocks.
	 */
	int algorithm;
	int operation;
	int cipherMode;
	int padding;



	/**
	 * Gives the same settings as the transformation SEED/CBC/NullPadding: the padded SEED opcode
	 * for final pieces and the unpadded one for whole blocks.
	 */
	protected BlockCipher() {
		super();
		algorithm = RemoteCipher.OP_SEED_ENC_PKCS5;
		operation = RemoteCipher.OP_SEED_ENC_NOPAD;
		cipherMode = RemoteCipher.MODE_CBC;
		padding = RemoteCipher.PADDING_NONE;
	}

	/**
	 * Parses a three-part algorithm/mode/padding string. For example, SEED/CBC/PKCS5Padding gives
	 * algorithm 16, operation 14, cipherMode 101 and padding 111. A string with any other token
	 * count, such as AES/CBC, or with an unknown token is rejected with NoSuchAlgorithmException.
	 */
	protected BlockCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
		super();
		
		StringTokenizer st = new StringTokenizer(transformation, "/");
		String[] tns = new String[3];
		// This check runs before tns is filled; a four-part string would otherwise overflow its
		// three slots and a shorter one would leave nulls.
		if (st.countTokens() != 3) {
			throw new NoSuchAlgorithmException("Invalid transformation: " + transformation);
		}
		int ic = 0;
		while (st.hasMoreTokens()) {
			tns[ic] = st.nextToken();
			ic++;
		}
		if (tns[0].equals("SEED")) {
			algorithm = RemoteCipher.OP_SEED_ENC_PKCS5;
			operation = RemoteCipher.OP_SEED_ENC_NOPAD;
		} else if (tns[0].equals("PKCS1")) {
			algorithm = RemoteCipher.OP_SIGN;
		} else if (tns[0].equals("AES")) {
			algorithm = RemoteCipher.OP_AES;
			operation = RemoteCipher.OP_AES;
		} else {
			throw new NoSuchAlgorithmException("Unsupported algorithm: " + tns[0]);
		}

		if (tns[1].equals("CBC")) {
			cipherMode = RemoteCipher.MODE_CBC;
		} else if (tns[1].equals("ECB")) {
			cipherMode = RemoteCipher.MODE_ECB;
		} else {
			throw new NoSuchAlgorithmException("Unsupported operation mode: " + tns[1]);
		}

		if (tns[2].equals("PKCS5Padding")) {
			padding = RemoteCipher.PADDING_PKCS5;
		} else if (tns[2].equals("NullPadding")) {
			padding = RemoteCipher.PADDING_NONE;
		} else {
			throw new NoSuchAlgorithmException("Unsupported padding scheme: " + tns[2]);
		}
	}
	

	public static BlockCipher createDefault() {
		return new BlockCipher();
	}

	public static BlockCipher getInstance(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
		return new BlockCipher(transformation);
	}

	/**
	 * runs the whole blocks of data through the remote cipher and keeps
	 * the trailing partial block pending
	 */
	private byte[] processBlocks(byte[] data) {
		int l = data.length;

		// update buffer
		if (l < key.length) {
			// too short block; save it in buffer and return null
			pending = data;
		}

		// Splits off the tail that does not fill a block. With a 16-byte key, 37 bytes give rl 5:
		// the first 32 are sent and the last 5 become pending. 10 bytes give rl 10, an empty send
		// buffer and a null result. 32 bytes give rl 0 and clear pending.
		int rl = l % key.length;
		byte[] result = null;
		if (rl != 0) {

			// pending block partial
			int processLength = l - rl;
			byte[] temp = new byte[processLength];
			pending = new byte[rl];

			System.arraycopy(data, 0, temp, 0, processLength);
			System.arraycopy(data, processLength, pending, 0, rl);
			data = temp;
		} else {
			pending = null;
		}

		// When no whole block remains, the service is not called and null is returned.
		if (data.length >= key.length) {
			if (opMode == ENCRYPT_MODE) {
				// Whole blocks use operation, the unpadded opcode for SEED, whereas finish uses
				// algorithm.
				result = remote.symmetricCipher(operation, cipherMode, RemoteCipher.OP_BLOCK_DATA, key, iv, data);
				// update iv segment with last block of data for multiple blocks
				System.arraycopy(result, result.length-16,  iv, 0, 16);
			} else {
				// symmetricCipherNext raises the opcode by one to its decrypting partner.
				result = remote.symmetricCipherNext(operation, cipherMode, RemoteCipher.OP_BLOCK_DATA, key, iv, data);

				// When decrypting, the chaining value is the last ciphertext block of the input
				// rather than of the output, so it is copied from data.
				System.arraycopy(data, data.length-16,  iv, 0, 16);
			}
		}

		return result;
	}


	/**
	 * Outside DECRYPT_MODE with PKCS5 padding a whole block is always added, even to aligned
	 * input: with a 16-byte key, 20 bytes give 32 and 32 give 48. Without padding the input length
	 * is returned unchanged. Decryption rounds up to a whole block, so 20 gives 32.
	 */
	public int getOutputSize(int inputLength) throws IllegalStateException {

		int kl = key.length;

		if (opMode == NONE) {
			throw new IllegalStateException("Cipher object is not initialized properly");
		} else if (opMode != DECRYPT_MODE) {
			if (padding == RemoteCipher.PADDING_PKCS5) {
				return (inputLength / kl + 1) * kl;
			}
			return inputLength;

		} else {
			int  of = inputLength / kl;
			if (inputLength % kl != 0) {
				// round up to a whole block
				of++;
			}
			of *= kl;
			return of;
		}
	}

	/**
	 * Flushes pending through finish and copies the result into output at outputOffset. It returns
	 * 0 and writes nothing when no bytes were pending. output must have room for the result or
	 * arraycopy throws.
	 */
	public int doFinalInto(byte[] output, int outputOffset) throws IllegalStateException {

		if (opMode == NONE) {
			throw new IllegalStateException("Cipher object is not initialized properly");
		}

		byte[] b = finish();
		if (b == null) {
			return 0;
		}
		int l = b.length;
		System.arraycopy(b, 0, output, outputOffset, l);
		return l;
	}

	/**
	 * Sends the joined pending and input bytes in one call with the padded algorithm opcode and
	 * the configured padding. The result is written from index 0 of output, and pending is emptied
	 * so nothing carries over to the next call.
	 */
	public int update(byte[] input, int inputOffset, int inputLength, byte[] output) throws IllegalStateException {
		int l;
		if (opMode == NONE) {
			throw new IllegalStateException("Cipher object is not initialized properly");
		}

		byte[] original;
		if (pending != null) {
			original = new byte[(l = pending.length) + inputLength];
			System.arraycopy(pending, 0, original, 0, pending.length);
			System.arraycopy(input, inputOffset, original, pending.length, inputLength);
		} else {
			original = new byte[inputLength];
			System.arraycopy(input, inputOffset, original, 0, inputLength);
		}

		byte[] data;

		if (opMode == ENCRYPT_MODE) {
			data = remote.symmetricCipher(algorithm, cipherMode, padding, key, iv, original);
		} else {
			data = remote.symmetricCipherNext(algorithm, cipherMode, padding, key, iv, original);
		}

		pending = null;
		l = data.length;
		System.arraycopy(data, 0, output, 0, l);

		return l;
	}

    /**
     * Block-aligned variant that writes at outputOffset. Only whole blocks are processed, the rest
     * stays pending for a later call, and 0 is returned when no block was complete.
     */
    public int updateAt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws IllegalStateException {
        if (opMode == NONE) {
            throw new IllegalStateException("Cipher object is not initialized properly");
        }

        byte[] original;

        // Joining before processBlocks lets held-back bytes complete a block: 5 pending plus 11
        // new bytes make one 16-byte block.
        if (pending != null) {

            original = new byte[pending.length + inputLength];
            System.arraycopy(pending, 0, original, 0, pending.length);
            System.arraycopy(input, inputOffset, original, pending.length, inputLength);
        } else {
            original = new byte[inputLength];
            System.arraycopy(input, inputOffset, original, 0, inputLength);
        }

        byte[] data = processBlocks(original);
        if (data == null) {
            return 0;
        }
        int l = data.length;
        System.arraycopy(data, 0, output, outputOffset, l);

        return l;
    }


	/**
	 * Stores the arrays by reference, so processBlocks writes the chaining value back into the
	 * caller's iv array. pending is left untouched, so bytes held from an earlier run are joined
	 * to the next input.
	 */
	public void init(int opmode, byte[] secKeyBytes, byte[] ivbytes) {
		opMode = opmode;
		key = secKeyBytes;
		iv = ivbytes;
	}

	/**
	 * Works like update but returns the service result itself instead of copying it into a caller
	 * buffer. pending is cleared as soon as it has been joined.
	 */
	public byte[] processBytes(byte[] input, int inputOffset, int inputLength) throws IllegalStateException {
		if (opMode == NONE) {
			throw new IllegalStateException("Cipher object is not initialized properly");
		}

		byte[] original;
		if (pending != null) {
			original = new byte[(inputLength + pending.length)];
			System.arraycopy(pending, 0, original, 0, pending.length);
			System.arraycopy(input, inputOffset, original, pending.length, inputLength);
			pending = null;
		} else {
			original = new byte[inputLength];
			System.arraycopy(input, inputOffset, original, 0, inputLength);
		}

		byte[] data;
		if (opMode == ENCRYPT_MODE) {
			data = remote.symmetricCipher(algorithm, cipherMode, padding, key, iv, original);
		} else {
			data = remote.symmetricCipherNext(algorithm, cipherMode, padding, key, iv, original);
		}

		return data;
	}


	/**
	 * Same flow as updateAt, with output written from index 0.
	 */
	public int updateInto(byte[] input, int inputOffset, int inputLength, byte[] output) throws IllegalStateException {

		if (opMode == NONE) {
			throw new IllegalStateException("Cipher object is not initialized properly");
		}

		byte[] original;

		if (pending != null) {
			original = new byte[pending.length + inputLength];
			System.arraycopy(pending, 0, original, 0, pending.length);
			System.arraycopy(input, inputOffset, original, pending.length, inputLength);
		} else {
			original = new byte[inputLength];
			System.arraycopy(input, inputOffset, original, 0, inputLength);
		}

		byte[] data = processBlocks(original);
		if (data == null) {
			return 0;
		}
		int l = data.length;
		System.arraycopy(data, 0, output, 0, l);

		return l;
	} // updateInto()

	/**
	 * Processes the joined bytes in one padded call and writes them at outputOffset. pending is
	 * cleared only after the copy, so it is still set if the copy throws.
	 */
	public int updateFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws IllegalStateException {

		if (opMode == NONE) {
			throw new IllegalStateException("Cipher object is not initialized properly");
		}

		int l;
		byte[] original;
		if (pending != null) {
			original = new byte[(l = pending.length) + inputLength];
			System.arraycopy(pending, 0, original, 0, pending.length);
			System.arraycopy(input, inputOffset, original, pending.length, inputLength);
		} else {
			original = new byte[inputLength];
			System.arraycopy(input, inputOffset, original, 0, inputLength);
		}

		byte[] data;

		if (opMode == ENCRYPT_MODE) {
			data = remote.symmetricCipher(algorithm, cipherMode, padding, key, iv, original);
		} else {
			data = remote.symmetricCipherNext(algorithm, cipherMode, padding, key, iv, original);
		}
	
		l = data.length;
		System.arraycopy(data, 0, output, outputOffset, l);

		pending = null;
		
		return l;
	}

	/**
	 * Returns null without any service call when nothing is pending. Otherwise it sends the held
	 * bytes with the padded algorithm opcode and clears pending.
	 */
	public byte[] finish() throws IllegalStateException {

		if (opMode == NONE) {
			throw new IllegalStateException("Cipher object is not initialized properly");
		}
		if (pending == null) {
			return null;
		}		

		byte[] data;
		if (opMode == ENCRYPT_MODE) {
			data = remote.symmetricCipher(algorithm, cipherMode, padding, key, iv, pending);
		} else {
			data = remote.symmetricCipherNext(algorithm, cipherMode, padding, key, iv, pending);
		}

		pending = null;

		return data;
	}


	/**
	 * Prepends any pending bytes to input, parks the whole result as pending and lets finish send
	 * and clear it.
	 */
	public byte[] doFinal(byte[] input) throws IllegalStateException {

		if (opMode == NONE) {
			// no active cipher algorithm set
			throw new IllegalStateException("Cipher object is not initialized properly");
		}

		if (pending != null) {
			input = ByteArrays.concat(pending, input);
		}

		pending = input;
		return finish();

	}

	/**
	 * Returns the output of processBlocks, which is null when the joined bytes do not reach one
	 * whole block; the remainder stays pending.
	 */
	public byte[] processSlice(byte[] input, int inputOffset, int inputLength) throws IllegalStateException {

		if (opMode == NONE) {
			// no active cipher algorithm set
			throw new IllegalStateException("Cipher object is not initialized properly");
		}

		byte[] original;

		if (pending != null) {
			original = new byte[pending.length + inputLength];
			System.arraycopy(pending, 0, original, 0, pending.length);
			System.arraycopy(input, inputOffset, original, pending.length, inputLength);
		} else {
			original = new byte[inputLength];
			System.arraycopy(input, inputOffset, original, 0, inputLength);
		}

		byte[] data = processBlocks(original);

		return data;
	}

	/**
	 * Same flow as doFinal, but it joins into pending directly.
	 */
	public byte[] finishWith(byte[] input) throws IllegalStateException {
		if (opMode == NONE) {
			// no active cipher algorithm set
			throw new IllegalStateException("Cipher object is not initialized properly");
		}

		if (pending != null) {
			pending = ByteArrays.concat(pending, input);
		} else {
			pending = input;
		}

		return finish();
	}
}
