/*
 * Describes a POST to a caller-given Uri. Each entry of postData is copied into the request's
 * parameters through setValueForKey. The absolute URL is the Uri itself, and the original map is
 * kept for getPostData.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.util.HashMap;

public class GenericDataRequest extends StoreDataRequest {
    private Uri mURL;
    private HashMap<String, Object> mPostData;

    public GenericDataRequest(Uri URL, HashMap<String, Object> postData) {
       mURL = URL;
       mPostData = postData;

       // postData must be non-null; entries added to it after construction are not copied.
       for (String key : postData.keySet()) {
           setValueForKey(key, postData.get(key));
       }
    }

    @Override
    public String getAbsoluteURL() {
        return mURL.toString();
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    @Override
    public String getPathForURL() {
        return mURL.getPath();
    }

    public HashMap<String, Object> getPostData() {
        return mPostData;
    }

    public Uri getURL() {
        return mURL;
    }
}
