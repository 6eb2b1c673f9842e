package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A URLStream reading a file from an ftp:// URL (user and password in the URL when needed), from
 * the given offset on: the bytes before it are read and passed over.
 */
public class FtpStream extends URLStream {

    private final long mOffset;

    public FtpStream(Uri url, long offset) {
        super(url);
        mOffset = offset;
    }

    @Override
    protected InputStream connect() {
        try {
            java.net.URLConnection connection = new URL(mURL.toString()).openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(30 * 1000);
            InputStream in = connection.getInputStream();
            in.skipNBytes(mOffset);
            return in;
        } catch (IOException e) {
            return null;
        }
    }
}
