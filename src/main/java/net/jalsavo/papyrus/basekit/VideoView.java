/*
 * VideoView subclass that sends every constructor through an overridable onCreateView hook and
 * takes the size its parent offers.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class VideoView extends android.widget.VideoView {

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onCreateView(attrs);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreateView(attrs);
    }

    public VideoView(Context context) {
        super(context);
        onCreateView(null);
    }

    /**
     * Empty hook run at the end of every constructor; the context-only one passes null attrs.
     */
    protected void onCreateView(AttributeSet attrs) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with 0 yields the spec size for AT_MOST and EXACTLY and 0 for
        // UNSPECIFIED.
        setMeasuredDimension(View.getDefaultSize(0, widthMeasureSpec), View.getDefaultSize(0, heightMeasureSpec));
    }

}
