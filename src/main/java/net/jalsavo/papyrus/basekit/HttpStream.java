/*
 * Fetches a URL through HttpURLConnection on the thread that calls connect(). The stored request
 * header fields are copied onto the connection, and the response's header fields and status are
 * read through the connection it keeps.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A URLStream over HTTP(S) GET. Request header fields are set before open(); response header
 * fields can be read once the stream has opened. A status of 400 or more is reported as an
 * error.
 */
public class HttpStream extends URLStream {

    /**
     * Guarded by its own lock in both setHeaderField and connect().
     */
    private final HashMap<String, String> mRequestHeaderFields = new HashMap<String, String>();
    /**
     * Null until connect() has read a status; volatile so getHeaderField and getStatusCode on
     * another thread see it once set.
     */
    private volatile HttpURLConnection mConnection;

    public HttpStream(Uri url) {
        super(url);
    }

    public void setHeaderField(String field, String value) {
        synchronized (mRequestHeaderFields) {
            mRequestHeaderFields.put(field, value);
        }
    }

    public String getHeaderField(String field) {
        HttpURLConnection connection = mConnection;
        return (connection != null) ? connection.getHeaderField(field) : null;
    }

    public int getStatusCode() {
        HttpURLConnection connection = mConnection;
        try {
            return (connection != null) ? connection.getResponseCode() : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    protected InputStream connect() {
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(mURL.toString()).openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setDoInput(true);
            // Fields are copied while holding the lock, so a field set after this copy does not
            // reach this connection.
            synchronized (mRequestHeaderFields) {
                for (Map.Entry<String, String> entry : mRequestHeaderFields.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // getResponseCode sends the request and waits for the response; the connection is
            // stored before the status test, so it is kept for an error status too, e.g. 404.
            int status = connection.getResponseCode();
            mConnection = connection;
            if (status >= 400) {
                connection.disconnect();
                return null;
            }
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
