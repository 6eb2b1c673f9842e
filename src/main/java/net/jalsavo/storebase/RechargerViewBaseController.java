/*
 * Points the store controller at the "recharger" subcatalog of the "MainApp" catalog and picks the
 * tablet or phone layout name by device type. It stays abstract, leaving the remaining behavior to
 * subclasses.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public abstract class RechargerViewBaseController extends StoreViewBaseController
{
	public RechargerViewBaseController(MainViewBaseController mainController)
	{
		super(mainController);
	}
	
	@Override
	protected StoreCatalog getDefaultCatalog()
	{
		return this.getMainStore().getCatalogForIdentifier("MainApp");
	}
	
	@Override
	protected String getDefaultSubcatalog()
	{
		return "recharger";
	}
	
	@Override
	protected String getXmlName()
	{
		return BaseKit.isTablet() ? "rechargerview_controller_tablet" : "rechargerview_controller_phone";
	}

	@Override
	public void release()
	{
		super.release();
	}
}
