/*
 * Models the XSync header: a fixed 32-byte signature followed by an encrypted metadata block.
 * parseHeader reads the signature from a stream and parseHeaderSign splits it into prefix,
 * version, cipher-mode and size fields and sets the file and version flags. When a positive size
 * results, the following bytes are decrypted and parsed as XML by retrieveMetaFromEncodedData,
 * which fills the skip id, skip offset, domain name and META fragment. The getters return defaults
 * until parsing has run, and headerChecked turns true only after metadata decoding succeeds.
 */
package com.talsara.xsync.core;

import com.talsara.xsync.SimpleLogger;
import com.talsara.xsync.Util;
import com.talsara.xsync.XMLUtil;
import com.talsara.xsync.XSyncException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.w3c.dom.Document;

/**
 * XSync header model
 *
 */
public class XSyncHeader {
	/**
	 * Decrypted metadata must begin with this tag, otherwise the key is rejected as invalid.
	 */
	public static final String META_PREFIX_TAG = "<MADRMCONTENT>";
	public static final String CURRENT_VERSION = "02.00.01.00";
	public static final String XSYNC_PREFIX = "XsYnCdRm";
	/**
	 * Made up of 8 prefix bytes, 11 version bytes, 9 mode bytes and 4 size bytes.
	 */
	public static final int hdrSignSize = 32;

	protected static final byte 	CIHPER_RC4_64	= 0x0;		// 64 바이트.
	protected static final byte 	CIHPER_RC4_512	= 0x1; 	// 512 바이트.

	
	private static final int prefixSectionSize  = 8;	// XSync File 여부 섹션 크기
	/**
	 * parseHeaderSign splits this region into an 11-byte version string and 9 bytes whose first
	 * byte is the cipher mode.
	 */
	private static final int versionSectionSize  = 20;	// 버전 정보 섹션 크기
	private static final int metaSectionSize 	= 4;

	private String prefix 		= null;
	private String version 		= null;
	private String meta 		= null;
	private String skipId		= null;
	private String domainName	= null;

	private int skipOffset =0;
	private int headerSize =0;
	private boolean xsyncFile = false;
	private boolean supportedVersion = false;

	/**
	 * Keeps the 64-byte default unless parseHeaderSign reaches the mode byte of a supported file.
	 */
	private byte cipherMode = CIHPER_RC4_64;
	private boolean headerChecked = false;

	/**
	 * src 를 복호화하여 메타 데이터 추출
	 * @param src, key
	 * @return : true
	 * @throws XSyncException 
	 * @throws UnsupportedEncodingException
	 */
	public boolean retrieveMetaFromEncodedData(byte[] src, String key) throws XSyncException, UnsupportedEncodingException {
		// Uses a cipher offset of 1, while the stream constructors pass 0 unless they are given an
		// offset.
		return retrieveMetaFromEncodedData(src,key,1);
	}
		
	/**
	 * src 를 복호화하여 메타 데이터 추출
	 * @param src, key, offset
	 * @return : true
	 * @throws XSyncException
	 * @throws UnsupportedEncodingException
	 */
	public boolean retrieveMetaFromEncodedData(byte[] src, String key, int offset) throws XSyncException, UnsupportedEncodingException {
		final SimpleLogger logger = SimpleLogger.getInstance();
		KeyGenerator keyGen = new KeyGenerator();
		
		// The key string is encoded with the platform default charset before KeyGenerator derives
		// the cipher seed.
		byte[] seed = keyGen.generateKey(key.getBytes());
		XSyncCipherState cc = new XSyncCipherState(seed);
		// src is decoded as text straight after this call, so the deciphered bytes are expected in
		// src itself.
		XSyncCipher.cipher(cc.getState(),src.length,0,src, offset);		
		// The bytes are decoded as EUC-KR and then re-encoded and decoded with the platform
		// default charset; trimming then strips surrounding whitespace and control characters.
		String rawData=new String(new String(src,"euc-kr").getBytes());
		rawData=rawData.trim();
		
		/* META prefix 체크 */
		String metaPrefix = rawData.substring(0,META_PREFIX_TAG.length());
		logger.debug(this, "META DATA PREFIX:: ["+metaPrefix+"]");
		
		// Text shorter than the tag makes the substring above throw, which parseHeader wraps as a
		// parsing error.
		if( !META_PREFIX_TAG.equals(metaPrefix)) {
			throw new XSyncException(2147796737L,"invalid device key!");
		}
		// The declaration tells the XML parser that the bytes built below are EUC-KR.
		String meta = "<?xml version=\"1.0\" encoding=\"euc-kr\" ?>\n"+ rawData;		
		int sIdx=meta.indexOf("<META>");
		int eIdx=meta.lastIndexOf("</META>");

		// The META fragment is kept only when both tags exist in order; otherwise this.meta keeps
		// its earlier value, null by default.
		if(sIdx!=-1 && eIdx!=-1 && sIdx<eIdx ){		
			// Moves the end index past the closing tag so the substring includes it.
			eIdx+="</META>".length();
			this.meta = meta.substring(sIdx, eIdx);		
		}
		
		Document doc = null;
		doc = XMLUtil.generateMetaDataDoc(meta.getBytes("euc-kr"));
		// SKIPID and SKIPOFFSET use getElementValue while DOMAINNAME uses getChildElementValue, so
		// the lookups may differ in which elements they search.
		skipId = XMLUtil.getElementValue(doc.getDocumentElement(), "SKIPID");
		String skipStr = XMLUtil.getElementValue(doc.getDocumentElement(), "SKIPOFFSET");		
		domainName = XMLUtil.getChildElementValue(doc.getDocumentElement(), "DOMAINNAME");
				
		// A missing SKIPOFFSET leaves skipOffset unchanged, 0 by default, while non-numeric text
		// is reported as an invalid offset.
		if(skipStr!=null){
			try {
				skipOffset = Integer.parseInt(skipStr);
			} catch (Exception e) {
				throw new XSyncException(2147500037L, "invalid skip offset.",e);
			} 
		}
		
		logger.info(this,"SKIP ID :: [" + skipId + "]");
		logger.info(this,"SKIP OFFSET :: [" + skipOffset + "]");
		headerChecked = true;
		return true;
	}
	
	/**
	 * default constructor
	 */
	public XSyncHeader() {
	}

	/**
	 * InputStream으로 부터 Header 분석
	 * @throws XSyncException
	 */

	public XSyncHeader(InputStream is, String decryptKey) throws XSyncException {
		// Parses with a cipher offset of 0.
		parseHeader(is, decryptKey,0);
	}

	public XSyncHeader(InputStream is, String decryptKey, int offset) throws XSyncException {
		parseHeader(is, decryptKey,offset);
	}

	/**
	 * Cipher mode
	 * (0x0:RC4_64, 0x1:RC4_512)
	 * @return
	 */
	protected byte getCipherMode() {
		return cipherMode;
	}

	/**
	 * 적용 도메인명
	 * @return
	 */
	protected String getDomainName() {
		return domainName;
	}

	/**
	 * contents 데이터 시작위치. (hdrSignSize + header)
	 * @return
	 */
	public int getHeaderSize() {
		return headerSize;
	}

	protected String getMeta() {
		return meta;
	}

	protected String getPrefix() {
		return prefix;
	}

	/**
	 *  스킵 아이디
	 * @return
	 */
	protected String getSkipId() {
		return skipId;
	}

	/**
	 * 스킵 오프셋
	 * @return
	 */
	protected int getSkipOffset() {
		return skipOffset;
	}

	protected String getVersion() {
		return version;
	}

	boolean isHeaderChecked() {
		return headerChecked;
	}

	protected boolean isSupportedVersion() {
		return supportedVersion;
	}

	protected boolean isXsyncFile() {
		return xsyncFile;
	}

	/**
	 * InputStream에 대해 파일 해더 분석
	 * @return : 해더 메타 길이 (XSync 파일이 아니거나 지원하지 않는 버전이면 -1)
	 * @throws XSyncException
	 */

	public int parseHeader(InputStream is, String decryptKey, int offset) throws XSyncException {
		// Reads the metadata only when the signature yields a positive size; for a non-XSync or
		// newer-version file it returns -1 with the stream left just past the 32 signature bytes.
		final SimpleLogger logger = SimpleLogger.getInstance();

		byte[] hdrSign = new byte[hdrSignSize];
		int metaSize = 0;

		try {
			is.read(hdrSign);
			metaSize = parseHeaderSign(hdrSign);
			if( metaSize > 0 ) {
				byte[] metaByte = new byte[metaSize];
				is.read(metaByte);
				retrieveMetaFromEncodedData(metaByte, decryptKey, offset);
			}
			logger.info(this,"***** XSYNC HEADER PARSING DONE *****");
			
		} catch (IOException e) {
			throw new XSyncException(2147500037L, "header data read error.",e);
		} catch(XSyncException e) {
			throw e;
		} catch(Exception e) {
			throw new XSyncException(2147500037L, "header parsing error.", e);
		}
		return metaSize;
	}

	/**
	 *	contents data 위치, 해더크기, xsdrm 파일 여부에 대한 파라미터 셋업
	 * 		
	 * @param src
	 * @throws XSyncException
	 */
	public int parseHeaderSign(byte src[]) throws XSyncException {
		final SimpleLogger logger = SimpleLogger.getInstance();
		// Rejects empty arrays and arrays longer than the 32-byte signature.
		if (src.length > hdrSignSize || src.length <= 0) {
			throw new XSyncException(2147942487L, "Invalid hdrSize( "+ src.length+ " )");
		}

		ByteBuffer buffer = ByteBuffer.wrap(src);
		// Stays -1 when the prefix does not match or the version is newer than CURRENT_VERSION.
		int metaSize = -1;
		byte[] prefix = new byte[prefixSectionSize];
		byte[] version = new byte[versionSectionSize-9];
		byte[] mode = new byte[9];
		byte[] size = new byte[metaSectionSize];

		buffer.get(prefix, 0, prefixSectionSize);
		buffer.get(version, 0, versionSectionSize-9);
		buffer.get(mode, 0, 9);
		buffer.get(size,0, metaSectionSize);

		// 2. 앞 8바이트에서 XSYNC_PREFIX인지 확인.
		this.prefix 	= new String(prefix);
		this.version 	= new String(version).trim();

		logger.info(this,"FILE PREFIX :: [" + this.prefix + "]");
		logger.info(this,"VERSION :: [" + this.version + "]");

		// Version and mode are only evaluated for a matching prefix; otherwise headerSize stays 0.
		if (XSYNC_PREFIX.equals(this.prefix)) {
			xsyncFile = true;

			// 3. version check
			if( CURRENT_VERSION.compareTo(this.version) >= 0 ) {
				supportedVersion = true;

				this.cipherMode = mode[0];
				logger.info(this,"CIPHER MODE :: [" + (this.cipherMode&0xFF) + "]");

				if( xsyncFile && supportedVersion ) {
					// Util.byteToLittleEndian turns the 4 size bytes into the metadata length.
					metaSize = (int)Util.byteToLittleEndian(size);
				}
				else {
					logger.info(this,"XSYNC FILE [" + xsyncFile + "]");
					logger.info(this,"SUPPORTRF XSYNC FILE [" + supportedVersion + "]");
				}

				// For example, a metadata size of 512 gives a header size of 544, where content
				// data starts.
				headerSize=metaSize+hdrSignSize;
			}
		}

		return metaSize;
	}
}
