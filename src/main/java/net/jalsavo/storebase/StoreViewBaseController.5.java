package net.jalsavo.storebase;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJob;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * Programmers can subclass {@code StoreViewBaseController} to customize it.
 */
public class StoreViewBaseController extends SubViewController implements MainStore.StoreObserver,
    MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate,
    BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, BKTouchResponder, StoreViewBaseControllerExport {
    protected StoreCatalog mCatalog;
    protected StoreCatalogBaseView mCatalogView;
    protected StorePopupBaseView mPopupView;
    /**
     * The last element is the topmost container, and mCatalogView is the implicit bottom that is
     * never stored here.
     */
    protected ArrayList<StoreContainerView> mContainerStack;
    /**
     * These entries are merged into template variables after SUBVIEW, so they take precedence over
     * it.
     */
    protected HashMap<String, String> mVariablesForSubView;

    /**
     * The identifiers of the memberships required by this view controller. None by default.
     */
    public ArrayList<String> getReqiredMemberships() {
        return null;
    }

    /**
     * Get the {@link MainAnalytics} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public MainAnalytics getMainAnalyticsForStoreView(StoreBaseView v) {
        return getMainAnalytics();
    }

    /**
     * Get the {@link MainCloud} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public MainCloud getMainCloudForStoreView(StoreBaseView v) {
        return getMainCloud();
    }

    /**
     * Get the {@link MainStore} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public MainStore getMainStoreForStoreView(StoreBaseView v) {
        return getMainStore();
    }

    /**
     * Get the {@link MainTracker} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public MainTracker getMainTrackerForStoreView(StoreBaseView v) {
        return getMainTracker();
    }

    /**
     * Get the {@link BKMediaTime} built from the "begin-time" and "end-time" parameters.
     */
    protected BKMediaTime getMediaTimeForParams(PapyrusActionParams params) {
        BKMediaTime time = new BKMediaTime();
        time.setBeginTime(params.timeIntervalForProperty("begin-time"));
        time.setEndTime(params.timeIntervalForProperty("end-time"));
        return time;
    }

    /**
     * Get the {@link PapyrusObjectView} instance by finding the specified identifier in the topmost storeview.
     */
    protected PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        return getTopmostStoreView().getObjectViewForIdentifier(identifier);
    }

    /**
     * Get the {@link PapyrusObjectView} instance specified by the parameters.
     */
    protected PapyrusObjectView getObjectViewForParams(PapyrusActionParams params) {
        String objectIdentifier = params.valueForProperty("object");

        if (objectIdentifier != null) {
            //
            // Find object in the specified subview
            //
            String subviewName = params.valueForProperty("subview");

            // A missing subview or "__CURRENT__" searches this controller. Any other name must
            // belong to a StoreViewBaseController, because of the cast. If no controller exists
            // for that name, the result is null.
            if (subviewName == null || subviewName.equals("__CURRENT__")) {
                return getObjectViewForIdentifier(objectIdentifier);
            } else {
                StoreViewBaseController controller = (StoreViewBaseController)getMainViewController().getControllerForSubView(subviewName);

                if (controller != null) {
                    return controller.getObjectViewForIdentifier(objectIdentifier);
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Get {@link PapyrusObjectView} instances for the specified group name from the topmost storeview.
     */
    protected ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        return getTopmostStoreView().getObjectViewsForGroup(groupName);
    }

    /**
     * Get {@link PapyrusObjectView} instances specified by the parameters.
     */
    protected ArrayList<PapyrusObjectView> getObjectViewsForParams(PapyrusActionParams params) {
        String groupName = params.valueForProperty("group");

        if (groupName != null) {
            //
            // Find object in the specified subview
            //
            String subviewName = params.valueForProperty("subview");

            // This follows the same subview rule as getObjectViewForParams, applied to a group
            // name.
            if (subviewName == null || subviewName.equals("__CURRENT__")) {
                return getObjectViewsForGroup(groupName);
            } else {
                StoreViewBaseController controller = (StoreViewBaseController)getMainViewController().getControllerForSubView(subviewName);

                if (controller != null) {
                    return controller.getObjectViewsForGroup(groupName);
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Get the {@link PapyrusObjectView} instance specified by the "owner" parameter.
     */
    protected PapyrusObjectView getOwnerViewForParams(PapyrusActionParams params) {
        String objectIdentifier = params.valueForProperty("owner");

        if (objectIdentifier != null) {
            //
            // Find object in the specified subview
            //
            String subviewName = params.valueForProperty("subview");

            // This follows the same subview rule as getObjectViewForParams, but reads the
            // identifier from "owner".
            if (subviewName == null || subviewName.equals("__CURRENT__")) {
                return getObjectViewForIdentifier(objectIdentifier);
            } else {
                StoreViewBaseController controller = (StoreViewBaseController)getMainViewController().getControllerForSubView(subviewName);

                if (controller != null) {
                    return controller.getObjectViewForIdentifier(objectIdentifier);
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Get the directory for the rootpath.
     */
    protected String getPathForRootPath(String rootPath, StoreCatalog collection) {
        StoreCatalog catalog;

        if (rootPath.startsWith("catalog")) {
            // The pattern requires an "@" part, while the catalog identifier part is optional. For
            // example, "catalog.Books@resource" gives group 2 "Books" and group 4 "resource", and
            // "catalog@data" leaves group 2 null. When the matcher is null, the collection and its
            // data path are used.
            Matcher matcher = BKString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))");

            //
            // Get the catalog from the identifier. Use the collection if there is no catalog. 
            //
            if (matcher != null && matcher.group(2) != null) {
                String catalogIdentifier = matcher.group(2);

                // An empty identifier, as in "catalog.@resource", falls back to the collection,
                // the same as a missing one. The catalog is dereferenced below without a null
                // check, so it has to resolve to a catalog.
                if (catalogIdentifier.length() > 0) {
                    catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
                } else {
                    catalog = collection;
                }
            } else {
                catalog = collection;
            }

            // Only the exact suffix "resource" selects resource files. Any other suffix, or no
            // match, gives the data path.
            if (matcher != null && matcher.group(4) != null && matcher.group(4).equals("resource")) {
                // Embedded catalogs keep their resources under the asset path instead of the
                // resource path.
                if (catalog.isEmbeded()) {
                    return catalog.getAssetPath();
                } else {
                    return catalog.getResourcePath();
                }
            } else {
                return catalog.getDataPath();
            }
        } else {
            // Any root path other than "library" or "cache", including an unknown name, resolves
            // to the document directory.
            if (rootPath.equals("library")) {
                return BaseKit.getPathForLibraryDirectory();
            } else if (rootPath.equals("cache")) {
                return BaseKit.getPathForCacheDirectory();
            } else {
                return BaseKit.getPathForDocumentDirectory();
            }
        }
    }

    /**
     * Get the {@link PackageStorage} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public PackageStorage getPackageStorageForStoreView(StoreBaseView v) {
        return getPackageStorage();
    }

    /**
     * Get the {@link PlaylistStorage} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public PlaylistStorage getPlaylistStorageForStoreView(StoreBaseView v) {
        return getPlaylistStorage();
    }

    /**
     * Get the {@link ReadingHistory} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public ReadingHistory getReadingHistoryForStoreView(StoreBaseView v) {
        return getReadingHistory();
    }

    /**
     * Get the {@link ReadingNoteList} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public ReadingNoteList getReadingNotesForStoreView(StoreBaseView v) {
        return getReadingNotes();
    }

    /**
     * Get the {@link ReadingSeries} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public ReadingSeries getReadingSeriesForStoreView(StoreBaseView v) {
        return getReadingSeries();
    }

    /**
     * Get the {@link RecentBookList} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public RecentBookList getRecentBooksForStoreView(StoreBaseView v) {
        return getRecentBooks();
    }

    /**
     * Build a local {@link PapyrusReview} from the "text" entry of the form data.
     */
    protected PapyrusReview getReviewFromFormData(HashMap<String, Object> formData) {
        PapyrusReview review = new PapyrusReview();
        review.setText(BKHashMap.getStringForKey(formData, "text"));
        // The updated date is always the moment of creation, and the source is always "local".
        // Only "text" is read from the form data.
        review.setUpdatedDate(new Date());
        review.setSource("local");
        return review;
    }

    /**
     * Get the root {@link BKViewController} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public BKViewController getRootViewControllerForStoreView(StoreBaseView v) {
        return getMainViewController();
    }

    /**
     * Get the {@link BKScriptRuntime} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public BKScriptRuntime getScriptRuntimeForStoreView(StoreBaseView v) {
        return getScriptRuntime();
    }

    /**
     * Get the {@link StoreBaseView} instance by finding the specified identifier in the topmost storeview.
     */
    protected StoreBaseView getStoreViewForIdentifier(String identifier) {
        return getTopmostStoreView().getStoreViewForIdentifier(identifier);
    }

    /**
     * Get the string representation for the specified date in the "yyyy-MM-dd HH:mm:ss" format.
     */
    protected String getStringFromDate(Date date) {
        DateFormatter formatter = new DateFormatter();
        // "HH" gives a 24-hour clock, so no AM or PM marker is needed.
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.getStringFromDate(date);
    }

    /**
     * Get the subcatalog from the parameters.
     */
    protected String getSubcatalogForParams(PapyrusActionParams params, StoreCatalog catalog) {
        String subcatalogId = params.valueForProperty("subcatalog");

        if (subcatalogId != null) {
            return subcatalogId;
        }
        else {
            return null;
        }
    }

    /**
     * Get the dictionary of template variables for the specified {@link StoreBaseView}.
     */
    @Override
    public HashMap<String, String> getTemplateVariablesForStoreView(StoreBaseView v) {
        HashMap<String, String> variables = new HashMap<>();

        //
        // Check the main subview name
        //
        if (getSubView() != null) {
            // User variables are added after SUBVIEW, so an entry named "SUBVIEW" in
            // mVariablesForSubView overrides it.
            variables.put("SUBVIEW", getSubView());
        }

        //
        // Get the variables from the user data
        //
        if (mVariablesForSubView != null) {
            variables.putAll(mVariablesForSubView);
        }

        return variables;
    }

    /**
     * Get the dictionary of template variables for the specified subview name.
     */
    protected HashMap<String, String> getTemplateVariablesForSubView(String subviewName) {
        HashMap<String, String> variables = new HashMap<>();

        // Display units are always looked up in the "MainApp" catalog, whatever catalog this
        // controller shows.
        DisplayUnit displayUnit = getMainStore().getCatalogForIdentifier("MainApp").getDisplayUnitForSubView(subviewName);

        if (displayUnit != null) {
            if (displayUnit.getDataDict() != null) {
                for (String prop : displayUnit.getDataDict().keySet()) {
                    Object val = displayUnit.getDataDict().get(prop);

                    // Non-string values are skipped. Each key is prefixed, so a "title" entry
                    // becomes "subview.title".
                    if (val instanceof String) {
                        variables.put(String.format("subview.%s", prop), (String)val);
                    }
                }
            }
        }

        return variables;
    }

    /**
     * Get the topmost container view if it is a {@link StoreCatalogBaseView}, otherwise the mCatalogView.
     */
    public StoreCatalogBaseView getTopmostCatalogView() {
        StoreContainerView containerView = getTopmostContainerView();

        // A page view on top of the stack yields the root catalog view, even if catalog views are
        // stacked below it.
        if (containerView instanceof StoreCatalogBaseView) {
            return (StoreCatalogBaseView)containerView;
        }
        else {
            return mCatalogView;
        }
    }

    /**
     * Get the topmost {@link StoreContainerView} instance in the container stack. If the container stack is empty, return the mCatalogView.
     */
    public StoreContainerView getTopmostContainerView() {
        // The last element of the stack is the topmost container. An empty stack means the root
        // catalog view is on top. The stack itself must be non-null.
        if (mContainerStack.size() > 0) {
            return (StoreContainerView)BKArrayList.getLastObject(mContainerStack);
        }
        else {
            return mCatalogView;
        }
    }

    /**
     * Get the topmost {@link StoreBaseView} instance in the detail stack of the topmost container view or the topmost container view itself. 
     */
    public StoreBaseView getTopmostContentView() {
        StoreContainerView containerView = getTopmostContainerView();

        if (containerView.getDetailStack().size() > 0) {
            return (StoreBaseView)BKArrayList.getLastObject(containerView.getDetailStack());
        } else {
            return containerView;
        }
    }

    /**
     * Get the topmost {@link StoreBaseView} instance in the detail stack of the topmost container view or the topmost container view itself. 
     */
    @Override
    public StoreBaseView getTopmostContentViewForStoreView(StoreBaseView v) {
        // The classes are tried in order, so a widget match wins over a navibar match. For each
        // class, the catalog view found for v's owner is checked before v itself. The comparison
        // uses exact class equality, so subclasses of these two views never match. If nothing
        // matches, the controller's topmost content view is used.
        for (Object valueClass : BKArrayList.getArrayWithObjects(StoreWidgetView.class,
            SubViewNavibarView.class)) {
            Class valueClass2 = (Class)valueClass;
            //
            // Check for the catalogview that owns the view.
            //
            if (v.getOwner() != null) {
                StoreCatalogBaseView catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(v.getOwner());

                if (catalogView != null && catalogView.getClass().equals(valueClass2)) {
                    return catalogView;
                }
            }

            if (v.getClass().equals(valueClass2)) {
                return v;
            }
        }

        return getTopmostContentView();
    }

    /**
     * Get the topmost {@link StoreBaseView} instance that is in the storeview hierarchy.
     */
    public StoreBaseView getTopmostStoreView() {
        // An open popup always counts as the topmost store view, above any container or detail
        // view, so identifier and group lookups search it first.
        if (mPopupView != null) {
            return mPopupView;
        }
        else {
            return getTopmostContentView();
        }
    }

    /**
     * Get the topmost {@link StoreBaseView} instance that is in the storeview hierarchy.
     */
    @Override
    public StoreBaseView getTopmostStoreViewForStoreView(StoreBaseView v) {
        // This uses the same lookup order as getTopmostContentViewForStoreView. The only
        // difference is the fallback, which also considers an open popup.
        for (Object valueClass : BKArrayList.getArrayWithObjects(StoreWidgetView.class, SubViewNavibarView.class)) {
            Class valueClass2 = (Class)valueClass;
            //
            // Check for the catalogview that owns the view.
            //
            if (v.getOwner() != null) {
                StoreCatalogBaseView catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(v.getOwner());

                if (catalogView != null && catalogView.getClass().equals(valueClass2)) {
                    return catalogView;
                }
            }

            if (v.getClass().equals(valueClass2)) {
                return v;
            }
        }

        return getTopmostStoreView();
    }

    /**
     * Get the audio url from the parameters.
     */
    protected Uri getURLForAudioWithParams(PapyrusActionParams params, boolean checkExistance) {
        Uri url = params.URLForProperty("url");

        // An explicit "url" always wins. After that comes "filename", and "path" is only consulted
        // when no filename is given.
        if (url == null) {
            PapyrusResourceLoader loader = getTopmostStoreView().getResourceLoader();
            String audioFilename = params.valueForProperty("filename");
            if (audioFilename != null) {
                // The Records path has its extension replaced with m4a, so "intro.mp3" is looked
                // up as "intro.m4a" there.
                String audioPath = BKString.getStringByAppendingPathExtension(
                BKString.getStringByDeletingPathExtension(loader.getDataPathWithName(audioFilename, "Records")),
                "m4a");
                //
                // There could be an AAC file created from a recording.
                //
                if (!checkExistance && !BKFileManager.fileExistsAtPath(audioPath)) {
                    //
                    // Get the audio file from the data path 
                    //
                    audioPath = BKString.getStringByAppendingPathComponent(getBasePathForCatalogWithParams(mCatalog, params), audioFilename);

                    if (!BKFileManager.fileExistsAtPath(audioPath)) {
                        //
                        // Find the audio file from the resource path.
                        //
                        audioPath = loader.getResourcePathWithName(audioFilename, "Audios");
                    }
                }
                // The resource lookup may yield null, in which case the method returns null.
                if (audioPath != null) {
                    url = URLUtils.getFileURLWithPath(audioPath);
                }
            } else {
                String path = params.valueForProperty("path");
                if (path != null) {
                    url = URLUtils.getFileURLWithPath(path);
                }
            }
        }

        return url;
    }

    /**
     * Get the url from the parameters.
     */
    protected Uri getURLForParams(PapyrusActionParams params) {
        PapyrusResourceLoader loader = getTopmostStoreView().getResourceLoader();
        String filename = params.valueForProperty("filename");

        // A filename takes precedence over "url". If the resource cannot be found, the method
        // falls through to "url" rather than returning null.
        if (filename != null) {
            String path = loader.getResourcePathWithName(filename);
            if (path != null) {
                return URLUtils.getFileURLWithPath(path);
            }
        }

        Uri uri = params.URLForProperty("url");
        if (uri != null)
            return uri;

        return null;
    }

    /**
     * Get the video url from the parameters.
     */
    protected Uri getURLForVideoWithParams(PapyrusActionParams params, boolean checkExistance)
    {
        Uri url = params.URLForProperty("url");

        if (url == null) {
            PapyrusResourceLoader loader = getTopmostStoreView().getResourceLoader();
            String videoFilename = params.valueForProperty("filename");
            if (videoFilename != null) {
                // Unlike audio, the file name keeps its own extension in the Records directory.
                String videoPath = loader.getDataPathWithName(videoFilename, "Records");
                //
                // There could be a video file created from a recording.
                //
                if (!checkExistance && !BKFileManager.fileExistsAtPath(videoPath)) {
                    //
                    // Get the video file from the data path 
                    //
                    videoPath = BKString.getStringByAppendingPathComponent(getBasePathForCatalogWithParams(mCatalog, params), videoFilename);

                    if (!BKFileManager.fileExistsAtPath(videoPath)) {
                        //
                        // Find the video file from the resource path.
                        //
                        videoPath = loader.getResourcePathWithName(videoFilename, "Videos");
                    }
                }
                if (videoPath != null) {
                    url = URLUtils.getFileURLWithPath(videoPath);
                }
            } else {
                String path = params.valueForProperty("path");
                if (path != null) {
                    url = URLUtils.getFileURLWithPath(path);
                }
            }
        }

        return url;
    }

    /**
     * Get the {@link SharedPreferences} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public SharedPreferences getUserDefaultsForStoreView(StoreBaseView v) {
        return getUserDefaults();
    }

    /**
     * Get the {@link UserSettings} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public UserSettings getUserSettingsForStoreView(StoreBaseView v) {
        return getUserSettings();
    }

    /**
     * Get the {@link WishList} instance for the specified {@link StoreBaseView}.
     */
    @Override
    public WishList getWishListForStoreView(StoreBaseView v) {
        return getWishList();
    }

    @Override
    protected String getXmlName() {
        // Tablets and phones load different layouts. Every other layout choice follows from this
        // name.
        if (BaseKit.isTablet()) {
            return "storeview_controller_tablet";
        }
        else {
            return "storeview_controller_phone";
        }
    }

    /**
     * Get the supported orientations for the view.
     */
    @Override
    public int getSupportedOrientations() {
        ArrayList<String> orientations = getMainViewController().getOrientationForSubView(getSubView());
        // Unrecognized names and a null or empty list leave the mask at zero, which selects the
        // default below. For example, ["portrait", "landscape"] sets both bits, while null on a
        // phone gives all orientations minus landscape.
        int orientationMask = 0;

        if (orientations != null) {
            if (orientations.contains("portrait"))
                orientationMask |= SubViewOrientationMaskPortrait;

            if (orientations.contains("landscape"))
                orientationMask |= SubViewOrientationMaskLandscape;
        }

        if (orientationMask == 0) {
            orientationMask = SubViewOrientationMaskAll;

            if (BaseKit.isPhone()) {
                orientationMask &= ~SubViewOrientationMaskLandscape;
            }
        }

        return orientationMask;
    }

    /**
     * Handle the back pressed event for a subview.
     */
    @Override
    protected boolean handleBackPressed(){
        // Order matters here. The topmost view may consume the press itself. Next an open popup is
        // closed, then the detail stack, then a pushed container. Only at the root catalog view
        // with no details does the press reach the superclass.
        if (getTopmostStoreView().handleBackPressed()) {
            return true;
        }

        if (mPopupView != null) {
            dismissPopupView();
            return true;
        }

        StoreContainerView containerView = getTopmostContainerView();

        if (containerView.getDetailStack().size() > 0) {
            // With more than one detail view, only the top one is popped. With exactly one, the
            // detail view is dismissed.
            if (containerView.getDetailStack().size() > 1) {
                popDetailView();
                return true;
            } else {
                dismissDetailView();
                return true;
            }
        } else if (containerView != mCatalogView) {
            if (containerView instanceof StoreCatalogBaseView) {
                dismissCatalogView();
                return true;
            } else if (containerView instanceof StorePageBaseView) {
                dismissPageView();
                return true;
            } else {
                // Containers that are neither catalog nor page views still consume the press, so
                // back never leaves the subview while such a container is on the stack.
                return true;
            }
        }

        return super.handleBackPressed();
    }

    /**
     * Refresh the date labels, media views and time views.
     */
    protected void handleDateTimer() {
        // The media and time views are refreshed on the same timer as the date labels. Expiry
        // labels have their own timer.
        updateDateLabels();
        updateMediaViews();
        updateTimeViews();
    }

    /**
     * Refresh the expiry labels.
     */
    protected void handleExpiryTimer() {
        updateExpiryLabels();
    }

    /**
     * Handle the job.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean handleJob(BKJob job) {
        if (job.getName().equals("StoreView:PerformAction")) {
            HashMap dict = (HashMap)job.getContext();
            String subviewName = BKHashMap.getStringForKey(dict, "subview");
            final String action = BKHashMap.getStringForKey(dict, "action");
            final PapyrusActionParams params = (PapyrusActionParams)dict.get("params");

            // The job carries a subview name, which must be non-null. A false return leaves the
            // job unfinished so a controller for another subview can handle it.
            if (subviewName.equals(getSubView())) {
                didFireAction(action, null, params);
                job.finish();
                return true;
            }

            return false;
        } else if (job.getName().equals("StoreView:PerformScript")) {
            HashMap dict = (HashMap)job.getContext();
            String subviewName = BKHashMap.getStringForKey(dict, "subview");
            final String script = BKHashMap.getStringForKey(dict, "script");
            final HashMap formData = BKHashMap.getDictionaryForKey(dict, "formData");

            if (subviewName.equals(getSubView())) {
                //
                // Execute the script
                //
                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        mCatalogView.performScript(script, formData);
                    }
                });
                job.finish();
                return true;
            }

            return false;
        }

        return super.handleJob(job);
    }

    /**
     * Handle the touch event. It is required to implement the interface {@link BKTouchResponder}.
     */
    @Override
    public void handleTouchEvent(MotionEvent event)
    {
        // Masking strips the pointer index bits so multi-touch events still compare equal to
        // ACTION_UP. Only the end of a touch is handled.
        int phase = event.getAction() & MotionEvent.ACTION_MASK;

        if (phase == MotionEvent.ACTION_UP) {
            touchesEnded(event);
        }
    }

    /**
     * Check whether the catalog has categories specified by the tag and the parameters. 
     */
    protected boolean hasCategoriesForCatalogWithParams(ArrayList<String> categoryIds, StoreCatalog catalog, PapyrusActionParams params) {
        // The parameters are checked in a fixed precedence: display-unit, collection, showcase,
        // panes, banner. The first one present decides the result and the rest are ignored. With
        // none present the result is false.
        String displayUnitIdentifier = params.valueForProperty("display-unit");

        if (displayUnitIdentifier != null) {
            return catalog.hasCategoriesForIdentifier(categoryIds, displayUnitIdentifier);
        }

        String itemTag = params.valueForProperty("collection");

        if (itemTag != null) {
            // An optional "category" narrows the check to that category within the named
            // collection. The same rule applies to showcase, panes and banner below.
            String categoryId = params.valueForProperty("category");

            if (categoryId != null) {
                return catalog.hasCategoriesInCollectionOfNameForCategory(categoryIds, itemTag, categoryId);     
            }
            else {
                return catalog.hasCategoriesInCollectionOfName(categoryIds, itemTag);
            }
        }

        itemTag = params.valueForProperty("showcase");
        if (itemTag != null)
        {
            String categoryId = params.valueForProperty("category");

            if (categoryId != null) {
                return catalog.hasCategoriesInShowcaseOfNameForCategory(categoryIds, itemTag, categoryId);       
            }
            else {
                return catalog.hasCategoriesInShowcaseOfName(categoryIds, itemTag);
            }
        }

        itemTag = params.valueForProperty("panes");
        if (itemTag != null)
        {
            String categoryId = params.valueForProperty("category");

            if (categoryId != null) {
                return catalog.hasCategoriesInPanesOfNameForCategory(categoryIds, itemTag, categoryId); 
            }
            else {
                return catalog.hasCategoriesInPanesOfName(categoryIds, itemTag);
            }
        }

        itemTag = params.valueForProperty("banner");
        if (itemTag != null)
        {
            String categoryId = params.valueForProperty("category");

            if (categoryId != null) {
                return catalog.hasCategoriesInBannerOfNameForCategory(categoryIds, itemTag, categoryId); 
            }
            else {
                return catalog.hasCategoriesInBannerOfName(categoryIds, itemTag);
            }
        }

        return false;
    }

    /**
     * Check whether the specified catalog has the display unit specified by the parameters. 
     */
    protected boolean hasDisplayUnitForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String displayUnitIdentifier = params.valueForProperty("display-unit");

        if (displayUnitIdentifier != null) {
            return catalog.hasDisplayUnitForIdentifier(displayUnitIdentifier);
        }

        return false;
    }
}
