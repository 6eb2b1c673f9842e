/*
 * View for a book page that keeps a reuse identifier fixed at construction and a settable flag
 * asking not to be reused; its release adds nothing beyond BKView.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;

public class BKBookPageView extends BKView {
    private String mReuseIdentifier;
    private boolean mAvoidsReusing;

    public BKBookPageView(Context context, String reuseIdentifier) {
        super(context);
        mReuseIdentifier = reuseIdentifier;
    }

    public boolean avoidsReusing() {
        return mAvoidsReusing;
    }

    public String getReuseIdentifier() {
        return mReuseIdentifier;
    }

    @Override
    public void release() {
        super.release();
    }

    public void setAvoidsReusing(boolean avoidsReusing) {
        mAvoidsReusing = avoidsReusing;
    }

}
