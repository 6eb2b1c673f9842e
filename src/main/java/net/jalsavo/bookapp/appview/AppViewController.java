/*
 * Sets up the top-level app screen. It picks a tablet or phone layout, stores the throbber and
 * fullscreen views in inherited fields, and detaches the throbber once the base class finishes its
 * first layout.
 */
package net.jalsavo.bookapp.appview;

import android.os.Bundle;
import android.view.ViewGroup;

import net.jalsavo.bookapp.R_2;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.storebase.AppViewBaseController;
import net.jalsavo.storebase.SubViewThrobberView;

public class AppViewController extends AppViewBaseController {

    /**
     * BaseKit.isTablet picks the layout. The casts in loadView are not null-checked, so both
     * layouts must define throbberView and fullscreenView.
     */
    private int getLayoutResourceID() {
		if (BaseKit.isTablet()) {
			return R_2.layout.appview_tablet;
		} else {
			return R_2.layout.appview_phone;
		}
	}

	/**
	 * Looks in the running app's package first, then in net.jalsavo.bookapp, and returns null if
	 * neither lookup finds the class.
	 */
	@Override
	protected Class getClassForName(String name, String defaultPackage) {
		Class cls;
		cls = BaseKit.getClassFromString(getPackageName(), name, defaultPackage);
		if (cls != null) {
			return cls;
		}
		cls = BaseKit.getClassFromString("net.jalsavo.bookapp", name, defaultPackage);
		if (cls != null) {
			return cls;
		}
		return null;
	}

	@Override
    protected void loadView(Bundle savedInstanceState) {
    	setContentView(getLayoutResourceID());

    	mThrobberView = (SubViewThrobberView) findViewById(R_2.id.throbberView);
        mFullscreenView = (ViewGroup) findViewById(R_2.id.fullscreenView);
    }

    @Override
	protected void onInitialLayout() {
		super.onInitialLayout();

		mThrobberView.removeFromSuperview();
    }
}
