package net.jalsavo.papyrus;

import java.util.HashMap;

/**
 * Holds the message, image URL and link URL for a post. Posting and sharing do nothing here and
 * must be overridden.
 */
public class PapyrusKakaoStoryAgent {
    
    private String mMessage;
    private String mImageURL;
    private String mLinkURL;
    
    public interface Delegate {
        void kakaoStoryAgentDidPostMessage(PapyrusKakaoStoryAgent agent, boolean result);
    }
    
	public void postMessage() {
        // Override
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
        // Override
    }
	
	public void shareWithParams(HashMap<String, String> params) {
        // Override
	}

}
