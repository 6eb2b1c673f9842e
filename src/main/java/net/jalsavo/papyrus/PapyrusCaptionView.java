/*
 * Lays out a caption and an optional subcaption as two word-wrapped labels stacked vertically
 * inside a 4dp inset, and measures the height that stack needs. The static measures let callers
 * size the view from text and fonts before any instance exists, while the instance measure and
 * layoutSubviews read text and fonts back from the labels. initAttributes sets the colors and
 * alignment that initSubviews copies into the labels. The text and font setters request a new
 * layout so that layoutSubviews recomputes both frames, and themes recolor the labels from the
 * stored base colors.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusCaptionView extends BKView {

    // Mark: - Attributes

    private String                  mTheme;

    private BKLabel                 mCaptionLabel;
    private BKLabel                 mSubcaptionLabel;

    /**
     * Base colors before any theme mapping; applyTheme derives the label colors from these each
     * time, so a later theme change starts again from the same values.
     */
    private int                     mCaptionColor;
    private int                     mSubcaptionColor;

    /**
     * Alignment shared by both labels, Left by default.
     */
    private BKTextAlignment         mTextAlignment;


    // Mark: - Utility

    public static float getHeightThatFitsInWidth(float width, String caption, String subcaption,
                                                 PapyrusFont captionFont, PapyrusFont subcaptionFont) {
        // Each text is wrapped in the width minus the 4dp insets on both sides, clamped to 0 so a
        // very narrow width cannot go negative. For example, caption 40 and subcaption 20 give 40
        // + 20 + 8 + DP2PX(8), a caption alone gives 40 + DP2PX(8), and two empty texts give 0
        // with no padding at all.
        float height = 0;
        float innerWidth = Math.max(width - DisplayUtils.DP2PX(8), 0);
        float captionHeight = getHeightThatFitsInWidth(innerWidth, caption, captionFont);
        float subcaptionHeight = getHeightThatFitsInWidth(innerWidth, subcaption, subcaptionFont);

        height = captionHeight + subcaptionHeight;

        // show spacer between caption and subcaption
        if (captionHeight > 0 && subcaptionHeight > 0) {
            // Added only when both texts measured taller than 0, so a missing caption or
            // subcaption leaves no gap.
            height += 8;
        }

        // add padding around the captions
        if (height > 0) {
            height += DisplayUtils.DP2PX(8);
        }

        return height;
    }

    public static float getHeightThatFitsInWidth(float width, String text, PapyrusFont font) {
        // Measures the wrapped text in a box of the given width and a fixed height limit of 10000;
        // null or empty text skips measurement and yields 0, which callers use to decide on spacer
        // and padding.
        Size innerSize = new Size(width, 10000);
        Size textSize = new Size(0, 0);

        if (text != null && text.length() > 0) {
            textSize = StringUtils.getBoundingSize(text, innerSize, font.getPaint(), 0, BKLineBreakMode.WordWrapping, 0);
        }

        return textSize.height;
    }


    // Mark: - Construction

    public PapyrusCaptionView(Context context) {
        super(context);
    }

    public PapyrusCaptionView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusCaptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusCaptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    // Mark: - Initialization

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Transparent background, so only the label text is drawn over whatever lies behind the
        // view.
        setBackgroundColor(Color.argb(0,0,0,0));
        mCaptionColor = Color.argb(255, 20, 20, 20);
        mSubcaptionColor = Color.argb(255, 40, 40, 40);
        // initSubviews reads these fields when configuring the labels, so they have to be set
        // before the labels are created.
        mTextAlignment = BKTextAlignment.Left;
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Initialize caption label
        mCaptionLabel = new BKLabel(getContext());
        // Zero minimum size and padding, unlimited lines and word wrapping keep each label's drawn
        // text matching what getHeightThatFitsInWidth measured for its frame.
        mCaptionLabel.setAutoresizingMask(0);
        mCaptionLabel.setMinimumWidth(0);
        mCaptionLabel.setMinimumHeight(0);
        mCaptionLabel.setPadding(0,0,0,0);
        mCaptionLabel.setTextColor(mCaptionColor);
        mCaptionLabel.setNumberOfLines(0);
        mCaptionLabel.setTextAlignment(mTextAlignment);
        mCaptionLabel.setLineBreakMode(BKLineBreakMode.WordWrapping);
        addView(mCaptionLabel);

        // Initialize subcaption label
        mSubcaptionLabel = new BKLabel(getContext());
        mSubcaptionLabel.setAutoresizingMask(0);
        mSubcaptionLabel.setMinimumWidth(0);
        mSubcaptionLabel.setMinimumHeight(0);
        mSubcaptionLabel.setPadding(0,0,0,0);
        mSubcaptionLabel.setTextColor(mSubcaptionColor);
        mSubcaptionLabel.setNumberOfLines(0);
        mSubcaptionLabel.setTextAlignment(mTextAlignment);
        mSubcaptionLabel.setLineBreakMode(BKLineBreakMode.WordWrapping);
        addView(mSubcaptionLabel);
    }


    // Mark: - Layout

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // Heights are measured with the same inset width used for the label frames below, so each
        // text fits the frame it gets.
        float captionHeight = getHeightThatFitsInWidth(Math.max(getBounds().width-DisplayUtils.DP2PX(8), 0), mCaptionLabel.getText(), mCaptionLabel.getFont());
        float subcaptionHeight = getHeightThatFitsInWidth(Math.max(getBounds().width-DisplayUtils.DP2PX(8), 0), mSubcaptionLabel.getText(), mSubcaptionLabel.getFont());

        // show spacer between caption and subcaption
        boolean showSpacer = (captionHeight > 0 && subcaptionHeight > 0);

        float labelX,labelY,labelWidth,labelHeight;

        // Update caption rect
        labelX = DisplayUtils.DP2PX(4);
        labelY = DisplayUtils.DP2PX(4);
        labelWidth = getBounds().width - DisplayUtils.DP2PX(8);
        labelHeight = captionHeight;

        // The caption's position is fixed at the 4dp inset, so its frame is reset only when its
        // size changes.
        if (!BKView.getBounds(mCaptionLabel).equals(new Size(labelWidth, labelHeight))) {
            BKView.setFrame(mCaptionLabel, new Rect(labelX, labelY, labelWidth, labelHeight));
        }

        // Update subcaption rect
        labelX = DisplayUtils.DP2PX(4);
        // The subcaption starts right under the caption, plus DP2PX(4) when both are shown; if
        // DP2PX(4) is 8 and the caption height is 40, it sits at y = 8 + 40 + 8 = 56.
        labelY = BKView.getFrame(mCaptionLabel).y + captionHeight + DisplayUtils.DP2PX(showSpacer ? 4 : 0);
        labelWidth = getBounds().width - DisplayUtils.DP2PX(8);
        labelHeight = subcaptionHeight;

        // Its y depends on the caption height, so new caption text can move it even when its own
        // size is unchanged; hence the extra y check.
        if (!BKView.getBounds(mSubcaptionLabel).equals(new Size(labelWidth, labelHeight))
                || BKView.getFrame(mSubcaptionLabel).y != labelY) {
            BKView.setFrame(mSubcaptionLabel, new Rect(labelX, labelY, labelWidth, labelHeight));
        }
    }

    public float getHeightThatFits() {
        // Uses the same gap and insets as layoutSubviews, so the result matches the frames it
        // produces: the top and bottom DP2PX(4) insets make up the DP2PX(8) padding.
        float captionHeight = getHeightThatFitsInWidth(getBounds().width - DisplayUtils.DP2PX(8), mCaptionLabel.getText(), mCaptionLabel.getFont());
        float subcaptionHeight = getHeightThatFitsInWidth(getBounds().width - DisplayUtils.DP2PX(8), mSubcaptionLabel.getText(), mSubcaptionLabel.getFont());

        // show spacer between caption and subcaption
        boolean showSpacer = (captionHeight > 0 && subcaptionHeight > 0);

        // The gap here is DP2PX(4), as in layoutSubviews, whereas the static measure adds 8 unscaled.
        float height = captionHeight + subcaptionHeight + DisplayUtils.DP2PX(showSpacer ? 4 : 0);

        // add padding around the captions
        if (height > 0) {
            height += DisplayUtils.DP2PX(8);
        }

        return height;
    }

    @Override
    public Size getSizeThatFits() {
        // Keeps the current width and reports only the height needed for it.
        float width = getBounds().width;
        float height = getHeightThatFits();

        return new Size(width, height);
    }


    // Mark: - Theme

    protected void applyTheme(String theme) {
        // Apply colors
        mCaptionLabel.setTextColor(PapyrusUtil.getColorForTheme(theme, mCaptionColor));
        mSubcaptionLabel.setTextColor(PapyrusUtil.getColorForTheme(theme, mSubcaptionColor));
    }

    public String getTheme() {
        return mTheme;
    }

    public void setTheme(String theme) {
        mTheme = theme;

        applyTheme(theme);
    }

    // Mark: -

    public String getCaption() {
        // The caption is read back from the label rather than kept in a separate field.
        return mCaptionLabel.getText().toString();
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public PapyrusFont getCaptionFont() {
        return mCaptionLabel.getFont();
    }

    public String getSubcaption() {
        return mSubcaptionLabel.getText().toString();
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public PapyrusFont getSubcaptionFont() {
        return mSubcaptionLabel.getFont();
    }

    /**
     * Returns the alignment last given to setTextAlignment, or Left by default.
     */
    public BKTextAlignment getTextAlignment2() {
        return mTextAlignment;
    }

    public void setCaption(String caption) {
        // Text and font changes alter the measured heights, so they request layout; the color
        // setters skip this because color has no effect on measurement.
        mCaptionLabel.setText(caption);

        requestLayout();
    }

    public void setCaptionColor(int captionColor) {
        // Stores the new base color and shows it as is; the current theme is not reapplied until
        // setTheme is called again.
        mCaptionColor = captionColor;
        mCaptionLabel.setTextColor(captionColor);
    }

    public void setCaptionFont(PapyrusFont captionFont) {
        mCaptionLabel.setFont(captionFont);

        requestLayout();
    }

    public void setSubcaption(String subcaption) {
        mSubcaptionLabel.setText(subcaption);

        requestLayout();
    }

    public void setSubcaptionColor(int subcaptionColor) {
        mSubcaptionColor = subcaptionColor;
        mSubcaptionLabel.setTextColor(subcaptionColor);
    }

    public void setSubcaptionFont(PapyrusFont subcaptionFont) {
        mSubcaptionLabel.setFont(subcaptionFont);

        requestLayout();
    }

    public void setTextAlignment(BKTextAlignment textAlignment) {
        // Stored and pushed to both labels without requesting layout.
        mTextAlignment = textAlignment;
        mCaptionLabel.setTextAlignment(textAlignment);
        mSubcaptionLabel.setTextAlignment(textAlignment);
    }


}
