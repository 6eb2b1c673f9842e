/*
 * Shows a remote image in an ImageView, either from a static in-memory map of url to Bitmap or by
 * starting a BitmapDownloadTask. A TaskDrawable placeholder set on the view records which task the
 * view is waiting for. loadImage sets that placeholder before starting the task, and both
 * shouldStartLoad and the task's onPostExecute read it back. The cache is static and shared by
 * every call.
 */
package kr.co.obrinex.common.image;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ImageLoader {

    public static final int MAX_CACHE_SIZE = 50;
    /**
     * BitmapDownloadTask.onPostExecute writes each result here when a download completes.
     */
    public static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    /**
     * Returns false when the view already waits on a task for the same url, so repeated calls do
     * not start duplicate downloads; a task for a different or null url is cancelled and true is
     * returned.
     */
    private static boolean shouldStartLoad(String url, ImageView imageView) {
        BitmapDownloadTask existingTask = getTaskFromView(imageView);
        if (existingTask != null) {
            String requestedUrl = existingTask.requestedUrl;
            if (requestedUrl == null || !requestedUrl.equals(url)) {
                existingTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    public static void loadImage(String url, ImageView imageView) {
        try {
            Bitmap cachedBitmap = bitmapCache.get(url);
            if (cachedBitmap != null) {
                imageView.setImageBitmap(cachedBitmap);
            } else if (shouldStartLoad(url, imageView)) {
                // The cache is emptied whole rather than trimmed: with 51 entries, the next cache
                // miss clears all of them before downloading.
                if (bitmapCache.size() > MAX_CACHE_SIZE) {
                    bitmapCache.clear();
                }
                BitmapDownloadTask newTask = new BitmapDownloadTask(url, imageView);
                // The placeholder must be set before execute so that the task finds itself on the
                // view when it completes.
                imageView.setImageDrawable(new TaskDrawable(newTask));
                newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        } catch(Exception e) {
            Log.d("이미지 로드 오류 : ", e.getMessage());
        }
    }

    private static BitmapDownloadTask getTaskFromView(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof TaskDrawable) {
                TaskDrawable taskDrawable = (TaskDrawable)drawable;
                return taskDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * A placeholder drawable that holds its task weakly; getTask yields null once the task has
     * been collected.
     */
    static class TaskDrawable extends ColorDrawable {

        private final WeakReference<BitmapDownloadTask> taskRef;

        public TaskDrawable(BitmapDownloadTask task) {
            this.taskRef = new WeakReference<BitmapDownloadTask>(task);
        }

        public BitmapDownloadTask getTask() {
            return this.taskRef.get();
        }
    }
}
