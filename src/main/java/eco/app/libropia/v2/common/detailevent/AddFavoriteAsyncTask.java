/*
 * Adds a book to the user's favorites through the remote service on a background thread and shows
 * the returned count. onPreExecute shows the progress layout on the UI thread. doInBackground
 * builds the request URL from its arguments and passes it to LibData.getAddFavoriteResult.
 * onPostExecute hides the progress layout again and either writes the count into the text view or
 * opens a notice dialog. The activity and both views come from the constructor and are used in
 * every step, so they must be non-null before execute is called.
 */
package eco.app.libropia.v2.common.detailevent;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.data.LibData;
import eco.app.libropia.v2.model.LibropiaDataVO;

public class AddFavoriteAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO>{

	private Activity activity;
	private LinearLayout layoutProgress;
	private TextView countText;
	

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        layoutProgress.setVisibility(View.VISIBLE);
    }

    @Override
    protected LibropiaDataVO doInBackground(String... params) {
    	
    	StringBuffer urlBuffer = new StringBuffer();
    	// One argument (the ISBN) selects the first service name. Three arguments (ISBN, comCode,
    	// comKey) select the second one, which also sends both keys. The values are appended
    	// without URL encoding, so they go out exactly as passed.
    	if(params.length==1){
    		String bookIsbn = params[0];
    		
    		urlBuffer.append(activity.getResources().getString(R.string.url_libropia_web));
			urlBuffer.append("serviceName=MB_21_03_01_SERVICE");
    		urlBuffer.append("&userId=" + LibropiaUtil.getUserId(activity, true, true));
    		urlBuffer.append("&encryptFromId=Y");
    		urlBuffer.append("&bookIsbn=" + bookIsbn);
    		urlBuffer.append("&deviceType=" + activity.getResources().getString(R.string.device_type));
    		
    	} else if(params.length==3){
    		String bookIsbn = params[0];
    		String comCode = params[1];
    		String comKey = params[2];
    		
    		urlBuffer.append(activity.getResources().getString(R.string.url_libropia_web));
			urlBuffer.append("serviceName=MB_21_03_03_SERVICE");
    		urlBuffer.append("&userId=" + LibropiaUtil.getUserId(activity, true, true));
    		urlBuffer.append("&encryptFromId=Y");
	    	urlBuffer.append("&bookIsbn=" + bookIsbn);
	    	urlBuffer.append("&comCode=" + comCode);
	    	urlBuffer.append("&comKey=" + comKey);
    		urlBuffer.append("&deviceType=" + activity.getResources().getString(R.string.device_type));
    	}    
    	
    	return LibData.getAddFavoriteResult(urlBuffer.toString());
    }

    @Override
    protected void onProgressUpdate(Integer...values) {
    }

    @Override
    protected void onPostExecute(LibropiaDataVO libData) {
        
    	layoutProgress.setVisibility(View.GONE);
    	
    	// There are three outcomes. A null or failed network result shows the cannot-communicate
    	// message. A result code other than "Y" shows the server's message, or a default text when
    	// that message is null or empty. A "Y" result writes the content into the count label, so
    	// content "12" puts 12 between the fixed prefix and suffix.
    	if(libData!=null && libData.isNextwrokSuccess()){
    		if(libData.getResultCode()!=null&&libData.getResultCode().equals("Y")) {
    			Object o = libData.getContent();
            	if(o!=null) {
            		String aString = (String)o;
            		countText.setText("좋아요 : " + aString + " 명");	
            	}	        	
    		} else {
    			String messageString = "오류입니다.";
    			if(libData.getResultMsg()!=null&&libData.getResultMsg().length()!=0) messageString = libData.getResultMsg();
    			LibropiaUtil.showMsgWindow(activity, "알림", messageString, "확인");
    		}
    	} else {
    		LibropiaUtil.showMsgWindow(activity, "알림", activity.getResources().getString(R.string.msg_can_not_communication), "확인");
    	}
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    public AddFavoriteAsyncTask(Activity activity, LinearLayout layoutProgress,TextView countText) {
        this.activity = activity;
        this.layoutProgress = layoutProgress;
        this.countText = countText;
        
    }

}
