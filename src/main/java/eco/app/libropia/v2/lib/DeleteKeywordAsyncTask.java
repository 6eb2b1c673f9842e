/*
 * Background task that asks the Libropia web service to delete saved search keywords, either one
 * keyword or all of them. doInBackground takes the keyword and a mode flag, builds a request URL
 * from app resources and the user id, and returns the parsed JSON result, which onPostExecute
 * leaves unused.
 */
package eco.app.libropia.v2.lib;

import android.content.Context;
import android.os.AsyncTask;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

public class DeleteKeywordAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
    private Context mContext = null;
    private String keyword = null;
    private String type = "";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected LibropiaDataVO doInBackground(String... params) {
        // params[0] is the keyword and params[1] the mode; a blank keyword, or a blank encoded
        // form of it, ends the task with null and no request is sent.
        if(params.length == 0) return null;
        LibropiaDataVO result = null;
        keyword = params[0];
        type = params[1];

        if(keyword == null || keyword.trim().length() == 0){
            return null;
        }

        String key = LibropiaUtil.getEncodedStr(keyword);
        if(key == null || key.trim().length() == 0){
            return null;
        }

        // "0"이면 전체삭제
        if(type != null && type.equals("0")){
            type= "Y";
        }else{
            type = "N";
        }

        StringBuffer sb = new StringBuffer();

        sb.append(mContext.getResources().getString(AppResources.string.url_libropia_web));
        sb.append("serviceName=MB_01_05_02_SERVICE");
        sb.append("&userId=" + LibropiaUtil.getUserId(mContext, true, true));
        sb.append("&encryptFromId=Y");
        sb.append("&searchKeyword=" + key);
        sb.append("&deleteAllKeyword=" + type);
        sb.append("&deviceType="+ mContext.getResources().getString(AppResources.string.device_type));

        result = LibropiaData.getSimpleJsonResult(sb.toString());

        return result;
    }

    @Override
    protected void onPostExecute(LibropiaDataVO result) {
    }



    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * The context is used in doInBackground for resources and the user id, so it must be non-null.
     */
    public DeleteKeywordAsyncTask(Context context) {
        super();
        this.mContext = context;
    }
}
