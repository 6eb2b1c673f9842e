/*
 * Stand-in for the loopback media relay of the native library "errs", which is not in the
 * repository. The relay only serves encrypted books, whose key is never made here
 * (see KeyGenerator), so it never starts: startup reports failure with port 0.
 */
package net.jalsavo.papyrus.errs;

public class HttpServer {

    /**
     * Returns the bound port, or 0 or less on failure; this stand-in always fails.
     */
    public int startup(String basePath, byte[] cipherKey) {
        return 0;
    }

    public void shutdown() {
    }
}
