/*
 * Builds the HTTP request for the payment service. The URL joins a base taken from settings (or
 * the sandbox host) with a path supplied by a subclass. Parameters in mParams go in the query
 * string for GET and DELETE and in a JSON body for POST and PUT. Headers identify the device and
 * app, and a session, when set, adds its key and supplies the user id that user-scoped paths start
 * with. Subclasses choose the path and method by overriding getPathForURL and getHttpMethod.
 */
package net.jalsavo.papyrus.payment;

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
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.sbml.Sbml;

public class JalsavoPaymentRequest {

	private String mAppID;
	private AppSettings mSettings;
	private RunLoop mRunLoop;
	private CloudSession mSession;
	/**
	 * Shared by the query string and the JSON body; filled by subclass constructors through
	 * setValueForKey and by setAppID.
	 */
	protected HashMap<String,Object> mParams = new HashMap<String,Object>();

	public JalsavoPaymentRequest() {
		mSettings = AppSettings.getMainSettings();
	}
	
	protected boolean isSecure() {
		return true;
	}
	
	public String getAppID() {
		return mAppID;
	}
	
	public String getAbsoluteURL() {
		StringBuilder builder = new StringBuilder();

		String baseURL = getBaseURL();
		String pathURL = getPathForURL();
		String method = getHttpMethod();

        builder.append(String.format("%s/%s", baseURL, pathURL));

        // GET and DELETE carry every parameter in the query. For example, a coupons request with
        // location 0 and length 20 gives <base>/<user>/coupons?location=0&length=20, with the pair
        // order following the map. Other methods put only app_id in the query.
        if ( method.equals("GET") || method.equals("DELETE") ) {
        	String queryString = getQueryString();
        	if ( queryString.length() > 0 )
        		builder.append(String.format("?%s", queryString));
        } else {
            // For POST and PUT, app_id is also in the body, because setAppID puts it into mParams
            // as well.
            if ( mAppID != null )
            	builder.append(String.format("?app_id=%s", mAppID));
        }

        return builder.toString();
	}
	
	public String getBaseURL() {
		try {
			String host = mSettings.getStringAtPath("Payment/Host");
			String version = mSettings.getStringAtPath("Payment/Version");
			return String.format("%s://%s/v%s",
					isSecure() ? "https" : "http",
					BaseKit.usesSandbox() ? "sandbox-payments.example/api" : host,
					version);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public String getPathForURL() {
		// Subclasses must override this; otherwise String.format turns the null into a path of
		// "null".
		return null;
	}
	
	public String getHttpMethod() {
		return "POST";
	}
	
	public String getContentType() {
		return "application/json";
	}
	
	public Object getValueForKey(String key) {
		return mParams.get(key);
	}
	
	public void removeValue(String key) {
		mParams.remove(key);
	}

	public void setValueForKey(String key, Object value) {
		mParams.put(key, value);
	}

	public void setAppID(String appID) {
		mAppID = appID;
		// A null app id clears the field but leaves any earlier app_id entry in mParams.
		if ( mAppID != null )
			mParams.put("app_id", mAppID);
	}

	public String getQueryString() {
		StringBuilder queryString = new StringBuilder();
		// Pairs follow HashMap iteration order, not the order they were set. Keys and values are
		// URL-encoded, and non-string values are rendered through String.valueOf, so 20 becomes
		// "20" and null becomes "null".
		for ( String key : mParams.keySet() ) {
			String value = String.valueOf(mParams.get(key));
			if ( queryString.length() > 0 )
				queryString.append("&");
			queryString.append(String.format("%s=%s",
					BKString.URLEncodedString(key),
					BKString.URLEncodedString(value)));
		}
		return queryString.toString();
	}
	
	public byte[] getBodyData() {
		// Serializes the whole map, so nested maps and lists, as in the consume request, are
		// written as nested JSON.
		String json = BKJsonWriter.stringWithDict(mParams);
		return BKString.getBytesUsingEncoding(json, "UTF-8");
	}
	
	public RunLoop getRunLoop() {
		return mRunLoop;
	}
	
	public CloudSession getSession() {
		return mSession;
	}
	
	public AppSettings getSettings() {
		return mSettings;
	}
	
	public URLRequest getUrlRequest() {
		URLRequest urlRequest = new URLRequest();
		
		String url = getAbsoluteURL();
		String method = getHttpMethod();

        String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = BKDevice.getCurrentDevice().getType();
        String osVersion = BKDevice.getCurrentDevice().getSystemVersion();
        String appIdentifier = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = Sbml.getSbmlVersion();

        // The URL and method are logged only in debuggable builds.
        if ( BaseKit.isDebuggable() ) {
        	Log.d("JalsavoPaymentRequest", String.format("requestURL : %s (%s)", url, method));
        }
        
		urlRequest.setURL(Uri.parse(url));
		urlRequest.setHTTPMethod(method);
		urlRequest.setValueForHTTPHeaderField("Device-Identifier", deviceID);
		urlRequest.setValueForHTTPHeaderField("Device-Type", deviceType);
		urlRequest.setValueForHTTPHeaderField("OS-Version", osVersion);
		urlRequest.setValueForHTTPHeaderField("App-Identifier", appIdentifier);
		urlRequest.setValueForHTTPHeaderField("App-Version", appVersion);
		urlRequest.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);
		urlRequest.setValueForHTTPHeaderField("Connection", "close");
		urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");
		
		// Sent only when a session is set; without one, getUserID puts "anonymous" in user-scoped
		// paths.
		if ( mSession != null )
			urlRequest.setValueForHTTPHeaderField("Session-Key", mSession.getSessionKey());
		
		// Only POST and PUT get a body. Content-Length is the byte count of the UTF-8 encoding,
		// not the character count.
		if ( method.equals("POST") || method.equals("PUT") ) {
			String contentType = getContentType();
			byte[] bodyData = getBodyData();
			String bodyLength = String.valueOf(bodyData.length);
			
	        if ( BaseKit.isDebuggable() ) {
	        	if ( contentType.equals("application/json") ) {
	        		String jsonParams = new String(bodyData);
	        		Log.d("JalsavoPaymentRequest", String.format("jsonParams: %s", jsonParams));
	        	}
	        }
	        
			urlRequest.setValueForHTTPHeaderField("Content-Type", contentType);
			urlRequest.setValueForHTTPHeaderField("Content-Length", bodyLength);
			urlRequest.setHTTPBody(bodyData);
		}
		
		return urlRequest;
	}
	
	public String getUserID() {
		if ( mSession != null )
			return mSession.getUserID();
		else
			return "anonymous";
	}

	public void setRunLoop(RunLoop runLoop) {
		mRunLoop = runLoop;
	}
	
	public void setSession(CloudSession session) {
		mSession = session;
	}
	
	public void setSettings(AppSettings settings) {
		mSettings = settings;
	}
	
}
