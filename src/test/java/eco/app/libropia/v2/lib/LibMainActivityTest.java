package eco.app.libropia.v2.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import eco.app.libropia.v2.LibropiaActivity;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import libropia.gateway.GatewayServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LibMainActivityTest {

    /** The test gateway's member, in a second library too. */
    static final String DATA = TestGateway.DATA
            .replace("\"base\":\"Y\"}]", "\"base\":\"Y\"},{\"libCode\":\"222001\",\"userNo\":\"B0001\"}]")
            .replace("\"libraries\":[{\"code\":\"111042\"", "\"libraries\":[{\"code\":\"222001\",\"name\":\"어린이도서관\"},{\"code\":\"111042\"");

    private GatewayServer gateway;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestGateway.setUpPermissionProvider();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void homeListsTheMembersLibrariesAndOneIsLeft() throws Exception {
        gateway = TestGateway.start(DATA);
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        Activity launcher = Robolectric.buildActivity(LibropiaActivity.class).setup().get();
        Intent home = TestGateway.passPermissions(launcher);
        assertEquals(LibMainActivity.class.getName(), home.getComponent().getClassName());

        LibMainActivity activity = Robolectric.buildActivity(LibMainActivity.class, home).setup().get();
        ListView listLib = activity.findViewById(R.id.listLib);
        TestGateway.waitFor(() -> listLib.getAdapter() != null && listLib.getAdapter().getCount() == 2);

        // the first row stays; a long press on another asks, then leaves that library on the server and here
        LibInfoVO second = (LibInfoVO) listLib.getAdapter().getItem(1);
        listLib.getOnItemLongClickListener().onItemLongClick(listLib, null, 1, 1);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestGateway.waitFor(() -> new LibManageListDBHelper(app).getLib(second.getLibCode()) == null);

        assertEquals(1, gateway.data().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("libraries").size());
        assertNull(new LibManageListDBHelper(app).getLib(second.getLibCode()));
    }
}
