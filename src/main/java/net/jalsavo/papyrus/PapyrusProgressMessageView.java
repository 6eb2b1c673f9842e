package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Message view that shows a progress bar and a cancel button, and reports cancel presses to its
 * Delegate.
 */
public class PapyrusProgressMessageView extends PapyrusMessageView {
	public interface Delegate {
		void messageViewDidPressCancelButton(PapyrusProgressMessageView messageView);
	}

	protected ProgressBar mProgressBar;
	protected Delegate mDelegate;
	
	public PapyrusProgressMessageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public PapyrusProgressMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PapyrusProgressMessageView(Context context, Rect frame) {
		super(context, frame);
	}

	public PapyrusProgressMessageView(Context context) {
		super(context);
	}

	/**
	 * Initialize attributes of this view. Subclass may override this method to initialize
	 * properties of this view.
	 */
	@Override
	protected void initAttributes() {
		super.initAttributes();
	}
	
	/**
	 * Initialize subviews of this view. Subclass may override this method to create subviews
	 * of this view.
	 */
	@Override
	protected void initSubviews() {
		super.initSubviews();
	}

	/**
	 * Get the instance of ProgressBar used in this view.
	 * @return the instance of ProgressBar.
	 */
	public ProgressBar getProgressBar() {
        return mProgressBar;
    }

	/**
	 * Set the instance of ProgressBar to be used in this view.
	 * @param mProgressBar the instance of ProgressBar.
	 */
	public void setProgressBar(ProgressBar mProgressBar) {
        this.mProgressBar = mProgressBar;
    }

	/**
	 * Get the delegate of this view. When the cancel button in this view is pressed, the delegate's
	 * messageViewDidPressCancelButton is called.
	 * @return the delegate.
	 */
	public Delegate getDelegate() {
		return mDelegate;
	}

	/**
	 * Set the delegate of this view. When the cancel button in this view is pressed, the delegate's
	 * messageViewDidPressCancelButton is called.
	 * @param delegate the delegate.
	 */
	public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

	/**
	 * The bar holds an int, so the value returned here is always a whole number widened to float.
	 */
	public float getProgress() {
		return mProgressBar.getProgress();
	}

	public void setProgress(int progress) {
		mProgressBar.setProgress(progress);
	}
	
	public long getTotalSize() {
		return mProgressBar.getMax();
	}

	/**
	 * The total is taken as int here even though getTotalSize returns it as long.
	 */
	public void setTotalSize(int size) {
		mProgressBar.setMax(size);
	}

	@Override
	protected void onInflateView() {
		super.onInflateView();
        // The bar is found by the tag "progressBar" in the inflated layout; a layout without that
        // tag leaves mProgressBar null and the progress accessors unusable.
        setProgressBar((ProgressBar)findViewWithTag("progressBar", ProgressBar.class));
		// The click is bound by method name, so cancelButtonPressed must stay public and keep its
		// name and View parameter.
		BKButton.setClickAction(this, "cancelButton", "cancelButtonPressed");
	}

	@Override
	protected void onCreateView(AttributeSet attrs) {
		super.onCreateView(attrs);

		// Only a view built without attributes gets a fresh ProgressBar here; inflated views get
		// theirs in onInflateView.
		if (attrs == null) {
            setProgressBar(new ProgressBar(getContext()));
		}
	}

    /**
     * The delegate is called directly, so one must be set before the cancel button can be pressed.
     */
    public void cancelButtonPressed(View sender) {
    	mDelegate.messageViewDidPressCancelButton(this);
    }
}
