/*
 * Drives the reading-notes screen on the "readings" subcatalog of the "MainApp" catalog and adds
 * cloud sync of the books storage. Views whose "type" property is "sync" are collected as they are
 * created, and each catalog update enables or disables the button ones according to whether a sync
 * is running. A "sync" action requires a cloud login, starts the sync and shows a notice. The
 * storage callbacks then report failure with the error code, or on success reload the catalog,
 * which rebuilds the collected views.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ReadingsViewBaseController extends StoreViewBaseController
{
	/**
	 * Filled in storeViewCreateViewForObject and emptied in reloadCatalogView, so it holds only
	 * views of the current build.
	 */
	protected ArrayList<PapyrusObjectView> mSyncViews;

	public ReadingsViewBaseController(MainViewBaseController mainController)
	{
		super(mainController);
	}

	@Override
	protected void didFireAction(String actionName, PapyrusActionDispatcher sender, PapyrusActionParams params)
	{
		if (actionName.equals("sync")) {
			// Without a login only the login alert is shown and no sync starts.
			if (!getMainCloud().isLoggedIn()) {
				this.alertToLogin();
				return;
			}
			getBooksStorage().syncToCloud();
			// Runs after syncToCloud so that updateSyncViews sees the sync in progress and
			// disables the sync buttons.
			this.updateCatalogView();
			this.showMessage(BKResources.getLocalizedString(R.string.msg_note_001, "독서 노트의 동기화를 시작합니다."));
		}
		else {
			super.didFireAction(actionName, sender, params);
		}
	}
	
	@Override
	protected StoreCatalog getDefaultCatalog()
	{
		return this.getMainStore().getCatalogForIdentifier("MainApp");
	}
	
	@Override
	protected String getDefaultSubcatalog()
	{
		return "readings";
	}
	
	@Override
	protected String getXmlName()
	{
		return BaseKit.isTablet() ? "readingsview_controller_tablet" : "readingsview_controller_phone";
	}
	
	@Override
	protected void initAttributes()
	{
		super.initAttributes();
		mSyncViews = new ArrayList<PapyrusObjectView>();
	}
	
	@Override
	public void myBooksStorageDidFailToSyncToCloudWithError(MyBooksStorage sender, int error)
	{
		this.alertMessageWithError(BKResources.getLocalizedString(R.string.msg_note_003, "독서 노트의 동기화에 실패했습니다."), error);
		// Updating after a failure re-enables the sync buttons once syncing has stopped.
		this.updateCatalogView();
	}
	
	@Override
	public void myBooksStorageDidFinishSyncToCloud(MyBooksStorage sender)
	{
		this.showMessage(BKResources.getLocalizedString(R.string.msg_note_002, "독서 노트의 동기화가 완료되었습니다."));
		this.reloadCatalogView();
		super.myBooksStorageDidFinishSyncToCloud(sender);
	}

	@Override
	public void release()
	{
		super.release();
	}

	@Override
	public void reloadCatalogView()
	{
		// Cleared before the superclass rebuilds, because recreating the views adds them to the
		// list again.
		mSyncViews.clear();
		super.reloadCatalogView();
	}

	@Override
	public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView mainView, PapyrusObject object, PapyrusSbmlView view, PapyrusObjectHelper helper)
	{
		PapyrusObjectView objectView = mainView.createViewForStockObject(object, view, helper);
		if (objectView != null) {
			// Every created view needs a "type" property, since it is compared with equals.
			String type = objectView.valueForProperty("type");
			if (type.equals("sync")) mSyncViews.add(objectView);
			return objectView;
		}
		else {
			return null;
		}
	}
	
	@Override
	public void updateCatalogView()
	{
		super.updateCatalogView();
		// Sync state is applied after the superclass update so that it has the last word on the
		// buttons' enabled state.
		this.updateSyncViews();
	}
	
	protected void updateSyncViews()
	{
		boolean syncing = getBooksStorage().isSyncingCloud();
		for (PapyrusObjectView view : mSyncViews) {
			if (view instanceof PapyrusButton) {
				((PapyrusButton)view).setEnabled(!syncing);
			}
		}
	}
}
