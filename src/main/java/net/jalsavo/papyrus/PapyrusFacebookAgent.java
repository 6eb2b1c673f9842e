/*
 * Shares text through the Facebook Android app. Callers either set fields and call publishToFeed,
 * or use shareText or shareWithParams, which set only the description. Without a network it shows
 * an alert and stops. Otherwise it hands the description to openAppWithText from
 * PapyrusServiceAgent and reports that call's result to the delegate.
 */
package net.jalsavo.papyrus;

import android.app.AlertDialog;
import android.os.Bundle;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusFacebookAgent extends PapyrusServiceAgent {

    /**
     * Told once per publish attempt that got past the network check.
     */
    public interface Delegate {

        void facebookAgentDidPublishToFeed(PapyrusFacebookAgent agent, boolean success);

    }

    private Delegate mDelegate = null;
    /**
     * Android package name of the app that openAppWithText is asked to open.
     */
    private final String mAppBundle = "com.facebook.katana";

    private String mAppID;
    private String mCaption;
    private String mDescription;
    private String mHashtag;
    private String mLink;
    private String mName;
    private String mPicture;

    public void publishToFeed(
            String name,
            String link,
            String picture,
            String caption,
            String description
    ) {
        mName = name;
        mLink = link;
        mPicture = picture;
        mCaption = caption;
        mDescription = description;
        publishToFeed();
    }

    public void publishToFeed() {
        // Returns before the delegate is called, so an offline attempt produces no callback.
        if (!BKNetwork.isNetworkReachable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseKit.getMainActivity());
            builder.setTitle(AppResourceIds.string.alert_notify);
            builder.setMessage(AppResourceIds.string.msg_network_001);
            builder.setPositiveButton(AppResourceIds.string.label_ok, null);
            builder.create().show();
            return;
        }
        Bundle params = new Bundle();
        params.putString("app_id", mAppID);
        params.putString("name", mName);
        params.putString("link", mLink);
        params.putString("picture", mPicture);
        params.putString("caption", mCaption);
        params.putString("description", mDescription);
        // The app gets the description, the shared passage, as its text.
        boolean success = openAppWithText(mAppBundle, mDescription,
                BaseKit.getLocalizedString(R.string.msg_facebook_001, "페이스북 앱이 설치되어 있지 않습니다."));
        if (mDelegate != null)
            mDelegate.facebookAgentDidPublishToFeed(this, success);
    }

    public void shareText(String value) {
        setDescription(value);
        publishToFeed();
    }

    /**
     * Only the "message" entry is used; a map without it leaves the description null.
     */
    public void shareWithParams(HashMap<String, String> params) {
        setDescription(params.get("message"));
        publishToFeed();
    }

    public void setAppID(String appID) {
        mAppID = appID;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setHashtag(String hashtag) {
        mHashtag = hashtag;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setPicture(String picture) {
        mPicture = picture;
    }

}
