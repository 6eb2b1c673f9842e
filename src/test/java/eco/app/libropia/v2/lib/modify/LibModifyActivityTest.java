/*
 * Walks the certification change screen opened for e-book login. It seeds a gateway with two
 * accounts of library 111042 and stores a certified sync record under A0001 with e-book
 * certification on. It also installs the default database. The test switches to the second tab and
 * back, then logs in with the other account. It checks that both the device's stored library
 * number and the gateway's record now hold A0009.
 */
package eco.app.libropia.v2.lib.modify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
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
import org.robolectric.annotation.GraphicsMode;

/** Certification change: the member moves their certification to another library account of theirs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibModifyActivityTest {

    private GatewayServer gateway;

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void otherAccountReplacesTheCertification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A0001 is the account the member is certified with now, and A0009 (reader2/pw2) is the
        // one the certification moves to.
        gateway = TestGateway.start(TestGateway.DATA.replace("\"notice\":", "\"libMembers\":[{\"libCode\":\"111042\",\"libUserId\":\"reader\","
                + "\"libUserPw\":\"pw\",\"libUserNo\":\"A0001\"},{\"libCode\":\"111042\",\"libUserId\":\"reader2\",\"libUserPw\":\"pw2\","
                + "\"libUserNo\":\"A0009\"}],\"notice\":"));
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        LibropiaUtil.setSharedData(app, app.getString(AppResources.string.last_user_use_lib_code), "111042");
        // the member's certified library with its information menu, and the default database, as the start leaves them
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserSyncDataVO lib = new UserSyncDataVO();
        lib.setLibName("중앙도서관");
        lib.setLibCode("111042");
        lib.setCertifyKindId("IDPW");
        lib.setCertifyYn("Y");
        lib.setLibUserNo("A0001");
        lib.setIsSmsAuthUseYn("N");
        // The e-book flag in the record works together with the isEbookLogin extra below to make
        // the two member tabs appear.
        lib.setIsEbookCertifyYn("Y");
        LibIconsVO info = new LibIconsVO();
        info.setMenuId("LIB_INFO");
        ArrayList<LibIconsVO> menus = new ArrayList<>();
        menus.add(info);
        lib.setLibIconList(menus);
        ArrayList<UserSyncDataVO> list = new ArrayList<>();
        list.add(lib);
        new LibManageListDBHelper(activity).setSyncData(activity, list);
        new LibDefaultDBHelper(activity).initCreateDataBase();

        // opened for the e-book, at a library whose e-books take the homepage account: the library and homepage member tabs show
        Activity modify = Robolectric.buildActivity(LibModifyActivity.class, new Intent(app, LibModifyActivity.class).putExtra("isEbookLogin", true))
                .setup().get();
        View progress = modify.findViewById(AppResources.id.layoutProgress);
        // Waits for both the btnLogin tag and a hidden progress layout, so the first tap doesn't
        // land while the screen is still loading.
        TestGateway.waitFor(() -> modify.findViewById(AppResources.id.btnLogin).getTag() != null && progress.getVisibility() == View.GONE);
        // the homepage tab, the screen's last button, takes a finger's tap, and so does the library tab back
        TestGateway.tap(modify.findViewById(AppResources.id.btnSecond));
        // The tapped tab must report itself selected.
        assertTrue(modify.findViewById(AppResources.id.btnSecond).isSelected());
        // Each tab switch can show the progress layout again, so the test waits for it to hide
        // before the next tap.
        TestGateway.waitFor(() -> progress.getVisibility() == View.GONE);
        TestGateway.tap(modify.findViewById(AppResources.id.btnFirst));
        TestGateway.waitFor(() -> progress.getVisibility() == View.GONE);
        ((TextView) modify.findViewById(AppResources.id.loginIdText)).setText("reader2");
        ((TextView) modify.findViewById(AppResources.id.loginPwText)).setText("pw2");
        TestGateway.tap(modify.findViewById(AppResources.id.btnLogin));
        TestGateway.waitForDialog("수정 되었습니다.");

        // The device now answers the new number for 111042, not A0001.
        assertEquals("A0009", LibropiaUtil.getUserLibNumber(app, "111042"));
        JsonObject joined = gateway.data().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("libraries").get(0).getAsJsonObject();
        // The gateway's link from the user to the library carries the new number too.
        assertEquals("A0009", joined.get("userNo").getAsString());
    }
}
