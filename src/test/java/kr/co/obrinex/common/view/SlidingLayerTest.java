/*
 * Robolectric tests for two sliding helpers. SlidingLayer, with a cover view set through
 * setCloseView, is opened and closed without waiting and checked for its translation and the
 * cover's visibility. AnimationHelper expands a gone view to a given height and then collapses it.
 */
package kr.co.obrinex.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import kr.co.obrinex.common.animation.AnimationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SlidingLayerTest {

	@Test
	public void openAndCloseMoveTheLayerAndShowTheCover() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SlidingLayer layer = new SlidingLayer(activity);
		View cover = new View(activity);
		layer.setCloseView(cover);
		// A 300-pixel width makes the closed translation 300.
		layer.layout(0, 0, 300, 600);
		// The cover stays gone until the layer is first opened.
		assertEquals(View.GONE, cover.getVisibility());

		// State and translation are checked straight away, with no looper idling.
		layer.openLayer(false);
		assertTrue(layer.isOpened());
		assertEquals(0f, layer.getTranslationX(), 0f);
		assertEquals(View.VISIBLE, cover.getVisibility());

		layer.closeLayer(false);
		assertFalse(layer.isOpened());
		// Closed, the layer sits shifted right by its full width, 300.
		assertEquals(300f, layer.getTranslationX(), 0f);
		assertEquals(View.GONE, cover.getVisibility());
	}

	@Test
	public void expandShowsTheViewAtItsHeightAndCollapseHidesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		android.widget.FrameLayout root = new android.widget.FrameLayout(activity);
		View shelf = new View(activity);
		// Starts gone, with layout params of 100 by 10.
		shelf.setVisibility(View.GONE);
		root.addView(shelf, new android.widget.FrameLayout.LayoutParams(100, 10));
		activity.setContentView(root);

		AnimationHelper.expand(shelf, 200);
		// Advances the main looper by one simulated second so the expand animation can finish.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, shelf.getVisibility());
		// The height is now the requested 200, not the original 10.
		assertEquals(200, shelf.getLayoutParams().height);

		AnimationHelper.collapse(shelf);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// After its animation, collapse leaves the view gone.
		assertEquals(View.GONE, shelf.getVisibility());
	}
}
