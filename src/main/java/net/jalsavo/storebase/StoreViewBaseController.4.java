package net.jalsavo.storebase;
import android.graphics.Color;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

/**
 * Store screen controller. It keeps a stack of container views (catalog and page views) above
 * mCatalogView, an optional popup and per-container detail stacks, and it relays store, cloud,
 * storage and audio callbacks to them. Most methods assume mCatalogView is non-null; mPopupView
 * may be null.
 */
public class StoreViewBaseController extends SubViewController
		implements MainStore.StoreObserver, MainCloud.CloudObserver,
		           MyBooksStorage.Delegate, StoreFileStorage.Delegate,
				   StoreBaseView.Delegate,
				   BKAudioPlayer.Delegate, BKAudioRecorder.Delegate,
		           BKTouchResponder,
		           StoreViewBaseControllerExport
{
    
    // State
    //
    protected String mSubcatalog;
    protected StoreCatalog mCatalog;
    /**
     * Size of a centered detail view. getDetailViewFrame shrinks its height by the status bar
     * height while the bar is visible.
     */
    protected Size mDetailViewSize;
    /**
     * Chooses how dismissDetailView animates: true fades the detail container and dim view, false
     * slides the container off to the right.
     */
    protected boolean mFlipsDetailView;
    /**
     * When true, dismissing the popup marks its display unit as snoozed before clearing this flag.
     */
    protected boolean mPresentingGuidePopup;
    
    // Subviews
    protected ArrayList<StoreContainerView> mContainerStack;
    protected StoreCatalogBaseView mCatalogView;
    protected StorePopupBaseView mPopupView;
    /**
     * Cleared together with mPopupView when the popup is dismissed.
     */
    protected StoreObjectView mActionOwner;
    
    // MARK: -
    // MARK: didReceiveMemoryWarning
    @Override public void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();
        
        // Each container's detail views drop their caches before the container itself, and the
        // root catalog view goes last.
        for ( StoreContainerView containerView : mContainerStack ) {
            for ( StoreBaseView view : containerView.getDetailStack() ) {
                view.discardCaches();
            }
            containerView.discardCaches();
        }
        for ( StoreBaseView view : mCatalogView.getDetailStack() ) {
            view.discardCaches();
        }
        if ( mPopupView != null ) {
            mPopupView.discardCaches();
        }
        mCatalogView.discardCaches();
    }
    
    // MARK: -
    // MARK: View Management
    @Override public void disappearSubviews() {
    	// Same traversal order as didReceiveMemoryWarning: detail views first, then their
    	// container, then the popup, then the root catalog view.
    	for ( StoreContainerView containerView : mContainerStack ) {
            for ( StoreBaseView view : containerView.getDetailStack() ) {
                view.didDisappear();
            }
            containerView.didDisappear();
        }
        for ( StoreBaseView view : mCatalogView.getDetailStack() ) {
            view.didDisappear();
        }
        if ( mPopupView != null ) {
            mPopupView.didDisappear();
        }
        mCatalogView.didDisappear();
    }
    
    /**
     * The cast assumes the top of mContainerStack is a catalog view; any other type there throws
     * ClassCastException.
     */
    public void dismissCatalogView() {
        // Animate.
    	final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BKArrayList.getLastObject(mContainerStack);
        // The target frame starts one full root width to the right, so with a 360-wide root the
        // view slides to x = 360 and leaves the screen.
        final float originX = BKView.getBounds(this.getRootView()).width;
        final float width = BKView.getBounds(this.getRootView()).width;
        final float height = BKView.getBounds(this.getRootView()).height;
        // The stack entry is popped right after the animation starts, while the view is released
        // only in onComplete. The final local keeps the view reachable until then.
        BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
                catalogView.setFrame(new Rect(originX, 0, width, height));
			}
        	}, new BKAnimator.AnimationHandler() {
        		@Override
        		public void onComplete() {
        			catalogView.didDisappear();
        			catalogView.removeFromSuperview();
        			catalogView.release();
        		}
        	}
        );
        
        // Attenuate a bit.
        BKArrayList.removeLastObject(mContainerStack);
        
        // Update the view.
        this.reloadScheduledViewsOnCurrentView();
        // These run after the pop, so "current view" means the view now exposed beneath the
        // dismissed one.
        this.resumeObjectsOnCurrentView();
        this.updatePointsLabelsOnCurrentView();
        this.setScrollsToTopOnCurrentView();
    }
    
    public void dismissDetailView() {
        // Animate.
        final StoreContainerView containerView = this.getTopmostContainerView();
        // The detail stack is copied because it is cleared synchronously below, before onComplete
        // runs. The sliding branch still needs the old views to send didDisappear.
        final ArrayList<StoreDetailBaseView> detailStack = new ArrayList<StoreDetailBaseView>(containerView.getDetailStack());
        // Only the sliding branch sends didDisappear to the detail views. The fading branch
        // removes the dim view, which the sliding branch leaves in place.
        if ( this.mFlipsDetailView ) {
            BKAnimator.animateWithDuration(300, new Runnable() {
    			@Override
    			public void run() {
                    containerView.getDetailContainer().setAlpha( 0.0f );
                    containerView.getDimView().setBackgroundColor( Color.TRANSPARENT );
    			}
            	}, new BKAnimator.AnimationHandler() {
            		@Override
            		public void onComplete() {
            			containerView.getDetailContainer().releaseChildren();
            			containerView.getDetailContainer().removeAllViews();
            			containerView.getDetailContainer().removeFromSuperview();
            			containerView.getDimView().removeFromSuperview();
            		}
            	}
            );
        }
        else {
            final boolean statusBarVisible = !this.isStatusBarHidden();
            final float statusBarHeight = BaseKit.getStatusBarHeight();
            BKAnimator.animateWithDuration(300, new Runnable() {
    			@Override
    			public void run() {
    				float originX = containerView.getDetailContainer().getBounds().width;
			    	// With the status bar visible, the container ends above the top edge by the
			    	// bar height; for example, a 24-high bar gives y = -24.
			    	float originY = (statusBarVisible) ? -statusBarHeight : 0.0f;
			    	float width = containerView.getDetailContainer().getBounds().width;
			    	float height = containerView.getDetailContainer().getBounds().height;
    				containerView.getDetailContainer().setFrame(new Rect(originX, originY, width, height));
    			}
            	}, new BKAnimator.AnimationHandler() {
            		@Override
            		public void onComplete() {
            			for ( StoreDetailBaseView detailView : detailStack ) {
                            detailView.didDisappear();
                        }
            			containerView.getDetailContainer().releaseChildren();
            			containerView.getDetailContainer().removeAllViews();
            			containerView.getDetailContainer().removeFromSuperview();
                    }
            	}
            );
        }
        
        // Attenuate a bit.
        containerView.getDetailStack().clear();
        
        // Update the view.
        this.reloadScheduledViewsOnCurrentView();
        this.resumeObjectsOnCurrentView();
        this.updatePointsLabelsOnCurrentView();
        this.setScrollsToTopOnCurrentView();
    }
    
    /**
     * The cast assumes the top of mContainerStack is a page view.
     */
    public void dismissPageView() {
        // Animate.
        final StorePageBaseView pageView = (StorePageBaseView)BKArrayList.getLastObject(mContainerStack);
    	final boolean statusBarVisible = !isStatusBarHidden();
    	final float statusBarHeight = BaseKit.getStatusBarHeight();
        BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				float originX = BKView.getBounds(getRootView()).width;
            	float originY = (statusBarVisible) ? -statusBarHeight : 0.0f;
            	float width = BKView.getBounds(getRootView()).width;
				// The height grows by the bar height that the origin is shifted up by. For
				// example, a 640-high root with a visible 24-high bar gives y = -24 and height
				// 664, which keeps the bottom edge at 640.
				float height = BKView.getBounds(getRootView()).height + ((statusBarVisible) ? statusBarHeight : 0.0f);
				pageView.setFrame(new Rect(originX, originY, width, height));
			}
        	}, new BKAnimator.AnimationHandler() {
        		@Override
        		public void onComplete() {
        			pageView.didDisappear();
        			pageView.removeFromSuperview();
        			pageView.release();
        		}
        	}
        );
        
        // Attenuate a bit.
        BKArrayList.removeLastObject(mContainerStack);
        
        // Update the view.
        this.reloadScheduledViewsOnCurrentView();
        this.resumeObjectsOnCurrentView();
        this.updatePointsLabelsOnCurrentView();
        this.setScrollsToTopOnCurrentView();
    }
    
    /**
     * Requires mPopupView to be non-null; the fields are cleared immediately, while the captured
     * local is released only after the fade.
     */
    public void dismissPopupView() {
        // Animate.
    	final StorePopupBaseView popupView = mPopupView;
        BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				popupView.setAlpha(0.0f);
			}
        	}, new BKAnimator.AnimationHandler() {
        		@Override
        		public void onComplete() {
        			popupView.didDisappear();
        			popupView.removeFromSuperview();
        			popupView.release();
        		}
        	}
        );
        
        // Snoozing
        if ( mPresentingGuidePopup ) {
        	// Adds snooze=yes to the popup's display unit and writes it back into the showcase
        	// named by the unit's owner.
        	DisplayUnit windowUnit = popupView.getDisplayUnit();
            windowUnit.appendDataDict(new HashMap<String, Object>() {{
                put("snooze", "yes");
            }});
            popupView.getCatalog().setDisplayUnitInShowcaseOfName(windowUnit, windowUnit.getOwner());
        }
        
        // Update the view.
        mPresentingGuidePopup = false;
        mPopupView = null;
        mActionOwner = null;
        // Unlike the other dismiss methods, this does not reload scheduled views.
        this.resumeObjectsOnCurrentView();
        this.updatePointsLabelsOnCurrentView();
        this.setScrollsToTopOnCurrentView();
    }
    
    /**
     * Tears down every presented layer at once, without animation, except the popup.
     */
    @Override
	public void dismissPresentedViews() {
        // Remove all detail views.
        for ( StoreContainerView containerView : mContainerStack ) {
            for ( StoreDetailBaseView detailView : containerView.getDetailStack() ) {
                detailView.didDisappear();
                detailView.removeFromSuperview();
                detailView.release();
            }
            // A container may have no dim view, which is why it is null-checked.
            if ( containerView.getDimView() != null ) {
                containerView.getDimView().removeFromSuperview();
            }
            containerView.removeFromSuperview();
        }
        for ( StoreDetailBaseView detailView : mCatalogView.getDetailStack() ) {
            detailView.didDisappear();
            detailView.removeFromSuperview();
            detailView.release();
        }
        
        // Dismiss the popup view.
        if ( mPopupView != null && BKHashMap.getBoolForKey(mPopupView.getDisplayUnit().getDataDict(), "snooze") == false ) {
            this.dismissPopupView();
        }
        
        // It's time to clear the memories.
        mContainerStack.clear();
        if ( mCatalogView.getDimView() != null ) {
            mCatalogView.getDimView().removeFromSuperview();
        }
        mCatalogView.getDetailContainer().removeFromSuperview();
        mCatalogView.getDetailStack().clear();
        
        // Normalize frame of the content view.
        if ( BKView.getFrame(this.getView()).x < 0 ) {
        	float originY = BKView.getFrame(this.getView()).y;
        	float width = BKView.getBounds(this.getView()).width;
        	float height = BKView.getBounds(this.getView()).height;
            BKView.setFrame(this.getView(), new Rect(0.0f, originY, width, height));
        }
        
        // Update the view.
        this.reloadScheduledViewsOnCurrentView();
        this.resumeObjectsOnCurrentView();
        this.updatePointsLabelsOnCurrentView();
        this.setScrollsToTopOnCurrentView();
    }
    
    // MARK: -
    // MARK: View Classes
    public Class getClassForCatalogView() {
        // These hooks name the view classes used for each kind of store view.
        return StoreCatalogBaseView.class;
    }
    
    public Class getClassForDetailView() {
        return StoreDetailBaseView.class;
    }
    
    public Class getClassForPageView() {
        return StorePageBaseView.class;
    }
    
    public Class getClassForPopupView() {
        return StorePopupBaseView.class;
    }
    
    // MARK: -
    // MARK: Parameter Utilities
    protected StoreCatalog getCatalogForParams(PapyrusActionParams params) {
        // Without a "catalog" property, the catalog of the topmost store view is used.
        String catalogId = params.valueForProperty("catalog");
        if ( catalogId != null ) {
            String catalogAppID = PapyrusCatalog.getAppIDForIdentifier(catalogId);
            String catalogName = PapyrusCatalog.getNameForIdentifier(catalogId);
            // A bare catalog name is qualified with this controller's app ID (taken from mCatalog,
            // not the current catalog) when that app ID exists.
            if ( mCatalog.getAppID() != null && catalogAppID == null ) {
                catalogId = PapyrusCatalog.getIdentifierForAppID(mCatalog.getAppID(), catalogName);
            }
            return this.getMainStore().getCatalogForIdentifier(catalogId);
        }
        
        return this.getCurrentCatalog();
    }
    
    protected DisplayUnit getCategoryForIdentifier(String identifier) {
    	DisplayUnit category = null;
        // With a subcatalog set, the lookup is scoped to it; otherwise the whole catalog is
        // searched.
        if ( mSubcatalog != null ) {
            category = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, mSubcatalog);
        }
        else {
            category = mCatalog.getCategoryForIdentifier(identifier);
        }
        return category;
    }
    
    /**
     * Returns null only when there is no "category" property. Lookup order: the catalog, then the
     * given subcatalog, then a new category DisplayUnit owned by the subcatalog or, failing that,
     * by the catalog.
     */
    protected DisplayUnit getCategoryForParams(PapyrusActionParams params, StoreCatalog catalog) {
    	DisplayUnit category = null;
        String categoryId = params.valueForProperty("category");
        if ( categoryId != null ) {
            category = catalog.getCategoryForIdentifier(categoryId);
            if ( category == null ) {
                String catalogId = params.valueForProperty("subcatalog");
                if ( catalogId != null ) {
                    category = catalog.getCategoryForIdentifierInSubcatalog(categoryId, catalogId);
                }
                if ( category == null ) {
                    HashMap<String, Object> dataDict = this.getDataDictForIdentifier(categoryId, params);
                    category = new DisplayUnit(categoryId, "category", (catalogId != null) ? catalogId : catalog.getIdentifier(), dataDict);
                }
            }
        }
        return category;
    }
    
    /**
     * Lookup order: the catalog, then the unit carried by params, then a newly built unit. Returns
     * null only without "display-unit".
     */
    protected DisplayUnit getDisplayUnitForParams(PapyrusActionParams params, StoreCatalog catalog) {
    	DisplayUnit displayUnit = null;
        String unitId = params.valueForProperty("display-unit");
        if ( unitId != null ) {
            displayUnit = catalog.getDisplayUnitForIdentifier(unitId);
            if ( displayUnit == null ) {
                displayUnit = params.getDisplayUnit();
            }
            if ( displayUnit == null ) {
                HashMap<String, Object> dataDict = this.getDataDictForIdentifier(unitId, params);
                String owner = params.valueForProperty("subcatalog");
                if ( owner == null ) {
                    owner = catalog.getIdentifier();
                }
                String purpose = "anonymous";
                // The first purpose property present wins, in this order, and its value replaces
                // the owner. With none present, the purpose stays "anonymous".
                for ( String matchedPurpose : BKArrayList.getArrayWithObjects("collection", "panes", "showcase", "banner") ) {
                    if ( params.valueForProperty(matchedPurpose) != null ) {
                        purpose = matchedPurpose;
                        owner = params.valueForProperty(matchedPurpose);
                        break;
                    }
                }
                displayUnit = new DisplayUnit(unitId, purpose, owner, dataDict);
            }
            // The environment is set on whichever unit was found, including one returned by the
            // catalog.
            displayUnit.setEnvironment(this.getEnvironmentForDisplayUnit(displayUnit, params));
        }
        return displayUnit;
    }
    
    protected DisplayUnit getDisplayUnitForAction(String actionId, PapyrusActionParams actionParams) {
    	HashMap<String, Object> dataDict = new HashMap<String, Object>();
        // Every action property is copied into the data dict, and the action id doubles as the
        // unit's owner.
        for ( String property : actionParams.getProperties() ) {
            dataDict.put(property, actionParams.valueForProperty(property));
        }
        return new DisplayUnit(actionId, "action", actionId, dataDict);
    }
    
    protected HashMap<String, Object> getDataDictForIdentifier(String identifier, PapyrusActionParams params) {
    	HashMap<String, Object> dataDict = new HashMap<String, Object>();
        dataDict.put("id", identifier);
        // "has-own-sbml" is always set; "data-url" is kept only when data-downloadable is true.
        dataDict.put("has-own-sbml", "yes");
        boolean downloadable = params.boolValueForProperty("data-downloadable", false);
        if ( downloadable == true ) {
            String dataUrl = params.valueForProperty("data-url");
            if ( dataUrl != null ) {
                dataDict.put("data-url", dataUrl);
            }
            dataDict.put("data-downloadable", "yes");
        }
        return dataDict;
    }
    
    protected HashMap<String, Object> getEnvironmentForDisplayUnit(DisplayUnit displayUnit, PapyrusActionParams params) {
    	HashMap<String, Object> environment = new HashMap<String, Object>();
        // A value in params wins over the same key in the unit's data dict; keys found in neither
        // are left out.
        for ( String key : BKArrayList.getArrayWithObjects("catalog", "subcatalog", "category", "alternate-name") ) {
            String value = params.valueForProperty(key);
            if ( value == null ) {
                value = BKHashMap.getStringForKey(displayUnit.getDataDict(), key);
            }
            if ( value != null ) {
                environment.put(key, value);
            }
        }
        return environment;
    }
    
    protected HashMap<String, Object> getAuxiliaryDictForIdentifierWithReview(String itemId, PapyrusReview review) {
    	HashMap<String, Object> auxiliaryDict = new HashMap<String, Object>();
        // Both keys hold the item id. Text and update date are added only when a review exists.
        auxiliaryDict.put("review.id", itemId);
        auxiliaryDict.put("review.item", itemId);
        if ( review != null ) {
            auxiliaryDict.put("review.text", review.getText());
            auxiliaryDict.put("review.updated-at", this.getStringFromDate(review.getUpdatedDate()));
        }
        return auxiliaryDict;
    }
    
    protected HashMap<String, Object> getDataDictForFormData(HashMap<String, Object> formData, PapyrusActionParams params) {
    	HashMap<String, Object> dataDict = new HashMap<String, Object>();
        String auxiliary = params.valueForProperty("auxiliary");
        if ( auxiliary != null ) {
            dataDict.put("auxiliary", auxiliary);
        }
        // Form data is merged last, so a form field named "auxiliary" overrides the params value.
        dataDict.putAll(formData);
        return dataDict;
    }
    
    protected HashMap<String, Object> getAuxiliaryDictWithParams(PapyrusActionParams params) {
    	HashMap<String, Object> auxiliaryDict = new HashMap<String, Object>();
        if ( params.boolValueForProperty("has-own-navibar", false) == true ) {
            auxiliaryDict.put("has-own-navibar", "yes");
        }
        if ( params.boolValueForProperty("hides-navibar", false) == true ) {
            auxiliaryDict.put("hides-navibar", "yes");
        }
        boolean hasOwnTitle = params.boolValueForProperty("has-own-title", false);
        if ( hasOwnTitle == true ) {
            auxiliaryDict.put("has-own-title", "yes");
        }
        // "navibar-title" falls back to "title"; if both are absent, the key is omitted.
        String navibarTitle = params.valueForProperty("navibar-title", null);
        if ( navibarTitle == null ) {
            navibarTitle = params.valueForProperty("title", null);
        }
        if ( navibarTitle != null ) {
            auxiliaryDict.put("navibar-title", navibarTitle);
        }
        String module = params.valueForProperty("module");
        if ( module != null ) {
            auxiliaryDict.put("module", module);
        }
        return auxiliaryDict;
    }
    
    // MARK: -
    // MARK: File Utilities
    protected String getBasePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        // The root path defaults to "catalog"; an empty "dir-path" is treated as absent.
        String rootPath = params.valueForProperty("root-path", "catalog");
        String basePath = this.getPathForRootPath(rootPath, catalog);
        String subPath = params.valueForProperty("dir-path");
        if ( subPath != null && subPath.length() > 0 ) {
            basePath = BKString.getStringByAppendingPathComponent(basePath, subPath);
        }
        return basePath;
    }
    
    protected String getFilePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        // An explicit "path" wins over "filename" resolved against the base path. Returns null
        // when neither is given.
        String filePath = params.valueForProperty("path");
        if ( filePath == null ) {
            String fileName = params.valueForProperty("filename");
            if ( fileName != null ) {
                String basePath = this.getBasePathForCatalogWithParams(catalog, params);
                filePath = BKString.getStringByAppendingPathComponent(basePath, fileName);
            }
        }
        return filePath;
    }
    
    // MARK: -
    // MARK: Receptionist
    protected StoreCatalog getCurrentCatalog() {
        return this.getTopmostStoreView().getCatalog();
    }
    
    protected StoreBaseView getHostViewForActionDispatcher(PapyrusActionDispatcher actionDispatcher) {
    	StoreBaseView hostView;
        if ( actionDispatcher != null ) {
            // Falls back to the topmost content view when there is no dispatcher or its view is
            // not inside a store view.
            hostView = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());
        }
        else {
            hostView = null;
        }
        if ( hostView == null ) {
            hostView = this.getTopmostContentView();
        }
        return hostView;
    }
    
    // MARK: -
    // MARK: StoreViewControllerExport
    protected StoreCatalog getDefaultCatalog() {
    	return this.getMainStore().getCatalogForIdentifier("Default");
    }
    
    protected String getDefaultSubcatalog() {
        return null;
    }
    
    public StoreCatalogBaseView getCatalogView() {
        return mCatalogView;
    }
    
    // MARK: -
    // MARK: StoreBaseViewDelegate
    protected Rect getDetailViewFrame() {
    	boolean statusBarVisible = !this.isStatusBarHidden();
    	float statusBarHeight = BaseKit.getStatusBarHeight();
    	// Centers the detail view, with the status bar height added before halving. For example,
    	// with a 400x700 root, a 300x500 detail size and a visible 24-high bar: x = 50, y = (700 -
    	// 500 + 24) / 2 = 112, height = 476.
    	float originX = (BKView.getBounds(this.getRootView()).width - mDetailViewSize.width) / 2;
        float originY = (BKView.getBounds(this.getRootView()).height - mDetailViewSize.height + ((statusBarVisible) ? statusBarHeight : 0.0f)) / 2;
        float width = mDetailViewSize.width;
        float height = mDetailViewSize.height - (!statusBarVisible? 0.0f : statusBarHeight);
        return new Rect(originX, originY, width, height);
    }
    
    @Override public StoreCatalogBaseView getContainingCatalogViewForStoreView(StoreBaseView view) {
    	StoreCatalogBaseView catalogView;
        // A detached view that has an owner is resolved through the owner's hierarchy instead of
        // its own.
        if ( view.getParent() == null && view.getOwner() != null ) {
            catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(view.getOwner());
        }
        else {
            catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(view);
        }
        return catalogView;
    }
    
    @Override public String getContainingSubViewForStoreView(StoreBaseView view) {
    	String subView = null;
        // The subview name is reported only for detached views or views under this controller's
        // root view; otherwise null.
        if ( view.getParent() == null || BKView.isDescendantOfView(view, this.getRootView()) == true ) {
        	subView = this.getSubView();
        }
        return subView;
    }
    
    @Override public HashMap<String, String> getEnvironmentForStoreView(StoreBaseView view) {
    	HashMap<String, String> environment = new HashMap<String, String>();
        // SUBVIEW is omitted when this controller has no subview.
        if ( this.getSubView() != null ) {
            environment.put("SUBVIEW", this.getSubView());
        }
        return environment;
    }
    
    @Override public String getAppIDForStoreView(StoreBaseView view) {
        return this.getAppID();
    }
    
    @Override public AppSettings getAppSettingsForStoreView(StoreBaseView view) {
        return this.getAppSettings();
    }
    
    @Override public ArticleStore getArticleStoreForStoreView(StoreBaseView view) {
        return this.getArticleStore();
    }
    
    @Override public BookcaseStorage getBookcaseStorageForStoreView(StoreBaseView view) {
        return this.getBookcaseStorage();
    }
    
    @Override public MyBooksStorage getBooksStorageForStoreView(StoreBaseView view) {
        return this.getBooksStorage();
    }
    
    @Override public StoreFileStorage getFileStorageForStoreView(StoreBaseView view) {
        return this.getFileStorage();
    }
    
    @Override public ViewGroup getFullscreenViewForStoreView(StoreBaseView view) {
        return this.getMainViewController().getFullscreenView();
    }
}
