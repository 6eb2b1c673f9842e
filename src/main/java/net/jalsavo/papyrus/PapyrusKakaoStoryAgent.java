/*
 * Both share methods overwrite the stored message and post it at once. postMessage passes only the
 * message and a localized fallback string to openAppWithText.
 */
package net.jalsavo.papyrus;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;

/**
 * Holds the message, image URL and link URL for a post. Posting hands the message to the app
 * named in mAppBundle.
 */
public class PapyrusKakaoStoryAgent extends PapyrusServiceAgent {
    
    private final String mAppBundle = "com.kakao.story";
    private String mMessage;
    private String mImageURL;
    private String mLinkURL;
    
    public interface Delegate {
        void kakaoStoryAgentDidPostMessage(PapyrusKakaoStoryAgent agent, boolean result);
    }
    
	public void postMessage() {
		openAppWithText(mAppBundle, mMessage,
				BaseKit.getLocalizedString(R.string.msg_kakaostory_001, "카카오스토리 앱이 설치되어 있지 않습니다."));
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
    
	public void shareText(String text) {
		setMessage(text);
		postMessage();
    }
	
	/**
	 * A missing "message" key posts a null message, because HashMap.get returns null.
	 */
	public void shareWithParams(HashMap<String, String> params) {
		setMessage(params.get("message"));
		postMessage();
	}

}
