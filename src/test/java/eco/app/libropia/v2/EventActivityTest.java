package eco.app.libropia.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.service.BeaconService;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import libropia.gateway.GatewayServer;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** The beacon event: the event screen starts the beacon service, a ranged beacon is reported and opens the video, which the app holds. */
@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {

    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = TestGateway.start(TestGateway.DATA);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void rangedBeaconIsReportedAndShowsTheEventButton() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LibropiaUtil.setSharedData(app, app.getString(R.string.last_user_use_lib_code), "111042");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // the screen's status text blinks forever: frames wait for the clock instead of advancing it
        ShadowChoreographer.setPaused(true);
        Activity event = Robolectric.buildActivity(EventActivity.class).setup().get();
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        View button = event.findViewById(AppResources.id.event);
        assertNotEquals(View.VISIBLE, button.getVisibility());

        // the device: the service is started and bound, then the beacon library ranges one beacon
        BeaconService service = Robolectric.buildService(BeaconService.class).create().startCommand(0, 1).get();
        service.onBeaconServiceConnect();
        Beacon beacon = new Beacon.Builder().setId1(app.getString(R.string.ys_beacon_uuid)).setId2("100").setId3("7").setRssi(-60).build();
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), new Region("test", null, null, null));
        }
        // the system hands the service's broadcast to the receivers waiting for it
        Intent detected = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(detected)) {
            receiver.onReceive(event, detected);
        }
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("111042", gateway.data().getAsJsonArray("beaconSightings").get(0).getAsJsonObject().get("libCode").getAsString());
        button.performClick();
        assertEquals(VideoActivity.class.getName(), shadowOf(event).getNextStartedActivity().getComponent().getClassName());
        // the video the screen plays is in the app (an MP4 file)
        byte[] head = new byte[8];
        try (InputStream video = app.getContentResolver().openInputStream(Uri.parse("android.resource://" + app.getPackageName() + "/raw/beacon"))) {
            assertEquals(8, video.read(head));
        }
        assertEquals("ftyp", new String(head, 4, 4, StandardCharsets.US_ASCII));
    }
}
