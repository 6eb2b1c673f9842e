/*
 * Runs each screen as an Activity and maps its lifecycle onto view-controller callbacks such as
 * viewDidLoad, viewWillAppear, viewDidDisappear, rotation and memory warnings, which subclasses
 * override. Presenting a screen stores the presenter in a static field just before startActivity,
 * and the new screen's onCreate claims it, so the two screens link both ways and later dismissals
 * walk that chain. Orientation is kept as bit masks built from enum ordinals, and the chosen
 * orientation is pushed to the shared device object. Most first-time setup waits for the first
 * global layout pass, which the content view must exist for, and a main-thread timer polls heap
 * headroom while the screen is resumed.
 */
package net.jalsavo.papyrus.basekit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Timer;

import net.jalsavo.papyrus.R;

public class BKViewController
        extends Activity
        implements BKJobHandler, View.OnSystemUiVisibilityChangeListener {
    /**
     * Orientation the interface last settled on; after a configuration change it is only updated
     * once layout has run, so it lags behind the status bar orientation until then.
     */
    private BKInterfaceOrientation mInterfaceOrientation;
    private boolean mViewLoaded;
    /**
     * Screen this one has presented and that is still alive; set by the child's onCreate and
     * cleared when the child dismisses or is destroyed.
     */
    private BKViewController mPresentedController;
    private BKViewController mPresentingController;
    /**
     * Set by a presented child as it goes away, so that the next onResume treats the return as the
     * screen reappearing rather than the app coming to the foreground.
     */
    private boolean mDismissingPresentedController;
    /**
     * Becomes true only after the first global layout pass has run the initial callbacks; resume,
     * pause and status bar updates do nothing extra before that.
     */
    private boolean mStarted;
    private boolean mEditing;
    private boolean mDismissing;
    private boolean mNavigationBarHidden;
    private boolean mStatusBarHidden;
    /**
     * Orientation reported by the device on creation and on each configuration change;
     * viewDidLayoutSubviews compares it with the last seen value to detect a rotation.
     */
    private BKInterfaceOrientation mStatusBarOrientation;
    private Timer mMemoryTimer;
    protected BKAppDelegate mAppDelegate;
    protected BKInterfaceOrientation mLastStatusBarOrientation;

    /**
     * Shared across all screens: the root is the main activity, the presenting field hands a
     * presenter to the next screen's onCreate, and the topmost is the screen last resumed or
     * created by presentation.
     */
    private static BKViewController sRootController;
    private static BKViewController sPresentingController;
    private static BKViewController sTopmostController;

    public enum BKStatusBarStyle {
        Default, LightContent
    }

    public enum BKInterfaceOrientation {
        Unknown,
        Portrait,
        PortraitUpsideDown,
        LandscapeLeft,
        LandscapeRight;

        public static boolean isLandscape(BKInterfaceOrientation orientation) {
            return orientation == LandscapeLeft || orientation == LandscapeRight;
        }

        public static boolean isPortrait(BKInterfaceOrientation orientation) {
            return orientation == Portrait || orientation == PortraitUpsideDown;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // UIInterfaceOrientationMask
    //////////////////////////////////////////////////////////////////////////////////////////
    static final public int BKInterfaceOrientationMaskNone = 0;
    /**
     * Each mask sets the bit of its enum ordinal: Portrait is 1 << 1 = 2, upside down 4, landscape
     * left 8, landscape right 16, so the full mask is 30 and Unknown (ordinal 0) is never in any
     * mask.
     */
    static final public int BKInterfaceOrientationMaskPortrait =      (1 << BKInterfaceOrientation.Portrait.ordinal());
    static final public int BKInterfaceOrientationMaskPortraitUpsideDown = (1 << BKInterfaceOrientation.PortraitUpsideDown.ordinal());
    static final public int BKInterfaceOrientationMaskPortraitAll =   BKInterfaceOrientationMaskPortraitUpsideDown | BKInterfaceOrientationMaskPortrait;
    static final public int BKInterfaceOrientationMaskLandscapeLeft = (1 << BKInterfaceOrientation.LandscapeLeft.ordinal());
    static final public int BKInterfaceOrientationMaskLandscapeRight = (1 << BKInterfaceOrientation.LandscapeRight.ordinal());
    static final public int BKInterfaceOrientationMaskLandscapeAll =  BKInterfaceOrientationMaskLandscapeRight | BKInterfaceOrientationMaskLandscapeLeft;
    static final public int BKInterfaceOrientationMaskAll =           BKInterfaceOrientationMaskPortraitAll | BKInterfaceOrientationMaskLandscapeAll;
    static final public int BKInterfaceOrientationMaskAllButUpsideDown = BKInterfaceOrientationMaskPortrait | BKInterfaceOrientationMaskLandscapeAll;

    public BKInterfaceOrientation getInterfaceOrientation() {
        return mInterfaceOrientation;
    }

    /**
     * Maps a configuration to an orientation; any landscape configuration becomes LandscapeLeft,
     * since the configuration does not tell the two landscape sides apart.
     */
    protected BKInterfaceOrientation getInterfaceOrientation(Configuration newConfig) {
        int orientation = newConfig.orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            return BKInterfaceOrientation.Portrait;
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            return BKInterfaceOrientation.LandscapeLeft;
        else
            return BKInterfaceOrientation.Unknown;
    }

    public BKViewController() {
        initAttributes();
    }

    /**
     * Built lazily from the main activity; when that activity is not one of these controllers it
     * is wrapped, so callers always get a controller back.
     */
    public static BKViewController getRootViewController() {
        if (null == sRootController) {
            Activity activity = BaseKit.getMainActivity();

            if (activity instanceof BKViewController)
                sRootController = (BKViewController)activity;
            else
                sRootController = new BKWrapperViewController(activity);
        }
        return sRootController;
    }

    /**
     * Falls back to the root when no screen has been resumed or presented yet; the dialog methods
     * use this as their context.
     */
    public static BKViewController getTopmostViewController() {
        return (null != sTopmostController ? sTopmostController : getRootViewController());
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Timer handling
    //////////////////////////////////////////////////////////////////////////////////////////
    private final static int MB = 1024 * 1024;

    /**
     * Headroom is what the heap may still grow by plus what is free inside it, e.g. max 256 MB,
     * total 220 MB and free 10 MB give 36 + 10 = 46 MB, below 50 MB, so a warning is sent.
     */
    private void handleMemoryTimer() {
        Runtime r = Runtime.getRuntime();

        // Check free memory.
        long maxMemory   = r.maxMemory();
        long totalMemory   = r.totalMemory();
        long freeMemory  = r.freeMemory();
        long availMemory = (maxMemory - totalMemory) + freeMemory;
        if (availMemory < 50 * MB)
            dispatchMemoryWarning();
    }

    /**
     * The handler is bound to the main looper, so each tick runs on the UI thread; the null check
     * ignores ticks still queued after stopMemoryTimer has cleared the field.
     */
    private void startMemoryTimer() {
        mMemoryTimer = TimerUtils.createScheduledTimer(500L, true, true,
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    if (mMemoryTimer != null)
                        handleMemoryTimer();
                }
            });
    }

    /**
     * Paired with startMemoryTimer in onResume, so polling only runs while the screen is in the
     * foreground.
     */
    private void stopMemoryTimer() {
        mMemoryTimer.cancel();
        mMemoryTimer = null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // UIViewController lifecycle
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A non-null static presenter means this activity was started by presentViewController;
        // claim it, link both ways and clear it so no later activity picks it up.
        if (sPresentingController != null) {
            mPresentingController = sPresentingController;
            sPresentingController.mPresentedController = this;
            sPresentingController = null;
            sTopmostController = this;
        }

        mInterfaceOrientation = BKDevice.getCurrentDevice().getInterfaceOrientation();
        mStatusBarOrientation = BKDevice.getCurrentDevice().getInterfaceOrientation();

        // System bar visibility changes trigger a relayout, which in turn reaches the layout
        // callbacks below.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

        updateStatusBarAppearance();
        configureOrientation();
        // The content view must be set here before runOnGlobalLayout, which reads the first child
        // of the content frame to attach its listener.
        loadView(savedInstanceState);
        // Runs once after the first layout, when sizes are known: initial layout hook, status bar
        // update, view loading unless already done, rotation check, then appear, and only then
        // marks the screen started.
        runOnGlobalLayout(new RunBlock() {
            @Override
            public void run(Object value) {
                onInitialLayout();
                onUpdateStatusBarAppearance();
                if (!mViewLoaded) {
                    onLoadView();
                }
                viewDidLayoutSubviews();
                viewWillAppear(true);
                mStarted = true;
            }
        });
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sTopmostController = this;
        // Nothing happens on the first resume before layout; later, returning from a presented
        // screen counts as reappearing, while any other resume means the whole app came back to
        // the foreground.
        if (mStarted) {
            if (mPresentedController != null || mDismissingPresentedController) {
                viewWillAppear(true);
            } else {
                mAppDelegate.didEnterForeground();
            }
            mDismissingPresentedController = false;
        }
        startMemoryTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mStarted) {
            // Pausing because this screen is presenting another, or because it is finishing, is a
            // disappearance; any other pause means the app went to the background.
            if (sPresentingController == this || isFinishing()) {
                viewDidDisappear(true);
            }
            else {
                mAppDelegate.didEnterBackground();
            }
        }
        stopMemoryTimer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        BaseKit.configureDisplayMetrics();
        BKDevice.getCurrentDevice().didChangeRotation();

        mStatusBarOrientation = BKDevice.getCurrentDevice().getInterfaceOrientation();
        runOnGlobalLayout(new RunBlock() {
            @Override
            public void run(Object value) {
                viewDidLayoutSubviews();
                mInterfaceOrientation = mStatusBarOrientation;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Subclasses return true from handleBackPressed to consume the key; otherwise the screen
        // dismisses itself.
        if (!handleBackPressed()) {
            dismissViewController(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied whenever the window regains focus, since the device may have been turned
            // while another window had focus.
            configureOrientation();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        didReceiveMemoryWarning();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the two running-memory levels count as warnings; background trim levels are passed
        // to the superclass alone.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL || level == TRIM_MEMORY_RUNNING_LOW) {
            didReceiveMemoryWarning();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unlinks from the presenter and flags it, so its next onResume calls viewWillAppear
        // instead of the foreground callback.
        if (mPresentingController != null) {
            mPresentingController.mDismissingPresentedController = true;
            mPresentingController.mPresentedController = null;
            mPresentingController = null;
        }
        mDismissing = false;
        viewDidUnload();
        release();
    }

    /**
     * Called from the constructor, before onCreate, so the app delegate is available to every
     * lifecycle method.
     */
    protected void initAttributes() {
        mAppDelegate = BKAppDelegate.getSharedDelegate();
    }

    /**
     * Uses the device orientation when its bit is in the allowed mask; e.g. on a tablet the mask
     * is 26, so an upside-down device (bit 4) falls back to the preferred orientation.
     */
    public void configureOrientation() {
        BKInterfaceOrientation orientation;
        int availableOrientations = getAvailableInterfaceOrientations();
        BKInterfaceOrientation currentOrientation = BKDevice.getCurrentDevice().getDeviceOrientation();
        if ((availableOrientations & (1 << currentOrientation.ordinal())) != 0) {
            orientation = currentOrientation;
        }
        else {
            orientation = getPreferredInterfaceOrientation();
        }
        BKDevice.getCurrentDevice().setInterfaceOrientation(orientation);
        mInterfaceOrientation = orientation;
        mStatusBarOrientation = orientation;
    }

    /**
     * Loads the layout named by getXmlName, which subclasses override; the base version returns
     * null.
     */
    protected void loadView(Bundle savedInstanceState) {
        String name = getXmlName();
        setContentView(BaseKit.loadFromXml(name));
    }

    protected void onInitialLayout() {};

    /**
     * Sets the loaded flag before viewDidLoad so the view is loaded only once, whether through
     * getView, didFinishLaunching or the first layout.
     */
    protected void onLoadView() {
        mViewLoaded = true;
        viewDidLoad();
    }

    protected void viewDidLoad() {
    }

    protected void viewDidUnload() {
    }

    protected void viewWillAppear(boolean animated) {
    }

    protected void viewDidDisappear(boolean animated) {
    }

    public void release() {
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Message handling thru Activities
    //////////////////////////////////////////////////////////////////////////////////////////
    public boolean handleJob(BKJob job) {
        // Returns false to report the job as not handled; subclasses override to accept jobs.
        return false;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Dialog handling
    //////////////////////////////////////////////////////////////////////////////////////////
    public void showMessage(String message) {
        // Escaped newlines in the text are turned into real line breaks before showing, as in the
        // alert methods below.
        new BKToast(BKString.getStringByUnescapingNewline(message)).show();
    }

    public void alertMessage(String message) {
        // The dialog is built on the topmost screen rather than on this one, so it shows even when
        // called on a screen that is covered.
        AlertDialog.Builder builder = new AlertDialog.Builder(getTopmostViewController());
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    public void alertMessageWithError(String message, int errorCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getTopmostViewController());
        // The error code is appended to the text, e.g. "Upload failed" with code 5 becomes "Upload
        // failed (ERROR=5)".
        message = String.format("%s (ERROR=%d)", message, errorCode);

        builder.setTitle(R.string.alert_notify);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * The handler runs with a null argument only when OK is pressed; cancelling the dialog does
     * not call it.
     */
    public void alertMessageWithHandler(String message, final RunBlock handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getTopmostViewController());

        builder.setTitle(R.string.alert_notify);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        handler.run(null);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        View view = getRootView();
        view.requestLayout();
    }

    /**
     * One-shot: the listener removes itself on the first layout pass before running the handler
     * with null, so the handler runs once per call.
     */
    protected void runOnGlobalLayout(final RunBlock handler) {
        ViewGroup contentView = getContentView();
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                handler.run(null);
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // UIAlertViewDelegate
    //////////////////////////////////////////////////////////////////////////////////////////
    public void promptMessageWithNumber(final int number, String title, String message,
                                        final String cancelButtonTitle, String... buttonTitles) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getTopmostViewController());
        String[] otherButtonTitles = buttonTitles;

        builder.setTitle(title);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));

        if (otherButtonTitles != null && otherButtonTitles.length > 0)
            builder.setPositiveButton(otherButtonTitles[0],
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int buttonIndex = 0;
                        if (cancelButtonTitle != null) {
                            buttonIndex = 1;
                        }
                        didClickButtonAtIndex(buttonIndex, number);
                        dialog.dismiss();
                    }
                });

        if (cancelButtonTitle != null)
            builder.setNegativeButton(cancelButtonTitle,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        didClickButtonAtIndex(0, number);
                        dialog.dismiss();
                    }
                });

        // A dialog has a single neutral button, so three or more titles put the ones after the
        // first in a list under the message. A null ends the titles, as callers pass them.
        int titleCount = 0;
        while (otherButtonTitles != null && titleCount < otherButtonTitles.length && otherButtonTitles[titleCount] != null) {
            titleCount++;
        }
        final ListView extraButtonList = new ListView(getTopmostViewController());
        // With one or two titles the list stays detached; a second title becomes the neutral
        // button, e.g. with a cancel title it reports index 2.
        if (titleCount > 2) {
            extraButtonList.setAdapter(new ArrayAdapter<String>(getTopmostViewController(), android.R.layout.simple_list_item_1, Arrays.copyOfRange(otherButtonTitles, 1, titleCount)));
            builder.setView(extraButtonList);
        } else if (otherButtonTitles != null) {

            for (int i = 1; i < otherButtonTitles.length && otherButtonTitles[i] != null; i++) {
                final int buttonIndex = i + (cancelButtonTitle != null ? 1 : 0);

                builder.setNeutralButton(otherButtonTitles[i],
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            didClickButtonAtIndex(buttonIndex, number);
                            dialog.dismiss();
                        }
                    });
            }
        }
        final AlertDialog dialog = builder.create();
        // Listener for the list rows; the offset of 2 or 1 skips the cancel and first titles so
        // indices match the button order above.
        extraButtonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                didClickButtonAtIndex(((cancelButtonTitle != null) ? 2 : 1) + position, number);
                dialog.dismiss();
            }
        });
        // Not cancelable, so the user must pick one of the buttons and some index is always
        // reported.
        dialog.setCancelable(false);
        dialog.show();
    }

    protected void didClickButtonAtIndex(int buttonIndex, int number) {
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Presenting view controllers
    //////////////////////////////////////////////////////////////////////////////////////////
    public void presentViewController(Intent intent, boolean animated) {
        sPresentingController = this;
        startActivity(intent);
    }

    public void dismissViewController(boolean animated) {
        // A screen with a presented child forwards the call upward, so dismissing any screen in
        // the chain closes the topmost one first.
        if (mPresentedController != null) {
            mPresentedController.dismissViewController(animated);
            return;
        }

        // Tells the presenter it is getting its screen back, so its onResume reports reappearance.
        if (mPresentingController != null) {
            mPresentingController.mDismissingPresentedController = true;
            mPresentingController.mPresentedController = null;
        }

        mPresentingController = null;
        mDismissing = true;
        finish();
        // A zero transition after finish suppresses the closing animation when no animation is
        // wanted.
        if (!animated) {
            overridePendingTransition(0, 0);
        }
    }

    public BKViewController getPresentedViewController() {
        return mPresentedController;
    }

    public BKViewController getPresentingViewController() {
        return mPresentingController;
    }

    public boolean isBeingDismissed() {
        return mDismissing;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Presentation downcalls
    //////////////////////////////////////////////////////////////////////////////////////////
    public void didFinishLaunching() {
        // Loads the view if the first layout has not done so yet, so viewDidLoad still runs once.
        if (!mViewLoaded) onLoadView();
    }

    public void didEnterForeground() {

    }

    public void didEnterBackground() {

    }

    /**
     * Entry point for the memory timer; subclasses override didReceiveMemoryWarning, which the
     * system memory callbacks also reach.
     */
    public void dispatchMemoryWarning() {
        didReceiveMemoryWarning();
    }

    protected void didReceiveMemoryWarning() {

    }

    protected boolean handleBackPressed() {
        return false;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Status/NavigationBar handling
    //////////////////////////////////////////////////////////////////////////////////////////
    public void clearStatusBarColor() {

    }

    public void setStatusBarColor(Color color) {

    }

    protected BKStatusBarStyle getPreferredStatusBarStyle() {
        return BKStatusBarStyle.LightContent;
    }

    protected boolean prefersStatusBarHidden() {
        return false;
    }

    /**
     * Before the screen has started, only the window flag changes; the first-layout block in
     * onCreate calls onUpdateStatusBarAppearance itself.
     */
    public void updateStatusBarAppearance() {
        setStatusBarHidden(prefersStatusBarHidden(), true);
        if (mStarted) {
            ViewGroup view = getView();
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    onUpdateStatusBarAppearance();
                }
            });
        }
    }

    protected void onUpdateStatusBarAppearance() {

    }

    public void setNavigationBarHidden(boolean navigationBarHidden, boolean animated) {
        View decorView = getWindow().getDecorView();

        if (navigationBarHidden) {
            // Hides both bars in sticky immersive mode and lays the content out under them;
            // showing keeps only the stable layout flag.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        mNavigationBarHidden = navigationBarHidden;
    }

    public void setStatusBarHidden(boolean statusBarHidden, boolean animated) {
        if (statusBarHidden) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mStatusBarHidden = statusBarHidden;
    }

    public boolean isNavigationBarHidden() {
        return mNavigationBarHidden;
    }

    public boolean isStatusBarHidden() {
        return mStatusBarHidden;
    }

    /**
     * All four orientations by default; tablets drop upside down, leaving 30 & ~4 = 26.
     */
    public int getAvailableInterfaceOrientations() {
        int availableOrientations = BKInterfaceOrientationMaskAll;
        if (BaseKit.isTablet()) {
            availableOrientations = availableOrientations & ~BKInterfaceOrientationMaskPortraitUpsideDown;
        }
        return availableOrientations;
    }

    /**
     * With both kinds allowed, portrait wins: current portrait, then device portrait, then current
     * or device landscape, else LandscapeRight, e.g. with current and device both Unknown the
     * result is LandscapeRight. A portrait-only mask falls back to Portrait, as does an empty
     * mask.
     */
    protected BKInterfaceOrientation getPreferredInterfaceOrientation() {
        int availableOrientation = getAvailableInterfaceOrientations();
        BKInterfaceOrientation currentOrientation = getInterfaceOrientation();
        BKInterfaceOrientation deviceOrientation = BKDevice.getCurrentDevice().getDeviceOrientation();

        if ((availableOrientation & BKInterfaceOrientationMaskLandscapeAll) != 0) {
            if ((availableOrientation & BKInterfaceOrientationMaskPortraitAll) != 0) {
                if (BKInterfaceOrientation.isPortrait(currentOrientation)) {
                    return currentOrientation;
                }
                else if (BKInterfaceOrientation.isPortrait(deviceOrientation)) {
                    return deviceOrientation;
                }
            }

            if (BKInterfaceOrientation.isLandscape(currentOrientation)) {
                return currentOrientation;
            }
            else if (BKInterfaceOrientation.isLandscape(deviceOrientation)) {
                return deviceOrientation;
            }
            else {
                return BKInterfaceOrientation.LandscapeRight;
            }
        }
        else if ((availableOrientation & BKInterfaceOrientationMaskPortraitAll) != 0) {
            if (BKInterfaceOrientation.isPortrait(currentOrientation)) {
                return currentOrientation;
            }
            else if (BKInterfaceOrientation.isPortrait(deviceOrientation)) {
                return deviceOrientation;
            }
            else {
                return BKInterfaceOrientation.Portrait;
            }
        }
        return BKInterfaceOrientation.Portrait;
    }

    /**
     * Refused whenever rotation is locked or shouldAutorotate is false; Unknown maps to bit 1,
     * which no mask contains, so it is always refused.
     */
    protected boolean shouldAutorotateToInterfaceOrientation(BKInterfaceOrientation orientation) {
        if (!BaseKit.isRotationLocked() && shouldAutorotate()) {
            int interfaceOrientationMasks = getAvailableInterfaceOrientations();
            int mask = 1 << orientation.ordinal();

            if ((mask & interfaceOrientationMasks) != 0) {
                return true;
            }
        }
        return false;
    }

    protected void willRotateToInterfaceOrientation(BKInterfaceOrientation orientation, int duration) {
    }

    protected void didRotateFromInterfaceOrientation(BKInterfaceOrientation fromInterfaceOrientation) {
    }

    /**
     * Fires the rotation callbacks only when no screen is presented on top and the new orientation
     * is allowed; on the first layout the last orientation is still null, so any status bar
     * orientation counts as a change. The did-rotate call follows 200 ms after will-rotate.
     */
    protected void viewDidLayoutSubviews() {
        final BKInterfaceOrientation fromInterfaceOrientation = mLastStatusBarOrientation;
        BKInterfaceOrientation toInterfaceOrientation = getStatusBarOrientation();

        if (mPresentedController == null && (toInterfaceOrientation != fromInterfaceOrientation) &&
                shouldAutorotateToInterfaceOrientation(toInterfaceOrientation)) {
            int milliseconds = 200;

            willRotateToInterfaceOrientation(toInterfaceOrientation, milliseconds);
            BaseKit.performBlockAfterDelay(milliseconds, new Runnable() {
                @Override
                public void run() {
                    didRotateFromInterfaceOrientation(fromInterfaceOrientation);
                }
            });
        }
        // Recorded even when no callbacks ran, so a refused orientation is not reported again on
        // the next layout.
        mLastStatusBarOrientation = toInterfaceOrientation;
    }

    public int getSupportedInterfaceOrientations() {
        return getAvailableInterfaceOrientations();
    }

    public BKInterfaceOrientation getPreferredInterfaceOrientationForPresentation() {
        return getPreferredInterfaceOrientation();
    }

    public BKInterfaceOrientation getStatusBarOrientation() {
        return mStatusBarOrientation;
    }

    public boolean shouldAutorotate() {
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // View handling
    //////////////////////////////////////////////////////////////////////////////////////////
    public void setEditing(boolean editing) {
        mEditing = editing;
    }

    public boolean isEditing() {
        return mEditing;
    }

    /**
     * Ignores the given subview and passes null to a method whose body is empty.
     */
    public void setScrollsToTopOnSubview(View subview) {
        disableScrollsToTopForAllSubviewsOf(null);
    }

    public void disableScrollsToTopForAllSubviewsOf(View view) {


    }

    protected String getXmlName() {
        return null;
    }

    /**
     * Loads the view on first access, so callers may ask for it before the first layout has run.
     */
    public ViewGroup getView() {
        if (!mViewLoaded) onLoadView();
        return getContentView();
    }

    public boolean hasNavigationBar() {
       // A real screen size that differs from the usable size means system bars take part of the
       // display.
       return !BaseKit.getScreenSize().equals(BaseKit.getRealScreenSize());
    }

    /**
     * The first child of the content frame is the root inflated by setContentView in loadView.
     */
    protected ViewGroup getContentView() {
        ViewGroup decorView = (ViewGroup)findViewById(android.R.id.content);
        return (ViewGroup)decorView.getChildAt(0);
    }

    public ViewGroup getRootView() {
        return getContentView();
    }
}
