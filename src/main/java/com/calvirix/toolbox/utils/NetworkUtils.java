/*
 * Static helpers that report the active network type, download a URL into a file and switch
 * Bluetooth on or off. downloadFile blocks the calling thread while it streams the body in
 * 4096-byte chunks. It posts progress, success and failure callbacks to a handler bound to the
 * main looper, so the listener runs on the main thread, queued in posting order.
 * getActiveNetworkType needs the context set through initialize.
 */
package com.calvirix.toolbox.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("unused")
public class NetworkUtils extends BaseUtils {
    @SuppressWarnings("deprecation")
    public static int getActiveNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Returns -1 unless there is an active network that is both available and connected;
        // otherwise returns that network's ConnectivityManager type constant.
        return (info != null && info.isAvailable() && info.isConnected()) ? info.getType() : -1;
    }

    public static void initialize(Context context) {
        BaseUtils.initialize(context);
    }

    public interface OnDownloadListener {
        void onFailure(Exception e);
        void onProgress(long downloaded, long total);
        void onSuccess();
    }

    /**
     * A single handler shared by every download, so callbacks from all downloads land in one
     * main-thread queue.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void notifyProgress(OnDownloadListener listener, long downloaded, long total) {
        listener.onProgress(downloaded, total);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static boolean downloadFile(@NonNull String fileUrl, @NonNull File outputFile,
            @Nullable OnDownloadListener downloadListener) {
        InputStream inStream = null;
        OutputStream outStream = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(fileUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Asking for identity encoding keeps the server from compressing the body, so the
            // bytes read can be compared with the Content-Length total.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.connect();

            // Any status other than 200, including redirects or partial content, returns false
            // without calling any listener method.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // getContentLength gives -1 when the header is absent or too large for an int, and
                // the listener then receives a total of -1.
                long totalBytes = connection.getContentLength();
                inStream = connection.getInputStream();
                outStream = new FileOutputStream(outputFile);

                byte[] buffer = new byte[4096];
                long downloadedBytes = 0;
                int bytesRead;
                while ((bytesRead = inStream.read(buffer)) != -1) {
                    downloadedBytes += bytesRead;

                    if (downloadListener != null) {
                        // Each chunk posts a new runnable holding that moment's counts. For
                        // example, a 10000-byte body read in full buffers yields updates of 4096,
                        // 8192 and 10000 out of 10000.
                        handler.post(new DownloadProgressRunnable(
                                downloadListener, downloadedBytes, totalBytes));
                    }

                    outStream.write(buffer, 0, bytesRead);
                }

                if (downloadListener != null) {
                    handler.post(downloadListener::onSuccess);
                }

                return true;
            }

            return false;
        } catch (Exception ex) {
            if (downloadListener != null) {
                // Any exception, from a malformed URL to an I/O error mid-stream, is reported
                // through onFailure on the main thread and the method returns false.
                handler.post(() -> downloadListener.onFailure(ex));
            }

            return false;
        } finally {
            // Runs on every exit path, including the non-200 return, so the file stream, the body
            // stream and the connection are released in that order.
            AppUtils.closeQuietly(outStream);
            AppUtils.closeQuietly(inStream);

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean enableBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (enable) {
            // Returns false on a device with no Bluetooth adapter; otherwise returns the result of
            // the enable or disable request.
            return bluetoothAdapter != null && bluetoothAdapter.enable();
        } else {
            return bluetoothAdapter != null && bluetoothAdapter.disable();
        }
    }

    @SuppressWarnings("unused")
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }
}
