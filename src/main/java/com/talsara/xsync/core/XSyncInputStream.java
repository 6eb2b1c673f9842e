/*
 * Serves decrypted content as an InputStream in one of two running modes fixed at construction. In
 * mode 1 it reads the file from dataOffset through a buffered stream in 512-byte blocks, and
 * makeBuffer deciphers the first cipherSize bytes of each block once cipherSkipBlock blocks have
 * passed. Single-byte read, block read and skip all share the data buffer, dataIdx and readNum and
 * advance pos. In other modes, block reads, length and close go to XSync20Api on the supplied
 * context, which must be non-null with a nonzero pointer.
 */
package com.talsara.xsync.core;

import com.talsara.xsync.SimpleLogger;
import com.talsara.xsync.XSyncException;
import com.talsara.xsync20.android.api.XDRM_CTRL_CONTEXT;
import com.talsara.xsync20.android.api.XSync20Api;
import com.talsara.xsync20.android.api.EncryptionType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XSyncInputStream extends InputStream {
	private final int CIPHER_BLOCK_SIZE = 512;
	/**
	 * Counted down on each buffer fill; blocks read while it is still positive are left
	 * undeciphered.
	 */
	private int cipherSkipBlock = 0;
	private int cipherStartPosition = 0;
	/**
	 * Bytes placed in data by the last fill, or -1 at end of file.
	 */
	private int readNum = 0;
	private byte[] data = new byte[512];
	/**
	 * Zero means the buffer is used up and the next read must refill it.
	 */
	private int	dataIdx = 0;
	private FileInputStream fis = null;
	private BufferedInputStream bis = null;
	private XSyncCipherState rc4sd = null;
	private long pos = 0;
	/**
	 * File length minus dataOffset; reads and skips in mode 1 are clamped to it.
	 */
	private long totalCipherSize = 0;
	private int cipherSize = 64;
	private int cipherRunningMode = 0;
	
	private long decryptionTime = 0;
	private long readTime = 0;

	private long beginTime = 0;
	private long readBeginTime = 0;
	private XDRM_CTRL_CONTEXT crrContext = null;

	XSyncInputStream(File content, byte[] key, int dataOffset, int cipherPosition, byte CipherMode, int _RunningMode, XDRM_CTRL_CONTEXT _crrContext) throws XSyncException{
		crrContext = _crrContext;
		init(content,key,dataOffset,cipherPosition,CipherMode,_RunningMode);
	}

	XSyncInputStream(File content, byte[] key, int dataOffset, int cipherPosition, byte CipherMode, int _RunningMode) throws XSyncException{
		init(content,key,dataOffset,cipherPosition,CipherMode,_RunningMode);
	}

	private void init(File content, byte[] key, int dataOffset, int cipherPosition, byte CipherMode, int _RunningMode) throws XSyncException{

		cipherRunningMode = _RunningMode;
		setCipherMode(CipherMode);

		// For example, a cipherPosition of 1100 gives 2 skipped blocks and a start position of 76.
		cipherSkipBlock = cipherPosition/ CIPHER_BLOCK_SIZE;
		cipherStartPosition = cipherPosition % CIPHER_BLOCK_SIZE ;
		totalCipherSize = content.length() - dataOffset;

		// Only mode 1 opens the file, so bis and fis stay null in other modes.
		if(1== _RunningMode){
			rc4sd = new XSyncCipherState(key);
			try {
				fis = new FileInputStream(content);
				bis = new BufferedInputStream(fis);
				bis.skip(dataOffset);
			} catch (Exception e1) {
				throw new XSyncException(2147795969L,"xsync content decryption initialize error.",e1);
			}
		}
	}

	/**
	 * Always takes the block-buffer path, whatever the running mode.
	 */
	public int read() throws IOException {
		int result = 0;
		if(0 == dataIdx){
			try {
				makeBuffer();
			} catch (XSyncException e) {
				throw new IOException(e.getMessage());
			}
		}

		if(readNum == -1)
			result = -1;
		else{
			// Taking the last buffered byte resets dataIdx to 0 so the next call refills instead
			// of running past readNum.
			if(dataIdx == readNum-1){
				dataIdx = 0;
				result = 0x000000FF & ((int)data[readNum-1]);
				pos++;
			}
			else{
				result =  0x000000FF & ((int)data[dataIdx++]);
				pos++;
			}
		}

		return result;
	}

	public int read(byte[] b) throws IOException, XSyncException.IO {
		return read(b,0,b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException, XSyncException.IO {
		int rlen = 0;
		int rpt = 0;
		int coff =off;
		
		if(1 == cipherRunningMode) {
			if (b == null) {
				throw new NullPointerException();
			} else if (off < 0 || len < 0 || len > b.length - off) {
				throw new IndexOutOfBoundsException();
			} else if (len == 0) {
				return 0;
			}

			beginTime = System.currentTimeMillis();
	
			// Once pos reaches totalCipherSize, len becomes 0 and -1 signals the end.
			if(len > (totalCipherSize-pos))
				len = (int)(totalCipherSize-pos);
	
			if(len == 0)
				return -1;
	
			int rem = len;
	
			while (rem != 0) {
				if(dataIdx == 0){
					try {
						makeBuffer();
					} catch (XSyncException e) {
						throw new IOException(e.getMessage());
					}
				}
	
				if (readNum == -1)
					return -1;
	
				if(dataIdx == readNum-1){
					dataIdx=0;
					pos++;
					b[coff++] = data[readNum-1];
					rem--;
				}
				else {
					// Copies the smaller of what is buffered and what is still wanted; with
					// readNum 512, dataIdx 500 and rem 100 it copies 12, dataIdx hits 512 and
					// resets to 0, and the next pass refills.
					rlen = (readNum - dataIdx < rem) ? readNum - dataIdx : rem;
					System.arraycopy(this.data, dataIdx, b, coff, rlen);
					pos += rlen;
					coff += rlen;
					rem -= rlen;
					dataIdx += rlen;
					dataIdx = (dataIdx == readNum) ? 0 : dataIdx ;
				}
			}
			decryptionTime += System.currentTimeMillis() - beginTime;
			return coff - off;
		} else {
			/* 파일복호 모드인 경우 */
			if( crrContext == null || 0 == crrContext.getCPtr() )
				throw new XSyncException.IO(2147942487L,"context is null or indicates 0 pointer");
			
			byte[] buf = null;
			// The native read fills its whole array, so for a nonzero offset or a shorter len a
			// temporary of min(len, b.length - off) is used and copied back into b at off.
			if( off > 0 || (off == 0 && len < b.length) )
				buf = new byte[Math.min(len, b.length - off)];
			else if( off < 0 )
				throw new XSyncException.IO(2147942487L, "offset < 0");
			else
				buf = b;
			
			rpt = XSync20Api.fread(crrContext, buf, EncryptionType.PARTIAL_ENCRYPTED);
			if( buf != b ) {
				System.arraycopy(buf, 0, b, off, buf.length);
			}
			pos += rpt;
			return rpt;
		}
	}

	private void makeBuffer() throws XSyncException{
		try {
			readBeginTime = System.currentTimeMillis();
			// readTime counts only the disk read, so decryption time can be separated from it
			// later.
			readNum = bis.read(data);
			
			readTime += System.currentTimeMillis() - readBeginTime;
			
			// Post-decrement: with cipherSkipBlock 2 the first two fills are left as read and the
			// third is deciphered; rc4sd.reset() follows every deciphered block.
			if (cipherSkipBlock-- <= 0) {
				XSyncCipher.cipher(rc4sd.getState(),cipherSize,cipherStartPosition,data,0);
				rc4sd.reset();
			}
		} catch (Exception e) {
			throw new XSyncException(2147795969L,"xsync content decryption error.",e);
		}
	}

	/**
	 * Repeats skip until the stream skips nothing, and returns how many bytes were actually
	 * skipped.
	 */
	private long skipInputStream(InputStream is, long toSkip) throws IOException {
		if(toSkip == 0)
			return 0;
		
		long remained = toSkip;
		long skipped = 0;
		
		while( remained != 0 ) {
			skipped = is.skip(remained);
			if(skipped == 0)
				break;
			remained -= skipped;
		}
		return toSkip - remained;
	}

	public int available() throws IOException, XSyncException.IO
	{
		// Reports only the underlying stream's count, not bytes still waiting in data.
		if(1 == cipherRunningMode)
			return bis.available();
		else{
			if( crrContext == null || 0 == crrContext.getCPtr() )
				throw new XSyncException.IO(2147942487L,"context is null or cptr is 0");
			
			return XSync20Api.getLength(crrContext);
		}
	}
	
	/**
	 * Mode 1 closes both streams and logs close failures instead of throwing; other modes close
	 * the native context and raise a failing return code as XSyncException.IO.
	 */
	public void close() throws IOException
	{		
		if(1 == cipherRunningMode){
			if( bis != null ) {
				try{
					bis.close();
				} catch (IOException ioe) {
					SimpleLogger.getInstance().error(this, "cannot close inputstream. " + ioe.getMessage());
				}
			}
			
			if( fis != null ){
				try{
					fis.close();
				} catch (IOException ioe) {
					SimpleLogger.getInstance().error(this, "cannot close inputstream. " + ioe.getMessage());
				}
			}
		} else {
			if( crrContext == null || 0 == crrContext.getCPtr() )
				throw new XSyncException.IO(2147942487L,"context is null or cptr is 0");
			
			long nRet = XSync20Api.close(crrContext);
			
			try {
				XSyncException.checkError(nRet);
			} catch(XSyncException copExp) {
				throw new XSyncException.IO(copExp);
			}
		}
	}
	
	protected void finalize() throws Throwable {
		// Only mode 0 closes the native context on finalization.
		if(cipherRunningMode == 0)
			XSync20Api.close(crrContext);

	}
	
	public long getDecryptionTime(){
		// Fills made inside the block read fall within its timed span, so their disk time is
		// subtracted here.
		return decryptionTime - readTime;
	}

	public long getReadTime() {
		return readTime;
	}

	/**
	 * Only the two header cipher modes are accepted, giving 64 or 512 deciphered bytes per block.
	 */
	void setCipherMode(byte cipherMode) throws XSyncException {
		if( cipherMode == XSyncHeader.CIHPER_RC4_64 )
			cipherSize = 64;
		else if( cipherMode == XSyncHeader.CIHPER_RC4_512 )
			cipherSize = 512;
		else
			throw new XSyncException(2147795969L, "invalid cipher mode");
	}

	/**
	 * In mode 1, reads up to the next 512-byte boundary, skips whole blocks on the raw stream
	 * without deciphering them, then reads the remainder; with pos 100 and n 1500 it reads 412
	 * bytes, skips 1024 and reads 64, returning n after clamping it to the bytes left.
	 */
	@Override
	public long skip(long n) throws IOException {
		//dataIdx =0 : 버퍼에 더이상 읽을 데이터가 없음.(makeBuffer 재 호출 필요)
		if( 1 != cipherRunningMode )
			return super.skip(n);
		
		if( totalCipherSize - pos < n ) {
			n = totalCipherSize - pos;
		} 
		if( n == 0 )
			return 0;
		
		int skipByteNum = 0;
		
		int readidx = (int)(pos % CIPHER_BLOCK_SIZE);
		// On a block boundary no partial read is needed; for small skips the partial read is
		// capped at n, so pos 100 and n 50 reads just 50 bytes.
		skipByteNum = readidx != 0 ? CIPHER_BLOCK_SIZE - readidx : skipByteNum;
		skipByteNum = skipByteNum > n ? (int)n : skipByteNum;
		skipByteNum = skipByteNum > n ? (int)n : skipByteNum;
		
		long left = n - skipByteNum;
		long toSkipBlock = left / CIPHER_BLOCK_SIZE;
		long toSkip = toSkipBlock * CIPHER_BLOCK_SIZE;
		int toSkipRemind = (int)(left - toSkip);
		
		read(new byte[skipByteNum], 0, skipByteNum);
		skipInputStream(bis, toSkip);
		pos += toSkip;
		
		// Skipped blocks still count toward the undeciphered prefix, so later fills start
		// deciphering at the right block.
		cipherSkipBlock -= toSkipBlock;
		
		read(new byte[toSkipRemind], 0, toSkipRemind);
		
		return n;
	}
}
