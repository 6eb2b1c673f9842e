/*
 * Animates a view's layout height over 300 ms. Each frame it rewrites LayoutParams.height and
 * calls requestLayout so the parent measures the view again.
 */
package kr.co.obrinex.common.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens a view downward to a given height, or folds it up until it is gone.
 */
public class AnimationHelper {

	private static final int DURATION = 300;

	public static void expand(final View view, final int targetHeight) {
		// The height is zeroed before the view is made visible, so growth starts from nothing.
		view.getLayoutParams().height = 0;
		view.setVisibility(View.VISIBLE);

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// For example, a targetHeight of 200 at interpolatedTime 0.25 gives 50.
				view.getLayoutParams().height = interpolatedTime == 1
						? targetHeight : (int) (targetHeight * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration(DURATION);
		view.startAnimation(animation);
	}

	public static void collapse(final View view) {
		// The measured height is read once, so the shrink starts from the height the view had when
		// collapse was called.
		final int initialHeight = view.getMeasuredHeight();

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
					// At the end the view is hidden and its height reset to WRAP_CONTENT, so a
					// later plain show measures it from its content again.
					view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				} else {
					// For example, an initialHeight of 120 at 0.5 gives 120 - 60 = 60.
					view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
				}
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration(DURATION);
		view.startAnimation(animation);
	}
}
