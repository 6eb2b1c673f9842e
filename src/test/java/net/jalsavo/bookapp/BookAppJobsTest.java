package net.jalsavo.bookapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalmerix.bookapp.ViewerActivity;

import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.bookapp.passcodeview.PasscodeViewController;
import net.jalsavo.bookapp.storeview.StoreViewController;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.ScreenLockerService;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.storebase.BookAppBaseDelegate;
import net.jalsavo.storebase.UserSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import start.bookapp.DeviceBookAppDelegate;

/**
 * The BookApp's jobs from its start: launch to the main catalog and the last sub-view, deep links,
 * the passcode lock, the push token, the screen locker at boot and the viewer entry of Libropia.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceBookAppDelegate.class)
public class BookAppJobsTest {

    private ActivityController<MainViewController> mLaunched;

    private MainViewController start(Intent intent) {
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
        }
        return mLaunched.get();
    }

    /**
     * The app quits, and its process with it: the stores the application keeps for its lifetime (and their
     * timers) are let go, since they would outlive this test in the shared test run.
     */
    @After
    public void quit() {
        if (mLaunched != null) {
            mLaunched.pause().stop().destroy();
            for (BKSingleInstance store : new BKSingleInstance[] { MainStore.getMainStore(), MyBooksStorage.getMainStorage() }) {
                for (int refs = ReflectionHelpers.getField(store, "mRefCount"); refs > 0; refs--) {
                    store.unlockRef();
                }
            }
        }
    }

    private MainViewController start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void launchShowsTheDefaultSubViewOfTheMainCatalog() {
        MainViewController controller = start();
        assertEquals("V_STORE", controller.getCurrentSubView());
        assertTrue(controller.getControllerForSubView("V_STORE") instanceof StoreViewController);
    }

    @Test
    public void launchRestoresTheLastSubView() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("MainView:RecentSubView", "V_MYBOOKS").commit();
        assertEquals("V_MYBOOKS", start().getCurrentSubView());
    }

    @Test
    public void deepLinkActionSwitchesTheSubView() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("dalmerix://app?action=subview&subview=V_SETTINGS&switch-subview=yes&needs-updating-catalog=no"));
        MainViewController controller = start(intent);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("V_SETTINGS", controller.getCurrentSubView());
    }

    @Test
    public void screenOffLocksTheAppOnlyWithAPasscode() {
        MainViewController controller = start();
        BookAppBaseDelegate delegate = (BookAppBaseDelegate) BKAppDelegate.getSharedDelegate();
        delegate.didScreenTurnOff();
        assertNull(controller.getControllerForSubView("V_PASSCODE"));

        UserSettings.getMainSettings().setPasscode("2580");
        delegate.didScreenTurnOff();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.getControllerForSubView("V_PASSCODE") instanceof PasscodeViewController);
        assertTrue(UserSettings.getMainSettings().isRightPasscode("2580"));
    }

    @Test
    public void pushTokenFromFirebaseSurvivesTheLaunch() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BookApp:deviceToken", "fcm-token").commit();
        start();
        assertEquals("fcm-token", ((BookAppBaseDelegate) BKAppDelegate.getSharedDelegate()).getDeviceToken());
    }

    @Test
    public void bootStartsTheScreenLockerWhenEnabled() {
        UserSettings.getMainSettings().setScreenLockerEnabled(true);
        new BootCompletedReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent service = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreenLockerService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void libropiaViewerImportsIntoTheBookAppOrOpensInIt() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ViewerActivity viewer = new ViewerActivity();
        viewer.attach(host);
        viewer.open("/sdcard/books/a.bxp");
        Intent started = org.robolectric.Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(MainViewController.class.getName(), started.getComponent().getClassName());
        assertEquals("import", started.getData().getQueryParameter("action"));
        assertEquals("/sdcard/books/a.bxp", started.getData().getQueryParameter("path"));

        start();
        viewer.open("/sdcard/books/missing.bxp");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("잘못된 파일입니다.", org.robolectric.Shadows.shadowOf(alert).getMessage().toString());
    }
}
