package com.lanbevia;

import android.content.Context;

import java.io.File;

/**
 * Holds order, path and server settings alongside native DRM methods, plus an abort flag that can
 * be set and queried.
 */
public class UnDrmHelper {
	private final String TAG = "UnDrmHelper";
	private final String CLASS = "UnDrmHelper";
	private final boolean D = false;
	public static final String BROADCAST_UNDRM_TOTAL = "BR_UNDRM_FILTER_TOTAL";
	public static final String BROADCAST_UNDRM_CURRENT = "BR_UNDRM_FILTER_CURRENT";
	public static final String BROADCAST_UNDRM_FILTER = "BR_UNDRM_FILTER_ALADIN";
	public static final String BROADCAST_UNDRM_TYPE = "BR_UNDRM_TYPE";

	private boolean isAbortDownload = false;

	private String OrderCD;
	private String UUID;
	private String FileType;
	private String Version;

	private byte[] decFileKey = null;

	private String PdfDecriptionPath = null;
	private String RootContentPath = null;
	private String DownloadBookPath = null;
	private String AuthUrl;
	private String AuthURLHost;
	private String AuthURLPage;
	private int AuthURLPort;
	private String DownURL;
	private String DownURLHost;
	private String DownURLPage;
	private String BookBasePath;
	private String BaseInfo;
	private String DownloadFilePath;
	private String ErrorMessage;
	private Context context;

	private String DownloadPath;
	private String DeviceID;

	public UnDrmHelper() {

	}

	static {
		try {
			// The library must load before any native method below is called.
			System.loadLibrary("undrmclient_aladin");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public native long initBook(String cPdfFilePath, String cSysPropPath,
			boolean bSilent);

	public native long unInitBook(String cPdfFilePath, String cSysPropPath,
			boolean bSilent);

	public native String getDecriptionPdfFile();

	public native long startDrmProcess(String cOrderCd, String cPlaintextFile);

	public native long IsReadable(String cFilePath, String cSysPropPath,
			boolean bSilent);

	public native byte[] getFileContent(String cFilePath);

	public native long setDRMDownloadfilepath(String cDownloadFilePath);

	public void close() {
		// Only drops the reference; the array contents are not overwritten.
		if (decFileKey != null)
			decFileKey = null;
	}

	/**
	 * Does nothing with the counts it receives.
	 */
	public void callbackProcess(int total, int current, int type) {
	}

	public boolean checkAbortProcess() {

		// Reports the flag last set by setAbortDownload; it stays set until cleared explicitly.
		return isAbortDownload;
	}

	public void setAbortDownload(boolean isAbort) {
		isAbortDownload = isAbort;

	}

	/**
	 * @param context
	 *            the context to set
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * @return the orderCD
	 */
	public String getOrderCD() {
		return OrderCD;
	}

	/**
	 * @param orderCD
	 *            the orderCD to set
	 */
	public void setOrderCD(String orderCD) {
		OrderCD = orderCD;
	}

	/**
	 * @return the uUID
	 */
	public String getUUID() {
		return UUID;
	}

	/**
	 * @param uUID
	 *            the uUID to set
	 */
	public void setUUID(String uUID) {
		UUID = uUID;
		// BookBasePath is read now, so setBookBasePath must come first; changing the base path
		// later does not update DownloadBookPath.
		DownloadBookPath = BookBasePath + File.separator + uUID;
	}

	/**
	 * @return the fileType
	 */
	public String getFileType() {
		return FileType;
	}

	/**
	 * @param fileType
	 *            the fileType to set
	 */
	public void setFileType(String fileType) {
		FileType = fileType;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return Version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(String version) {
		Version = version;
	}

	/**
	 * @param decFileKey
	 *            the decFileKey to set
	 */
	public void setDecFileKey(byte[] decFileKey) {
		if (this.decFileKey != null)
			this.decFileKey = null;
		// Stores a copy, so later changes to the caller's array do not alter the key; a null
		// argument leaves the key cleared.
		if (decFileKey != null)
			this.decFileKey = decFileKey.clone();
	}

	/**
	 * @return the decFileKey
	 */
	public byte[] getDecFileKey() {
		// Returns the stored array itself, not a copy, so a caller's changes alter the key.
		return decFileKey;
	}

	/**
	 * @param pdfDecriptionPath
	 *            the pdfDecriptionPath to set
	 */
	public void setPdfDecriptionPath(String pdfDecriptionPath) {
		PdfDecriptionPath = pdfDecriptionPath;
	}

	/**
	 * @return the pdfDecriptionPath
	 */
	public String getPdfDecriptionPath() {
		return PdfDecriptionPath;
	}

	/**
	 * @param rootContentPath
	 *            the rootContentPath to set
	 */
	public void setRootContentPath(String rootContentPath) {
		RootContentPath = rootContentPath;
	}

	/**
	 * @return the rootContentPath
	 */
	public String getRootContentPath() {
		return RootContentPath;
	}

	/**
	 * @param downloadBookPath
	 *            the downloadBookPath to set
	 */
	public void setDownloadBookPath(String downloadBookPath) {
		DownloadBookPath = downloadBookPath;
	}

	/**
	 * @return the downloadBookPath
	 */
	public String getDownloadBookPath() {
		return DownloadBookPath;
	}

	/**
	 * @param authUrl
	 *            the authUrl to set
	 */
	public void setAuthUrl(String authUrl) {
		AuthUrl = authUrl;

		// Decodes the escaped ampersand, e.g. "a=1&amp;b=2" becomes "a=1&b=2".
		AuthUrl = AuthUrl.replace("&amp;", "&");
		int pos;

		int tmpend, tmp;
		AuthURLPort = 80;
		pos = AuthUrl.indexOf("http://");
		pos = pos + 7;
		tmpend = AuthUrl.indexOf('/', pos);
		tmp = AuthUrl.indexOf(':', pos);
		if (tmpend > 0) {
			// A colon counts as a port separator only when it comes before the first slash after
			// the host.
			if (tmp > 0 && tmpend > tmp) {
				AuthURLHost = AuthUrl.substring(pos, tmp);
				// A non-numeric port throws NumberFormatException after AuthURLHost has already
				// been updated.
				AuthURLPort = Integer.parseInt(AuthUrl.substring(tmp + 1,
						tmpend));

			} else {
				AuthURLHost = AuthUrl.substring(pos, tmpend);
				AuthURLPort = 80;
			}
			AuthURLPage = AuthUrl.substring(tmpend);
		}
	}

	/**
	 * @return the authUrl
	 */
	public String getAuthUrl() {
		return AuthUrl;
	}

	/**
	 * @param authURLHost
	 *            the authURLHost to set
	 */
	public void setAuthURLHost(String authURLHost) {
		AuthURLHost = authURLHost;
	}

	/**
	 * @return the authURLHost
	 */
	public String getAuthURLHost() {
		return AuthURLHost;
	}

	/**
	 * @param authURLPage
	 *            the authURLPage to set
	 */
	public void setAuthURLPage(String authURLPage) {
		AuthURLPage = authURLPage;
	}

	/**
	 * @return the authURLPage
	 */
	public String getAuthURLPage() {
		return AuthURLPage;
	}

	/**
	 * @param authURLPort
	 *            the authURLPort to set
	 */
	public void setAuthURLPort(int authURLPort) {
		AuthURLPort = authURLPort;
	}

	/**
	 * @return the authURLPort
	 */
	public int getAuthURLPort() {
		return AuthURLPort;
	}

	/**
	 * @param downURL
	 *            the downURL to set
	 */
	public void setDownURL(String downURL) {

		DownURL = downURL;
		DownURL = DownURL.replace("&amp;", "&");
		int pos;
		pos = DownURL.indexOf("http://");
		pos = pos + 7;
		int tmpend;

		tmpend = DownURL.indexOf('/', pos);

		// With no slash after the host, DownURLHost and DownURLPage keep their earlier values.
		if (tmpend > 0) {
			DownURLHost = DownURL.substring(pos, tmpend);

			DownURLPage = DownURL.substring(tmpend);

		}

	}

	/**
	 * @return the downURL
	 */
	public String getDownURL() {
		return DownURL;
	}

	/**
	 * @param downURLHost
	 *            the downURLHost to set
	 */
	public void setDownURLHost(String downURLHost) {
		DownURLHost = downURLHost;
	}

	/**
	 * @return the downURLHost
	 */
	public String getDownURLHost() {
		return DownURLHost;
	}

	/**
	 * @param downURLPage
	 *            the downURLPage to set
	 */
	public void setDownURLPage(String downURLPage) {
		DownURLPage = downURLPage;
	}

	/**
	 * @return the downURLPage
	 */
	public String getDownURLPage() {
		return DownURLPage;
	}

	/**
	 * @param bookBasePath
	 *            the bookBasePath to set
	 */
	public void setBookBasePath(String bookBasePath) {
		BookBasePath = bookBasePath;
	}

	/**
	 * @return the bookBasePath
	 */
	public String getBookBasePath() {
		return BookBasePath;
	}

	/**
	 * @param downloadFilePath
	 *            the downloadFilePath to set
	 */
	public void setDownloadFilePath(String downloadFilePath) {
		DownloadFilePath = downloadFilePath;
	}

	/**
	 * @return the downloadFilePath
	 */
	public String getDownloadFilePath() {
		return DownloadFilePath;
	}

	/**
	 * @param errorMessage
	 *            the errorMessage to set
	 */
	public void setErrorMessage(String errorMessage) {
		ErrorMessage = errorMessage;
	}

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return ErrorMessage;
	}

	/**
	 * @param downloadPath
	 *            the downloadPath to set
	 */
	public void setDownloadPath(String downloadPath) {
		DownloadPath = downloadPath;
	}

	/**
	 * @return the downloadPath
	 */
	public String getDownloadPath() {
		return DownloadPath;
	}

	/**
	 * @param baseInfo
	 *            the baseInfo to set
	 */
	public void setBaseInfo(String baseInfo) {
		BaseInfo = baseInfo;
	}

	/**
	 * @return the baseInfo
	 */
	public String getBaseInfo() {
		return BaseInfo;
	}

	/**
	 * @param deviceID
	 *            the deviceID to set
	 */
	public void setDeviceID(String deviceID) {
		DeviceID = deviceID;
	}

	/**
	 * @return the deviceID
	 */
	public String getDeviceID() {
		return DeviceID;
	}

}
