/*
 * Runs one ordered scenario against SessionManager's static state, so each step depends on the
 * ones before it. Calling init stands in for the next start of the app. After the restored login,
 * the user id and library URL are checked as well as the logged-in flag, and a final init after
 * logout confirms that nothing was kept.
 */
package app.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import eco.app.libropia.v2.LibropiaApplication;
import io.realm.Realm;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The user session: a saved login survives the next start's init, an unsaved one does not, logout clears all. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibropiaApplication.class)
public class SessionManagerTest {

    @Test
    public void savedLoginIsRestoredAndLogoutClearsSessionAndBooks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        SessionManager.login("reader", "http://127.0.0.1:18093/", false);
        assertTrue(SessionManager.isLoggedIn());
        SessionManager.init(app);
        assertFalse(SessionManager.isLoggedIn());

        SessionManager.login("reader", "http://127.0.0.1:18093/", true);
        SessionManager.init(app);
        assertTrue(SessionManager.isLoggedIn());
        assertEquals("reader", SessionManager.getUserId());
        assertEquals("http://127.0.0.1:18093/", SessionManager.getLibraryUrl());

        // The empty transaction makes Realm create default.realm in the app's files folder, so the
        // later check that logout deletes that file has a file to lose.
        Realm.getDefaultInstance().executeTransaction(realm -> { });
        File realmFile = new File(app.getFilesDir(), "default.realm");
        assertTrue(realmFile.exists());
        SessionManager.logout();
        assertFalse(SessionManager.isLoggedIn());
        assertFalse(realmFile.exists());
        SessionManager.init(app);
        assertFalse(SessionManager.isLoggedIn());
    }
}
