/*
 * Shares text by opening an external app named by mAppBundle after checking that the network is
 * reachable, then reports the outcome to an optional delegate. Image and link can be set, but
 * publishToFeed passes only the text.
 */
package net.jalsavo.papyrus;

import android.app.AlertDialog;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusTwitterAgent extends PapyrusServiceAgent {

    public interface Delegate {
        public void twitterAgentDidPublishToFeed(PapyrusTwitterAgent agent, boolean success);
    }

    private String mImage;
    private String mText;
    private String mLink;

    private Delegate mDelegate = null;
    private final String mAppBundle = "com.twitter.android";

    //----------------------------------------------------------------
    private void showCheckNetworkPopup() {
        // Informs the user with a single OK button, and nothing else happens when it is dismissed.
        AlertDialog.Builder alert = new AlertDialog.Builder(BaseKit.getMainActivity());
        alert.setTitle(AppResourceIds.string.alert_notify);
        alert.setMessage(AppResourceIds.string.msg_network_001);
        alert.setPositiveButton(android.R.string.ok, null);
        alert.create().show();
    }

    //----------------------------------------------------------------
    public void publishToFeed() {
        // With no network the popup is shown and the delegate is not called at all.
        if (BKNetwork.isNetworkReachable() == false) {
            showCheckNetworkPopup();
            return;
        }
        // The localized string is the message used when the app cannot be opened; success reflects
        // whether opening it worked.
        boolean success = openAppWithText(mAppBundle, mText,
                BaseKit.getLocalizedString(R.string.msg_twitter_001, "트위터 앱이 설치되어 있지 않습니다."));
        if (mDelegate != null)
            mDelegate.twitterAgentDidPublishToFeed(this, success);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
    public void setImage(String image) {
        mImage = image;
    }
    public void setLink(String link) {
        mLink = link;
    }
    public void setText(String text) {
        mText = text;
    }

    public void shareText(String text) {
        setText(text);
        publishToFeed();
    }
    public void shareWithParams(HashMap<String,String> params) {
        // Only the "message" entry is used; a missing key sets the text to null.
        setText(params.get("message"));
        publishToFeed();
    }
}
