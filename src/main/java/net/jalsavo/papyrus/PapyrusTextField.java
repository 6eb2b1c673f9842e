/*
 * A form input control that hosts a BKTextField and drives it from the properties of its
 * PapyrusObject. setObject applies the authored text, placeholder, font, colours, editability and
 * keyboard settings. Each text change fires the configured "when-editing" action and script, then
 * shows or hides placeholder views. Focus changes record whether the user is editing and keep the
 * text seen when editing stops. didActivate gathers placeholder views and attaches listeners, and
 * didDeactivate clears the views and detaches the listeners. The remaining methods check answers,
 * validate input and save or restore state for the base input control.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTextField;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusTextField extends PapyrusInputControl implements TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {
    private static int INPUT_TYPE_MASK_ALL = 16777215;
    /**
     * The three capitalization flags, used to swap capitalization without disturbing the input
     * class and variation bits.
     */
    private static int INPUT_TYPE_MASK_TEXT_CAP = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        return new Size(0, 0);
    }

    private int mTextColor;
    private int mDisabledTextColor;
    private int mPlaceholderColor;
    private int mKeyboardType;
    private int mReturnKeyType;
    private int mAutoCapitalizationType;
    private boolean mSecure;
    protected boolean mEditing;
    protected ArrayList<PapyrusObjectView> mPlaceholderViews;
    protected BKTextField mTextField;
    protected String mLastText;

    public PapyrusTextField(Context context, Rect frame) {
        super(context, frame);
    }

    @Override protected void initAttributes() {
        super.initAttributes();

        mPlaceholderViews = new ArrayList<PapyrusObjectView>();
        // The starting colours are black for text and disabled text, and gray for the placeholder.
        // setObject uses them as fallbacks when a colour property is missing.
        mTextColor = Color.argb(255, 0, 0, 0);
        mDisabledTextColor = Color.argb(255, 0, 0, 0);
        mPlaceholderColor = Color.argb(255, 102, 102, 102);
    }

    @Override protected void initSubviews() {
        super.initSubviews();

        // The inner field is created at the control's bounds.
        mTextField = new BKTextField(getContext(), getBounds());
        // flexible width and flexible height
        mTextField.setAutoresizingMask(18);
        mTextField.setBackgroundColor(Color.TRANSPARENT);
        mTextField.setTextColor(mTextColor);
        mTextField.setHintTextColor(mPlaceholderColor);
        mTextField.setTextAlignment(BKView.BKTextAlignment.Left);
        mTextField.setPadding(0, 0, 0, 0);
        // Listeners are attached here so the field responds even before activation; this also
        // means the setText calls in setObject trigger onTextChanged.
        mTextField.addTextChangedListener(this);
        mTextField.setOnFocusChangeListener(this);
        mTextField.setOnEditorActionListener(this);
        addView(mTextField);
    }

    protected void configureControls() {
        // An empty identifier means no object views are looked up, so no placeholder views are
        // collected.
        String identifier = getIdentifier();
        if (identifier.length() > 0) {
            ArrayList<PapyrusObjectView> objectViews = getDelegate().objectViewGetObjectViewsForOwner(this, identifier);
            if (objectViews.size() > 0) {
                configureControlsForObjectViews(objectViews);
            }
        }

    }

    /**
     * Keeps only views whose "type" property is "placeholder"; updateControls later hides these
     * views whenever the field has text.
     */
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        for (PapyrusObjectView view : objectViews) {
            if (view instanceof PapyrusObjectView) {
                if (view.valueForProperty("type").equals("placeholder"))
                    mPlaceholderViews.add(view);
            }
        }
    }

    @Override protected void didActivate() {
        super.didActivate();

        // Placeholder views are gathered again on each activation, because didDeactivate empties
        // the list through resetControls.
        configureControls();

        // The watcher is removed before it is added because a TextView keeps a list of watchers,
        // and adding it twice would fire every change handler twice. Focus and editor listeners
        // are single slots, so setting them again is enough.
        mTextField.removeTextChangedListener(this);
        mTextField.addTextChangedListener(this);
        mTextField.setOnFocusChangeListener(this);
        mTextField.setOnEditorActionListener(this);
    }

    @Override protected void didDeactivate() {
        super.didDeactivate();

        resetControls();

        // Detaching the listeners stops an inactive control from firing edit actions or scripts,
        // or from claiming the responder role.
        mTextField.removeTextChangedListener(this);
        mTextField.setOnFocusChangeListener(null);
        mTextField.setOnEditorActionListener(null);
    }

    @Override public boolean becomeFirstResponder() {
        return mTextField.becomeFirstResponder();
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing.
    }

    /**
     * Runs for programmatic changes as well, such as setText, setStateParams or setAnswerVisible,
     * whenever this watcher is attached. The action runs before the script, and placeholder
     * visibility is refreshed last.
     */
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        performActionWhenEditingWithEvent("change");
        performScriptWhenEditingWithEvent("change");

        updateControls();
    }

    @Override public void afterTextChanged(Editable s) {
        handleInput();
    }

    /**
     * Gaining focus registers this control as the responder and marks it as editing. Losing focus
     * while editing releases the responder and records the current text in mLastText, which
     * setAnswerVisible(false) restores.
     */
    @Override public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            if (mEditing) {
                PapyrusInputControl.resignResponderControl();
                mLastText = mTextField.getText().toString();
                mEditing = false;
            }
        } else {
            PapyrusInputControl.setResponderControl(this);
            mEditing = true;
        }
    }

    /**
     * When "next-control" is set, focus moves to that view only if it exists and is a
     * PapyrusInputControl; otherwise nothing happens. When it is not set, focus is dropped and the
     * control's action is invoked. Returning true marks the editor action as handled.
     */
    @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String nextControl = valueForProperty("next-control", null);

        if (nextControl != null) {
            PapyrusObjectView nextView = getDelegate().objectViewGetObjectViewForIdentifier(this, nextControl);
            if (nextView != null) {
                if (nextView instanceof PapyrusInputControl) {
                    PapyrusInputControl nextControlView = (PapyrusInputControl) nextView;
                    resignFirstResponder();
                    nextControlView.relayAction();
                }
            }
        } else {
            resignFirstResponder();
            invokeAction();
        }

        return true;
    }

    /**
     * Only the "text" key is handled here, after the base class has applied the rest; it replaces
     * the text and refreshes placeholder visibility.
     */
    @Override public void setProperties(HashMap<String, Object> props) {
        super.setProperties(props);

        for (String key : props.keySet()) {
            String value = BKHashMap.getStringForKey(props, key);

            if (key.equals("text")) {
                setText(value);
                updateControls();
            }
        }
    }

    /**
     * The order matters: setSecure runs before the keyboard and capitalization setters, which
     * change the input type only when the field is not secure. For example, with secure false,
     * keyboard-type "email" and auto-capitalization-type "all", the input type ends up as
     * TYPE_CLASS_TEXT, TYPE_TEXT_VARIATION_EMAIL_ADDRESS and TYPE_TEXT_FLAG_CAP_CHARACTERS
     * combined. With secure true it stays TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD.
     */
    @Override public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        setText(valueForProperty("text"));
        setPlaceholder(valueForProperty("placeholder"));
        setFont(helper.resolveFontForProperty("font", "1"));
        // Each style property falls back to the field's current value, so a missing key keeps the
        // alignment, or the colours set in initAttributes.
        setTextAlignment(textAlignmentForProperty("text-align", mTextField.getTextAlignment2()));
        setTextColor(colorForProperty("text-color", mTextColor));
        setDisabledTextColor(colorForProperty("disable-text-color", mDisabledTextColor));
        setPlaceholderColor(colorForProperty("placeholder-color", mPlaceholderColor));
        setEditable(boolValueForProperty("editable", true));
        setSecure(boolValueForProperty("secure", false));
        setKeyboardType(keyboardTypeForProperty("keyboard-type"));
        setReturnKeyType(returnKeyTypeForProperty("return-key-type"));
        setAutoCapitalizationType(autoCapitalizationTypeForProperty("auto-capitalization-type"));
    }

    protected void resetControls() {
        mPlaceholderViews.clear();
    }

    /**
     * Every collected placeholder view is visible only while the field is empty; with no
     * placeholder views this does nothing.
     */
    protected void updateControls() {
        for (PapyrusObjectView view : mPlaceholderViews) {
            if (mTextField.getText().length() == 0) {
                view.setHidden(false);
            } else {
                view.setHidden(true);
            }
        }
    }

    /**
     * Related objects follow the same rule as placeholder views (shown when empty, hidden
     * otherwise), but only clear calls this.
     */
    protected void updateRelatedObjects() {
        ArrayList<String> relatedObjects = getRelatedObjects();

        if (mTextField.getText().length() == 0) {
            showObjectViewsForIdentifiers(relatedObjects);
        } else {
            hideObjectViewsForIdentifiers(relatedObjects);
        }
    }

    @Override public void updateStatus() {
        super.updateStatus();

        updateControls();
    }

    /**
     * Compares the trimmed text with "answer" using case-sensitive String.equals. With no answer
     * set this is always false, and isWrongAnswer is then always true.
     */
    @Override public boolean isRightAnswer() {
        String text = BKString.getStringByTrimmingWhitespaces(mTextField.getText().toString());
        String answer = valueForProperty("answer", null);
        return (answer != null && answer.equals(text));
    }

    @Override public boolean isWrongAnswer() {
        String text = BKString.getStringByTrimmingWhitespaces(mTextField.getText().toString());
        String answer = valueForProperty("answer", null);
        return (answer == null || answer.equals(text) == false);
    }

    /**
     * Showing the answer puts it in the field and locks editing. Hiding it puts back mLastText
     * (the text recorded when editing last stopped) and the authored "editable" value. Either way,
     * the text change also fires the change handlers.
     */
    @Override public void setAnswerVisible(boolean answerVisible) {
        if (answerVisible) {
            String answer = valueForProperty("answer", null);
            mTextField.setText(answer);
        } else {
            mTextField.setText(mLastText);
        }

        setEditable(answerVisible ? false : boolValueForProperty("editable", true));
    }

    /**
     * The keyword "email" selects BKString.isEmailAddress; any other value is passed as a pattern
     * to BKString.matchesStringWithPattern.
     */
    protected boolean isValidText(String text, String match) {
        if (match.equals("email")) {
            return BKString.isEmailAddress(text);
        } else {
            return BKString.matchesStringWithPattern(text, match);
        }
    }

    /**
     * The action is looked up first under the event-specific key, for example
     * "action-when-editing@change", and then under the plain key. If neither is set, nothing is
     * fired. Event-specific params are used only when they are present and non-empty; otherwise
     * the plain "params-when-editing" is used.
     */
    protected void performActionWhenEditingWithEvent(String eventName) {
        String action = valueForProperty(String.format("action-when-editing@%s", eventName), null);
        if (action == null)
            action = valueForProperty("action-when-editing", null);
        if (action == null)
            return;
        HashMap<String, Object> params = paramsForProperty(String.format("params-when-editing@%s", eventName));
        if (params == null || params.size() == 0) {
            params = paramsForProperty("params-when-editing");
        }
        PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);

        getDelegate().objectViewDidFireAction(this, action, actionParams);
    }

    protected void performScriptWhenEditingWithEvent(String eventName) {
        String script = valueForProperty(String.format("script-when-editing@%s", eventName), null);
        if (script == null)
            script = valueForProperty("script-when-editing", null);
        if (script == null)
            return;
        String form = valueForProperty(String.format("form-when-editing@%s", eventName), null);
        if (form == null)
            form = valueForProperty("form-when-editing", null);

        getDelegate().objectViewDidRequestToPerformScript(this, script, form);
    }

    public int getAutoCapitalizationType() {
        return mAutoCapitalizationType;
    }

    public int getDisabledTextColor() {
        return mDisabledTextColor;
    }

    public PapyrusFont getFont() {
        return mTextField.getFont();
    }

    public int getKeyboardType() {
        return mKeyboardType;
    }

    public String getPlaceholder() {
        return mTextField.getHint().toString();
    }

    public int getPlaceholderColor() {
        return mPlaceholderColor;
    }

    public int getReturnKeyType() {
        return mReturnKeyType;
    }

    /**
     * Returns a single-entry map holding the current text under "text", built as an anonymous
     * HashMap subclass filled by its initializer. setStateParams reads the same key back.
     */
    @Override public HashMap<String, Object> getStateParams() {
        if (mTextField.getText() != null) {
            final PapyrusTextField _self = this;
            return new HashMap<String, Object>() {
                {
                    put("text", _self.mTextField.getText().toString());
                }};
        }

        return null;
    }

    @Override public void setStateParams(HashMap<String, Object> stateParams) {
        // Unlike setText, this leaves the cursor where the field puts it after the text is
        // replaced.
        mTextField.setText(BKHashMap.getStringForKey(stateParams, "text"));
    }

    /**
     * Restores the authored "text" and "editable" values and discards the user's input.
     */
    @Override public void resetStateParams() {
        mTextField.setText(valueForProperty("text", null));
        mTextField.setEnabled(boolValueForProperty("editable", true));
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

    @Override public String getValue() {
        return mTextField.getText().toString();
    }

    public boolean isEditable() {
        return mTextField.isEnabled();
    }

    public boolean isSecure() {
        return mSecure;
    }

    /**
     * Works on trimmed text. The empty check applies only when "invalid-when-empty" is true. If it
     * does not apply, the "valid-format" check still runs, so an empty value can fail a format
     * such as "email". Each failure shows its own message and returns false before any later
     * check.
     */
    @Override public boolean validate() {
        String text = BKString.getStringByTrimmingWhitespaces(mTextField.getText().toString());

        if (text.length() == 0 && boolValueForProperty("invalid-when-empty", false)) {
            String message = valueForProperty("message-when-empty", null);
            alertMessage(message);
            return false;
        }

        String match = valueForProperty("valid-format", null);

        if (match != null && isValidText(text, match) == false) {
            String message = valueForProperty("message-when-invalid", null);
            alertMessage(message);
            return false;
        }

        return true;
    }

    @Override public void clear() {
        // Placeholder views update through onTextChanged; related objects are updated here.
        mTextField.setText("");
        updateRelatedObjects();
    }

    /**
     * Called from another field's onEditorAction so that focus moves into this field.
     */
    @Override public void relayAction() {
        becomeFirstResponder();
    }

    @Override public boolean resignFirstResponder() {
        return mTextField.resignFirstResponder();
    }

    /**
     * Clears the three capitalization flags and ORs in the new value, so changing capitalization
     * keeps the keyboard class. While secure, only the stored value changes, and setSecure(false)
     * uses it later.
     */
    public void setAutoCapitalizationType(int autoCapitalizationType) {
        int keyboardType = mTextField.getInputType();

        if (mSecure == false) {
            keyboardType &= ~INPUT_TYPE_MASK_TEXT_CAP;
            keyboardType |= autoCapitalizationType;
        }

        mTextField.setInputType(keyboardType);
        mAutoCapitalizationType = autoCapitalizationType;
    }

    public void setDisabledTextColor(int disabledTextColor) {
        mDisabledTextColor = disabledTextColor;
        mTextField.setDisabledTextColor(disabledTextColor);
    }

    public void setEditable(boolean editable) {
        mTextField.setEnabled(editable);
    }

    public void setFont(PapyrusFont font) {
        mTextField.setFont(font);
    }

    /**
     * The AND with the capitalization mask keeps only the current capitalization flags, then the
     * new keyboard type is ORed in. While secure, the input type stays as the password type and
     * only the stored value changes.
     */
    public void setKeyboardType(int keyboardType) {
        int keyboardFlags = mTextField.getInputType();

        if (mSecure == false) {
            keyboardFlags &= INPUT_TYPE_MASK_TEXT_CAP;
            keyboardFlags |= keyboardType;
        }

        mTextField.setInputType(keyboardFlags);
        mKeyboardType = keyboardType;
    }

    public void setPlaceholder(String placeholder) {
        mTextField.setHint(placeholder);
    }

    public void setPlaceholderColor(int placeholderColor) {
        mPlaceholderColor = placeholderColor;
        mTextField.setHintTextColor(placeholderColor);
    }

    public void setReturnKeyType(int returnKeyType) {
        mTextField.setReturnKeyType(returnKeyType);
        mReturnKeyType = returnKeyType;
    }

    public void setSecure(boolean secure) {
        // Secure mode replaces the whole input type with text plus password variation, dropping
        // the keyboard and capitalization bits. Leaving secure mode rebuilds the input type from
        // the stored mKeyboardType and mAutoCapitalizationType.
        int flags = !secure ? mKeyboardType | mAutoCapitalizationType : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        mTextField.setInputType(flags);
        mSecure = secure;
    }

    public void setText(String text) {
        mTextField.setText(text);
        // Moves the cursor to the end of the new text.
        mTextField.setSelection(mTextField.length());
    }

    public void setTextAlignment(BKView.BKTextAlignment textAlignment) {
        mTextField.setTextAlignment(textAlignment);
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
        mTextField.setTextColor(textColor);
    }

    @Override public void release() {
        super.release();
    }

    /**
     * Maps "none" to no capitalization flag and "all" to capitalized characters; any other value
     * capitalizes words.
     */
    private int autoCapitalizationTypeForProperty(String key) {
        String value = valueForProperty(key);

        if (value.equals("none"))
            return 0;
        else if (value.equals("all")) {
            return InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        } else
            return InputType.TYPE_TEXT_FLAG_CAP_WORDS;
    }

    /**
     * A missing or unrecognised value gives the plain text class. "number", "decimal" and "phone"
     * switch to the numeric or phone classes.
     */
    private int keyboardTypeForProperty(String key) {
        String value = valueForProperty(key, null);
        if (value != null && value.equals("email"))
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        else if (value != null && value.equals("url"))
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        else if (value != null && value.equals("number"))
            return InputType.TYPE_CLASS_NUMBER;
        else if (value != null && value.equals("decimal"))
            return InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER;
        else if (value != null && value.equals("phone"))
            return InputType.TYPE_CLASS_PHONE;
        else if (value != null && value.equals("alphabet"))
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        else
            return InputType.TYPE_CLASS_TEXT;
    }

    /**
     * Maps the value to an IME action; "join" and any unrecognised value give
     * IME_ACTION_UNSPECIFIED.
     */
    private int returnKeyTypeForProperty(String key) {
        String value = valueForProperty(key);

        if (value.equals("next"))
            return EditorInfo.IME_ACTION_NEXT;
        else if (value.equals("done"))
            return EditorInfo.IME_ACTION_DONE;
        else if (value.equals("join"))
            return EditorInfo.IME_ACTION_UNSPECIFIED;
        else if (value.equals("go"))
            return EditorInfo.IME_ACTION_GO;
        else if (value.equals("search"))
            return EditorInfo.IME_ACTION_SEARCH;
        else if (value.equals("send"))
            return EditorInfo.IME_ACTION_SEND;
        else
            return EditorInfo.IME_ACTION_UNSPECIFIED;
    }
}
