package net.jalsavo.bookapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.MainStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import papyrus.storeserver.StoreServer;
import start.bookapp.DeviceBookAppDelegate;

/**
 * The BookApp's cloud account screen against the loopback cloud server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceBookAppDelegate.class)
public class BookAppCloudTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StoreServer mServer;
    private ActivityController<MainViewController> mLaunched;

    @Before
    public void startServer() throws Exception {
        File data = folder.newFolder("server");
        Files.write(new File(data, "store.json").toPath(), ("{\"users\":{\"U1\":{\"channel\":\"jalsavo\",\"email\":\"reader@example.org\","
                + "\"password\":\"secret\",\"name\":\"Reader\",\"activated\":\"yes\"}}}").getBytes(StandardCharsets.UTF_8));
        mServer = new StoreServer(data, new String(Files.readAllBytes(Paths.get("src/main/assets/Settings.json")), StandardCharsets.UTF_8)).start();
        StoreServer.trust();
    }

    /** The app quits (its stores let go, as in BookAppJobsTest), then the server stops. */
    @After
    public void quit() {
        if (mLaunched != null) {
            mLaunched.pause().stop().destroy();
            for (BKSingleInstance store : new BKSingleInstance[] { MainStore.getMainStore(), MyBooksStorage.getMainStorage() }) {
                for (int refs = ReflectionHelpers.getField(store, "mRefCount"); refs > 0; refs--) {
                    store.unlockRef();
                }
            }
        }
        mServer.stop();
    }

    private static <T> ArrayList<T> findViews(View view, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) findViews(group.getChildAt(i), type, found);
        }
        return found;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void theAccountScreenLogsInAndRegistersThisDevice() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("MainView:RecentSubView", "V_CLOUD").commit();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainViewController.class.getName());
        mLaunched = Robolectric.buildActivity(MainViewController.class, intent).setup();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        MainViewController controller = mLaunched.get();
        assertEquals("V_CLOUD", controller.getCurrentSubView());

        View page = controller.getControllerForSubView("V_CLOUD").getView();
        ArrayList<EditText> fields = findViews(page, EditText.class, new ArrayList<EditText>());
        fields.get(0).setText("reader@example.org");
        fields.get(1).setText("secret");
        findViews(page, PapyrusButton.class, new ArrayList<PapyrusButton>()).get(0).buttonPressed(null);
        MainCloud cloud = MainCloud.getMainCloud();
        waitFor(() -> cloud.isLoggedIn() && mServer.data().toString().contains("devices/"));

        assertTrue(cloud.isLoggedIn());
        assertEquals("U1", cloud.getSession().getUserID());
        assertTrue(mServer.data().getAsJsonObject("users").getAsJsonObject("U1").getAsJsonObject("kept").keySet().stream()
                .anyMatch(key -> key.startsWith("devices/")));
        MainCloud.releaseMainCloud(cloud);
    }
}
