/*
 * Holds the query parameters of one YouTube Data API call and turns them into a URLRequest.
 * getUrlRequest joins getBaseURL, the subclass's getPathForURL and getQueryString into one URL,
 * then sets the method and headers. setSettings must be called before any URL method, because the
 * host, version and API key are read from the settings.
 */
package net.jalsavo.papyrus.venders.youtube;

import android.net.Uri;
import android.util.Log;

import java.util.LinkedHashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLRequest;

/**
 * Base for YouTube Data API requests: subclasses give the path. The params become the query
 * string, and the API key of the settings ("YouTube/APIKey") is sent as "key". The host and
 * version come from "YouTube/Host" and "YouTube/Version".
 */
public class YouTubeRequest {
    private AppSettings mSettings;
    private YouTubeSession mSession;
    private RunLoop mRunLoop;
    /**
     * Insertion order is kept, so the query string follows the order of the constructor and setter
     * calls. Setting an existing key again replaces its value but keeps its first position.
     */
    protected LinkedHashMap<String,Object> mParams;

    public YouTubeRequest() {
        mParams = new LinkedHashMap<String,Object>();
    }

    /*
       Override methods
     */

    public String getHttpMethod() {
        return "GET";
    }

    public String getPathForURL() {
        // String.format prints a null path as "null", so a subclass that does not override this
        // gets a URL ending in "/null".
        return null;
    }

    protected boolean isSecure() {
        return true;
    }

    /*
       Public methods
     */

    public AppSettings getSettings() {
        return mSettings;
    }

    public void setSettings(AppSettings settings) {
        mSettings = settings;
    }

    public YouTubeSession getSession() {
        return mSession;
    }

    public void setSession(YouTubeSession session) {
        mSession = session;
    }

    public RunLoop getRunLoop() {
        return mRunLoop;
    }

    public void setRunLoop(RunLoop runLoop) {
        mRunLoop = runLoop;
    }

    public Object getValueForKey(String key) {
        return mParams.get(key);
    }

    public void setValueForKey(String key, Object value) {
        mParams.put(key, value);
    }

    public void removeValue(String key) {
        mParams.remove(key);
    }

    public String getQueryString() {
        // The "key" goes into a copy, so it is never stored in mParams. Because it is put after
        // all the others, it always comes last.
        LinkedHashMap<String,Object> params = new LinkedHashMap<String,Object>(mParams);
        String apiKey = getSettings().getStringAtPath("YouTube/APIKey");
        if (apiKey != null)
            params.put("key", apiKey);

        StringBuilder queryString = new StringBuilder();
        for (String key : params.keySet()) {
            // String.valueOf turns non-string values into text, so the Integer maxResults 20
            // becomes "20" and a null value becomes "null".
            String value = BKString.URLEncodedString(String.valueOf(params.get(key)));
            // The "&" goes only between pairs, so the string has no leading or trailing separator.
            if (queryString.length() > 0) queryString.append("&");
            queryString.append(String.format("%s=%s", BKString.URLEncodedString(key), value));
        }
        return queryString.toString();
    }

    public String getBaseURL() {
        AppSettings settings = getSettings();
        String protocol = this.isSecure() ? "https" : "http";
        String host = settings.getStringAtPath("YouTube/Host");
        String version = settings.getStringAtPath("YouTube/Version");
        return String.format("%s://%s/youtube/v%s", protocol, host, version);
    }

    public String getAbsoluteURL() {
        String queryString = getQueryString();
        String absoluteURL = String.format("%s/%s", getBaseURL(), getPathForURL());
        // With path "search" and query "q=cats" the result is ".../v3/search?q=cats"; an empty
        // query drops the "?".
        return (queryString.length() > 0) ? String.format("%s?%s", absoluteURL, queryString) : absoluteURL;
    }

    public URLRequest getUrlRequest() {
        String absoluteURL = getAbsoluteURL();
        URLRequest urlRequest = new URLRequest();

        // the key is masked in logs
        if (BaseKit.isDebuggable())
            Log.d("YouTubeRequest", String.format("requestURL : %s", absoluteURL.replaceAll("key=[^&]*", "key=***")));

        urlRequest.setURL(Uri.parse(absoluteURL));
        urlRequest.setHTTPMethod(getHttpMethod());
        // Asks the server to close the connection after the reply instead of keeping it alive.
        urlRequest.setValueForHTTPHeaderField("Connection", "close");
        // Asks any cache on the way not to answer from a stored copy without revalidating it.
        urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");
        return urlRequest;
    }
}
