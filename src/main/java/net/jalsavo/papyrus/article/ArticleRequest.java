/*
 * Builds the HTTP request for one article command against the server configured in AppSettings.
 * The URL is a base (scheme from isSecure, host and version from settings, rewritten in sandbox
 * mode) plus the path from getCommand, which subclasses override. The parameter string always
 * starts with fixed device and app fields, then appends every entry in mParams, which the
 * constructor seeds with article_id. getPostRequest sends the parameters as a form-encoded body,
 * while getRequestURL puts them in a query string.
 */
package net.jalsavo.papyrus.article;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLRequest;

public class ArticleRequest {
    /**
     * Extra parameters that follow the fixed device and app fields; getParamsString URL-encodes
     * each value as it serializes it.
     */
    protected HashMap<String, String> mParams;
    private String mArticle;
    private String mAppID;

    private AppSettings mSettings;
    private RunLoop mRunLoop; // BaseKit

    public ArticleRequest(String article) {
        mParams = new HashMap<>();
        mArticle = article;
        mSettings = AppSettings.getMainSettings();

        setValueForKey("article_id", mArticle);
    }

    public String getAbsoluteURL() {
        String baseURL    = getBaseURL();
        String pathForURL = getPathForURL();
        return String.format("%s/%s", baseURL, pathForURL);
    }

    public String getAppID() {
        return mAppID;
    }

    public String getArticle() {
        return mArticle;
    }

    public String getBaseURL() {
        // Both values come from mSettings, which the constructor takes from
        // AppSettings.getMainSettings and setSettings can replace; in sandbox mode a null host
        // would throw on split.
        String host = mSettings.getStringAtPath("Article/Host");
        String version = mSettings.getStringAtPath("Article/Version");

        String scheme;
        if (isSecure()) {
            scheme = "https";
        } else {
            scheme = "http";
        }

        // In sandbox mode, keep only the first host label and point it at the sandbox server
        if (BaseKit.usesSandbox()) {
            String[] split = host.split("\\.");
            String htsKey  = split[0];

            if (htsKey.equals("article")) {
                htsKey = "article";
            }

            host = String.format("%s.sandbox.example/api", htsKey);
        }

        return String.format("%s://%s/v%s", scheme, host, version);
    }

    // 서브클래스에서 구현
    protected String getCommand() {
        return null;
    }

    /**
     * The five device and app fields always come first, in fixed order. Each mParams entry
     * follows, prefixed by "&", in HashMap iteration order, which is unspecified. Example: with
     * only article_id set to 42, the string ends "&app_version=1.0&article_id=42".
     */
    public String getParamsString() {
        StringBuilder sb = new StringBuilder();

        {
            String deviceID =  BKDevice.getCurrentDevice().getUniqueIdentifier();
            String deviceType =  BKDevice.getCurrentDevice().getType();
            String osVersion =  BKDevice.getCurrentDevice().getSystemVersion();

            String appID = PapyrusAppInfo.getSharedInfo().getAppID();
            String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();

            sb.append(String.format("device_id=%s", deviceID));
            sb.append("&");
            sb.append(String.format("device_type=%s", deviceType));
            sb.append("&");
            sb.append(String.format("os_version=%s", osVersion));
            sb.append("&");
            sb.append(String.format("app_id=%s", appID));
            sb.append("&");
            sb.append(String.format("app_version=%s", appVersion));
        }

        {
            Set<String> keys = mParams.keySet();

            for (String key : keys) {
                String value = BKString.URLEncodedString(mParams.get(key));
                sb.append("&");
                sb.append(String.format("%s=%s", key, value));
            }
        }

        // The full parameter string, device identifier included, is logged only in debuggable
        // builds.
        if (BaseKit.isDebuggable()) {
            String s = sb.toString();
            Log.d("ArticleRequest", s);
        }

        return sb.toString();
    }

    public String getPathForURL() {
        return getCommand();
    }

    /**
     * Content-Length is the UTF-8 byte count of the parameter string, not its character count, so
     * multi-byte characters are counted correctly; the body is those same bytes.
     */
    public URLRequest getPostRequest() {
        URLRequest request = new URLRequest();
        String URLString = getAbsoluteURL();
        String paramString = getParamsString();
        byte[] data = BKString.getBytesUsingEncoding(paramString, "UTF-8");
        int size = data.length;
        String len = String.valueOf(size);

        request.setURL(Uri.parse(URLString));
        request.setHTTPMethod("POST");
        request.setValueForHTTPHeaderField("Content-Type", "application/x-www-form-urlencoded");
        request.setValueForHTTPHeaderField("Connection", "close");
        request.setValueForHTTPHeaderField("Content-Length", len);
        request.setHTTPBody(data);

        return request;
    }

    /**
     * Uses the same parameters as the POST body, appended after "?"; the values are already
     * URL-encoded by getParamsString.
     */
    public Uri getRequestURL() {
        String URLString = getAbsoluteURL();
        String paramString = getParamsString();
        String concat = String.format("%s?%s", URLString, paramString);
        return Uri.parse(concat);
    }

    public RunLoop getRunLoop() {
        return mRunLoop;
    }

    public AppSettings getSettings() {
        return mSettings;
    }

    public String getValueForKey(String key) {
        return mParams.get(key);
    }

    /**
     * Defaults to http; each subclass shown here also returns false.
     */
    protected boolean isSecure() {
        return false;
    }

    public void removeValueForKey(String key) {
        mParams.remove(key);
    }

    public void setAppID(String appID) {
        mAppID = appID;
    }

    public void setRunLoop(RunLoop runLoop) {
        mRunLoop = runLoop;
    }

    public void setSettings(AppSettings settings) {
        mSettings = settings;
    }

    public void setValueForKey(String key, String value) {
        mParams.put(key, value);
    }
}
