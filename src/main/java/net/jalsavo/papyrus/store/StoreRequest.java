/*
 * Builds a store API request as a URLRequest from overridable parts: HTTP method, URL path,
 * content type and a shared parameter map. getUrlRequest puts together the URL from the settings
 * host and version, device and app headers, an optional session key, and, for POST or PUT, a UTF-8
 * JSON body made from the parameters. For GET or DELETE the same parameters become the query
 * string instead. setSettings must be called before any URL is built.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLRequest;
import net.jalsavo.papyrus.sbml.Sbml;

public class StoreRequest {
	private RunLoop mRunLoop;
	private AppSettings mSettings;
	private String mAppID;
	/**
	 * When non-null, this replaces the shared app ID in the App-Identifier header only; it is
	 * never added to the parameters.
	 */
	protected String mFakeAppID;
	private String mSessionKey;

	/**
	 * One map feeds both the query string (GET, DELETE) and the JSON body (POST, PUT), depending
	 * on the method.
	 */
	protected HashMap<String,Object> mParams;

	public StoreRequest() {
		mParams = new HashMap<String,Object>();
	}

	public String getAbsoluteURL() {
		StringBuilder mutableURL = new StringBuilder();
		mutableURL.append(String.format("%s/%s", getBaseURL(), getPathForURL()));

		String httpMethod = getHttpMethod();
		if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
			String queryString = getQueryString();
			if (queryString.length() > 0)
				mutableURL.append(String.format("?%s", queryString));
		}

		return mutableURL.toString();
	}

	public String getAppID() { return mAppID; }

	public String getBaseURL() {
		String host = mSettings.getStringAtPath("Store/Host");
		String version = mSettings.getStringAtPath("Store/Version");
		return String.format("%s://%s/v%s",
				isSecure() ? "https" : "http",
				BaseKit.usesSandbox() ? "store.sandbox.example/api" : host,
				version);
	}

	public byte[] getBodyData() {
		String jsonString = BKJsonWriter.stringWithDict(mParams);
		return BKString.getBytesUsingEncoding(jsonString, "UTF-8");
	}

	public String getContentType() {
		return "application/json";
	}

	public String getHttpMethod() {
		return "POST";
	}

	public String getPathForURL() {
		// Subclasses must override this. With null, String.format writes "null" as the path.
		return null;
	}

	public String getQueryString() {
		StringBuilder parameterString = new StringBuilder();

		// HashMap order is unspecified, so parameter order can vary between calls. Values go
		// through String.valueOf, so a list becomes its toString form and null becomes "null".
		for (String key : mParams.keySet()) {
			String value = String.valueOf(mParams.get(key));
			if (parameterString.length() > 0)
				parameterString.append("&");
			parameterString.append(String.format("%s=%s",
					BKString.URLEncodedString(key),
					BKString.URLEncodedString(value)));
		}

		return parameterString.toString();
	}

	public RunLoop getRunLoop() { return mRunLoop; }

	public String getSessionKey() {
		return mSessionKey;
	}

	public AppSettings getSettings() {
		return mSettings;
	}

	public URLRequest getUrlRequest() {
		URLRequest urlRequest = new URLRequest();

		String requestURL = getAbsoluteURL();
		String httpMethod = getHttpMethod();
		String deviceIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
		String deviceType = BKDevice.getCurrentDevice().getType();
		String osVersion = BKDevice.getCurrentDevice().getSystemVersion();
		String appIdentifier = (mFakeAppID != null) ? mFakeAppID : PapyrusAppInfo.getSharedInfo().getAppID();
		String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
		String sbmlVersion = Sbml.getSbmlVersion();

		// Debug
		if (BaseKit.isDebuggable())
			Log.d("StoreRequest", String.format("requestURL : %s (%s)", requestURL, httpMethod));

		urlRequest.setURL(Uri.parse(requestURL));
		urlRequest.setHTTPMethod(httpMethod);
		urlRequest.setValueForHTTPHeaderField("Device-Identifier", deviceIdentifier);
		urlRequest.setValueForHTTPHeaderField("Device-Type", deviceType);
		urlRequest.setValueForHTTPHeaderField("OS-Version", osVersion);
		urlRequest.setValueForHTTPHeaderField("App-Identifier", appIdentifier);
		urlRequest.setValueForHTTPHeaderField("App-Version", appVersion);
		urlRequest.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);
		urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");

		// The Session-Key header is sent only after setSessionKey has been given a non-null value.
		if (mSessionKey != null) {
			urlRequest.setValueForHTTPHeaderField("Session-Key", mSessionKey);
		}

		// Only POST and PUT get a body. For any method other than these and GET or DELETE, the
		// parameters are not sent at all.
		if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
			String contentType = getContentType();
			byte[] bodyData = getBodyData();
			// Content-Length counts the UTF-8 bytes, not the characters, so non-ASCII text gives a
			// larger number than the string length.
			String textLength = String.valueOf(bodyData.length);

			// Debug
			if (BaseKit.isDebuggable() && contentType.equals("application/json")) {
				Log.d("StoreRequest", String.format("jsonParams: %s", new String(bodyData)));
			}

			urlRequest.setValueForHTTPHeaderField("Content-Type", contentType);
			urlRequest.setValueForHTTPHeaderField("Content-Length", textLength);
			urlRequest.setHTTPBody(bodyData);
		}

		return urlRequest;
	}

	public Object getValueForKey(String key) {
		return mParams.get(key);
	}

	protected boolean isSecure() {
		return true;
	}

	public void removeValueForKey(String key) {
		mParams.remove(key);
	}

	public void setAppID(String appID) {
		mAppID = appID;
		// A null ID clears the field but leaves any earlier "app_id" parameter in place. A
		// non-null ID overwrites that parameter.
		if (mAppID != null)
			mParams.put("app_id", mAppID);
	}

	public void setRunLoop(RunLoop runLoop) {
		mRunLoop = runLoop;
	}

	public void setSessionKey(String sessionKey) {
		mSessionKey = sessionKey;
	}

	public void setSettings(AppSettings settings) {
		mSettings = settings;
	}

	public void setValueForKey(String key, Object value) {
		mParams.put(key, value);
	}
}
