/*
 * Controls the main app's catalog view, loading the "MainApp" catalog from the main store together
 * with a phone or tablet layout. It forwards background and foreground transitions to its
 * MainAppCatalogView and exposes that view's container and dim views. It adds the main view
 * controller's current subview to the environment and to the template variables. It handles two
 * jobs, one that fires an action and one that queues a script. A loading handler set by the caller
 * runs once after the next catalog reload.
 */
package net.jalsavo.storebase;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJob;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreCatalog;

public class MainAppViewBaseController extends StoreViewBaseController
{
    /**
     * Callback that reloadCatalogView runs once and then clears; null means there is nothing to
     * run.
     */
    private RunBlock mLoadingHandler;

    public MainAppViewBaseController(MainViewBaseController mainViewController)
    {
        super(mainViewController);
    }

    // == Overridden Methods of BKObject ==

    @Override
    public void release() {
        super.release();
    }

    // == Published Methods ==

    @Override
    public void didEnterBackground() {
        // The superclass handles the transition first. The cast requires the catalog view to be a
        // MainAppCatalogView.
        super.didEnterBackground();
        ((MainAppCatalogView)getCatalogView()).didEnterBackground();
    }

    @Override
    public void didEnterForeground() {
        super.didEnterForeground();
        ((MainAppCatalogView)getCatalogView()).didEnterForeground();
    }

    /**
     * Returns null until the catalog view has built its container view.
     */
    public ViewGroup getContainerView() {
        return ((MainAppCatalogView)mCatalogView).getContainerView();
    }

    public View getDimView() {
        return (((MainAppCatalogView)mCatalogView).getDimView());
    }

    public void setLoadingHandler(RunBlock loadingHandler) {
        mLoadingHandler = loadingHandler;
    }

    // == Inherited Methods ==

    @Override
    public HashMap<String,String> getEnvironmentForStoreView(StoreBaseView storeView) {
        // When the main view controller reports a current subview, its identifier is exposed under
        // both CURRENT_SUBVIEW and SUBVIEW. Otherwise the superclass environment is returned
        // unchanged.
        HashMap<String,String> environment = super.getEnvironmentForStoreView(storeView);
        MainViewBaseController mainViewController = getMainViewController();
        String identifier = mainViewController.getCurrentSubView();
        if (identifier != null) {
            environment.put("CURRENT_SUBVIEW", identifier);
            environment.put("SUBVIEW", identifier);
        }
        return environment;
    }

    @Override
    public HashMap<String,String> getTemplateVariablesForStoreView(StoreBaseView storeView) {
        // Adds the same two subview keys as getEnvironmentForStoreView, here to the template
        // variables.
        HashMap<String,String> variables = super.getTemplateVariablesForStoreView(storeView);
        MainViewBaseController mainViewController = getMainViewController();
        String identifier = mainViewController.getCurrentSubView();
        if (identifier != null) {
            variables.put("CURRENT_SUBVIEW", identifier);
            variables.put("SUBVIEW", identifier);
        }
        return variables;
    }

    // == Overridden Methods ==

    @Override
    public boolean handleJob(BKJob job)
    {
        java.lang.String jobName = job.getName();

        // The job context must be a map holding an action string and a PapyrusActionParams under
        // "params". The action fires immediately, and the job is finished before returning true.
        if (jobName.equals("MainView:PerformAction")) {
            HashMap context = (HashMap)job.getContext();
            String action = BKHashMap.getStringForKey(context, "action");
            PapyrusActionParams params = (PapyrusActionParams)context.get("params");
            didFireAction(action, null, params);
            job.finish();
            return true;
        }
        // The script is queued with addOperation and the job is finished at once, so finishing
        // does not wait for the script to run.
        if (jobName.equals("MainView:PerformScript")) {
            HashMap context = (HashMap)job.getContext();
            String script = BKHashMap.getStringForKey(context, "script");
            final HashMap formData = BKHashMap.getDictionaryForKey(context, "formData");
            final java.lang.String finalScript = script;
            addOperation(new Runnable() {
                @Override
                public void run() {
                    mCatalogView.performScript(finalScript, formData);
                }
            });
            job.finish();
            return true;
        }
        // Any other job name is handled by the superclass.
        return super.handleJob(job);
    }

    @Override
    public void reloadCatalogView()
    {
        super.reloadCatalogView();
        // The handler runs with a null argument after the reload and is then cleared, so each
        // handler set through setLoadingHandler fires at most once.
        if (mLoadingHandler != null) {
            mLoadingHandler.run(null);
        }
        mLoadingHandler = null;
    }

    // == Inherited Methods ==

    @Override
    protected StoreCatalog getDefaultCatalog() {
        // Looks up the catalog with identifier MainApp in the main store.
        StoreCatalog storeCatalog = getMainStore().getCatalogForIdentifier("MainApp");
        return storeCatalog;
    }

    @Override
    protected java.lang.String getDefaultSubcatalog() {
        // No subcatalog is selected by default.
        return null;
    }

    @Override
    protected String getXmlName() {
        // Tablets load the tablet layout; every other device loads the phone layout.
        if (BaseKit.isTablet()) {
            return "mainappview_controller_tablet";
        }
        return "mainappview_controller_phone";
    }
}
