/*
 * Lets the signed-in user add one book, identified by the ISBN in the launching intent, to one of
 * their shelves along with a reading status, an ownership status and a star rating. onCreate reads
 * the intent extras, sets the default selections and starts ShelfDataAsyncTask, whose result fills
 * shelfList and builds the shelf pop-up through setBookBtn. The shared click listener records the
 * chosen status codes and, on confirm, starts AddShelfAsyncTask with the selected shelf id. Each
 * task clears canDataLoad before it runs and sets it again when it finishes, so every click except
 * close is ignored while a request is in flight.
 */
package eco.app.libropia.v2.mylib.add;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.data.MyLibData;
import eco.app.libropia.v2.mylib.model.MyLibMenuVO;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

import java.util.ArrayList;

/**
 * Holds the screen's choices in fields rather than reading them back from the views; on confirm it
 * sends readServiceNum, haveServiceNum, the rating and the shelf stored as btnBook's tag.
 */
public class MyLibShelfBookAddActivity extends AppCompatActivity {
    /**
     * Shelves returned by the shelf-list request, in server order; created empty in onCreate and
     * only appended to, so each index matches a pop-up row shifted by one for the title row.
     */
    private ArrayList<MyLibMenuVO> shelfList= null;

    /**
     * Built only after a shelf-list result with code "Y"; until then it stays null, which is why
     * the btnBook branch checks it.
     */
    private QuickAction quickActionBook= null;

    private LinearLayout layoutProgress= null;

    /**
     * The chosen shelf is kept as this button's tag; a null tag means no shelf is chosen, and
     * confirm then refuses to send.
     */
    private Button btnBook= null;

    /**
     * Works like a radio group: each click selects exactly one of these four and sets
     * readServiceNum to match.
     */
    private ImageView imageNotRead= null, imageRead= null, imageReading= null, imageToRead= null;
    /**
     * Same single-choice rule as the reading group, kept in step with haveServiceNum.
     */
    private ImageView imageNotHave= null, imageHave= null, imageWish= null, imageBorrow= null, imageLend= null;

    private RatingBar bookStarPoint= null;

    /**
     * Busy flag, false from a task's onPreExecute until its onPostExecute, so a second request or
     * a change of choices cannot start mid-request.
     */
    private boolean canDataLoad= true;

    // 3:안읽음, 0:다읽음, 1:읽고있어요, 2:읽을래요
    private String readServiceNum= "3";

    // 4: 안가지고 있음, 0:가지고있어요, 1:찜 해놓았어요, 2:빌리고 있어요, 3:빌려주고 있어요
    private String haveServiceNum= "4";

    /**
     * Optional; the add request carries it only when it is non-blank.
     */
    private String libCode= null;

    /**
     * Picks the add service: "1" sends comCode and comKey, while any other value, including null,
     * sends the saveInfo variant.
     */
    private String bookType= null;

    /**
     * Required by confirm, which stops with a notice when it is null or blank.
     */
    private String bookIsbn= null;

    private String comkey= null;

    private String comcode= null;

    /**
     * Sent URL-encoded, and only when the book type is not "1"; omitted when null.
     */
    private String saveInfo= null;

    /**
     * Dispatches on view id. Each status branch rewrites every selected flag in its group and then
     * the matching code, so the highlighted icon and the code sent cannot disagree.
     */
    private View.OnClickListener onClick= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id= v.getId();

            if(id == AppResources.id.btnClose) {
                finish();
            } else if(id == AppResources.id.btnConfirm) {
                // Checks run in this order: busy, shelf chosen, shelf id non-blank, ISBN present.
                // The first one that fails shows a notice and returns without any request.
                if(!canDataLoad) return;

                if(btnBook.getTag() == null) {
                    LibropiaUtil.showMsgWindow(MyLibShelfBookAddActivity.this,
                            "알림", "서재를 선택하세요.", "확인");
                    return;
                } else {
                    MyLibMenuVO vo= (MyLibMenuVO) btnBook.getTag();

                    if(vo.getMenuId() == null || vo.getMenuId().trim().isEmpty()) {
                        LibropiaUtil.showMsgWindow(MyLibShelfBookAddActivity.this, "알림",
                                "서재 정보를 찾을 수 없습니다.", "확인");
                        return;
                    }

                    if(bookIsbn == null || bookIsbn.trim().isEmpty()) {
                        LibropiaUtil.showMsgWindow(MyLibShelfBookAddActivity.this, "알림",
                                "ISBN 을 확인 할 수 없습니다.", "확인");
                        return;
                    }

                    // The rating goes out as the float's string form; for example, a rating of 3.5
                    // stars becomes "3.5".
                    new AddShelfAsyncTask().execute(vo.getMenuId(), readServiceNum, haveServiceNum,
                            String.valueOf(bookStarPoint.getRating()));
                }
            } else if(id == AppResources.id.btnBook) {
                if(!canDataLoad) return;

                // Second guard: this listener is attached to btnBook only after a successful load,
                // which is also when the pop-up is built.
                if(quickActionBook != null)
                    quickActionBook.show(v);
            } else if(id == AppResources.id.imageNotRead) {
                // 안읽었어요
                if(!canDataLoad) return;

                imageNotRead.setSelected(true);
                imageRead.setSelected(false);
                imageReading.setSelected(false);
                imageToRead.setSelected(false);

                readServiceNum= "3";
            } else if(id == AppResources.id.imageRead) {
                // 다 읽었어요
                if(!canDataLoad) return;

                imageNotRead.setSelected(false);
                imageRead.setSelected(true);
                imageReading.setSelected(false);
                imageToRead.setSelected(false);

                readServiceNum= "0";
            } else if(id == AppResources.id.imageReading) {
                // 읽고있어요
                if(!canDataLoad) return;

                imageNotRead.setSelected(false);
                imageRead.setSelected(false);
                imageReading.setSelected(true);
                imageToRead.setSelected(false);

                readServiceNum= "1";
            } else if(id == AppResources.id.imageToRead) {
                // 읽을래요
                if(!canDataLoad) return;

                imageNotRead.setSelected(false);
                imageRead.setSelected(false);
                imageReading.setSelected(false);
                imageToRead.setSelected(true);

                readServiceNum= "2";
            } else if(id == AppResources.id.imageNotHave) {
                // 안가지고있어요
                if(!canDataLoad) return;

                imageNotHave.setSelected(true);
                imageHave.setSelected(false);
                imageWish.setSelected(false);
                imageBorrow.setSelected(false);
                imageLend.setSelected(false);

                haveServiceNum= "4";
            } else if(id == AppResources.id.imageHave) {
                // 가지고 있어요
                if(!canDataLoad) return;

                imageNotHave.setSelected(false);
                imageHave.setSelected(true);
                imageWish.setSelected(false);
                imageBorrow.setSelected(false);
                imageLend.setSelected(false);

                haveServiceNum= "0";
            } else if(id == AppResources.id.imageWish) {
                // 찜해놨어요
                if(!canDataLoad) return;

                imageNotHave.setSelected(false);
                imageHave.setSelected(false);
                imageWish.setSelected(true);
                imageBorrow.setSelected(false);
                imageLend.setSelected(false);

                haveServiceNum= "1";
            } else if(id == AppResources.id.imageBorrow) {
                // 대출중이에요
                if(!canDataLoad) return;

                imageNotHave.setSelected(false);
                imageHave.setSelected(false);
                imageWish.setSelected(false);
                imageBorrow.setSelected(true);
                imageLend.setSelected(false);

                haveServiceNum= "2";
            } else if(id == AppResources.id.imageLend) {
                // 대여중이에요
                if(!canDataLoad) return;

                imageNotHave.setSelected(false);
                imageHave.setSelected(false);
                imageWish.setSelected(false);
                imageBorrow.setSelected(false);
                imageLend.setSelected(true);

                haveServiceNum= "3";
            }
        }
    };

    /**
     * Fetches the user's shelves once at start-up. Its result both fills shelfList and decides
     * whether btnBook becomes usable.
     */
    private class ShelfDataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected LibropiaDataVO doInBackground(String... strings) {
            StringBuffer url= new StringBuffer();

            url.append(getResources().getString(AppResources.string.url_libropia_web));
            url.append("serviceName=MB_03_01_24_SERVICE");
            // The id is fetched with both flags true and paired with encryptFromId=Y, the same
            // pairing the add request uses.
            url.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
            url.append("&encryptFromId=Y");
            url.append("&deviceType=" + getResources().getString(AppResources.string.device_type));

            return MyLibData.getShelfList(url.toString());
        }

        @Override
        protected void onPostExecute(LibropiaDataVO aVoid) {
            if(isCancelled()) return;

            // Content is copied into shelfList before the success checks, but only the "Y" branch
            // below turns it into a menu.
            if(aVoid != null && aVoid.getContent() != null) {
                ArrayList<MyLibMenuVO> adapterList= ((ArrayList<MyLibMenuVO>) aVoid.getContent());
                for(int i= 0; i < adapterList.size(); i++)
                    shelfList.add(adapterList.get(i));
            }

            layoutProgress.setVisibility(View.GONE);

            // Re-enabled before the outcome branches, so the screen is not left locked after a
            // failed load.
            canDataLoad= true;

            // On a null result or network failure btnBook gets no click listener, so no shelf can
            // be chosen and confirm keeps saying none is selected.
            if(aVoid == null || !aVoid.isNextwrokSuccess()) {
                btnBook.setText("데이터가 없습니다.");

                LibropiaUtil.showMsgWindow(MyLibShelfBookAddActivity.this, "알림",
                        getResources().getString(AppResources.string.msg_can_not_communication),
                        "확인");
                return;
            }

            if(aVoid != null) {
                if(aVoid.getResultCode() != null && aVoid.getResultCode().equals("Y")) {
                    btnBook.setOnClickListener(onClick);
                    setBookBtn(shelfList);
                } else {
                    // The generic error text is used only when the server sent no message or an
                    // empty one.
                    String msg= "오류입니다.";

                    if (aVoid.getResultMsg() != null && aVoid.getResultMsg().length() != 0)
                        msg = aVoid.getResultMsg();

                    btnBook.setText("데이터가 없습니다.");
                    // Removing the listener makes the shelf button inert after the server refuses
                    // the request.
                    btnBook.setOnClickListener(null);
                    LibropiaUtil.showMsgWindow(MyLibShelfBookAddActivity.this, "알림",
                            msg, "확인");
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            canDataLoad= false;

            layoutProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the book to the chosen shelf. execute must get exactly four strings in this order:
     * shelf id, read code, own code, rating.
     */
    private class AddShelfAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected LibropiaDataVO doInBackground(String... strings) {
            // Any other argument count yields null, which onPostExecute handles like a network
            // failure.
            if(strings.length != 4) return null;

            String studyId= strings[0];
            String readYn= strings[1];
            String ownYn= strings[2];
            String starPoint= strings[3];

            StringBuffer url= new StringBuffer();
            url.append(getResources().getString(AppResources.string.url_libropia_web));

            // bookType "1" uses the comCode/comKey service; every other value, null included, uses
            // the saveInfo service.
            if(bookType != null && bookType.equals("1")) {
                url.append("serviceName=MB_03_01_13_SERVICE");
                url.append("&comCode=" + comcode);
                url.append("&comKey=" + comkey);
            } else {
                url.append("serviceName=MB_03_01_12_SERVICE");

                if(saveInfo != null)
                    url.append("&saveInfo=" + LibropiaUtil.getEncodedStr(saveInfo));
            }

            url.append("&userId=" + LibropiaUtil.getUserId(getApplicationContext(), true, true));
            url.append("&encryptFromId=Y");
            url.append("&studyId=" + studyId);
            url.append("&bookIsbn=" + bookIsbn);
            url.append("&readYn=" + readYn);
            url.append("&ownYn=" + ownYn);
            // The log parameter is always sent empty and showYn is always Y.
            url.append("&log=");
            url.append("&showYn=Y");
            url.append("&starPoint=" + starPoint);
            url.append("&deviceType=" + getResources().getString(AppResources.string.device_type));

            // The library code is appended only when the intent supplied a non-blank one.
            if(libCode != null && libCode.trim().length() != 0)
                url.append("&libCode=" + libCode);

            return LibropiaData.getSimpleJsonResult(url.toString());
        }

        @Override
        protected void onPostExecute(LibropiaDataVO aVoid) {
            if(isCancelled()) return;

            layoutProgress.setVisibility(View.GONE);

            canDataLoad= true;

            // A null result, including the one from a wrong argument count, lands here with the
            // communication message and no result set.
            if(aVoid == null || !aVoid.isNextwrokSuccess()) {
                LibropiaUtil.showMsgWindow(MyLibShelfBookAddActivity.this, "알림",
                        getResources().getString(AppResources.string.msg_can_not_communication),
                        "확인");
                return;
            }

            if(aVoid != null) {
                if (aVoid.getResultCode() != null && aVoid.getResultCode().equals("Y")) {
                    // RESULT_OK is set before the message is shown, so the caller sees success
                    // however the screen then closes.
                    setResult(RESULT_OK);

                    LibropiaUtil.showMsgWindowFinish(MyLibShelfBookAddActivity.this,
                            "알림", "추가 되었습니다.", "확인");
                } else {
                    // As in the shelf load, the server message replaces the generic text whenever
                    // it is non-empty.
                    String msg = "오류입니다.";

                    if(aVoid.getResultMsg() != null && aVoid.getResultMsg().length() != 0)
                        msg = aVoid.getResultMsg();

                    LibropiaUtil.showMsgWindow(MyLibShelfBookAddActivity.this, "알림", msg, "확인");
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Locks the guarded clicks so confirm cannot send a duplicate add while this one runs.
            canDataLoad= false;

            layoutProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.mylib_add_shelf_book);

        // From API 30 the window draws behind the system bars; on older versions LAYOUT_FULLSCREEN
        // below gives the same layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            getWindow().setDecorFitsSystemWindows(false);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.WHITE);

        // Because content is drawn edge to edge, the root pads itself by the bar insets; for
        // example, a 24px status bar gives 24px of top padding. Returning the insets unconsumed
        // lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(AppResources.id.root_layout), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        layoutProgress= (LinearLayout) findViewById(AppResources.id.layoutProgress);

        btnBook= (Button) findViewById(AppResources.id.btnBook);
        imageNotRead= (ImageView) findViewById(AppResources.id.imageNotRead);
        imageRead= (ImageView) findViewById(AppResources.id.imageRead);
        imageReading= (ImageView) findViewById(AppResources.id.imageReading);
        imageToRead= (ImageView) findViewById(AppResources.id.imageToRead);
        imageNotHave= (ImageView) findViewById(AppResources.id.imageNotHave);
        imageHave= (ImageView) findViewById(AppResources.id.imageHave);
        imageWish= (ImageView) findViewById(AppResources.id.imageWish);
        imageBorrow= (ImageView) findViewById(AppResources.id.imageBorrow);
        imageLend= (ImageView) findViewById(AppResources.id.imageLend);

        bookStarPoint= (RatingBar) findViewById(AppResources.id.bookStarPoint);

        imageNotRead.setOnClickListener(onClick);
        imageRead.setOnClickListener(onClick);
        imageReading.setOnClickListener(onClick);
        imageToRead.setOnClickListener(onClick);
        imageNotHave.setOnClickListener(onClick);
        imageHave.setOnClickListener(onClick);
        imageWish.setOnClickListener(onClick);
        imageBorrow.setOnClickListener(onClick);
        imageLend.setOnClickListener(onClick);

        // 안읽었어요
        imageNotRead.setSelected(true);

        // 안가지고있어요
        imageNotHave.setSelected(true);

        // btnBook has no click listener yet; it gets one only when the shelf list loads with code
        // "Y".
        btnBook.setText("서재를 선택하세요.");

        TextView textTitle= (TextView) findViewById(AppResources.id.textTitle);
        textTitle.setText("관심도서 추가");

        findViewById(AppResources.id.btnClose).setOnClickListener(onClick);
        findViewById(AppResources.id.btnConfirm).setOnClickListener(onClick);

        // Must exist before ShelfDataAsyncTask starts, because its onPostExecute appends to this
        // list.
        shelfList= new ArrayList<MyLibMenuVO>();

        // Each extra is read only if present, so a missing one keeps its null default.
        if(getIntent().hasExtra("bookType"))
            bookType= getIntent().getStringExtra("bookType");

        if(getIntent().hasExtra("bookIsbn"))
            bookIsbn= getIntent().getStringExtra("bookIsbn");

        if(getIntent().hasExtra("comkey"))
            comkey= getIntent().getStringExtra("comkey");

        if(getIntent().hasExtra("comcode"))
            comcode= getIntent().getStringExtra("comcode");

        if(getIntent().hasExtra("libCode"))
            libCode= getIntent().getStringExtra("libCode");

        if(getIntent().hasExtra("saveInfo"))
            saveInfo= getIntent().getStringExtra("saveInfo");

        // Started last so that all views and fields are ready when its callbacks run on the UI
        // thread.
        new ShelfDataAsyncTask().execute();
    }

    /**
     * Builds the pop-up with a title row at position 0 and one row per shelf after it, then resets
     * the button to the unselected state.
     */
    private void setBookBtn(final ArrayList<MyLibMenuVO> menuList) {
        quickActionBook= new QuickAction(getApplicationContext());
        quickActionBook.setAnimStyle(3);

        ActionItem actionTitle = new ActionItem();
        actionTitle.setTitle("서재를 선택하세요.");

        quickActionBook.addActionItem(actionTitle);

        for(int i= 0; i < menuList.size(); i++) {
            ActionItem actionItem = new ActionItem();
            actionItem.setTitle(menuList.get(i).getName());

            quickActionBook.addActionItem(actionItem);
        }

        quickActionBook.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Choosing the title row clears any earlier choice.
                if(pos == 0) {
                    btnBook.setText("서재를 선택하세요.");
                    quickActionBook.dismiss();
                    btnBook.setTag(null);
                } else {
                    // the first item is the title entry
                    pos= pos - 1;

                    // After the shift, pos indexes menuList, so pop-up position 2 maps to
                    // menuList.get(1). The size check uses shelfList, the same list passed in from
                    // onPostExecute.
                    if(pos != -1 && shelfList.size() > pos) {
                        MyLibMenuVO vo= menuList.get(pos);

                        btnBook.setText(vo.getName());
                        btnBook.setTag(vo);
                        quickActionBook.dismiss();
                    } else {
                        // An out-of-range position clears the choice but leaves the pop-up open.
                        btnBook.setTag(null);
                    }
                }
            }
        });

        // Every rebuild starts unselected, so a tag left from an earlier choice cannot be sent.
        btnBook.setText("서재를 선택하세요.");
        btnBook.setTag(null);
    }
}
