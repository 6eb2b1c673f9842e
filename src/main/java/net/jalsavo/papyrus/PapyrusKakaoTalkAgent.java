package net.jalsavo.papyrus;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;

/**
 * Share agent bound to the package named in mAppBundle.
 */
public class PapyrusKakaoTalkAgent extends PapyrusServiceAgent {
    private final String mAppBundle = "com.kakao.talk";


    private String mMessage;
    private String mImageURL;
    private String mLinkURL;
    private HashMap<String, Object> mAppParams;

    public void postAppLink() {
        openAppWithText(mAppBundle, mMessage, BaseKit.getLocalizedString(R.string.msg_kakaotalk_001, "카카오톡 앱이 설치되어 있지 않습니다."));

    }

    public void shareText(String text) {
        setMessage(text);
        postAppLink();
    }

    public void shareWithParams(HashMap<String, String> params) {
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
