package eco.app.libropia.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.TextView;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import libropia.gateway.GatewayServer;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the loopback gateway with a given data file, waiting for the app's background tasks, and a finger's taps. */
public final class TestGateway {

    /** One member (reader@libropia.test / reader1234) of library 111042, two new books. */
    public static final String DATA = "{\"users\":[{\"id\":\"reader@libropia.test\",\"password\":\"reader1234\",\"nickName\":\"독서가\","
            + "\"sex\":\"F\",\"agree\":\"Y\",\"isPushUseYn\":\"Y\",\"libraries\":[{\"libCode\":\"111042\",\"userNo\":\"A0001\","
            + "\"libId\":\"reader\",\"libPw\":\"pw\",\"base\":\"Y\"}]}],"
            + "\"libraries\":[{\"code\":\"111042\",\"name\":\"중앙도서관\",\"certifyKindId\":\"IDPW\",\"IsSeatServiceYn\":\"Y\","
            + "\"menus\":[{\"id\":\"NEW_BOOK\",\"iconId\":\"ICON_NEW_BOOK\",\"path\":\"\"},{\"id\":\"APP_MARK\",\"iconId\":\"ICON_APP_MARK\"}]}],"
            + "\"books\":[{\"isbn\":\"9788900000011\",\"title\":\"도서관의 하루\",\"author\":\"김서가\",\"publisher\":\"책마을\","
            + "\"year\":\"2024\",\"newFrom\":\"20241201\",\"newTo\":\"20241231\"}],\"notice\":{\"enabled\":\"N\"}}";

    private TestGateway() {}

    public static GatewayServer start(String json) throws IOException {
        File dir = Files.createTempDirectory("gateway").toFile();
        Files.write(new File(dir, "gateway.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        return new GatewayServer(dir).start();
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks answer on it), for up to 10 seconds, as a loaded machine may need. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        throw new AssertionError("timed out" + (last == null ? "" : "; last dialog: " + shadowOf(last).getMessage()));
    }

    /** Answers TedPermission's screen (the device creates its provider) and returns the next screen the activity starts. */
    public static Intent passPermissions(Activity activity) throws InterruptedException {
        Intent[] next = {shadowOf(activity).getNextStartedActivity()};
        if (next[0] != null && next[0].getComponent().getClassName().equals(TedPermissionActivity.class.getName())) {
            Robolectric.buildActivity(TedPermissionActivity.class, next[0]).setup();
            next[0] = null;
            waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        }
        return next[0];
    }

    /** Waits for an alert whose message contains the text. */
    public static AlertDialog waitForDialog(String message) throws InterruptedException {
        try {
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(message));
        } catch (AssertionError e) {
            AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
            throw new AssertionError("no dialog \"" + message + "\"; last: " + (last == null ? null : shadowOf(last).getMessage()));
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the alert's positive button. */
    public static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void setUpPermissionProvider() {
        Robolectric.setupContentProvider(TedPermissionProvider.class);
    }

    /** Scrolls the view's screen to it (as a finger's drag would) and checks that the screen shows it whole, a text a line high at least. */
    public static void assertShown(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        ShadowLooper.idleMainLooper();
        Rect shown = new Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(shown) || shown.width() != view.getWidth() || shown.height() != view.getHeight()
                || view.getHeight() < (view instanceof TextView ? ((TextView) view).getLineHeight() : 1)) {
            throw new AssertionError(view + " is not shown whole: " + shown);
        }
    }

    /** Checks that no cell of the grid lies over another: the cells of a row are as high as each other and the next row starts below them. */
    public static void assertCellsApart(ViewGroup grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            for (int j = i + 1; j < grid.getChildCount(); j++) {
                Rect a = new Rect(), b = new Rect();
                grid.getChildAt(i).getHitRect(a);
                grid.getChildAt(j).getHitRect(b);
                if (Rect.intersects(a, b)) {
                    throw new AssertionError("cell " + j + " " + b + " lies over cell " + i + " " + a);
                }
            }
        }
    }

    /** The word a finger sees on the control: its own text, else the text laid over its middle (the word on an image button). */
    public static String wordOn(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        Rect at = new Rect();
        view.getGlobalVisibleRect(at);
        ViewGroup parent = (ViewGroup) view.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            Rect over = new Rect();
            if (parent.getChildAt(i) instanceof TextView && parent.getChildAt(i).getGlobalVisibleRect(over) && over.contains(at.centerX(), at.centerY())) {
                return ((TextView) parent.getChildAt(i)).getText().toString();
            }
        }
        return "";
    }

    /** A finger's tap at the middle of the view, where the screen shows it. */
    public static void tap(View view) {
        assertShown(view);
        net.jalsavo.bookapp.BookAppServerTest.tap(view);
        // (a list takes the tap once it has shown the row pressed)
        ShadowLooper.idleMainLooper(ViewConfiguration.getPressedStateDuration(), TimeUnit.MILLISECONDS);
    }
}
