/*
 * Reads the leading header bytes of a file to tell whether it carries the XSync prefix and whether
 * its version string is one this code accepts. The static check reads only the first 8 bytes,
 * prints any error and returns false. The constructor reads 8 prefix bytes and then 20 version
 * bytes, logs them, and stores both flags for the getters; any read failure there becomes an
 * XSyncException.
 */
package com.talsara.xsync.core;

import com.talsara.xsync.SimpleLogger;
import com.talsara.xsync.XSyncException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XSyncDetector {

    public boolean isXSyncFile() {
        return xSyncFile;
    }

    /**
     * A null or absent file gives false without throwing, and a caught read error also leaves the
     * result false.
     */
    public static boolean isXSyncFile(File file) {
        boolean result = false;
        if( file == null )
            return false;
        if( !file.exists() )
            return false;

        InputStream is = null;
        byte[] buf = new byte[8];
        try {
            is = new FileInputStream(file);
            // For a file shorter than 8 bytes the unfilled tail stays zero, so the decoded string
            // cannot equal the prefix.
            is.read(buf);
            String prefix = new String(buf);
            if( XSyncHeader.XSYNC_PREFIX.equals(prefix))
                result = true;
        } catch( Exception ex ) {
            ex.printStackTrace();
        } finally {
            close(is);
        }
        return result;
    }

    private static void close(InputStream is) {
        if( is != null ) {
            try {
                is.close();
            } catch( IOException ex ) {
                ex.printStackTrace();
            }
        }
    }

    public XSyncDetector(File file) throws XSyncException {
        if( file == null )
            throw new IllegalArgumentException("drm file is null");

        if( !file.exists() )
            throw new IllegalArgumentException("not exists drm file[" + file.getAbsolutePath() + "]");

        final SimpleLogger logger = SimpleLogger.getInstance();
        byte[] prefix = new byte[8];
        byte[] version = new byte[20];

        InputStream is = null;
        try {
            is = new FileInputStream(file);

            is.read(prefix);
            is.read(version);

            this.prefix = new String(prefix);
            // Trimming drops padding whitespace and control characters around the 20-byte field
            // before the comparison below.
            this.version = new String(version).trim();

            logger.info(this, "FILE PREFIX :: [" + this.prefix + "]");
            logger.info(this, "VERSION :: [" + this.version + "]");

            if( XSyncHeader.XSYNC_PREFIX.equals(this.prefix) ) {
                xSyncFile = true;
            }

            if( XSyncHeader.CURRENT_VERSION.compareTo(this.version) >= 0 ) {
                supportedVersion = true;
            }
        } catch( Exception ex ) {
            throw new XSyncException(2147500037L, "header data read error.", ex);
        } finally {
            close(is);
        }
    }

    private String prefix = null;
    private String version = null;
    
    private boolean xSyncFile = false;
    private boolean supportedVersion = false;

    public String getVersion() {
        return version;
    }

    public boolean isSupportedVersion() {
        return supportedVersion;
    }
}
