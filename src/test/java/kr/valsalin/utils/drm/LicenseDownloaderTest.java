package kr.valsalin.utils.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import app.book.BookCacheManager;
import com.calvirix.toolbox.utils.NetworkUtils;
import com.zalvono.opsclientv2.exception.OpsSystemException;
import eco.app.libropia.v2.LibropiaApplication;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import ids.licence.IdsLicenseServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import kr.valsalin.models.Book;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * E-book DRM: an IDS download's handshake and encrypted login reach the loopback licence server, which refuses;
 * an OPENS book stops at the user's activation (no OPENS native library).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibropiaApplication.class)
public class LicenseDownloaderTest {
    private Application app;

    @Before
    public void loggedInMember() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c2d9f3b7e41");
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        LibropiaUtil.setUserPw(app, "pw1234");
    }

    @Test
    public void idsEpubDownloadStopsWhenTheLicenceServerRefuses() throws Exception {
        // the borrowed book's stored record, as the app's Realm file holds it
        Files.write(new File(app.getFilesDir(), "default.realm").toPath(), ("{\"__version\":4,\"kr.valsalin.models.Book\":"
                + "[{\"id\":\"E100\",\"fileType\":\"EPUB\",\"drmHost\":\"127.0.0.1\",\"isOpensYn\":\"N\"}]}").getBytes(StandardCharsets.UTF_8));

        // the licence server's loopback stand-in, where the code points (the book's drmHost, port 8080)
        IdsLicenseServer server = new IdsLicenseServer(LicenseDownloader.licensePort,
                resource("ids/km-cert.der"), resource("ids/km-key.der"));
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            LicenseDownloader.getInstance().withActivity(activity);
            Book book = new Book();
            book.setId("E100");
            CompletableFuture<Exception> outcome = new CompletableFuture<>();
            BookCacheManager.downloadBook(book, new NetworkUtils.OnDownloadListener() {
                @Override
                public void onFailure(Exception e) {
                    outcome.complete(e);
                }

                @Override
                public void onProgress(long downloaded, long total) {
                }

                @Override
                public void onSuccess() {
                    outcome.complete(null);
                }
            });

            Exception refusal = outcome.get(30, TimeUnit.SECONDS);
            assertTrue(String.valueOf(refusal), refusal != null && refusal.getMessage().contains("login 1.5"));
            // the login was sent encrypted under the key agreed in the handshake and read by the server
            assertEquals(Arrays.asList("handshake-init", "handshake-kex", "user-login-v1_5:reader@libropia.test"),
                    server.getReceived());
            assertFalse(BookCacheManager.getBookFile("E100", "EPUB").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void opensBookStopsAtTheRefusedActivation() throws Exception {
        Book book = new Book();
        book.setIsOpensYn("Y");
        try {
            // as the homepage's e-book bridge hands its Activity over before the download
            DrmManager.getInstance().withActivity(Robolectric.buildActivity(Activity.class).setup().get(), book);
            fail("activated without the OPENS library");
        } catch (OpsSystemException e) {
            assertEquals("OPENS DRM UserActivation failed. Code: LOAD_LIBRARY_ERROR", e.getMessage());
        }
    }

    private static File resource(String name) throws Exception {
        return new File(LicenseDownloaderTest.class.getClassLoader().getResource(name).toURI());
    }
}
