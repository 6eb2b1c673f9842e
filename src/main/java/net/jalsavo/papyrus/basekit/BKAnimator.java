/*
 * Groups view changes into batched animations keyed by view. animateWithDuration runs the caller's
 * block at once with sReadyToAnimate set, so setters called inside it register an AnimationContext
 * per view in sAnimations. A zero-delay block then commits each context, and a second one clears
 * the map and calls the handler. A view whose ancestor already has a context is left out, so only
 * the outermost changed views are tracked. All state is static and shared by every batch.
 */
package net.jalsavo.papyrus.basekit;

import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class BKAnimator
{
	private static boolean sReadyToAnimate = false;
	/**
	 * Holds the views touched in the current batch; only the posted block in commitAnimations
	 * empties it.
	 */
	private static HashMap<View,AnimationContext> sAnimations = new HashMap<View,AnimationContext>();

	public static void animateWithDuration(final long duration, final Runnable animations)
	{
		BKAnimator.startAnimations(animations);
		// Committing is posted rather than done inline, so it runs after the current call returns.
		BaseKit.performBlockAfterDelay(0, new Runnable() { public void run() { BKAnimator.commitAnimations(duration, null); } });
	}

	public static void animateWithDuration(final long duration, final Runnable animations, final AnimationHandler handler)
	{
		BKAnimator.startAnimations(animations);
		BaseKit.performBlockAfterDelay(0, new Runnable() { public void run() { BKAnimator.commitAnimations(duration, handler); } });
	}

	public static void animateWithDuration(View view, Animation animation, long duration)
	{
		animation.setDuration(duration);
		view.startAnimation(animation);
	}

	/**
	 * The handler runs from onAnimationEnd, replacing any listener already set on the animation.
	 */
	public static void animateWithDuration(View view, final Animation animation, long duration, final AnimationHandler handler)
	{
		animation.setDuration(duration);
	
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation _animation) { /* NOP */ }
			@Override public void onAnimationRepeat(Animation _animation) { /* NOP */ }
			@Override public void onAnimationEnd(Animation _animation) {
				handler.onComplete();
			}
		});
	
		view.startAnimation(animation);
	}

	/**
	 * Walks up the parent chain and returns false as soon as any ancestor is a key in sAnimations.
	 */
	private static boolean canAnimateView(View view)
	{
		Set<View> animatedViews = sAnimations.keySet();
		ViewParent ancestor = view.getParent();

		while (ancestor != null) {

			if (animatedViews.contains(ancestor))
				return false;

			ancestor = ancestor.getParent();
		}

		return true;
	}

	private static void commitAnimations(final long duration, final AnimationHandler handler)
	{
		Set<View> viewSet = sAnimations.keySet();
		Iterator<View> views = viewSet.iterator();
	
		while (views.hasNext()) {
	
			View view = views.next();
	
			AnimationContext ctx = sAnimations.get(view);
			ctx.commitAnimations();
		}
	
		// Clearing and the handler are posted again so they run after this commit pass.
		BaseKit.performBlockAfterDelay(0, new Runnable() { public void run() {
			sAnimations.clear();
			if (handler != null) handler.onComplete();
		}});
	}

	/**
	 * Gets or creates the view's context, so a view touched twice in one batch shares one context.
	 */
	private static AnimationContext getAnimationContext(View view)
	{
		AnimationContext ctx = sAnimations.get(view);
	
		if (ctx == null) {
			ctx = new AnimationContext();
			sAnimations.put(view, ctx);
		}
	
		return ctx;
	}

	/**
	 * Always returns the identity transform; the call only registers the view's context when it
	 * may animate.
	 */
	public static AffineTransform getTransform(View view)
	{
		if (BKAnimator.canAnimateView(view)) {

			BKAnimator.getAnimationContext(view);
		}

		// 아직 CGAffineTransform이 없다
		return AffineTransform.identity();
	}

	public static boolean isReadyToAnimate()
	{
		return sReadyToAnimate;
	}
	
	public static void setAlpha(View view, final float alpha)
	{
		if (BKAnimator.canAnimateView(view)) {

			BKAnimator.getAnimationContext(view);

			// Any alpha above zero shows the view; zero or below makes it invisible.
			view.setVisibility(alpha > 0.0f ? View.VISIBLE : View.INVISIBLE);
		}

		else {
			view.setVisibility(alpha > 0.0f ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public static void setBounds(View view, final Rect bounds)
	{
		if (BKAnimator.canAnimateView(view)) {

			BKAnimator.getAnimationContext(view);
		}
	}

	public static void setCenter(View view, final Point center)
	{
		if (BKAnimator.canAnimateView(view)) {

			BKAnimator.getAnimationContext(view);
		}
	}

	public static void setFrame(View view, final Rect frame)
	{
		if (BKAnimator.canAnimateView(view)) {

			BKAnimator.getAnimationContext(view);
		}
	}
	
	public static void setOrigin(View view, final Point origin)
	{
		if (BKAnimator.canAnimateView(view)) {

			BKAnimator.getAnimationContext(view);
		}
	}

	public static void setTransform(View view, final AffineTransform transform)
	{
		if (BKAnimator.canAnimateView(view)) {

			BKAnimator.getAnimationContext(view);
		}
	}

	/**
	 * The flag is true only while the block runs; isReadyToAnimate reads it.
	 */
	private static void startAnimations(Runnable animations)
	{
		sReadyToAnimate = true;
		animations.run();
		sReadyToAnimate = false;
	}
	
	public interface AnimationHandler
	{
		abstract void onComplete();
	}
	
	public static class AnimationContext
	{
		private ArrayList<Runnable> mAnimations = new ArrayList<Runnable>();
	
		public void addAnimation(Runnable run)
		{
			mAnimations.add(run);
		}
	
		public void commitAnimations()
		{
			mAnimations.clear();
		}
	}
}
