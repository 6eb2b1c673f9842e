/*
 * Mutable HTTP request description (URL, method, headers, optional body) that URLConnection reads
 * when opening a connection or building a redirect.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.util.HashMap;

public class URLRequest {

    private String mHTTPMethod;
    private HashMap<String, String> mHeaderFields;
    private byte[] mHTTPBody;
    private Uri mURL;


    // public method

    public URLRequest() {
        // Starts as GET with no headers, a null body and a null URL.
        mHTTPMethod = "GET";
        mHeaderFields = new HashMap<String, String>();
    }

    /**
     * Returns the live map, so a caller's changes alter this request.
     */
    public HashMap<String, String> getAllHTTPHeaderField() {
        return mHeaderFields;
    }

    public byte[] getHTTPBody() {
        return mHTTPBody;
    }

    public String getHTTPMethod() {
        return mHTTPMethod;
    }

    public Uri getURL() {
        return mURL;
    }

    public void setHTTPBody(final byte[] body) {
        mHTTPBody = body;
    }

    public void setHTTPMethod(final String method) {
        mHTTPMethod = method;
    }

    public void setURL(Uri URL) {
        mURL = URL;
    }

    /**
     * Setting a field again replaces its value; names are case-sensitive map keys.
     */
    public void setValueForHTTPHeaderField(final String field, final String value) {
        mHeaderFields.put(field, value);
    }
}
