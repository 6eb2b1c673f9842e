/*
 * Reads a stream whose head is an 8-byte length header, a 16-byte AES initialization vector and an
 * AES-CBC encrypted chunk, followed by bytes that are not encrypted. The constructor checks the
 * header, decrypts the whole chunk at once and keeps the plaintext in mDecryptedChunk. Both read
 * methods hand out that plaintext first, advancing mDecryptedChunkOffset. Once the chunk is
 * drained and set to null, they pass reads straight through to the wrapped stream.
 */
package net.jalsavo.papyrus;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PapyrusEncryptedInputStream extends InputStream implements Closeable {

    /**
     * Thrown without a message for every header, length, end-of-stream or decryption failure, so
     * callers cannot tell these cases apart.
     */
    public static class InputStreamError extends IOException {

        private static final long serialVersionUID = 1L;

    }

    private final InputStream mStream;
    /**
     * Plaintext not yet read, with mDecryptedChunkOffset pointing at the next byte to return; null
     * once drained or when the chunk length is zero.
     */
    private          byte[]    mDecryptedChunk;
    private          int       mDecryptedChunkOffset;

    @Override
    public int available() throws IOException {
        int i = 0;
        if (mDecryptedChunk != null)
            i = mDecryptedChunk.length - mDecryptedChunkOffset;
        return i + mStream.available();
    }

    @Override
    public void close() throws IOException {
        mStream.close();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws IOException {
        close();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (mDecryptedChunk != null) {
            // A call served from the chunk returns at most what is left there and does not top up
            // from mStream, so it can return fewer than length bytes before the end.
            int n = Math.min(length, mDecryptedChunk.length - mDecryptedChunkOffset);
            for (int i = 0; i < n; ++i)
                buffer[offset + i] = mDecryptedChunk[mDecryptedChunkOffset + i];
            if ((mDecryptedChunkOffset += n) == mDecryptedChunk.length)
                mDecryptedChunk = null;
            return n;
        } else {
            return mStream.read(buffer, offset, length);
        }
    }

    @Override
    public int read() throws IOException {
        if (mDecryptedChunk != null) {
            // The byte is sign-extended here, so the mask below keeps the result in 0..255 and
            // leaves -1 free to mean end of stream.
            int c = mDecryptedChunk[mDecryptedChunkOffset++];
            if (mDecryptedChunkOffset == mDecryptedChunk.length)
                mDecryptedChunk = null;
            return c & 0xff;
        } else {
            return mStream.read();
        }
    }

    public PapyrusEncryptedInputStream(InputStream stream, byte[] cipherKey) throws IOException {
        mStream = stream;
        // These size checks depend on available() reporting every byte left; 24 covers the 8-byte
        // header plus the 16-byte vector.
        int n = stream.available();
        if (n < 24)
            throw new InputStreamError();
        byte[] buffer = new byte[8];
        forceRead(buffer);
        // x is the plaintext length and y the ciphertext length, both read little-endian.
        int x = makeInt32(buffer, 0);
        int y = makeInt32(buffer, 4);
        n -= 24;
        if (x > n)
            throw new InputStreamError();
        if (y % 16 != 0)
            throw new InputStreamError();
        // A longer ciphertext must be x rounded up to a whole 16-byte block, adding a full block
        // when x is already aligned: x = 20 needs y = 32, and x = 32 with a larger y needs 48.
        if (y > x) {
            final int z = x % 16;
            if (y != x + 16 - z)
                throw new InputStreamError();
        }
        if (n < y)
            throw new InputStreamError();
        byte[] initVector = new byte[16];
        forceRead(initVector);
        if (y > 0) {
            if (stream.available() < y)
                throw new InputStreamError();
            try {
                Cipher cipher = makeCipher(Cipher.DECRYPT_MODE, cipherKey, initVector);
                byte[] cipherText = new byte[y];
                forceRead(cipherText);
                // With no padding in the cipher, doFinal yields exactly y bytes; any failure here,
                // including a null cipher from makeCipher, ends up as InputStreamError.
                mDecryptedChunk = cipher.doFinal(cipherText);
                mDecryptedChunkOffset = 0;
                if (y > x) {
                    buffer = new byte[x];
                    for (int i = 0; i < x; ++i)
                        buffer[i] = mDecryptedChunk[i];
                    // Only the first x bytes are real data; with x = 0 nothing is left, and reads
                    // go straight to mStream.
                    mDecryptedChunk = x > 0 ? buffer : null;
                }
            } catch (Exception e) {
                throw new InputStreamError();
            }
        }
    }

    /**
     * Loops because a single read may return fewer bytes than asked; hitting the end before the
     * buffer is full throws.
     */
    private void forceRead(byte[] buffer) throws IOException {
        int n = buffer.length;
        while (n > 0) {
            final int s = mStream.read(buffer, buffer.length - n, n);
            if (s < 0)
                throw new InputStreamError();
            n -= s;
        }
    }

    /**
     * Uses the "BC" provider; returns null on any failure instead of throwing.
     */
    private static Cipher makeCipher(int opmode, byte[] cipherKey, byte[] initVector) {
        SecretKeySpec secretKey = new SecretKeySpec(cipherKey, "AES");
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(initVector);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding", "BC");
            cipher.init(opmode, secretKey, paramSpec);
            return cipher;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Little-endian: bytes 0x20 0x01 0x00 0x00 give 0x20 + (0x01 << 8) = 288.
     */
    private static int makeInt32(byte[] buffer, int offset) {
        int b0 = buffer[offset] & 0xff;
        int b1 = buffer[offset + 1] & 0xff;
        int b2 = buffer[offset + 2] & 0xff;
        int b3 = buffer[offset + 3] & 0xff;
        return (b0 + (b1 << 8) + (b2 << 16) + (b3 << 24));
    }

}
