/*
 * Tests the settings screen under Robolectric against a local gateway whose data reports an app
 * version of 9.0.0. Before each test, the member's id, a push-use flag of "Y" and a push token are
 * stored. setUp then builds the screen and waits for the latest-version label to end with 9.0.0,
 * so every test starts after the version answer has arrived. The tests check the views, the shared
 * data, the gateway's users rows and the intents the screens start. The class-level NATIVE
 * graphics mode applies to each test.
 */
package eco.app.libropia.v2.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaActivity;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.web.LibropiaWebView;
import libropia.gateway.GatewayServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The settings tab against the gateway: version check, push and in/out alert switches, web pages, logout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsMainActivityTest {

    private GatewayServer gateway;
    private Application app;
    /**
     * The settings screen is built once per test in setUp and shared by the test methods.
     */
    private Activity settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The appVersion field is inserted just before the "notice" key of the shared data.
        gateway = TestGateway.start(TestGateway.DATA.replace("\"notice\":", "\"appVersion\":\"9.0.0\",\"notice\":"));
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        // The key is the text of the show_libropia_push_use resource; storing "Y" makes the push
        // switch start selected.
        LibropiaUtil.setSharedData(app, app.getString(R.string.show_libropia_push_use), "Y");
        LibropiaUtil.setSharedData(app, "pushToken", "token-1");
        settings = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        TextView latest = settings.findViewById(AppResources.id.textLatestVersion);
        // Waiting here makes each test see the finished version check.
        TestGateway.waitFor(() -> latest.getText().toString().endsWith("9.0.0"));
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void newerServerVersionOffersTheMarketAndSwitchesAreStored() throws Exception {
        View market = settings.findViewById(AppResources.id.btnGoMarket);
        assertEquals(View.VISIBLE, market.getVisibility());
        TestGateway.assertShown(settings.findViewById(AppResources.id.textAppVersion));
        TestGateway.assertShown(settings.findViewById(AppResources.id.textLatestVersion));
        TestGateway.tap(market);
        // Only the market scheme and path are checked, not the package id after it.
        assertTrue(shadowOf(settings).getNextStartedActivity().getData().toString().startsWith("market://details?id="));

        // push off: confirmed, stored and sent with the token
        View push = settings.findViewById(AppResources.id.btnUsePush);
        assertTrue(push.isSelected());
        TestGateway.tap(push);
        // The push-off question is confirmed first; the completion dialog is then awaited.
        TestGateway.confirm(TestGateway.waitForDialog("해제"));
        TestGateway.waitForDialog("푸시 설정이 완료되었습니다.");
        // The gateway's first users row must carry both the new flag and the token stored in
        // setUp.
        JsonObject user = gateway.data().getAsJsonArray("users").get(0).getAsJsonObject();
        assertEquals("N", user.get("isPushUseYn").getAsString());
        assertEquals("token-1", user.get("pushSerialNo").getAsString());
        assertEquals("N", LibropiaUtil.getSharedData(app, app.getString(R.string.show_libropia_push_use)));

        // the in/out alert is a local switch
        TestGateway.tap(settings.findViewById(AppResources.id.btnInOutCheck));
        // A single tap stores "Y" under the in_out_file_name key; the gateway is not consulted.
        assertEquals("Y", LibropiaUtil.getSharedData(app, app.getString(R.string.in_out_file_name)));
    }

    @Test
    public void pushQuestionDismissedWithBackKeepsTheSwitchAndLogoutStillAsks() throws Exception {
        View push = settings.findViewById(AppResources.id.btnUsePush);
        TestGateway.tap(push);
        // cancel() dismisses the dialog as the back key would; idling the main looper runs any
        // pending reaction before the checks.
        TestGateway.waitForDialog("해제").cancel();
        ShadowLooper.idleMainLooper();
        // Because the dismissed question was not confirmed, both the switch and the stored flag
        // must stay as setUp left them.
        assertTrue(push.isSelected());
        assertEquals("Y", LibropiaUtil.getSharedData(app, app.getString(R.string.show_libropia_push_use)));
        settings.findViewById(AppResources.id.btnLogout).performClick();
        // Logout must still ask its question after the dismissed push dialog.
        TestGateway.waitForDialog("로그아웃 하시겠습니까?");
    }

    @Test
    public void qnaPageOpensInTheAppWebViewWhichHandsPhoneLinksToTheDialer() throws Exception {
        // the guide and notice entries show beside it
        TestGateway.assertShown(settings.findViewById(AppResources.id.useGuideLayout));
        TestGateway.assertShown(settings.findViewById(AppResources.id.noticeLayout));
        TestGateway.tap(settings.findViewById(AppResources.id.questionLayout));
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(LibropiaWebView.class.getName(), page.getComponent().getClassName());

        Activity web = Robolectric.buildActivity(LibropiaWebView.class, page).setup().get();
        WebView view = web.findViewById(AppResources.id.libWebView);
        // The page URL is built from the local gateway address and carries the member's id as a
        // query parameter.
        assertEquals("http://127.0.0.1:18090/web/qna.html?userId=reader@libropia.test", shadowOf(view).getLastLoadedUrl());
        // A true return means the web view does not load the tel: link itself; the dialer intent
        // checked next is started instead.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:0212345678"));
        assertEquals("tel:0212345678", shadowOf(web).getNextStartedActivity().getData().toString());
        // the close square carries its word and a tap closes the page
        View close = web.findViewById(AppResources.id.btnClose);
        assertEquals("닫기", TestGateway.wordOn(close));
        TestGateway.tap(close);
        // isFinishing shows the tap called finish on the page.
        assertTrue(web.isFinishing());
    }

    @Test
    public void logoutClearsTheMemberAndRestartsTheApp() throws Exception {
        settings.findViewById(AppResources.id.btnLogout).performClick();
        TestGateway.confirm(TestGateway.waitForDialog("로그아웃 하시겠습니까?"));
        TestGateway.confirm(TestGateway.waitForDialog("로그아웃 되었습니다."));
        assertEquals(LibropiaActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // After logout the stored member id reads as empty.
        assertEquals("", LibropiaUtil.getUserId(app, true, false));
        // The push flag may be cleared or set to something else; the check only requires that it
        // is no longer "Y".
        assertFalse("Y".equals(LibropiaUtil.getSharedData(app, app.getString(R.string.show_libropia_push_use))));
    }
}
