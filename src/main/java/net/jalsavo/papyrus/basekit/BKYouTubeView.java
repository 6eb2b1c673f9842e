/*
 * Embeds a YouTube player in the web-based video view it inherits from, with its own HTML and
 * script assets. Player settings from the base class and this class are turned into a JSON options
 * map that configureVideo passes to the page's initialize function. Once configuration is done,
 * later video changes call loadVideo in the existing page instead of reloading it. Overridable
 * screen-scale hooks run after init, after layout and around moving the web view, and are inactive
 * here.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Rect;

public class BKYouTubeView extends BKWebVideoView {

    private String mVideoID;
    private String mQuality;
    private boolean mShowsRelated;
    private boolean mSubtitleHidden;

    public BKYouTubeView(Context context) {
        super(context);
    }

    public BKYouTubeView(Context context, Rect bounds) {
        super(context, bounds);
    }

    public String getVideoID() {
        return mVideoID;
    }

    protected Uri getURLForVideoID(String videoID) {
        return null;
    }

    public void loadWithVideoID(String videoID, BKMediaTime startTime) {
        mVideoID = videoID;

        // After the page is configured, only the video is swapped, and the start time and preview
        // are applied again. Before that, a full page load happens through loadWithURL with the
        // URL from getURLForVideoID, which returns null in this class.
        if (mConfigureDone) {
            String loadVideoScript = String.format("loadVideo('%s')", escapeScriptString(mVideoID));
            mWebView.evaluateJavascript(loadVideoScript);

            configureTime(startTime);
            configurePreview();
        }
        else {
            loadWithURL(getURLForVideoID(mVideoID), startTime);
        }
    }

    public String getQuality() {
        return mQuality;
    }

    public void setQuality(String quality) {
        mQuality = quality;
    }

    public boolean showsRelated() {
        return mShowsRelated;
    }

    public void setShowsRelated(boolean showsRelated) {
        mShowsRelated = showsRelated;
    }

    public boolean isSubtitleHidden() {
        return mSubtitleHidden;
    }

    public void setSubtitleHidden(boolean subtitleHidden) {
        mSubtitleHidden = subtitleHidden;
    }

    @Override
    protected String getPathForScriptFile() {
        return "BaseKit/youtube.js";
    }

    @Override
    protected String getPathForHtmlFile() {
        return "BaseKit/youtube.html";
    }

    @Override
    protected HashMap<String, Object> getOptions() {
        // All values are the strings "1" or "0". Options that match the defaults are left out,
        // except enablejsapi, which is always sent.
        HashMap<String, Object> options = new HashMap<>();

        if (isAutoplay() || playsWhenLoad()) {
            options.put("autoplay", "1");
        }
        if (repeats()) {
            // Looping a single video works through the YouTube player's playlist option, so the
            // playlist is set to the same video ID.
            options.put("loop", "1");
            options.put("playlist", mVideoID);
        }
        if (playsInline()) {
            options.put("playsinline", "1");
        }
        if (isControlHidden()) {
            options.put("controls", "0");
        }
        if (isInfoHidden()) {
            options.put("showinfo", "0");
        }
        if (!mShowsRelated) {
            options.put("rel", "0");
        }
        if (mSubtitleHidden) {
            options.put("captions", "0");
        }
        options.put("enablejsapi", "1");
        return options;
    }

    @Override
    protected void configureVideo() {
        String options = BKJsonWriter.stringWithDict(getOptions());
        // The ID and quality are escaped and wrapped in single quotes, while the options JSON is
        // inserted unquoted as an object literal. A null ID or quality becomes the text 'null'.
        String loadVideoScript = String.format("initialize('%s', '%s', %s)", escapeScriptString(mVideoID), escapeScriptString(mQuality), options);
        mWebView.evaluateJavascript(loadVideoScript);
    }

    private static String escapeScriptString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == '\u2028' || c == '\u2029') {
                builder.append(String.format("\\u%04x", (int)c));
            }
            else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /*
     ********************************
     * Interfaces
     ********************************
     */

    protected boolean shouldFitToScreenScale() {
        // The hooks below do nothing in this class, so the checks in the overrides never trigger.
        return false;
    }

    protected void fitToScreenScale() {
    }

    protected void ignoreScreenScale() {
    }

    /*
     ********************************
     * Overrides
     ********************************
     */

    @Override
    protected void initSubviews() {
        super.initSubviews();

        if (shouldFitToScreenScale()) {
            fitToScreenScale();
        }
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // This runs after the base attributes, so every new view starts with quality "default"
        // until setQuality is called.
        mQuality = "default";
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        if (shouldFitToScreenScale()) {
            fitToScreenScale();
        }
    }

    @Override
    protected void attachWebViewToRootView() {
        // Scaling is turned off before the web view is moved to the root view, and it is applied
        // again in putWebViewBackInPlace.
        if (shouldFitToScreenScale()) {
            ignoreScreenScale();
        }
        super.attachWebViewToRootView();
    }

    @Override
    protected void putWebViewBackInPlace() {
        super.putWebViewBackInPlace();

        if (shouldFitToScreenScale()) {
            fitToScreenScale();
        }
    }
}
