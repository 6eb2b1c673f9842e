/*
 * Provides image and text loading backed by the shared image and text caches, plus helpers that
 * decode bitmaps and strings from streams. Caching and lookup share one key built by
 * getImageKeyForName. An image stored with cacheImageForName is found by cachedImageNamed only
 * with the same name, resolution and landscape flags. The short overloads pass false for the flags
 * they omit. getSharedLoader creates a single instance on its first call and returns it
 * afterwards.
 */
package net.jalsavo.papyrus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BitmapCache;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusResourceLoader {
	protected PapyrusImageCache mImageCache;
	protected PapyrusTextCache mTextCache;
	private static PapyrusResourceLoader sSharedLoader;
	
	/**
	 * Every loader refers to the shared caches, so clearing through any instance empties them for
	 * all.
	 */
	public PapyrusResourceLoader() {
		mImageCache = PapyrusImageCache.getSharedCache();
		mTextCache = PapyrusTextCache.getSharedCache();
	}

	public void clearCache() {
		mImageCache.clear();
		mTextCache.clear();
	}

	public void clearCaches() {
		mImageCache.clear();
		mTextCache.clear();
	}

	public void discardCaches() {
	}
	
	public static PapyrusResourceLoader getSharedLoader() {
		if (sSharedLoader == null) {
			sSharedLoader = new PapyrusResourceLoader();
		}
		return sSharedLoader;
	}

	/**
	 * Converts the Uri to a java.net.URL and opens it. A malformed address or an I/O failure is
	 * printed and null is returned. The caller owns any stream returned and must close it.
	 */
	public InputStream getStreamWithContentsOfURL(Uri uri) {
		InputStream iStream = null;
		try {
			URL url = new URL(uri.toString());
			iStream = url.openStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iStream;
	}
	
	public String getStringWithContentsOfURL(Uri url) {
		return null;
	}
	
	public String getStringWithContentsOfFile(String path) {
		return null;
	}

	public InputStream getStreamWithContentsOfFile(String path) {
		return null;
	}
	
	public String getDataPathWithName(String name) {
		return null;
	}
	
	public String getDataPathWithName(String name, String bundleIdentifier) {
		return null;
	}
	
	public String getResourcePathWithName(String name) {
		return null;
	}

	public String getResourcePathWithName(String name, String bundleIdentifier) {
		return null;
	}

	public Uri getURLForFileAtPath(String path) {
		return URLUtils.getFileURLWithPath(path);
	}
	
	public boolean downloadCoverImageForIdentifier(String bookIdentifier) {
		return false;
	}
	
	public boolean downloadAppIconForIdentifier(String bookIdentifier) {
		return false;
	}

	public boolean downloadImageNamed(String name) {
		return downloadImageNamed(name, false, false);
	}

	public boolean downloadImageNamed(String name, boolean resolution) {
		return downloadImageNamed(name, resolution, false);
	}

	public boolean downloadImageNamed(String name, boolean resolution, boolean landscape) {
		return false;
	}

	public void retainImage(PapyrusImage image) {
		mImageCache.retainImage(image);
	}

	public void releaseImage(PapyrusImage image) {
		mImageCache.releaseImage(image);
	}

	public PapyrusImageSpec selectImageNamed(String name, boolean resolution) {
		return selectImageNamed(name, resolution, false);
	}

	public PapyrusImageSpec selectImageNamed(String name, boolean resolution, boolean landscape) {
		return null;
	}

	/**
	 * Decodes only the image header, so no pixel memory is allocated. The stream is consumed, and
	 * this method does not reset it.
	 */
	protected Size decodeBitmapSize(InputStream iStream) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(iStream, null, options);
		return new Size(options.outWidth, options.outHeight);
	}
	
	public PapyrusImage loadImageNamed(String name, boolean resolution) {
		return loadImageNamed(name, resolution, false);
	}

	public PapyrusImage loadImageNamed(String name, boolean resolution, boolean landscape) {
		return null;
	}

	public PapyrusImage loadThumbnailImageNamed(String name, Size size) {
		return loadThumbnailImageNamed(name, false, false, size);
	}	
	
	public PapyrusImage loadThumbnailImageNamed(String name, boolean resolution, Size size) {
		return loadThumbnailImageNamed(name, resolution, false, size);
	}
	
	/**
	 * Loads the full image first, then passes it to the thumbnail storage under the same cache
	 * key. Returns null when the image cannot be loaded.
	 */
	public PapyrusImage loadThumbnailImageNamed(String name, boolean resolution, boolean landscape, Size size) {
		PapyrusThumbnailStorage storage = PapyrusThumbnailStorage.getDefaultStorage();
		PapyrusImage image = loadImageNamed(name, resolution, landscape);
		if (image != null) {
			String key = getImageKeyForName(name, resolution, landscape);
			return storage.getThumbnailImageNamed(key, image, size);
		}
		return null;
	}

	protected String getUniqueKey() {
		return "resource";
	}
	
	protected String getImageKeyForName(String name, boolean resolution, boolean landscape) {
		// Example: name cover, resolution true and landscape false give "resource:cover:l:1". The
		// prefix comes from getUniqueKey, which is protected and can be overridden.
		return String.format("%s:%s:%s:%s", getUniqueKey(), name, resolution ? "l" : "p", landscape ? "2" : "1");
	}
	
	public void cacheImageForName(PapyrusImage image, String name) {
		cacheImageForName(image, name, false, false);
	}
	
	public void cacheImageForName(PapyrusImage image, String name, boolean resolution) {
		cacheImageForName(image, name, resolution, false);
	}
	
	public void cacheImageForName(PapyrusImage image, String name, boolean resolution, boolean landscape) {
		String key = getImageKeyForName(name, resolution, landscape);
		mImageCache.setImageForKey(key, image);
	}

	public PapyrusImage cachedImageNamed(String name) {
		return cachedImageNamed(name, false, false);
	}

	public PapyrusImage cachedImageNamed(String name, boolean resolution) {
		return cachedImageNamed(name, resolution, false);
	}
	
	public PapyrusImage cachedImageNamed(String name, boolean resolution, boolean landscape) {
		String key = getImageKeyForName(name, resolution, landscape);
		return mImageCache.getImageForKey(key);
	}
	
	public Size getSizeForImageNamed(String name, boolean resolution) {
		return getSizeForImageNamed(name, resolution, false);
	}

	/**
	 * Returns 0x0 when the image cannot be loaded, so callers can test for an empty size.
	 */
	public Size getSizeForImageNamed(String name, boolean resolution, boolean landscape) {
		PapyrusImage image = loadImageNamed(name, resolution, landscape);
		if (image != null) {
			return image.getSize();
		}
		return new Size(0, 0);
	}
	
	public PapyrusImageRegistry getImageRegistry() {
		return null;
	}
	
	public Size getSizeForImageNamed(String name) {
		return getSizeForImageNamed(name, false, false);
	}

	public PapyrusImage loadImageNamed(String name) {
		return loadImageNamed(name, false, false);
	}

	public PapyrusImageSpec selectImageNamed(String name) {
		return selectImageNamed(name, false, false);
	}

	protected Bitmap getReusableBitmap(BitmapFactory.Options options) {
		// Width and height are raised to at least 1, so a 0x0 size asks the cache for a 1x1
		// bitmap.
		return BitmapCache.getReusableBitmap(Math.max(options.outWidth, 1), Math.max(options.outHeight, 1), options.inPreferredConfig);
	}
	
	protected BitmapDrawable loadBitmapDrawable(InputStream iStream, Size size, boolean colorDepth) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// ARGB_8888 keeps alpha at four bytes per pixel. RGB_565 drops alpha and uses two bytes.
		Bitmap.Config config = colorDepth ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		// Turns off density scaling, so the bitmap keeps the image's own pixel dimensions.
		options.inScaled = false;
		options.inPreferredConfig = config;
		// With a known size, the bounds are preset so getReusableBitmap can choose a matching
		// bitmap from BitmapCache to decode into through inBitmap.
		if (size != null) {
			options.outWidth = (int)size.width;
			options.outHeight = (int)size.height;
			options.inSampleSize = 1;
			options.inBitmap = getReusableBitmap(options);
		}
		Bitmap bitmap = BitmapFactory.decodeStream(iStream, null, options);
		// A failed decode gives null. The stream is left open for the caller.
		if (bitmap != null) {
			return new BitmapDrawable(BaseKit.getResources(), bitmap);
		} else {
			return null;
		}
	}
	
	protected String loadString(InputStream iStream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(iStream, "UTF-8"));
		StringBuilder builder = new StringBuilder();
		// Reads line by line and adds "\n" after each line, so non-empty input always ends with
		// one and an empty stream gives "". Unlike loadBitmapDrawable, this method closes the
		// stream after reading it.
		for (;;) {
			String line = reader.readLine();
			if (line != null) {
				builder.append(line);
				builder.append("\n");
			} else {
				break;
			}
		}
		iStream.close();
		return builder.toString();
	}
}
