/*
 * Base for every service request: parameters collect in a map, the session picks host and path,
 * and getUrlRequest turns them into an HTTP request. GET and DELETE carry the parameters as a
 * URL-encoded query string. POST and PUT send them as a UTF-8 JSON body with matching type and
 * length headers. The base defaults are GET over plain http, and the record subclasses here
 * override neither, so they go out with the parameters in the query string.
 */
package net.jalsavo.papyrus.venders.alpaco;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLRequest;

public class AlpacoRequest {
	/**
	 * Must be set through setSession before building the URL, since host and path both read it.
	 */
	private AlpacoSession mSession;
	private RunLoop mRunLoop;
	protected HashMap<String, Object> mParams;
	
	// Constructors.
	
	public AlpacoRequest() {
		mParams = new HashMap<String, Object>();
	}
	
	public String getAbsoluteURL() {
		StringBuilder url = new StringBuilder();
		String queryString = "";
		String httpMethod = getHttpMethod();
		url.append(String.format("%s/%s", getBaseURL(), getPathForURL()));
		if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
			queryString = getQueryString();
			if (queryString.length() > 0) url.append(String.format("?%s", queryString));
		}
		return url.toString();
	}
	
	public String getBaseURL() {
		String host;
		// System type N sends to the session's return URL host; any other type uses the fixed
		// default host.
		if (mSession.getSystemType() != null && mSession.getSystemType().equals("N")) {
			host = mSession.getRetUrl();
		} else {
			host = "courses.example";
		}
		String scheme = isSecure() ? "https" : "http";
		return String.format("%s://%s", scheme, host);
	}
	
	public byte[] getBodyData() {
		String jsonString = BKJsonWriter.stringWithDict(mParams);
		byte[] bodyData = BKString.getBytesUsingEncoding(jsonString, "UTF-8");
		return bodyData;
	}
	
	public String getContentType() {
		return "application/json";
	}

	public String getHttpMethod() {
		return "GET";
	}
	
	public String getPathForURL() {
		if (mSession.getSystemType() != null && mSession.getSystemType().equals("N")) {
			// For system type N the division must be non-null; division A picks the first path.
			if (mSession.getDivision().equals("A")) {
				return "mgns/cms/progress/cmipublisherCommit.do";
			} else {
				return "usr/cms/classrm/cmipublisherCommit.do";
			}
		} else {
			return "Publisher/bookapp.php";
		}
	}
	
	public String getQueryString() {
		StringBuilder queryString = new StringBuilder();
		// HashMap order is unspecified, so parameter order can differ between runs; values go
		// through String.valueOf, so an int Jucha of 3 becomes 3 and a null becomes the text null.
		for (String key : mParams.keySet()) {
			String value = String.valueOf(mParams.get(key));
			if (queryString.length() > 0) {
				queryString.append("&");
			}
			queryString.append(String.format("%s=%s", BKString.URLEncodedString(key),
			                                 BKString.URLEncodedString(value)));
		}
		return queryString.toString();
	}
	
	public RunLoop getRunLoop() {
		return mRunLoop;
	}

	public AlpacoSession getSession() {
		return mSession;
	}

	public URLRequest getUrlRequest() {
		URLRequest urlRequest = new URLRequest();
		String requestURL = getAbsoluteURL();
		String httpMethod = getHttpMethod();
		if (BaseKit.isDebuggable()) {
			Log.d("AlpacoRequest", String.format("requestURL : %s (%s)", requestURL, httpMethod));
		}
		urlRequest.setURL(Uri.parse(requestURL));
		urlRequest.setHTTPMethod(httpMethod);
		urlRequest.setValueForHTTPHeaderField("Connection", "close");
		urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");
		if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
			String contentType = getContentType();
			byte[] httpBody = getBodyData();
			// Length is the encoded byte count, which can exceed the character count for non-ASCII
			// text.
			String contentLength = String.valueOf(httpBody.length);
			if (BaseKit.isDebuggable()) {
				if (contentType.equals("application/json")) {
					Log.d("AlpacoRequest", String.format("jsonParams: %s", new String(httpBody)));
				}
			}
			urlRequest.setValueForHTTPHeaderField("Content-Type", contentType);
			urlRequest.setValueForHTTPHeaderField("Content-Length", contentLength);
			urlRequest.setHTTPBody(httpBody);
		}
		return urlRequest;
	}
	
	public Object getValueForKey(String key) {
		return mParams.get(key);
	}
	
	protected boolean isSecure() {
		return false;
	}
	
	public void removeValueForKey(String key) {
		mParams.remove(key);
	}
	
	public void setRunLoop(RunLoop runLoop) {
		this.mRunLoop = runLoop;
	}

	public void setSession(AlpacoSession session) {
		this.mSession = session;

		// These four are sent for every session; the int values are stored boxed.
		setValueForKey("Code", session.getCode());
		setValueForKey("Sid", session.getSid());
		setValueForKey("Jucha", session.getJucha());
		setValueForKey("Chasi", session.getChasi());

		if (session.getSystemType() != null && session.getSystemType().equals("N")) {
			setValueForKey("p_sys_type", session.getSystemType());
			setValueForKey("p_domain", session.getRetUrl());
			setValueForKey("p_study_gubun", session.getDivision());
			setValueForKey("p_crsseq", session.getSeq());
		}
	}
	
	/**
	 * Setting an existing key replaces its value.
	 */
	public void setValueForKey(String key, Object value) {
		mParams.put(key, value);
	}
	
}
