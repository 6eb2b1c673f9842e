package net.jalsavo.papyrus.basekit;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the app's assets, by path inside the assets folder (e.g. "BaseKit/promise.js").
 */
public class BKAssetManager {

    /**
     * True for an asset file, and for an asset folder that holds something.
     */
    public static boolean fileExistsAtPath(String path) {
        AssetManager assets = BaseKit.getAssetManager();
        try {
            InputStream stream = assets.open(path);
            stream.close();
            return true;
        } catch (IOException e) {
            try {
                String[] names = assets.list(path);
                return names != null && names.length > 0;
            } catch (IOException e1) {
                return false;
            }
        }
    }

    /**
     * Copies an asset file to dstPath, creating its folder; false when the asset is missing or
     * the copy fails.
     */
    public static boolean copyFileAtPath(String path, String dstPath) {
        try {
            InputStream in = BaseKit.getAssetManager().open(path);
            try {
                File dst = new File(dstPath);
                File parent = dst.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                OutputStream out = new FileOutputStream(dst);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The asset's text (UTF-8), or null when it is missing.
     */
    public static String getStringWithContentsOfFile(String path) {
        try {
            InputStream in = BaseKit.getAssetManager().open(path);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
