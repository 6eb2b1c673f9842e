/*
 * Draws one string inside a view, inset by content edge insets, with a chosen font, colour,
 * alignment, line-break mode and line limit. onCreateView sets defaults and lets attributes in the
 * library's XML namespace override them. Only then does it build the font from the resulting name
 * and size. onDraw shrinks the bounds by the insets and hands the text, paint and layout settings
 * to StringUtils.drawInRect. getSizeThatFits measures the same text with
 * StringUtils.getBoundingSize and adds the insets back, and most setters store the value and call
 * invalidate so the next onDraw uses it.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusFont;
import net.jalsavo.papyrus.PapyrusFontFactory;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

public class BKLabel extends BKView {

    private String mText;
    private BKView.BKLineBreakMode mLineBreakMode;
    private BKView.BKTextAlignment mTextAlignment;
    private PapyrusFont mFont;
    /**
     * Line cap passed to both StringUtils calls; onCreateView starts it at 1, so text stays on one
     * line until the numberOfLines attribute or setNumberOfLines changes it.
     */
    private int mNumberOfLines;
    private int mTextColor;
    private int mHiddenColor;
    private int mShadowColor;
    private Size mShadowOffset;
    /**
     * Neither onCreateView nor any attribute sets this, so it stays 0 until setLineSpacing is
     * called.
     */
    private float mLineSpacing;
    /**
     * Padding between the view bounds and the text area; onCreateView sets all four sides to zero,
     * and both getSizeThatFits and getTextBounds read it.
     */
    private Side mContentEdgeInsets;

    public BKLabel(Context context) {
        super(context);
    }

    public BKLabel(Context context, Rect bounds) {
        super(context, bounds);
    }

    public BKLabel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public BKLabel(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public Side getContentEdgeInsets() {
        return mContentEdgeInsets;
    }

    public PapyrusFont getFont() {
        return mFont;
    }

    public int getHiddenColor() {
        return mHiddenColor;
    }

    public BKView.BKLineBreakMode getLineBreakMode() {
        return mLineBreakMode;
    }

    public float getLineSpacing() {
        return mLineSpacing;
    }

    public int getNumberOfLines() {
        return mNumberOfLines;
    }

    public int getShadowColor() {
        return mShadowColor;
    }

    public Size getShadowOffset() {
        return mShadowOffset;
    }

    /**
     * Measures the text against the current bounds size, then adds the insets; with null text only
     * the insets count. Example: text measured at 100 by 20 with insets left 4, right 4, top 2 and
     * bottom 2 gives 108 by 24.
     */
    public Size getSizeThatFits() {
        Size size = new Size(0, 0);
        if (mText != null) {
            size = StringUtils.getBoundingSize(mText, this.getBounds().size(), mFont.getPaint(), mLineSpacing,
                    mLineBreakMode, mNumberOfLines);
        }
        float width = size.width + (mContentEdgeInsets.left + mContentEdgeInsets.right);
        float height = size.height + (mContentEdgeInsets.top + mContentEdgeInsets.bottom);
        return new Size(width, height);
    }

    public String getText() {
        return mText;
    }

    /**
     * Null unless setTextAlignment or the textAlignment attribute supplied a value, because
     * onCreateView sets no default.
     */
    public BKView.BKTextAlignment getTextAlignment2() {
        return mTextAlignment;
    }

    /**
     * Shrinks the bounds by the insets. Example: bounds at 0,0 sized 200 by 50, with left and
     * right 10 and top and bottom 5, give a rect at 10,5 sized 180 by 40.
     */
    protected Rect getTextBounds() {
        Rect bounds = this.getBounds();
        float x = bounds.x + mContentEdgeInsets.left;
        float y = bounds.y + mContentEdgeInsets.top;
        float w = bounds.width - (mContentEdgeInsets.left + mContentEdgeInsets.right);
        float h = bounds.height - (mContentEdgeInsets.top + mContentEdgeInsets.bottom);
        return new Rect(x, y, w, h);
    }

    public int getTextColor() {
        return mTextColor;
    }

    protected void initAttributes() {
        super.initAttributes();

        // Clears the will-not-draw flag so the framework calls onDraw for this view.
        this.setWillNotDraw(false);
        this.setUserInteractionEnabled(false);
    }

    protected void initSubviews() {
        super.initSubviews();
    }

    protected void onCreateView(AttributeSet attributeSet) {
        super.onCreateView(attributeSet);

        // Defaults are applied before any attribute is read, so each attribute overrides only its
        // own value: one line, opaque black text, mid grey hidden colour, no shadow and zero
        // insets.
        mNumberOfLines = 1;
        mTextColor = Color.argb(255, 0, 0, 0);
        mHiddenColor = Color.argb(255, 154, 154, 154);
        mShadowColor = 0;
        mShadowOffset = new Size(0, 0);
        mContentEdgeInsets = new Side(0, 0, 0, 0);

        String fontName = "monospace";
        float fontSize = 14;

        if (attributeSet != null) {
            String namespace = "http://schemas.android.com/apk/lib/net.jalsavo.papyrus";

            // fontName
            {
                String strValue = attributeSet.getAttributeValue(namespace, "fontName");
                if (strValue != null)
                    fontName = strValue;
            }

            // fontSize
            {
                // Only the text pt is stripped, so 18pt gives 18; any other suffix or a
                // non-numeric value makes Float.parseFloat throw NumberFormatException.
                String strValue = attributeSet.getAttributeValue(namespace, "textSize");
                if (strValue != null)
                    fontSize = Float.parseFloat(strValue.replace("pt", ""));
            }

            // title
            {
                String strValue = attributeSet.getAttributeValue(namespace, "title");
                if (strValue != null)
                    mText = strValue;
            }

            // text color
            {
                String strValue = attributeSet.getAttributeValue(namespace, "textColor");
                if (strValue != null)
                    mTextColor = ColorUtils.getColorFromString(strValue);
            }

            // number of lines
            {
                String strValue = attributeSet.getAttributeValue(namespace, "numberOfLines");
                if (strValue != null)
                    mNumberOfLines = BKString.getIntegerValue(strValue);
            }

            // text alignment
            {
                String strValue = attributeSet.getAttributeValue(namespace, "textAlignment");
                if (strValue != null)
                    mTextAlignment = BKTextAlignment.parseValue(strValue);
            }

            // line break mode
            {
                String strValue = attributeSet.getAttributeValue(namespace, "lineBreakMode");
                if (strValue != null)
                    mLineBreakMode = BKLineBreakMode.parseValue(strValue);
            }
        }

        // The size is divided by 15 before the spec is built, so the default 14 becomes about
        // 0.933 and 18 becomes 1.2; the weight is normal and the last argument is false for every
        // label.
        FontSpec fontSpec = new FontSpec(fontName, fontSize / 15.0F,
                Font.WEIGHT_NORMAL, 0, false);
        mFont = (PapyrusFont) PapyrusFontFactory.getInstance().createFont(fontSpec);
    }

    public void release() {
    }

    protected void onDraw(Canvas canvas) {
        // Null text draws nothing. The colour is set on the font's paint just before drawing, so
        // after setFont the new paint still gets the current text colour.
        if (mText != null) {
            Rect bounds = getTextBounds();
            TextPaint textPaint = mFont.getPaint();
            textPaint.setColor(mTextColor);

            StringUtils.drawInRect(mText, canvas, bounds, textPaint, mLineSpacing, mLineBreakMode, mTextAlignment,
                    mNumberOfLines);
        }
    }

    public void setContentEdgeInsets(Side side) {
        mContentEdgeInsets = side;
    }

    public void setFont(PapyrusFont font) {
        mFont = font;
        invalidate();
    }

    public void setHiddenColor(int color) {
        mHiddenColor = color;
        invalidate();
    }

    public void setLineBreakMode(BKView.BKLineBreakMode mode) {
        mLineBreakMode = mode;
        invalidate();
    }

    public void setLineSpacing(float amount) {
        mLineSpacing = amount;
        invalidate();
    }

    public void setNumberOfLines(int numberOfLines) {
        mNumberOfLines = numberOfLines;
        invalidate();
    }

    public void setShadowColor(int color) {
        mShadowColor = color;
        invalidate();
    }

    public void setShadowOffset(Size shadowOffset) {
        mShadowOffset = shadowOffset;
        invalidate();
    }

    public void setText(String strText) {
        mText = strText;
        invalidate();
    }

    public void setTextAlignment(BKView.BKTextAlignment alignment) {
        mTextAlignment = alignment;
        invalidate();
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
        invalidate();
    }

}
