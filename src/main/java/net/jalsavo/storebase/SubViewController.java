/*
 * Provides the base controller for one sub-screen that a MainViewBaseController hosts. It tracks
 * the sub-screen's name, title, orientation, popup mode and whether it is the current screen, and
 * it moves an optional navibar and toolbar on and off screen. Most service, store, cloud and
 * presentation calls are forwarded unchanged to the host controller. As the delegate for SBML
 * views and scroll views, it leaves most callbacks empty or returning null for subclasses to fill
 * in. It also hides the toolbar while content scrolls in one direction and shows it again when the
 * scroll turns back. Orientation changes reach rotateToOrientation through viewWillAppear and
 * viewDidLayoutSubviews, which compare the current orientation with the last one applied.
 */
package net.jalsavo.storebase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusInputHandler;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectActionParams;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKSimpleViewController;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BKViewController.BKStatusBarStyle;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;

public class SubViewController extends BKSimpleViewController implements PapyrusSbmlView.Delegate, BKScrollView.Delegate {
    /**
     * The ordinals are used as bit positions by the orientation masks below, so reordering or
     * inserting constants changes every mask value.
     */
    public enum SubViewOrientation {
        Unknown, // 0
        Portrait, // 1
        Landscape // 2
    };

    /**
     * With Unknown at ordinal 0, Portrait gives 1 << 1 = 2, Landscape gives 1 << 2 = 4, and All is
     * 2 | 4 = 6; bit 0 for Unknown is in no mask, so supportsOrientation(Unknown) is false even
     * for All (6 & 1 = 0).
     */
    public static final int SubViewOrientationMaskNone = 0;
    public static final int SubViewOrientationMaskPortrait =  1 << SubViewOrientation.Portrait.ordinal();
    public static final int SubViewOrientationMaskLandscape = 1 << SubViewOrientation.Landscape.ordinal();
    public static final int SubViewOrientationMaskAll = SubViewOrientationMaskPortrait | SubViewOrientationMaskLandscape;

    /**
     * Host controller set once in the constructor. Every proxy method dereferences it without a
     * check, so it must be non-null for the controller's whole life.
     */
    private MainViewBaseController mMainViewController;
    /**
     * Each controller gets its own queue; addOperation and sbmlViewAddOperation both feed it.
     */
    protected OperationQueue mOperationQueue;

    /**
     * May stay null. The show, hide and visibility helpers check for that, but updateNavibar and
     * reloadNavibar dereference it directly, so call those only after it has been assigned.
     */
    protected SubViewNavibarView mNavibarView;
    /**
     * May be null; the toolbar helpers and isToolbarVisible then do nothing or return false.
     */
    protected View mToolbarView;
    protected View mContentView;

    /**
     * Orientation requested through setOrientation; it is compared against mLastOrientation to
     * decide when rotateToOrientation runs.
     */
    private SubViewOrientation mOrientation;
    private boolean mPopupMode;
    /**
     * Sub-screen name; while null, prefersStatusBarHidden gives false and
     * getPreferredStatusBarStyle gives Default instead of asking the host.
     */
    private String mSubView;
    private String mNavibarTitle;

    /**
     * Last orientation handed on (or found already equal) at appearance or layout; a mismatch with
     * mOrientation triggers the next rotateToOrientation call.
     */
    protected SubViewOrientation mLastOrientation;
    /**
     * True from viewWillAppear until viewDidDisappear; gates layout-driven rotation and
     * freezeWithMessage.
     */
    protected boolean mIsCurrentSubView;
    /**
     * Read by shouldAutorotate; changed only through lockRotation and unlockRotation so that the
     * host is asked to reconfigure each time.
     */
    protected boolean mLockRotation;
    /**
     * Pending flag for scheduleViewWillAppear; clearing it before the layout callback runs cancels
     * the deferred appearance.
     */
    protected boolean mNeedsViewWillAppear;
    private boolean mAutoHidesToolbar;

    /**
     * Scroll offset at the last move that passed the 20-pixel threshold in scrollViewDidScroll,
     * not the offset of every scroll event.
     */
    protected int mLastScrollOffsetY;
    /**
     * False after a significant move to a larger offset and true after one to a smaller offset;
     * the toolbar is re-shown only when this is false.
     */
    protected boolean mScrollsToForward;

    /**
     * Static, so it is not dispatched by instance type; a subclass must declare its own static
     * method to hide this one.
     */
    public static Class getSubViewClass() {
        return SubViewController.class;
    }

    public SubViewController(MainViewBaseController mainVC) {
        super();
        mMainViewController = mainVC;
        mOperationQueue = new OperationQueue();
        // Runs after the host and queue are assigned, so overrides may use both. Fields declared
        // in a subclass are not yet initialized at this point, because Java runs subclass field
        // initializers after the superclass constructor returns.
        initController();
    }

    protected void initController() {
    }

    @Override
    public void release() {
        super.release();
    }

    /*
     * Callbacks
     */

    public void didEnterBackground() {
    }

    public void didEnterForeground() {
    }

    /**
     * Empty hook called with the new orientation when mOrientation differs from the last applied
     * one; subclasses re-lay out their views here.
     */
    public void rotateToOrientation(SubViewOrientation orientation) {
    }

    /**
     * Prefers Portrait and falls back to Landscape only when Portrait is unsupported and Landscape
     * is. If neither is supported the result is still Portrait. Example: a mask of 4 fails the
     * Portrait test (4 & 2 = 0) and passes Landscape (4 & 4 = 4), giving Landscape.
     */
    public SubViewOrientation getPreferredOrientation() {
        SubViewOrientation orientation = SubViewOrientation.Portrait;
        if (!supportsOrientation(orientation)) {
            if (supportsOrientation(SubViewOrientation.Landscape)) {
                orientation = SubViewOrientation.Landscape;
            }
        }
        return orientation;
    }

    /*
     * Events
     */

    public void viewDidDisappear() {
        mIsCurrentSubView = false;
    }

    /**
     * Rotates before marking the controller current. Right after viewDidLoad both orientations are
     * Unknown, so no rotation happens until setOrientation has given a different value.
     */
    public void viewWillAppear() {
        if (mOrientation != mLastOrientation) {
            rotateToOrientation(mOrientation);
        }
        mLastOrientation = mOrientation;

        mIsCurrentSubView = true;
    }

    public void dismissPresentedViews() {
    }

    public void disappearSubviews() {
    }

    protected boolean handleBackPressed() {
        return false;
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        // Resetting both orientations to Unknown makes the first real orientation set after
        // loading count as a change.
        mLastOrientation = mOrientation = SubViewOrientation.Unknown;
        mLastScrollOffsetY = 0;
        // Starting with true means an early move toward a smaller offset does not re-show the
        // toolbar; only a move after a hiding move can show it.
        mScrollsToForward = true;
    }

    @Override
    protected void viewDidLayoutSubviews() {
        super.viewDidLayoutSubviews();

        // Controllers that are not current skip rotation here and apply it later in
        // viewWillAppear, when the same comparison runs again.
        if (mIsCurrentSubView) {
            if (mOrientation != mLastOrientation) {
                rotateToOrientation(mOrientation);
            }
            mLastOrientation = mOrientation;
        }
    }

    /*
     * Methods
     */

    public void scheduleViewWillAppear() {
        // The flag is set before the callback is registered so that cancelViewWillAppear can clear
        // it in between. If this is called several times before layout, the first callback to run
        // calls viewWillAppear and clears the flag, so later callbacks do nothing.
        mNeedsViewWillAppear = true;

        runOnGlobalLayout(new RunBlock() {
            @Override
            public void run(Object arg) {
                if (mNeedsViewWillAppear) {
                    viewWillAppear();
                }
                // Cleared whether or not viewWillAppear ran, so a cancelled request leaves no
                // pending state behind.
                mNeedsViewWillAppear = false;
            }
        });
    }

    public void cancelViewWillAppear() {
        mNeedsViewWillAppear = false;
    }

    protected void updateNavibar() {
        mNavibarView.updateStatus();
        mNavibarView.updateSubviews();
    }

    /**
     * Order matters: the navibar is told it disappeared, reconfigured with the sub-screen name and
     * the getNavibarType value (null by default), told it appeared, and only then given the title
     * cached by setSubView, so the title is applied after the reconfiguration.
     */
    protected void reloadNavibar() {
        mNavibarView.didDisappear();
        mNavibarView.setSubView(mSubView, getNavibarType());
        mNavibarView.didAppear();
        mNavibarView.setTitle(mNavibarTitle);
    }

    protected void showNavibarAnimated(boolean animated) {
        if (mNavibarView != null) {
            // Position and size are captured before any animation starts, so the animated block
            // uses the pre-animation x, width and height and changes only y, to 0 at the top edge.
            final float x = mNavibarView.getFrame().x;
            final float w = mNavibarView.getBounds().width;
            final float h = mNavibarView.getBounds().height;

            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    public void run() {
                        mNavibarView.setFrame(new Rect(x, 0, w, h));
                    }
                });
            } else {
                mNavibarView.setFrame(new Rect(x, 0, w, h));
            }
        }
    }

    protected void hideNavibarAnimated(boolean animated) {
        if (mNavibarView != null) {
            final float x = mNavibarView.getFrame().x;
            // A y of minus the navibar height places its bottom edge at 0, fully above the view;
            // for a height of 44 the frame becomes (x, -44, w, 44).
            final float y = -mNavibarView.getBounds().height;
            final float w = mNavibarView.getBounds().width;
            final float h = mNavibarView.getBounds().height;

            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    public void run() {
                        mNavibarView.setFrame(new Rect(x, y, w, h));
                    }
                });
            } else {
                mNavibarView.setFrame(new Rect(x, y, w, h));
            }
        }
    }

    protected void showToolbarAnimated(boolean animated) {
        if (mToolbarView != null) {
            final float x = BKView.getFrame(mToolbarView).x;
            // Aligns the toolbar's bottom with the view's bottom: for a view height of 800 and a
            // toolbar height of 50, y is 750.
            final float y = BKView.getBounds(getView()).height - BKView.getBounds(mToolbarView).height;
            final float w = BKView.getBounds(mToolbarView).width;
            final float h = BKView.getBounds(mToolbarView).height;

            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    public void run() {
                        BKView.setFrame(mToolbarView, new Rect(x, y, w, h));
                    }
                });
            } else {
                BKView.setFrame(mToolbarView, new Rect(x, y, w, h));
            }
        }
    }

    protected void hideToolbarAnimated(boolean animated) {
        if (mToolbarView != null) {
            final float x = BKView.getFrame(mToolbarView).x;
            // Places the toolbar's top exactly at the view's bottom edge. isToolbarVisible then
            // reports false, because it needs y to be strictly below the view height.
            final float y = BKView.getBounds(getView()).height;
            final float w = BKView.getBounds(mToolbarView).width;
            final float h = BKView.getBounds(mToolbarView).height;

            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    public void run() {
                        BKView.setFrame(mToolbarView, new Rect(x, y, w, h));
                    }
                });
            } else {
                BKView.setFrame(mToolbarView, new Rect(x, y, w, h));
            }
        }
    }

    public void showSubviews(View[] subviews) {
        for (View subview : subviews) {
            // VISIBLE puts each view back; the array must be non-null, and so must each element,
            // or the loop throws.
            subview.setVisibility(View.VISIBLE);
        }
    }

    public void hideSubviews(View[] subviews) {
        for (View subview : subviews) {
            // GONE takes the views out of layout entirely rather than only making them invisible.
            subview.setVisibility(View.GONE);
        }
    }

    protected boolean isNavibarVisible() {
        return mNavibarView != null && mNavibarView.isVisible();
    }

    protected boolean isToolbarVisible() {
        // Needs both a visible toolbar view and a frame top above the view's bottom edge. Example:
        // view height 800, toolbar y 750 gives true; after hideToolbarAnimated, y 800 gives false.
        return mToolbarView != null && BKView.isVisible(mToolbarView)
                && BKView.getFrame(mToolbarView).y < BKView.getBounds(getView()).height;
    }

    public void addOperation(Runnable op) {
        mOperationQueue.addOperation(op);
    }

    public boolean isLoginRequired() {
        return false;
    }

    public boolean isStatusBarHidden() {
        return mMainViewController.isStatusBarHidden();
    }

    public void setStatusBarColor(Color color) {
        mMainViewController.setStatusBarColor(color);
    }

    public void clearStatusBarColor() {
        mMainViewController.clearStatusBarColor();
    }

    public boolean prefersStatusBarHidden() {
        if (mSubView != null) {
            return mMainViewController.isStatusBarHiddenForSubView(mSubView);
        }
        return false;
    }

    public void updateStatusBarAppearance() {
    }

    public boolean isCurrentSubView() {
        return mIsCurrentSubView;
    }

    public boolean isLandscape() {
        return mOrientation == SubViewOrientation.Landscape;
    }

    public boolean isPopupMode() {
        return mPopupMode;
    }

    public boolean autoHidesToolbar() {
        return mAutoHidesToolbar;
    }

    public void setOrientation(SubViewOrientation orientation) {
        mOrientation = orientation;
    }

    public SubViewOrientation getOrientation() {
        return mOrientation;
    }

    public void setSubView(String name) {
        // The title is fetched from the host before either field is written. setSubView does not
        // refresh the navibar; reloadNavibar uses both fields for that.
        String title = mMainViewController.getNavibarTitleForSubView(name);
        mSubView = name;
        mNavibarTitle = title;
    }

    public String getSubView() {
        return mSubView;
    }

    public void setPopupMode(boolean flag) {
        // Stored even when there is no navibar yet; the navibar is updated only if it already
        // exists.
        mPopupMode = flag;
        if (mNavibarView != null) {
            mNavibarView.setPopupMode(flag);
        }
    }

    public void setAutoHidesToolbar(boolean flag) {
        mAutoHidesToolbar = flag;
    }

    public void lockRotation() {
        // The flag changes before the host is asked to reconfigure, so any shouldAutorotate query
        // made during that call sees the new value.
        mLockRotation = true;
        mMainViewController.configureOrientation();
    }

    public void unlockRotation() {
        mLockRotation = false;
        mMainViewController.configureOrientation();
    }

    public boolean shouldAutorotate() {
        return mLockRotation ? false : true;
    }

    public String getSubViewTitle() {
        return mNavibarTitle;
    }

    protected String getNavibarType() {
        return null;
    }

    /**
     * Default mask of all orientations (6); subclasses override this to restrict it, and
     * supportsOrientation and getPreferredOrientation both build on it.
     */
    public int getSupportedOrientations() {
        return SubViewOrientationMaskAll;
    }

    public boolean supportsOrientation(SubViewOrientation orientation) {
        int mask = getSupportedOrientations();
        // Tests the orientation's ordinal bit in the mask: Landscape with a Portrait-only mask
        // gives 2 & 4 = 0, so false.
        return (mask & (1 << orientation.ordinal())) != 0;
    }

    public void freezeWithMessage(String message) {
        // The freeze request is dropped while this controller is not current, whereas unfreeze
        // always reaches the host.
        if (mIsCurrentSubView) {
            mMainViewController.freezeWithMessage(message);
        }
    }

    public void unfreeze() {
        mMainViewController.unfreeze();
    }

    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject book) {
        // The action name comes from the button's "action" property with a null default; params
        // wrap the button's object, and nothing is dispatched when the property is absent.
        String action = button.valueForProperty("action", null);
        PapyrusObjectActionParams actionParams = new PapyrusObjectActionParams(button.getObject());
        if (action != null) {
            mMainViewController.performActionWithParams(action, actionParams, null);
        }
    }

    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox button, ArrayList<PapyrusObject> checkedSet) {
        // Handled like a button press: only the check box's own "action" property and object reach
        // the host, and nothing happens when the action is null.
        String action = button.valueForProperty("action", null);
        PapyrusObjectActionParams actionParams = new PapyrusObjectActionParams(button.getObject());
        if (action != null) {
            mMainViewController.performActionWithParams(action, actionParams, null);
        }
    }

    public void setScrollsToTopOnSubview(View subview) {
        mMainViewController.setScrollsToTopOnSubview(subview);
    }

    /*
     * Proxy
     */

    public void closeReadingBook() {
        mMainViewController.closeReadingBook();
    }

    public RecentBookList getRecentBooks() {
        return mMainViewController.getRecentBooks();
    }

    public BookcaseStorage getBookcaseStorage() {
        return mMainViewController.getBookcaseStorage();
    }

    public MyBooksStorage getBooksStorage() {
        return mMainViewController.getBooksStorage();
    }

    public ReadingNoteList getReadingNotes() {
        return mMainViewController.getReadingNotes();
    }

    public ReadingHistory getReadingHistory() {
        return mMainViewController.getReadingHistory();
    }

    public ReadingSeries getReadingSeries() {
        return mMainViewController.getReadingSeries();
    }

    public WishList getWishList() {
        return mMainViewController.getWishList();
    }

    public PlaylistStorage getPlaylistStorage() {
        return mMainViewController.getPlaylistStorage();
    }

    public StoreFileStorage getFileStorage() {
        return mMainViewController.getFileStorage();
    }

    public PackageStorage getPackageStorage() {
        return mMainViewController.getPackageStorage();
    }

    public UserSettings getUserSettings() {
        return mMainViewController.getUserSettings();
    }

    public AppSettings getAppSettings() {
        return mMainViewController.getAppSettings();
    }

    public BKScriptRuntime getScriptRuntime() {
        return mMainViewController.getScriptRuntime();
    }

    public MainTracker getMainTracker() {
        return mMainViewController.getMainTracker();
    }

    public MainAnalytics getMainAnalytics() {
        return mMainViewController.getMainAnalytics();
    }

    public ArticleStore getArticleStore() {
        return mMainViewController.getArticleStore();
    }

    public MainCloud getMainCloud() {
        return mMainViewController.getMainCloud();
    }

    public MainStore getMainStore() {
        return mMainViewController.getMainStore();
    }

    /**
     * Returns the host itself rather than forwarding a call, for subclasses that need host methods
     * without a proxy here.
     */
    public MainViewBaseController getMainViewController() {
        return mMainViewController;
    }

    public SharedPreferences getUserDefaults() {
        return mMainViewController.getUserDefaults();
    }

    /**
     * The app identifier is the host's getIdentifier value.
     */
    public String getAppID() {
        return mMainViewController.getIdentifier();
    }

    public void alertToLogin() {
        mMainViewController.alertToLogin();
    }

    public void promptToLogin() {
        mMainViewController.promptToLogin();
    }

    public void promptToLoginWithMessage(String message) {
        mMainViewController.promptToLoginWithMessage(message);
    }

    /*
     * Proxy (BKViewController)
     */

    public ViewGroup getRootView() {
        return mMainViewController.getRootView();
    }

    public void setStatusBarHidden(boolean statusBarHidden, boolean animated) {
        mMainViewController.setStatusBarHidden(statusBarHidden, animated);
    }

    public void dismissViewController(boolean animated) {
        mMainViewController.dismissViewController(animated);
    }

    public void dismissPopupViewController() {
        mMainViewController.dismissPopupViewController();
    }

    public void presentPopupViewController(SubViewController vc) {
        mMainViewController.presentPopupViewController(vc);
    }

    /**
     * Without a sub-screen name the style is Default; otherwise the host decides per sub-screen
     * name.
     */
    public BKStatusBarStyle getPreferredStatusBarStyle() {
        if (mSubView != null) {
            return mMainViewController.getStatusBarStyleForSubView(mSubView);
        }
        return BKStatusBarStyle.Default;
    }

    public void openURLWithTarget(Uri url, String targetName) {
        mMainViewController.openURLWithTarget(url, targetName);
    }

    public void presentViewController(Intent intent, boolean animated) {
        mMainViewController.presentViewController(intent, animated);
    }

    protected void presentBookViewController(PapyrusBook book, String target) {
        // Forwards to the host's two-argument presentBookViewControllerForEpisode.
        mMainViewController.presentBookViewControllerForEpisode(book, target);
    }

    protected void presentBookViewControllerForEpisode(PapyrusBook book, String target, long position, boolean animated) {
        mMainViewController.presentBookViewControllerForEpisode(book, target, position, animated);
    }

    protected void presentArticleViewController(PapyrusArticle article) {
        mMainViewController.presentArticleViewController(article);
    }

    protected void presentWebViewController(Uri url) {
        mMainViewController.presentWebViewController(url);
    }

    protected void openBookForItem(MyBooksItem item, String target, boolean animated) {
        mMainViewController.openBookForItem(item, target, animated);
    }

    public HashMap<String, String> getEnvironment() {
        // A new map is built on each call. Any orientation other than Landscape, including
        // Unknown, is reported as "portrait"; subclasses can add keys by overriding.
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put("ORIENTATION", isLandscape() ? "landscape" : "portrait");
        return variables;
    }

    public ArrayList<String> getRequiredMemberships() {
        // Returns null by default; subclasses that need memberships override this.
        return null;
    }

    /*
     * Proxy (Store, Cloud)
     */

    public void queryItemForIdentifier(String identifier, boolean memberAndPriceOnly, RunBlock block) {
        // The query methods below pass their arguments and callback block unchanged to the host;
        // results arrive through the block, not as return values.
        mMainViewController.queryItemForIdentifier(identifier, memberAndPriceOnly, block);
    }

    public void queryItemListForIdentifiers(ArrayList<String> identifiers, boolean memberAndPriceOnly, RunBlock block) {
        mMainViewController.queryItemListForIdentifiers(identifiers, memberAndPriceOnly, block);
    }

    public void queryEventForIdentifier(String identifier, RunBlock block) {
        mMainViewController.queryEventForIdentifier(identifier, block);
    }

    public void queryProductForIdentifier(String identifier, boolean memberAndPriceOnly, RunBlock block) {
        mMainViewController.queryProductForIdentifier(identifier, memberAndPriceOnly, block);
    }

    public void queryProductListForIdentifiers(ArrayList<String> identifiers, boolean memberAndPriceOnly, RunBlock block) {
        mMainViewController.queryProductListForIdentifiers(identifiers, memberAndPriceOnly, block);
    }

    public void queryItemListForProducts(ArrayList<StoreProduct> products, RunBlock block) {
        mMainViewController.queryItemListForProducts(products, block);
    }

    public void queryProductListForPurchases(RunBlock block) {
        mMainViewController.queryProductListForPurchases(block);
    }

    public void queryItemListForProductInvoicesWithHandler(ArrayList<ProductInvoice> invoices, RunBlock block) {
        mMainViewController.queryItemListForProductInvoicesWithHandler(invoices, block);
    }

    public void queryMembershipForIdentifier(String identifier, RunBlock block) {
        mMainViewController.queryMembershipForIdentifier(identifier, block);
    }

    public void queryPointsForIdentifier(String identifier, RunBlock block) {
        mMainViewController.queryPointsForIdentifier(identifier, block);
    }

    public void querySeriesForIdentifier(String identifier, boolean includesSeries, RunBlock block) {
        mMainViewController.querySeriesForIdentifier(identifier, includesSeries, block);
    }

    public void querySeriesListForIdentifiers(ArrayList<String> identifiers, boolean includesSeries, RunBlock block) {
        mMainViewController.querySeriesListForIdentifiers(identifiers, includesSeries, block);
    }

    public void querySeriesListForItems(ArrayList<StoreItem> items, RunBlock block) {
        mMainViewController.querySeriesListForItems(items, block);
    }

    /*
     * SBML View Delegate
     */

    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams params) {
    }

    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object) {
    }

    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean correctAnswer) {
    }

    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String arguments) {
    }

    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper objectHelper) {
        return null;
    }

    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
    }

    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {
        // Goes through freezeWithMessage, so a freeze requested by an SBML view is ignored unless
        // this controller is current.
        freezeWithMessage(message);
    }

    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {
        unfreeze();
    }

    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        return isLandscape();
    }

    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable op) {
        // Operations from SBML views join this controller's own queue rather than the host's.
        addOperation(op);
    }

    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner) {
        return null;
    }

    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group) {
        return null;
    }

    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return null;
    }

    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        // Returns null by default rather than the map built by getEnvironment.
        return null;
    }

    public BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        // SBML views get the host as their root controller, not this sub-screen controller.
        return mMainViewController;
    }

    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    public ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    /*
     * Scroll View Delegate
     */

    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
        // Ignores offsets of 0 and below, and any change of 20 pixels or less from the last
        // recorded offset, so small moves add up until one passes the threshold. Example: last 0,
        // scroll to 25 hides the toolbar and records 25; moving to 10 (difference 15) changes
        // nothing; moving to 3 (difference 22) shows it again and records 3.
        if (mAutoHidesToolbar) {
            int offsetY = scrollView.getScrollY();
            if (Math.abs(mLastScrollOffsetY - offsetY) > 20 && offsetY > 0) {
                if (mLastScrollOffsetY < offsetY) {
                    if (isToolbarVisible()) {
                        hideToolbarAnimated(true);
                    }
                    mScrollsToForward = false;
                } else if (mLastScrollOffsetY > offsetY) {
                    // Showing needs a previous significant move to a larger offset, which cleared
                    // mScrollsToForward, plus a toolbar currently off screen, so repeated moves
                    // toward the top do not restart the animation.
                    if (!mScrollsToForward && !isToolbarVisible()) {
                        showToolbarAnimated(true);
                    }
                    mScrollsToForward = true;
                }
                // Updated only inside the threshold branch; after moves that return to offset 0 it
                // keeps the last positive value.
                mLastScrollOffsetY = offsetY;
            }
        }
    }

    /**
     * Empty scroll and zoom hooks follow, for subclasses to override.
     */
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
    }

    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean willDecelerate) {
    }

    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
    }

    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
    }

    public void scrollViewDidZoom(BKScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {
    }

    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {
    }

    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
    }

    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        // Returns null by default; subclasses override this to supply a view.
        return null;
    }
}
