package net.jalsavo.storebase;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTimeProfile;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.FontUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import org.liquidplayer.javascript.JSValue;

public class StoreBaseView extends BKView
							implements	PapyrusSbmlView.Delegate,
										PanesObjectView.DataSource, PanesObjectView.Delegate,
										BannerObjectView.DataSource, BannerObjectView.Delegate,
										ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
										CardObjectView.DataSource, CardObjectView.Delegate,
										CellObjectView.DataSource, CellObjectView.Delegate,
										WidgetObjectView.DataSource,
										StoreBaseViewExport {

    // MARK: - Fields
    protected StoreBaseView.Delegate mDelegate;

    private DisplayUnit mDisplayUnit;
    private StoreCatalog mCatalog;
    protected ArrayList<PapyrusObject> mObjectCache;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mProductsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mItemsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mFilesDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mMembershipsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mPointsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mCatalogsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mURLsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mTimesDict;
    protected HashMap<String, ArrayList<PapyrusLabel>> mInfosDict;
    protected ArrayList<PapyrusLabel> mDateLabels;
    protected HashMap<PapyrusLabel,HashMap<String, Object>> mTimersDict;
    protected HashMap<PapyrusLabel,Date> mDatesDict;
    private String mLayout;
    protected BKScriptContext mScriptContext;
    protected View mDefaultCoverView;
    protected BKLabel mStatsLabel;
    protected BKTimeProfile mStatsProfile;
    protected BKGeometry.BKGravity mStatsGravity;
    protected boolean mInvertsStats;
    protected boolean mExtendingDisplayUnit;
    protected boolean mDisappeared;
    protected boolean mNeedsInquiringPoints;
    protected boolean mCancelExtending;
    
    private ArrayList<StoreObjectView> mStoreViews;		// Keep strong references of StoreObjectViews
    private ArrayList<PanesObjectView> mPanesViews;
    private ArrayList<ShowcaseObjectView> mShowcaseViews;
    protected ArrayList<PapyrusButton> mActionButtons;

    protected ArrayList<PapyrusObjectView> mDownloadingItemViews;
    protected ArrayList<PapyrusObjectView> mDownloadingFileViews;
    protected Timer mDownloadingTimer;

    // MARK: - Initializers
    @Override
	protected void initAttributes() {
        super.initAttributes();

        mProductsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
        mItemsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
        mFilesDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
        mMembershipsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
        mPointsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
        mCatalogsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
        mURLsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
        mTimesDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
        mInfosDict = new HashMap<String, ArrayList<PapyrusLabel>>();
        mDateLabels = new ArrayList<PapyrusLabel>();
        mDatesDict = new HashMap<PapyrusLabel, Date>();
        mTimersDict = new HashMap<PapyrusLabel,HashMap<String, Object>>();

        mStoreViews = new ArrayList<StoreObjectView>();
        mPanesViews = new ArrayList<PanesObjectView>();
        mShowcaseViews = new ArrayList<ShowcaseObjectView>();
        mActionButtons = new ArrayList<PapyrusButton>();

        // The stats profile, gravity and inversion flag are set up only when profiling is on.
        // Otherwise they stay at their defaults.
        if (BaseKit.usesProfile()) {
            mStatsProfile = new BKTimeProfile();
            mStatsGravity = BKGeometry.BKGravity.TopLeft;
            mInvertsStats = false;
        }
    }
    
    @Override
    protected void initSubviews() {
        super.initSubviews();

        if (BaseKit.usesProfile()) {
            mStatsLabel = new BKLabel(getContext(), getBounds());
            mStatsLabel.setFont(FontUtils.getSystemFontWithSize(6.0f));
            mStatsLabel.setBackgroundColor(Color.argb(128, 255, 255, 255));
            mStatsLabel.setTextColor(Color.argb(255, 0, 0, 0));
            mStatsLabel.setContentEdgeInsets(
                    new Side(
                    	DisplayUtils.DP2PX(3.0f), DisplayUtils.DP2PX(3.0f), DisplayUtils.DP2PX(1.0f), DisplayUtils.DP2PX(3.0f)
                    ));

            // The inverted style replaces the half-transparent white background and black text set
            // just above. mInvertsStats is assigned in initAttributes.
            if (mInvertsStats) {
                mStatsLabel.setBackgroundColor(Color.argb(255, 0, 0, 0));
                mStatsLabel.setTextColor(Color.argb(255, 255, 255, 255));
            }

            addView(mStatsLabel);
        }
    }

    // MARK: - Accessors (Read-Only)
    public boolean isDisappeared() {
        return mDisappeared;
    }

    protected boolean isDownloadingItem(StoreItem storeItem) {
        // The store item is matched to the books storage by identifier.
        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(storeItem.getIdentifier());
        if (getBooksStorage().isDownloadingItem(booksItem)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isExtending() {
        return mExtendingDisplayUnit;
    }

    public boolean isLandscape() {
        // Without a delegate, the view is reported as portrait.
        if (mDelegate != null) {
            return mDelegate.storeViewIsLandscape(this);
        } else {
            return false;
        }
    }

    protected boolean isPlayingBGM() {
        boolean isPlaying = false;

        if (mDelegate != null) {
            isPlaying = mDelegate.isPlayingBGMForStoreView(this);
        }

        return isPlaying;
    }

    protected boolean isPlayingURLForMedia(Uri url, String media) {
        boolean isPlaying = false;

        if (getDelegate() != null) {
            isPlaying = getDelegate().storeViewIsPlayingURLForMedia(url, media);
        }

        return isPlaying;
    }

    public boolean isProductPurchased(StoreProduct product) {
        boolean isPurchased;

        if (mDelegate != null) {
            isPurchased = mDelegate.storeViewIsProductPurchased(this, product);
        } else {
            // Without a delegate, the answer falls back to the main store.
            isPurchased = getMainStore().isProductPurchased(product);
        }
        return isPurchased;
    }

    protected boolean isRecordingURLForMedia(Uri url, String media) {
        boolean isRecording = false;

        if (getDelegate() != null) {
            isRecording = getDelegate().storeViewIsRecordingURLForMedia(url, media);
        }

        return isRecording;
    }

    // MARK: - Methods (Layout)
    protected void layoutStatsLabel() {
        // mStatsLabel exists only when profiling is enabled, so this must not be called otherwise.
        float x = 0, y = 0, w, h;
        
        if (BKGeometry.BKGravity.isRight(mStatsGravity)) {
            x = getBounds().width - mStatsLabel.getBounds().width;
        }
        if (BKGeometry.BKGravity.isBottom(mStatsGravity)) {
            y = getBounds().height - mStatsLabel.getBounds().height;
        }
        w = mStatsLabel.getBounds().width;
        h = mStatsLabel.getBounds().height;

        // Centering is checked after the right and bottom checks, so it overrides them. With a
        // bounds width of 320 and a label width of 100, right gravity gives x = 220 and center
        // gravity gives x = 110.
        if (BKGeometry.BKGravity.isHorzCenter(mStatsGravity)) {
            x = (getBounds().width - mStatsLabel.getBounds().width) / 2.0f;
        }
        if (BKGeometry.BKGravity.isVertCenter(mStatsGravity)) {
            y = (getBounds().height - mStatsLabel.getBounds().height) / 2.0f;
        }
        
        mStatsLabel.setFrame(
        	new Rect(x, y, w, h)
        );
        mStatsLabel.setHidden(false);
        bringChildToFront(mStatsLabel);
    }

    // MARK: - Methods
    public ArrayList<PapyrusObject> leaseObjects() {
    	// A new empty list is returned on every call.
    	return new ArrayList<PapyrusObject>();
    }

    // MARK: - Methods (Scripting)
    protected BKScriptContext loadScriptContentsOfFile(String filePath) {
        String script = getResourceLoader().getStringWithContentsOfFile(filePath);
        if (script != null) {
            String basePath = BKString.getStringByDeletingLastPathComponent(filePath);
            // The context is rooted at the script file's directory. It is configured before the
            // script is evaluated, so the configuration is in place when the script's top-level
            // code runs. Returns null when the file cannot be read.
            BKScriptContext context = getScriptRuntime().createContext(basePath);
            configureScriptContext(context);
            context.evaluateScript(script);

            return context;
        } else {
            return null;
        }
    }

    /**
     * The base view has no script context. Subclasses that need one return it here.
     */
    protected BKScriptContext loadScriptContext() {
        return null;
    }

    public boolean needsBackgroundLoading() {
        return false;
    }

    public boolean needsInquiringPoints() {
        // The view's own flag is checked first. Otherwise the result is true if any registered
        // store view needs inquiring.
        if (mNeedsInquiringPoints) {
            return true;
        } else {
            for (StoreObjectView storeView : this.mStoreViews) {
                if (storeView.needsInquiringPoints()) {
                    return true;
                }
            }

            return false;
        }
    }

    // MARK: - Methods (PanesObjectView.Delegate)
    @Override
    public void panesViewDidAppearPaneAtIndex(PanesObjectView panesView, int index) {
        // The pane view may not exist yet. In that case only the delegate is notified.
        PanesPaneView paneView = panesView.getViewForPaneAtIndex(index);
        if (paneView != null) {
            paneView.didAppearForOwner();
        }

        if (mDelegate != null) {
            mDelegate.storeViewDidAppearPaneAtIndexForPanesView(this, index, panesView);
        }
    }

    // MARK: - Methods (PanesObjectView.DataSource)
    @Override
    public PanesHeaderView panesViewGetHeaderViewForDisplayUnit(final PanesObjectView panesView, final DisplayUnit displayUnit) {
        final PanesHeaderView headerView = new PanesHeaderView(getContext(), panesView.getBounds());
        Size headerSize = panesView.getBounds().size();

        // A positive header width or height overrides the panes bounds. For example, panes of
        // 320x480 with a header height of 44 give a 320x44 header.
        if (panesView.getHeaderWidth() > 0) {
            headerSize.width = panesView.getHeaderWidth();
        }
        if (panesView.getHeaderHeight() > 0) {
            headerSize.height = panesView.getHeaderHeight();
        }

        headerView.setDelegate(mDelegate);
        headerView.setOwner(panesView);
        headerView.setLayout(mLayout);
        headerView.setFrame(new Rect(headerSize));

        // The header is returned right away. When the display unit still needs extending, its
        // content arrives later in the callback. didAppear runs there only if the header has been
        // attached to a parent by then.
        if (displayUnit != null && !displayUnit.isExtended()) {
            headerView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object arg) {
                    headerView.setDisplayUnit(displayUnit, panesView.getCatalog());

                    if (headerView.getParent() != null) {
                        headerView.didAppear();
                    }
                    // sizeToFit runs only when neither dimension was set. If either one is set,
                    // the frame computed above is kept.
                    if (panesView.getHeaderWidth() == 0 && panesView.getHeaderHeight() == 0) {
                        headerView.sizeToFit();
                    }
                }
            });
        } else {
            headerView.setDisplayUnit(displayUnit, panesView.getCatalog());
            if (panesView.getHeaderWidth() == 0 && panesView.getHeaderHeight() == 0) {
                headerView.sizeToFit();
            }
        }

        return headerView;
    }

    @Override
    public PanesNavibarViewCell panesViewGetNavibarCellForDisplayUnit(final PanesObjectView panesView, final DisplayUnit displayUnit, int index) {
        final PanesNavibarViewCell cellView = new PanesNavibarViewCell(getContext(), new Rect(panesView.getNavibarCellSize()));
        cellView.setDelegate(mDelegate);
        cellView.setOwner(panesView);
        cellView.setLayout(mLayout);
        cellView.setIndex(index);

        if (displayUnit != null && !displayUnit.isExtended()) {
            cellView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object arg) {
                    cellView.setDisplayUnit(displayUnit, panesView.getCatalog());

                    if (cellView.getParent() != null) {
                        cellView.didAppear();
                    }
                }
            });
        } else {
            cellView.setDisplayUnit(displayUnit, panesView.getCatalog());
        }

        return cellView;
    }

    @Override
    public PanesPaneView panesViewGetPaneViewForDisplayUnit(final PanesObjectView panesView, final DisplayUnit displayUnit, int index) {
        final PanesPaneView paneView = new PanesPaneView(getContext(), new Rect(panesView.getPaneSize()));
        paneView.setDelegate(mDelegate);
        paneView.setOwner(panesView);
        paneView.setLayout(mLayout);
        paneView.setIndex(index);

        if (displayUnit != null && !displayUnit.isExtended()) {
            paneView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object arg) {
                    paneView.setDisplayUnit(displayUnit, panesView.getCatalog());

                    if (paneView.getParent() != null) {
                        paneView.didAppear();
                    }
                }
            });
        } else {
            paneView.setDisplayUnit(displayUnit, panesView.getCatalog());
        }

        return paneView;
    }

    @Override
    public PanesToolbarView panesViewGetToolbarViewForDisplayUnit(final PanesObjectView panesView, final DisplayUnit displayUnit) {
        final PanesToolbarView toolbarView = new PanesToolbarView(getContext(), panesView.getBounds());
        Size frameSize = panesView.getBounds().size();

        if (panesView.getToolbarHeight() > 0) {
            frameSize.height = panesView.getToolbarHeight();
        }

        toolbarView.setDelegate(mDelegate);
        toolbarView.setOwner(panesView);
        toolbarView.setLayout(mLayout);
        toolbarView.setFrame(new Rect(frameSize));

        if (displayUnit != null && !displayUnit.isExtended()) {
            toolbarView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object arg) {
                    toolbarView.setDisplayUnit(displayUnit, panesView.getCatalog());

                    if (toolbarView.getParent() != null) {
                        toolbarView.didAppear();
                    }
                    // A toolbar height of 0 means the toolbar sizes itself to its content.
                    if (panesView.getToolbarHeight() == 0) {
                        toolbarView.sizeToFit();
                    }
                }
            });
        } else {
            // Unlike the extension callback, this path calls didAppear whether or not the toolbar
            // has a parent yet.
            toolbarView.setDisplayUnit(displayUnit, panesView.getCatalog());
            toolbarView.didAppear();
            if (panesView.getToolbarHeight() == 0) {
                toolbarView.sizeToFit();
            }
        }

        return toolbarView;
    }

    // MARK: - Methods (Actions)
    protected void performAction(String action, PapyrusActionParams params) {
        // Only "reload" is handled at this level. Any other action is ignored.
        if (action.equals("reload")) {
            reloadData();
        }
    }

    public void performActionForParams(final PapyrusActionParams params, final PapyrusActionDispatcher sender) {
        final String action = params.valueForProperty("action");
        if (action != null) {
            // The action fires after a 10 ms delay rather than inline. When "action" is absent,
            // nothing happens, not even popup dismissal.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, sender, params);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });
        }
    }

    public void performPostActionForParams(final PapyrusActionParams params, final PapyrusActionDispatcher sender) {
        final String action = params.valueForProperty("post-action");
        if (action != null) {
            HashMap<String, Object> actionParams = params.paramsForProperty("post-params");
            final PapyrusDataActionParams subparams = new PapyrusDataActionParams(actionParams);

            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, sender, subparams);
                    // close-popup is read from the outer params, not from the post-params passed
                    // to the action.
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });
        }
    }

    public void performPostScriptForParams(final PapyrusActionParams params) {
        final String script = params.valueForProperty("post-script");
        String action = params.valueForProperty("post-action", "noop");

        // This mirrors performScriptForParams but reads the "post-" keys, so the main and post
        // scripts can be configured independently.
        if (script != null && !action.equals("script")) {
            String formName = params.valueForProperty("post-form");

            if (formName == null || validateFormDataForIdentifier(formName)) {
                HashMap<String , Object> formData = null;

                if (formName != null) {
                    formData = getFormDataForIdentifier(formName);
                }
                final HashMap<String , Object> finalFormData = formData;

                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(script, finalFormData);
                    }
                });
            }
        }
    }

    // MARK: - Methods (Scripting)
    public void performScript(final String script, final HashMap<String, Object> params) {
        final BKScriptContext scriptContext;
        
        // Once the view has disappeared, only the context already held in mScriptContext is used
        // and getScriptContext() is not consulted. If that field is null, the script is dropped
        // without notice.
        if (mDisappeared) {
            scriptContext = mScriptContext;
        } else {
            scriptContext = getScriptContext();
        }
        if (scriptContext != null) {
        	scriptContext.addOperation(new Runnable() {
                @Override
                public void run() {
                    // The script string is looked up as a name in the context. If nothing is
                    // found, the call is skipped silently. The lookup and call run on the
                    // context's own operation queue, not on the caller's thread.
                    JSValue function = scriptContext.getObjectForKeyedSubscript(script);
                    if (function != null) {
                        if (params != null) {
                            scriptContext.callWithArguments(function, BKArrayList.getArrayWithObjects(new Object[]{params}));
                        } else {
                            scriptContext.callWithArguments(function, null);
                        }
                    }
                }
            });
        }
    }

    public void performScriptForAction(final String script, final String action, final HashMap<String, Object> params) {
        final BKScriptContext scriptContext;

        if (mDisappeared) {
            scriptContext = mScriptContext;
        } else {
            scriptContext = getScriptContext();
        }
        if (scriptContext != null) {
        	scriptContext.addOperation(new Runnable() {
                @Override
                public void run() {
                    JSValue function = scriptContext.getObjectForKeyedSubscript(script);
                    if (function != null) {
                        if (params != null) {
                            scriptContext.callWithArguments(function, BKArrayList.getArrayWithObjects(new Object[]{action, params}));
                        } else {
                            scriptContext.callWithArguments(function, BKArrayList.getArrayWithObjects(new Object[]{action}));
                        }
                    }
                }
            });
        }
    }

    public void performScriptForDisplayUnit(final String script, final DisplayUnit displayUnit, final HashMap<String, Object> params) {
        final BKScriptContext scriptContext;

        if (mDisappeared) {
            scriptContext = mScriptContext;
        } else {
            scriptContext = getScriptContext();
        }
        if (scriptContext != null) {
        	scriptContext.addOperation(new Runnable() {
                @Override
                public void run() {
                    JSValue function = scriptContext.getObjectForKeyedSubscript(script);
                    if (function != null) {
                        if (params != null) {
                            // displayUnit is dereferenced only when the queued operation runs, so
                            // it must not be null. Its data dictionary is always the first
                            // argument.
                            scriptContext.callWithArguments(function, BKArrayList.getArrayWithObjects(new Object[]{displayUnit.getDataDict(), params}));
                        } else {
                            scriptContext.callWithArguments(function, BKArrayList.getArrayWithObjects(new Object[]{displayUnit.getDataDict()}));
                        }
                    }
                }
            });
        }
    }

    public void performScriptForParams(final PapyrusActionParams params) {
        final String script = params.valueForProperty("script");
        String action = params.valueForProperty("action", "noop");
        
        // When the action is "script", nothing runs here. A missing action defaults to "noop", so
        // the script still runs.
        if (script != null && !action.equals("script")) {
            String formName = params.valueForProperty("form");

            // If a form is named and fails validation, the script is skipped entirely. The form
            // data is read now, before the deferred operation, so later edits to the form are not
            // seen.
            if (formName == null || validateFormDataForIdentifier(formName)) {
            	HashMap<String , Object> formData = null;
                if (formName != null) {
                    formData = getFormDataForIdentifier(formName);
                }
                final HashMap<String , Object> finalFormData = formData;

                addOperation(new Runnable() {
                    @Override
                    public void run() {
                        performScript(script, finalFormData);
                    }
                });
            }
        }
    }

    // MARK: - Methods (Data Caching)
    public void purgeCachedObjects() {
        // Each cached view is deactivated before it is released. The cache is then dropped, so a
        // second purge finds nothing.
        for (PapyrusObject object : BKArrayList.safeArray(mObjectCache)) {
            if (object.getView() != null) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (objectView != null) {
                    objectView.deactivate();
                    objectView.release();
                }
            }
        }

        mObjectCache = null;
    }

    // MARK: - Methods
    @Override
    public void release() {
        super.release();

        // The timer is stopped only if one exists.
        if (mDownloadingTimer != null) {
            stopDownloadingTimer();
        }
        // The flag is set after the timer stops and is never reset in this class.
        mCancelExtending = true;
    }

    /**
     * The order matters. The old objects are taken before the view disappears and are purged only
     * after the new display unit has been set and shown. purgeCachedObjects deactivates and
     * releases every cached view, so it must stay the last step.
     */
    public void reloadData() {
        cacheObjects();
        didDisappear();
        setDisplayUnit(mDisplayUnit, mCatalog);
        didAppear();
        purgeCachedObjects();
    }

    public void reloadMyBooksView() {
        for (StoreObjectView storeView: this.mStoreViews) {
            storeView.reloadMyBooksView();
        }
    }

    public void reloadPurchasesView() {
        for (StoreObjectView storeView: this.mStoreViews) {
            storeView.reloadPurchasesView();
        }
    }

    public void reloadReadingsView() {
        for (StoreObjectView storeView: this.mStoreViews) {
            storeView.reloadReadingsView();
        }
    }

    protected void resetDownloadingViews() {
        // Both lists are emptied and then dropped. They are null afterwards, not empty.
        if (mDownloadingItemViews != null) {
            mDownloadingItemViews.clear();
            mDownloadingItemViews = null;
        }
        if (mDownloadingFileViews != null) {
            mDownloadingFileViews.clear();
            mDownloadingFileViews = null;
        }
        if (mDownloadingTimer != null) {
            stopDownloadingTimer();
        }
    }

    public void resetSubviews() {
        // These lookup tables and view lists are cleared but kept as objects, so they stay
        // non-null. mTimersDict, mObjectCache and the downloading state are not touched here.
        mProductsDict.clear();
        mItemsDict.clear();
        mFilesDict.clear();
        mMembershipsDict.clear();
        mPointsDict.clear();
        mCatalogsDict.clear();
        mURLsDict.clear();
        mTimesDict.clear();
        mInfosDict.clear();
        mDateLabels.clear();
        mDatesDict.clear();
        mStoreViews.clear();
        mPanesViews.clear();
        mShowcaseViews.clear();
        mActionButtons.clear();
        mDefaultCoverView = null;
        mNeedsInquiringPoints = false;
    }

    // MARK: - Methods (PapyrusSbmlView.Delegate)
    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operationBlock) {
        // SBML operations are queued on this view's own operation queue.
        addOperation(operationBlock);
    }
}
