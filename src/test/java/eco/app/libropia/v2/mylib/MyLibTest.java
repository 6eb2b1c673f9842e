package eco.app.libropia.v2.mylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.detail.MyLibShelfBookModifyActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.mylib.add.MyLibShelfAddActivity;
import eco.app.libropia.v2.mylib.add.MyLibShelfBookAddActivity;
import eco.app.libropia.v2.mylib.model.MyLibBookVO;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** My library against the gateway: a book put on a shelf from a detail screen is listed on that shelf and edited from there. */
@RunWith(RobolectricTestRunner.class)
public class MyLibTest {

    private GatewayServer gateway;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gateway = TestGateway.start(TestGateway.DATA.replace("\"notice\":", "\"shelves\":[{\"studyId\":\"7\",\"userId\":\"reader@libropia.test\","
                + "\"name\":\"여름 독서\",\"showYn\":\"Y\",\"default\":\"Y\"},{\"studyId\":\"8\",\"userId\":\"reader@libropia.test\","
                + "\"name\":\"겨울 독서\",\"showYn\":\"Y\",\"parent\":\"7\"}],\"notice\":"));
        LibropiaUtil.setUserId(app, "reader@libropia.test");
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bookAddedToAShelfIsListedThere() throws Exception {
        Intent addIntent = new Intent(app, MyLibShelfBookAddActivity.class).putExtra("bookType", "0")
                .putExtra("bookIsbn", "9788900000011").putExtra("libCode", "111042");
        Activity add = Robolectric.buildActivity(MyLibShelfBookAddActivity.class, addIntent).setup().get();
        TestGateway.waitFor(() -> add.findViewById(AppResources.id.btnBook).hasOnClickListeners());
        add.findViewById(AppResources.id.btnBook).performClick();
        ViewGroup shelves = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(AppResources.id.tracks);
        shelves.getChildAt(1).performClick();
        // the read and own states are chosen by taps on their buttons
        TestGateway.tap(add.findViewById(AppResources.id.imageRead));
        TestGateway.tap(add.findViewById(AppResources.id.imageHave));
        TestGateway.tap(add.findViewById(AppResources.id.btnConfirm));
        TestGateway.waitForDialog("추가 되었습니다.");
        JsonObject shelved = gateway.data().getAsJsonArray("shelfBooks").get(0).getAsJsonObject();
        assertEquals("7", shelved.get("studyId").getAsString());
        assertEquals("도서관자료", shelved.get("classCode").getAsString());
        assertEquals("0", shelved.get("readYn").getAsString());
        assertEquals("0", shelved.get("ownYn").getAsString());

        // the shelf menu (after the e-book entry) opens the shelf's books
        Activity main = Robolectric.buildActivity(MyLibMainActivity.class).setup().get();
        ListView menu = main.findViewById(AppResources.id.listLib);
        TestGateway.waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > 1);
        shadowOf(menu).performItemClick(1);
        GridView books = main.findViewById(AppResources.id.gridContent);
        TestGateway.waitFor(() -> books.getAdapter() != null && books.getAdapter().getCount() > 0);
        assertEquals("도서관의 하루", ((MyLibBookVO) books.getAdapter().getItem(0)).getBookTitle());
        // the shelf's grid shows its first row of three cells whole; a tap on the book's cover is taken (it would open the book at
        // a partner library, and the member has joined none here)
        TestGateway.waitFor(() -> books.getChildCount() > 2);
        TestGateway.assertShown(books.getChildAt(0));
        TestGateway.assertShown(books.getChildAt(2));
        // the row's empty cells are as high as the book's, so the next row lies below the book, whose title, author and class
        // code show whole
        TestGateway.assertCellsApart(books);
        String[] words = {"도서관의 하루", "김서가", "도서관자료"};
        int[] fields = {AppResources.id.textTitle, AppResources.id.textAuthor, AppResources.id.textOption};
        for (int i = 0; i < fields.length; i++) {
            TextView field = books.getChildAt(0).findViewById(fields[i]);
            assertEquals(words[i], field.getText().toString());
            TestGateway.assertShown(field);
        }
        TestGateway.tap(books.getChildAt(0).findViewById(AppResources.id.imageBook));
        TestGateway.confirm(TestGateway.waitForDialog("이용자가 추가한 도서관 중 협약된 도서관이 없습니다."));
        // a long press on the book and 편집 open its edit screen, where the member changes its states, rating and shelf by touch
        View cover = books.getChildAt(0).findViewById(AppResources.id.imageBook);
        TestGateway.assertShown(cover);
        int[] at = new int[2];
        cover.getLocationInWindow(at);
        float x = at[0] + cover.getWidth() / 2f, y = at[1] + cover.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        cover.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        cover.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        TestGateway.confirm(TestGateway.waitForDialog("편집 또는 삭제"));
        Intent editIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity edit = Robolectric.buildActivity(MyLibShelfBookModifyActivity.class, editIntent).setup().get();
        TestGateway.waitFor(() -> edit.findViewById(AppResources.id.btnBook).hasOnClickListeners());
        // (the chosen state shows apart from the others)
        View toRead = edit.findViewById(AppResources.id.imageToRead);
        Drawable unchosen = toRead.getBackground().getCurrent();
        TestGateway.tap(toRead);
        assertNotSame(unchosen, toRead.getBackground().getCurrent());
        TestGateway.tap(edit.findViewById(AppResources.id.imageLend));
        // a tap on the middle of the five stars gives three (the bar rounds a touch up); the book was added with none
        TestGateway.tap(edit.findViewById(AppResources.id.bookStarPointUser));
        TestGateway.tap(edit.findViewById(AppResources.id.btnChangeState));
        TestGateway.confirm(TestGateway.waitForDialog("변경 되었습니다."));
        shelved = gateway.data().getAsJsonArray("shelfBooks").get(0).getAsJsonObject();
        assertEquals("2", shelved.get("readYn").getAsString());
        assertEquals("3", shelved.get("ownYn").getAsString());
        assertEquals("3.0", shelved.get("star").getAsString());
        TestGateway.tap(edit.findViewById(AppResources.id.btnBook));
        ViewGroup targets = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(AppResources.id.tracks);
        TestGateway.tap(targets.getChildAt(1));
        TestGateway.tap(edit.findViewById(AppResources.id.btnChangeShelf));
        TestGateway.waitFor(() -> gateway.data().getAsJsonArray("shelfBooks").get(0).getAsJsonObject().get("studyId").getAsString().equals("8"));
        TestGateway.tap(edit.findViewById(AppResources.id.btnClose));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void shelfAddedFromTheMenuIsListed() throws Exception {
        Activity main = Robolectric.buildActivity(MyLibMainActivity.class).setup().get();
        ListView menu = main.findViewById(AppResources.id.listLib);
        TestGateway.waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getCount() == 3);
        main.findViewById(AppResources.id.btnShelfAdd).performClick();

        Intent addIntent = shadowOf(main).getNextStartedActivity();
        Activity add = Robolectric.buildActivity(MyLibShelfAddActivity.class, addIntent).setup().get();
        ((TextView) add.findViewById(AppResources.id.editName)).setText("겨울 독서");
        add.findViewById(AppResources.id.btnConfirm).performClick();
        TestGateway.waitFor(() -> gateway.data().getAsJsonArray("shelves").size() == 3);
        assertEquals("7", gateway.data().getAsJsonArray("shelves").get(2).getAsJsonObject().get("parent").getAsString());

        // back on my library, the menu holds the new shelf
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, null);
        TestGateway.waitFor(() -> menu.getAdapter().getCount() == 4);
    }

    @Test
    public void shelfConfirmedTwiceIsAddedOnce() throws Exception {
        Activity add = Robolectric.buildActivity(MyLibShelfAddActivity.class).setup().get();
        ((TextView) add.findViewById(AppResources.id.editName)).setText("겨울 독서");
        add.findViewById(AppResources.id.btnConfirm).performClick();
        add.findViewById(AppResources.id.btnConfirm).performClick();
        TestGateway.waitForDialog("서재가 추가 되었습니다.");
        // the screen's requests run one after another: once a task queued behind them has run, every tap has been answered
        CountDownLatch answered = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        assertEquals(3, gateway.data().getAsJsonArray("shelves").size());
    }
}
