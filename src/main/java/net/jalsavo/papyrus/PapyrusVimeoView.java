/*
 * Shows a video loaded by ID in a BKVimeoView, with a PapyrusCaptionView below it or laid over its
 * bottom edge. setObject reads caption texts, fonts, alignment, height, inner-caption flag and
 * colours, then loads the "video-id" with begin and end times. layoutSubviews splits the bounds:
 * an outer caption takes its height plus DisplayUtils.DP2PX(8) from the video, while an inner one
 * overlaps the video's bottom. didActivate plays when mAutoPlay is set, and didDeactivate pauses.
 * didSuspend pauses and records whether playback was running, so didResume restarts only a video
 * that was playing.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKVimeoView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusVimeoView extends PapyrusObjectView {
    protected BKVimeoView mVideoView;
    protected PapyrusCaptionView mCaptionView;
    /**
     * Written only by didSuspend and read by didResume.
     */
    protected boolean mShouldPlayWhenResume;
    /**
     * Zero means no fixed height; the caption view's fitted or current height is used instead.
     */
    private float mCaptionHeight;
    /**
     * True lays the caption over the video instead of reserving space beneath it.
     */
    private boolean mInnerCaption;
    private int mCaptionColor;
    private int mSubcaptionColor;
    /**
     * Stored so didChangeTheme can map it through PapyrusUtil.getColorForTheme for each theme.
     */
    private int mCaptionBackgroundColor;
    private boolean mAutoPlay;

    /**
     * Example: content-size 320x180 with an outer caption, caption-height 0 and a width-derived
     * caption height of 40; if DP2PX(8) yields 16, the height becomes 180 + 16 + 40 = 236. An
     * inner caption leaves the size unchanged.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        Size size = helper.resolveSizeForProperty("content-size");
        if (helper.boolValueForProperty("inner-caption", false) == false) {
            float captionHeight = helper.resolveLengthForProperty("caption-height");
            if (captionHeight == 0) {
                captionHeight = PapyrusObjectView.getCaptionHeightInWidth(size.width, helper);
            }
            if (captionHeight > 0) {
                size.height += DisplayUtils.DP2PX(8) + captionHeight;
            }
        }
        return size;
    }

    public PapyrusVimeoView(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    protected void didActivate() {
        super.didActivate();
        if (mAutoPlay) {
            mVideoView.play();
        }
    }

    @Override
    protected void didChangeTheme(String theme) {
        super.didChangeTheme(theme);
        // An outer caption under Night gets a transparent background; every other case maps the
        // stored background colour for the chosen theme.
        if (mInnerCaption == false && theme.equals("Night")) {
            mCaptionView.setBackgroundColor(Color.TRANSPARENT);
            mCaptionView.setTheme("Night");
        } else {
            // An inner caption uses the White theme when the theme is Night.
            if (mInnerCaption && theme.equals("Night")) {
                theme = "White";
            }
            mCaptionView.setBackgroundColor(PapyrusUtil.getColorForTheme(theme, mCaptionBackgroundColor));
            mCaptionView.setTheme(theme);
        }
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        mVideoView.pause();
    }

    @Override
    protected void didResume() {
        super.didResume();
        if (mShouldPlayWhenResume) {
            mVideoView.play();
        }
    }

    @Override
    protected void didSuspend() {
        super.didSuspend();
        // The playing state is read before pausing, since afterwards isPlaying would report false.
        mShouldPlayWhenResume = mVideoView.isPlaying();
        mVideoView.pause();
    }

    public String getCaption() {
        return mCaptionView.getCaption();
    }

    public BKView.BKTextAlignment getCaptionAlignment() {
        return mCaptionView.getTextAlignment2();
    }

    public int getCaptionBackgroundColor() {
        return mCaptionBackgroundColor;
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public PapyrusFont getCaptionFont() {
        return mCaptionView.getCaptionFont();
    }

    public float getCaptionHeight() {
        // A positive fixed height wins; otherwise the caption view reports the height its text
        // needs.
        if (mCaptionHeight > 0) {
            return mCaptionHeight;
        } else {
            return mCaptionView.getHeightThatFits();
        }
    }

    public String getSubcaption() {
        return mCaptionView.getSubcaption();
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public PapyrusFont getSubcaptionFont() {
        return mCaptionView.getSubcaptionFont();
    }

    public String getVideoID() {
        return mVideoView.getVideoID();
    }

    @Override
    protected void initAttributes () {
        super.initAttributes();
        // Defaults: opaque black caption, grey subcaption and a background with alpha 0, whose int
        // value is 0, which setInnerCaption tests for.
        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 179, 179, 179);
        mCaptionBackgroundColor = Color.argb(0, 0, 0, 0);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        mVideoView = new BKVimeoView(getContext(), getBounds());
        // Both subviews get explicit frames from layoutSubviews rather than resizing on their own.
        mVideoView.setAutoresizingMask(0);
        mVideoView.setBackgroundColor(0xFF000000);
        addView(mVideoView);

        // The zero rect marks the caption as not yet measured; layoutSubviews checks for this zero
        // size.
        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setAutoresizingMask(0);
        mCaptionView.setBackgroundColor(Color.TRANSPARENT);
        mCaptionView.setTextAlignment(BKView.BKTextAlignment.Left);
        addView(mCaptionView);
    }

    @Override
    public boolean isEqualToObject(PapyrusObject object) {
        if (getObject().isEqualToObject(object, "video-id")) {
            return true;
        }
        return false;
    }

    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    public boolean isPaused() {
        return mVideoView.isPaused();
    }

    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // On the first layout without a fixed height, the caption is framed to the whole bounds
        // and then shrunk by sizeToFit to measure its natural height.
        if (mCaptionView.getBounds().size().equals(new Size(0, 0)) && mCaptionHeight == 0) {
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }

        // Example: bounds 320x236, outer caption 40 high and DP2PX(8) at 16 give a video 320x180
        // and a caption at y 196; as an inner caption, the video keeps all 236 and the caption
        // still sits at y 196 over it.
        float captionHeight = ((mCaptionHeight != 0) ? mCaptionHeight : mCaptionView.getHeight());
        boolean hasCaption = (captionHeight > 0 && mInnerCaption == false);
        float videoWidth = getBounds().width;
        float videoHeight = getBounds().height - (hasCaption ? (DisplayUtils.DP2PX(8) + captionHeight) : 0);
        if (mVideoView.getBounds().equals(new Size(videoWidth, videoHeight)) == false) {
            mVideoView.setFrame(new Rect(0, 0, videoWidth, videoHeight));
        }

        // The caption is always anchored to the bottom edge, whether it is inner or outer.
        float captionY = getBounds().height - captionHeight;
        float captionWidth = getBounds().width;
        if (mCaptionView.getOrigin().equals(new Point(0, captionY)) == false) {
            mCaptionView.setFrame(new Rect(0, captionY, captionWidth, captionHeight));
        }
    }

    public void pause() {
        mVideoView.pause();
    }

    public void play() {
        mVideoView.play();
    }

    @Override
    public void release() {
        super.release();
    }

    public void setCaption(String caption) {
        mCaptionView.setCaption(caption);
    }

    public void setCaptionAlignment(BKView.BKTextAlignment alignment) {
        mCaptionView.setTextAlignment(alignment);
    }

    public void setCaptionBackgroundColor(int backgroundColor) {
        mCaptionBackgroundColor = backgroundColor;
        mCaptionView.setBackgroundColor(backgroundColor);
    }

    public void setCaptionColor(int color) {
        mCaptionColor = color;
        mCaptionView.setCaptionColor(color);
    }

    public void setCaptionFont(PapyrusFont font) {
        mCaptionView.setCaptionFont(font);
    }

    public void setCaptionHeight(float captionHeight) {
        mCaptionHeight = captionHeight;
        // The new height changes how the bounds are split, so layout is requested again.
        requestLayout();
    }

    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;
        // An inner caption with the still transparent default background gets translucent white
        // (alpha 156).
        if (mInnerCaption && mCaptionBackgroundColor == 0) {
            mCaptionView.setBackgroundColor(Color.argb(156, 255, 255, 255));
        }
        requestLayout();
    }
    
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2()));
        // Height and inner flag are set before the colours because the background fallback below
        // depends on mInnerCaption.
        setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
        setInnerCaption(boolValueForProperty("inner-caption", false));
        // A missing colour property keeps the currently stored colour.
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        // Without its own colour, an inner caption keeps the translucent background, also when
        // didChangeTheme applies the stored colour.
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mInnerCaption ? Color.argb(156, 255, 255, 255) : mCaptionBackgroundColor));

        String videoID = valueForProperty("video-id", null);
        // Without a "video-id" nothing is loaded; captions are still applied.
        if (videoID != null) {
            BKMediaTime mediaTime = new BKMediaTime();
            mediaTime.setBeginTime(timeIntervalForProperty("begin-time"));
            mediaTime.setEndTime(timeIntervalForProperty("end-time"));
            mVideoView.loadWithVideoID(videoID, mediaTime);
        }
    }

    public void setSubcaption(String subcaption) {
        mCaptionView.setSubcaption(subcaption);
    }

    public void setSubcaptionColor(int color) {
        mSubcaptionColor = color;
        mCaptionView.setSubcaptionColor(color);
    }

    public void setSubcaptionFont(PapyrusFont font) {
        mCaptionView.setSubcaptionFont(font);
    }

    public void setVideoID(String videoID, BKMediaTime mediaTime) {
        // Loads directly without touching captions, layout or autoplay.
        mVideoView.loadWithVideoID(videoID, mediaTime);
    }

    public void stop() {
        mVideoView.stop();
    }
}
