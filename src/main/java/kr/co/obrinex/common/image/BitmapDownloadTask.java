/*
 * Downloads one image over HTTP or HTTPS on a background thread and hands it to an ImageView only
 * if that view still shows this task's placeholder. doInBackground calls downloadBitmap, which
 * opens the connection, decodes the body through FullySkippingInputStream, and returns null for a
 * non-200 status or an IOException. onPostExecute then finds the task attached to the view through
 * ImageLoader.TaskDrawable. When that task is this one, it stores the result in the shared
 * ImageLoader.bitmapCache under url and sets it on the view. The view is held through a
 * WeakReference, so a pending download does not keep it reachable.
 */
package kr.co.obrinex.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import eco.app.libropia.v2.common.util.LibropiaLog;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap> {

    private WeakReference<ImageView> imageViewRef;
    public String url;
    /**
     * ImageLoader.shouldStartLoad reads requestedUrl to decide whether a view's pending task
     * already fetches the same url; the constructor sets it equal to url.
     */
    public String requestedUrl;

    public BitmapDownloadTask(String url, ImageView imageView) {
        this.url = url;
        this.requestedUrl = url;
        this.imageViewRef = new WeakReference<ImageView>(imageView);
    }

    /**
     * Returns null instead of throwing for a non-200 response and for an IOException while
     * opening, reading or closing, so callers treat null as no image.
     */
    static Bitmap downloadBitmap(String url) {

        HttpURLConnection urlConnection = null;
        try {
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();

            // Only HTTPS connections get the TLSv1.2 factory; plain HTTP connections are used as
            // opened.
            if (urlConnection instanceof HttpsURLConnection) {
                SSLSocketFactory sslFactory = createSslSocketFactory();
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslFactory);
            }

            urlConnection.setDoInput(true);

            // Both timeouts are 1000 ms, so a server that takes longer than a second to connect or
            // to send the next data causes an IOException and a null result.
            urlConnection.setConnectTimeout(1000);
            urlConnection.setReadTimeout(1000);

            int statusCode = urlConnection.getResponseCode();

            if (statusCode != HttpURLConnection.HTTP_OK) {
                urlConnection.disconnect();
                return null;
            }

            InputStream inputStream = null;
            try {
                inputStream = urlConnection.getInputStream();

                // decodeStream may call skip on the stream, and a single skip on a network stream
                // can return fewer bytes than asked; the wrapper keeps skipping until the full
                // count is consumed or the stream ends.
                final Bitmap bitmap = BitmapFactory.decodeStream(new FullySkippingInputStream(inputStream));
                return bitmap;
            } catch (IOException e1) {
                LibropiaLog.show(e1.getMessage());
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }

            return null;

        } catch (IOException e) {
            LibropiaLog.show(e.getMessage());
        }
        return null;
    }

    static class FullySkippingInputStream extends FilterInputStream {

        public FullySkippingInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long number) throws IOException {
            long skipped = 0L;
            while (skipped < number) {
                long s = in.skip(number - skipped);
                if (s == 0L) {
                    int singleByte = read();
                    if (singleByte < 0) // end of file reached
                        break;
                    s = 1L;
                }
                skipped += s;
            }
            return skipped;
        }
    }

    /**
     * Finds the task that owns a view through its placeholder drawable; a null view, any other
     * drawable, or a task that has already been collected all give null.
     */
    private BitmapDownloadTask getTaskFromImageView(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof ImageLoader.TaskDrawable) {
                ImageLoader.TaskDrawable taskDrawable = (ImageLoader.TaskDrawable)drawable;
                return taskDrawable.getTask();
            }
        }
        return null;
    }

    // TLSv1.2 socket factory that validates server certificates with the platform's default trust store
    private static SSLSocketFactory createSslSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Passing null key and trust managers makes init use the platform defaults; on any
            // exception the stack trace is printed and null is returned.
            sslContext.init(null, null, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return downloadBitmap(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        final Bitmap resultBitmap;

        // A cancelled task never delivers its bitmap, even when the download itself finished.
        if (isCancelled()) {
            resultBitmap = null;
        } else {
            resultBitmap = bitmap;
        }

        if (imageViewRef != null) {
            ImageView imageView = imageViewRef.get();
            BitmapDownloadTask bitmapDownloaderTask = getTaskFromImageView(imageView);
            // Change bitmap only if this task is still associated with the view
            if (this == bitmapDownloaderTask) {
                // The cache entry is written only while the view still belongs to this task, so a
                // result that arrives after the view has moved on is dropped rather than cached; a
                // null result is stored as a null value.
                ImageLoader.bitmapCache.put(url, resultBitmap);
                imageView.setImageBitmap(resultBitmap);
            }
        }
    }
}
