/*
 * Covers the library login screen in two cases, each starting its own gateway, which tearDown
 * stops. The first case removes the member's library credentials from DATA and adds a library
 * account. It then stores an uncertified sync record and the default database and logs in through
 * the screen. Finally it checks both the device's permission check and the user number stored at
 * the gateway. The second case ticks the agreement box, asks for a code for a phone number, and
 * reads the gateway's sms log.
 */
package eco.app.libropia.v2.lib.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;
import com.google.gson.JsonObject;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.db.LibDefaultDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import java.util.ArrayList;
import libropia.gateway.GatewayServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Library login: the member's library account certifies the member at the library, here and at the gateway. */
@RunWith(RobolectricTestRunner.class)
public class LibLoginActivityTest {

    private GatewayServer gateway;

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void libraryAccountCertifiesTheMember() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a member who has added the library but not yet logged in there
        gateway = TestGateway.start(TestGateway.DATA.replace("\"libCode\":\"111042\",\"userNo\":\"A0001\",\"libId\":\"reader\",\"libPw\":\"pw\",", "\"libCode\":\"111042\",")
                .replace("\"notice\":", "\"libMembers\":[{\"libCode\":\"111042\",\"libUserId\":\"kimreader\",\"libUserPw\":\"lib1234\","
                        + "\"libUserNo\":\"A0001\",\"name\":\"김독자\"}],\"notice\":"));
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserSyncDataVO lib = new UserSyncDataVO();
        lib.setLibName("중앙도서관");
        lib.setLibCode("111042");
        lib.setCertifyKindId("IDPW");
        // The record starts uncertified, so the canUse check after login can pass only because of
        // the login itself.
        lib.setCertifyYn("N");
        lib.setIsSmsAuthUseYn("N");
        LibIconsVO info = new LibIconsVO();
        info.setMenuId("LIB_INFO");
        ArrayList<LibIconsVO> menus = new ArrayList<>();
        menus.add(info);
        lib.setLibIconList(menus);
        ArrayList<UserSyncDataVO> list = new ArrayList<>();
        list.add(lib);
        new LibManageListDBHelper(activity).setSyncData(activity, list);
        // the login fields come from the default database the start installs
        new LibDefaultDBHelper(activity).initCreateDataBase();

        Activity login = Robolectric.buildActivity(LibLoginActivity.class, new Intent(app, LibLoginActivity.class).putExtra("libCode", "111042"))
                .setup().get();
        // A non-null tag on btnLogin is taken as the sign that the screen has finished loading and
        // can accept the login.
        TestGateway.waitFor(() -> login.findViewById(AppResources.id.btnLogin).getTag() != null);
        ((TextView) login.findViewById(AppResources.id.loginIdText)).setText("kimreader");
        ((TextView) login.findViewById(AppResources.id.loginPwText)).setText("lib1234");
        login.findViewById(AppResources.id.btnLogin).performClick();
        TestGateway.waitForDialog("인증 되었습니다.");

        // canUse returns an array whose first element is the Boolean answer for the "login" use at
        // 111042.
        assertTrue((Boolean) LibropiaUtil.canUse(app, "111042", "login")[0]);
        JsonObject joined = gateway.data().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("libraries").get(0).getAsJsonObject();
        // A0001 is the libUserNo of the libMembers account that matched kimreader and lib1234, now
        // written onto the member's library entry.
        assertEquals("A0001", joined.get("userNo").getAsString());
    }

    @Test
    public void authenticationCodeGoesToTheEnteredPhoneNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Unmodified DATA is used here, since only the sms request is checked.
        gateway = TestGateway.start(TestGateway.DATA);
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        Activity login = Robolectric.buildActivity(LibLoginActivity.class, new Intent(app, LibLoginActivity.class).putExtra("libCode", "111042"))
                .setup().get();
        ((CheckBox) login.findViewById(AppResources.id.checkAgree)).setChecked(true);
        ((TextView) login.findViewById(AppResources.id.editPhoneNum)).setText("01012345678");
        login.findViewById(AppResources.id.btnAuth).performClick();
        // The sms key appears in the gateway data only once a message has been logged, so the test
        // polls for it before reading the first entry.
        TestGateway.waitFor(() -> gateway.data().has("sms"));

        assertEquals("01012345678", gateway.data().getAsJsonArray("sms").get(0).getAsJsonObject().get("to").getAsString());
    }
}
