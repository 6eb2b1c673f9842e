/*
 * Shares text through the KakaoTalk app, which it finds by package name. shareText and
 * shareWithParams store the message and then call postAppLink. postAppLink passes the package
 * name, the message and a localized not-installed notice to the inherited openAppWithText.
 */
package net.jalsavo.papyrus;

import android.content.pm.PackageManager;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusKakaoTalkAgent extends PapyrusServiceAgent {
    private final String mAppBundle = "com.kakao.talk";


    private String mMessage;
    private String mImageURL;
    private String mLinkURL;
    private HashMap<String, Object> mAppParams;

    /**
     * Asks the package manager for the app's package. A missing package throws
     * NameNotFoundException, which is caught and turned into false.
     */
    private boolean isCanOpenKakaoTalkAppLink() {
        PackageManager pm = BaseKit.getApplication().getPackageManager();
        try {
            pm.getPackageInfo(mAppBundle, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Not installed.
        }
        return false;
    }

    public void postAppLink() {
        openAppWithText(mAppBundle, mMessage, BaseKit.getLocalizedString(R.string.msg_kakaotalk_001, "카카오톡 앱이 설치되어 있지 않습니다."));

    }

    public void shareText(String text) {
        setMessage(text);
        postAppLink();
    }

    public void shareWithParams(HashMap<String, String> params) {
        // Only the "message" entry is read. A missing key gives null, which is stored and sent on
        // as the message.
        setMessage(params.get("message"));
        postAppLink();
    }


    public void setAppParams(HashMap<String, Object> appParams) {
        mAppParams = appParams;
    }

    public void setImageURL(String imageURL) {
        mImageURL = imageURL;
    }

    public void setLinkURL(String linkURL) {
        mLinkURL = linkURL;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
