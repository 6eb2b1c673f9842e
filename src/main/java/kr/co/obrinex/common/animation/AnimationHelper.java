package kr.co.obrinex.common.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens a view by growing its height to a target and closes it by shrinking it to nothing.
 */
public class AnimationHelper {

	public static void expand(final View view, final int targetHeight) {
		view.getLayoutParams().height = 0;
		view.setVisibility(View.VISIBLE);
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				view.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
				view.requestLayout();
			}
		};
		anim.setDuration(300);
		view.startAnimation(anim);
	}

	public static void collapse(final View view) {
		final int startHeight = view.getMeasuredHeight();
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
				} else {
					view.getLayoutParams().height = startHeight - (int) (startHeight * interpolatedTime);
					view.requestLayout();
				}
			}
		};
		anim.setDuration(300);
		view.startAnimation(anim);
	}
}
