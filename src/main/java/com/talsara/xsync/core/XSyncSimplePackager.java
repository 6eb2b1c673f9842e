/*
 * Writes a packaged content file from content read off an input stream. The layout is a prefix and
 * version string, a flag byte of 1, eight zero bytes, then a 4-byte little-endian length followed
 * by an XML metadata header encrypted with a key derived from deviceKey. After that come a 4-byte
 * length with the raw encrypted license, and finally the content encrypted with cek. deviceKey,
 * rawEncLicense and cek must be set through the setters before xsyncPack is called; meta and
 * domainName are optional.
 */
package com.talsara.xsync.core;

import com.talsara.xsync.Util;
import com.talsara.xsync.XSyncException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 패키징 클래스
 *
 */
public class XSyncSimplePackager {

	/**
	 * Written as the first bytes of every package.
	 */
	private String xSyncPrefix = "XsYnCdRm";
	private String version = "02.00.01.00";
	private String meta = "";
	
	private byte[] rawEncLicense = null;

	private String deviceKey = null;
	private byte[] cek = null;
	private String domainName = null;

	/**
	 * Logs close failures instead of throwing, so an exception from packing is not replaced.
	 */
	private void close(OutputStream output) {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public byte[] getCek() {
		return cek;
	}
	
	public String getDeviceKey() {
		return deviceKey;
	}
	
	public String getDomainName() {
		return domainName;
	}
	
	public String getMeta() {
		return meta;
	}
	
	public byte[] getRawEncLicense() {
		return rawEncLicense;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getxSyncPrefix() {
		return xSyncPrefix;
	}
	
	public void setCek(byte[] cek) {
		this.cek = cek;
	}
	
	public void setDeviceKey(String deviceKey) {
		this.deviceKey = deviceKey;
	}
	
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	
	public void setMeta(String meta) {
		this.meta = meta;
	}
	
	public void setRawEncLicense(byte[] rawEncLicense) {
		this.rawEncLicense = rawEncLicense;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setxSyncPrefix(String xSyncPrefix) {
		this.xSyncPrefix = xSyncPrefix;
	}
	
	/**
	 * 특정 입력 스트림(원본 컨텐츠)을 해당 문서에 대한 라이선스 기반하에서 패키징 한다.
	 *
	 * @param file
	 * 		생성된 패키징 파일이 저장될 데스티네이션 파일
	 * 	@param in
	 * 		컨텐츠가 저장되어 있는 입력 스트림
	 * @throws XSyncException
	 * 		패키징 하는 과정에서 에러 발생시
	 */
	public void xsyncPack(File file, InputStream in) throws XSyncException {
	    
		OutputStream output = null;
		BufferedOutputStream outputStream = null;
		
		try {
			output = new FileOutputStream(file);
			outputStream = new BufferedOutputStream(output);
			
			outputStream.write(xSyncPrefix.getBytes());
			outputStream.write(version.getBytes());
			// write(int) emits a single byte, here the value 1.
			outputStream.write(1);

			// Eight zero bytes fill a reserved area of the header.
			byte[] unused = new byte[8];
			outputStream.write(unused);

			// meta is inserted as raw text, and the skip offset is fixed at 0.
			StringBuffer strMeta = new StringBuffer("<MADRMCONTENT>\r\n");
			strMeta.append(meta);
			strMeta.append("\r\n<CRYPTOINFO>\r\n");
			strMeta.append("\t<XDRMCONTENTINFO>\r\n");
			strMeta.append("\t\t<SKIPID>ID3</SKIPID>\r\n");
			strMeta.append("\t\t<SKIPOFFSET>0</SKIPOFFSET>\r\n");
			strMeta.append("\t</XDRMCONTENTINFO>\r\n");
			strMeta.append("</CRYPTOINFO>\r\n");
			
			// The DOMAINNAME element appears only when a domain name was set.
			if( domainName != null ) {
				strMeta.append("<DOMAINNAME>" + domainName + "</DOMAINNAME>\r\n");
			}
			
			strMeta.append("</MADRMCONTENT>");
			byte[] byteMetaTemp = strMeta.toString().getBytes("euc-kr");
			
			KeyGenerator keyGen = new KeyGenerator();
			byte[] contentEncKey = keyGen.generateKey(deviceKey.getBytes());
			XSyncCipherState cipherState = new XSyncCipherState(contentEncKey);
			// Encrypts the encoded metadata in place, using a key derived from the device key
			// rather than from cek.
			XSyncCipher.cipher(cipherState.getState(), byteMetaTemp.length, 0, byteMetaTemp, 0);

			// Records the length of the encrypted metadata bytes as four little-endian bytes,
			// ahead of the metadata itself.
			byte[] metaSize = Util.longToLittleEndian(byteMetaTemp.length, 4);
			outputStream.write(metaSize);
			outputStream.write(byteMetaTemp);


			// Same 4-byte little-endian size plus body layout that XSyncLicense.parseLicenseSign
			// reads back.
			byte[] licenseSize = Util.longToLittleEndian(rawEncLicense.length, 4);
			outputStream.write(licenseSize);

			outputStream.write(rawEncLicense);
			

			// A separate state keyed by cek is used for the content body.
			XSyncCipherState cipherState2 = new XSyncCipherState(cek);
			
			int readSize = 0;
			byte[] buffer = new byte[512];
			BufferedInputStream bufferIS = new BufferedInputStream(in);
			
			while(true) {
				readSize = bufferIS.read(buffer);
				if(readSize == -1) {
					break;
				}
				
				XSyncCipher.cipher(cipherState2.getState(), readSize, 0, buffer, 0);
				// Reset after every block, in the same way XSyncRandomAccess resets the state
				// after each 512-byte block it decrypts.
				cipherState2.reset();
				outputStream.write(buffer, 0, readSize);
			}
			outputStream.flush();
		} catch(IOException e) {
			throw new XSyncException(2147796739L, "packaging error :: " + e.getMessage(), e);
		} catch(XSyncException e) {
			throw e;
		} catch (Exception e) {
			throw new XSyncException(2147796739L, "packaging error :: " + e.getMessage(), e);
		} finally {
			// Closing the buffered stream flushes it and closes the file stream it wraps.
			close(outputStream);
			close(output);
		}
	}
}
