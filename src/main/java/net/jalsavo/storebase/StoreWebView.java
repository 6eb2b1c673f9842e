/*
 * Hosts a store page in a web view whose catalog, display unit and toolbar settings come from the
 * object's properties. When a display unit is set, local file URLs are read through a templating
 * resource loader that is given the unit's data. The toolbar is queried and shown or hidden by
 * reflection, on the alternate owner named by a property or else on this view. After each change
 * the inner web view's frame is resized to leave room for the toolbar or to fill the bounds.
 * setObject sets the catalog and toolbar settings, and each page load resets the scroll tracking.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.URLUtil;

import java.lang.reflect.Method;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusTemplateResourceLoader;
import net.jalsavo.papyrus.PapyrusWebView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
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
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;

public class StoreWebView extends PapyrusWebView
{
    /**
     * Resolved in didActivate; when non-null, toolbar queries and changes go to it instead of to
     * this view.
     */
    protected StoreObjectView mAlternateToolbarOwner;
    /**
     * Set in setObject and read by getDisplayUnitForIdentifier, so it must be assigned before any
     * display unit is looked up.
     */
    private   StoreCatalog    mCatalog;
    /**
     * When non-null, file URLs are loaded through the templating loader and not by the superclass.
     */
    private   DisplayUnit     mDisplayUnit;

    protected BKGeometry.BKGravity mToolbarPosition;
    private   float                mToolbarHeight;
    private   boolean              mAnimatesToolbar;
    /**
     * In milliseconds; only assigned when animates-toolbar is true.
     */
    protected long                 mToolbarAnimateDuration;
    private   boolean              mAutoHidesToolbar;
    /**
     * True after an upward scroll or a load start, false after a downward one; hiding needs it
     * true and showing needs it false, so each change of direction toggles the toolbar at most
     * once.
     */
    protected boolean              mScrollsToForward;
    /**
     * Offset at the last counted scroll move, not at every scroll event, so small moves add up
     * until they pass the threshold.
     */
    protected float                mLastScrollOffsetY;

    /**
     * On this view the toolbar always reports hidden and the show and hide calls do nothing; the
     * reflective helpers below reach these public methods when the owner is this view.
     */
    public boolean isToolbarVisible()
    {
        return false;
    }

    public void showToolbarAnimated(boolean animated)
    {
    }

    public void hideToolbarAnimated(boolean animated)
    {
    }

    /**
     * Looks up a public no-argument isToolbarVisible on the object's runtime class and invokes it;
     * any exception, including a missing method or a null object, gives false.
     */
    private boolean isToolbarVisible(Object object)
    {
        try
        {
            final Class<?> clazz = object.getClass();
            Method method = clazz.getMethod("isToolbarVisible");
            if (method != null)
                return (boolean) method.invoke(object);
            else
                return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Reflective call of a public showToolbarAnimated(boolean); every failure is swallowed and
     * nothing happens.
     */
    private void showToolbarAnimated(Object object, boolean animated)
    {
        try
        {
            final Class<?> clazz = object.getClass();
            Method method = clazz.getMethod("showToolbarAnimated", boolean.class);
            if (method != null)
                method.invoke(object, animated);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reflective call of a public hideToolbarAnimated(boolean); every failure is swallowed and
     * nothing happens.
     */
    private void hideToolbarAnimated(Object object, boolean animated)
    {
        try
        {
            final Class<?> clazz = object.getClass();
            Method method = clazz.getMethod("hideToolbarAnimated", boolean.class);
            if (method != null)
                method.invoke(object, animated);
        }
        catch (Exception e)
        {
        }
    }

    public StoreWebView(Context context, Rect frame)
    {
        super(context, frame);
    }

    @Override
    protected void didActivate()
    {
        super.didActivate();
        // Stays null when no owner is named or it is not a StoreObjectView; the toolbar code then
        // falls back to this view.
        mAlternateToolbarOwner = getAlternateToolbarOwner();
    }

    /**
     * Gives the inner web view the full bounds, animated only when the caller asks and
     * animates-toolbar is on; the bounds are read now, before the animation runs.
     */
    protected void didHideToolbarAnimated(boolean animated)
    {
        final float width  = getBounds().width;
        final float height = getBounds().height;

        if (animated && mAnimatesToolbar)
        {
            BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable()
            {
                @Override
                public void run()
                {
                    mWebView.setFrame(new Rect(0, 0, width, height));
                }
            });
        }
        else
        {
            mWebView.setFrame(new Rect(0, 0, width, height));
        }
    }

    @Override
    protected void didResume()
    {
        super.didResume();
        // Syncs the frame with the owner's current toolbar state, and sets the direction flag so
        // the next opposite scroll can toggle it.
        if (isToolbarVisible(mAlternateToolbarOwner != null ? mAlternateToolbarOwner : this))
        {
            didShowToolbarAnimated(true);
            mScrollsToForward = true;
        }
        else
        {
            didHideToolbarAnimated(true);
            mScrollsToForward = false;
        }
    }

    /**
     * Shrinks the web view by the toolbar height and moves it down only for a top toolbar; with
     * bounds 400 high and a toolbar 50 high, a top toolbar gives y 50 and height 350, and a bottom
     * one gives y 0 and height 350.
     */
    protected void didShowToolbarAnimated(boolean animated)
    {
        final float offsetY = BKGeometry.BKGravity.isTop(mToolbarPosition) ? mToolbarHeight : 0;
        final float width  = getBounds().width;
        final float height = getBounds().height - mToolbarHeight;

        if (animated && mAnimatesToolbar)
        {
            BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable()
            {
                @Override
                public void run()
                {
                    mWebView.setFrame(new Rect(0, offsetY, width, height));
                }
            });
        }
        else
        {
            mWebView.setFrame(new Rect(0, offsetY, width, height));
        }
    }

    protected StoreObjectView getAlternateToolbarOwner()
    {
        String identifier = valueForProperty("alternate-toolbar-owner", null);
        if (identifier != null)
        {
            // The delegate resolves the identifier; a result of any other view type is treated as
            // no owner.
            final PapyrusObjectView objectView = getDelegate().objectViewGetObjectViewForIdentifier(this, identifier);
            if (objectView instanceof StoreObjectView)
                return (StoreObjectView) objectView;
        }
        return null;
    }

    public String getAppID()
    {
        // Like the accessors below, this casts the owner to StoreBaseView, so it throws
        // ClassCastException if the owner is some other type.
        return ((StoreBaseView) getOwner()).getAppID();
    }

    public AppSettings getAppSettings()
    {
        return ((StoreBaseView) getOwner()).getAppSettings();
    }

    public ArticleStore getArticleStore()
    {
        return ((StoreBaseView) getOwner()).getArticleStore();
    }

    public BookcaseStorage getBookcaseStorage()
    {
        return ((StoreBaseView) getOwner()).getBookcaseStorage();
    }

    public MyBooksStorage getBooksStorage()
    {
        return ((StoreBaseView) getOwner()).getBooksStorage();
    }

    protected StoreCatalog getCatalogForIdentifier(String identifier)
    {
        // Goes through the owner's main store, while getDefaultCatalog asks the owner directly.
        return ((StoreBaseView) getOwner()).getMainStore().getCatalogForIdentifier(identifier);
    }

    protected StoreCatalog getDefaultCatalog()
    {
        return ((StoreBaseView) getOwner()).getCatalog();
    }

    protected DisplayUnit getDisplayUnitForIdentifier(String identifier)
    {
        DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(identifier);
        // An identifier not in the catalog still gets a unit: a synthesized web unit whose data
        // carries the id and marks it as having its own sbml.
        if (displayUnit == null)
        {
            HashMap<String, Object> data = new HashMap<>();
            data.put("id", identifier);
            data.put("has-own-sbml", "yes");
            displayUnit = new DisplayUnit(identifier, "web", "__UNKNOWN__", data);
        }
        return displayUnit;
    }

    public StoreFileStorage getFileStorage()
    {
        return ((StoreBaseView) getOwner()).getFileStorage();
    }

    public MainAnalytics getMainAnalytics()
    {
        return ((StoreBaseView) getOwner()).getMainAnalytics();
    }

    public MainCloud getMainCloud()
    {
        return ((StoreBaseView) getOwner()).getMainCloud();
    }

    public MainStore getMainStore()
    {
        return ((StoreBaseView) getOwner()).getMainStore();
    }

    public MainTracker getMainTracker()
    {
        return ((StoreBaseView) getOwner()).getMainTracker();
    }

    public PackageStorage getPackageStorage()
    {
        return ((StoreBaseView) getOwner()).getPackageStorage();
    }

    public PlaylistStorage getPlaylistStorage()
    {
        return ((StoreBaseView) getOwner()).getPlaylistStorage();
    }

    public ReadingHistory getReadingHistory()
    {
        return ((StoreBaseView) getOwner()).getReadingHistory();
    }

    public ReadingNoteList getReadingNotes()
    {
        return ((StoreBaseView) getOwner()).getReadingNotes();
    }

    public ReadingSeries getReadingSeries()
    {
        return ((StoreBaseView) getOwner()).getReadingSeries();
    }

    public RecentBookList getRecentBooks()
    {
        return ((StoreBaseView) getOwner()).getRecentBooks();
    }

    @Override
    public PapyrusResourceLoader getResourceLoader()
    {
        PapyrusResourceLoader resourceLoader = super.getResourceLoader();
        if (mDisplayUnit != null)
        {
            // Wraps the base loader and passes the display unit's data dictionary as its
            // variables.
            resourceLoader = new PapyrusTemplateResourceLoader(resourceLoader, null, BKHashMap.toVariables(mDisplayUnit.getDataDict()));
        }
        return resourceLoader;
    }

    public BKScriptRuntime getScriptRuntime()
    {
        return ((StoreBaseView) getOwner()).getScriptRuntime();
    }

    public SharedPreferences getUserDefaults()
    {
        return ((StoreBaseView) getOwner()).getUserDefaults();
    }

    public UserSettings getUserSettings()
    {
        return ((StoreBaseView) getOwner()).getUserSettings();
    }

    public WishList getWishList()
    {
        return ((StoreBaseView) getOwner()).getWishList();
    }

    @Override
    public void loadWebViewForURL(Uri url)
    {
        // A file URL is read through getResourceLoader and loaded as data with its directory as
        // base URL, so relative references resolve; when the read returns null nothing is loaded.
        if (URLUtil.isFileUrl(url.toString()) && mDisplayUnit != null)
        {
            String baseURL = BKString.getStringByDeletingLastPathComponent(url.getPath());
            String html    = getResourceLoader().getStringWithContentsOfFile(url.getPath());
            if (html != null)
                mWebView.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", null);
        }
        else
        {
            super.loadWebViewForURL(url);
        }
    }

    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView)
    {
        if (mAutoHidesToolbar)
        {
            float offsetY = scrollView.getScrollY();
            // Ignores offsets at or above the top, moves of 10 dp or less since the last counted
            // offset, and Float.MAX_VALUE; with last 100 px and 10 dp equal to 20 px, an offset of
            // 120 is skipped but 121 counts.
            if (offsetY > 0 &&
                Math.abs(mLastScrollOffsetY - offsetY) > DisplayUtils.DP2PX(10) &&
                offsetY < Float.MAX_VALUE)
            {
                PapyrusObjectView owner = mAlternateToolbarOwner != null ? mAlternateToolbarOwner : this;
                // Offset grew, so the content moved up: hide once while the toolbar is visible.
                if (mLastScrollOffsetY < offsetY)
                {
                    if (mScrollsToForward && isToolbarVisible(owner))
                    {
                        hideToolbarAnimated(owner, true);
                        didHideToolbarAnimated(true);
                    }
                    mScrollsToForward = false;
                }
                else if (mLastScrollOffsetY > offsetY)
                {
                    // Offset shrank: show once while the toolbar is hidden.
                    if (!mScrollsToForward && !isToolbarVisible(owner))
                    {
                        showToolbarAnimated(owner, true);
                        didShowToolbarAnimated(true);
                    }
                    mScrollsToForward = true;
                }
                mLastScrollOffsetY = offsetY;
            }
        }
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        // Super runs first so the property reads below see the new object.
        super.setObject(object, helper);

        String catalogIdentifier = valueForProperty("catalog", null);
        String displayUnitIdentifier = valueForProperty("display-unit", null);

        // Starts from the owner's catalog and replaces it only when a catalog property names
        // another one.
        mCatalog = getDefaultCatalog();

        if (catalogIdentifier != null)
            mCatalog = getCatalogForIdentifier(catalogIdentifier);

        // Must follow the catalog choice because the lookup reads mCatalog; without the property
        // the previous display unit is kept.
        if (displayUnitIdentifier != null)
            mDisplayUnit = getDisplayUnitForIdentifier(displayUnitIdentifier);

        mToolbarHeight        = helper.resolveLengthForProperty("toolbar-height");
        mToolbarPosition      = gravityForProperty("toolbar-position", BKGeometry.BKGravity.Bottom);
        mAutoHidesToolbar     = boolValueForProperty("auto-hides-toolbar", false);
        mAnimatesToolbar      = boolValueForProperty("animates-toolbar", true);

        if (mAnimatesToolbar)
            mToolbarAnimateDuration = (long) (floatValueForProperty("toolbar-animate-duration", 0.3f) * 1000);
    }

    @Override
    public void webViewDidStartLoad(BKWebView webView)
    {
        super.webViewDidStartLoad(webView);
        // Each load starts with the toolbar visible and the frame set at once, unanimated, and
        // resets tracking so the first downward scroll can hide it.
        PapyrusObjectView owner = mAlternateToolbarOwner != null ? mAlternateToolbarOwner : this;
        if (!isToolbarVisible(owner))
            showToolbarAnimated(owner, true);
        didShowToolbarAnimated(false);
        mLastScrollOffsetY  = 0;
        mScrollsToForward = true;
    }
}
