package eco.app.libropia.v2.common.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.gson.JsonObject;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import libropia.gateway.GatewayServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** NFC loan: the copy read from its tag is shown with the member's right to borrow it, and lent; a detail that fails to load offers nothing that acts on it. */
@RunWith(RobolectricTestRunner.class)
public class NfcBookDetailActivityTest {

    private GatewayServer gateway;

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void taggedCopyIsLentToTheMember() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        gateway = TestGateway.start(TestGateway.DATA.replace("\"notice\":", "\"holdings\":[{\"libCode\":\"111042\",\"isbn\":\"9788900000011\","
                + "\"regNo\":\"EM0001\",\"bookKey\":\"B1\",\"tagUid\":\"04A1\"}],\"libMembers\":[{\"libCode\":\"111042\",\"libUserNo\":\"A0001\","
                + "\"name\":\"김독자\"}],\"notice\":"));
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        // a phone with NFC
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // what the NFC screen hands on after reading the tag
        Intent read = new Intent(app, NfcBookDetailActivity.class).putExtra("libCode", "111042").putExtra("userNo", "A0001")
                .putExtra("regNo", "EM0001").putExtra("nfcType", "L");
        Activity detail = Robolectric.buildActivity(NfcBookDetailActivity.class, read).setup().get();
        TextView title = detail.findViewById(AppResources.id.textBookTitle);
        TestGateway.waitFor(() -> title.getText().length() > 0);
        // the copy's fields come first: the screen as it opens shows its title, registration number and state whole
        for (View field : new View[] {title, detail.findViewById(AppResources.id.textRegistNo), detail.findViewById(AppResources.id.textBookStatus)}) {
            Rect shown = new Rect();
            assertTrue(field + " is off the first screen", field.getGlobalVisibleRect(shown) && shown.height() == field.getHeight());
            TestGateway.assertShown(field);
        }

        TestGateway.tap(detail.findViewById(AppResources.id.btnLoan));
        TestGateway.waitForDialog("태그를 한번 더 인식하여 보안 해제를 하시면 대출이 완료 됩니다.");
        JsonObject loan = gateway.data().getAsJsonArray("loans").get(0).getAsJsonObject();
        assertEquals("reader@libropia.test", loan.get("userId").getAsString());
        assertEquals("EM0001", loan.get("regNo").getAsString());
    }

    @Test
    public void failureScreenOffersNothingThatCrashes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        gateway = TestGateway.start(TestGateway.DATA);
        gateway.stop(); // the gateway unreachable while the detail loads
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Activity detail = Robolectric.buildActivity(NfcBookDetailActivity.class, new Intent(app, NfcBookDetailActivity.class)
                .putExtra("libCode", "111042").putExtra("userNo", "A0001").putExtra("regNo", "EM0001").putExtra("nfcType", "L")).setup().get();
        TextView message = detail.findViewById(AppResources.id.textNoData);
        TestGateway.waitFor(() -> message.getText().length() > 0);
        assertEquals(app.getString(AppResources.string.msg_can_not_communication), message.getText().toString());
        // a finger taps each control the failure screen shows: none may act on the book that never loaded
        tapShown(detail.getWindow().getDecorView());
    }

    private static void tapShown(View view) {
        if (view.isShown() && view.isClickable()) {
            TestGateway.tap(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tapShown(((ViewGroup) view).getChildAt(i));
        }
    }
}
