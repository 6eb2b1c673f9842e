package com.talsara.xsync.core;

import android.content.Context;

import com.talsara.xsync.SimpleLogger;
import com.talsara.xsync.Util;
import com.talsara.xsync.XSyncException;
import com.talsara.xsync20.android.api.XDRM_CTRL_CONTEXT;
import com.talsara.xsync20.android.api.XDRM_KEYOBJ;
import com.talsara.xsync20.android.api.XSync20Api;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * XSyncContent class
 * .xsync 파일에 대한 정보를 관리하는 클래스
 *
 */
public class XSyncContent {
	private static XDRM_KEYOBJ crrKeyObj = new XDRM_KEYOBJ();

	/* drm contents file */
	private File drmFile = null;

	/* device key */
	private String deviceKey = null;

	/* xsync file header information */
	private XSyncHeader xSyncHeader = null;

	/* xsync file license information */
	private XSyncLicense xSyncLicense = null;

	private SimpleLogger log = SimpleLogger.getInstance();

	/* cipher Operation에 대한 구분자 */
	private int cipherRunningMode;

	/* XSync Cipher Offset Size */
	private int cipherOffset = 0;

	/* Anti-rollback-time */
	private boolean antiRollbackTime = true;

	/* BUFFER BASED MODE */
	private boolean bufferBasedMode = false;

	private boolean drmInfoInitialized = false;

	// xdrm20 context 정보
	private XDRM_CTRL_CONTEXT crrContext = new XDRM_CTRL_CONTEXT();

	/* 기기키의 최대 길이 */
	public static final int MAX_DEVICE_KEY_SIZE = 32;

	/**
	 * XSyncContent 클래스의 생성자
	 *
	 * @param drmFile
	 *            DRM 파일 (null이면 buffer-based mode)
	 * @param deviceKey
	 *            device key
	 * @param cipherRunningMode
	 *            cipher 동작 모드
	 * @throws XSyncException
	 *             XSync Exception이 발생하면
	 */
	public XSyncContent(File drmFile, String deviceKey, int cipherRunningMode) throws XSyncException {
		this.drmFile = drmFile;
		this.deviceKey = deviceKey;
		this.cipherRunningMode = cipherRunningMode;

		if (null == drmFile) {
			log.debug(this, "Buffer-based Mode :: ON");
			bufferBasedMode = true;
		} else {
			log.debug(this, "DRM FILE :: [" + drmFile.getAbsolutePath() + "]");
			log.debug(this, "Buffer-based Mode :: OFF");
			bufferBasedMode = false;
		}
		/* drm xsync 초기화 */
		initialize();

	}

	/**
	 * XSyncContent class의 생성자 cipherRunningMode 값이 없는 생성자가 존재할 경우, 무조건 1로 지정한다.
	 *
	 * @param drmFile
	 *            DRM 파일
	 * @param deviceKey
	 *            device key
	 * @throws XSyncException
	 *             XSync Exception이 발생하면
	 */
	public XSyncContent(File drmFile, String deviceKey) throws XSyncException {
		this(drmFile, deviceKey, 1);
	}

	/**
	 * checks valid .xsync file
	 *
	 * @throws XSyncException
	 */
	private void checkXSyncVersion() throws XSyncException {
		if (false == xSyncHeader.isXsyncFile()) {
			throw new XSyncException(2147795713L, "not xsync file");
		} else {
			if (false == xSyncHeader.isSupportedVersion()) {
				throw new XSyncException(2147795714L,
						"not supported xsync version file. Xsync [02.00.01.00] Input XSync File [" + xSyncHeader.getVersion() + "]");
			}
		}
	}

	/**
	 * getCipherRunningMode
	 *
	 * @return cipher mode
	 */
	public int getCipherRunningMode() {
		return this.cipherRunningMode;
	}

	public static int initializeKeyObj(String deviceKey, int cipherRunningMode) throws XSyncException {
		int result = 0;

		/* 이전 DEVICE KEY OBJECT가 남아 있는지 체크 */
		if (0 != XDRM_KEYOBJ.getCPtr(crrKeyObj)) {
			throw new XSyncException(2147795203L, "previous key remains as uninitialized");
		}

		result = XSync20Api.initialize(deviceKey, crrKeyObj, 0);

		XSyncException.checkError(result);

		return result;
	}

	private void setBufferBasedMode(boolean bufferBasedMode) {
		this.bufferBasedMode = bufferBasedMode;
	}

	private void setCipherRunningMode(int cipherRunningMode) {
		this.cipherRunningMode = cipherRunningMode;
	}

	public static int uninitializeKeyObj() {
		int ret = -1; // 실패
		if (null != crrKeyObj) {
			ret = XSync20Api.unInitialize(crrKeyObj);
		}
		return ret;
	}

	/**
	 * get permission list.
	 *
	 * @return permission list
	 * @throws XSyncException
	 */
	public List<Permission> copyPermission() throws XSyncException {
		checkXSyncVersion();
		return xSyncLicense.copyPermission();
	}

	/**
	 * get CEK
	 *
	 * @return Content Encryption Key
	 */
	byte[] getCek() {

		return xSyncLicense.getCek();
	}

	/**
	 * returns devicekey
	 *
	 * @return devicekey
	 */
	String getDeviceKey() {
		return deviceKey;
	}

	/**
	 * get domain name
	 *
	 * @return domain name
	 */
	public String getDomainName() {
		return xSyncHeader.getDomainName();
	}

	/**
	 * returns DRM file
	 *
	 * @return DRM file
	 */
	public File getDrmFile() {
		return drmFile;
	}

	/**
	 * returns .xsync file meta data
	 *
	 * @return .xsync 파일의 meta data
	 * @throws XSyncException
	 */
	public String getMetaData() throws XSyncException {
		checkXSyncVersion();

		return xSyncHeader.getMeta();
	}

	/**
	 * RawEncLicense
	 *
	 * @return raw license
	 */
	byte[] getRawEncLicense() {

		return xSyncLicense.getRawEncLicense();
	}

	/**
	 * returns .xsync file version.
	 *
	 * @return .xsync file version
	 * @throws XSyncException
	 */
	public String getVersion() throws XSyncException {
		if (false == xSyncHeader.isXsyncFile()) {
			throw new XSyncException(2147795713L, "not xsync file");
		}

		return xSyncHeader.getVersion();
	}

	/**
	 * header, license에 대한 초기화 과정 수행
	 *
	 * @throws XSyncException
	 */
	public void initialize() throws XSyncException {

		InputStream fs = null;
		InputStream in = null;

		try {
			if (true == this.bufferBasedMode) {
				if (null == this.xSyncHeader || null == this.xSyncLicense) {
					this.drmInfoInitialized = false;
					return;
				}

				if (true == this.xSyncHeader.isXsyncFile() && true == this.xSyncHeader.isSupportedVersion()) {
					this.cipherOffset = 0;
				}

				this.drmInfoInitialized = true;

				return;
			}

			if (null == this.drmFile) {
				throw new XSyncException(2147942487L, "drmFile is null.");
			}

			if (0 == this.drmFile.length()) {
				throw new XSyncException(2147942487L, "drm file doesn not exist or empty. - " + this.drmFile.getAbsolutePath());
			}

			if (this.deviceKey == null) {
				throw new XSyncException(2147942487L, "device key is null.");
			}

			fs = new FileInputStream(this.drmFile);
			in = new BufferedInputStream(fs);

			this.log.debug(this, "START INITIALIZE DRM FILE :: [" + this.drmFile.getAbsolutePath() + "]");

			this.xSyncHeader = new XSyncHeader(in, this.deviceKey, 1);

			if (true == this.xSyncHeader.isXsyncFile() && true == this.xSyncHeader.isSupportedVersion()) {
				this.xSyncLicense = new XSyncLicense(in, this.deviceKey, 0);

				this.cipherOffset = this.xSyncHeader.getHeaderSize() + this.xSyncLicense.getLicenseBlockSize();
			}

			if (0 == this.cipherRunningMode) {

				/* DEVICE KEY OBJECT INSTANCE NULL 체크 */
				if (0 == XDRM_KEYOBJ.getCPtr(crrKeyObj)) {
					throw new XSyncException(2147795969L, "Key Object is unavailable");
				}
				/* CONTEXT NULL 아닌지 체크 */
				if (0 != XDRM_CTRL_CONTEXT.getCPtr(crrContext)) {
					throw new XSyncException(2147796225L, "Double opened, or Context is not initialized correctly");
				}
				/* 스트림과 랜덤 액세스가 읽을 CONTEXT OPEN */
				XSyncException.checkError(XSync20Api.open(crrKeyObj, this.drmFile.getAbsolutePath(), null, crrContext));
			}

			this.drmInfoInitialized = true;
		} catch (NullPointerException ne) {
			if (!ne.equals(this.drmFile)) {
				this.log.error(this, "[Err null pointer exception ]");
				throw ne;
			}

			this.log.error(this, "[Buffer Based - no src DRM File ]");
		} catch (XSyncException e) {
			throw e;
		} catch (Exception e) {
			throw new XSyncException(2147500037L, "xsync initialize error.", e);
		} finally {
			Util.close(in);
			Util.close(fs);
		}
	}

	public boolean isAntiRollbackTime() {
		return antiRollbackTime;
	}

	public boolean isBufferBasedMode() {
		return this.bufferBasedMode;
	}

	public boolean isDrmInfoInitialized() {
		return this.drmInfoInitialized;
	}

	/**
	 * returns true if .xsync 파일의 버전이 지원하는 버전이라면
	 *
	 * @return true if .xsync 파일의 버전이 지원하는 버전이라면
	 */
	public boolean isSupportedVersion() {
		return xSyncHeader.isSupportedVersion();
	}

	/**
	 * returns true if XSync file
	 *
	 * @return true if XSync file
	 */
	public boolean isXSyncFile() {
		return xSyncHeader.isXsyncFile();
	}

	public void setAntiRollbackTime(boolean antiRollbackTime) {
		this.antiRollbackTime = antiRollbackTime;
	}

	public InputStream getInputStream(Context context) throws XSyncException {
		return this.getInputStream(new Date(), context);
	}

	public XSyncRandomAccess getRandomAccess(Context context) throws XSyncException {
		if (null == this.xSyncHeader || null == this.xSyncLicense) {
			return null;
		}

		return getRandomAccess(new Date(), context);
	}

	public XSyncRandomAccess getRandomAccessFile(Context context) throws XSyncException {
		return getRandomAccess(new Date(), context);
	}

	public boolean setDrmInfo(byte[] buffer) throws XSyncException {
		ByteArrayInputStream in = new ByteArrayInputStream(buffer);

		try {
			xSyncHeader = new XSyncHeader(in, this.deviceKey, this.cipherRunningMode);
		} catch (XSyncException e) {
			this.drmInfoInitialized = false;
			throw e;
		}

		this.drmInfoInitialized = true;

		return true;
	}

	public InputStream getInputStream(Date now, Context context) throws XSyncException {
		if (null == now) {
			throw new XSyncException(2147500037L, "now date value is null.");
		}

		checkXSyncVersion();

		xSyncLicense.usable(now);

		if (1 == this.cipherRunningMode) {

			return new XSyncInputStream(drmFile, xSyncLicense.getCek(), this.cipherOffset, this.xSyncHeader.getSkipOffset(), xSyncHeader.getCipherMode(),
					cipherRunningMode);
		} else {
			// 컨텍스트 정보 체크

			if (0 == XDRM_CTRL_CONTEXT.getCPtr(this.crrContext)) {
				throw new XSyncException(2147942487L, "Context is null");
			}

			return new XSyncInputStream(this.drmFile, null, this.cipherOffset, this.xSyncHeader.getSkipOffset(), this.xSyncHeader.getCipherMode(),
					this.cipherRunningMode, this.crrContext);
		}
	}

	public XSyncRandomAccess getRandomAccessFile(Date now, Context context) throws XSyncException {
		return getRandomAccess(now, context);
	}

	public XSyncRandomAccess getRandomAccess(Date now, Context context) throws XSyncException {
		if (null == now) {
			throw new XSyncException(2147500037L, "now date value is null.");
		}

		if (false == isDrmInfoInitialized()) {
			throw new XSyncException(2147795203L, "drm info hasn't been initialized.");
		}

		checkXSyncVersion();

		xSyncLicense.usable(now);

		if (1 == this.cipherRunningMode) {

			return new XSyncRandomAccess(drmFile, xSyncLicense.getCek(), this.cipherOffset, this.xSyncHeader.getSkipOffset(), xSyncHeader.getCipherMode(),
					cipherRunningMode);
		} else {

			// 컨텍스트 정보 체크
			if (0 == XDRM_CTRL_CONTEXT.getCPtr(this.crrContext)) {
				throw new XSyncException(2147942487L, "Context is null");
			}

			return new XSyncRandomAccess(this.drmFile, null, this.cipherOffset, this.xSyncHeader.getSkipOffset(), this.xSyncHeader.getCipherMode(),
					this.cipherRunningMode, this.crrContext);
		}
	}

	public boolean setDrmInfo(InputStream is) throws XSyncException {
		try {
			xSyncHeader = new XSyncHeader(is, this.deviceKey, this.cipherRunningMode);
		} catch (XSyncException e) {
			this.drmInfoInitialized = false;
			throw e;
		}

		this.drmInfoInitialized = true;

		return true;
	}

	public void setHeader(XSyncHeader xSyncHeader) {
		this.xSyncHeader = xSyncHeader;
	}

	public void setLicense(XSyncLicense xSyncLicense) {
		this.xSyncLicense = xSyncLicense;
	}
}
