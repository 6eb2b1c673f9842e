package net.jalsavo.storebase;
import android.net.Uri;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusChartView;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusImageView;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusWebView;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTimeProfile;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreModuleResourceLoader;
import net.jalsavo.papyrus.store.StoreProduct;

import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSValue;

@SuppressWarnings({"ConstantConditions", "unchecked"})
public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate,
        PanesObjectView.DataSource, PanesObjectView.Delegate,
        BannerObjectView.DataSource, BannerObjectView.Delegate,
        ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
        CardObjectView.DataSource, CardObjectView.Delegate,
        CellObjectView.DataSource, CellObjectView.Delegate,
        WidgetObjectView.DataSource, StoreBaseViewExport
{
    protected BKScriptContext mScriptContext;
    protected RunBlock mPostExtendHandler;
    protected Delegate mDelegate;
    protected boolean mExtendingDisplayUnit;
    protected boolean mCancelExtending;
    protected boolean mDisappeared;

    protected BKTimeProfile mStatsProfile;
    protected BKLabel mStatsLabel;
    protected Timer mDownloadingTimer;

    private StoreCatalog mCatalog;
    private DisplayUnit mDisplayUnit;
    private String mLayout;
    private ArrayList<StoreObjectView> mStoreViews;

    public void cancelReloadingSubviews() {
        ArrayList<StoreObjectView> canceledSubviews = new ArrayList<StoreObjectView>();
        // The views are collected first and the delegate is notified afterwards. Only views that
        // reload when they appear are reported. mStoreViews must be non-null.
        for (StoreObjectView subview : mStoreViews) {
            if (subview.reloadsWhenAppear())
                canceledSubviews.add(subview);
        }
        if (mDelegate != null) {
            for (StoreObjectView subview : canceledSubviews)
                mDelegate.storeViewDidCancelReloadingView(this, subview);
        }
    }

    @Override
    public void cardViewDidAppearPageAtIndex(CardObjectView cardView, int pageIndex) {
        CardPageView cardPageView = cardView.getViewForPageAtIndex(pageIndex);
        if (cardPageView != null)
            cardPageView.didAppearForOwner();
    }

    @Override
    public CardPageView cardViewGetPageViewForDisplayUnit(final CardObjectView cardView, final DisplayUnit displayUnit, int pageIndex) {
        final CardPageView pageView = new CardPageView(getContext(), cardView.getBounds());
        pageView.setDelegate(getDelegate());
        pageView.setOwner(cardView);
        pageView.setLayout(mLayout);
        pageView.setIndex(pageIndex);
        // The page is returned right away. A unit that is not yet extended is filled in later by
        // the callback, and didAppear is sent then only if the page is already attached to a
        // parent.
        if (displayUnit == null || displayUnit.isExtended()) {
            pageView.setDisplayUnit(displayUnit, cardView.getCatalog());
        } else {
            pageView.extendDisplayUnit(displayUnit, cardView.getCatalog(), new RunBlock() {
                @Override public void run(Object response) {
                    pageView.setDisplayUnit(displayUnit, cardView.getCatalog());
                    if (pageView.getParent() != null)
                        pageView.didAppear();
                }
            });
        }
        return pageView;
    }

    @Override
    public void cellViewDidSelectCell(CellObjectView cellView) {
    }

    @Override
    public StoreViewCell cellViewGetCellForDisplayUnit(final CellObjectView cellView, final DisplayUnit displayUnit) {
        final StoreViewCell cell = new StoreViewCell(getContext(), cellView.getBounds());
        cell.setDelegate(getDelegate());
        cell.setOwner(cellView);
        cell.setLayout(mLayout);
        // Same rule as for card pages: the cell is returned at once, and its content arrives after
        // extension finishes.
        if (displayUnit == null || displayUnit.isExtended()) {
            cell.setDisplayUnit(displayUnit, cellView.getCatalog());
        } else {
            cell.extendDisplayUnit(displayUnit, cellView.getCatalog(), new RunBlock() {
                @Override public void run(Object response) {
                    cell.setDisplayUnit(displayUnit, cellView.getCatalog());
                    if (cell.getParent() != null)
                        cell.didAppear();
                }
            });
        }
        return cell;
    }

    public void clearKeyboardRect() {
    }

    protected void configureScriptContext(BKScriptContext scriptContext) {
        // Resolves include paths before passing them to the built-in include. "~/x" is resolved
        // against the base path, or against its parent when the resource loader is a
        // StoreModuleResourceLoader. "./x" is resolved against the top path if one is set,
        // otherwise the base path. Any other path is appended to the base path.
        JSFunction includeFunction = new JSFunction(scriptContext, "function") {
            public JSValue function(String path) {
                String filePath = BKString.getStringByAppendingPathComponent(((BKScriptContext)context).getBasePath(), path);
                if (path.startsWith("~/")) {
                    String basePath = ((BKScriptContext)context).getBasePath();
                    if (getResourceLoader() instanceof StoreModuleResourceLoader)
                        basePath = BKString.getStringByDeletingLastPathComponent(((BKScriptContext)context).getBasePath());
                    filePath = BKString.getStringByAppendingPathComponent(basePath, path.substring(2));
                }
                if (path.startsWith("./")) {
                    String basePath = ((BKScriptContext)context).getBasePath();
                    if (((BKScriptContext)context).getTopPath() != null)
                        basePath = ((BKScriptContext)context).getTopPath();
                    filePath = BKString.getStringByAppendingPathComponent(basePath, path.substring(2));
                }
                ((BKScriptContext)context).pushPath(BKString.getStringByDeletingLastPathComponent(filePath));
                {
                    JSValue origInclude = ((BKScriptContext)context).property("__internal_include");
                    JSValue result = ((BKScriptContext)context).callWithArguments(origInclude, BKArrayList.getArrayWithObjects(new Object[] {
                            filePath, true,
                    }));
                    ((BKScriptContext)context).popPath();
                    return result;
                }
            }
        };
        // The original include is saved under __internal_include before "include" is replaced,
        // because the wrapper reaches the built-in through that name. Swapping these two lines
        // would store the wrapper itself, and every include would call itself.
        scriptContext.property("__internal_include", scriptContext.property("include"));
        scriptContext.property("include", includeFunction);
        JSFunction requireFunction = new JSFunction(scriptContext, "function") {
            private String getStringWithContentsOfFile(String filePath) {
                String contents;
                // Relative paths are read from the app assets; only paths starting with "/" are
                // read from the file system.
                if (! filePath.startsWith("/")) {
                    contents = BKAssetManager.getStringWithContentsOfFile(filePath);
                } else {
                    contents = BKString.getStringWithContentsOfFile(filePath);
                }
                return contents;
            }
            public JSValue function(String path) {
                BKString.getStringByAppendingPathExtension(path, "js");

                // Module lookup order is this view's catalog, then the "MainApp" catalog when this
                // catalog is not MainApp, then the MainApp catalog from MainStore when an app ID
                // is set. The first non-null path wins.
                String filePath = getScriptPathForModuleName(path, mCatalog);
                if (filePath == null && ! mCatalog.getName().equals("MainApp")) {
                    StoreCatalog mainAppCatalog = getMainStore().getCatalogForIdentifier("MainApp");
                    filePath = getScriptPathForModuleName(path, mainAppCatalog);
                }
                if (filePath == null && getAppID() != null) {
                    StoreCatalog mainAppCatalog = MainStore.getMainStore().getCatalogForIdentifier("MainApp");
                    filePath = getScriptPathForModuleName(path, mainAppCatalog);
                }
                String contents = getStringWithContentsOfFile(filePath);
                if (contents != null) {
                    ((BKScriptContext)context).pushPath(BKString.getStringByDeletingLastPathComponent(filePath));
                    JSValue result = context.evaluateScript(contents);
                    ((BKScriptContext)this.context).popPath();
                    return result;
                } else {
                    JSValue origRequire = ((BKScriptContext)context).property("__internal_require");
                    return ((BKScriptContext)context).callWithArguments(origRequire, BKArrayList.getArrayWithObjects(new Object[] {
                            path,
                    }));
                }
            }
        };
        scriptContext.property("__internal_require", scriptContext.property("require"));
        scriptContext.property("require", requireFunction);
        JSFunction fetchFunction = new JSFunction(scriptContext, "function") {
            private HashMap<String, Object> toDictionary(JSValue value) {
                if (value != null && value.isObject())
                    return JSValueUtils.toDictionary(value.toObject());
                return null;
            }
            public JSValue function(String path, JSValue options, JSValue sendsCommonParams) {
                ArrayList<Object> params = new ArrayList<Object>();
                HashMap<String, Object> aOptions = toDictionary(options);
                // Common headers are added only when the third argument is truthy. The options map
                // may still be null at this point, because non-object options become null.
                if (sendsCommonParams != null && sendsCommonParams.toBoolean())
                    aOptions = getFetchParamsAddingCommonHeaders(aOptions);
                params.add(path);
                // The built-in fetch receives either (path) or (path, options). It never receives
                // a null options argument.
                if (aOptions != null)
                    params.add(aOptions);
                JSValue origFetch = ((BKScriptContext)context).property("__internal_fetch");
                return ((BKScriptContext)context).callWithArguments(origFetch, params);
            }
        };
        scriptContext.property("__internal_fetch", scriptContext.property("fetch"));
        scriptContext.property("fetch", fetchFunction);
        scriptContext.property("$data", getTemplateVariables());
        scriptContext.property("$env", getEnvironment());
        // "controller" is exposed only when the delegate is a StoreViewBaseController. Scripts
        // must not assume it exists.
        if (mDelegate instanceof StoreViewBaseController)
            scriptContext.property("controller", new StoreViewBaseController.Bridge(scriptContext, (StoreViewBaseController)mDelegate));
        scriptContext.property("view", new Bridge(scriptContext, this));
        if (getOwner() != null) {
            scriptContext.property("owner", new PapyrusObjectView.Bridge(scriptContext, getOwner()));
        }
    }

    protected boolean containsItemInDownloadQueue(StoreItem item) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        if (getBooksStorage().containsItemInDownloadQueue(myBooksItem))
            return true;
        return false;
    }

    public boolean containsItemInPurchasedProducts(StoreItem item, boolean extractsProductItems)
    {
        // The delegate's answer takes precedence. MainStore is consulted only when there is no
        // delegate.
        if (mDelegate != null)
            return mDelegate.storeViewContainsItemInPurchasedProducts(this, item, extractsProductItems);
        return getMainStore().containsItemInPurchasedProducts(item, extractsProductItems);
    }

    protected boolean containsItemsForProductInBookcase(StoreProduct product, String storeID) {
        // Every item of the product must be in the bookcase for the given store. A product with no
        // items yields true.
        for (String itemIdentifier : BKArrayList.safeArray(product.getItems())) {
            if (! getBookcaseStorage().containsItemForIdentifier(itemIdentifier, storeID))
                return false;
        }
        return true;
    }

    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean extractsProductItems)
    {
        if (mDelegate != null)
            return mDelegate.storeViewContainsItemsForProductInPurchasedProducts(this, product, extractsProductItems);
        return getMainStore().containsItemsForProductInPurchasedProducts(product, extractsProductItems);
    }

    public PapyrusObjectView createViewForStockObject(PapyrusObject object, PapyrusSbmlView delegate, PapyrusObjectHelper objectHelper) {
        if (object.getType().equals("showcase")) {
            String objectType = object.valueForProperty("type");
            String showcaseType = object.valueForProperty("subtype");
            // The lookup key joins type and subtype with a dot, for example "list" and "grid" give
            // "list.grid". An empty subtype gives the type alone.
            if (showcaseType.length() > 0)
                showcaseType = String.format("%s.%s", objectType, showcaseType);
            else
                showcaseType = objectType;
            Class objectClass = ShowcaseObjectView.getObjectClassForType(showcaseType);
            if (objectClass == null)
                objectClass = ShowcaseObjectView.class;
            Rect frame = PapyrusObjectView.getFrameRectForObject(object);
            ShowcaseObjectView objectView = (ShowcaseObjectView)BKView.createViewForClass(objectClass, getContext(), frame);
            objectView.setOwner(this);
            objectView.setDelegate(delegate);
            objectView.setObject(object, objectHelper);
            return objectView;
        } else if (object.getType().equals("ad")) {
            String adType = object.valueForProperty("type");
            Class objectClass = StoreAdView.getObjectClassForType(adType);
            if (objectClass == null)
                objectClass = StoreAdView.class;
            Rect frame = PapyrusObjectView.getFrameRectForObject(object);
            StoreAdView objectView = (StoreAdView)BKView.createViewForClass(objectClass, getContext(), frame);
            objectView.setOwner(this);
            objectView.setDelegate(delegate);
            objectView.setObject(object, objectHelper);
            return objectView;
        } else if (object.getType().equals("image")) {
            String objectType = object.valueForProperty("type");
            Class objectClass = PapyrusImageView.getObjectClassForType(objectType);
            if (objectClass == null)
                objectClass = StoreImageView.class;
            Rect frame = PapyrusObjectView.getFrameRectForObject(object);
            PapyrusImageView objectView = (PapyrusImageView)BKView.createViewForClass(objectClass, getContext(), frame);
            objectView.setOwner(this);
            objectView.setDelegate(delegate);
            objectView.setObject(object, objectHelper);
            return objectView;
        } else if (object.getType().equals("web")) {
            String objectType = object.valueForProperty("type");
            Class objectClass = PapyrusWebView.getObjectClassForType(objectType);
            if (objectClass == null)
                objectClass = StoreWebView.class;
            Rect frame = PapyrusObjectView.getFrameRectForObject(object);
            PapyrusWebView objectView = (PapyrusWebView)BKView.createViewForClass(objectClass, getContext(), frame);
            objectView.setOwner(this);
            objectView.setDelegate(delegate);
            objectView.setObject(object, objectHelper);
            return objectView;
        } else if (object.getType().equals("chart")) {
            String objectType = object.valueForProperty("type");
            Class objectClass = PapyrusChartView.getObjectClassForType(objectType);
            if (objectClass == null)
                objectClass = StoreChartView.class;
            Rect frame = PapyrusObjectView.getFrameRectForObject(object);
            PapyrusChartView objectView = (PapyrusChartView)BKView.createViewForClass(objectClass, getContext(), frame);
            objectView.setOwner(this);
            objectView.setDelegate(delegate);
            objectView.setObject(object, objectHelper);
            return objectView;
        }
        // Object types other than showcase, ad, image, web and chart are left to the SBML
        // delegate.
        return delegate.createViewForStockObject(object, this, objectHelper);
    }

    public void didAppear() {
    }

    public void didDisappear() {
        // The downloading timer is stopped and the script context unloaded before the view is
        // marked as disappeared.
        if (mDownloadingTimer != null)
            stopDownloadingTimer();
        if (mScriptContext != null)
            unloadScriptContext(mScriptContext);
        mDisappeared = true;
    }

    protected void didFinishExtendJobs(RunBlock completionHandler) {
        // The caller's completion runs before the one-shot post-extend handler. The handler is
        // cleared afterwards, so it fires at most once. completionHandler must not be null.
        completionHandler.run(null);
        if (mPostExtendHandler != null)
            mPostExtendHandler.run(null);
        mPostExtendHandler = null;
        mExtendingDisplayUnit = false;
    }

    protected void didFireAction(String actionId, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams actionParams) {
        if (actionId.equals("detail") || actionId.equals("page") || actionId.equals("popup")) {
            // The current unit's identifier is added only when the action does not already carry
            // "display-unit", so an explicit value wins.
            if (mDisplayUnit != null && actionParams.valueForProperty("display-unit") == null)
                actionParams.setValueForProperty("display-unit", mDisplayUnit.getIdentifier());
        }
        if (mDelegate != null)
            mDelegate.storeViewDidFireAction(this, actionId, actionDispatcher, actionParams);
    }

    public void didLoadCoverImage(PapyrusImage coverImage, PapyrusObjectView objectView) {
        try {
            // getMethod finds only public methods and throws rather than returning null. A view
            // without didLoadImage therefore reaches the setImage branch through the catch. That
            // branch is also taken if didLoadImage itself throws.
            Method method = objectView.getClass().getMethod("didLoadImage", PapyrusImage.class);
            if (method != null)
                method.invoke(objectView, coverImage);
        } catch (Exception ignore) {
            // Fall back to setImage when the view has no didLoadImage
            try {
                Method method = objectView.getClass().getMethod("setImage", PapyrusImage.class);
                if (method != null)
                    method.invoke(objectView, coverImage);
            } catch (Exception ignored) {
                /* Do nothing */
            }
        }
    }

    public void didLoadIconImage(PapyrusImage coverImage, PapyrusObjectView objectView) {
        try {
            // Same reflective dispatch as for cover images. If neither method can be invoked, the
            // image is dropped without any notice.
            Method method = objectView.getClass().getMethod("didLoadImage", PapyrusImage.class);
            if (method != null)
                method.invoke(objectView, coverImage);
        } catch (Exception ignore) {
            // Fall back to setImage when the view has no didLoadImage
            try {
                Method method = objectView.getClass().getMethod("setImage", PapyrusImage.class);
                if (method != null)
                    method.invoke(objectView, coverImage);
            } catch (Exception ignored) {
                /* Do nothing */
            }
        }
    }
    public void didResume() {
    }
    public void didSuspend() {
    }

    protected boolean disableWhenSelectedForButton(PapyrusButton buttonView) {
        // A button without "disable-when-selected" is not disabled.
        if (buttonView.boolValueForProperty("disable-when-selected", false))  // "default=false"
            return true;
        return false;
    }

    public void discardCaches() {
    }

    public void dismissPopupView() {
        if (mDelegate != null)
            mDelegate.storeViewDidRequestToDismissPopupView(this);
    }

    public void extendDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog, final RunBlock completionHandler) {
        // The extending flag is cleared only in didFinishExtendJobs. When a run is cancelled, the
        // flag stays true until the next extension completes.
        mExtendingDisplayUnit = true;
        mCancelExtending = false;
        // There are three routes, and all of them end in MainStore.extendDisplayUnit. The first
        // downloads JSON from "data-url" in the background and appends it. The second, used when
        // there is no URL, queries the remote unit and merges it. The third extends directly.
        if (displayUnit.dataDownloadable()) {
            final Uri dataURL = BKHashMap.getURLForKey(displayUnit.getDataDict(), "data-url");
            if (dataURL != null) {
                BaseKit.performBlockInBackground(new Runnable() {
                    @Override public void run() {
                        HashMap<String, Object> data = (HashMap)BKJsonParser.parseContentsOfURL(dataURL);
                        // A failed download or parse leaves the data dictionary unchanged, but
                        // extension still proceeds.
                        if (data != null)
                            displayUnit.appendDataDict(data);
                        getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                            @Override public void run(Object response) {
                                // The unit is marked extended even when the run was cancelled;
                                // only the completion is skipped.
                                displayUnit.setExtended(true);
                                if (! mCancelExtending)
                                    didFinishExtendJobs(completionHandler);
                            }
                        });
                    }
                });
            } else {
                getMainStore().queryDisplayUnitForIdentifierOfCatalog(displayUnit.getIdentifier(), catalog, new RunBlock() {
                    @Override public void run(Object response) {
                        DisplayUnit remoteUnit = (DisplayUnit)response;
                        if (remoteUnit != null)
                            displayUnit.updateDisplayUnit(remoteUnit);
                        getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                            @Override public void run(Object response) {
                                displayUnit.setExtended(true);
                                if (! mCancelExtending)
                                    didFinishExtendJobs(completionHandler);
                            }
                        });
                    }
                });
            }
        } else {
            getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                @Override public void run(Object response) {
                    displayUnit.setExtended(true);
                    if (! mCancelExtending)
                        didFinishExtendJobs(completionHandler);
                }
            });
        }
    }

    protected void finishProfile() {
        // The label shows the stats followed by the title in parentheses. Both mStatsLabel and
        // mStatsProfile must be set before this is called.
        mStatsLabel.setText(String.format("%s (%s)", mStatsProfile.getStats(), getTitleForStats()));
        mStatsLabel.sizeToFit();
        layoutStatsLabel();
    }

    public void freezeWithMessage(String message) {
        if (mDelegate != null)
            mDelegate.storeViewDidRequestToFreezeWithMessage(this, message);
    }
    protected String getAgoStringFromDate(Date date) {
        // Calculate interval between date and now
        long interval = ((new Date().getTime()) - date.getTime()) / 1000;
        long hours = interval / 3600l;
        long minutes = interval / 60l;

        // Under 60 minutes, any value of 0 or 1 minute shows the single-minute text. This includes
        // dates in the future, which produce a negative interval.
        if (minutes < 60l) {
            if (minutes > 1l)
                return String.format(BKResources.getLocalizedString(AppResourceIds.string.label_ago_minutes, "%d분 전"), minutes);
            return BKResources.getLocalizedString(AppResourceIds.string.label_ago_1_minute, "1분 전");
        } else if (hours < 24l) {
            if (hours > 1l)
                return String.format(BKResources.getLocalizedString(AppResourceIds.string.label_ago_hours, "%d시간 전"), hours);
            return BKResources.getLocalizedString(AppResourceIds.string.label_ago_1_hour, "1시간 전");
        } else {
            // Compare the date with yesterday
            Calendar dateCalendar = Calendar.getInstance();
            Calendar yesterdayCalendar = Calendar.getInstance();
            dateCalendar.setTime(date);
            yesterdayCalendar.add(Calendar.DATE, -1);
            int yearOfDate = dateCalendar.get(Calendar.YEAR);
            int monthOfDate = dateCalendar.get(Calendar.MONTH) + 1;
            int dayOfDate = dateCalendar.get(Calendar.DAY_OF_MONTH);
            int yearOfYesterday = yesterdayCalendar.get(Calendar.YEAR);
            int monthOfYesterday = yesterdayCalendar.get(Calendar.MONTH) + 1;
            int dayOfYesterday = yesterdayCalendar.get(Calendar.DAY_OF_MONTH);
            // Same day as yesterday
            if (yearOfDate == yearOfYesterday && monthOfDate == monthOfYesterday && dayOfDate == dayOfYesterday) {
                return getStringFromDate(date, BKResources.getLocalizedString(AppResourceIds.string.label_ago_yesterday, "어제 a hh:mm"), Locale.getDefault());
            }
            // Different year: include the year
            if (yearOfDate != yearOfYesterday) {
                return getStringFromDate(date, BKResources.getLocalizedString(AppResourceIds.string.label_ago_years, "yyyy년 MM월 dd일 a hh:mm"), Locale.getDefault());
            }
            return getStringFromDate(date, BKResources.getLocalizedString(AppResourceIds.string.label_ago_days, "MM월 dd일 a hh:mm"), Locale.getDefault());
        }
    }

}
