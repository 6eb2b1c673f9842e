/*
 * Static helpers that build, classify and open Uri values for assets, local files and network
 * URLs, plus a simple query-string parser.
 */
package net.jalsavo.papyrus.basekit;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.URLUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class URLUtils {

    public static boolean isFileURL(Uri URL) {
        return URLUtil.isFileUrl(URL.toString());
    }

    public static Uri getFileURLWithPath(String filePath) {
        if (!filePath.startsWith("/")) {
            return Uri.parse(String.format("file:///android_asset/%s", filePath));
        }
        else {
            return Uri.parse(String.format("file://%s", filePath));
        }
    }

    public static Uri getURLWithString(String string) {
        // Null maps to a parsed empty string instead of a null Uri.
        if (string != null) {
            return Uri.parse(string);
        }
        else {
            return Uri.parse("");
        }
    }

    public static String getPathExtension(Uri URL) {
        return BKString.getPathExtension(URL.getPath());
    }

    public static InputStream getInputStream(Uri URL) throws IOException {
        // File URLs into android_asset go to the AssetManager, other file URLs to the file system,
        // and everything else through HttpURLConnection.
        if (isFileURL(URL)) {
            boolean assetHost = "android_asset".equals(URL.getHost());
            if (assetHost || URL.getPath().startsWith("/android_asset/")) {
                AssetManager assetManager = BaseKit.getAssetManager();
                // Drops the leading "/" (and the "android_asset" segment when it is in the path)
                // because AssetManager paths are relative to the assets root.
                return assetManager.open(assetHost ? URL.getPath().substring(1)
                        : URL.getPath().substring("/android_asset/".length()));
            }
            else {
                String filePath = URL.getPath();
                return new FileInputStream(filePath);
            }
        }
        else {
            // The caller owns the returned stream and must close it.
            URL url = new URL(URL.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            return connection.getInputStream();
        }
    }

    public static HashMap<String, Object> parseParams(String params) {
        HashMap<String, Object> dictionary = new HashMap<>();
        // Pairs without exactly one '=' are skipped, values stay URL-encoded and a later duplicate
        // key wins; "a=1&b&c=x=y" gives {a=1}.
        String[] keyValues = params.split("&");
        for (String keyValue : keyValues) {
            String[] kv = keyValue.split("=");
            if (kv.length == 2) dictionary.put(kv[0], kv[1]);
        }
        return dictionary;
    }

}
