/*
 * Keeps a process-wide LRU cache of bitmaps keyed by string, with reference counts. setImageForKey
 * stores a bitmap, counts one reference and places it in a release pool. The first retainImage
 * takes it out of the pool instead of adding a count, and releaseImage lowers the count. When an
 * entry leaves the LRU, a still-pooled bitmap loses that pending reference, and a bitmap with no
 * count left goes to BitmapCache for reuse.
 */
package net.jalsavo.papyrus;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BitmapCache;

public class PapyrusImageCache {
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * Keyed by the bitmap's hashCode; a key exists only while the count is at least 1.
     */
    private HashMap<Integer, Integer> mRefCounts;
    /**
     * Bitmaps whose reference from setImageForKey has not yet been claimed by retainImage.
     */
    private ArrayList<Bitmap> mReleasePool;
    private static PapyrusImageCache sSharedCache;

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    static public synchronized PapyrusImageCache getSharedCache() {
        if (sSharedCache == null) {
            sSharedCache = new PapyrusImageCache();
        }
        return sSharedCache;
    }

    public PapyrusImageCache() {
        mRefCounts = new HashMap<>();
        mReleasePool = new ArrayList<>();
        mMemoryCache = new LruCache<String, Bitmap> (getCacheSize()) {
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in KiB to match getCacheSize, e.g. a 100x100 ARGB_8888 bitmap
                // is 40000 bytes and counts as 39.
                return bitmap.getByteCount() / 1024;
            }

            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // LruCache calls this on eviction, removal and replacement. A bitmap that was set
                // but never retained is unpooled and drops to count 0, so it becomes reusable
                // here.
                if (isScheduledBitmap(oldValue)) {
                    discardScheduledBitmap(oldValue);
                    releaseBitmap(oldValue);
                }
                if (isBitmapFree(oldValue)) {
                    BitmapCache.cacheReusableBitmap(oldValue);
                }
            }
        };
    }

    private void discardScheduledBitmap(Bitmap bitmap) {
        synchronized (mReleasePool) {
            mReleasePool.remove(bitmap);
        }
    }

    private int getCacheSize() {
        // One eighth of the maximum heap, in KiB, e.g. 256 MiB gives 32768.
        final long maxMemory = Runtime.getRuntime().maxMemory() / 8;
        return (int)(maxMemory / 1024);
    }

    private boolean isBitmapFree(Bitmap bitmap) {
        synchronized (mRefCounts) {
            if (mRefCounts.containsKey(bitmap.hashCode()))
                return false;
            return true;
        }
    }

    private boolean isScheduledBitmap(Bitmap bitmap) {
        synchronized (mReleasePool) {
            if (mReleasePool.contains(bitmap))
                 return true;
        }
        return false;
    }

    private void releaseBitmap(Bitmap bitmap) {
        synchronized (mRefCounts) {
            if (mRefCounts.containsKey(bitmap.hashCode())) {
                int refCount = mRefCounts.get(bitmap.hashCode());
                // The entry is removed at one, so isBitmapFree reports the bitmap free.
                if (refCount > 1)
                    mRefCounts.put(bitmap.hashCode(), refCount - 1);
                else
                    mRefCounts.remove(bitmap.hashCode());
            }
        }
    }

    private void retainBitmap(Bitmap bitmap) {
        synchronized (mRefCounts) {
            if (mRefCounts.containsKey(bitmap.hashCode())) {
                int refCount = mRefCounts.get(bitmap.hashCode());
                mRefCounts.put(bitmap.hashCode(), refCount + 1);
            } else {
                mRefCounts.put(bitmap.hashCode(), 1);
            }
        }
    }

    private void scheduleToReleaseBitmap(Bitmap bitmap) {
        synchronized (mReleasePool) {
            mReleasePool.add(bitmap);
        }
    }

    public void clear() {
        // evictAll runs entryRemoved for every entry before the counts and the pool are wiped.
        mMemoryCache.evictAll();
        mRefCounts.clear();
        mReleasePool.clear();
    }

    public PapyrusImage getImageForKey(String key) {

        Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap != null) {
            Drawable drawable = new BitmapDrawable(BaseKit.getResources(), bitmap);
            return new PapyrusImage(drawable, 1.0f);
        }
        else {
            return null;
        }
    }

    public void releaseImage(PapyrusImage image) {
        Drawable drawable = image.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            // Releasing a bitmap that is still pooled only logs a warning; its count stays the
            // same.
            if (isScheduledBitmap(bitmap)) {
                Log.w("PapyrusImageCache", "Scheduled bitmap is about to release!");
            }
            else {
                releaseBitmap(bitmap);
            }
        }
    }

    public void retainImage(PapyrusImage image) {
        Drawable drawable = image.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            // Right after setImageForKey, a retain leaves the count at 1 and clears the pool
            // entry; later retains add 1 each.
            if (isScheduledBitmap(bitmap))
                discardScheduledBitmap(bitmap);
            else
                retainBitmap(bitmap);
        }
    }

    public void setImageForKey(String key, PapyrusImage image) {
        Drawable drawable = image.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            // Drawables that are not BitmapDrawables are not cached. Entries pushed out by this
            // put go through entryRemoved before the new bitmap is retained.
            mMemoryCache.put(key, bitmap);
            retainBitmap(bitmap);
            scheduleToReleaseBitmap(bitmap);
        }
    }
}
