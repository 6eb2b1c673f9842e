/*
 * Screen for managing the family-member library card authentications of the library the user last
 * used. onCreate reads that library code from shared data and runs EditDataAsyncTask, which loads
 * the main user's login-window settings from the local database. Its onPostExecute then starts
 * DataAsyncTask to fetch the family card list from the server and calls setEditInfo to configure
 * the login inputs. Logging in runs LoginAsyncTask. Tapping a row's delete icon opens a confirm
 * dialog and then DeleteAsyncTask, which also removes the local card; after a successful login or
 * delete, the list is fetched again. The canBtnClick flag is shared by all four tasks, so a new
 * login or delete cannot start while a request is in flight.
 */
package eco.app.libropia.v2.lib.family;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibCardListDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.lib.model.LoginWindowInfoVO;
import eco.app.libropia.v2.lib.model.TempLibCardInfoVO;
import eco.app.libropia.v2.lib.model.UserInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;

public class LibFamilyManageActivity extends AppCompatActivity {

    /**
     * Backing list handed to the adapter by reference. DataAsyncTask clears and refills this same
     * instance rather than replacing it, so notifyDataSetChanged sees the new rows.
     */
    private ArrayList<TempLibCardInfoVO> listData= new ArrayList<>();
    private ArrayAdapter<TempLibCardInfoVO> listAdapter=null;
    private ListView listUser=null;
    private TextView textNoData =null;
    private LinearLayout layoutProgress=null;
    private EditText editId=null;
    private EditText editPw=null;
    private EditText editHomePw=null;
    private Button btnLogin=null;
    /**
     * Read once in onCreate from shared data and may be null when nothing was stored.
     * EditDataAsyncTask and DataAsyncTask skip their work when it is null or blank.
     */
    private String libCode=null;
    /**
     * Set to false in each task's onPreExecute and back to true in onPostExecute or, for the
     * login and delete tasks, onCancelled. While false,
     * login and delete clicks are ignored, so only one request runs at a time. Close is never
     * blocked.
     */
    private boolean canBtnClick=true;

    /**
     * One listener serves the close button, the login button and every row's delete icon, and
     * dispatches on the view id.
     */
    private View.OnClickListener onClick =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.btnClose){
                LibFamilyManageActivity.this.finish();
            }else if(v.getId()==R.id.imageDelete){
                // Ignored while a task is running, which keeps a delete from overlapping a list
                // refresh or a login.
                if(!canBtnClick)return;
                if(v.getTag()==null){
                    return;
                }
                // getView sets this tag to the row's card, but only for non-default members, so a
                // default member's row can never reach here.
                final TempLibCardInfoVO libCard=(TempLibCardInfoVO)v.getTag();
                // The delete request sends libUserNo as its only member key, so a card without one
                // cannot be deleted.
                if(libCard==null||libCard.getLibUserNo()==null||libCard.getLibUserNo().trim().length()==0){
                    LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "알림", "대출자 번호를 알 수 없습니다.", "확인");
                    return;
                }
                // Nothing is deleted until the user confirms in the dialog.
                showMsgDialog(libCard);
            }else if(v.getId()==R.id.btnLogin){
                doLogin(v);
            }
        }
    };

    /**
     * 로그인
     * @param view 버튼
     */
    private void doLogin(View view) {
        // Returns early while a task is running. Both the button click and the keyboard actions
        // from setEditInfo come through here, so the guard covers all of them.
        if(!canBtnClick)return;
        if(view.getTag()==null){
            return;
        }
        // setEditInfo sets this tag. If the local user info was missing, the tag is null and the
        // login silently does nothing.
        UserInfoVO loginUser = (UserInfoVO)view.getTag();

        // 아이디 체크
        String id = editId.getText().toString().trim();
        String pw = editPw.getText().toString().trim();
        String cardPw = "";

        if(id.length()==0){
            // The login-window list is positional: entry 0 names the id field, 1 the password and
            // 2 the card password. Its display name is reused in the prompt, e.g. "<name> 입력하세요.".
            String hintStr = loginUser.getLoginWindowList().get(0).getDisplayName()+" 입력하세요.";
            LibropiaUtil.showMsgWindow(this, "알림", hintStr, "확인");
            return;
        }

        // 비밀번호 체크
        if(pw.length()==0){
            String hintStr = loginUser.getLoginWindowList().get(1).getDisplayName()+" 입력하세요.";
            LibropiaUtil.showMsgWindow(this, "알림", hintStr, "확인");
            return;
        }
        // 카드 비밀번호 체크
        if(editHomePw.getVisibility()==View.VISIBLE){
            String displayName = loginUser.getLoginWindowList().get(2).getDisplayName();
            cardPw = editHomePw.getText().toString().trim();
            if(cardPw.length()==0){
                LibropiaUtil.showMsgWindow(this, "알림", displayName+" 입력하세요.", "확인");
                return;
            }
            // Only the digits-only check is applied here before sending.
            if(!LibropiaUtil.isValidNumberOnly(cardPw)){
                LibropiaUtil.showMsgWindow(this, "알림", displayName+"  4자리 숫자값만 입력가능 합니다.", "확인");
                return;
            }
        }
        LoginAsyncTask asyncTask = new LoginAsyncTask();
        // The argument order must match the indices read in LoginAsyncTask.doInBackground: id,
        // password, card password (empty when the field is hidden), then the certify kind, which
        // is sent as certifyId.
        asyncTask.execute(id, pw, cardPw, loginUser.getCertifyKind());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_family_manage);

        // On API 30 and above, the window is told not to fit system windows, so content draws
        // behind the bars. The insets listener below restores the spacing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) { // Android 11 (API 30) 이상
            getWindow().setDecorFitsSystemWindows(false);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.WHITE);

        View rootView = findViewById(R.id.root_layout);
        // Pads the root by the system bar insets so the content does not sit under the status or
        // navigation bar once the layout is fullscreen.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        libCode= LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.last_user_use_lib_code));
        layoutProgress=(LinearLayout)findViewById(R.id.layoutProgress);
        textNoData =(TextView)findViewById(R.id.textNoData);
        listUser=(ListView)findViewById(R.id.listUser);
        // The adapter is built on listData itself, so later in-place changes to the list show up
        // after notifyDataSetChanged.
        listAdapter=new ListArrayAdapter(getApplicationContext(), R.layout.lib_family_manage_cell, listData);
        listUser.setAdapter(listAdapter);

        editId=(EditText)findViewById(R.id.editId);
        editPw=(EditText)findViewById(R.id.editPw);
        editHomePw=(EditText)findViewById(R.id.editHomePw);
        btnLogin=(Button)findViewById(R.id.btnLogin);
        ((TextView)findViewById(R.id.textTitle)).setText("가족회원관리");
        findViewById(R.id.btnClose).setOnClickListener(onClick);
        btnLogin.setOnClickListener(onClick);

        // Starts the loading chain: local login settings first, then the server list from that
        // task's onPostExecute.
        EditDataAsyncTask asyncTask=new EditDataAsyncTask();
        asyncTask.execute();
    }
    /**
     * View-holder adapter. Each recycled row keeps its three child views in a holder stored as the
     * row view's tag, which avoids repeated findViewById calls.
     */
    private class ListArrayAdapter extends ArrayAdapter<TempLibCardInfoVO>{

        private ArrayList<TempLibCardInfoVO> items;
        private int layoutResId=0;
        public ListArrayAdapter(Context context, int resourceId, ArrayList<TempLibCardInfoVO> list) {
            super(context, resourceId, list);
            items=list;
            layoutResId=resourceId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            MenuListViewHolder holder=null;
            View view = convertView;
            // Inflates a row only when no recycled view is offered. Otherwise the holder saved on
            // the recycled view is reused.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(layoutResId, parent, false);
                holder=new MenuListViewHolder();

                holder.textUserId=(TextView)view.findViewById(R.id.textUserId);
                holder.imageDefault=(ImageView)view.findViewById(R.id.imageDefault);
                holder.imageDelete=(ImageView)view.findViewById(R.id.imageDelete);

                view.setTag(holder);
            }else{
                holder=(MenuListViewHolder)view.getTag();
            }
            // Guards against a position past the end of the list, for example if the list shrinks
            // between a layout pass and a refill.
            if(items.size()>position){
                TempLibCardInfoVO info=items.get(position);
                if(info!=null){

                    if(info.getUserName()!=null){
                        holder.textUserId.setText(info.getUserName());
                    }
                    // A default member ("y", any case) gets the default icon and no delete action.
                    // Its listener is cleared because a recycled view may still carry the listener
                    // and tag of an earlier non-default row.
                    if(info.getIsDefaultYn()!=null&&info.getIsDefaultYn().equalsIgnoreCase("y")){
                        holder.imageDefault.setImageResource(R.drawable.icon_familymember_default);
                        holder.imageDelete.setVisibility(View.GONE);
                        holder.imageDelete.setOnClickListener(null);
                    }else{
                        holder.imageDefault.setImageResource(R.drawable.icon_familymember_family);
                        holder.imageDelete.setVisibility(View.VISIBLE);
                        holder.imageDelete.setOnClickListener(LibFamilyManageActivity.this.onClick);
                        // The tag carries the card to onClick, which reads libUserNo and the name
                        // from it for the delete dialog.
                        holder.imageDelete.setTag(info);
                    }
                }
            }
            return view;
        }

        public class MenuListViewHolder{
            public TextView textUserId;
            public ImageView imageDefault;
            public ImageView imageDelete;
        }
    }

    /**
     * Loads the main user's login-window configuration for libCode from the local database,
     * passing type "L".
     */
    private class EditDataAsyncTask extends AsyncTask<String,Integer, UserInfoVO> {

        @Override
        protected UserInfoVO doInBackground(String... params) {
            UserInfoVO userInfo=null;
            // With no library code, this returns null, and setEditInfo then leaves the inputs and
            // the login button untouched.
            if(libCode!=null&&libCode.trim().length()!=0){
                LibManageListDBHelper dbHelper=new LibManageListDBHelper(getApplicationContext());
                userInfo=dbHelper.getLibMainUserInfo(LibFamilyManageActivity.this, libCode, "L");
            }
            return userInfo;
        }

        protected void onProgressUpdate(Integer... integers) {}

        /**
         * The list fetch starts before setEditInfo runs and regardless of the result. canBtnClick
         * and the progress overlay stay as onPreExecute left them until DataAsyncTask finishes.
         */
        protected void onPostExecute(UserInfoVO result) {
            DataAsyncTask asyncTask = new DataAsyncTask();
            asyncTask.execute();
            setEditInfo(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            layoutProgress.setVisibility(View.VISIBLE);
            // Blocks login and delete for the whole load. Only DataAsyncTask.onPostExecute clears
            // this again.
            canBtnClick=false;
        }
    }

    /**
     * 로그인 입력창 설정
     * @param userInfo 유저정보
     */
    private void setEditInfo(UserInfoVO userInfo){
        // Returning here leaves btnLogin without a tag, which makes doLogin a no-op.
        if(userInfo==null){
            return;
        }
        ArrayList<LoginWindowInfoVO> loginWindowList = userInfo.getLoginWindowList();
        // A list of two entries means id plus password, so the card field is hidden. A list of
        // three adds the card password. Any other size leaves the fields as laid out but still
        // tags the button.
        if (loginWindowList.size() == 2) {//아이디, 패스워드
            editHomePw.setVisibility(View.GONE);
            // 아이디 입력창
            if(loginWindowList.get(0).getTextType().equalsIgnoreCase("password")){
                editId.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
            }else{
                editId.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            if(loginWindowList.get(1).getTextType().equalsIgnoreCase("password")){
                editPw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
            }else{
                editPw.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            editId.setHint(loginWindowList.get(0).getDisplayName());
            editId.setContentDescription(loginWindowList.get(0).getDisplayName());

            editPw.setHint(loginWindowList.get(1).getDisplayName());
            editPw.setContentDescription(loginWindowList.get(1).getDisplayName());
        } else if (loginWindowList.size() == 3) {// 아이디, 패스워드, 카드 비밀번호

            editHomePw.setVisibility(View.VISIBLE);
            // 아이디 입력창
            if(loginWindowList.get(0).getTextType().equalsIgnoreCase("password")){
                editId.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
            }else{
                editId.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            if(loginWindowList.get(1).getTextType().equalsIgnoreCase("password")){
                editPw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
            }else{
                editPw.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            if(loginWindowList.get(2).getTextType().equalsIgnoreCase("password")){
                editHomePw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
            }else{
                editHomePw.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            editId.setHint(loginWindowList.get(0).getDisplayName());
            editId.setContentDescription(loginWindowList.get(0).getDisplayName());

            editPw.setHint(loginWindowList.get(1).getDisplayName());
            editPw.setContentDescription(loginWindowList.get(1).getDisplayName());

            editHomePw.setHint(loginWindowList.get(2).getDisplayName());
            editHomePw.setContentDescription(loginWindowList.get(2).getDisplayName());
        }

        // doLogin reads this tag back to get the display names and the certify kind.
        btnLogin.setTag(userInfo);

        // Done or Enter on the password field submits only when the card field is hidden.
        // Otherwise it returns false, so the keyboard's default handling continues and the user
        // must fill in the card password.
        editPw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE  ||
                        (event!=null&&event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if(editHomePw.getVisibility()==View.VISIBLE){
                        return false;
                    }
                    doLogin(btnLogin);
                    return true;
                }
                return false;
            }
        });
        // The card password is the last field, so Done or Enter here always tries to log in.
        editHomePw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event!=null&&event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    doLogin(btnLogin);
                    return true;
                }
                return false;
            }
        });
    }

    private class LoginAsyncTask  extends AsyncTask<String,Integer, LibropiaDataVO> {

        private ProgressDialog progressDialog =null;
        private String userId=null;
        private String userPw=null;
        private String userCardPw=null;
        private String certifyId=null;
        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            // Exactly four parameters are required, in the order doLogin passes them. Any other
            // count gives null, which onPostExecute reports as a communication error.
            if(params.length!=4){
                return null;
            }
            this.userId=params[0];
            this.userPw=params[1];
            this.userCardPw=params[2];
            this.certifyId=params[3];
            if(libCode.length()==0){
                return null;
            }
            if(userId==null||userPw==null||certifyId==null){
                return null;
            }
            // A hidden card field arrives as an empty string. It is sent as an empty parameter
            // rather than omitted.
            if(userCardPw==null){
                userCardPw="";
            }

            // The user-typed values are encoded before being placed in the query. libCode,
            // certifyId and the device type are appended as they are.
            String userIdEncode=LibropiaUtil.getEncodedStr(userId);
            String userPwEncode=LibropiaUtil.getEncodedStr(userPw);
            String userCardPwEncode=LibropiaUtil.getEncodedStr(userCardPw);

            StringBuffer url=new StringBuffer();
            url.append(getResources().getString(R.string.url_libropia_web));
            url.append("serviceName=MB_04_05_01_SERVICE");
            // Identifies the app user (via LibropiaUtil.getUserId) on whose account the family
            // card is registered. encryptFromId=Y goes with this value.
            url.append("&userId="+LibropiaUtil.getUserId(getApplicationContext(), true, true));
            url.append("&encryptFromId=Y");
            url.append("&libCode="+libCode);
            url.append("&libUserId="+userIdEncode);
            url.append("&libUserPw="+userPwEncode);
            url.append("&libCardPw="+userCardPwEncode);
            url.append("&certifyId="+certifyId);
            url.append("&deviceType="+getResources().getString(R.string.device_type));

            // The request URL is fetched and its JSON parsed into a LibropiaDataVO. A null or
            // network-failed result is handled in onPostExecute.
            return LibropiaData.getSimpleJsonResult(url.toString());
        }


        protected void onPostExecute(LibropiaDataVO result) {
            // When the task was cancelled from the dialog, onCancelled runs instead, so the
            // dismiss is skipped. The catches cover a window that has already gone away.
            if(this.progressDialog !=null && this.progressDialog.isShowing()&&!this.isCancelled()){
                try{
                    this.progressDialog.dismiss();
                }catch(WindowManager.BadTokenException e){
                    LibropiaLog.show(e.getMessage());
                }catch(IllegalArgumentException ie){
                    LibropiaLog.show(ie.getMessage());
                }
            }
            // Re-enabled before any result checks, so every outcome, including failures, unblocks
            // the buttons.
            canBtnClick=true;
            if(result==null||!result.isNextwrokSuccess()){
                LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
                return;
            }

            // Only a result code of exactly "Y" counts as success. The inputs are cleared and the
            // list is fetched again, so the new member appears.
            if(result.getResultCode()!=null&&result.getResultCode().equals("Y")){
                editId.setText("");
                editPw.setText("");
                editHomePw.setText("");
                LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "알림", "인증 되었습니다.", "확인");
                DataAsyncTask dataAsyncTask=new DataAsyncTask();
                dataAsyncTask.execute();
                return;
            }

            // The server's message is preferred. This text is used only when that message is null
            // or empty.
            String resultMsg="인증 되지 않았습니다.";
            if(result.getResultMsg()!=null&&result.getResultMsg().length()!=0){
                resultMsg=result.getResultMsg();
            }
            LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "알림", resultMsg, "확인");
        }

        protected void onProgressUpdate(Integer... integers) {}

        @Override
        protected void onCancelled() {
            super.onCancelled();
            canBtnClick=true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            canBtnClick=false;
            progressDialog =new ProgressDialog(LibFamilyManageActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("인증 중입니다.");

            // Backing out of the spinner cancels the task. onCancelled then re-enables the
            // buttons, because onPostExecute will not run.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            try{
                progressDialog.show();
            }catch(WindowManager.BadTokenException e){
                LibropiaLog.show(e.getMessage());
            }catch(IllegalArgumentException ie){
                LibropiaLog.show(ie.getMessage());
            }
        }
    }

    /**
     * 가족회원 관리 삭제 확인창
     */
    private void showMsgDialog(final TempLibCardInfoVO info){
        // The dialog is built for one card. Its name personalises the message when non-blank, e.g.
        // "<name> 님의 회원인증을 삭제하시겠습니까?".
        String userName=null;
        String message=null;
        try{
            userName=info.getUserName();
            if(userName!=null&&userName.trim().length()!=0){
                message=userName+" 님의 회원인증을 삭제하시겠습니까?";
            }else{
                message="회원인증을 삭제하시겠습니까?";
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("알림");
            builder.setMessage(message);
            //삭제
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                    DeleteAsyncTask deleteAsyncTask = new DeleteAsyncTask();
                    // Only the member number travels to DeleteAsyncTask. The library code comes
                    // from the activity field.
                    deleteAsyncTask.execute(info.getLibUserNo());
                }
            });

            //취소
            builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {arg0.dismiss();}
            });

            builder.create();
            builder.show();
        }catch(WindowManager.BadTokenException e){
            LibropiaLog.show(e.getMessage());
        }
    }

    /**
     * Removes one family member's authentication on the server, then deletes the matching local
     * card and refreshes the list.
     */
    private class DeleteAsyncTask extends AsyncTask<String,Integer, LibropiaDataVO> {

        private ProgressDialog progressDialog =null;
        private String userNo=null;
        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            // Kept in a field because onPostExecute needs it to delete the local card row after
            // the server confirms.
            userNo=params[0];
            if(libCode.length()==0){
                return null;
            }
            StringBuffer url=new StringBuffer();
            url.append(getResources().getString(R.string.url_libropia_web));
            url.append("serviceName=MB_04_05_02_SERVICE");
            url.append("&userId="+LibropiaUtil.getUserId(getApplicationContext(), true, true));
            url.append("&encryptFromId=Y");
            url.append("&libCode="+libCode);
            url.append("&libUserNo="+userNo);
            url.append("&deviceType="+getResources().getString(R.string.device_type));
            return LibropiaData.getSimpleJsonResult(url.toString());
        }


        protected void onPostExecute(LibropiaDataVO result) {
            if(this.progressDialog !=null && this.progressDialog.isShowing()&&!this.isCancelled()){
                try{
                    this.progressDialog.dismiss();
                }catch(WindowManager.BadTokenException e){
                    LibropiaLog.show(e.getMessage());
                }catch(IllegalArgumentException ie){
                    LibropiaLog.show(ie.getMessage());
                }
            }
            canBtnClick=true;
            if(result==null||!result.isNextwrokSuccess()){
                LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication), "확인");
                return;
            }

            // The local card is removed only after the server returns "Y", so a failed request
            // leaves local and server data matching.
            if(result.getResultCode()!=null&&result.getResultCode().equals("Y")){
                LibCardListDBHelper db=new LibCardListDBHelper(getApplicationContext());
                // The local card row is deleted by library code plus member number. The fresh
                // server list then replaces the displayed rows.
                db.deleteLibCard(LibFamilyManageActivity.this, libCode, userNo);
                LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "알림", "삭제 되었습니다.", "확인");
                DataAsyncTask asyncTask = new DataAsyncTask();
                asyncTask.execute();
                return;
            }

            String resultMsg="삭제 되지 않았습니다.";
            if(result.getResultMsg()!=null&&result.getResultMsg().length()!=0){
                resultMsg=result.getResultMsg();
            }
            LibropiaUtil.showMsgWindow(LibFamilyManageActivity.this, "알림", resultMsg, "확인");
        }

        /**
         * Intentionally empty: the task never publishes progress.
         */
        protected void onProgressUpdate(Integer... integers) {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The cancel path has to re-enable clicks itself, because onPostExecute does not run
            // after cancellation.
            canBtnClick=true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            canBtnClick=false;
            progressDialog =new ProgressDialog(LibFamilyManageActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("삭제 중입니다.");

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            try{
                progressDialog.show();
            }catch(WindowManager.BadTokenException e){
                LibropiaLog.show(e.getMessage());
            }catch(IllegalArgumentException ie){
                LibropiaLog.show(ie.getMessage());
            }
        }
    }

    /**
     * Fetches the family card list for libCode from the server and rebuilds the list view from it.
     * Every load and every successful login or delete ends here, and this task is what clears
     * canBtnClick.
     */
    private class DataAsyncTask extends AsyncTask<String,Integer, LibropiaDataVO> {

        @Override
        protected LibropiaDataVO doInBackground(String... params) {
            // A missing library code yields null, which onPostExecute shows as the
            // communication-error text.
            if(libCode==null||libCode.trim().length()==0){
                return null;
            }
            StringBuffer url=new StringBuffer();
            url.append(getResources().getString(R.string.url_libropia_web));
            url.append("serviceName=MB_04_05_03_SERVICE");
            url.append("&userId="+LibropiaUtil.getUserId(getApplicationContext(), true, true));
            url.append("&encryptFromId=Y");
            url.append("&libCode="+libCode);
            url.append("&deviceType="+getResources().getString(R.string.device_type));
            // LibData.getLibFamilyCardData parses the response. onPostExecute treats its content
            // as a list of TempLibCardInfoVO.
            return LibData.getLibFamilyCardData(url.toString());
        }

        protected void onProgressUpdate(Integer... integers) {}

        protected void onPostExecute(LibropiaDataVO result) {
            // Cleared before the checks, so stale rows disappear even when the fetch fails. A
            // failed refresh shows an empty list with the message.
            listData.clear();
            if(result!=null&&result.getContent()!=null){
               ArrayList<TempLibCardInfoVO> tmpList= (ArrayList<TempLibCardInfoVO>)result.getContent();
               for(int i=0; i<tmpList.size(); i++){
                   listData.add(tmpList.get(i));
               }
            }
            listAdapter.notifyDataSetChanged();
            // Unblocks login and delete and hides the overlay on every path, before the result is
            // inspected.
            canBtnClick=true;
            layoutProgress.setVisibility(View.GONE);
            // On a null or network-failed result, the message text appears. listUser's visibility
            // is left as it was, but it now has no rows.
            if(result==null||!result.isNextwrokSuccess()){
                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
                return;
            }
            String resultCode=result.getResultCode();
            // On "Y", the list is shown and the empty-message text is hidden. An empty list with
            // "Y" therefore shows neither rows nor text.
            if(resultCode!=null&&resultCode.equals("Y")){
                listUser.setVisibility(View.VISIBLE);
                textNoData.setVisibility(View.GONE);
                listAdapter.notifyDataSetChanged();
                return;
            }


            // Any other code shows the server's message, or this fallback when that message is
            // empty, in place of the list text.
            String resultMsg="오류입니다.";
            if(result.getResultMsg()!=null&&result.getResultMsg().length()!=0){
                resultMsg=result.getResultMsg();
            }
            textNoData.setVisibility(View.VISIBLE);
            textNoData.setText(resultMsg);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            layoutProgress.setVisibility(View.VISIBLE);
            canBtnClick=false;
        }
    }


}
