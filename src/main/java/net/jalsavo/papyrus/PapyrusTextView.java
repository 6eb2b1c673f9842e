/*
 * Shows and edits a single text field as a Papyrus input control, and keeps the field's properties
 * and state in sync with the document object. setObject copies the object's text, font, alignment,
 * color and editable flag onto the field. While the control is active, the control listens to the
 * field: any text change sets mEditing, and deactivating or suspending then reports a state
 * change. getStateParams and setStateParams save and restore the text under the "text" key.
 * validate, isRightAnswer and isWrongAnswer all check the field's text with surrounding whitespace
 * trimmed.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTextField;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusTextView extends PapyrusInputControl implements TextWatcher, View.OnFocusChangeListener {

    /**
     * Set to true by onTextChanged on any edit, and read by didDeactivate and didSuspend to decide
     * whether to call didChangeState.
     */
    protected boolean mEditing;
    protected BKTextField mTextField;
    /**
     * Kept separately from the field so that it can serve as the fallback for "text-color" in
     * setObject.
     */
    private int mTextColor;

    public PapyrusTextView(Context context, Rect bounds) {
        super(context, bounds);
    }

    /**
     * Ignores both arguments and reports a zero size.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect rect) {
        return new Size(0, 0);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean becomeFirstResponder() {
        return mTextField.becomeFirstResponder();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void clear() {
        mTextField.setText(null);
    }

    @Override
    protected void didActivate() {
        super.didActivate();

        // Removing before adding registers this view exactly once, because Android text watchers
        // are kept in a list that accepts duplicates and activation can happen more than once.
        mTextField.removeTextChangedListener(this);
        mTextField.addTextChangedListener(this);
        mTextField.setOnFocusChangeListener(this);
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();

        // A state change is reported only when the text was edited, so a view that was never typed
        // into stays quiet.
        if (mEditing) {
            didChangeState();
        }

        mTextField.removeTextChangedListener(this);
        mTextField.setOnFocusChangeListener(null);
    }

    @Override
    public void didSuspend() {
        super.didSuspend();

        if (mEditing) {
            didChangeState();
        }
    }

    public PapyrusFont getFont() {
        return mTextField.getFont();
    }

    public String getPlaceholder() {
        return mTextField.getHint().toString();
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        // Yields a one-entry map such as {"text" → "hello"}, or null when the field reports no
        // text.
        if (mTextField.getText() != null) {
            return new HashMap<String, Object>() {
                {
                    put("text", mTextField.getText().toString());
                }
            };
        } else {
            return null;
        }
    }

    public String getText() {
        return mTextField.getText().toString();
    }

    public BKView.BKTextAlignment getTextAlignment2() {
        return mTextField.getTextAlignment2();
    }

    public int getTextColor() {
        return mTextColor;
    }

    @Override
    public String getValue() {
        // Newlines become a backslash followed by 'n', so "a" newline "b" is returned as the four
        // characters a\nb.
        return mTextField.getText().toString().replace("\n", "\\n");
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Fully opaque black, used as the starting color until setObject applies "text-color".
        mTextColor = Color.argb(255, 0, 0, 0);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        mTextField = new BKTextField(getContext(), getBounds());
        mTextField.setAutoresizingMask(18);
        // A color value of 0 is fully transparent, so the control's own background shows through
        // the field.
        mTextField.setBackgroundColor(0);
        mTextField.setTextColor(mTextColor);
        mTextField.setTextAlignment(BKView.BKTextAlignment.Left);
        // Keeps text anchored to the top edge instead of vertically centered in a tall field.
        mTextField.setGravity(Gravity.TOP);
        mTextField.addTextChangedListener(this);
        mTextField.setOnFocusChangeListener(this);
        addView(mTextField);
    }

    public boolean isEditable() {
        return mTextField.isEnabled();
    }

    @Override
    public boolean isRightAnswer() {
        // The trimmed input must equal the "answer" property exactly, case included. If there is
        // no answer, the result is always false.
        String stringToCheck = BKString.getStringByTrimmingWhitespaces(mTextField.getText().toString());
        String correctAnswer = valueForProperty("answer", null);
        return (correctAnswer != null && correctAnswer.equals(stringToCheck));
    }

    protected boolean isValidText(String text, String format) {
        // "email" is a reserved keyword that selects the address check; any other format string is
        // passed on as a pattern.
        if (format.equals("email")) {
            return BKString.isEmailAddress(text);
        } else {
            return BKString.matchesStringWithPattern(text, format);
        }
    }

    @Override
    public boolean isWrongAnswer() {
        String stringToCheck = BKString.getStringByTrimmingWhitespaces(mTextField.getText().toString());
        String correctAnswer = valueForProperty("answer", null);
        // Mirrors isRightAnswer, so a control without an "answer" counts as wrong. For example,
        // with answer "cat", the input " cat " trims to "cat" and is not wrong.
        return (correctAnswer == null || !correctAnswer.equals(stringToCheck));
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only losing focus is acted on; gaining focus is left to becomeFirstResponder.
        if (!hasFocus) resignFirstResponder();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mEditing = true;
    }

    @Override
    public void relayAction() {
        becomeFirstResponder();
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void resetStateParams() {
        // A reset restores "text" and "editable", the same properties that setObject reads.
        mTextField.setText(valueForProperty("text", null));
        mTextField.setEnabled(boolValueForProperty("editable", true));
    }

    @Override
    public boolean resignFirstResponder() {
        return mTextField.resignFirstResponder();
    }

    public void setEditable(boolean enabled) {
        mTextField.setEnabled(enabled);
    }

    public void setFont(PapyrusFont font) {
        mTextField.setFont(font);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // The font defaults to "14" when the object has none. Alignment and color fall back to the
        // field's current values, which are Left and black after initSubviews.
        setText(valueForProperty("text"));
        setFont(helper.resolveFontForProperty("font", "14"));
        setTextAlignment(textAlignmentForProperty("text-align", mTextField.getTextAlignment2()));
        setTextColor(colorForProperty("text-color", mTextColor));
        setEditable(boolValueForProperty("editable", true));
    }

    @Override
    public void setStateParams(HashMap<String, Object> map) {
        // Restores only the text; the editable flag is left as it is.
        mTextField.setText(BKHashMap.getStringForKey(map, "text"));
    }

    public void setText(String text) {
        mTextField.setText(text);
    }

    public void setTextAlignment(BKView.BKTextAlignment textAlignment) {
        mTextField.setTextAlignment(textAlignment);
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
        mTextField.setTextColor(mTextColor);
    }

    @Override
    public boolean validate() {
        String stringToCheck = BKString.getStringByTrimmingWhitespaces(mTextField.getText().toString());

        // The empty check runs first. For example, "   " trims to "" and fails only if
        // "invalid-when-empty" is true; otherwise the empty string still goes through the format
        // check.
        if (stringToCheck.length() == 0 && boolValueForProperty("invalid-when-empty", false)) {
            alertMessage(valueForProperty("message-when-empty", null));
            return false;
        }

        String pattern = valueForProperty("valid-format", null);

        // With no "valid-format" property, any text that passed the empty rule is accepted.
        if (pattern != null && !isValidText(stringToCheck, pattern)) {
            alertMessage(valueForProperty("message-when-invalid", null));
            return false;
        }

        return true;
    }
}
