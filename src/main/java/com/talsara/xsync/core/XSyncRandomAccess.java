package com.talsara.xsync.core;

import com.talsara.xsync.XSyncException;
import com.talsara.xsync20.android.api.EncryptionType;
import com.talsara.xsync20.android.api.XDRM_CTRL_CONTEXT;
import com.talsara.xsync20.android.api.XSync20Api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 컨텐츠 복호화를 지원하기 위한 클래스
 *
 * @see java.io.RandomAccessFile
 */
public class XSyncRandomAccess {
	/**
	 * 헤더(MADRMCONTENT)가 삽입된 XSync 컨텐츠의 경우 그 크기
	 */
	private int cipherOffset = 0;
	
	/**
	 * 복호화 해야하는 구간이 특정 위치부터 시작되는 경우 그 위치
	 */
	private int cipherSkipOffset = 0;
	
	/**
	 * 현재 위치
	 */
	private long pos = 0;
	
	/**
	 * XSync 컨텐츠(헤더 제외)의 크기
	 */
	private long totalCipherSize = 0;
	
	/**
	 * 암호화된 데이터에 접근하기 위한 객체
	 */
	private RandomAccessFile raf = null;
	
	/**
	 * 컨텐츠 복호화를 지원하는 라이브러리 초기화 상태를 유지하기 위한 변수
	 */
	private XSyncCipherState cipherState = null;
	
	/**
	 * read()를 통해서 읽은 복호화한 결과를 저장하기 위함
	 */
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
	/**
	 * 간헐적으로 암호화된 컨텐츠의 경우 암호화된 구간의 크기
	 */
	private int cipherSize = 64;
	
	/**
	 * read()를 위해서 컨텐츠 복호화를 단위 크기
	 */
	private final int CIPHER_BLOCK_SIZE = 512;
	
	/**
	 * 복호화 수행 방식
	 * 1 : 이 클래스에서 직접 복호화
	 * 0 : 네이티브 컨텍스트를 이용한 복호화
	 */
	private int cipherRunningMode = 0;

	/**
	 * 메모리 버퍼를 이용한 복호화 수행 여부
	 */
	private boolean bufferMode = false;
	
	private XDRM_CTRL_CONTEXT crrContext = null;
	private long decryptionTime = 0;
	private long beginTime = 0;
	
	/**
	 * 생성자
	 *
	 * @param file 복호화할 컨텐츠가 기록된 파일 (null이면 메모리 버퍼 모드)
	 * @param cek XSync 컨텐츠 암호화와 관련된 키
	 * @param cipherDataOffset XSync 컨텐츠에 삽입된 헤더(MADRMCONTENT)의 크기
	 * @param skipOffsetInContentBody 복호화 구간 중 암호화가 시작되는 구간
	 * @param cipherOnOff 암호화 구간 크기 설정 (0: 64바이트, 1: 512바이트)
	 * @param runningMode 복호화 수행 방식
	 * @throws XSyncException 파일이 존재하지 않는 경우 발생, 컨텐츠 복호화를 위해서 사용한 키가 null인 경우 발생
	 */
	XSyncRandomAccess(File file, byte[] cek, int cipherDataOffset, int skipOffsetInContentBody, byte cipherOnOff, int runningMode) throws XSyncException {
		init(file, cek, cipherDataOffset, skipOffsetInContentBody, cipherOnOff, runningMode);
	}

	/**
	 * 생성자
	 *
	 * @param file 복호화할 컨텐츠가 기록된 파일 (null이면 메모리 버퍼 모드)
	 * @param cek XSync 컨텐츠 암호화와 관련된 키
	 * @param cipherDataOffset XSync 컨텐츠에 삽입된 헤더(MADRMCONTENT)의 크기
	 * @param skipOffsetInContentBody 복호화 구간 중 암호화가 시작되는 구간
	 * @param cipherOnOff 암호화 구간 크기 설정 (0: 64바이트, 1: 512바이트)
	 * @param runningMode 복호화 수행 방식
	 * @param context 네이티브 복호화에 사용할 컨텍스트
	 * @throws XSyncException 파일이 존재하지 않는 경우 발생, 컨텐츠 복호화를 위해서 사용한 키가 null인 경우 발생
	 */
	XSyncRandomAccess(File file, byte[] cek, int cipherDataOffset, int skipOffsetInContentBody, byte cipherOnOff, int runningMode, XDRM_CTRL_CONTEXT context ) throws XSyncException {
		this.crrContext = context;
		init(file, cek, cipherDataOffset, skipOffsetInContentBody, cipherOnOff, runningMode);
	}	
	
	private void init(File file, byte[] cek, int cipherDataOffset, int skipOffsetInContentBody, byte cipherOnOff, int runningMode) throws XSyncException {
		this.cipherOffset = cipherDataOffset;
		this.cipherSkipOffset = skipOffsetInContentBody;
		this.cipherRunningMode = runningMode;

		setCipherSize(cipherOnOff);
				
		if(file == null) {
			bufferMode = true;
			totalCipherSize = -1;
			raf = null;
		} else {
			bufferMode = false;
			
			if( file.exists() == false ) {
				throw new XSyncException(2147680258L, "drm file does not exist.");
			}
			
			totalCipherSize = file.length() - cipherDataOffset;
			
			try {
				raf = new RandomAccessFile(file, "r");
			} catch (FileNotFoundException e) {
				throw new XSyncException(2147680258L, "drm file is null.");
			}
		}
		
		if(runningMode == 1) {
			if(cek == null) {
				if(raf != null) {
					try {
						raf.close();
					} catch (IOException e) {
					}
				}
				throw new XSyncException(2147500037L, "content cek is null.");
			}
			
			cipherState = new XSyncCipherState( cek );
		}
	}
	
	/**
	 * 현재 위치의 한 바이트를 반환 한다.
	 * @return
	 * @throws XSyncException
	 */
	public int read() throws XSyncException {
		byte[] tempBuf = new byte[1];
		if(read(tempBuf, 0, 1) <= 0) {
			return -1;
		}
		
		return tempBuf[0] & 0xff;
	}
	
	/**
	 * 주어진 버퍼 사이즈 만큼 현재 위치에서 복호화 하여 그 결과를 반환
	 * @param buffer
	 * @return
	 * @throws XSyncException
	 */
	public int read(byte[] buffer) throws XSyncException {
		return read(buffer, 0, buffer.length);
	}

	/**
	 * 데이터를 복호화 하여 버퍼에 저장한다.
	 * @param buffer
	 * @param offset
	 * @param size
	 * @return 복호화한 데이터의 크기
	 * @throws XSyncException
	 */
	public int read(byte[] buffer, int offset, int size) throws XSyncException {
		if(1 == cipherRunningMode) {
			boolean isBufferMode = true;
			
			if(raf == null) {
				if(pos == totalCipherSize) {
					return -1;
				} else {
					isBufferMode = true;
				}
			} else {
				if(pos >= totalCipherSize) {
					return -1;
				}
				if((totalCipherSize - pos) < size) {
					size = (int) (totalCipherSize - pos);
				}
				
				isBufferMode = false;
			}
			
			long readStartPos = pos;
			byte[] eachBuffer = new byte[CIPHER_BLOCK_SIZE];

			long decryptBlockStartIdx = pos / CIPHER_BLOCK_SIZE;
			long decryptBlockEndIdx = (pos + size) / CIPHER_BLOCK_SIZE;
			if( ((pos + size) % CIPHER_BLOCK_SIZE) == 0 ) {
				decryptBlockEndIdx -= 1;
			}
			
			int decryptBlockNum = (int) (decryptBlockEndIdx - decryptBlockStartIdx + 1);
			try {
				baos.reset();

				int dataIdx = 0;
				for(int i = 0; i < decryptBlockNum; i++) {
					if(true == isBufferMode) {
						for(int j=0; j<CIPHER_BLOCK_SIZE; j++) {
							if(dataIdx >= size) {
								break;
							}
							
							eachBuffer[j] = buffer[offset + dataIdx];
							dataIdx++;
						}						
					}

					makeBuffer(eachBuffer, decryptBlockStartIdx + i, isBufferMode);						
					baos.write(eachBuffer);
				}
			} catch (IOException e) {
				throw new XSyncException( 2147795969L, "can not write byte array outputstream.", e);
			}

			byte[] decryptedBuffer = baos.toByteArray();
			int startOffset = (int) (pos % CIPHER_BLOCK_SIZE);
			int idx = 0;
			while( idx < size ) {
				buffer[offset + idx++] = decryptedBuffer[startOffset++];
			}
			
			pos = readStartPos + size;

			return size;
		} else {
			if( 0 == XDRM_CTRL_CONTEXT.getCPtr( crrContext ) ) {
				throw new XSyncException( 2147942487L, "Context is null");
			}
			byte[] target = (offset == 0 && size == buffer.length) ? buffer : new byte[size];
			int readed = XSync20Api.fread( crrContext, target, EncryptionType.PARTIAL_ENCRYPTED );
			if( target != buffer && readed > 0 ) {
				System.arraycopy(target, 0, buffer, offset, readed);
			}
			pos += readed;
			
			return readed;
		} 
	}
	
	private int makeBuffer(byte[] buffer, long decryptBlockIdx, boolean isBufferMode) throws XSyncException {
		int skipOffset = cipherSkipOffset;
		long skipOffsetToBlockIdx = skipOffset / CIPHER_BLOCK_SIZE;
		int skipOffsetToBlockInnerIdx = skipOffset % CIPHER_BLOCK_SIZE;
		
		int readSize = 0;
		
		try {
			if(true == isBufferMode) {
				seek(decryptBlockIdx * CIPHER_BLOCK_SIZE);
				readSize = buffer.length;
			} else {
				raf.seek(cipherOffset + (decryptBlockIdx * CIPHER_BLOCK_SIZE));
				readSize = raf.read(buffer);
			}
			
			if((skipOffsetToBlockIdx - decryptBlockIdx) <= 0) {
				beginTime = System.currentTimeMillis();
				
				XSyncCipher.cipher(cipherState.getState(), cipherSize, skipOffsetToBlockInnerIdx, buffer, cipherRunningMode);
				cipherState.reset();
				
				decryptionTime += (System.currentTimeMillis() - beginTime);
			}
			
			return readSize;
		} catch (Exception e) {
			throw new XSyncException(2147795969L, "xsync content decryption error.", e);
		}
	}

	/**
	 * 어플리케이션이 더이상 I/O를 요청하지 않을 때 호출
	 *
	 * @throws XSyncException 
	 * 		컨텐츠 복호화를 위한 객체(RandomAccessFile)를 해제할 때 에러가 발생한 경우 발생
	 */
	public void close() throws XSyncException {
		if(1 == cipherRunningMode) {
			if(raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					throw new XSyncException( 2147500037L, "can not close random access file", e);
				}
			}
		} else {
			if( 0 == XDRM_CTRL_CONTEXT.getCPtr( crrContext ) ) {
				throw new XSyncException( 2147942487L, "Context is null");
			}
			
			XSyncException.checkError( XSync20Api.close( crrContext ) );
		} 
	}

	@Override
	protected void finalize() throws Throwable {
		if( 0 == cipherRunningMode ) {
			XSync20Api.close( crrContext );
		}		
	}
	/**
	 * 복호화에 걸린 시간을 의미한다.
	 *
	 * @return 복호화에 걸린 시간(ms)
	 */
	public long getDecryptionTime() {
		return decryptionTime;
	}

	/**
	 * 현재 위치를 반환한다.
	 *
	 * @return 위치
	 * @throws XSyncException 현재 위치를 가져올 수 없는 경우
	 */
	public long getFilePointer() throws XSyncException {
		if(1 == cipherRunningMode) {
			return pos;
		} else {
			return XSync20Api.tell(crrContext);
		} 
	}

	/**
	 * 컨텐츠 복호화한 길이를 반환한다.
	 *
	 * @return 컨텐츠 길이
	 * @throws XSyncException 컨텐츠 길이를 가져올 수 없는 경우
	 */
	public long length() throws XSyncException {
		return totalCipherSize;
	}

	/**
	 * 현재 위치를 설정한다. pos  값이 파일 크기를 벗어나는 경우 파일 크기로 설정된다.
	 *
	 * @param pos 위치
	 * @throws XSyncException 컨텍스트가 없거나 버퍼 모드에서 위치가 블록 경계가 아닌 경우
	 */
	public void seek(long pos) throws XSyncException {
		if(1 == cipherRunningMode) {
			if(-1 != totalCipherSize) {
				if( pos > totalCipherSize ) {
					this.pos = totalCipherSize;
				} else {
					this.pos = pos;
				}
			} else {
				if(0 == (pos % (long) CIPHER_BLOCK_SIZE)) {
					this.pos = pos;
				} else {
					throw new XSyncException( 2147942487L, "pos is out of block range");
				}
			}
		} else {
			if( 0 == XDRM_CTRL_CONTEXT.getCPtr( crrContext ) ) {
				throw new XSyncException( 2147942487L, "Context is null");
			}
			
			if( 0 == XSync20Api.seek( crrContext, (int)pos, 0 ) ) {
				this.pos = pos;
			}
		} 
	}

	/**
	 * 복호화 수행 방식을 설정한다.
	 *
	 * @param cipherRunningMode 복호화 수행 방식
	 * @throws XSyncException
	 */
	public void setCipherMode(int cipherRunningMode) throws XSyncException {
		this.cipherRunningMode = cipherRunningMode;
	}
	
	void setCipherSize(byte cipherOnOff) throws XSyncException {
		switch(cipherOnOff) {
		case 0:
			cipherSize = 64;
			break;
		case 1:
			cipherSize = 512;
			break;
		default:
			throw new XSyncException( 2147795969L, "invalid cipher mode");
		}
	}
	
	/**
	 * skip 명령을 실행한다.
	 *
	 * @param n skip할 길이(byte)
	 * @return skip 후의 현재 위치
	 */
	public int skipBytes(int n) {
		if(1 == cipherRunningMode) {
			if(raf != null) {
				if((totalCipherSize - pos) < n) {
					n = (int) (totalCipherSize - pos);
				}
			}

			pos += n;
		} else if( 0 == XSync20Api.seek( crrContext, (int)(pos + n), 0 ) ) {
			pos += n;
		}
		return (int) pos;
	}
}
