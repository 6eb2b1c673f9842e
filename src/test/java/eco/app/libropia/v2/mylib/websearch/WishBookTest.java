/*
 * Drives a wish-book request from search to cancellation under Robolectric, against a local
 * gateway started from the shared test data with the wish-book and first-loan flags switched on.
 * Before the test, the member's id and a last-used library code are stored in the app's shared
 * data. The search, detail, apply and state screens are built one after another, each from the
 * intent the previous screen started, so the flow follows the intents the app sends. The gateway's
 * data is then read to check what each step stored, and the gateway is stopped after each test.
 */
package eco.app.libropia.v2.mylib.websearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.detail.WebSearchDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import libropia.gateway.GatewayServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Wish books: a web search opens a book, which is requested at the member's library, listed and cancelled. */
@RunWith(RobolectricTestRunner.class)
public class WishBookTest {

    private GatewayServer gateway;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // String.replace inserts the two flags right after the seat-service flag, so it only takes
        // effect if the shared data holds that exact text; otherwise the data is used unchanged
        // and the flags are absent.
        gateway = TestGateway.start(TestGateway.DATA.replace("\"IsSeatServiceYn\":\"Y\"", "\"IsSeatServiceYn\":\"Y\",\"IsWishBookYn\":\"Y\",\"firstLoanYn\":\"Y\""));
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        // The key is the text of the last_user_use_lib_code resource, not the resource name.
        LibropiaUtil.setSharedData(app, app.getString(AppResources.string.last_user_use_lib_code), "111042");
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void searchedBookIsRequestedListedAndCancelled() throws Exception {
        Activity search = Robolectric.buildActivity(WebSearchActivity.class).setup().get();
        ((TextView) search.findViewById(AppResources.id.editSearch)).setText("김서가");
        TestGateway.tap(search.findViewById(AppResources.id.btnSearch));
        ListView found = search.findViewById(AppResources.id.listBook);
        // Waiting for laid-out children, not just an adapter, is needed because getChildAt(0)
        // below returns null until a row view exists.
        TestGateway.waitFor(() -> found.getAdapter() != null && found.getChildCount() > 0);
        // the result's row shows whole below the search controls; a tap opens its detail, which shows the book's fields
        TestGateway.tap(found.getChildAt(0));

        // getNextStartedActivity removes the intent from Robolectric's queue, so a second call
        // would return the next started intent or null.
        Activity detail = Robolectric.buildActivity(WebSearchDetailActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        TextView title = detail.findViewById(AppResources.id.textBookTitle);
        TestGateway.waitFor(() -> title.getText().length() > 0);
        // the book's fields come first: the screen as it opens shows its title and ISBN whole
        for (View field : new View[] {title, detail.findViewById(AppResources.id.textIsbnNo)}) {
            Rect shown = new Rect();
            // getGlobalVisibleRect is false when nothing of the view shows, and the height
            // comparison also fails a field that is cut off. For example, a 40-pixel title with
            // only 25 pixels on screen fails.
            assertTrue(field + " is off the first screen", field.getGlobalVisibleRect(shown) && shown.height() == field.getHeight());
            TestGateway.assertShown(field);
        }
        TestGateway.tap(detail.findViewById(AppResources.id.btnApplyWish));

        // The apply screen is built from the intent the detail's apply button started, which
        // carries the book on to it.
        Intent applyIntent = shadowOf(detail).getNextStartedActivity();
        Activity apply = Robolectric.buildActivity(WebSearchApplyActivity.class, applyIntent).setup().get();
        TextView selectLib = apply.findViewById(AppResources.id.btnSelectLib);
        // Opening the library popup only after the button shows its prompt means the tap lands on
        // a screen that has finished setting the button.
        TestGateway.waitFor(() -> selectLib.getText().toString().equals("대상 도서관을 선택하세요."));
        TestGateway.tap(selectLib);
        ViewGroup libs = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(AppResources.id.tracks);
        libs.getChildAt(1).performClick();
        // the library offers the first loan, which is ticked and keeps SMS on; taps on their boxes turn both off
        TestGateway.waitFor(() -> apply.findViewById(AppResources.id.layoutFirstUse).isShown());
        TestGateway.tap(apply.findViewById(AppResources.id.imageCheckFirst));
        TestGateway.tap(apply.findViewById(AppResources.id.imageCheck));
        ((TextView) apply.findViewById(AppResources.id.editContent)).setText("아이와 함께 읽고 싶어요");
        // the screen takes the request once it has checked the library's first-loan option
        TestGateway.waitFor(() -> apply.findViewById(AppResources.id.btnApply).performClick() && gateway.data().has("wishBooks"));
        JsonObject wish = gateway.data().getAsJsonArray("wishBooks").get(0).getAsJsonObject();
        assertEquals("9788900000011", wish.get("isbn").getAsString());
        assertEquals("111042", wish.get("libCode").getAsString());
        // Both "N" values come from the two box taps above, which turned SMS and the first loan
        // off.
        assertEquals("N", wish.get("sms").getAsString());
        assertEquals("N", wish.get("firstLoan").getAsString());

        // The state screen is built with no intent; it lists the member's requests from the
        // gateway.
        Activity state = Robolectric.buildActivity(WebSearchStateActivity.class).setup().get();
        ListView requests = state.findViewById(AppResources.id.listBook);
        TestGateway.waitFor(() -> requests.getAdapter() != null && requests.getChildCount() > 0);
        TestGateway.assertShown(requests.getChildAt(0));
        TestGateway.tap(requests.getChildAt(0).findViewById(AppResources.id.btnCancel));
        TestGateway.confirm(TestGateway.waitForDialog("희망도서신청을 취소 하시겠습니까?"));
        // The cancel is polled in the gateway's data because the request runs after the dialog is
        // confirmed.
        TestGateway.waitFor(() -> gateway.data().getAsJsonArray("wishBooks").get(0).getAsJsonObject().get("status").getAsString().equals("취소"));
    }
}
