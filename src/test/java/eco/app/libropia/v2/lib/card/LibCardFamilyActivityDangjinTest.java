/*
 * Runs the multi-child family card screen under Robolectric against a local gateway seeded for
 * each test. setUp signs the member in, marks library 111042 as last used and stores a certified
 * sync record for it. start then launches the gateway with one library member whose multiChild
 * flag the test picks, and builds the card activity. Because of this, start must run in every test
 * before tearDown stops the gateway. A "Y" flag must put the member's name on the card, and an "N"
 * flag must bring up the refusal dialog.
 */
package eco.app.libropia.v2.lib.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import java.util.ArrayList;
import libropia.gateway.GatewayServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The multi-child family card: shown for a multi-child member, refused to others. */
@RunWith(RobolectricTestRunner.class)
public class LibCardFamilyActivityDangjinTest {

    private GatewayServer gateway;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        LibropiaUtil.setSharedData(app, app.getString(AppResources.string.last_user_use_lib_code), "111042");
        // the member's certified library with its information menu, as the start's sync stores it
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserSyncDataVO lib = new UserSyncDataVO();
        lib.setLibName("중앙도서관");
        lib.setLibCode("111042");
        lib.setCertifyKindId("IDPW");
        lib.setCertifyYn("Y");
        lib.setLibUserNo("A0001");
        LibIconsVO info = new LibIconsVO();
        info.setMenuId("LIB_INFO");
        ArrayList<LibIconsVO> menus = new ArrayList<>();
        menus.add(info);
        lib.setLibIconList(menus);
        ArrayList<UserSyncDataVO> list = new ArrayList<>();
        list.add(lib);
        // The stored record carries library 111042 and user number A0001, the same keys as the
        // libMembers row that start adds, so the card can match the member.
        new LibManageListDBHelper(activity).setSyncData(activity, list);
    }

    @After
    public void tearDown() {
        // The gateway is assigned only in start, so a test that never calls start would hit a null
        // here.
        gateway.stop();
    }

    private Activity start(String multiChild) throws Exception {
        // Splices a libMembers array in front of the "notice" key of the shared DATA JSON, so the
        // member row enters the gateway data without rewriting the rest of it.
        gateway = TestGateway.start(TestGateway.DATA.replace("\"notice\":", "\"libMembers\":[{\"libCode\":\"111042\",\"libUserNo\":\"A0001\","
                + "\"name\":\"김독자\",\"multiChild\":\"" + multiChild + "\"}],\"notice\":"));
        return Robolectric.buildActivity(LibCardFamilyActivityDangjin.class).setup().get();
    }

    @Test
    public void multiChildMemberSeesTheCard() throws Exception {
        Activity card = start("Y");
        // The name field is filled only after the gateway answers, so the test polls until it
        // exists and holds text instead of reading it right after setup.
        TestGateway.waitFor(() -> card.findViewById(AppResources.id.textId) != null
                && ((TextView) card.findViewById(AppResources.id.textId)).getText().length() > 0);
        assertEquals("김독자", ((TextView) card.findViewById(AppResources.id.textId)).getText().toString());
        // the card area has the screen above the page dots
        assertTrue(card.findViewById(AppResources.id.slideLayout).getHeight() > 0);
    }

    @Test
    public void otherMemberIsTurnedAway() throws Exception {
        start("N");
        // The test passes only once a dialog with the refusal text appears; nothing else is
        // checked for the "N" member.
        TestGateway.waitForDialog("다자녀회원만 이용하실 수 있습니다.");
    }
}
