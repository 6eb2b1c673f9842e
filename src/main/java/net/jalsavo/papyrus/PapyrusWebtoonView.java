/*
 * Shows a vertical strip of full-width images inside a scroll view, one after another. setObject
 * reads the object's properties and either builds everything at once or waits for didActivate.
 * reloadData then collects image names from numbered properties, lays out a rectangle per image
 * and sets the scroll content size. On each scroll only images near the visible range get an image
 * view, filled by a queued operation and applied on the main thread, and images leaving that range
 * can be unloaded. mImageArray, mImageRects, mImageViews and mImagePool are index-aligned, one
 * entry per image.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.ImageView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusWebtoonView extends PapyrusObjectView implements BKScrollView.Delegate {
	/**
	 * Height-to-width ratio from the image-ratio property; zero or less makes each image's own
	 * size decide its height.
	 */
	private float mImageRatio;
	private boolean mLoadsImmediately;
	private boolean mEagerLoading;
	/**
	 * When true, images scrolled out of range keep their views and pooled images.
	 */
	private boolean mKeepsOffscreenImages;

	protected ArrayList<String> mImageArray;
	protected ArrayList<Rect> mImageRects;
	protected ArrayList<ImageView> mImageViews;
	/**
	 * Retained image per index, kept so unloadImageAtIndex and release can release it; null where
	 * none is held.
	 */
	protected ArrayList<PapyrusImage> mImagePool;

	protected BKScrollView mScrollView;
	protected Size mContentSize;

	public PapyrusWebtoonView(Context context, Rect frame) {
		super(context, frame);
	}
	
	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect parentBounds) {
		return new Size(0f,0f);
	}
	
	protected void buildImageArray() {
		mImageArray = new ArrayList<String>();
		// Reads image-1, image-2 and so on, stopping at the first missing or empty value. With
		// image-1 = a, image-2 = b and image-3 absent, the list is [a, b], and an image-4 would be
		// ignored.
		int i = 1;
		while (true) {
			String key = String.format("image-%d", i);
			String image = valueForProperty(key, null);
			if (image != null && image.length() > 0) {
				mImageArray.add(image);
				i++;
			} else {
				break;
			}
		}
	}
	
	protected void buildImageRects() {
		mImageRects = new ArrayList<Rect>();
		
		float offsetY = 0f;
		for (int index=0; index<mImageArray.size(); index++) {
			float ratio = mImageRatio > 0f ? mImageRatio : getImageRatioAtIndex(index);
			
			float rectX = 0f;
			float rectY = offsetY;
			// Each rect spans the full width rounded up, has a height of width times ratio, and is
			// stacked below the previous one from y = 0. For example, a width of 360 with ratio
			// 1.5 gives rects at y 0, 540 and 1080, each 540 tall.
			float rectW = (float)Math.ceil(getBounds().width);
			float rectH = (float)Math.ceil(DisplayUtils.PXROUND(getBounds().width * ratio));
			Rect imageRect = new Rect(rectX, rectY, rectW, rectH);
			mImageRects.add(imageRect);
			
			offsetY += imageRect.height;
		}
	}
	
	protected void buildImageViews() {
		mImageViews = new ArrayList<ImageView>();
		mImagePool = new ArrayList<PapyrusImage>();
		// Null placeholders give each index a slot, as loading and unloading use set() by index.
		for (int i=0; i<mImageArray.size(); i++) {
			mImageViews.add(null);
			mImagePool.add(null);
		}
	}
	
	@Override
	protected void didActivate() {
		super.didActivate();

		if (!mLoadsImmediately)
			reloadData();
	}
	
	protected float getImageRatioAtIndex(int index) {
		String imageName = BKArrayList.getStringAtIndex(mImageArray, index);
		Size size = getResourceLoader().getSizeForImageNamed(imageName);
		// Ratio is height over width of the size the resource loader reports, so an 800x1200 image
		// yields 1.5.
		return size.height / size.width;
	}
	
	protected int getMaxIndexVisible() {
		for (int index = 0; index < mImageArray.size(); index++) {
			// Walks the rects from the last one upward and takes the first whose top is above the
			// bottom of the visible area, then returns the index after it so one image below is
			// preloaded. With five rects and index 2 the lowest in view, reversed is 3 and 3 is
			// returned; when the last rect is in view the result is its own index 4. Returns 0
			// when nothing qualifies or the list is empty.
			int reversed = mImageRects.size() - index;
			if (mImageRects.get(reversed - 1).y < mScrollView.getContentOffset().y + mScrollView.getBounds().height) {
				return reversed < mImageRects.size() ? reversed : mImageArray.size() - 1;
			}
		}
		return 0;
	}
	
	protected int getMinIndexVisible() {
		for (int index = 0; index < mImageArray.size(); index++) {
			Rect rect = mImageRects.get(index);
			// The first rect whose bottom is below the top of the visible area is the first in
			// view, and the index before it is returned so an image above is preloaded. With
			// 1000-pixel rects and an offset of 1500, index 1 qualifies and 0 is returned.
			if (rect.y + rect.height > mScrollView.getContentOffset().y) {
				return index > 0 ? index - 1 : 0;
			}
		}
		return 0;
	}

	public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
		return null;
	}
	
	@Override
	protected void initSubviews() {
		super.initSubviews();

		mScrollView = new BKScrollView(getContext(), getBounds());
		mScrollView.setAutoresizingMask(18);
		mScrollView.setBackgroundColor(Color.TRANSPARENT);
		mScrollView.setDelegate(this);
		addView(mScrollView);
	}

	protected void loadVisibleImages() {
		// Eager loading takes every index, so nothing falls out of range and nothing is unloaded.
		int minIndex = mEagerLoading == true ? 0 : getMinIndexVisible();
		int maxIndex = mEagerLoading == true ? mImageViews.size()-1 : getMaxIndexVisible();
		
		// In-range indices without a view get one; out-of-range ones lose theirs unless offscreen
		// images are kept.
		for (int i=0; i<mImageArray.size(); i++) {
			ImageView imageView = mImageViews.get(i);
			if (i >= minIndex && i <= maxIndex) {
				if (imageView != null) {
					// its already loaded.
				} else {
					loadImageAtIndex(i);
				}
			} else {
				if (imageView != null) {
					// we will unload this!
					if (!mKeepsOffscreenImages) {
						unloadImageAtIndex(i);
					}
				} else {
					// its already not loaded.
				}
			}
		}
	}

	protected void loadImageAtIndex(int index) {
		// The view is framed, added and stored in its slot right away, before the image arrives,
		// so later passes of loadVisibleImages see this index as loaded.
		ImageView imageView = new ImageView(getContext());
		BKView.setFrame(imageView, mImageRects.get(index));
		loadImageAtIndex(index, imageView);
		mScrollView.addView(imageView);
		mImageViews.set(index, imageView);
	}
	
	protected void loadImageAtIndex(final int index, final ImageView imageView) {
		// The image is loaded inside an operation queued with addOperation and handed to the main
		// thread afterwards.
		addOperation(new Runnable() {
			@Override
			public void run() {
				String imageName = BKArrayList.getStringAtIndex(mImageArray, index);
				final PapyrusImage image = getResourceLoader().loadImageNamed(imageName);
				// The drawable is applied on the main thread and skipped once destroyed() reports
				// true or the slot no longer holds this view.
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (!destroyed() && mImageViews.get(index) == imageView) {
							imageView.setImageDrawable(image.getDrawable());

							// The image is retained into the pool only once shown, so
							// unloadImageAtIndex and release find it there.
							mImagePool.set(index, retainImage(image));
						}
					}
				});
			}
		});
	}

	protected void recalcContentSize() {
		// Content height is the bottom of the last rect; with no images it falls back to an empty
		// rect and a height of zero.
		Rect lastRect = (Rect)BKArrayList.getLastObject(mImageRects);
		if (lastRect == null)
			lastRect = new Rect(0f,0f,0f,0f);
		float w = getBounds().width;
		float h = lastRect.y + lastRect.height;
		mContentSize = new Size(w,h);
	}
	
	@Override
	public void release() {
		super.release();

		// Releases every pooled image and empties the pool when this view is released.
		if (mImagePool != null) {
			for (PapyrusImage image : mImagePool) {
				releaseImage(image);
			}
			mImagePool.clear();
		}
	}
	
	@Override
	public void reloadData() {
		// Old image views are unloaded using the previous lists before those lists are replaced.
		if (mImageViews != null) {
			for (int i=0; i<mImageViews.size(); i++) {
				if (mImageViews.get(i) != null)
					unloadImageAtIndex(i);
			}
		}
		// Order matters. The rects need the image list, the content size needs the rects, and
		// loadVisibleImages needs the rects, the view slots and the updated content size.
		buildImageArray();
		buildImageViews();
		buildImageRects();

		recalcContentSize();
		updateContentSize();

		loadVisibleImages();
	}
	
	public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {

	}

	public void scrollViewDidEndDragging(BKScrollViewBase scrollView,
			boolean decelerate) {

	}

	public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {

	}

	public void scrollViewDidEndZooming(BKScrollViewBase scrollView,
			View zoomingView, float scale) {

	}

	public void scrollViewDidScroll(BKScrollViewBase scrollView) {
		loadVisibleImages();
	}

	public void scrollViewDidZoom(BKScrollViewBase scrollView) {

	}

	public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {

	}

	public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {

	}

	public void scrollViewWillBeginZooming(BKScrollViewBase scrollView,
			View zoomingView) {
		
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);

		// With lazy-loading at its default of true, reloadData waits for didActivate; setting it
		// false builds the strip here.
		mImageRatio = floatValueForProperty("image-ratio", 0f);
		mEagerLoading = boolValueForProperty("eager-loading", false);
		mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
		// keeps-offscreen-images defaults to true, so images stay retained after scrolling away
		// unless the property turns this off.
		mKeepsOffscreenImages = boolValueForProperty("keeps-offscreen-images", true);
		
		if (mLoadsImmediately) {
			reloadData();
		}
	}
	
	protected void unloadImageAtIndex(int index) {
		ImageView imageView = mImageViews.get(index);
		// Removing the view and clearing its slot also makes any pending load for this index skip
		// applying its image.
		BKView.removeFromSuperview(imageView);
		
		PapyrusImage image = mImagePool.get(index);
		releaseImage(image);
		
		mImageViews.set(index, null);
		mImagePool.set(index, null);
	}
	
	protected void updateContentSize() {
		mScrollView.setContentSize(mContentSize);
	}
}
