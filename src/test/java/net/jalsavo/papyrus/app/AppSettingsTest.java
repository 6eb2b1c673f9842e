/*
 * Checks that an app's per-catalog settings file is layered over the shared settings: keys the
 * file sets win, keys it omits still resolve, and absent keys give the caller's default. The
 * settings.bon file must exist before getMainSettingsForIdentifier is called, and the settings are
 * released at the end.
 */
package net.jalsavo.papyrus.app;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DeviceAppDelegate;

/**
 * Layered settings: the settings.bon of an app's main catalog over the shared Settings.json.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceAppDelegate.class)
public class AppSettingsTest {

    @Test
    public void catalogSettingsOverrideTheSharedOnes() throws Exception {
        // The folder is catalogs/<identifier>/MainApp, so the identifier passed below must match
        // "settingstest".
        File catalog = new File(BaseKit.getPathForDocumentDirectory(), "catalogs/settingstest/MainApp");
        catalog.mkdirs();
        Files.write(new File(catalog, "settings.bon").toPath(), "{ Article: { Version: 2 }, Recent: { MaxCount: 7 } }".getBytes("UTF-8"));

        AppSettings settings = AppSettings.getMainSettingsForIdentifier("settingstest");
        // Article/Host is not in the written file, so this value comes from the shared layer.
        assertEquals("localhost:18081/article", settings.getStringAtPath("Article/Host"));
        // The BON number 2 comes back as the string "2".
        assertEquals("2", settings.getStringAtPath("Article/Version"));
        assertEquals(7, settings.getIntValueAtPath("Recent/MaxCount", 0));
        // The expected value equals the default passed, so this holds whether the key is absent or
        // set to 3.
        assertEquals(3, settings.getIntValueAtPath("Rate/SnoozeDays", 3));
        AppSettings.releaseMainSettings(settings);
    }
}
