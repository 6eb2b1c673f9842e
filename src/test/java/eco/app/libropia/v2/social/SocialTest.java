/*
 * Robolectric tests that drive the review, comment and report screens against a local test gateway
 * and check what the gateway stores or what a list shows. setUp starts a fresh gateway from
 * TestGateway.DATA and stores the member id before each test, and tearDown stops it, so no test
 * sees another's writes. Writing tests fill a registration activity, click confirm, then wait for
 * the answer dialog by its text and confirm it. They then either open the list activity and poll
 * its adapter, or read gateway.data() directly.
 */
package eco.app.libropia.v2.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.social.comment.ReportDialog;
import eco.app.libropia.v2.social.comment.UserCommentBookDetailActivity;
import eco.app.libropia.v2.social.comment.UserCommentRegistActivity;
import eco.app.libropia.v2.social.review.UserReviewListActivity;
import eco.app.libropia.v2.social.review.UserReviewListVO;
import eco.app.libropia.v2.social.review.UserReviewRegistActivity;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import libropia.gateway.GatewayServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Reviews and comments written by the member reach the gateway and come back in the lists. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /**
     * The same ISBN goes into every intent and into the seeded reviews, so what is written and
     * what is listed refer to one book.
     */
    private static final String ISBN = "9788900000011";
    /**
     * Reassigned when a test restarts the gateway with other data; tearDown stops whichever
     * instance is current.
     */
    private GatewayServer gateway;
    private Application app;

    /**
     * The member id is stored before any activity is built in a test.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gateway = TestGateway.start(TestGateway.DATA);
        LibropiaUtil.setUserId(app, "reader@libropia.test");
    }

    /**
     * Stopping here lets the next setUp start its own gateway from the unchanged DATA.
     */
    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void writtenReviewIsListedWithItsRating() throws Exception {
        // The review screens take the ISBN under "bookIsbn"; the comment screens below use "isbn".
        Intent write = new Intent(app, UserReviewRegistActivity.class).putExtra("bookType", "0").putExtra("bookIsbn", ISBN);
        Activity regist = Robolectric.buildActivity(UserReviewRegistActivity.class, write).setup().get();
        ((EditText) regist.findViewById(AppResources.id.editContent)).setText("밤새 읽었습니다.");
        ((RatingBar) regist.findViewById(AppResources.id.bookStarPoint)).setRating(4f);
        // The gateway's answer comes back as a dialog; waiting for its text and confirming it must
        // happen before the result code is read.
        regist.findViewById(AppResources.id.btnConfirm).performClick();
        TestGateway.confirm(TestGateway.waitForDialog("신청 되었습니다"));
        // RESULT_OK is only expected once the registration has been confirmed.
        assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());

        Intent show = new Intent(app, UserReviewListActivity.class).putExtra("bookType", "0").putExtra("bookIsbn", ISBN);
        Activity list = Robolectric.buildActivity(UserReviewListActivity.class, show).setup().get();
        ListView listBook = list.findViewById(AppResources.id.listBook);
        // The list fills after setup returns, so the adapter can still be null or empty; waitFor
        // polls until the first row exists.
        TestGateway.waitFor(() -> listBook.getAdapter() != null && listBook.getAdapter().getCount() > 0);
        UserReviewListVO review = (UserReviewListVO) listBook.getAdapter().getItem(0);
        assertEquals("밤새 읽었습니다.", review.getLog());
        // The nickname is not typed into the review; it has to come from the gateway data for the
        // member id stored in setUp.
        assertEquals("독서가", review.getUserNickName());
        // A delta of 0 requires the 4-star rating to come back exactly.
        assertEquals(4f, review.getStarPoint(), 0f);
    }

    @Test
    public void reviewListLoadsItsNextPageBelowTheFirst() throws Exception {
        // eleven reviews of the book, one more than the list's page of ten
        StringBuilder reviews = new StringBuilder();
        // Builds eleven review objects joined by commas; the i > 1 check keeps a comma off the
        // first. For example, i = 1 gives actId "1", log "리뷰 1", star "4".
        for (int i = 1; i <= 11; i++) {
            reviews.append(i > 1 ? "," : "").append("{\"actId\":\"").append(i).append("\",\"userId\":\"reader@libropia.test\",\"bookKey\":\"")
                    .append(ISBN).append("\",\"log\":\"리뷰 ").append(i).append("\",\"star\":\"4\"}");
        }
        // The setUp gateway lacks these reviews. A new one is started whose data has a "reviews"
        // array spliced in just before the "notice" key, which relies on DATA containing that key.
        gateway.stop();
        gateway = TestGateway.start(TestGateway.DATA.replace("\"notice\":", "\"reviews\":[" + reviews + "],\"notice\":"));

        Intent show = new Intent(app, UserReviewListActivity.class).putExtra("bookType", "0").putExtra("bookIsbn", ISBN);
        Activity list = Robolectric.buildActivity(UserReviewListActivity.class, show).setup().get();
        ListView listBook = list.findViewById(AppResources.id.listBook);
        // Waits only for the first page of ten before scrolling.
        TestGateway.waitFor(() -> listBook.getAdapter() != null && listBook.getAdapter().getCount() >= 10);
        // scrolled to the page's last row, the list loads the next page beneath the first
        listBook.setSelection(9);
        // Both the count of eleven and a non-null eleventh item are waited for before the row is
        // read.
        TestGateway.waitFor(() -> listBook.getAdapter().getCount() == 11 && listBook.getAdapter().getItem(10) != null);
        // Index 10 is the eleventh row, and its log belongs to the last seeded review, so the
        // second page was appended after the first.
        assertEquals("리뷰 11", ((UserReviewListVO) listBook.getAdapter().getItem(10)).getLog());
    }

    @Test
    public void writtenCommentIsStoredForTheBook() throws Exception {
        // Comment screens take the ISBN under "isbn", not "bookIsbn".
        Intent write = new Intent(app, UserCommentRegistActivity.class).putExtra("bookType", "0").putExtra("isbn", ISBN);
        Activity regist = Robolectric.buildActivity(UserCommentRegistActivity.class, write).setup().get();
        ((EditText) regist.findViewById(AppResources.id.editContent)).setText("추천합니다");
        ((RatingBar) regist.findViewById(AppResources.id.bookStarPoint)).setRating(5f);
        regist.findViewById(AppResources.id.btnConfirm).performClick();
        // The comment flow answers with different dialog text from the review flow.
        TestGateway.confirm(TestGateway.waitForDialog("입력 되었습니다"));

        // Reads the stored data, not a list: exactly one comment after a single write. The next
        // checks read its bookKey and body fields.
        assertEquals(1, gateway.data().getAsJsonArray("comments").size());
        assertEquals(ISBN, gateway.data().getAsJsonArray("comments").get(0).getAsJsonObject().get("bookKey").getAsString());
        assertEquals("추천합니다", gateway.data().getAsJsonArray("comments").get(0).getAsJsonObject().get("body").getAsString());
    }

    @Test
    public void reportSentWhileItsDialogIsClosedIsStillStored() throws Exception {
        Intent show = new Intent(app, UserCommentBookDetailActivity.class).putExtra("bookType", "0").putExtra("isbn", ISBN).putExtra("title", "도서관의 하루");
        UserCommentBookDetailActivity detail = Robolectric.buildActivity(UserCommentBookDetailActivity.class, show).setup().get();
        // The dialog is created with the book title, the ISBN, the comment text, a nickname, the
        // member id and a final string, all passed as they stand.
        ReportDialog report = ReportDialog.newInstance("도서관의 하루", ISBN, "별로예요", "독서가", "reader@libropia.test", "20241201");
        report.show(detail.getSupportFragmentManager(), "reportDialog");
        // Runs the show transaction now, so the dialog's view exists before getView() is called.
        detail.getSupportFragmentManager().executePendingTransactions();
        report.getView().findViewById(AppResources.id.btnReport).performClick();
        // The report is only sent once the positive button of the confirmation alert is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the member closes the report while it is on its way: its answer comes to no dialog
        report.getView().findViewById(AppResources.id.btnCancel).performClick();
        // Runs the dismissal the cancel click queued on the main thread.
        ShadowLooper.idleMainLooper();
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in order, so once this countDown
        // runs, every task queued before it has finished. The await waits up to ten seconds, and
        // its result is not checked.
        CountDownLatch answered = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        answered.await(10, TimeUnit.SECONDS);
        // Runs whatever the finished task posted back to the main thread, after the dialog has
        // already closed.
        ShadowLooper.idleMainLooper();
        // The report reached the gateway even though its dialog was gone.
        assertEquals(1, gateway.data().getAsJsonArray("reports").size());
    }
}
