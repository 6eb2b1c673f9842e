package start.libropia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import libropia.gateway.GatewayServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import start.Launcher;

/**
 * Starts eco.app.libropia.v2.LibropiaApplication (robolectric.properties beside) and its launcher eco.app.libropia.v2.LibropiaActivity
 * against the loopback gateway stand-in (data in target/libropia-gateway, written here: one member who has logged in before, a
 * library, a few new books and its e-books), then the screen the launcher opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibropiaStart {

    static final String DATA = "{\"users\":[{\"id\":\"reader@libropia.test\",\"password\":\"reader1234\",\"nickName\":\"독서가\","
            + "\"sex\":\"F\",\"agree\":\"Y\",\"isPushUseYn\":\"Y\",\"libraries\":[{\"libCode\":\"111042\",\"userNo\":\"A0001\","
            + "\"libId\":\"reader\",\"libPw\":\"pw\",\"base\":\"Y\"}]}],"
            + "\"libraries\":[{\"code\":\"111042\",\"name\":\"중앙도서관\",\"certifyKindId\":\"1\",\"latitude\":\"37.5\","
            + "\"longitude\":\"127.0\",\"IsSearchYn\":\"Y\",\"IsEbookServiceYn\":\"Y\",\"IsSeatServiceYn\":\"Y\",\"displayType\":\"A\","
            + "\"menus\":[{\"id\":\"NEW_BOOK\",\"iconId\":\"ICON_NEW_BOOK\"},{\"id\":\"LOAN_BEST\",\"iconId\":\"ICON_LOAN_BEST\"},"
            + "{\"id\":\"MY_LOAN\",\"iconId\":\"ICON_MY_LOAN\"},{\"id\":\"MY_RESERVE\",\"iconId\":\"ICON_MY_RESERVE\"},"
            + "{\"id\":\"MY_HISTORY\",\"iconId\":\"ICON_MY_HISTORY\"},{\"id\":\"EBOOK_INFO\",\"iconId\":\"ICON_EBOOK_INFO\"},"
            + "{\"id\":\"COMMENT_VIEW\",\"iconId\":\"ICON_COMMENT_VIEW\"}]}],"
            + "\"books\":[{\"isbn\":\"9788900000011\",\"title\":\"도서관의 하루\",\"author\":\"김서가\",\"publisher\":\"책마을\","
            + "\"year\":\"2024\",\"newFrom\":\"20241201\",\"newTo\":\"20241231\"},"
            + "{\"isbn\":\"9788900000028\",\"title\":\"별을 읽는 밤\",\"author\":\"이별빛\",\"publisher\":\"하늘출판\","
            + "\"year\":\"2024\",\"newFrom\":\"20241201\",\"newTo\":\"20241231\"}],"
            + "\"ebooks\":[{\"id\":\"E1\",\"libCode\":\"111042\",\"title\":\"바다의 노래\",\"author\":\"박파도\",\"shelf\":\"best,new\"},"
            + "{\"id\":\"E2\",\"libCode\":\"111042\",\"title\":\"산의 시\",\"author\":\"최산\",\"shelf\":\"best,recommend\"}],"
            + "\"notice\":{\"enabled\":\"N\"},\"appVersion\":\"1.0.0\"}";

    @Test
    public void start() throws Exception {
        File dir = new File("target/libropia-gateway");
        dir.mkdirs();
        Files.write(new File(dir, "gateway.json").toPath(), DATA.getBytes(StandardCharsets.UTF_8));
        GatewayServer gateway = new GatewayServer(dir).start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // the device creates the providers of the manifest; Robolectric leaves that to the host
            Robolectric.setupContentProvider(TedPermissionProvider.class);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            // the device's id (a phone has one; Robolectric's device has none), under which the app keeps the member's id
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c2d9f3b7e41");
            // a member who has logged in before, stored as the login screen stores it
            LibropiaUtil.setUserId(app, "reader@libropia.test");
            LibropiaUtil.setUserPw(app, "reader1234");
            LibropiaUtil.setSharedData(app, app.getString(R.string.libropia_user_nickname), "독서가");
            LibropiaUtil.setSharedData(app, app.getString(R.string.libropia_user_sex), "F");
            Activity launcher = Launcher.start("eco.app.libropia.v2.LibropiaActivity", "target/libropia-launcher.png");
            // the permission screen (it answers at once for granted permissions), then the screen the launcher opens
            Intent next = shadowOf(launcher).getNextStartedActivity();
            for (int i = 0; i < 3 && next != null && next.getComponent().getClassName().startsWith("com.gun0912."); i++) {
                Robolectric.buildActivity(TedPermissionActivity.class, next).setup();
                next = null;
                for (int j = 0; j < 50 && next == null; j++) {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(100);
                    next = shadowOf(launcher).getNextStartedActivity();
                }
            }
            if (next != null && next.getComponent() != null) {
                Launcher.start(next.getComponent().getClassName(), System.getProperty("start.png", "target/libropia.png"));
            }
        } finally {
            gateway.stop();
        }
    }
}
