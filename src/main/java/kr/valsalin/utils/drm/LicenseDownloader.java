/*
 * Downloads a borrowed EPUB from a DRM license server, merges the license's key and rights data
 * into the file, and later serves the book's resources to a viewer. downloadBook starts
 * runDownload on a background thread, which chains handshakeInit, handshakeKex, loginV15,
 * selectLicenseInfo, getDownloadUri, downloadFile, getDownloadInfo and setLicenseActivated,
 * reporting percent progress to the listener. Each server call opens a new socket in sendRequest
 * and consumes it in readResponse, sharing the stream fields, the session cookie, the key set by
 * handshakeKex and the user id set at login, so the handshake must run first. loadLicense then
 * routes the opened book's resource requests through loadResource.
 */
package kr.valsalin.utils.drm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zalvono.opsclientv2.exception.OpsIOException;
import com.zalvono.opsclientv2.exception.OpsSystemException;
import com.calvirix.toolbox.utils.NetworkUtils;
import com.meltenix.eco.epubviewer2module.components.ResourceCallback;

import app.book.BookCacheManager;
import dorlato.drm.client.XmlUtil;
import dorlato.drm.message.DrmRequestMessage;
import dorlato.drm.message.DrmResponseMessage;
import dorlato.drm.util.DrmUtils;
import dorlato.drm.util.ZipUtils;
import dorlato.util.Base642;

import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.download.FileManager2;
import eco.app.libropia.v2.web.homepage.HomePageWebView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.valsalin.models.Book;
import kr.valsalin.utils.drm.yes24.EpubResourceResolver;
import kr.valsalin.utils.drm.yes24.HttpResponseParser;
import kr.valsalin.utils.drm.yes24.ProfileCrypto;

import org.dom4j.Document;
import org.dom4j.Element;

public class LicenseDownloader implements DrmDownloader {

	/**
	 * Lazily created shared instance returned by getInstance and withActivity, so all of the
	 * per-session fields below are shared between callers.
	 */
	private static LicenseDownloader me;
	/**
	 * Written into the version attribute of the generated profile XML.
	 */
	public static String protocolVersion = "1.5";
	public static String serviceName = "IDS-demo";
	public final static String lineBreak = "\r\n";

	/**
	 * Port and path used for every license-server request in sendRequest; the file download in
	 * downloadFile uses its own host and port parsed from the URL.
	 */
	public final static int licensePort = 8080;
	public final static String licensePath = "/license/service.jsp";

	private String LicenseFileName;
	private String serverHost;

	private Activity activity;

	/**
	 * Host of the license server, set by downloadBook before a download runs and read by
	 * sendRequest for each request.
	 */
	public String drmHost = null; // Server Host

	/**
	 * Posts work to the UI thread; only the start notice goes through it, while later progress
	 * calls run on the worker thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Connection of the current request: sendRequest assigns these and readResponse reads from and
	 * closes them, so each sendRequest must be followed by exactly one readResponse before the
	 * next request.
	 */
	private Socket socket = null;
	private InputStream input = null;
	private OutputStream output = null;

	/**
	 * Session cookie taken from a response and sent back as a Cookie header on every later
	 * request.
	 */
	private String sessionId = null;
	/**
	 * Set on a successful login and sent with every later request as the message's user.
	 */
	private String userId = null;
	/**
	 * Key returned by handshakeKex; every later request is encrypted and every successful response
	 * body decrypted with it, so nothing after the handshake works until it is set.
	 */
	private byte[] cryptoKey = null;


	/**
	 * Built by loadLicense for the opened book; loadResource reads through it.
	 */
	private EpubResourceResolver epubResolver = null;

	/**
	 * Handed to the book opener so that each resource request it makes is answered by
	 * loadResource.
	 */
	private ResourceCallback.ResourceHandler resourceHandler = (bookId, bookType, resId) -> loadResource(bookId, bookType, resId);

	/**
	 * Fetches the book file with a hand-written HTTP/1.1 GET and stores the body in the book
	 * cache, returning the Content-Length reported by the server rather than a count of bytes
	 * written.
	 */
	private int downloadFile(String url, final String fileName, NetworkUtils.OnDownloadListener listener) throws IOException {
		// Only plain http URLs are accepted; any other scheme fails before a connection is made.
		if (url.startsWith("http://") == false) {
			throw new IllegalArgumentException("invalid protocol: " + url);
		}
		String host = null;
		int port = 80;
		String path = null;
		int idx = -1;

		url = url.substring(7); // skip the protocol
		idx = url.indexOf("/");
		host = url.substring(0, idx);
		path = url.substring(idx);

		if ((idx = host.indexOf(":")) > 0) {
			port = Integer.parseInt(host.substring(idx + 1));
			host = host.substring(0, idx);
		}

		Socket socket = null;
		OutputStream output = null;
		InputStream input = null;
		int length = -1;

		socket = new Socket(host, port);
		try {
			output = new BufferedOutputStream(socket.getOutputStream());
			input = new BufferedInputStream(socket.getInputStream());

			// The port goes into the Host header only when it is not the default 80; Connection:
			// Close lets the body be read until the server ends the stream.
			output.write(("GET " + path + " HTTP/1.1" + lineBreak +
					"Host: " + host + (port != 80 ? ":" + port : "") + lineBreak +
					"Connection: Close" + lineBreak + lineBreak).getBytes());
			output.flush();

			// The parser consumes the status line and headers, leaving the input positioned at the
			// start of the body.
			Map<String, Object> msg = HttpResponseParser.parse(input);

			Integer contentLen = (Integer) msg.get("content.length");

			// The length is needed to scale progress, so a response without Content-Length is
			// rejected.
			if (contentLen == null) {
				throw new IllegalArgumentException("content-length required");
			}

			length = contentLen;

			// 책 파일 경로에 내용을 저장한다.
			File bookFile = BookCacheManager.getBookFile(fileName, "epub");
			// The body is only saved when the parent directory exists or can be created; otherwise
			// the method still returns the length without writing anything.
			if (bookFile.getParentFile().isDirectory() || bookFile.getParentFile().mkdirs()) {
				File targetFile = bookFile;
				BufferedInputStream bufferedInput = new BufferedInputStream(input, 23552);
				FileOutputStream fileOutput = new FileOutputStream(targetFile);
				try {
					byte[] buffer = new byte[23552];
					double received = 0.0;
					int read = 0;
					// Writes the previous chunk before reading the next, so the first pass writes
					// zero bytes and the loop ends right after the read that returns -1.
					while (read != -1) {
						fileOutput.write(buffer, 0, read);
						read = bufferedInput.read(buffer, 0, 23552);
						received += read;
						// Maps the received fraction onto 25..80 percent: with length 1000 and 500
						// bytes received, 55 * 500 / 1000 = 27.5, cast to 27, plus 25 gives 52.
						if (read > 0) {
							// 다운로드 진행률은 25% ~ 80% 구간에 표시한다.
							notifyProgress(listener, (int) (55.0 * received / length) + 25);
						}
					}
				} finally {
					try {
						fileOutput.close();
					} catch (Exception e) {
					}
				}
				try {
					input.close();
				} catch (Exception e) {
				}
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}

		return length;
	}

	/**
	 * Reads one response from the connection opened by sendRequest, capturing any session id, and
	 * returns exactly Content-Length bytes of body wrapped in a response message.
	 */
	private DrmResponseMessage readResponse() throws Exception {
		try {
			Map<String, Object> msg = HttpResponseParser.parse(input);
			String headerLine = (String) msg.get("resp.header");
			Integer contentLen = (Integer) msg.get("content.length");

			// Only replaces the stored session when the response carries one, so an earlier cookie
			// keeps being sent otherwise.
			if (msg.containsKey("session.id") == true) {
				sessionId = (String) msg.get("session.id");
			}

			int length = contentLen;
			// A negative length is rejected; a length of zero yields an empty body without
			// reading.
			if (length < 0) {
				throw new IOException("invalid content-length: " + length);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(length, 8192));
			byte[] buffer = new byte[8192];
			int remaining = length;

			// Reads until exactly length bytes are collected, asking for at most the remaining
			// count each time so no bytes past the body are consumed.
			while (remaining > 0) {
				int idx = input.read(buffer, 0, Math.min(buffer.length, remaining));
				// A stream that ends before the promised length fails with EOFException instead of
				// returning a short body.
				if (idx < 0) {
					throw new EOFException("illegal eof reached");
				}
				body.write(buffer, 0, idx);
				remaining -= idx;
			}

			return new DrmResponseMessage(body.toByteArray());
		} finally {
			try {
				input.close();
			} catch (Exception e) {
			}
			socket.close();
		}
	}

	/**
	 * Opens a new connection to the license server and writes a POST with an XML body; the
	 * response is left unread for readResponse.
	 */
	private void sendRequest(DrmRequestMessage msg) throws Exception {
		socket = new Socket(drmHost, licensePort);
		output = new BufferedOutputStream(socket.getOutputStream());
		input = new BufferedInputStream(socket.getInputStream());

		byte[] msgBytes = msg.toBytes();

		// Content-Length is the byte length of the already serialized message, and the Cookie line
		// appears only once a session id has been received.
		String reqLine = "POST " + licensePath + " HTTP/1.1" + lineBreak +
				"Host: " + drmHost + ":" + licensePort + lineBreak +
				"Connection: Close" + lineBreak +
				"Content-Type: text/xml" + lineBreak +
				"Content-Length: " + msgBytes.length + lineBreak +
				((sessionId != null) ? "Cookie: " + sessionId + lineBreak : "") +
				lineBreak;

		output.write(reqLine.getBytes());
		output.write(msgBytes);
		output.flush();

		return;
	}

	/**
	 * Creates the shared instance on first call and returns the same one afterwards.
	 */
	public static LicenseDownloader getInstance() {
		if (me == null) {
			me = new LicenseDownloader();
		}
		return me;
	}

	/**
	 * 다운로드를 시작할 때 진행상태를 알린다.
	 *
	 * @param listener
	 */
	private static void notifyStarted(final NetworkUtils.OnDownloadListener listener) {
		// Called only after the caller has checked that listener is not null.
		listener.onProgress(1, 100);
	}

	/**
	 * 진행률을 알린다.
	 */
	private static void notifyProgress(final NetworkUtils.OnDownloadListener listener, int progress) {
		// A null listener is allowed; progress is then simply dropped.
		if (listener != null) {
			listener.onProgress(progress, 100);
		}
	}

	/**
	 * 다운로드를 수행한다.
	 *
	 * @param listener 진행 상태 처리 Callback
	 * @param bookId   책 id
	 * @param fileType 파일 종류
	 */
	private void runDownload(final NetworkUtils.OnDownloadListener listener, String bookId, String fileType) {
		try {
			if (listener != null) {
				// UI 작업을 진행한다.
				mainHandler.post(() -> notifyStarted(listener));
			}

			// Device information from the profile crypto object is sent with the login so the
			// server can bind the profile to this device.
			kr.valsalin.utils.drm.yes24.ProfileCrypto pc = new kr.valsalin.utils.drm.yes24.ProfileCrypto(activity);
			String sysInfo = pc._getAndroidDeviceInfo();
			String userId = LibropiaUtil.getUserId(activity, true, false);

			String userPw = LibropiaUtil.getUserPw(activity);
			String licenseFileName = userId + ".xml";

			// 라이선스 초기화 및 프로파일 생성 - 시작
			notifyProgress(listener, 2); // 2%

			// Each step returns {resultCode, message, payload}; only "000" is accepted here,
			// except the login, which also accepts "001".
			Object[] r = handshakeInit();
			notifyProgress(listener, 3);
			String resultCode = (String) r[0];
			String message = (String) r[1];
			String[] result = (String[]) r[2];
			if (!resultCode.equals("000")) {
				throw new Exception("관리자에게 문의하세요.(Init)");
			}

			// Kex
			r = handshakeKex((String) result[0], (String) result[1]);
			notifyProgress(listener, 3);
			resultCode = (String) r[0];
			message = (String) r[1];
			result = (String[]) r[2];
			if (!resultCode.equals("000")) {
				throw new Exception("관리자에게 문의하세요.(Kex)");
			}
			// 프로파일 생성 및 암호화
			notifyProgress(listener, 5); // 5%

			// The login returns the password hash and key ids that go into the viewer profile,
			// which is then encrypted and saved under the user id as an XML file.
			r = loginV15(userId, userPw, 14, sysInfo); // 14 : android type
			notifyProgress(listener, 7); // 7%

			resultCode = (String) r[0];
			message = (String) r[1];
			result = (String[]) r[2];
			if (!resultCode.equals("000") && !resultCode.equals("001")) {
				throw new Exception("관리자에게 문의하세요.(login 1.5)");
			}

			String passwdHash = result[0];
			String pubKid = result[1];
			String priKid = result[2];
			String signPubKid = result[3];
			notifyProgress(listener, 10); // 10%

			String profileXml = buildProfileXml(protocolVersion, serviceName, userId, passwdHash, signPubKid, pubKid, priKid);
			byte[] profile = profileXml.getBytes("UTF-8");
			byte[] encProfile = new kr.valsalin.utils.drm.yes24.ProfileCrypto(activity).encryptProfile(1, 14, userId, profile);
			FileManager2.writeXmlFile(activity, encProfile, licenseFileName);
			// 라이선스 초기화 및 프로파일 생성 - 끝

			// 대출 정보 목록 조회
			notifyProgress(listener, 15); // 15%
			// Asks for licenses whose status matches the given condition; an empty list ends the
			// download with an error.
			Object[] response = selectLicenseInfo("STATUS in (2, 3, 4)");
			resultCode = (String) response[0];
			message = (String) response[1];
			Element[] licenseInfo = (Element[]) response[2];
			if (!resultCode.equals("000")) {
				throw new Exception("관리자에게 문의하세요.(sLicenseInfo)");
			}
			if (licenseInfo.length <= 0) {
				throw new Exception("대출 라이센스 정보가 없습니다.");
			}

			// 라이선스 정보 문자열 생성
			StringBuffer logS = new StringBuffer();
			// Serializes every license entry into a text buffer; the buffer is not passed anywhere
			// in the shown code.
			for (int i = 0; i < licenseInfo.length; i++) {
				logS.append(" -> licenseInfo[" + i + "] " + new String(XmlUtil.writeXml(licenseInfo[i]), "UTF-8") + "\n\n");
			}

			notifyProgress(listener, 20); // 20%
			int idx = -1;
			// Picks the first license whose eBookId text equals the requested book id; a null book
			// id never matches and leads to the error below.
			for (int i = 0; i < licenseInfo.length; i++) {
				if (bookId != null && bookId.equals(licenseInfo[i].element("eBookId").getText())) {
					idx = i;
					break;
				}
			}
			if (idx == -1) {
				throw new Exception("대출 라이센스 정보가 없습니다.(-1)");
			}

			// 파일 다운로드 정보(uri) 얻기
			String licenseId = licenseInfo[idx].element("licenseId").getText();
			// The second entry of the returned array is the download URI.
			Object[] r1 = getDownloadUri(licenseId);
			resultCode = (String) r1[0];
			message = (String) r1[1];
			String[] gduResult = (String[]) r1[2];
			if (!resultCode.equals("000")) {
				throw new Exception("다운로드 정보가 없습니다. 관리자에게 문의하세요.");
			}

			notifyProgress(listener, 25);

			// 파일 다운로드 하기
			downloadFile(gduResult[1], bookId, listener);

			// 라이선스 파일 / 정보 요청
			Object[] r2 = getDownloadInfo(licenseId);
			resultCode = (String) r2[0];
			message = (String) r2[1];
			String[] gdiResult = (String[]) r2[2];
			if (!resultCode.equals("000")) {
				throw new Exception("전자책 파일 다운로드 실패하였습니다.");
			}

			notifyProgress(listener, 85);

			String encKeyData = gdiResult[0];
			String rightsData = gdiResult[1];

			// DRM 라이선스 적용
			byte[] encKeyDataBytes = Base642.decode(encKeyData);
			byte[] rightsDataBytes = Base642.decode(rightsData);

			// The EPUB is unpacked into the book directory, its encryption.xml gets the decoded
			// key element appended under its root, rights.xml is written, and the directory is
			// zipped back over the same book file.
			File bookFile = BookCacheManager.getBookFile(bookId, fileType);
			File extractedDir = BookCacheManager.getBookDir(bookId);
			// A missing directory is created with mkdir, which does not create parents, and a
			// failure aborts the download.
			if (!extractedDir.exists()) {
				if (!extractedDir.mkdir()) {
					throw new RuntimeException("mkdir failed : " + extractedDir.getPath());
				}
			}

			ZipUtils.decompressFile(bookFile, extractedDir);

			Document encDoc = XmlUtil.parseXml(FileManager2.readFile(extractedDir.getPath() + "/META-INF/encryption.xml"));
			Element encData = XmlUtil.parseXml(encKeyDataBytes).getRootElement();
			Element rootElement = encDoc.getRootElement();
			rootElement.add(encData);

			FileManager2.writeFile(XmlUtil.writeXml(encDoc), extractedDir.getPath() + "/META-INF/encryption.xml");
			FileManager2.writeFile(rightsDataBytes, extractedDir.getPath() + "/META-INF/rights.xml");

			// The mimetype entry is stored uncompressed; the other entries go to the compressor
			// without an entry in this map.
			Map<String, String> mimetypeEntry = new HashMap<String, String>();
			mimetypeEntry.put("/mimetype", "METHOD.STORED");
			ZipUtils.compressFile(mimetypeEntry, extractedDir, new FileOutputStream(bookFile));
			// The unpacked directory is removed once the new archive has been written.
			FileManager2.deleteFiles(extractedDir);


			notifyProgress(listener, 90);

			// 라이선스 활성화
			Object[] r3 = setLicenseActivated(licenseId);
			resultCode = (String) r3[0];
			message = (String) r3[1];
			if (!resultCode.equals("000")) {

				throw new Exception("라이센스 활성화에 실패하였습니다.");
			}

			notifyProgress(listener, 100);

			if (listener != null) {
				listener.onSuccess();
			}
		} catch (Exception e) {

			if (listener != null) {
				listener.onFailure(e);
			}
		}
	}

	/**
	 * 조건에 따라 uri 목록에 등록된 파일을 로딩한다.
	 *
	 * @param bookId   책 id
	 * @param bookType 파일 종류
	 * @param uri      uri
	 * @return 특정 파일의 경우 byte 배열, 그 외에는 null
	 */
	private byte[] loadResource(String bookId, String bookType, String uri) {
		byte[] result = null;
		if ("EPUB".equalsIgnoreCase(bookType)) {
			BookCacheManager.getBookFile(bookId, "EPUB");

			if (uri.endsWith(".html") || uri.endsWith(".xhtml") || uri.endsWith(".css") || uri.endsWith(".js")
					|| uri.endsWith(".jpg") || uri.endsWith(".jpeg") || uri.endsWith(".png") || uri.endsWith(".gif")
					|| uri.endsWith(".ogg") || uri.endsWith(".mp3") || uri.endsWith(".wav") || uri.endsWith(".mp4")
					|| uri.endsWith(".avi") || uri.endsWith(".otf") || uri.endsWith(".ttf") || uri.endsWith(".ttc")
					|| uri.endsWith(".woff") || uri.endsWith(".pdf") || uri.endsWith(".eot") || uri.endsWith(".svg")
					|| uri.endsWith(".svgz")) {
				// Resolver errors are swallowed and yield null; this includes the case where
				// loadLicense has not yet created the resolver.
				try {
					result = epubResolver.resolve(null, uri);
				} catch (Exception ignored) {

				}
			}
		}
		return result;
	}

	@Override
	public void downloadBook(Book book, NetworkUtils.OnDownloadListener listener) {

		drmHost = book.getDrmHost();
		String host = drmHost;
		String bookId = book.getId();
		String fileType = book.getFileType();

		// 다운로드 진행
		AsyncTask.execute(() -> {
			// Reassigns the shared field from the value captured at call time, so the task uses
			// this book's host even if another call changed the field before the task started.
			drmHost = host;
			runDownload(listener, bookId, fileType);
		});
	}

	@Override
	public void loadLicense(Context context, Book book, HomePageWebView.downloadFinallyListener listener) {
		epubResolver = new EpubResourceResolver(BookCacheManager.getBookFile(book.getId(), book.getFileType()), new ProfileCrypto(activity));
		BookCacheManager.openBook(context, book, resourceHandler);
	}

	/**
	 * Builds the plain profile XML; pubKid goes into KekPub and priKid into KekPriv, and values
	 * are inserted as given, without XML escaping.
	 */
	String buildProfileXml(String version, String serviceName, String provUserId, String passwdHash, String signPubKid, String pubKid, String priKid) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + lineBreak + lineBreak);
		sb.append("<ViewerProfile version=\"" + version + "\">" + lineBreak);
		sb.append("  <ServiceName>" + serviceName + "</ServiceName>" + lineBreak);
		sb.append("  <UserID>" + provUserId + "</UserID>" + lineBreak);
		sb.append("  <PasswdHash>" + passwdHash + "</PasswdHash>" + lineBreak);
		sb.append("  <SignPubKid>" + signPubKid + "</SignPubKid>" + lineBreak);
		sb.append("  <KekPub>" + pubKid + "</KekPub>" + lineBreak);
		sb.append("  <KekPriv>" + priKid + "</KekPriv>" + lineBreak);
		sb.append("</ViewerProfile>" + lineBreak);

		return sb.toString();
	}

	/**
	 * Newer login: sends the stored password as passwd-ext in a message encrypted with the session
	 * key and, on "000" or "001", returns the password hash and key ids as a five-entry array.
	 */
	Object[] loginV15(String id, String pw, int userType, String sysInfo) throws Exception {
		String resultCode = null;
		String message = null;

		List<String[]> param = new ArrayList<String[]>();
		param.add(new String[]{"ids.user.id", id});
		param.add(new String[]{"ids.user.passwd-ext", pw});
		param.add(new String[]{"ids.user.sys-type", userType + ""});
		param.add(new String[]{"ids.user.sys-info", sysInfo});


		DrmRequestMessage msg = new DrmRequestMessage(id, "user-login-v1_5", param);
		msg.encrypt(cryptoKey);
		sendRequest(msg);

		DrmResponseMessage rsp = readResponse();
		resultCode = rsp.getResultCode();
		message = rsp.getMessage();

		// Only on an accepted code is the user id remembered and the body decrypted; otherwise the
		// payload slot is null.
		if (resultCode.equals("000") || resultCode.equals("001")) {
			this.userId = id;
			rsp.decryptBody(cryptoKey);

			// 프로파일 생성
			String hashedPassword = DrmUtils.verifyText(LibropiaUtil.getUserId(activity, true, false), LibropiaUtil.getUserPw(activity));
			String pubKid = rsp.getParameterValue("ids.user.kek-pub");
			String priKid = rsp.getParameterValue("ids.user.kek-pbe-priv");
			String signPubKid = rsp.getParameterValue("ids.server.sign-pub.kid");
			String uniqueId = rsp.getParameterValue("ids.user.unique-id");

			String[] profile = new String[5];
			profile[0] = hashedPassword;
			profile[1] = pubKid;
			profile[2] = priKid;
			profile[3] = signPubKid;
			profile[4] = uniqueId;

			return new Object[]{resultCode, message, profile};
		}
		// 에러
		return new Object[]{resultCode, message, null};
	}

	// 라이선스 id로 암호키 데이터와 권한 데이터를 얻는다. 리턴값의 결과는 string[4]로 구성
	public Object[] getDownloadInfo(String licenseId) throws Exception {

		String resultCode = null;
		String message = null;

		List<String[]> param = new ArrayList<String[]>();
		param.add(new String[]{"ids.license.id", licenseId});

		DrmRequestMessage msg = new DrmRequestMessage(userId, "get-download-info", param);
		msg.encrypt(cryptoKey);
		sendRequest(msg);

		DrmResponseMessage rsp = readResponse();
		resultCode = rsp.getResultCode();
		message = rsp.getMessage();
		// Only entry "0" of the indexed parameters is read, and the license id in the result is
		// the argument passed in, not the one from the response.
		if (resultCode.equals("000")) {
			rsp.decryptBody(cryptoKey);

			String sId;
			String index;
			index = 0 + "";
			String encKeyData = rsp.getIndexedParameterValue("ids.ebook.enckey-data", index);
			String rightsData = rsp.getIndexedParameterValue("ids.ebook.rights-data", index);
			String eBookId = rsp.getIndexedParameterValue("ids.ebook.id", index);
			sId = rsp.getIndexedParameterValue("ids.license.id", index);

			return new Object[]{resultCode, message, new String[]{encKeyData, rightsData, eBookId, licenseId}};
		}
		return new Object[]{resultCode, message, null};
	}

	/*
	 * @ 라이선스 id를 주면 filename, uri, 이북아이디, 라이선스 id return
	 */
	public Object[] getDownloadUri(String licenseId) throws Exception {

		String resultCode = null;
		String message = null;

		List<String[]> param = new ArrayList<String[]>();
		param.add(new String[]{"ids.license.id", licenseId});

		DrmRequestMessage msg = new DrmRequestMessage(userId, "get-download-uri-v1_5", param);
		msg.encrypt(cryptoKey);
		sendRequest(msg);

		DrmResponseMessage rsp = readResponse();
		resultCode = rsp.getResultCode();
		message = rsp.getMessage();
		if (resultCode.equals("000")) {
			rsp.decryptBody(cryptoKey);

			String filename;
			String uri;
			String eBookId;
			String sId;
			String index = 0 + "";
			filename = rsp.getIndexedParameterValue("ids.ebook.filename", index);
			uri = rsp.getIndexedParameterValue("ids.ebook.download-uri", index);
			eBookId = rsp.getIndexedParameterValue("ids.ebook.id", index);
			sId = rsp.getIndexedParameterValue("ids.license.id", index);

			return new Object[]{resultCode, message, new String[]{filename, uri, eBookId, licenseId}};
		}
		return new Object[]{resultCode, message, null};
	}

	/**
	 * First handshake step: sent without user, parameters or encryption, since no session key
	 * exists yet, and returns the server certificate and nonce on "000".
	 */
	public Object[] handshakeInit() throws Exception {
		String resultCode = null;
		String[] result = null;
		String message = null;

		DrmRequestMessage msg = new DrmRequestMessage(null, "handshake-init", null);
		sendRequest(msg);

		DrmResponseMessage rsp = readResponse();
		resultCode = rsp.getResultCode();
		message = rsp.getMessage();

		if (resultCode.equals("000")) {
			result = new String[2];
			result[0] = rsp.getParameterValue("ids.km.cert");
			result[1] = rsp.getParameterValue("ids.secure.nonce");
		}
		return new Object[]{resultCode, message, result};
	}

	/**
	 * Second handshake step: encrypts the nonce with the server certificate, which also produces
	 * the session key stored for all later requests and replaces any earlier key.
	 */
	public Object[] handshakeKex(String cert, String nonce) throws Exception {
		String resultCode = null;
		String message = null;

		String[] result = null;

		List<String[]> param = new ArrayList<String[]>();
		param.add(new String[]{"ids.secure.nonce", nonce});

		DrmRequestMessage msg = new DrmRequestMessage(null, "handshake-kex", param);

		cryptoKey = msg.encryptWithCertificate(cert);
		sendRequest(msg);

		DrmResponseMessage rsp = readResponse();
		resultCode = rsp.getResultCode();
		message = rsp.getMessage();

		// The key is stored before the result code is known, so it stays set even when this step
		// fails.
		if (resultCode.equals("000")) {
			rsp.decryptBody(cryptoKey);
			result = new String[1];
			result[0] = rsp.getParameterValue("ids.hnd.finished");
		}
		return new Object[]{resultCode, message, result};
	}

	/**
	 * Sets the activity on the object it is called on and returns the shared instance; the two are
	 * the same object when called on that instance.
	 */
	public LicenseDownloader withActivity(Activity activity) throws OpsSystemException, OpsIOException {
		this.activity = activity;

		return getInstance();
	}

	/**
	 * Lists the user's licenses matching a status condition, or all of them when the filter is
	 * null.
	 */
	public Object[] selectLicenseInfo(String filter) throws Exception {
		String resultCode = null;
		String message = null;
		Element[] result = null;

		List<String[]> param = new ArrayList<String[]>();
		if (filter == null) {
			param.add(new String[]{"ids.license-cond.status", "ALL"});
		} else {
			param.add(new String[]{"ids.license-cond.status", filter});
		}

		DrmRequestMessage msg = new DrmRequestMessage(userId, "select-license-info", param);
		msg.encrypt(cryptoKey);
		sendRequest(msg);
		DrmResponseMessage rsp = readResponse();
		resultCode = rsp.getResultCode();
		message = rsp.getMessage();
		if (!resultCode.equals("000")) {
			return new Object[]{resultCode, message, null};
		}
		rsp.decryptBody(cryptoKey);

		int cnt = 0;
		List<Element> licenseInfos = new ArrayList<Element>();
		String xmlDoc = null;
		// Collects indexed entries 0, 1, 2 and so on until the first missing index, prefixing each
		// with an XML declaration before parsing it into an element.
		while (true) {
			xmlDoc = null;
			xmlDoc = rsp.getIndexedParameterValue("ids.license.info", "" + cnt);
			if (xmlDoc == null) {
				break;
			}
			xmlDoc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + lineBreak + lineBreak + xmlDoc;
			Document document = XmlUtil.parseXml(xmlDoc.getBytes("UTF-8"));
			licenseInfos.add(document.getRootElement());
			cnt++;
		}
		// The array may be empty when the server returns no entries; the caller treats that as an
		// error.
		result = licenseInfos.toArray(new Element[licenseInfos.size()]);
		return new Object[]{resultCode, message, result};
	}

	/**
	 * Marks a license as activated; the response body is not decrypted, and only the result code
	 * and message are returned.
	 */
	public Object[] setLicenseActivated(String licenseId) throws Exception {

		List<String[]> param = new ArrayList<String[]>();
		param.add(new String[]{"ids.license.id", licenseId});

		DrmRequestMessage msg = new DrmRequestMessage(userId, "set-license-as-activated", param);
		msg.encrypt(cryptoKey);
		sendRequest(msg);

		DrmResponseMessage rsp = readResponse();

		return new Object[]{rsp.getResultCode(), rsp.getMessage(), null};

	}

	/**
	 * Older login: hashes the password locally with the given id and sends the hash instead of the
	 * password, returning a four-entry array on "000" or "001".
	 */
	public Object[] login(String id, String pw, int userType, String sysInfo) throws Exception {
		String resultCode = null;
		String message = null;
		String hashedPassword = DrmUtils.verifyText(id, pw);
		List<String[]> param = new ArrayList<String[]>();
		param.add(new String[]{"ids.user.id", id});
		param.add(new String[]{"ids.user.passwd-hash", hashedPassword});
		param.add(new String[]{"ids.user.sys-type", userType + ""});
		param.add(new String[]{"ids.user.sys-info", sysInfo});

		DrmRequestMessage msg = new DrmRequestMessage(id, "user-login", param);
		msg.encrypt(cryptoKey);
		sendRequest(msg);

		DrmResponseMessage rsp = readResponse();
		resultCode = rsp.getResultCode();
		message = rsp.getMessage();

		if (resultCode.equals("000") || resultCode.equals("001")) {
			this.userId = id;
			rsp.decryptBody(cryptoKey);

			// 프로파일 생성
			String pubKid = rsp.getParameterValue("ids.user.kek-pub");
			String priKid = rsp.getParameterValue("ids.user.kek-pbe-priv");
			String signPubKid = rsp.getParameterValue("ids.server.sign-pub.kid");

			String[] profile = new String[4];
			profile[0] = hashedPassword;
			profile[1] = pubKid;
			profile[2] = priKid;
			profile[3] = signPubKid;
			return new Object[]{resultCode, message, profile};
		}
		// 에러
		return new Object[]{resultCode, message, null};
	}
}
