/*
 * Extracts a zip file entry by entry through one reusable 16 KB buffer, checking each entry's
 * resolved path against the destination before anything is written for it.
 */
package net.jalsavo.papyrus.basekit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipArchive {

    /**
     * Extracts every entry of the zip file under dstPath, creating folders as needed. Entries
     * whose path would leave dstPath are refused. False when the file cannot be read.
     */
    public static boolean unzipFileAtPath(String path, String dstPath) {
        try {
            File dstDir = new File(dstPath);
            // The trailing separator stops a sibling folder with a longer name, e.g. "out2" beside
            // "out", from passing the prefix test.
            String dstCanonical = dstDir.getCanonicalPath() + File.separator;
            ZipInputStream zip = new ZipInputStream(new FileInputStream(path));
            try {
                byte[] buffer = new byte[16 * 1024];
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File file = new File(dstDir, entry.getName());
                    // An entry such as "../x" resolves outside the destination and ends the
                    // extraction with false; entries already written stay in place.
                    if (!file.getCanonicalPath().startsWith(dstCanonical)) {
                        return false;
                    }
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    OutputStream out = new FileOutputStream(file);
                    try {
                        int n;
                        // read returns only the bytes of the current entry and -1 at its end, so
                        // each file gets just its own entry.
                        while ((n = zip.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                }
            } finally {
                zip.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
