/*
 * Builds a URLRequest from a map of named parameters. Subclasses supply the base URL, path and
 * HTTP method. For GET and DELETE the parameters are URL-encoded into a query string appended to
 * the URL. For POST and PUT they are serialized as a UTF-8 JSON body with Content-Type and
 * Content-Length headers. The session key is only stored and returned here.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLRequest;

public class AdultRequest {
    /**
     * Shared by both encodings: getQueryString turns each value into text with String.valueOf, and
     * getBodyData serializes the whole map as JSON.
     */
    protected HashMap<String, Object> mParams = new HashMap<String, Object>();
    private String mSessionKey;

    public String getAbsoluteURL() {
        StringBuilder builder = new StringBuilder();
        String format = "%s/%s";
        Object[] args = new Object[2];
        args[0]= getBaseURL();
        args[1]= getPathForURL();

        String httpMethod = getHttpMethod();
        builder.append(String.format(format, args));

        if (httpMethod.equals("GET") ||
                httpMethod.equals("DELETE")) {
            // GET과 DELETE는 쿼리스트링이 필요하다
            String queryString = getQueryString();
            builder.append(String.format("?%s", queryString));
        }

        return builder.toString();
    }

    public String getBaseURL() {
        return null;
    }

    /**
     * Called by getUrlRequest only for POST and PUT; the byte array's length becomes the
     * Content-Length header.
     */
    public byte[] getBodyData() {
        String jsonString = BKJsonWriter.stringWithDict(mParams);
        return BKString.getBytesUsingEncoding(jsonString, "UTF-8");
    }

    public String getContentType() {
        return "application/json";
    }

    public String getHttpMethod() {
        return "GET";
    }

    public String getPathForURL() {
        return null;
    }

    /**
     * Pairs come out in HashMap iteration order, so key order is not predictable. "&" goes before
     * every pair except the first. An empty map yields an empty string.
     */
    public String getQueryString() {
        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = mParams.keySet().iterator();

        while (iterator.hasNext()) {
            String key, value;
            key = iterator.next();
            // A null value becomes the text "null" rather than being skipped.
            value = String.valueOf(mParams.get(key));
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(String.format("%s=%s", BKString.URLEncodedString(key), BKString.URLEncodedString(value)));
        }

        return builder.toString();
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    /**
     * Computes the URL and method once and uses both for logging and for the request. Every
     * request gets "Connection: close" and "Cache-Control: no-cache", whatever the method.
     */
    public URLRequest getUrlRequest() {
        URLRequest urlRequest = new URLRequest();
        String requestURL = getAbsoluteURL();
        String httpMethod = getHttpMethod();

        if (BaseKit.isDebuggable()) {
            Log.d("AdultRequest", String.format("requestURL : %s (%s)", requestURL, httpMethod));
        }
        urlRequest.setURL(Uri.parse(requestURL));
        urlRequest.setHTTPMethod(httpMethod);
        urlRequest.setValueForHTTPHeaderField("Connection", "close");
        urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        // Methods other than POST and PUT, including GET and DELETE, get no body or content
        // headers.
        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            // JSON 형태의 바디데이타를 설정한다
            String contentType = getContentType();
            byte[] bodyData = getBodyData();
            // Length counts UTF-8 bytes, not characters, so a body containing "é" counts that
            // character as two.
            String contentLength = String.valueOf(bodyData.length);

            if (BaseKit.isDebuggable()) {
                if (contentType.equals("application/json")) {
                    Log.d("AdultRequest", String.format("jsonParams: %s", new String(bodyData)));
                }
            }

            // 컨텐츠 타입은 application/json
            urlRequest.setValueForHTTPHeaderField("Content-Type", contentType);
            urlRequest.setValueForHTTPHeaderField("Content-Length", contentLength);
            urlRequest.setHTTPBody(bodyData);
        }

        return urlRequest;
    }

    public Object getValueForKey(String key) {
        return mParams.get(key);
    }

    /**
     * The default ignores the URL and runs the callback with null at once; subclasses can override
     * this.
     */
    public void handleOpenURL(Uri url, RunBlock callback) {
        callback.run(null);
    }

    /**
     * True only when the host is exactly "age"; the scheme and path are not checked.
     */
    public boolean isRedirectURL(Uri url) {
        if ("age".equals(url.getHost())) {
            return true;
        }
        return false;
    }

    protected boolean isSecure() {
        return true;
    }

    public void removeValueForKey(String key) {
        mParams.remove(key);
    }

    public void setSessionKey(String value) {
        mSessionKey = value;
    }

    /**
     * Overwrites any earlier value for the same key.
     */
    public void setValueForKey(String key, Object value) {
        mParams.put(key, value);
    }
}
