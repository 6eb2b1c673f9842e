package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A URLStream reading a file from an ftp:// URL (user and password in the URL when needed).
 */
public class FtpStream extends URLStream {

    public FtpStream(Uri url) {
        super(url);
    }

    @Override
    protected InputStream connect() {
        try {
            java.net.URLConnection connection = new URL(mURL.toString()).openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(30 * 1000);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
