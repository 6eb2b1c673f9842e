/*
 * Loads images from a URI off the main thread and hands the result back on the main thread. Each
 * request runs as a Runnable on the loader's OperationQueue and decodes the stream into a
 * BitmapDrawable. The handler call is then posted through BaseKit, and the handler receives null
 * when opening or decoding fails.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.io.InputStream;

public class BKImageLoader {
	private static BKImageLoader sSharedLoader;

	/**
	 * Created on the first call and reused after that.
	 */
	public static BKImageLoader getSharedLoader() {
		if (sSharedLoader == null) {
			sSharedLoader = new BKImageLoader();
		}
		return sSharedLoader;
	}

	private OperationQueue mQueue;

	public BKImageLoader() {
		mQueue = new OperationQueue();
	}

	public void loadImageAtURL(final Uri url, final RunBlock handler) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final BitmapDrawable drawable = loadDrawableAtURL(url);
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						handler.run(drawable);
					}
				});
			}
		};
		mQueue.addOperation(runnable);
	}

	private BitmapDrawable loadDrawableAtURL(Uri url) {
		BitmapDrawable drawable = null;
		try {
			InputStream is = URLUtils.getInputStream(url);
			FlushedInputStream fin = new FlushedInputStream(is);
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(fin);
				if (bitmap != null) {
					drawable = new BitmapDrawable(BaseKit.getResources(), bitmap);
				}
			}
			finally {
				fin.close();
				is.close();
			}
		}
		catch (Exception ex) {
			// Errors are printed and swallowed, so the handler still runs, with a null drawable.
			ex.printStackTrace();
		}
		return drawable;
	}
}
