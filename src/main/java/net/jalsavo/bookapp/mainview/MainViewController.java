/*
 * Root controller: inflates the tablet or phone layout, resolves classes by name first in the
 * running app's package, and removes the loading throbber once the first layout has run.
 */
package net.jalsavo.bookapp.mainview;

import android.os.Bundle;
import android.view.ViewGroup;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.SubViewThrobberView;

public class MainViewController extends MainViewBaseController {
    /**
     * The choice is made on each call from BaseKit.isTablet, not cached.
     */
    private int getLayoutResourceID() {
        if (BaseKit.isTablet()) {
            return R.layout.mainview_tablet;
        } else {
            return R.layout.mainview_phone;
        }
    }

    @Override
    protected Class getClassForName(String name, String resourceName) {
        // Looks up the class in this app's package first and falls back to net.jalsavo.bookapp.
        // Returns null if neither has it.
        Class cls = BaseKit.getClassFromString(getPackageName(), name, resourceName);
        if (cls == null) {
            cls = BaseKit.getClassFromString("net.jalsavo.bookapp", name, resourceName);
        }
        return cls;
    }

    @Override
    protected void loadView(Bundle savedInstanceState) {
        // This override sets the content view itself and does not call super.loadView.
        setContentView(getLayoutResourceID());

        mThrobberView = (SubViewThrobberView)findViewById(R.id.throbberView);

        mFullscreenView = (ViewGroup)findViewById(R.id.fullscreenView);
    }

    @Override
    protected void onInitialLayout() {
        // The base handling runs first; the throbber stays in place until it returns and is then
        // removed.
        super.onInitialLayout();

        mThrobberView.removeFromSuperview();
    }
}
