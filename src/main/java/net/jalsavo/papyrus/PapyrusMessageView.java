/*
 * Adds to BKMessageView a rounded, translucent content box, a message label, and an animated icon
 * that takes the place of a loading indicator. Subviews are created in code when there are no
 * attributes, or found by tag during inflation. Then initAttributes styles the box, and
 * initSubviews starts the icon animation and hides the loading indicator.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import net.jalsavo.papyrus.basekit.ActivityIndicator;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKMessageView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusMessageView extends BKMessageView {

    protected ActivityIndicator mLoadingView;
    protected ImageView mAnimatingView;
    protected BKView mContentView;

    public PapyrusMessageView(Context context) {
        super(context);
    }

    public PapyrusMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusMessageView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initAnimatingView()
    {
        Resources resources = BaseKit.getResources();
        // An identifier of 0 means the drawable is missing, in which case the image is left as is
        // and nothing animates.
        int resourceId = resources.getIdentifier("bookview_message_icon", "drawable", BaseKit.getPackageName());
        if (resourceId > 0) {
            // The cast requires the drawable to be an animation list, and the animation starts at
            // once without waiting for the view to show.
            AnimationDrawable drawable = (AnimationDrawable)resources.getDrawable(resourceId);
            mAnimatingView.setImageDrawable(drawable);
            drawable.start();
        }
    }

    public ImageView getAnimatingView() {
        return mAnimatingView;
    }

    public View getContentView() {
        return mContentView;
    }

    public ActivityIndicator getLoadingView() {
        return mLoadingView;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Black at alpha 200 out of 255 is about 78% opaque, and the 10dp radius is converted to
        // pixels for the current display.
        mContentView.setBackgroundColor(Color.argb(200, 0, 0, 0));
        mContentView.setCornerRadius(DisplayUtils.DP2PX(10.0F));
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // The loading indicator is hidden only when an animated icon exists, so the two are never
        // shown together; a null mLoadingView is skipped.
        if (mAnimatingView != null) {
            initAnimatingView();
            if (mLoadingView != null) {
                mLoadingView.setHidden(true);
            }
        }
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        if (attrs == null) {
            mContentView = new BKView(this.getContext());
            // The label goes through the setter so that BKMessageView holds it.
            setMessageLabel(new BKLabel(this.getContext()));
            setAnimatingView(new ImageView(this.getContext()));
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Inflation replaces the views made in code with the tagged ones from the layout.
        mContentView = (BKView)findViewWithTag("contentView", BKView.class);
        setMessageLabel((BKLabel)findViewWithTag("messageLabel", BKLabel.class));
        setAnimatingView((ImageView)findViewWithTag("animatingView", ImageView.class));
    }

    @Override
    public void release() {
        super.release();
    }

    public void setAnimatingView(ImageView animatingView) {
        mAnimatingView = animatingView;
    }

    public void setContentView(BKView contentView) {
        mContentView = contentView;
    }

    public void setLoadingView(ActivityIndicator loadingView) {
        mLoadingView = loadingView;
    }
}
