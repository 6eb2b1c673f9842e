/*
 * Runs an HttpServer over a base path with a cipher key and builds loopback URLs for the files it
 * serves. A usable URL needs a successful start, because the port comes from the daemon, and stop
 * shuts the daemon down and resets the port to 0.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.errs.HttpServer;

@SuppressWarnings("unused")
public class PapyrusMediaRelayServer {

    private HttpServer mDaemon;
    protected String mBasePath;
    protected byte[] mCipherKey;
    protected int mPort;

    public PapyrusMediaRelayServer(String basePath, byte[] cipherKey) {
        mBasePath = basePath;
        mCipherKey = cipherKey;
        mDaemon = new HttpServer();
    }

    public Uri getURLWithFilename(String filename) {
        return URLUtils.getURLWithString(String.format("http://127.0.0.1:%d/%s", mPort, BKString.URLEncodedString(filename)));
    }

    public boolean start() {
        // The daemon reports the bound port, and a value of 0 or below counts as failure.
        mPort = mDaemon.startup(mBasePath, mCipherKey);
        return (mPort > 0);
    }

    public void stop() {
        mDaemon.shutdown();
        mPort = 0;
    }
}
