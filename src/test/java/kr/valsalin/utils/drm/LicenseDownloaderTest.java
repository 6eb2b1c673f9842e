/*
 * Checks, under Robolectric with the app's own Application class, that DrmManager.withActivity
 * ends in an OpsSystemException instead of returning. It is given an activity and a book flagged Y
 * by setIsOpensYn. The setup first gives the device an ANDROID_ID and stores a user ID and
 * password, and the test compares the exception message in full.
 */
package kr.valsalin.utils.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import com.zalvono.opsclientv2.exception.OpsSystemException;
import eco.app.libropia.v2.LibropiaApplication;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import kr.valsalin.models.Book;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * E-book DRM: an OPENS book stops at the user's activation (no OPENS native library).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibropiaApplication.class)
public class LicenseDownloaderTest {
    private Application app;

    @Before
    public void loggedInMember() {
        // Runs before each test, so every test starts with the same device ID and the same stored
        // member login.
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c2d9f3b7e41");
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        LibropiaUtil.setUserPw(app, "pw1234");
    }

    @Test
    public void opensBookStopsAtTheRefusedActivation() throws Exception {
        Book book = new Book();
        book.setIsOpensYn("Y");
        try {
            // as the homepage's e-book bridge hands its Activity over before the download
            DrmManager.getInstance().withActivity(Robolectric.buildActivity(Activity.class).setup().get(), book);
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // returns normally fails the test.
            fail("activated without the OPENS library");
        } catch (OpsSystemException e) {
            assertEquals("OPENS DRM UserActivation failed. Code: LOAD_LIBRARY_ERROR", e.getMessage());
        }
    }
}
