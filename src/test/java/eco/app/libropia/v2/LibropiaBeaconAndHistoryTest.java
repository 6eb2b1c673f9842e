/*
 * Runs LibropiaApplication against a loopback gateway. Its data adds, ahead of the notice key, a
 * seat allotted to the member, two beacons of library 111042 and one call-number push. Setup also
 * stores the member's id, the last-used library code and a synced library row, so screens and the
 * beacon service find a member and a library without logging in. Each test covers one feature: the
 * exit broadcast freeing the seat, the beacon service's gate and arrival handling, the call-number
 * history with delete and paging, and the lottery form. The tests poll with TestGateway.waitFor
 * because the app answers from background tasks.
 */
package eco.app.libropia.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.lib.model.AppMarkVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import eco.app.libropia.v2.service.BeaconService;
import java.util.ArrayList;
import java.util.Collections;
import libropia.gateway.GatewayServer;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** Seat check-out on the exit action, the call-number push history and the lottery entry, against the gateway. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibropiaApplication.class)
public class LibropiaBeaconAndHistoryTest {

    private GatewayServer gateway;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The arrays are spliced in by replacing the notice key with themselves followed by that
        // key again, so DATA's notice object stays last and unchanged.
        gateway = TestGateway.start(TestGateway.DATA.replace("\"notice\":", "\"seats\":[{\"userId\":\"reader@libropia.test\","
                + "\"libCode\":\"111042\",\"roomNo\":\"1\",\"roomName\":\"제1열람실\",\"seatNo\":\"12\",\"seatName\":\"12번\","
                + "\"start\":\"09:00\",\"end\":\"13:00\"}],\"beacons\":[{\"libCode\":\"111042\",\"major\":\"57827\",\"minor\":\"49016\"},"
                + "{\"libCode\":\"111042\",\"major\":\"46962\",\"minor\":\"58118\"}],"
                + "\"callNoPushes\":[{\"userId\":\"reader@libropia.test\",\"libCode\":\"111042\",\"bookKey\":\"B1\",\"CallNo\":\"813.6-김54ㄷ\","
                + "\"BookTitle\":\"도서관의 하루\",\"CallNoSendPushDate\":\"2024-12-02 10:00:00\"}],\"notice\":"));
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        LibropiaUtil.setSharedData(app, app.getString(R.string.last_user_use_lib_code), "111042");
        // A plain Activity serves only as the context the database helper needs. The stored
        // library uses IDPW certification, is marked certified and carries library number A0001.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserSyncDataVO lib = new UserSyncDataVO();
        lib.setLibName("중앙도서관");
        lib.setLibCode("111042");
        lib.setCertifyKindId("IDPW");
        lib.setCertifyYn("Y");
        lib.setLibUserNo("A0001");
        ArrayList<UserSyncDataVO> list = new ArrayList<>();
        list.add(lib);
        new LibManageListDBHelper(activity).setSyncData(activity, list);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void exitActionChecksTheMemberOutOfTheSeat() throws Exception {
        // The broadcast names the room and seat that the gateway data allots. The test passes once
        // the gateway's seats array is empty, showing the app asked for the seat to be released.
        app.sendBroadcast(new Intent(GlobalVariable.EXIT_LIB).putExtra("roomNo", "1").putExtra("seatNo", "12").putExtra("seatName", "12번"));
        TestGateway.waitFor(() -> gateway.data().getAsJsonArray("seats").isEmpty());
    }

    @Test
    public void leavingTheLibraryNoticesTheSeatStillAllotted() throws Exception {
        // the device: the service is started, then the beacon library sees the gate's outer and inner beacons, coming in and going out
        BeaconService service = Robolectric.buildService(BeaconService.class).create().startCommand(0, 1).get();
        // The major and minor values match the two beacons listed for library 111042 in the
        // gateway data, so the service can map them to that library.
        Beacon outer = new Beacon.Builder().setId1(app.getString(R.string.ys_beacon_uuid)).setId2("57827").setId3("49016").build();
        Beacon inner = new Beacon.Builder().setId1(app.getString(R.string.ys_beacon_uuid)).setId2("46962").setId3("58118").build();
        ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The same pair is reported twice. After the first pass the test waits for notification
        // 111. Only after the second pass is notification 11 expected, carrying the leaving title.
        service.onBeaconProcess(outer, inner);
        TestGateway.waitFor(() -> notices.getNotification(111) != null);
        service.onBeaconProcess(outer, inner);

        TestGateway.waitFor(() -> notices.getNotification(11) != null);
        assertEquals("도서관을 나갔습니다", shadowOf(notices.getNotification(11)).getContentTitle());
    }

    @Test
    public void arrivalIsKeptWithPushNoticesOff() throws Exception {
        // push notices off; the beacon library ranges the gate's outer beacon six times
        LibropiaUtil.setSharedData(app, app.getString(R.string.show_libropia_push_use), "N");
        BeaconService service = Robolectric.buildService(BeaconService.class).create().startCommand(0, 1).get();
        // The loop below takes the first registered ranging notifier, so one must already be
        // registered when it runs. Connecting the service here is what registers it.
        service.onBeaconServiceConnect();
        Beacon outer = new Beacon.Builder().setId1(app.getString(R.string.ys_beacon_uuid)).setId2("57827").setId3("49016").build();
        // Six sightings are reported, each with a null region. The test then waits only for the
        // service's libArrival field, read by reflection, to turn true.
        for (int i = 0; i < 6; i++) {
            BeaconManager.getInstanceForApplication(app).getRangingNotifiers().iterator().next().didRangeBeaconsInRegion(Collections.singletonList(outer), null);
        }
        // the gateway answers IN: the service keeps the arrival and asks no more
        TestGateway.waitFor(() -> (Boolean) ReflectionHelpers.getField(service, "libArrival"));
    }

    @Test
    public void callNumberHistoryListsThePushedBooks() throws Exception {
        Activity history = Robolectric.buildActivity(LibListAppMarkActivity.class).setup().get();
        ListView list = history.findViewById(AppResources.id.listBook);
        // The adapter appears only when the history answer arrives, so the wait checks both that
        // an adapter exists and that it has at least one row.
        TestGateway.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        AppMarkVO mark = (AppMarkVO) list.getAdapter().getItem(0);
        assertEquals("813.6-김54ㄷ", mark.getCallNo());
        // The count text begins with the number of entries and a space, here "1 " for the single
        // push in the data.
        assertTrue(((TextView) history.findViewById(AppResources.id.textCount)).getText().toString().startsWith("1 "));
        // a tap on the row's delete mark deletes the entry on the gateway, and the list, reloaded, no longer shows it
        TestGateway.tap(list.getChildAt(0).findViewById(AppResources.id.btnDelete));
        // The deletion ends in an alert. Waiting for its message comes before checking that the
        // gateway's array is empty and the reloaded list has no rows.
        TestGateway.waitForDialog("삭제 완료 되었습니다.");
        assertTrue(gateway.data().getAsJsonArray("callNoPushes").isEmpty());
        TestGateway.waitFor(() -> list.getAdapter().getCount() == 0);

        // the main tab bar under the screen opens the tabs
        history.findViewById(AppResources.id.btnMainSetting).performClick();
        // The settings tab is started with REORDER_TO_FRONT, so an existing settings screen is
        // brought forward instead of a new one being stacked on top.
        Intent tab = org.robolectric.Shadows.shadowOf(history).getNextStartedActivity();
        assertEquals("eco.app.libropia.v2.settings.SettingsMainActivity", tab.getComponent().getClassName());
        assertTrue((tab.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void callNumberHistoryLoadsItsNextPageBelowTheFirst() throws Exception {
        // a history longer than the screen's page of 100 rows: the pushes of 101 books, the newest listed first
        JsonObject data = gateway.data();
        JsonArray pushes = data.getAsJsonArray("callNoPushes");
        // Copies the first push 100 times, making 101 in all. Each copy gets its own book key and
        // call number, and a send time one second apart after 11:00; for example i = 75 gives
        // 11:01:15. All copies are later than the original's 10:00, so newest-first order puts
        // 813.6-101 first and the original last.
        for (int i = 2; i <= 101; i++) {
            JsonObject push = pushes.get(0).getAsJsonObject().deepCopy();
            push.addProperty("bookKey", "B" + i);
            push.addProperty("CallNo", "813.6-" + i);
            push.addProperty("CallNoSendPushDate", String.format("2024-12-02 11:%02d:%02d", i / 60, i % 60));
            pushes.add(push);
        }
        // The gateway is restarted because start writes the edited JSON to a fresh data file,
        // which is what it serves.
        gateway.stop();
        gateway = TestGateway.start(data.toString());

        Activity history = Robolectric.buildActivity(LibListAppMarkActivity.class).setup().get();
        ListView list = history.findViewById(AppResources.id.listBook);
        TestGateway.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // scrolled to the page's last row, the list loads the next page beneath the first
        list.setSelection(99);
        TestGateway.waitFor(() -> list.getAdapter().getCount() == 101 && list.getAdapter().getItem(100) != null);
        // Row 0 is the newest push. Row 100, the only row on the second page, is the original and
        // oldest one.
        assertEquals("813.6-101", ((AppMarkVO) list.getAdapter().getItem(0)).getCallNo());
        assertEquals("813.6-김54ㄷ", ((AppMarkVO) list.getAdapter().getItem(100)).getCallNo());
    }

    @Test
    public void lotteryEntryIsSentToTheLotteryHost() throws Exception {
        Activity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        ((TextView) entry.findViewById(AppResources.id.name)).setText("홍길동");
        ((TextView) entry.findViewById(AppResources.id.tel)).setText("01012345678");
        ((TextView) entry.findViewById(AppResources.id.mail)).setText("hong@libropia.test");
        ((TextView) entry.findViewById(AppResources.id.libName)).setText("중앙도서관");
        // The button is not necessarily a TextView, so wordOn falls back to the text laid over its
        // middle, which is the word a user sees.
        assertEquals("응모", TestGateway.wordOn(entry.findViewById(AppResources.id.entryBtn)));
        // tap first asserts that the button is shown whole, then taps its middle.
        TestGateway.tap(entry.findViewById(AppResources.id.entryBtn));
        // DATA has no lotteryEntries key, so its appearance shows the entry reached the gateway.
        // The first entry must carry the typed name as userName.
        TestGateway.waitFor(() -> gateway.data().has("lotteryEntries"));
        assertEquals("홍길동", gateway.data().getAsJsonArray("lotteryEntries").get(0).getAsJsonObject().get("userName").getAsString());
    }
}
