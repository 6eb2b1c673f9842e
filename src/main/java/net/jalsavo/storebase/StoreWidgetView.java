/*
 * A widget catalog view that can hold back its appear notification until its sbml view finishes
 * background loading. didAppear during loading only records a request, sbmlViewDidFinishLoading
 * delivers it, and a didDisappear that comes first cancels it. setCatalog picks the loading mode
 * before handing the catalog on.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreWidgetView extends StoreCatalogBaseView
{
    /**
     * Set when didAppear is held back during background loading and cleared once delivered or
     * cancelled.
     */
    protected boolean mRequestToAppear;
    protected boolean mLoadingDone;

    private WidgetObjectView mOwner;

    public StoreWidgetView(Context context)
    {
        super(context);
    }

    public StoreWidgetView(Context context, Rect frame)
    {
        super(context, frame);
    }

    @Override
    public WidgetObjectView getOwner()
    {
        return mOwner;
    }

    public StoreWidgetView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StoreWidgetView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void didAppear()
    {
        // Holds back the appear call while background loading is still running.
        if (getSbmlView().usesBackgroundLoading() && !mLoadingDone)
            mRequestToAppear = true;
        else
            super.didAppear();
    }

    @Override
    public void didDisappear()
    {
        // During background loading, a disappear cancels a held appear instead of reaching super.
        if (!getSbmlView().usesBackgroundLoading() || !mRequestToAppear)
            super.didDisappear();
        else
            mRequestToAppear = false;
    }


    @Override
    public boolean needsBackgroundLoading()
    {
        // The transient display unit never loads in the background; otherwise the owner decides,
        // so an owner must be set first.
        if (getDisplayUnit() == DisplayUnit.getTransient())
            return false;
        else
            return getOwner().needsBackgroundLoading();
    }

    @Override
    public void release()
    {
        super.release();
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView view)
    {
        super.sbmlViewDidFinishLoading(view);
        // Delivers a held appear now that loading has ended.
        if (mRequestToAppear)
            super.didAppear();
        mRequestToAppear = false;
        mLoadingDone = true;
    }

    @Override
    public void setCatalog(StoreCatalog catalog)
    {
        // The loading mode is set before super.setCatalog starts loading, and the done flag is
        // cleared only in background mode.
        getSbmlView().setUsesBackgroundLoading(needsBackgroundLoading());
        if (getSbmlView().usesBackgroundLoading())
            mLoadingDone = false;
        super.setCatalog(catalog, "widget");
    }

    public void setOwner(WidgetObjectView owner)
    {
        super.setOwner(owner);
        // Also kept here so getOwner can return the WidgetObjectView type.
        mOwner = owner;
    }

    @Override
    public boolean usesModuleLoader()
    {
        return false;
    }
}
