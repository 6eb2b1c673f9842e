/*
 * Wraps a BKLabel subview that spans this view and forwards text, font, spacing, wrapping,
 * alignment, colors, shadow and padding to it. setObject reads all of these from the object's
 * properties when the object is loaded, while setProperties later updates only the text. The
 * static getSizeWithHelper measures the same properties before a view exists. Changing the text
 * can resize the inner label through fitContent. Labels of type "quiz" recolor their background on
 * load, activate and resume, depending on whether the delegate holds an input mark for their quiz
 * group. The actions "append" and "remove" edit the text one piece at a time.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Text Label
 *
 */
public class PapyrusLabel extends PapyrusObjectView {

    protected BKLabel mLabel;
    private String mWaitingText;
    private int mTextColor;
    private int mShadowColor;

    String mType;
    String mDefaultBackgroundColor;

    public PapyrusLabel(Context context, Rect frame) {
        super(context, frame);
    }


    /**
     * Measures the text with line spacing fixed at 0, character wrapping and one line as defaults.
     * Padding is added only on an axis whose width or height resolves to 0. For example, a
     * measured width of 100 with left padding 4, right padding 6 and no width gives 110.
     */
    public static Size
    getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        String text = helper.valueForProperty("text");
        PapyrusFont font = helper.resolveFontForProperty("font", "1");
        float lineSpacing = 0;
        BKView.BKLineBreakMode lineBreakMode = helper.lineBreakModeForProperty("line-break-mode", BKView.BKLineBreakMode.CharWrapping);
        int numberOfLines = helper.intValueForProperty("number-of-lines", 1);
        Size size = PapyrusObjectView.getSizeForLabel(text, font, lineSpacing, lineBreakMode, numberOfLines, helper);
        Side contentPaddingSide = helper.resolveSideForProperty("content-padding");
        // A padding of zero on every side skips the adjustment, so the measured size is returned
        // as is.
        if (!contentPaddingSide.equals(new Side(0,0,0,0))) {
            if (helper.resolveLengthForProperty("width") == 0) {
                size.width = size.width + contentPaddingSide.left + contentPaddingSide.right;
            }
            if (helper.resolveLengthForProperty("height") == 0) {
                size.height = size.height + contentPaddingSide.top + contentPaddingSide.bottom;
            }
        }

        return size;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Labels start with a fully transparent background and ignore touches. Text starts opaque
        // black and the shadow transparent until properties override them.
        setBackgroundColor(Color.argb(0, 0, 0, 0));
        setUserInteractionEnabled(false);
        mTextColor = Color.argb(255, 0, 0, 0);
        mShadowColor = Color.TRANSPARENT;
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // The inner label takes this view's bounds. Its character wrapping and single line match
        // the defaults that getSizeWithHelper assumes.
        mLabel = new BKLabel(getContext(), getBounds());
        mLabel.setAutoresizingMask(18);
        mLabel.setBackgroundColor(Color.TRANSPARENT);
        mLabel.setLineBreakMode(BKView.BKLineBreakMode.CharWrapping);
        mLabel.setNumberOfLines(1);
        this.addView(mLabel);
    }




    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Each property falls back to the inner label's current value or to the cached colors, so
        // a property that is absent keeps the defaults set up in initAttributes and initSubviews.
        setText(valueForProperty("text", null));
        setWaitingText(valueForProperty("waiting-text", null));
        setFont(helper.resolveFontForProperty("font", "1"));
        setLineSpacing(helper.resolveLengthForProperty("line-spacing"));
        setLineBreakMode(lineBreakModeForProperty("line-break-mode", mLabel.getLineBreakMode()));
        setNumberOfLines(intValueForProperty("number-of-lines", mLabel.getNumberOfLines()));
        setTextAlignment(textAlignmentForProperty("text-align", mLabel.getTextAlignment2()));
        setTextColor(colorForProperty("text-color", mTextColor));
        setShadowColor(colorForProperty("shadow-color", mShadowColor));

        setShadowOffset(sizeForProperty("shadow-offset", mLabel.getShadowOffset()));
        setContentPadding(helper.resolveSideForProperty("content-padding"));

        // A quiz label keeps its declared background color string so that updateStatus can restore
        // it once the group has an input mark.
        mType = valueForProperty("type", null);
        if (mType != null) {
            if (mType.equals("quiz")) {
                mDefaultBackgroundColor = valueForProperty("background-color", null);
                this.updateStatus();
            }
        }
    }


    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);
        // Apart from what the superclass applies, only the "text" key changes this label.
        for (String name: properties.keySet()) {
            String value = BKHashMap.getStringForKey(properties, name);
            if (name.equals("text")) {
                setText(value);
            }
        }
    }


    public void setText(String text) {
        mLabel.setText(text);
        // The label is resized only when fitsWhenLoading is true. fitContent keeps the label's
        // width and changes only its height.
        if (fitsWhenLoading()) {
            fitContent();
        }
    }

    public String getText() {
        return mLabel.getText();
    }

    public void setFont(PapyrusFont font) {
        mLabel.setFont(font);
    }

    public PapyrusFont getFont() {
        return mLabel.getFont();
    }

    public void setLineSpacing(float lineSpacing) {
        mLabel.setLineSpacing(lineSpacing);
    }

    public float getLineSpacing() {
        return mLabel.getLineSpacing();
    }

    public void setLineBreakMode(BKView.BKLineBreakMode lineBreakMode) {
        mLabel.setLineBreakMode(lineBreakMode);
    }

    public BKView.BKLineBreakMode getLineBreakMode() {
        return mLabel.getLineBreakMode();
    }

    public void setNumberOfLines(int numberOfLines) {
        mLabel.setNumberOfLines(numberOfLines);
    }

    public int getNumberOfLines() {
        return mLabel.getNumberOfLines();
    }

    public void setTextAlignment(BKView.BKTextAlignment textAlignment) {
        mLabel.setTextAlignment(textAlignment);
    }

    public BKView.BKTextAlignment getTextAlignment2() {
        return mLabel.getTextAlignment2();
    }

    public void setTextColor(int textColor) {
        // The text color is cached because setObject uses it as the default and updateStatus uses
        // it as the quiz background.
        mTextColor = textColor;
        mLabel.setTextColor(textColor);
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setWaitingText(String waitingText) {
        mWaitingText = waitingText;
    }

    public String getWaitingText() {
        return mWaitingText;
    }

    public void setContentPadding(Side side) {
        mLabel.setContentEdgeInsets(side);
    }
    public Side getContentPadding() {
        return mLabel.getContentEdgeInsets();
    }

    public void setShadowColor(int shadowColor) {
        // Cached so that setObject can use it as the default when "shadow-color" is absent.
        mShadowColor = shadowColor;
        mLabel.setShadowColor(mShadowColor);
    }
    public int getShadowColor() {
        return mLabel.getShadowColor();
    }

    public void setShadowOffset(Size shadowOffset) {
        mLabel.setShadowOffset(shadowOffset);
    }

    public Size getShadowOffset() {
        return mLabel.getShadowOffset();
    }





    @Override
    public String getValue() {
        // Returns the label text when it is set; null text falls back to the superclass value.
        if (getText() != null) {
            return getText();
        } else {
            return super.getValue();
        }
    }



    @Override
    public Size getSizeThatFits() {
        // Gives the inner label this view's bounds before measuring, so the result reflects the
        // current width.
        if (!mLabel.getBounds().equals(this.getBounds().size())) {
            mLabel.setBounds(this.getBounds());
        }
        return mLabel.getSizeThatFits();
    }

    @Override
    public void fitContent() {
        // Keeps the label at the origin with its current width and sets only the height. For
        // example, a measured height of 40 in a 200-wide label gives the frame 0,0,200,40.
        Size size = mLabel.getSizeThatFits();
        Rect frame = new Rect(
                0,
                0,
                mLabel.getBounds().width,
                size.height
        );
        mLabel.setFrame(frame);
    }




    @Override
    protected void didChangeTheme(String themeKey) {
        super.didChangeTheme(themeKey);
    }

    @Override
    public void performAction(String verb, PapyrusActionParams params) {
        // "append" adds the given text to the end, so "ab" plus "c" gives "abc". Null current text
        // is replaced by the value, and a null value changes nothing.
        if (verb.equals("append")) {
            String value = params.valueForProperty("text");
            if (value != null) {
                if (this.getText() != null) {
                    this.setText(String.format("%s%s", this.getText(), value));
                } else {
                    this.setText(value);
                }
            }
        } else if (verb.equals("remove")) {
            // "remove" drops the last UTF-16 char, so "abc" becomes "ab". Null or empty text is
            // left alone.
            if (this.getText() != null && (this.getText().length() > 0)) {
                this.setText(this.getText().substring(0, this.getText().length()-1));
            }
        } else {
            super.performAction(verb, params);
        }
    }


    @Override
    public void didActivate() {
        super.didActivate();

        // Re-applies the quiz background each time the view becomes active.
        updateStatus();
    }


    @Override
    public void didResume() {
        super.didResume();

        // Re-applies the quiz background on resume, because the group's input mark may have
        // changed meanwhile.
        updateStatus();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();

        // When the delegate has an input mark for the quiz group, the stored background string is
        // shown, or transparent if that string is empty. Without a mark, the background takes the
        // text color.
        if (mType != null) {
            if (mType.equals("quiz")) {
                String quizGroup = this.valueForProperty("quiz-group");
                if (this.getDelegate().objectViewGetInputMarkForIdentifier(this, quizGroup) != null) {
                    if (mDefaultBackgroundColor != null && mDefaultBackgroundColor.length() > 0) {
                        setBackgroundColor(PapyrusObject.colorForValue(mDefaultBackgroundColor));
                    } else {
                        setBackgroundColor(Color.TRANSPARENT);
                    }
                } else {
                    setBackgroundColor(mTextColor);
                }
            }
        }
    }

    @Override
    public void startActivityIndicator() {
        // Waiting text replaces the label text and no indicator is started. Without waiting text,
        // a single space is shown and the superclass indicator runs.
        if (mWaitingText != null) {
            setText(mWaitingText);
        } else {
            setText(" ");
        }

        if (mWaitingText == null) {
            super.startActivityIndicator();
        }
    }

    @Override
    public void release() {
        super.release();
    }


}
