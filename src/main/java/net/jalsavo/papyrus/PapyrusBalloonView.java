/*
 * Short-lived balloon that shows plain text or an sbml section next to an anchor rectangle, styled
 * through a DataSource that answers per-style property lookups. Set the data source and font scale
 * before setStyle, since setStyle queries the data source at once and bakes the scale into the
 * font. showBalloon builds the content view, which also sizes this view, then places it over the
 * anchor inside its parent and fades it in over 300 ms. After 3000 ms it calls hideBalloon, which
 * drops alpha to zero 300 ms later. The view must already have a parent, because updateLocation
 * reads the parent's frame.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ColorUtils;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusBalloonView extends BKView {

    public interface DataSource {
        String balloonViewGetValueForPropertyWithStyle(PapyrusBalloonView balloonView, String key, String styleName);
    }

    private PapyrusBook mBook;
    private PapyrusPage mPage;
    private String mSection;
    private String mText;
    private String mMedia;
    private String mStyle;
    private Rect mRectFromActionDispatcher;
    private Font mTextFont;
    /**
     * Style-supplied width cap; when positive it replaces mWidth before the text is laid out.
     */
    private float mMaxWidth;
    private float mFontScale;
    /**
     * Padding around the content and the gap kept from the anchor and the parent's edges.
     */
    protected float mSpacing;
    /**
     * Balloon width: 200 dp on tablets and 160 dp on phones, possibly replaced by the max width
     * and shrunk by packing.
     */
    protected float mWidth;
    private DataSource mDataSource;

    public PapyrusBalloonView(Context context) {
        super(context);
    }

    public PapyrusBalloonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBalloonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * mMedia must be set before showing. Values other than "text" and "sbml" add no content view.
     */
    protected void applyView() {
        if (mMedia.equals("text")) {
            addView(getBalloonLabel());
        } else if (mMedia.equals("sbml")) {
            addView(getBalloonSbmlView());
        }
    }

    protected BKLabel getBalloonLabel() {
        BKLabel label = new BKLabel(getContext());
        label.setBackgroundColor(0);
        label.setAutoresizingMask(0);
        label.setNumberOfLines(0);
        // Every style property is looked up under mStyle; an empty or null answer keeps the
        // label's default.
        String backColor = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "background-color", mStyle);
        String textColor = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "text-color", mStyle);
        String textAlign = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "text-align", mStyle);
        String pack = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "pack", mStyle);
        if (backColor != null && backColor.length() > 0) {
            this.setBackgroundColor(ColorUtils.getColorFromString(backColor));
        }
        if (textColor != null && textColor.length() > 0) {
            label.setTextColor(ColorUtils.getColorFromString(textColor));
        }
        if (textAlign != null && textAlign.length() > 0) {
            label.setTextAlignment(PapyrusObject.textAlignmentForValue(textAlign));
        }
        boolean packed = false;
        if (pack != null && pack.length() > 0) {
            packed = PapyrusObject.boolForValue(pack);
        }
        if (mTextFont != null) {
            label.setFont((PapyrusFont)mTextFont);
        }
        // Empty text leaves both the label and this view unsized.
        if (mText.length() > 0) {
            if (mMaxWidth > 0) mWidth = mMaxWidth;
            // Text wraps inside the width minus padding on both sides. Example: a max width of 300
            // with spacing 5 gives 290.
            float width = mWidth - (mSpacing * 2.0f);
            Size size = StringUtils.getBoundingSize(mText, new Size(width, Float.MAX_VALUE), label.getFont().getPaint(), label.getLineSpacing(), label.getLineBreakMode(), 0);
            // Packing measures the text on one line, using the height of "A" as the line limit. It
            // shrinks the balloon when that line plus padding fits. Example: a 80-wide line gives
            // 90, which is less than 300, so mWidth becomes 90. mWidth keeps this value for later
            // calls.
            if (packed) {
                Size oneLineSize = StringUtils.getBoundingSize("A", new Size(Float.MAX_VALUE, Float.MAX_VALUE), label.getFont().getPaint(), label.getLineSpacing(), label.getLineBreakMode(), 0);
                float noWrapWidth = StringUtils.getBoundingSize(mText, new Size(Float.MAX_VALUE, oneLineSize.height), label.getFont().getPaint(), label.getLineSpacing(), label.getLineBreakMode(), 0).width;
                if (noWrapWidth + (mSpacing * 2.0f) < mWidth) mWidth = noWrapWidth + (mSpacing * 2.0f);
            }
            label.setText(mText);
            label.setFrame(new Rect(mSpacing, mSpacing, size.width, size.height));
            // The balloon is mWidth wide and the wrapped text height plus padding top and bottom
            // tall.
            this.setFrame(new Rect(new Size(mWidth, size.height + (mSpacing * 2.0f))));
        }
        return label;
    }

    /**
     * The sbml view starts at the balloon width and zero height. sizeToFit then grows it to the
     * loaded section, and the balloon takes its bounds.
     */
    protected PapyrusSbmlView getBalloonSbmlView() {
        PapyrusSbmlView sbmlView = new PapyrusSbmlView(getContext());
        sbmlView.setBackgroundColor(0);
        sbmlView.setAutoresizingMask(0);
        if ((mSection != null) && (mSection.length() > 0)) {
            Rect frame = new Rect(0, 0, mWidth, 0);
            sbmlView.setFrame(frame);
            // When both a book and a page are set, the section is loaded twice and the page load
            // runs last.
            if (mBook != null) sbmlView.loadSectionForIdentifier(mSection, mBook);
            if (mPage != null) sbmlView.loadSectionForIdentifier(mSection, mPage);
            sbmlView.sizeToFit();
            this.setFrame(sbmlView.getBounds());
        }
        return sbmlView;
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public float getFontScale() {
        return mFontScale;
    }

    public float getMaxWidth() {
        return mMaxWidth;
    }

    public String getMedia() {
        return mMedia;
    }

    public PapyrusPage getPage() {
        return mPage;
    }

    public Rect getRectFromActionDispatcher() {
        return mRectFromActionDispatcher;
    }

    public String getSection() {
        return mSection;
    }

    public String getText() {
        return mText;
    }

    public Font getTextFont() {
        return mTextFont;
    }

    /**
     * Waits 300 ms and then sets alpha to zero without animating the change.
     */
    public void hideBalloon() {
        long duration = 300L;
        BaseKit.performBlockAfterDelay(duration, new Runnable() {
            @Override
            public void run() {
                setAlpha(0.0f);
            }
        });
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        mWidth = BaseKit.isTablet() ? DisplayUtils.DP2PX(200) : DisplayUtils.DP2PX(160);
        mSpacing = 5.0f;
        mFontScale = 1.0f;
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // The balloon is invisible until showBalloon fades it in.
        this.setAlpha(0.0f);
    }

    public void setBook(PapyrusBook book) {
        this.mBook = book;
    }

    public void setDataSource(DataSource dataSource) {
        this.mDataSource = dataSource;
    }

    public void setFontScale(float fontScale) {
        this.mFontScale = fontScale;
    }

    public void setMaxWidth(float maxWidth) {
        this.mMaxWidth = maxWidth;
    }

    public void setMedia(String media) {
        this.mMedia = media;
    }

    public void setPage(PapyrusPage page) {
        this.mPage = page;
    }

    public void setRectFromActionDispatcher(Rect rectFromActionDispatcher) {
        this.mRectFromActionDispatcher = rectFromActionDispatcher;
    }

    public void setSection(String section) {
        this.mSection = section;
    }

    /**
     * The font size is the style's size times 14/15, times mFontScale. Example: "font-size" 15 at
     * scale 1 gives 1 × 14 × 15 = 210, then 210 / 15 = 14. A null style clears both the font and
     * the max width.
     */
    public void setStyle(String style) {
        this.mStyle = style;
        if (mStyle != null) {
            String fontFamily = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "font-family", mStyle);
            String fontSize = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "font-size", mStyle);
            float value = mFontScale * 14.0f * BKString.getFloatValue(fontSize);
            FontSpec fontSpec = new FontSpec(fontFamily, value / 15.0f, Font.WEIGHT_NORMAL, 0, false);
            Font font = PapyrusFontFactory.getInstance().createFont(fontSpec);
            setTextFont(font);
            String maxWidth = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "max-width", mStyle);
            // A max width of zero or less leaves any earlier max width in place.
            if (BKString.getFloatValue(maxWidth) > 0) setMaxWidth(BKString.getFloatValue(maxWidth));
        } else {
            setTextFont(null);
            setMaxWidth(0);
        }
    }

    public void setText(String text) {
        this.mText = text;
    }

    public void setTextFont(Font textFont) {
        this.mTextFont = textFont;
    }

    /**
     * Content is built before updateLocation, because positioning uses the frame that building
     * sets.
     */
    public void showBalloon() {
        applyView();
        updateLocation();

        BKAnimator.animateWithDuration(300L, new Runnable(){
            @Override
            public void run() {
                setAlpha(1.0f);
            }
        });

        long duration = 3000;
        BaseKit.performBlockAfterDelay(duration, new Runnable() {
            @Override
            public void run() {
                hideBalloon();
            }
        });
    }

    /**
     * Example: an anchor at x 100, y 20, 40 wide and 30 tall, with a balloon 90 by 50, gives x =
     * 120 − 45 = 75 and y = 20 − 50 − 5 = −35. Since y ≤ 0, the balloon moves below the anchor to
     * y = 20 + 30 + 5 = 55.
     */
    protected void updateLocation() {
        float parentWidth = BKView.getFrame((View) getParent()).width;
        float x = mRectFromActionDispatcher.x + (mRectFromActionDispatcher.width / 2.0f);
        float y = mRectFromActionDispatcher.y;
        x -= (getFrame().width / 2.0f);
        y -= (getFrame().height );
        y -= mSpacing;
        float width = getFrame().width;
        float height = getFrame().height;
        if (y <= 0) y = (mRectFromActionDispatcher.y + mRectFromActionDispatcher.height + mSpacing);
        if (x <= 0) x = mSpacing;
        // The right-edge clamp runs after the left one, so a balloon wider than the parent ends up
        // overlapping the left edge.
        if (x + width + mSpacing > parentWidth) x = parentWidth - width - mSpacing;
        Rect finalRect = new Rect(x, y ,width, height);
        this.setFrame(finalRect);
    }
}
