/*
 * Presents a wrapped byte stream as cipher output in 512-byte blocks: each block is read into
 * data, passed through XSyncCipher.cipher with the key state, then handed out. pos counts bytes
 * handed out and is capped by totalCipherSize. dataIdx is the next index in data, and zero means
 * the next read loads a fresh block. skip reads up to the block boundary, jumps whole blocks in
 * the raw stream, then reads the rest, keeping pos aligned with the underlying stream.
 */
package com.talsara.xsync.core;

import com.talsara.xsync.SimpleLogger;
import com.talsara.xsync.XSyncException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class XSyncCipherInputStream extends InputStream 
{
	private final int CIPHER_BLOCK_SIZE = 512;

	private byte[] data = new byte[CIPHER_BLOCK_SIZE];
	private BufferedInputStream bis = null;
	private int readNum = 0;

	private XSyncCipherState cipherState = null;
	private int cipherSkipBlock = 0;
	private int cipherStartPosition = 0;
	private long totalCipherSize = 0;
	/**
	 * Length handed to the cipher call; setCipherMode sets it to 64 for mode 0 or 512 for mode 1.
	 */
	private int cipherSize = 64;

	private long pos = 0;
	private int dataIdx = 0;
	
	private int cipherRunningMode = 0;

	/**
	 * The byte parameter named cipherState shadows the field: the field gets an XSyncCipherState
	 * built from key, and the byte only picks the cipher size.
	 */
	public XSyncCipherInputStream(int cipherRunningMode, InputStream in, byte[] key, byte cipherState, long contentSize) throws XSyncException 
	{
		this.cipherRunningMode = cipherRunningMode;
		this.bis = new BufferedInputStream(in);
		this.cipherState = new XSyncCipherState(key);
		this.cipherSkipBlock = 0;
		this.cipherStartPosition = 0;
		this.totalCipherSize = contentSize;
		this.cipherRunningMode = cipherRunningMode;

		setCipherMode(cipherState);
	}

	/**
	 * Treats the whole file as content, with cipher mode 1 and cipherRunningMode left at 0.
	 */
	public XSyncCipherInputStream(File encryptedFile, byte[] key) throws XSyncException, FileNotFoundException 
	{
		this.bis = new BufferedInputStream(new FileInputStream(encryptedFile));
		this.cipherState = new XSyncCipherState(key);
		this.cipherSkipBlock = 0;
		this.cipherStartPosition = 0;
		this.totalCipherSize = encryptedFile.length();

		setCipherMode((byte) 1);
	}
	
	private void makeBuffer() throws XSyncException 
	{
		try 
		{
			readNum = bis.read(data);
			
			// The cipher runs only when the counter was zero or below before the decrement; the
			// state is reset after every block, before the next one is loaded.
			if ((cipherSkipBlock--) <= 0) 
			{
				XSyncCipher.cipher(cipherState.getState(), cipherSize, cipherStartPosition, data, cipherRunningMode);
				cipherState.reset();
			}

		} 
		catch (Exception e) 
		{
			throw new XSyncException(XSyncException.XDRM_E_CNT_CANNOTSETKEY, "xsync content decryption error.", e);
		}
	}
	
	/**
	 * Returns how many bytes were skipped, stopping early once skip reports zero.
	 */
	private long skipInputStream(InputStream is, long n) throws IOException
	{
        long remaining = n;
        long skipped = 0;
        
        while (remaining != 0) 
        {
            skipped = is.skip(remaining);
            if (skipped == 0)
                break;
            remaining -= skipped;
        }
        return n - remaining;
	}

	@Override
	public int available() throws IOException 
	{
		return bis.available();
	}

	@Override
	public void close() throws IOException 
	{
		if (bis != null) 
		{
			try 
			{
				bis.close();
			}
			catch (IOException e) 
			{
				SimpleLogger.getInstance().error(this, "cannot close inputstream. " + e.getMessage());
			}
		}
	}

	protected void setCipherMode(byte cipherMode) throws XSyncException 
	{
		if (cipherMode == 0) 
		{
			cipherSize = 64;
		} 
		else if (cipherMode == 1) 
		{
			cipherSize = 512;
		} 
		else
		{
			throw new XSyncException(XSyncException.XDRM_E_CNT_CANNOTSETKEY, "invalid cipher mode");
		}
	}

	@Override
	public long skip(long p_n) throws IOException 
	{
		long n = p_n;
		long totalRemain = 0;
		int len = 0;

		if (n > (totalCipherSize - pos))
		{
			n = (totalCipherSize - pos);
		}

		if (n == 0)
		{
			return 0;
		}

		// prevRemain becomes the bytes left to the next block boundary, capped at n; e.g. pos 100
		// and n 1500 give 412, then count 2 whole blocks (1024 bytes) and len 64 trailing bytes.
		int prevRemain = (int) (pos % CIPHER_BLOCK_SIZE);
		
		if (prevRemain != 0)
		{
			prevRemain = CIPHER_BLOCK_SIZE - prevRemain;
		}

		if (prevRemain > n)
		{
			prevRemain = (int) (n);
		}

		if (prevRemain > p_n)
		{
			prevRemain = (int) (p_n);
		}
		
		totalRemain = n - prevRemain;

		long count = totalRemain / CIPHER_BLOCK_SIZE;
		long skipBytes = CIPHER_BLOCK_SIZE * count;

		long remain = n - skipBytes;
		remain -= prevRemain;

		len = remain > 0 ? (int) remain : 0;

		read(new byte[prevRemain], 0, prevRemain);
		
		// whole blocks are skipped without decryption; makeBuffer skips their cipher step
		long skipped = skipInputStream(bis, skipBytes);
		// skip may return zero before the end of the stream, so the rest of the raw bytes are
		// consumed one read at a time.
		while (skipped < skipBytes && bis.read() != -1)
		{
			skipped++;
		}
		
		pos += (skipped);
		
		cipherSkipBlock -= count;

		// The underlying stream ended early: the result leaves out the unskipped bytes and the
		// trailing part, which was never read.
		if (skipped < skipBytes)
		{
			return n - (skipBytes - skipped) - len;
		}

		read(new byte[len], 0, len);

		return n;
	}

	@Override
	public int read() throws IOException 
	{
		if (pos >= totalCipherSize)
		{
			return -1;
		}

		if (dataIdx == 0) 
		{
			try 
			{
				makeBuffer();
			} 
			catch (XSyncException e) 
			{
				throw new IOException(e.getMessage());
			}
		}

		if (readNum == -1) 
		{
			return -1;
		}

		// Handing out the last byte of a block resets dataIdx so the next call loads a fresh
		// block; for a full block that is index 511.
		if (dataIdx == (readNum - 1)) 
		{
			dataIdx = 0;
			pos++;
			return data[readNum - 1] & 0xff;
		} 
		else 
		{
			pos++;
			return data[dataIdx++] & 0xff;
		}
	}

	@Override
	public int read(byte[] p_b, int off, int len) throws IOException 
	{
		if (p_b == null) 
		{
			throw new NullPointerException();
		} 
		else if (off < 0 || len < 0 || len > (p_b.length - off)) 
		{
			throw new IndexOutOfBoundsException();
		}

		int offset = off;

		if (len == 0) 
		{
			return (0);
		}

		// Clamps len to the bytes left before totalCipherSize; nothing left means end of stream.
		if (len > (totalCipherSize - pos)) 
		{
			len = (int) (totalCipherSize - pos);
		}

		if (len == 0) 
		{
			return (-1);
		}

		int remain = len;

		while (remain != 0) 
		{
			if (dataIdx == 0) 
			{
				try 
				{
					makeBuffer();
				} 
				catch (XSyncException e) 
				{
					throw new IOException(e.getMessage());
				}
			}

			if (readNum == -1) 
			{
				// End of the underlying stream returns the bytes copied so far, or -1 when none
				// were.
				return (len - remain) > 0 ? (len - remain) : -1;
			}

			if (dataIdx == (readNum - 1)) {
				dataIdx = 0;
				pos++;
				remain--;
				p_b[offset++] = data[readNum - 1];
				continue;
			}

			int copyBlock = 0;

			// Copies whatever remains in the current block or what is still wanted, whichever is
			// smaller.
			if ((readNum - dataIdx) < remain)
			{
				copyBlock = readNum - dataIdx;
			}
			else
			{
				copyBlock = remain;
			}

			System.arraycopy(data, dataIdx, p_b, offset, copyBlock);

			pos += copyBlock;
			offset += copyBlock;
			remain -= copyBlock;
			dataIdx += copyBlock;

			if (dataIdx == readNum) 
			{
				dataIdx = 0;
			}
		}

		return len;
	}

}
