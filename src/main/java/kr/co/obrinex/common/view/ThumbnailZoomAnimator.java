/*
 * Zooms an image from a thumbnail to fill a container view and back again. zoomFromThumbnail
 * computes the bounds of the thumbnail and the container relative to the container, widens the
 * start bounds to the container's aspect ratio, hides the thumbnail and animates the position and
 * scale of the expanded image. A click on the expanded image runs the reverse animation, after
 * which the thumbnail reappears and the expanded image is hidden. One animation is tracked at a
 * time, and starting either one cancels any running one.
 */
package kr.co.obrinex.common.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import eco.app.libropia.v2.R;

public class ThumbnailZoomAnimator {
	private int durationMs = 200;
	private Animator runningAnimator;

	public void zoomFromThumbnail(final Activity activity,
			final View thumbView, final Drawable big) {

		// Cancelling the previous animation lets its listener clear runningAnimator before the new
		// one is stored.
		if (runningAnimator != null) {
			runningAnimator.cancel();
		}

		final ImageView expanded = (ImageView) activity
				.findViewById(R.id.expanded_image);
		expanded.setImageDrawable(big);

		final Rect startBounds = new Rect();
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();

		thumbView.getGlobalVisibleRect(startBounds);
		activity.findViewById(R.id.container).getGlobalVisibleRect(finalBounds,
				globalOffset);
		// Both rectangles are shifted by the container's global offset so they are measured from
		// the container's top-left corner.
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);

		float tmpStartScale;
		// The start bounds grow along one axis to the container's aspect ratio so a single uniform
		// scale fits: a container of 1000x500 and a thumbnail of 100x100 give scale 0.2 and start
		// width 200, so 50 px is added on each side. Rect fields are ints, so the compound
		// assignments drop any fraction.
		if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds
				.width() / startBounds.height()) {
			// Extend start bounds horizontally
			tmpStartScale = (float) startBounds.height()
					/ finalBounds.height();
			float startWidth = tmpStartScale * finalBounds.width();
			float deltaWidth = (startWidth - startBounds.width()) / 2;
			startBounds.left -= deltaWidth;
			startBounds.right += deltaWidth;
		} else {
			// Extend start bounds vertically
			tmpStartScale = (float) startBounds.width() / finalBounds.width();
			float startHeight = tmpStartScale * finalBounds.height();
			float deltaHeight = (startHeight - startBounds.height()) / 2;
			startBounds.top -= deltaHeight;
			startBounds.bottom += deltaHeight;
		}

		final float startScale = tmpStartScale;
		thumbView.setAlpha(0f);
		expanded.setVisibility(View.VISIBLE);
		// A top-left pivot puts the scaled image's corner exactly at the animated X and Y.
		expanded.setPivotX(0f);
		expanded.setPivotY(0f);

		AnimatorSet set = new AnimatorSet();
		set.play(
				ObjectAnimator.ofFloat(expanded, View.X, startBounds.left,
						finalBounds.left))
				.with(ObjectAnimator.ofFloat(expanded, View.Y, startBounds.top,
						finalBounds.top))
				.with(ObjectAnimator.ofFloat(expanded, View.SCALE_X, startScale, 1f))
				.with(ObjectAnimator.ofFloat(expanded, View.SCALE_Y, startScale, 1f));

		set.setDuration(durationMs);
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationCancel(Animator animation) {
				runningAnimator = null;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				runningAnimator = null;
			}

		});

		set.start();
		runningAnimator = set;

		expanded.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {

				if (runningAnimator != null) {
					runningAnimator.cancel();
				}

				AnimatorSet set = new AnimatorSet();
				// With a single value, each ObjectAnimator starts from the property's current
				// value, so a click during the zoom reverses from wherever the image is.
				set.play(
						ObjectAnimator.ofFloat(expanded, View.X, startBounds.left))
						.with(ObjectAnimator.ofFloat(expanded, View.Y,
								startBounds.top))
						.with(ObjectAnimator.ofFloat(expanded, View.SCALE_X,
								startScale))
						.with(ObjectAnimator.ofFloat(expanded, View.SCALE_Y,
								startScale));
				set.setDuration(durationMs);
				set.setInterpolator(new DecelerateInterpolator());
				set.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationCancel(Animator animation) {
						// Restoring the thumbnail on cancel as well as on end keeps it from
						// staying invisible when another zoom interrupts.
						thumbView.setAlpha(1f);
						expanded.setVisibility(View.GONE);
						runningAnimator = null;
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						thumbView.setAlpha(1f);
						expanded.setVisibility(View.GONE);
						runningAnimator = null;
					}
				});

				set.start();
				runningAnimator = set;
			}
		});
	}
}
