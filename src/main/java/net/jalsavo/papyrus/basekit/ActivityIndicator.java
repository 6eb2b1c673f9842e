/*
 * A ProgressBar spinner whose one- and two-argument constructors default to the small inverse
 * style, with show and hide helpers built on view visibility.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ActivityIndicator extends ProgressBar
{
	/**
	 * Style attributes a caller can pass as defStyleAttr to the three-argument constructor.
	 */
	public static final int STYLE_LARGE = android.R.attr.progressBarStyleLargeInverse;
	public static final int STYLE_NORMAL = android.R.attr.progressBarStyleInverse;
	public static final int STYLE_SMALL = android.R.attr.progressBarStyleSmallInverse;

	public ActivityIndicator(Context context)
	{
		super(context, null, android.R.attr.progressBarStyleSmallInverse);
	}

	public ActivityIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs, android.R.attr.progressBarStyleSmallInverse);
	}

	public ActivityIndicator(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Hiding uses INVISIBLE, so the spinner keeps its space in the layout, unlike stopAnimating,
	 * which uses GONE.
	 */
	public void setHidden(boolean hidden)
	{
		if (hidden)
			this.setVisibility(View.INVISIBLE);

		else
			this.setVisibility(View.VISIBLE);
	}

	/**
	 * These overloads build FrameLayout parameters, so they suit a FrameLayout parent.
	 */
	public void setLayoutParams(int width, int height)
	{
		this.setLayoutParams(new FrameLayout.LayoutParams(width, height));
	}

	public void setLayoutParams(int length)
	{
		this.setLayoutParams(new FrameLayout.LayoutParams(length, length));
	}

	public void startAnimating()
	{
		this.setVisibility(View.VISIBLE);
	}

	public void stopAnimating()
	{
		this.setVisibility(View.GONE);
	}
}
