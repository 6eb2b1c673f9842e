package eco.app.libropia.v2.lib.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import libropia.gateway.GatewayServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Adding a library: a keyword search lists the libraries, the chosen one joins the member's list here and at the gateway. */
@RunWith(RobolectricTestRunner.class)
public class LibSearchListActivityTest {

    private GatewayServer gateway;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gateway = TestGateway.start(TestGateway.DATA.replace("\"libraries\":[{\"code\"", "\"libraries\":[{\"code\":\"333001\",\"name\":\"바다마을도서관\","
                + "\"certifyKindId\":\"IDPW\",\"displayType\":\"0\",\"menus\":[{\"id\":\"NEW_BOOK\",\"iconId\":\"ICON_NEW_BOOK\"}]},{\"code\""));
        LibropiaUtil.setUserId(app, "reader@libropia.test");
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void keywordSearchAddsTheChosenLibrary() throws Exception {
        Intent search = new Intent(app, LibSearchListActivity.class).putExtra("serviceMode", 1).putExtra("keyword", "바다");
        Activity activity = Robolectric.buildActivity(LibSearchListActivity.class, search).setup().get();
        ListView list = activity.findViewById(AppResources.id.libListView);
        TestGateway.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        TestGateway.confirm(TestGateway.waitForDialog("바다마을도서관 을 추가 하시겠습니까?"));

        LibManageListDBHelper local = new LibManageListDBHelper(app);
        TestGateway.waitFor(() -> local.getLib("333001") != null);
        assertNotNull(local.getLib("333001"));
        assertEquals("333001", gateway.data().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("libraries")
                .get(1).getAsJsonObject().get("libCode").getAsString());
    }
}
