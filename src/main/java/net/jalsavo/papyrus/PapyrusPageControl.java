/*
 * Page control that, after base initialisation, looks up the active and inactive page-dot
 * drawables by name in the app's drawable resources and installs each one that is found.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusPageControl extends BKPageControl {
    @Override
    protected void initAttributes() {
        super.initAttributes();

        initPageDots();
    }

    private void initPageDots() {
        Resources res = getResources();
        String packageName = getContext().getPackageName();

        // getIdentifier returns 0 when no resource has that name, so a missing drawable is skipped
        // and its setter is never called.
        int resId = res.getIdentifier("pagecontrol_active_dot", "drawable", packageName);
        if (resId > 0) {
            Drawable drawable = res.getDrawable(resId);
            setActivePageDot(drawable);
        }

        resId = res.getIdentifier("pagecontrol_inactive_dot", "drawable", packageName);
        if (resId > 0) {
            Drawable drawable = res.getDrawable(resId);
            setInactivePageDot(drawable);
        }
    }

    public PapyrusPageControl(Context context) {
        super(context);
    }

    public PapyrusPageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusPageControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusPageControl(Context context, Rect rect) {
        super(context, rect);
    }
}
