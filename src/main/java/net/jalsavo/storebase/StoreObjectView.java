/*
 * Base view for the objects on a store page. It hands most services (catalogs, storage, tracking,
 * scripting, settings) to the owning StoreBaseView by casting getOwner(). It keeps one pending
 * "when done" action and one pending script, with an optional form. These are filled from action
 * params by the schedule methods, and the performXWhenDoneWithResult methods use them once and
 * then clear them. Reload and loaded hooks read their action or script from the object's
 * properties on every call. A reload asked for while suspended is held in a flag until didResume.
 * Many methods are empty or return defaults so that subclasses can override them.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;

import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSValue;

public class StoreObjectView extends PapyrusObjectView {
    /**
     * Set by scheduleScriptWhenDoneWithParams. performScriptWhenDoneWithResult clears it after its
     * attempt, whether or not the script actually ran.
     */
    protected String mScriptWhenDone;
    /**
     * Form whose data is checked and merged into the done-script's input. It is overwritten,
     * possibly with null, each time a script is scheduled.
     */
    protected String mFormWhenDone;
    protected String mActionWhenDone;
    /**
     * Parameters stored with mActionWhenDone. A copy of this map is merged with the completion
     * result, so the stored map itself is not modified.
     */
    protected HashMap<String, Object> mParamsWhenDone;
    /**
     * Directory resolved in setObject from the root-path and dir-path properties. It stays null
     * until setObject runs, and getURLForDisplayUnit looks for local files under it.
     */
    private String mBasePath;
    /**
     * Set when a reload is requested while the view is suspended. didResume consumes it and always
     * resets it.
     */
    protected boolean mReloadsWhenResume;

    public StoreObjectView(Context ctx, Rect rect) {
        super(ctx, rect);
    }

    /**
     * Runs the superclass cleanup first, then gives subclasses a chance to drop sub-view caches
     * through the hook.
     */
    @Override
    public void discardCaches() {
        super.discardCaches();
        this.discardCachesForSubViews();
    }

    public boolean needsBackgroundLoading() {
        return false;
    }

    public void discardCachesForSubViews() {
    }

    /**
     * Does nothing when no script is pending. If a form is set and fails validation, the script is
     * skipped but still cleared. Otherwise the input is the form data with the result laid over
     * it, so result keys win on collision. For example, form {"qty":1} plus result {"qty":2} gives
     * the script qty 2.
     */
    public void performScriptWhenDoneWithResult(HashMap<String, Object> result) {
        if (mScriptWhenDone != null) {
            HashMap<String, Object> formData = null;
            if (mFormWhenDone == null || this.validateFormDataForIdentifier(mFormWhenDone) == true) {
                if (mFormWhenDone != null) {
                    formData = this.getFormDataForIdentifier(mFormWhenDone);
                }

                // Copying the form data keeps putAll from changing the map that
                // getFormDataForIdentifier returned.
                HashMap<String, Object> dict = formData != null ? new HashMap<String, Object>(formData) : new HashMap<String, Object>();
                if (result != null) {
                    dict.putAll(result);
                }

                this.performScript(mScriptWhenDone, dict);
            }

            // Clearing happens outside the validation check, so a form that fails validation drops
            // the pending script rather than leaving it for a retry.
            mScriptWhenDone = null;
            mFormWhenDone = null;
        }
    }

    /**
     * Merges the stored params with the result, with result keys taking precedence. If the merged
     * params target "owner", the action runs on this view; otherwise it is passed up through
     * didFireAction. Either way the pending action is cleared, so it fires at most once.
     */
    public void performActionWhenDoneWithResult(HashMap<String, Object> result) {
        if (mActionWhenDone != null) {
            HashMap<String, Object> dict = new HashMap<>(mParamsWhenDone);
            if (result != null) {
                dict.putAll(result);
            }

            PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
            if (this.isOwnerTargetedForParams(params) == true) {
                this.performAction(mActionWhenDone, params);
            }
            else {
                this.didFireAction(mActionWhenDone, params);
            }

            mActionWhenDone = null;
            mParamsWhenDone = null;
        }
    }

    /**
     * Unlike the when-done path, nothing is cleared here, so the script runs again on every
     * reload. With no form configured, the script receives null form data.
     */
    public void performScriptWhenReload() {
        HashMap<String, Object> formData = null;
        String script, form;

        script = this.valueForProperty("script-when-reload", null);
        if (script != null) {
            form = this.valueForProperty("form-when-reload", null);
            if (form == null || this.validateFormDataForIdentifier(form) == true) {
                if (form != null) {
                    formData = this.getFormDataForIdentifier(form);
                }

                this.performScript(script, formData);
            }
        }
    }

    /**
     * Reads the action and its params afresh from properties on each call. Routing follows the
     * same owner-target rule as the when-done action.
     */
    public void performActionWhenReload() {
        String action;
        HashMap<String, Object> params;
        PapyrusDataActionParams actionParams;

        action = this.valueForProperty("action-when-reload", null);
        if (action != null) {
            params = this.paramsForProperty("params-when-reload");
            actionParams = new PapyrusDataActionParams(params);
            if (this.isOwnerTargetedForParams(actionParams) == true) {
                this.performAction(action, actionParams);
            }
            else {
                this.didFireAction(action, actionParams);
            }
        }
    }

    /**
     * Same flow as the reload script, but driven by the "-when-loaded" properties.
     */
    public void performScriptWhenLoaded() {
        HashMap<String, Object> formData = null;
        String script, form;

        script = this.valueForProperty("script-when-loaded", null);
        if (script != null) {
            form = this.valueForProperty("form-when-loaded", null);
            if (form == null || this.validateFormDataForIdentifier(form) == true) {
                if (form != null) {
                    formData = this.getFormDataForIdentifier(form);
                }

                this.performScript(script, formData);
            }
        }
    }

    /**
     * Same routing as performActionWhenReload, driven by the "-when-loaded" properties.
     */
    public void performActionWhenLoaded() {
        String action;
        HashMap<String, Object> params;
        PapyrusDataActionParams actionParams;

        action = this.valueForProperty("action-when-loaded", null);
        if (action != null) {
            params = this.paramsForProperty("params-when-loaded");
            actionParams = new PapyrusDataActionParams(params);
            if (this.isOwnerTargetedForParams(actionParams) == true) {
                this.performAction(action, actionParams);
            }
            else {
                this.didFireAction(action, actionParams);
            }
        }
    }

    /**
     * Inactive view: only the pending flag is cleared. Active but suspended: the flag is set and
     * the method returns early. Active and running: subviews are hidden and the data reloads at
     * once.
     */
    public void scheduleToReload() {
        if (this.activated() == true) {
            if (this.suspended() == true) {
                // Schedule to reload
                mReloadsWhenResume = true;
                // Returning here keeps the reset at the end of the method from undoing the flag
                // just set.
                return;
            }
            else {
                this.disappearSubviews();
                this.reloadData();
            }
        }
        mReloadsWhenResume = false;
    }

    public boolean needsInquiringPoints() {
        return false;
    }

    /**
     * Relies on the owner being a StoreBaseView; the cast throws ClassCastException otherwise.
     * Every owner-delegating getter below depends on the same rule.
     */
    protected BKScriptContext getScriptContext() {
        return ((StoreBaseView)this.getOwner()).getScriptContext();
    }

    public void showToolbarAnimated(boolean animated) {
    }

    public void hideToolbarAnimated(boolean animated) {
    }

    public boolean isToolbarVisible() {
        return false;
    }

    public void updateCatalogView() {
        ((StoreBaseView)this.getOwner()).updateCatalogView();
    }

    public void setEditing(boolean editing) {
        // NOP
    }

    public boolean isEditing() {
        return false;
    }

    public String getAppID() {
        return ((StoreBaseView)this.getOwner()).getAppID();
    }

    /**
     * Default lookups find nothing. Subclasses that host other views override these, and the list
     * versions return a fresh empty list rather than null.
     */
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        return null;
    }

    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        return null;
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        return null;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        return new ArrayList<PapyrusObjectView>();
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        return new ArrayList<PapyrusObjectView>();
    }

    /**
     * After the superclass stores the object, the base path is worked out from root-path (default
     * "catalog"). A non-empty dir-path is added as a further path component. For example,
     * root-path "cache" with dir-path "images" gives the cache directory joined with "images".
     */
    @Override
    public void setObject(PapyrusObject obj, PapyrusObjectHelper helper) {
        super.setObject(obj, helper);

        String basePath = this.getPathForRootPath(this.valueForProperty("root-path", "catalog"));
        String dirPath = this.valueForProperty("dir-path", null);

        if (dirPath != null && dirPath.length() > 0) {
            mBasePath = BKString.getStringByAppendingPathComponent(basePath, dirPath);
        }
        else {
            mBasePath = basePath;
        }
    }

    public PlaylistStorage getPlaylistStorage() {
        return ((StoreBaseView)this.getOwner()).getPlaylistStorage();
    }

    public WishList getWishList() {
        return ((StoreBaseView)this.getOwner()).getWishList();
    }

    public MainStore getMainStore() {
        return ((StoreBaseView)this.getOwner()).getMainStore();
    }

    public MainTracker getMainTracker() {
        return ((StoreBaseView)this.getOwner()).getMainTracker();
    }

    public MainAnalytics getMainAnalytics() {
        return ((StoreBaseView)this.getOwner()).getMainAnalytics();
    }

    public MainCloud getMainCloud() {
        return ((StoreBaseView)this.getOwner()).getMainCloud();
    }

    /**
     * Qualifies the identifier with the app ID of the owner's catalog before asking MainStore. For
     * example, app ID "app1" with identifier "news" looks up "app1.news". With no catalog or no
     * app ID, the identifier is used unchanged.
     */
    public StoreCatalog getCatalogForIdentifier(String identifier) {
        String catalogIdentifier = identifier;
        StoreBaseView view = (StoreBaseView)this.getOwner();
        String catalogAppID = view.getCatalog() != null ? view.getCatalog().getAppID() : null;
        if (catalogAppID != null) {
            catalogIdentifier = String.format("%s.%s", catalogAppID, identifier);
        }

        return view.getMainStore().getCatalogForIdentifier(catalogIdentifier);
    }

    public StoreCatalog getDefaultCatalog() {
        return ((StoreBaseView)this.getOwner()).getCatalog();
    }

    public ArticleStore getArticleStore() {
        return ((StoreBaseView)this.getOwner()).getArticleStore();
    }

    public StoreFileStorage getFileStorage() {
        return ((StoreBaseView)this.getOwner()).getFileStorage();
    }

    public MyBooksStorage getBooksStorage() {
        return ((StoreBaseView)this.getOwner()).getBooksStorage();
    }

    public RecentBookList getRecentBooks() {
        return ((StoreBaseView)this.getOwner()).getRecentBooks();
    }

    public ReadingHistory getReadingHistory() {
        return ((StoreBaseView)this.getOwner()).getReadingHistory();
    }

    public ReadingNoteList getReadingNotes() {
        return ((StoreBaseView)this.getOwner()).getReadingNotes();
    }

    public BookcaseStorage getBookcaseStorage() {
        return ((StoreBaseView)this.getOwner()).getBookcaseStorage();
    }

    public ReadingSeries getReadingSeries() {
        return ((StoreBaseView)this.getOwner()).getReadingSeries();
    }

    public boolean isProductPurchased(StoreProduct product) {
        return ((StoreBaseView)this.getOwner()).isProductPurchased(product);
    }

    public boolean containsItemInPurchasedProducts(StoreItem item, boolean transientPurchase) {
        return ((StoreBaseView)this.getOwner()).containsItemInPurchasedProducts(item, transientPurchase);
    }

    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean transientPurchase) {
        return ((StoreBaseView)this.getOwner()).containsItemsForProductInPurchasedProducts(product, transientPurchase);
    }

    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        return ((StoreBaseView)this.getOwner()).getPurchasedProductContainsItem(item);
    }

    public UserSettings getUserSettings() {
        return ((StoreBaseView)this.getOwner()).getUserSettings();
    }

    public PackageStorage getPackageStorage() {
        return ((StoreBaseView)this.getOwner()).getPackageStorage();
    }

    public SharedPreferences getUserDefaults() {
        return ((StoreBaseView)this.getOwner()).getUserDefaults();
    }

    public BKScriptRuntime getScriptRuntime() {
        return ((StoreBaseView)this.getOwner()).getScriptRuntime();
    }

    /**
     * By default there is no form data and validation always passes. So when-done, reload and
     * loaded scripts run with only their result or with null unless a subclass overrides these.
     */
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        return null;
    }

    public AppSettings getAppSettings() {
        return ((StoreBaseView)this.getOwner()).getAppSettings();
    }

    public boolean validateFormDataForIdentifier(String identifier) {
        return true;
    }

    public HashMap<String, String> getEnvironment() {
        return null;
    }

    public HashMap<String, String> getTemplateVariables() {
        return null;
    }

    public String getNavibarTitle() {
        return null;
    }

    public void reloadMyBooksView() {
        // NOP
    }

    public void reloadPurchasesView() {

    }

    public void reloadReadingsView() {
        // NOP
    }

    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        return null;
    }

    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        return null;
    }

    /**
     * Identity comparison only: distinct views never compare equal here, even if their content
     * matches.
     */
    public boolean isEqualToObjectView(StoreObjectView objectView) {
        return (this == objectView) ? true : false;
    }

    /**
     * The owner is captured when the call is made, and the work is queued through addOperation
     * rather than run inline.
     */
    public void performScriptForDisplayUnit(String script, DisplayUnit displayUnit, HashMap<String, Object> formData) {
        final StoreBaseView ownerView = (StoreBaseView)this.getOwner();
        this.addOperation(new Runnable() {
            @Override
            public void run() {
                ownerView.performScriptForDisplayUnit(script, displayUnit, formData);
            }
        });
    }

    /**
     * The owner is captured now, and the owner's performScript runs later as a queued operation.
     */
    public void performScript(final String script, final HashMap<String, Object> formData) {
        final StoreBaseView ownerView = (StoreBaseView)this.getOwner();
        this.addOperation(new Runnable() {
            @Override
            public void run() {
                ownerView.performScript(script, formData);
            }
        });
    }

    /**
     * Hides subviews once the superclass has handled deactivation.
     */
    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        this.disappearSubviews();
    }

    public void disappearSubviews() {
    }

    @Override
    protected void didSuspend() {
        super.didSuspend();
        this.suspendSubviews();
    }

    public void suspendSubviews() {
    }

    /**
     * A reload that was held while suspended replaces the normal subview resume: subviews are
     * hidden and the data reloaded. The flag is reset on both paths.
     */
    @Override
    protected void didResume() {
        super.didResume();
        if (mReloadsWhenResume == true) {
            this.disappearSubviews();
            this.reloadData();
        }
        else {
            this.resumeSubviews();
        }
        mReloadsWhenResume = false;
    }

    public void resumeSubviews() {
    }

    public void updateTimeViews() {
    }

    public void updateDateLabels() {
    }

    public void updateExpiryLabels() {
    }

    public void updateMediaViews() {
    }

    public void updateLayout() {
    }

    @Override
    public void scriptCallForName(BKScriptContext callerContext, final String name, final ArrayList<Object> arguments, final JSValue callback) {
        BKScriptContext calleeContext = (this.destroyed() == true) ? null : this.getScriptContext();
        if (calleeContext == null) {
            return;
        }

        final BKScriptContext final_context = calleeContext;
        calleeContext.addOperation(new Runnable() {
            @Override
            public void run() {
                final BKScriptContext context = final_context;
                JSValue value = context.property(name);
                if (value != null) {
                    final BKScriptContext cbContext = callerContext;
                    // Copying the arguments lets the callback function be appended without
                    // changing the caller's list.
                    ArrayList<Object> callArguments = new ArrayList<>(arguments);
                    if (callback != null) {
                        // The callback goes back to the caller's context queue rather than the
                        // callee's, and it is invoked with no arguments.
                        callArguments.add(new JSFunction(context, "function") {
                            // Looked up by name when the script calls it
                            @SuppressWarnings("unused")
                            public void function() {
                                Runnable op = new Runnable() {
                                    @Override
                                    public void run() {
                                        cbContext.callWithArguments(callback, null);
                                    }
                                };
                                cbContext.addOperation(op);
                            }
                        });
                    }
                    context.callWithArguments(value, callArguments);
                }
            }
        });
    }

    @Override
    public Object scriptViewForKey(BKScriptContext context, String key, String defaultValue) {
        // Only the "owner" key is handled here. It exposes the owning StoreBaseView wrapped in a
        // Bridge bound to the requesting context; every other key goes to the superclass.
        if (key.equals("owner") == true) {
            StoreBaseView view = (StoreBaseView)this.getOwner();
            return new StoreBaseView.Bridge(context, view);
        }

        return super.scriptViewForKey(context, key, defaultValue);
    }

    public void didFireAction(String action, PapyrusActionParams params) {
        // params取得
        // target取得
        // targetがOWNERと等しい場合controllerに書き換え
        // objectViewDidFireAction(this, action, params)
        String target = params.valueForProperty("target");
        // The target is rewritten on the same params object that is then forwarded, so the
        // caller's params also end up with "controller".
        if (target != null && target.equals("owner") == true) {
            params.setValueForProperty("target", "controller");
        }

        this.getDelegate().objectViewDidFireAction(this, action, params);
    }

    /**
     * Handles "reload" itself and ignores its params: subviews are hidden, the data reloaded, and
     * the owner's catalog view refreshed, in that order. Every other action goes to the
     * superclass.
     */
    @Override
    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("reload") == true) {
            this.disappearSubviews();
            this.reloadData();
            this.updateCatalogView();
        }
        else {
            super.performAction(action, params);
        }
    }

    /**
     * Only one action can be pending. A later schedule replaces an earlier one, while params with
     * no "action-when-done" leave any pending action in place.
     */
    public void scheduleActionWhenDoneWithParams(PapyrusActionParams params) {
        String action;

        action = params.valueForProperty("action-when-done");
        if (action != null) {
            HashMap<String, Object> actionParams = params.paramsForProperty("params-when-done");
            mActionWhenDone = action;
            mParamsWhenDone = actionParams;
        }
    }

    /**
     * Replaces the pending script and its form together whenever "script-when-done" is present.
     * Otherwise the existing pending script is kept.
     */
    public void scheduleScriptWhenDoneWithParams(PapyrusActionParams params) {
        String script, form;

        script = params.valueForProperty("script-when-done");
        if (script != null) {
            form = params.valueForProperty("form-when-done");
            mScriptWhenDone = script;
            mFormWhenDone = form;
        }
    }

    public void cancelScheduledActionWhenDone() {
        mActionWhenDone = null;
        mParamsWhenDone = null;
    }

    public void cancelScheduledScriptWhenDone() {
        mScriptWhenDone = null;
    }

    protected String getPathForRootPath(String rootPath) {
        String resultPath;

        if (rootPath.startsWith("catalog") == true) {
            Matcher matcher = BKString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))");

            StoreCatalog catalog = this.getDefaultCatalog();
            if (matcher != null && matcher.group(2) != null) {
                String identifier = matcher.group(2);
                if (identifier.length() > 0) {
                    // Unlike getCatalogForIdentifier, this identifier is passed to MainStore
                    // without the app-ID prefix.
                    catalog = this.getMainStore().getCatalogForIdentifier(identifier);
                }
            }

            if (matcher != null && matcher.group(4) != null && matcher.group(4).equals("resource") == true) {
                if (catalog.isEmbeded() == true) {
                    resultPath = catalog.getAssetPath();
                }
                else {
                    resultPath = catalog.getResourcePath();
                }
            }
            else {
                resultPath = catalog.getDataPath();
            }
        }
        else if (rootPath.equals("library") == true) {
            resultPath = BaseKit.getPathForLibraryDirectory();
        }
        else if (rootPath.equals("cache") == true) {
            resultPath = BaseKit.getPathForCacheDirectory();
        }
        else {
            resultPath = BaseKit.getPathForDocumentDirectory();
        }

        return resultPath;
    }

    public String getBasePath() {
        return mBasePath;
    }

    /**
     * A missing key yields 0; otherwise the string is converted with BKString.toTimeInterval.
     */
    protected long getTimeIntervalForDisplayUnit(DisplayUnit displayUnit, String key) {
        long timeInterval;

        String timeString = BKHashMap.getStringForKey(displayUnit.getDataDict(), key);
        if (timeString != null) {
            timeInterval = BKString.toTimeInterval(timeString);
        }
        else {
            timeInterval = 0;
        }
        return timeInterval;
    }

    /**
     * A "filename" entry is looked for first under mBasePath and then through the resource loader.
     * The loader is consulted only when the file is not found under the base path. A resolved path
     * becomes a file URL.
     */
    protected Uri getURLForDisplayUnit(DisplayUnit displayUnit) {
        Uri url;
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();

        String filename = BKHashMap.getStringForKey(displayUnit.getDataDict(), "filename");
        if (filename != null) {
            String filePath = BKString.getStringByAppendingPathComponent(mBasePath, filename);
            if (BKFileManager.fileExistsAtPath(filePath) == false) {
                filePath = resourceLoader.getResourcePathWithName(filename);
            }

            if (filePath != null) {
                return URLUtils.getFileURLWithPath(filePath);
            }
        }

        // Fall back to the "url" entry when no file is found
        String href = BKHashMap.getStringForKey(displayUnit.getDataDict(), "url");
        if (href != null) {
            url = Uri.parse(href);
        }
        else {
            url = null;
        }

        return url;
    }

    /**
     * Names the file after the MD5 hash of the full URL string, keeping the URL's path extension.
     * The same URL always maps to the same name; a URL whose path ends in ".png" gives the hash
     * followed by ".png".
     */
    protected String getFilenameForURL(Uri url) {
        String extension, filename, result;

        extension = URLUtils.getPathExtension(url);
        filename = BKString.md5String(url.toString());
        result = BKString.getStringByAppendingPathExtension(filename, extension);

        return result;
    }

    /**
     * "auto" formats the value as an elapsed duration. Any other format string is used as a date
     * pattern, treating timestamp as milliseconds since the epoch.
     */
    protected String getStringFromTime(long timestamp, String dateFormat) {
        String dateString = null;

        if (dateFormat.equals("auto") == false) {
            DateFormatter dateFormatter = new DateFormatter();
            Date date = new Date(timestamp);
            dateFormatter.setDateFormat(dateFormat);
            dateString = dateFormatter.getStringFromDate(date);
        }
        else {
            dateString = this.getStringFromTime(timestamp);
        }
        return dateString;
    }

    /**
     * Treats the value as a duration in milliseconds. The hour field is left out when it is zero.
     * For example, 3725000 gives 3725 s, so 1 h, 2 min, 5 s and "1:02:05"; 125000 gives "2:05".
     */
    protected String getStringFromTime(long timestamp) {
        long timeInterval;
        int hours, minutes, seconds;
        String dateString;

        timeInterval = timestamp / 1000;

        hours = (int) timeInterval / 3600;
        minutes = (int) (timeInterval / 60) % 60;
        seconds = (int) timeInterval % 60;

        if (hours > 0) {
            dateString = String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        else {
            dateString = String.format("%d:%02d", minutes, seconds);
        }

        return dateString;
    }

    /**
     * The match is exact and case-sensitive, and a missing target counts as not owner-targeted.
     */
    protected boolean isOwnerTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        if (target == null || target.equals("owner") == false) {
            return false;
        }
        return true;
    }
}
