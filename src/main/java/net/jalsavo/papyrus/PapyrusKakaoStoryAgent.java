package net.jalsavo.papyrus;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;

/**
 * Holds the message, image URL and link URL for a post. Posting hands the message to the app
 * named in mAppBundle and tells the delegate whether it was started.
 */
public class PapyrusKakaoStoryAgent extends PapyrusServiceAgent {
    
    private final String mAppBundle = "com.kakao.story";
    private Delegate mDelegate;
    private String mMessage;
    private String mImageURL;
    private String mLinkURL;
    
    public interface Delegate {
        void kakaoStoryAgentDidPostMessage(PapyrusKakaoStoryAgent agent, boolean result);
    }
    
	public void postMessage() {
		boolean result = openAppWithText(mAppBundle, mMessage,
				BaseKit.getLocalizedString(R.string.msg_kakaostory_001, "카카오스토리 앱이 설치되어 있지 않습니다."));
		if (mDelegate != null)
			mDelegate.kakaoStoryAgentDidPostMessage(this, result);
    }

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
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
	
	public void shareWithParams(HashMap<String, String> params) {
		setMessage(params.get("message"));
		postMessage();
	}

}
