/*
 * Acts on a push message according to its "action" extra. "simplePush" shows the title and content
 * in a dialog. "libOut" and "extend" first ask for confirmation. On OK, a background task sends
 * the matching service request with the room and seat extras and shows either the server's result
 * message or a communication-failure message. Cancelling the confirmation finishes the activity.
 * An action matching none of these values shows no dialog. libCode is loaded in onCreate, and both
 * request builders use it.
 */
package eco.app.libropia.v2;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

public class ShowPushActivity extends AppCompatActivity {

    /**
     * Defaults of "" keep the equalsIgnoreCase checks in onCreate working when an extra is
     * missing.
     */
    private String title = "";
    private String content = "";
    private String action = "";
    private TextView pushTitle = null;
    private TextView pushContent = null;
    /**
     * Filled in onCreate from shared data under the last-used library key; the request builders
     * read it, so they rely on onCreate having run.
     */
    private String libCode = "";

    /**
     * Builds the MB_25_01_10_SERVICE request. Unlike libOutProcess, it also sends deviceNumber.
     * Values are concatenated into the query exactly as given.
     */
    private void extendProcess(String roomNo, String seatNo, String seatName) {
        new SimpleAsyncTask().execute(new StringBuffer()
                .append(this.getString(R.string.url_libropia_web))
                .append("serviceName=MB_25_01_10_SERVICE")
                .append("&libCode=" + libCode)
                .append("&userId=" + LibropiaUtil.getUserId(this, true, true))
                .append("&encryptFromId=Y")
                .append("&userNo=" + LibropiaUtil.getUserLibNumber(this, libCode))
                .append("&deviceNumber=" + LibropiaUtil.getOriginDeviceId(this))
                .append("&roomNo=" + roomNo)
                .append("&seatNo=" + seatNo)
                .append("&seatName=" + seatName)
                .append("&deviceType=003")
                .toString());
    }

    /**
     * Same request shape as extendProcess, but for MB_25_01_11_SERVICE and without a deviceNumber
     * parameter.
     */
    private void libOutProcess(String roomNo, String seatNo, String seatName){
        new SimpleAsyncTask().execute(new StringBuffer()
                .append(this.getString(R.string.url_libropia_web))
                .append("serviceName=MB_25_01_11_SERVICE")
                .append("&libCode=" + libCode)
                .append("&userId=" + LibropiaUtil.getUserId(this, true, true))
                .append("&encryptFromId=Y")
                .append("&userNo=" + LibropiaUtil.getUserLibNumber(this, libCode))
                .append("&roomNo=" + roomNo)
                .append("&seatNo=" + seatNo)
                .append("&seatName=" + seatName)
                .append("&deviceType=003")
                .toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent()
                .getExtras();
        libCode = LibropiaUtil.getSharedData(this, getString(R.string.last_user_use_lib_code));
        action = getIntent()
                .hasExtra("action")? getIntent().getStringExtra("action"):"";
        title = getIntent()
                .hasExtra("title")? getIntent().getStringExtra("title"):"";
        content = getIntent()
                .hasExtra("content")? getIntent().getStringExtra("content"):"";
        // A missing seat extra yields null, and string concatenation in the builders turns it into
        // the text "null", giving "&roomNo=null".
        final String roomNo = bundle.getString("roomNo");
        final String seatNo = bundle.getString("seatNo");
        final String seatName = bundle.getString("seatName");
        // Three separate checks rather than else-if; the values differ, so at most one matches.
        if(action.equalsIgnoreCase("simplePush")){
            LibropiaUtil.showMsgWindowFinish(this, title, content, "확인");
        }
        if(action.equalsIgnoreCase("libOut")){
            // The OK path leaves the activity open until the task's result dialog appears; only
            // cancel finishes it immediately.
            LibropiaUtil.confirm(this, title, content, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    libOutProcess(roomNo, seatNo, seatName);
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    ShowPushActivity.this.finish();
                }
            });
        }
        if(action.equalsIgnoreCase("extend")){
            LibropiaUtil.confirm(this, title, content, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    extendProcess(roomNo, seatNo, seatName);
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    ShowPushActivity.this.finish();
                }
            });
        }
    }


    /**
     * Declared as an inner class so onPostExecute can use the activity to show its dialog and read
     * string resources.
     */
    private class SimpleAsyncTask
	    extends AsyncTask<String, Integer, LibropiaDataVO> {

        @Override
        protected LibropiaDataVO doInBackground(String... urls) {
            // Runs off the main thread; a null result is treated as a communication failure.
            LibropiaDataVO data = LibropiaData.getSimpleJsonResult(urls[0]);
            return data;
        }

        @Override
        protected void onPostExecute(LibropiaDataVO data) {
            // Both branches use the same finishing dialog as simplePush, so the screen ends after
            // either outcome.
            if (data != null) {
                LibropiaUtil.showMsgWindowFinish(ShowPushActivity.this, "알림", data.getResultMsg(), "확인");
            } else { // 통신실패
                LibropiaUtil.showMsgWindowFinish(ShowPushActivity.this, "알림", getString(R.string.msg_can_not_communication), "확인");
            }
        }
    }
}
