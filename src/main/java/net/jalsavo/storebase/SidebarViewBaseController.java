/*
 * Configures a store view controller for the sidebar: the base controller is pointed at the
 * sidebar subcatalog of the main catalog, a tablet or phone layout is chosen, and the main view's
 * current subview is added to each store view's environment and template variables.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SidebarViewBaseController extends StoreViewBaseController {

	public SidebarViewBaseController(MainViewBaseController mainViewController) {
		super(mainViewController);
	}

	@Override
	protected StoreCatalog getDefaultCatalog() {
		return getMainStore().getCatalogForIdentifier("MainApp");
	}

	@Override
	protected String getDefaultSubcatalog() {
		return "sidebar";
	}

	@Override
	public HashMap<String,String> getEnvironmentForStoreView(StoreBaseView storeView) {
		HashMap<String,String> environment = super.getEnvironmentForStoreView(storeView);

		// CURRENT_SUBVIEW와 SUBVIEW의 값을 현재 표시중인 서브뷰로 설정한다.
		String currentSubView = getMainViewController().getCurrentSubView();
		// With no current subview, the map is returned exactly as the superclass built it.
		if (currentSubView != null) {
			environment.put("CURRENT_SUBVIEW", currentSubView);
			environment.put("SUBVIEW", currentSubView);
		}
		return environment;
	}

	@Override
	public HashMap<String,String> getTemplateVariablesForStoreView(StoreBaseView storeView) {
		HashMap<String,String> templateVariables = super.getTemplateVariablesForStoreView(storeView);

		// CURRENT_SUBVIEW와 SUBVIEW의 값을 현재 표시중인 서브뷰로 설정한다.
		String currentSubView = getMainViewController().getCurrentSubView();
		if (currentSubView != null) {
			templateVariables.put("CURRENT_SUBVIEW", currentSubView);
			templateVariables.put("SUBVIEW", currentSubView);
		}
		return templateVariables;
	}

	@Override
	protected String getXmlName() {
		// Decided on every call: BaseKit.isTablet() true gives the tablet controller name, false
		// the phone one.
		return BaseKit.isTablet() ? "sidebarview_controller_tablet" : "sidebarview_controller_phone";
	}

	@Override
	public void release() {
		super.release();
	}

}
