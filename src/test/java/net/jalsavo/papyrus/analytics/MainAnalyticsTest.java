package net.jalsavo.papyrus.analytics;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DeviceAppDelegate;

/**
 * Analytics events go out on the tracker of the settings' tracking code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceAppDelegate.class)
public class MainAnalyticsTest {

    @Test
    public void eventHitCarriesTheTrackingCodeAndFields() {
        MainAnalytics analytics = MainAnalytics.getMainAnalytics();
        analytics.sendEventForCategory("Store", "Open", "home", 2.9);
        MainAnalytics.releaseMainAnalytics(analytics);

        assertTrue(new File(BaseKit.getPathForLibraryDirectory(), "Analytics").isDirectory());
        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            sent |= item.msg.contains("tid=UA-0000000-1") && item.msg.contains("ec=Store") && item.msg.contains("ea=Open")
                    && item.msg.contains("el=home") && item.msg.contains("ev=2") && item.msg.contains("t=event");
        }
        assertTrue(sent);
    }
}
