/*
 * Covers the app-level member flows: login, a login retried after its spinner is cancelled,
 * sign-up through the agreement screens, leaving the service, password reset by a mailed number,
 * and a nickname change. Every test runs against a gateway started in setUp from DATA plus an
 * agreement block whose service terms repeat one article twelve times. The tests fill fields
 * through type, press buttons and answer dialogs through TestGateway. They then check both the
 * shared data on the device and the data the gateway stored.
 */
package eco.app.libropia.v2.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.function.BooleanSupplier;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaActivity;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.settings.leave.LibropiaLeaveActivity;
import libropia.gateway.GatewayServer;
import net.jalsavo.bookapp.BookAppServerTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login, sign-up and leave against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LibropiaMemberTest {

    private GatewayServer gateway;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the service terms: twelve articles, longer than the screen
        StringBuilder terms = new StringBuilder();
        // The articles are numbered 1 to 12, so "제12조" occurs only once and marks the last article
        // for the scroll check.
        for (int i = 1; i <= 12; i++) {
            terms.append("<p>제").append(i).append("조 이 약관은 도서관 서비스의 이용 조건과 절차를 정합니다.</p>");
        }
        // The terms go inside a JSON string value; the paragraphs contain no double quotes, so the
        // gateway data stays valid JSON.
        gateway = TestGateway.start(TestGateway.DATA.replace("\"notice\":", "\"agreement\":{\"service\":\"" + terms
                + "\",\"private\":\"개인정보 수집 및 이용\",\"location\":\"위치정보 수집 및 이용\"},\"notice\":"));
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /**
     * Casts to EditText, so the id must name an EditText on that screen.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void loginStoresTheMemberEncryptedAndAnswersOk() throws Exception {
        Activity login = Robolectric.buildActivity(LibropiaMemberLoginActivity.class).setup().get();
        type(login, AppResources.id.editId, "reader@libropia.test");
        type(login, AppResources.id.editPw, "reader1234");
        login.findViewById(AppResources.id.btnLogin).performClick();

        // The result code and the stored data are checked only after the completion dialog is
        // confirmed.
        TestGateway.confirm(TestGateway.waitForDialog("로그인이 완료"));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("reader@libropia.test", LibropiaUtil.getUserId(app, true, false));
        assertEquals("reader1234", LibropiaUtil.getUserPw(app));
        // The nickname comes from the gateway's login answer, because the test never typed one.
        assertEquals("독서가", LibropiaUtil.getSharedData(app, app.getString(R.string.libropia_user_nickname)));
        // kept encrypted on the device
        assertFalse(LibropiaUtil.getSharedData(app, app.getString(R.string.libropia_login_id)).contains("reader"));
    }

    @Test
    public void wrongPasswordShowsTheGatewayMessageAndStoresNothing() throws Exception {
        Activity login = Robolectric.buildActivity(LibropiaMemberLoginActivity.class).setup().get();
        type(login, AppResources.id.editId, "reader@libropia.test");
        type(login, AppResources.id.editPw, "wrong-password");
        login.findViewById(AppResources.id.btnLogin).performClick();

        TestGateway.waitForDialog("일치하지 않습니다");
        // An empty id means the failed login left nothing stored.
        assertEquals("", LibropiaUtil.getUserId(app, true, false));
        // The login screen stays open so the member can try again.
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginIsTriedAgainAfterItsSpinnerIsCancelled() throws Exception {
        Activity login = Robolectric.buildActivity(LibropiaMemberLoginActivity.class).setup().get();
        type(login, AppResources.id.editId, "reader@libropia.test");
        type(login, AppResources.id.editPw, "reader1234");
        login.findViewById(AppResources.id.btnLogin).performClick();
        // the member backs out of the spinner; once the cancelled request is over, the button logs in again
        AlertDialog spinner = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the spinner dialog backs out of the login while its request may still be
        // running.
        spinner.cancel();
        // The click is repeated inside the poll because a press made while the cancelled request
        // is still running brings no new dialog. The loop ends once some dialog other than the
        // spinner is the latest.
        TestGateway.waitFor(() -> {
            login.findViewById(AppResources.id.btnLogin).performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != spinner;
        });
        TestGateway.confirm(TestGateway.waitForDialog("로그인이 완료"));
        assertEquals("reader@libropia.test", LibropiaUtil.getUserId(app, true, false));
    }

    @Test
    public void signUpAfterTheAgreementRegistersTheMemberWithTheGateway() throws Exception {
        // each of the three boxes shows, and shows ticked once tapped; with all three ticked the agree button goes on to sign-up
        Activity agreement = Robolectric.buildActivity(LibropiaUserAgreementActivity.class).setup().get();
        // The agreement screen opens with a dialog that has to be confirmed before its boxes can
        // be tapped.
        TestGateway.confirm(TestGateway.waitForDialog(app.getString(R.string.msg_libropia_regist)));
        // the service terms' full text: a finger's drags bring its last article into view, and Close leaves it
        TestGateway.tap(agreement.findViewById(AppResources.id.btnServiceDetail));
        // The full-text screen is built from the intent the agreement screen started, so it
        // receives the same extras.
        Activity fullText = Robolectric.buildActivity(LibropiaUserAgreementDetailActivity.class, shadowOf(agreement).getNextStartedActivity()).setup().get();
        TextView terms = fullText.findViewById(AppResources.id.textAgree);
        Layout lines = terms.getLayout();
        // lastArticle is the layout line index holding the start of the twelfth article.
        int lastArticle = lines.getLineForOffset(terms.getText().toString().indexOf("제12조"));
        Rect shown = new Rect();
        // The check passes when the visible rect begins at or above the last article's first line
        // and reaches the bottom of the last line, so the whole final article is in view.
        BooleanSupplier lastArticleShown = () -> terms.getLocalVisibleRect(shown) && shown.top <= lines.getLineTop(lastArticle)
                && shown.bottom >= lines.getLineBottom(lines.getLineCount() - 1);
        // At most ten drags on the root view, stopping as soon as the last article shows.
        for (int i = 0; i < 10 && !lastArticleShown.getAsBoolean(); i++) {
            BookAppServerTest.drag(terms.getRootView(), 160, 400, -300);
        }
        // The failure message includes the rect that was last seen visible.
        assertTrue("last article shown: " + shown, lastArticleShown.getAsBoolean());
        TestGateway.tap(fullText.findViewById(AppResources.id.btnClose));
        assertTrue(fullText.isFinishing());
        for (int id : new int[] {AppResources.id.imageCheckService, AppResources.id.imageCheckPrivate, AppResources.id.imageCheckLocation}) {
            ImageView box = agreement.findViewById(id);
            // getCurrent is the drawable the box shows in its present state; assertNotSame
            // compares identity, so a tap must switch the box to a different drawable object.
            Drawable unticked = box.getDrawable().getCurrent();
            TestGateway.tap(box);
            assertNotSame(unticked, box.getDrawable().getCurrent());
        }
        TestGateway.tap(agreement.findViewById(AppResources.id.btnAgree));
        // With all three boxes ticked, the agree button must start the register screen.
        Intent signUp = shadowOf(agreement).getNextStartedActivity();
        assertEquals(LibropiaMemberRegistActivity.class.getName(), signUp.getComponent().getClassName());
        Activity regist = Robolectric.buildActivity(LibropiaMemberRegistActivity.class, signUp).setup().get();
        // The email is typed as two halves, and the gateway is expected to store them joined by
        // "@" as the user's id.
        type(regist, AppResources.id.editEmailAddress, "new.reader");
        type(regist, AppResources.id.editEmailHost, "libropia.test");
        type(regist, AppResources.id.editPassword, "newreader12");
        type(regist, AppResources.id.editPasswordConfirm, "newreader12");
        type(regist, AppResources.id.editUserNickName, "새독자");
        regist.findViewById(AppResources.id.btnRegist).performClick();
        // Registration is sent only after the dialog that asks about the entered information is
        // confirmed.
        TestGateway.confirm(TestGateway.waitForDialog("입력하신 정보"));

        TestGateway.waitForDialog("회원 가입이 완료");
        JsonObject user = null;
        // If no user matches, user stays null and the next line fails with a NullPointerException
        // instead of an assertion message.
        for (JsonElement e : gateway.data().getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("id").getAsString().equals("new.reader@libropia.test")) {
                user = e.getAsJsonObject();
            }
        }
        assertEquals("newreader12", user.get("password").getAsString());
        assertEquals("새독자", user.get("nickName").getAsString());
    }

    @Test
    public void leaveRemovesTheMemberClearsTheDeviceAndRestartsTheApp() throws Exception {
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        Activity leave = Robolectric.buildActivity(LibropiaLeaveActivity.class).setup().get();
        type(leave, AppResources.id.editPw, "reader1234");
        leave.findViewById(AppResources.id.btnLeave).performClick();
        TestGateway.confirm(TestGateway.waitForDialog("탈퇴를 하시겠습니까"));

        TestGateway.confirm(TestGateway.waitForDialog("정상 처리"));
        // An empty users array means the seeded member was taken out at the gateway.
        assertTrue(gateway.data().getAsJsonArray("users").isEmpty());
        assertEquals("", LibropiaUtil.getUserId(app, true, false));
        // After leaving, the next started activity is the app's LibropiaActivity, which restarts
        // the app.
        assertEquals(LibropiaActivity.class.getName(), shadowOf(leave).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedAuthNumber() throws Exception {
        Activity change = Robolectric.buildActivity(LibropiaMemberChangePWActivity.class).setup().get();
        type(change, AppResources.id.editEmailAddress, "reader");
        type(change, AppResources.id.editEmailHost, "libropia.test");
        change.findViewById(AppResources.id.btnSendMail).performClick();
        // The sent dialog is kept so that the later wait can tell the auth answer apart from it.
        AlertDialog sent = TestGateway.waitForDialog("정상 처리");
        // The code is read from the first entry of the gateway's mail log, as if from the mailed
        // message.
        String authNum = gateway.data().getAsJsonArray("mails").get(0).getAsJsonObject().get("authNum").getAsString();

        // The auth number goes into the editPassword field, which this screen uses for the code.
        type(change, AppResources.id.editPassword, authNum);
        change.findViewById(AppResources.id.btnConfitmAuthNo).performClick();
        // (the answer, not the spinner shown while the check runs)
        TestGateway.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != sent && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        TestGateway.confirm(ShadowAlertDialog.getLatestAlertDialog());
        // A one-element array lets the lambda below store the intent it finds, since a lambda
        // can't assign to a local variable.
        ShadowActivity.IntentForResult[] next = {null};
        // getNextStartedActivityForResult removes the intent it returns, so the poll keeps the
        // first non-null one in next[0].
        TestGateway.waitFor(() -> (next[0] = shadowOf(change).getNextStartedActivityForResult()) != null);
        assertEquals(LibropiaUserPwActivity.class.getName(), next[0].intent.getComponent().getClassName());

        Activity newPw = Robolectric.buildActivity(LibropiaUserPwActivity.class, next[0].intent).setup().get();
        type(newPw, AppResources.id.editPw, "newsecret12");
        type(newPw, AppResources.id.editPwConfirm, "newsecret12");
        newPw.findViewById(AppResources.id.btnChange).performClick();
        TestGateway.confirm(TestGateway.waitForDialog("정상 처리"));
        assertEquals(Activity.RESULT_OK, shadowOf(newPw).getResultCode());
        // users[0] is the seeded member, whose password the gateway has replaced.
        assertEquals("newsecret12", gateway.data().getAsJsonArray("users").get(0).getAsJsonObject().get("password").getAsString());
    }

    @Test
    public void nicknameChangeReachesTheGatewayAndTheDevice() throws Exception {
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        LibropiaUtil.setSharedData(app, app.getString(R.string.libropia_user_nickname), "독서가");
        Activity info = Robolectric.buildActivity(LibropiaMemberInfoActivity.class).setup().get();
        type(info, AppResources.id.editUserNickName, "책벌레");
        info.findViewById(AppResources.id.btnModifyNick).performClick();
        // The nickname reaches shared data only after the gateway answers, so the test polls it
        // before checking the gateway's stored nickName.
        TestGateway.waitFor(() -> "책벌레".equals(LibropiaUtil.getSharedData(app, app.getString(R.string.libropia_user_nickname))));
        assertEquals("책벌레", gateway.data().getAsJsonArray("users").get(0).getAsJsonObject().get("nickName").getAsString());
    }
}
