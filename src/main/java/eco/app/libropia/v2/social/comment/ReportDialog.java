/*
 * Lets the user report another user's comment from a full-width dialog. newInstance packs the
 * comment details into the fragment arguments, and onCreate copies them into fields. onCreateView
 * shows them as a read-only summary and prefills the reporter's name. The report button checks the
 * fields, asks for confirmation and runs CommentReportAsyncTask. That task sends the summary plus
 * the typed reason to the web service, and onPostExecute reports the outcome. On success it also
 * closes this dialog. onResume resizes the window each time the dialog returns to the foreground.
 */
package eco.app.libropia.v2.social.comment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.AppResources.id;
import eco.app.libropia.v2.AppResources.layout;
import eco.app.libropia.v2.AppResources.string;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

public class ReportDialog extends DialogFragment {

    Spinner spinner = null;
    TextView txtTitle ;
    TextView textLib ;
    EditText editBody ;
    EditText editWriter ;
    EditText editAddBody ;
    /**
     * These defaults remain only when the fragment has no arguments; otherwise onCreate overwrites
     * them.
     */
    String userId = "";
    String writer = "";
    String title = "";
    String isbn = "";
    String commentBody ="";
    String writeDate ="";
    /**
     * The values are passed through the arguments Bundle so they survive the framework recreating
     * the fragment. A null value passed in appears as "null" in the summary text.
     */
    public static ReportDialog newInstance(String title, String isbn, String commentBody , String writer,
                                           String userId , String writeDate) {
        ReportDialog report = new ReportDialog();

        // Supply the report data as arguments.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("isbn", isbn);
        args.putString("commentBody", commentBody);
        args.putString("writer", writer);
        args.putString("userId", userId);
        args.putString("writeDate", writeDate);
        report.setArguments(args);

        return report;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("title");
            isbn = getArguments().getString("isbn");
            commentBody = getArguments().getString("commentBody");
            writer = getArguments().getString("writer");
            userId = getArguments().getString("userId");
            writeDate = getArguments().getString("writeDate");
        }
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(layout.report_dialog, container, false);

        txtTitle =(TextView) v.findViewById(id.txtTitle);
        editBody =(EditText) v.findViewById(id.editBody);
        editWriter =(EditText) v.findViewById(id.editWriter);
        editAddBody =(EditText) v.findViewById(id.editAddBody);
        textLib =(TextView) v.findViewById(id.textLib);

        // These locals shadow the fields and are only read, to build the summary.
        String title = this.title;
        String isbn = this.isbn;
        String writeDate = this.writeDate; // 작성 날자
        String commentBody = this.commentBody; //리뷰
        String writer = this.writer; // 작성자

        // The summary is made non-clickable and non-focusable so the user cannot edit it. It is
        // also the text the report request sends as the question body.
        editBody.setText("도서 : " + title+"\n" +
                "isbn : " + isbn+"\n" +
                "작성 날자 : " + writeDate+"\n" +
                "신고 댓글 : " + commentBody+"\n" +
                "작성자 : " + writer);
        editBody.setClickable(false);
        editBody.setFocusable(false);
        // Prefilled but editable; the request sends whatever this field holds when the report is
        // made.
        editWriter.setText(LibropiaUtil.getUserId(getContext(), false, false));

        v.findViewById(id.btnReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks run before the confirmation dialog and compare raw lengths without
                // trimming, so a single space passes.
                if (editBody.getText().toString().length() == 0) {
                    Toast t = Toast.makeText(getContext(),"내용을 확인해주세요", Toast.LENGTH_LONG);
                    t.show();
                    return;
                }
                if (editWriter.getText().toString().length() == 0) {
                    Toast t = Toast.makeText(getContext(),"작성자를 적어주세요.", Toast.LENGTH_LONG);
                    t.show();
                    return;
                }
                // The confirmation cannot be dismissed by tapping outside. Only the positive
                // button starts the request; the negative one just closes this alert and leaves
                // the report dialog open.
                new AlertDialog.Builder(getContext())
                        .setTitle("알림")
                        .setMessage("신고하시겠습니까?")
                        .setPositiveButton("신고",new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog,int which){
                                dialog.dismiss();
                                new CommentReportAsyncTask().execute();
                            }
                        } )
                        .setNegativeButton("취소",new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog,int which){
                                dialog.dismiss();
                            }

                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });

        v.findViewById(id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();


        // The window is sized from the default display on every resume. For example, a 1080×2340
        // display gives width 1080 and height (int)(2340 × 0.9) = 2106.
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.height = (int)(size.y * 0.9);
        params.width = size.x;
        getDialog().getWindow().setAttributes(params);
    }

    /**
     * Builds the request from the view contents at the moment it runs, not from the fields
     * captured in onCreate.
     */
    private class CommentReportAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>
    {
        @Override
        protected LibropiaDataVO doInBackground(String... params)
        {
            String commentBody = editBody.getText().toString();
            // An empty summary returns null, which onPostExecute reports as a communication
            // failure.
            if(commentBody.length() == 0)
                return null;
            // The reason line is always appended, even when the reason field is empty.
            commentBody += "\n" +
                            "신고사유 : "+editAddBody.getText().toString();
            StringBuffer urlBuffer = new StringBuffer();
            // The body, writer and library name go through getEncodedStr before being appended;
            // the title text and device type are appended as they are.
            urlBuffer.append(getResources().getString(string.url_libropia_web)) // 웹 경로
                    .append("serviceName=MB_11_02_03_SERVICE") // 서비스명
                    .append("&questionTitle=" + txtTitle.getText().toString()) // 질문 제목
                    .append("&userId=" + LibropiaUtil.getUserId(getContext(), true, true)) // 아이디
                    .append("&questionBody=" + LibropiaUtil.getEncodedStr(commentBody)) // 질문
                    .append("&questionWriter=" +LibropiaUtil.getEncodedStr(editWriter.getText().toString())) // 질문자
                    .append("&questionLibName=" + LibropiaUtil.getEncodedStr(textLib.getText().toString())) // 도서관
                    .append("&deviceType=" + getResources().getString(string.device_type)) // 장비 구분
                    .append("&encryptFromId=Y"); // 아이디 암호화 유무

            // The result goes to onPostExecute, which shows the outcome on the activity.
            return LibropiaData.getSimpleJsonResult(urlBuffer.toString());
        }

        @Override
        protected void onPostExecute(LibropiaDataVO result)
        {
            // Closed or left while the request ran: the detached dialog has no activity to show on.
            if (!isAdded())
                return;
            String msg = "";
            if (result != null && result.isNextwrokSuccess())
            {
                // On code "Y" the message is shown on the activity and this dialog is dismissed.
                // Any other code, or a network failure, leaves the dialog open so the user can try
                // again.
                if(result.getResultCode() != null &&  result.getResultCode().equals("Y"))
                {

                    String reportMsg = "신고 되었습니다.";

                    LibropiaUtil.showMsgWindow(getActivity(), "알림", reportMsg ,"확인");
                    getDialog().dismiss();
                }
                else
                {


                    // The server's message is used when present; an empty or missing one falls
                    // back to a fixed error text.
                    if(result.getResultMsg() != null && result.getResultMsg().length() != 0)
                        msg = result.getResultMsg();
                    else
                        msg = "오류입니다.";
                    LibropiaUtil.showMsgWindow(getActivity(), "알림", msg,"확인");
                }
            }
            else
            {
                LibropiaUtil.showMsgWindow(getActivity(), "알림", getResources().getString(string.msg_can_not_communication), "확인");
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
        }
    }
}
