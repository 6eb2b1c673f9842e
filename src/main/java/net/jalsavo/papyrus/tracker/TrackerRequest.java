/*
 * Builds the HTTP request for one tracker call. The URL is built from settings, the subclass path
 * and the parameter map. Each request carries device, app and session headers. Parameters stored
 * with setValueForKey go into the query string for GET and DELETE, and into a JSON body for POST
 * and PUT. Subclasses override getPathForURL and getHttpMethod. TrackerAgent sets the session,
 * settings and app id before calling getUrlRequest.
 */
package net.jalsavo.papyrus.tracker;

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

public class TrackerRequest {
    private CloudSession mSession;
    private AppSettings mSettings;
    private String mAppID;
    /**
     * Set by TrackerAgent on the worker thread that runs this request, and used to stop that
     * thread's loop when the request ends.
     */
    private RunLoop mRunLoop;

    /**
     * Request parameters shared by the query string and the JSON body. Which of the two is used
     * depends on the HTTP method.
     */
    protected HashMap<String, Object> mParams = new HashMap<>();

    //--------------------------------------------------------------------------------

    public String getAbsoluteURL() {
        StringBuilder sb = new StringBuilder();
        Object[] args = { getBaseURL(), getPathForURL() };
        String method = getHttpMethod();
        sb.append(String.format("%s/%s", args));
        // POST and PUT never get a query string; their parameters go into the body in
        // getUrlRequest instead.
        if (method.equals("GET") || method.equals("DELETE"))
            if (getQueryString().length() > 0)
                sb.append(String.format("?%s", getQueryString()));
        return sb.toString();
    }

    public String getPathForURL() {
        // The base request has no path, so String.format would print the text "null" as the path.
        return null;
    }

    public String getHttpMethod() {
        return "POST";
    }

    public String getContentType() {
        return "application/json";
    }

    public String getBaseURL() {
        // mSettings must have been set by setSettings first, because both values are read from it.
        String host = mSettings.getStringAtPath("Tracker/Host");
        String version = mSettings.getStringAtPath("Tracker/Version");
        String scheme = isSecure() ? "https" : "http";
        // In sandbox mode the host from settings is replaced by a fixed host, but the version
        // still comes from settings.
        if (BaseKit.usesSandbox())
            host = "logs.tracker.example/api";
        return String.format("%s://%s/v%s", scheme, host, version);
    }

    protected boolean isSecure() {
        return true;
    }

    public String getQueryString() {
        StringBuilder sb = new StringBuilder();
        // Keys come out in HashMap iteration order, which is unspecified. Both key and value are
        // URL-encoded, and a null value becomes the text "null" through String.valueOf.
        for (String key : mParams.keySet()) {
            String value = String.valueOf(mParams.get(key));
            if (sb.length() > 0)
                sb.append("&");
            sb.append(String.format("%s=%s",
                    BKString.URLEncodedString(key),
                    BKString.URLEncodedString(value)));
        }
        return sb.toString();
    }

    public byte[] getBodyData() {
        // The whole parameter map is serialised as one JSON object and encoded as UTF-8 bytes.
        String jsonString = BKJsonWriter.stringWithDict(mParams);
        return BKString.getBytesUsingEncoding(jsonString, "UTF-8");
    }

    public String getUserID() {
        // Without a session the user id is "anonymous", which subclasses use in their paths.
        return mSession != null ? mSession.getUserID() : "anonymous";
    }

    public Object getValueForKey(String key) {
        return mParams.get(key);
    }

    public void removeValueForKey(String key) {
        mParams.remove(key);
    }

    public void setValueForKey(String key, Object value) {
        mParams.put(key, value);
    }

    //--------------------------------------------------------------------------------

    public URLRequest getUrlRequest() {
        URLRequest urlRequest = new URLRequest();
        String requestURL = getAbsoluteURL();
        String method = getHttpMethod();
        String deviceIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = BKDevice.getCurrentDevice().getType();
        String osVersion = BKDevice.getCurrentDevice().getSystemVersion();
        String appIdentifier = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = Sbml.getSbmlVersion();

        if (BaseKit.isDebuggable())
            Log.d("TrackerRequest", String.format("requestURL : %s (%s)", requestURL, method));

        urlRequest.setURL(Uri.parse(requestURL));
        urlRequest.setHTTPMethod(method);
        urlRequest.setValueForHTTPHeaderField("Device-Identifier", deviceIdentifier);
        urlRequest.setValueForHTTPHeaderField("Device-Type", deviceType);
        urlRequest.setValueForHTTPHeaderField("OS-Version", osVersion);
        urlRequest.setValueForHTTPHeaderField("App-Identifier", appIdentifier);
        urlRequest.setValueForHTTPHeaderField("App-Version", appVersion);
        urlRequest.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);
        urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");
        // Session-Key is sent only when a session exists; anonymous requests omit it.
        if (mSession != null)
            urlRequest.setValueForHTTPHeaderField("Session-Key", mSession.getSessionKey());

        // Only POST and PUT carry a body. Content-Length is the UTF-8 byte count, so multi-byte
        // characters count more than once.
        if (method.equals("POST") || method.equals("PUT")) {
            String contentType = getContentType();
            byte[] bodyData = getBodyData();
            String contentLength = String.valueOf(bodyData.length);

            if (BaseKit.isDebuggable() && contentType.equals("application/json"))
                Log.d("TrackerRequest", String.format("jsonParams: %s", new String(bodyData)));

            urlRequest.setValueForHTTPHeaderField("Content-Type", contentType);
            urlRequest.setValueForHTTPHeaderField("Content-Length", contentLength);
            urlRequest.setHTTPBody(bodyData);
        }

        return urlRequest;
    }

    //--------------------------------------------------------------------------------

    public CloudSession getSession() {
        return mSession;
    }

    public void setSession(CloudSession session) {
        mSession = session;
    }

    //--------------------------------------------------------------------------------

    public AppSettings getSettings() {
        return mSettings;
    }

    public void setSettings(AppSettings settings) {
        mSettings = settings;
    }

    //--------------------------------------------------------------------------------

    public String getAppID() {
        return mAppID;
    }

    public void setAppID(String appID) {
        mAppID = appID;
        // A null app id is stored but not added to the parameters, so no app_id parameter is sent.
        if (appID != null)
            mParams.put("app_id", appID);
    }

    //--------------------------------------------------------------------------------

    public RunLoop getRunLoop() {
        return mRunLoop;
    }

    public void setRunLoop(RunLoop runLoop) {
        mRunLoop = runLoop;
    }

    //--------------------------------------------------------------------------------
}
