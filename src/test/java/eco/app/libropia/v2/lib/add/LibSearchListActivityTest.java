/*
 * Runs Robolectric tests of adding a library, against a gateway started for each test from
 * TestGateway.DATA with extra libraries spliced in. setUp starts the gateway and sets the member
 * id before any screen is built, and tearDown stops the gateway. One test takes a keyword search
 * through a tap and a confirmation, then checks the local database and the gateway's data. The
 * other test feeds a position and checks how far the nearby search widened.
 */
package eco.app.libropia.v2.lib.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Adding a library: a keyword search lists the libraries, the chosen one joins the member's list here and at the gateway. */
@RunWith(RobolectricTestRunner.class)
public class LibSearchListActivityTest {

    private GatewayServer gateway;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The replace turns the opening of the libraries array into library 333001 followed by
        // DATA's old first entry, so 333001 is listed first and DATA's libraries stay. If DATA
        // lacked that exact text, nothing would be added and the search would find no such
        // library.
        gateway = TestGateway.start(TestGateway.DATA.replace("\"libraries\":[{\"code\"", "\"libraries\":[{\"code\":\"333001\",\"name\":\"바다마을도서관\","
                + "\"certifyKindId\":\"IDPW\",\"displayType\":\"0\",\"menus\":[{\"id\":\"NEW_BOOK\",\"iconId\":\"ICON_NEW_BOOK\"}]},{\"code\""));
        // The member id is set before any screen is built, so the add request goes out in this
        // member's name.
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
        // The list fills only after the gateway answers, so the click waits until the adapter
        // holds at least one row.
        TestGateway.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        TestGateway.confirm(TestGateway.waitForDialog("바다마을도서관 을 추가 하시겠습니까?"));

        LibManageListDBHelper local = new LibManageListDBHelper(app);
        // The local row appears after the gateway accepts the add, so the test polls for it
        // instead of reading it at once.
        TestGateway.waitFor(() -> local.getLib("333001") != null);
        assertNotNull(local.getLib("333001"));
        // Index 1 is checked because the test expects the added library after the one the member
        // already has in DATA.
        assertEquals("333001", gateway.data().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("libraries")
                .get(1).getAsJsonObject().get("libCode").getAsString());
    }

    @Test
    public void nearbyListStopsWideningOnceEveryLibraryIsListed() throws Exception {
        // two libraries about 1.5 km and 11.5 km north of the member: the 5 km and 15 km bands hold them, 10 km is empty
        gateway.stop();
        // Both libraries are due north of the position set below, by 0.0135 and 0.1035 degrees of
        // latitude. At about 111 km a degree, that is roughly 1.5 km and 11.5 km.
        gateway = TestGateway.start(TestGateway.DATA.replace("\"libraries\":[{\"code\"", "\"libraries\":["
                + "{\"code\":\"333001\",\"name\":\"바다마을도서관\",\"latitude\":\"37.58\",\"longitude\":\"126.978\"},"
                + "{\"code\":\"333002\",\"name\":\"산마을도서관\",\"latitude\":\"37.67\",\"longitude\":\"126.978\"},{\"code\""));
        LibSearchListActivity activity = Robolectric.buildActivity(LibSearchListActivity.class,
                new Intent(app, LibSearchListActivity.class).putExtra("serviceMode", 0)).setup().get();
        Location here = new Location("gps");
        here.setLatitude(37.5665);
        here.setLongitude(126.978);
        // Calling the activity's location callback directly starts the nearby search without any
        // location provider.
        activity.locationResult.gotLocation(here);
        ListView list = activity.findViewById(AppResources.id.libListView);
        TestGateway.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1 && list.getAdapter().getItem(1) != null);
        // the bands beyond the farther library hold none: no more of them are loaded, and the loading footer goes
        ShadowLooper.idleMainLooper();
        // Both fields are private and read by reflection, so renaming them breaks these checks
        // only at run time. A value of 15 is the band that took in the farther library.
        assertEquals(15, (int) ReflectionHelpers.getField(activity, "searchDistance"));
        assertEquals(true, ReflectionHelpers.getField(activity, "canDataLoad"));
        assertEquals(0, list.getFooterViewsCount());
    }
}
