/*
 * Describes one HTTP request built from a URL and a parameter map and turns it into a URLRequest.
 * Parameters travel in the query string for GET and DELETE and in the body for POST and PUT, where
 * the application/json content type serializes them with BKJsonWriter. The script and browser flag
 * are only stored for callers, and handleOpenURL passes a URL on unchanged.
 */
package net.jalsavo.papyrus.cloud;

import android.net.Uri;
import android.os.Handler;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.URLRequest;

//////////////////////////////////////////////////////////////////////////
public class AuthRequest {

    private String mContentType;
    private String mHttpMethod;
    /**
     * Values must be Strings when the method is GET or DELETE, since getQueryString casts each
     * one; for POST and PUT they go to BKJsonWriter.stringWithDict instead.
     */
    private HashMap<String, Object> mParams;
    private String mScript;
    private Uri mURL;
    private boolean mUsesBrowser;

    //////////////////////////////////////////////////////////////////////////
    // 초기화
    //////////////////////////////////////////////////////////////////////////
    public AuthRequest(Uri url, HashMap<String, Object> params) {
        mURL = url;
        mParams = params;

        // With these defaults a request built without setters sends its params in the query string
        // and has no body.
        mHttpMethod = "GET";
        mContentType = "application/json";
    }

    //////////////////////////////////////////////////////////////////////////
    // URL 요청 데이터 얻기
    //////////////////////////////////////////////////////////////////////////
    protected String getAbsoluteURL() {
        StringBuilder sb = new StringBuilder();
        sb.append(mURL.toString());
        // POST and PUT get no query string because their params go to the body in getUrlRequest; a
        // method outside these four gets neither.
        if (mHttpMethod.equals("GET") || mHttpMethod.equals("DELETE")) {
            String qs = this.getQueryString();
            // An empty params map gives an empty query string, so no bare ? is appended.
            if (qs.length() > 0)
                sb.append(String.format("?%s", qs));
        }
        return sb.toString();
    }

    protected byte[] getBodyData() {
        byte[] bodyData;
        String bodyString = getBodyString();
        // A content type other than application/json yields a null body string, which becomes an
        // empty array and so a Content-Length of 0.
        if (bodyString != null)
            bodyData = BKString.getBytesUsingEncoding(bodyString, "UTF-8");
        else
            bodyData = new byte[0];

        return bodyData;
    }

    protected String getBodyString() {
        if (mContentType.equals("application/json")) {
            return BKJsonWriter.stringWithDict(mParams);
        }
        return null;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getHttpMethod() {
        return mHttpMethod;
    }

    public HashMap<String, Object> getParams() {
        return mParams;
    }

    protected String getQueryString() {
        StringBuilder sb = new StringBuilder();
        // Pairs follow HashMap iteration order, each key and value is passed through
        // BKString.URLEncodedString, and a null params map throws NullPointerException here.
        for (String key : mParams.keySet()) {
            String value = (String)mParams.get(key);
            if (sb.length() > 0)
                sb.append("&");
            sb.append(String.format("%s=%s", BKString.URLEncodedString(key), BKString.URLEncodedString(value)));
        }
        return sb.toString();
    }

    public String getScript() {
        return mScript;
    }

    public Uri getURL() {
        return mURL;
    }

    public URLRequest getUrlRequest() {
        URLRequest urlRequest;

        urlRequest = new URLRequest();
        // Reads mHttpMethod and mContentType directly rather than through the getters, so a
        // subclass overriding getHttpMethod or getContentType does not change the built request.
        urlRequest.setURL(Uri.parse(this.getAbsoluteURL()));
        urlRequest.setHTTPMethod(mHttpMethod);
        urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        if (mHttpMethod.equals("POST") || mHttpMethod.equals("PUT")) {
            byte[] bodyData = this.getBodyData();
            // Content-Length is the length of the encoded byte array, not of the string, so it
            // matches the body actually attached.
            String contentLength = String.valueOf(bodyData.length);
            urlRequest.setValueForHTTPHeaderField("Content-Type", mContentType);
            urlRequest.setValueForHTTPHeaderField("Content-Length", contentLength);
            urlRequest.setHTTPBody(bodyData);
        }

        return urlRequest;
    }

    public void handleOpenURL(Uri url, Handler handler) {
        // Forwards the URL to the handler through BaseKit.performHandler without inspecting it.
        BaseKit.performHandler(handler, url);
    }

    public boolean isRedirectURL(Uri url) {
        // Accepts every URL; the argument is not examined.
        return true;
    }

    public void setContentType(String contentType) { mContentType = contentType; }

    public void setHttpMethod(String httpMethod) { mHttpMethod = httpMethod; }

    public void setScript(String script) { mScript = script; }

    public void setUsesBrowser(boolean usesBrowser) {
        mUsesBrowser = usesBrowser;
    }

    public boolean usesBrowser() {
        return mUsesBrowser;
    }
}
