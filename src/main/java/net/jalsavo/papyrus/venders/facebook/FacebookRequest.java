/*
 * Builds one HTTP request from a parameter map, the app settings and a few methods that subclasses
 * override. Subclasses choose the method, path, content type and scheme. getUrlRequest asks
 * getAbsoluteURL for the URL, which joins the settings' host and version with the path. For GET
 * and DELETE the URL also carries mParams as a query string, while POST and PUT send mParams as a
 * UTF-8 JSON body. setSettings must run before any URL or token is built, since both read the
 * settings.
 */
package net.jalsavo.papyrus.venders.facebook;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLRequest;

public class FacebookRequest {
    private AppSettings mSettings;
    private FacebookSession mSession;
    private RunLoop mRunLoop;
    /**
     * Request parameters, shared by the query string and the JSON body; the HTTP method decides
     * which one carries them.
     */
    protected HashMap<String,Object> mParams;

    public FacebookRequest() {
        mParams = new HashMap<String,Object>();
    }

    /*
       Override methods
     */

    public String getHttpMethod() {
        // Defaults to POST, so unless a subclass overrides this, the parameters travel as a JSON
        // body rather than in the URL.
        return "POST";
    }

    public String getContentType() {
        return "application/json";
    }

    public String getPathForURL() {
        // Subclasses override this, because the null default would be formatted into the URL as
        // the literal text null.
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

    /**
     * Passing null makes the token lookup below throw, since getAccessToken reads from the
     * settings.
     */
    public void setSettings(AppSettings settings) {
        mSettings = settings;
        // The access token is made from the settings, so it is set once they are known.
        mParams.put("access_token", getAccessToken());
    }

    public FacebookSession getSession() {
        return mSession;
    }

    public void setSession(FacebookSession session) {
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

    public String getAccessToken() {
        AppSettings settings = getSettings();
        String appID = settings.getStringAtPath("Facebook/AppID");
        String secretCode = settings.getStringAtPath("Facebook/SecretCode");
        // If either key is missing, the fixed placeholder is returned instead of a partial token.
        if (appID == null || secretCode == null)
            return "__NOT_DEFINED__";
        // Joins the two with a bar, e.g. app ID 123 and secret abc give 123|abc.
        return String.format("%s|%s", appID, secretCode);
    }

    public String getQueryString() {
        StringBuilder queryString = new StringBuilder();
        // HashMap iteration order is unspecified, so the pair order can vary, e.g. {a:1, b:2}
        // gives a=1&b=2 or b=2&a=1.
        for (Object _key : mParams.keySet()) {
            String key = (String)_key;
            Object value = mParams.get(key);
            key = BKString.URLEncodedString(key);
            // String.valueOf turns a null value into the text null and any other object into its
            // toString form before encoding.
            value = BKString.URLEncodedString(String.valueOf(value));
            // An ampersand goes only between pairs, so an empty map yields an empty string.
            if (queryString.length() > 0) queryString.append("&");
            queryString.append(String.format("%s=%s", key, value));
        }
        return queryString.toString();
    }

    public byte[] getBodyData() {
        String data = BKJsonWriter.stringWithDict(mParams);
        return BKString.getBytesUsingEncoding(data, "UTF-8");
    }

    public String getBaseURL() {
        AppSettings settings = getSettings();
        String protocol = this.isSecure() ? "https" : "http";
        String host = settings.getStringAtPath("Facebook/Host");
        String version = settings.getStringAtPath("Facebook/Version");
        return String.format("%s://%s/v%s", protocol, host, version);
    }

    public String getAbsoluteURL() {
        String baseURL = getBaseURL();
        String pathForURL = getPathForURL();
        String httpMethod = getHttpMethod();

        StringBuilder absoluteURL = new StringBuilder();
        // One slash is always inserted, so a path that starts with a slash would produce a double
        // slash.
        absoluteURL.append(String.format("%s/%s", baseURL, pathForURL));
        // Only GET and DELETE put parameters in the URL; POST and PUT carry them in the body, and
        // any other method sends none.
        if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
            String queryString = getQueryString();
            if (queryString.length() > 0) absoluteURL.append(String.format("?%s", queryString));
        }
        return absoluteURL.toString();
    }

    public URLRequest getUrlRequest() {
        String httpMethod = getHttpMethod();
        String absoluteURL = getAbsoluteURL();
        URLRequest urlRequest = new URLRequest();

        // the access token carries the app secret, so it is masked in logs
        if (BaseKit.isDebuggable())
            Log.d("FacebookRequest", String.format("requestURL : %s (%s)",
                    absoluteURL.replaceAll("access_token=[^&]*", "access_token=***"), httpMethod));

        urlRequest.setURL(Uri.parse(absoluteURL));
        urlRequest.setHTTPMethod(httpMethod);
        urlRequest.setValueForHTTPHeaderField("Connection", "close");
        urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            String contentType = getContentType();
            byte[] bodyData = getBodyData();
            // The length counts UTF-8 bytes rather than JSON characters, so multibyte text makes
            // it larger than the string length.
            String contentLength = String.valueOf(bodyData.length);

            // for debug
            if (BaseKit.isDebuggable() && contentType.equals("application/json"))
                Log.d("FacebookRequest", String.format("jsonParams: %s", new String(bodyData)
                        .replaceAll("\"access_token\"\\s*:\\s*\"[^\"]*\"", "\"access_token\":\"***\"")));

            urlRequest.setValueForHTTPHeaderField("Content-Type", contentType);
            urlRequest.setValueForHTTPHeaderField("Content-Length", contentLength);
            urlRequest.setHTTPBody(bodyData);
        }

        return urlRequest;
    }
}
