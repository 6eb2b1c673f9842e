/*
 * Starts the launcher activity against a loopback gateway and follows the screens it opens. Setup
 * registers the TedPermission provider and grants both location permissions. Each test starts its
 * own gateway, which tearDown stops. A member with a stored id is synced into the local database
 * and sent to the main screen. When the gateway data enables a notice, the notice screen comes
 * first, its answer is recorded, and the login screen follows. At the next start the notice stays
 * hidden.
 */
package eco.app.libropia.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.member.LibropiaMemberLoginActivity;
import libropia.gateway.GatewayServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LibropiaActivityTest {

    private GatewayServer gateway;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The provider must exist before any launcher runs, because passPermissions builds
        // TedPermission's screen, which relies on it.
        TestGateway.setUpPermissionProvider();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void returningMemberIsSyncedAndLandsOnTheMainScreen() throws Exception {
        // Each test starts the gateway itself because the second test needs different data.
        gateway = TestGateway.start(TestGateway.DATA);
        LibropiaUtil.setUserId(app, "reader@libropia.test");

        Activity launcher = Robolectric.buildActivity(LibropiaActivity.class).setup().get();
        // passPermissions answers the permission screen if the launcher opened one, then returns
        // the next activity the launcher started.
        Intent next = TestGateway.passPermissions(launcher);

        assertEquals("eco.app.libropia.v2.lib.LibMainActivity", next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // The sync writes the library list into defaultInfo.sqlite, so code 111042 resolves to the
        // library name given in the gateway data.
        assertTrue(app.getDatabasePath("defaultInfo.sqlite").exists());
        assertEquals("중앙도서관", new LibManageListDBHelper(app).getLib("111042").getLibName());
    }

    @Test
    public void noticeIsShownOnceThenTheLoginScreenGates() throws Exception {
        // The pattern must match DATA's text exactly; otherwise replace changes nothing and the
        // notice stays disabled. The new notice has id N7 and sets both dontShowAgain and runApp
        // to Y.
        gateway = TestGateway.start(TestGateway.DATA.replace("\"notice\":{\"enabled\":\"N\"}",
                "\"notice\":{\"enabled\":\"Y\",\"id\":\"N7\",\"content\":\"http://127.0.0.1:18090/web/n7.html\",\"dontShowAgain\":\"Y\",\"runApp\":\"Y\"}"));

        Activity launcher = Robolectric.buildActivity(LibropiaActivity.class).setup().get();
        ShadowActivity.IntentForResult notice = waitForResult(launcher);
        assertEquals(LibropiaNoticeActivity.class.getName(), notice.intent.getComponent().getClassName());
        assertEquals(GlobalVariable.LIBROPIA_NOTICE_ACTIVITY, notice.requestCode);
        assertEquals("http://127.0.0.1:18090/web/n7.html", notice.intent.getStringExtra("url"));

        // This is the notice screen's answer: checked true with the notice id, which leads the
        // launcher to store N7 under the notice flag, as checked below.
        Intent answer = new Intent().putExtra("checked", true).putExtra("id", "N7").putExtra("runApp", "Y");
        shadowOf(launcher).receiveResult(notice.intent, Activity.RESULT_OK, answer);

        ShadowActivity.IntentForResult login = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(LibropiaMemberLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(GlobalVariable.LIBROPIA_LOGIN_ACTIVITY, login.requestCode);
        assertEquals("N7", LibropiaUtil.getSharedData(app, app.getString(R.string.libropia_notice_flag)));

        // a notice marked "don't show again" is not shown at the next start
        while (shadowOf(app).getNextStartedActivity() != null) { }
        // Draining both queues, the application's just above and the first launcher's here, leaves
        // nothing stale for the second launcher's check.
        while (shadowOf(launcher).getNextStartedActivityForResult() != null) { }
        Activity second = Robolectric.buildActivity(LibropiaActivity.class).setup().get();
        assertEquals(LibropiaMemberLoginActivity.class.getName(), waitForResult(second).intent.getComponent().getClassName());
    }

    /**
     * Answers the permission screen, then polls the main looper until the launcher has started an
     * activity for result, and returns it. The one-element array lets the lambda pass out what it
     * found. It fails with waitFor's AssertionError after the timeout.
     */
    private static ShadowActivity.IntentForResult waitForResult(Activity launcher) throws InterruptedException {
        TestGateway.passPermissions(launcher);
        ShadowActivity.IntentForResult[] started = {null};
        TestGateway.waitFor(() -> (started[0] = shadowOf(launcher).getNextStartedActivityForResult()) != null);
        return started[0];
    }
}
