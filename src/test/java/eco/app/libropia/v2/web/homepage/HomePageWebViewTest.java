/*
 * A single Robolectric test under LibropiaApplication that opens HomePageWebView on a local page,
 * calls the "AndroidEbook" JavaScript bridge's downloadBook by reflection, and follows the
 * download until the licence server refuses it. A device id, member id and password are stored
 * first, and an IdsLicenseServer is started on LicenseDownloader.licensePort with a certificate
 * and key from test resources. It is stopped in finally. After the failure toast, the test checks
 * what the server received, that the Book record has no file, and that the close button finishes
 * the page.
 */
package eco.app.libropia.v2.web.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import app.book.BookCacheManager;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaApplication;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import ids.licence.IdsLicenseServer;
import io.realm.Realm;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import kr.valsalin.models.Book;
import kr.valsalin.utils.drm.LicenseDownloader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** An e-book lent on a library homepage: the page's bridge call records it and starts its DRM download, which the licence server refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibropiaApplication.class)
public class HomePageWebViewTest {

    @Test
    public void pageBridgeStartsTheIdsDownloadUpToTheRefusedLicence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c2d9f3b7e41");
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        LibropiaUtil.setUserPw(app, "pw1234");
        // Started before the activity, so it is already listening when the download begins;
        // finally stops it even when an assertion fails.
        IdsLicenseServer server = new IdsLicenseServer(LicenseDownloader.licensePort, resource("ids/km-cert.der"), resource("ids/km-key.der"));
        try {
            HomePageWebView page = Robolectric.buildActivity(HomePageWebView.class,
                    new Intent(app, HomePageWebView.class).putExtra("webViewUrl", "http://127.0.0.1:18090/homepage")).setup().get();
            // The shadow WebView keeps the objects added through addJavascriptInterface, so the
            // bridge can be fetched by its name.
            Object bridge = shadowOf((WebView) page.findViewById(AppResources.id.libWebView)).getJavascriptInterface("AndroidEbook");
            Method downloadBook = bridge.getClass().getMethod("downloadBook", String.class);
            // getMethod only finds public methods; setAccessible still lets invoke succeed when
            // the bridge's class itself is not public.
            downloadBook.setAccessible(true);

            // The same kind of JSON a page passes to the bridge; drmHost points the licence
            // request at the local server started above.
            downloadBook.invoke(bridge, "{\"title\":\"봄\",\"fileType\":\"EPUB\",\"drmHost\":\"127.0.0.1\",\"isOpensYn\":\"N\"}");

            String failed = app.getString(AppResources.string.toast_fail_to_download_book);
            // Polls for up to 30 seconds, idling the main looper every 50 ms so posted toasts run,
            // until the latest toast is the download-failure text.
            for (long end = System.currentTimeMillis() + 30000; !failed.equals(ShadowToast.getTextOfLatestToast())
                    && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(failed, ShadowToast.getTextOfLatestToast());
            // The exact, ordered list: two handshake steps, then the login carrying the member id,
            // and nothing after it.
            assertEquals(Arrays.asList("handshake-init", "handshake-kex", "user-login-v1_5:reader@libropia.test"), server.getReceived());
            // The download recorded a Book titled as in the JSON, yet no EPUB file exists for its
            // id.
            Book recorded = Realm.getDefaultInstance().where(Book.class).equalTo("title", "봄").findFirst();
            assertFalse(BookCacheManager.getBookFile(recorded.getId(), "EPUB").exists());
            // the close square carries its word and a tap closes the page
            assertEquals("닫기", TestGateway.wordOn(page.findViewById(AppResources.id.btnClose)));
            // Tapping close must leave the activity finishing.
            TestGateway.tap(page.findViewById(AppResources.id.btnClose));
            assertTrue(page.isFinishing());
        } finally {
            server.stop();
        }
    }

    private static File resource(String name) throws Exception {
        // Resolves a classpath resource to a File. A name that is not on the classpath makes
        // getResource return null, and the test then fails here.
        return new File(HomePageWebViewTest.class.getClassLoader().getResource(name).toURI());
    }
}
