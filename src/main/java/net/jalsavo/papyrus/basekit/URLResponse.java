/*
 * Holder for the URL, status code and headers of an HTTP response, which URLConnection fills once
 * the status line arrives.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.util.HashMap;

public class URLResponse {

    private HashMap<String, String> mHeaderFields;
    private Uri mURL;
    private int mStatusCode;


    // public method

    public URLResponse(Uri url, int statusCode, HashMap<String, String> headerFields) {
        mURL = url;
        mStatusCode = statusCode;
        mHeaderFields = headerFields;
    }

    /**
     * Returns the stored map itself, with one value per header.
     */
    public HashMap<String, String> getAllHeaderFields() {
        return mHeaderFields;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public Uri getURL() {
        return mURL;
    }

}
