/*
 * Reads and decodes a license block made of a 4-byte little-endian size header and an encrypted
 * XML body, then extracts the content key (cek) and the license permissions. parseLicense reads
 * the header through parseLicenseSign, which stores licenseSize, and then hands the body to
 * retriveLicenseFromEncodedData. That method depends on the stored licenseSize to keep an
 * undecrypted copy of the body before the cipher runs over the buffer. usable checks the parsed
 * permissions against a given time, so parsing must succeed before it is called.
 */
package com.talsara.xsync.core;

import com.talsara.xsync.SimpleLogger;
import com.talsara.xsync.Util;
import com.talsara.xsync.XMLUtil;
import com.talsara.xsync.XSyncException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;

/**
 * 라이선스 저장 클래스
 * @see LicenseInfo
 * @see Permission
 */
public class XSyncLicense {
	public static final int licenseSectionSize = 4;

	/**
	 * Set by parseLicenseSign and used by retriveLicenseFromEncodedData; it stays 0 on an instance
	 * built with the default constructor.
	 */
	private String 				license = null;
	private int 				licenseSize = 0;
	/**
	 * Content key taken from the PACKKEY element of the decrypted license.
	 */
	private byte[] 				cek = null;
	private LicenseInfo 		licenseInfo = null;
	/**
	 * The first licenseSize bytes of the body as they were before decryption.
	 */
	private byte[] 				rawEncLicense = null;
	private boolean				licenseChecked = false;
	
	/**
	 * 기본 생성자
	 */
	public XSyncLicense(){
		
	}
	
	/**
	 * Defaults the cipher mode to 1, whereas the stream constructor without encType passes 0.
	 */
	public boolean retriveLicenseFromEncodedData(byte[] encBuffer, String strDeviceKey) throws UnsupportedEncodingException, XSyncException {
		return retriveLicenseFromEncodedData(encBuffer, strDeviceKey, 1);
	}
	
	public boolean retriveLicenseFromEncodedData(byte[] encBuffer, String strDeviceKey, int encType) throws UnsupportedEncodingException, XSyncException {
		Document licenseDoc = null;
		SimpleLogger logger = SimpleLogger.getInstance();

		// If parseLicenseSign was never called, licenseSize is 0 and the raw copy below is empty.
		if (licenseSize < 0 || licenseSize > encBuffer.length) {
			throw new XSyncException(2147500037L, "license size mismatch.");
		}
		// Copy before cipher is applied, because the cipher works on encBuffer itself, which is
		// then read back as text.
		rawEncLicense = new byte[licenseSize];
		for (int i = 0; i < rawEncLicense.length; i++)
			rawEncLicense[i] = encBuffer[i];

		KeyGenerator keyGen = new KeyGenerator();
		byte[] licenseCommonKey = keyGen.generateKey(strDeviceKey.getBytes());

		XSyncCipherState cipherState = new XSyncCipherState(licenseCommonKey);
		XSyncCipher.cipher(cipherState.getState(), encBuffer.length, 0, encBuffer, encType);

		license = new String(new String(encBuffer, "euc-kr").getBytes());
		// trim also strips leading and trailing NUL characters, since it removes every char at or
		// below a space.
		license = license.trim();
		// Quotes the bare attribute value so the XML parser accepts it.
		license = license.replaceAll("TYPE=NORMAL", "TYPE=\"NORMAL\"");
		
		// The body has no XML declaration; one naming euc-kr is prepended, and the text is encoded
		// as euc-kr to match it.
		String xmlBody = "<?xml version=\"1.0\" encoding=\"euc-kr\" ?>\n" + license;
		licenseDoc = XMLUtil.generateLicenseDoc(xmlBody.getBytes("euc-kr"));

		String strPackey = XMLUtil.getElementValue(licenseDoc.getDocumentElement(), "PACKKEY");
		// A missing or blank PACKKEY rejects the license before any cek is stored.
		if( strPackey == null || strPackey.trim().length() == 0 ) {
			throw new XSyncException(2147796481L, "not exists cek in license.");
		}
		
		cek = Util.parseHexaString(strPackey);
		logger.debug(this, "cek extract done.");

		licenseInfo = new LicenseInfo(licenseDoc);

		logger.info(this, "***** XSYNC LICENSE PARSING DONE *****");
		
		// Reached only when every step above succeeds; failures throw, so this method never
		// returns false.
		licenseChecked = true;
		return true;
	}

	/**
	 * 주어진 입력 스트림과 기기키를 이용하여 XSyncLicense 객체를 초기화 한다.
	 * @param in 라이선스 파일 스트림
	 * @param deviceKey 기기키
	 * @throws XSyncException 주어진 입력 스트림을 읽을 수 없거나 라이선스 파일이 아닌 경우 발생
	 */
	public XSyncLicense(InputStream in, String deviceKey) throws XSyncException {
		this.parseLicense(in, deviceKey, 0);
	}
	
	
	public XSyncLicense(InputStream in, String deviceKey, int encType) throws XSyncException {
		this.parseLicense(in, deviceKey, encType);
	}
	
    /**
	* @param encType
	* 		 라이선스 해제시 사용된 암호화 방식
	*/
	private void parseLicense(InputStream licenseIS, String deviceKey, int encType) throws XSyncException {
		// Holds the 4-byte little-endian length header.
		byte[] licenseBlockSize = new byte[licenseSectionSize];
		
		try {
			licenseIS.read(licenseBlockSize);
			
			// Also stores licenseSize, which retriveLicenseFromEncodedData relies on.
			int licenseBodySize = parseLicenseSign(licenseBlockSize);
			
			// A zero or negative size parses nothing and throws nothing, so license and cek stay
			// null.
			if(licenseBodySize > 0){
				byte[] licenseBody = readLicenseBody(licenseIS, licenseBodySize);
				
				retriveLicenseFromEncodedData(licenseBody, deviceKey, encType);
			}
		} catch (IOException e) {
			throw new XSyncException(2147500037L,
					"license read error.", e);
		} catch (XSyncException e) {
			// Rethrown unchanged so its own error code is kept, rather than being wrapped by the
			// generic handler below.
			throw e;
		} catch (Exception e){
			throw new XSyncException(2147500037L,
					"license parsing error.", e);
		}
	}

	/**
	 * Reads exactly size bytes in reads of at most 8192, for example 8192 and then 1808 for a size
	 * of 10000, and fails if the stream ends first.
	 */
	private static byte[] readLicenseBody(InputStream in, int size) throws IOException {
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, chunk.length));
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new IOException("unexpected end of license stream.");
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * permission list를 복사하여 반환한다.
	 */
	protected List<Permission> copyPermission() {
		return licenseInfo.copyPermission();
	}

	byte[] getCek() {
		return cek;
	}
	
	/**
	 * Header plus body, for example 304 bytes for a 300-byte body.
	 */
	public int getLicenseBlockSize(){
		return licenseSize + licenseSectionSize;
	}
	
	byte[] getRawEncLicense(){
		return rawEncLicense;
	}

	/**
	 * Decodes the first four bytes as little-endian; the stored licenseSize is a side effect that
	 * later steps need.
	 */
	public int parseLicenseSign( byte[] licenseBlockSize ){
		ByteBuffer byteBuf = ByteBuffer.wrap(licenseBlockSize);

		byte[] sizeArray = new byte[4];
		byteBuf.get(sizeArray, 0, 4);
		licenseSize = (int) Util.byteToLittleEndian(sizeArray);
		
		return licenseSize;
	}
	
	/**
	 * 현재 시간을 기준으로 라이선스가 유효한지 검사한다.
	 * 
	 * @param currentTime
	 * @throws XSyncException
	 */
	protected void usable(Date currentTime) throws XSyncException {
		// COUNT is consulted only when there is no SUBSCRIPTION permission.
		Permission p = licenseInfo.getPermission("COUNT");

		Permission timePermission = licenseInfo.getPermission("SUBSCRIPTION");
		if (timePermission != null) {
			Date beginDate = timePermission.getBeginDate();
			Date endDate = timePermission.getEndDate();
			
			// Both comparisons are strict, so a time equal to either bound passes; a null bound
			// leaves that side open.
			if((beginDate != null) && (beginDate.getTime() > currentTime.getTime())) {
				throw new XSyncException( 2147796738L , "license not yet valid. begin date("+ beginDate + ")");
			} 
			
			if ( (endDate != null) && (endDate.getTime() < currentTime.getTime())) {
				throw new XSyncException(2147796482L, "license expired. end date("+ endDate + ")");
			}
		} else {
			if( p != null && p.getCount() == -1) {
				// count가 무제한인 라이선스 발급 시 유효 기간이 없으면, 계속 유효한 라이선스로 판단.
				return; 
			}
			// Without a subscription, only a COUNT permission of -1 keeps the license valid.
			throw new XSyncException(2147796482L, "license expired. not exists subscription permission." );
		}
	}
}
