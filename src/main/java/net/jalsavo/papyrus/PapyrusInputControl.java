/*
 * Base view for answer controls. It keeps an optional action target with a method name that is
 * invoked reflectively, a value that overrides the document's, and enabled and paired flags that
 * can hide the view and fire paired or failed actions and scripts. One static slot holds the
 * control that currently has focus, and invokeAction clears it before calling the action.
 * performAction dispatches to clear, toggleState and setAnswerVisible, which subclasses override.
 * handleInput forwards user input to the delegate's PapyrusInputHandler.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusInputControl extends PapyrusObjectView {
    protected Object mActionTarget;
    protected String mAction;
    protected String mValue;
    
    /**
     * Shared across all instances, so only one control is recorded at a time.
     */
    private static PapyrusInputControl sResponderControl;
    
    private boolean mEnabled = true;
    private boolean mPaired;

    public PapyrusInputControl(Context context, Rect frameRect) {
		super(context, frameRect);
	}
    
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frameRect) {
		return new Size(0, 0);
	}
    
    /**
     * Clears the slot even when no control was recorded.
     */
    public static void resignResponderControl() {
        if (sResponderControl != null) {
            sResponderControl.resignFirstResponder();
        }
        sResponderControl = null;
    }
    
    public static void setResponderControl(PapyrusInputControl control) {
        sResponderControl = control;
    }
    
    /**
     * The action must name a public method that takes one PapyrusInputControl, because getMethod
     * finds only public members.
     */
    public void addTargetWithAction(Object target, String action) {
        mActionTarget = target;
        mAction = action;
    }
    
    public void clear() {
        // Override
    }
    
	protected void didActivate() {
		super.didActivate();
		updateStatus();
	}
    
    /**
     * Passes this control as both the view and the control argument.
     */
    public void didChangeState() {
        if (getDelegate() != null) {
            getDelegate().objectViewDidChangeStateForControl(this, this, getObject());
        }
    }
    
	/**
	 * Returns an empty list instead of null, so callers can iterate directly.
	 */
	public ArrayList<String> getRelatedObjects() {
		ArrayList<String> objects = valuesForProperty("related-objects");
		if (objects != null) {
			return objects;
		} else {
			return new ArrayList<String>();
		}
    }

	public ArrayList<String> getRelatedSections() {
		ArrayList<String> sections = valuesForProperty("related-sections");
		if (sections != null) {
			return sections;
		} else {
			return new ArrayList<String>();
		}
	}
    
	/**
	 * A value set through the "value" property wins; a null or empty value falls back to the
	 * document's value.
	 */
	public String getValue() {
		if (mValue != null && mValue.length() > 0) {
			return mValue;
		} else {
			return super.getValue();
		}
    }

	/**
	 * The delegate must be set here, because it is dereferenced without a check.
	 */
	public void handleInput() {
        PapyrusInputHandler inputHandler = getDelegate().getInputHandlerForObjectView(this);
        if (inputHandler != null) {
            inputHandler.handleInputForControl(this);
        }
    }
    
    /**
     * Focus is resigned first. Any reflection failure, such as a missing method or an exception
     * thrown by the target, is printed and not rethrown.
     */
    public void invokeAction() {
        resignResponderControl();
        if (mActionTarget != null && mAction != null) {
            try {
                Method method = mActionTarget.getClass().getMethod(mAction, PapyrusInputControl.class);
                method.invoke(mActionTarget, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public boolean isEnabled() {
        return mEnabled;
    }
    
	public boolean isPaired() {
		return mPaired;
    }

	/**
	 * For "answer", the answer is shown first, then message-when-right or message-when-wrong is
	 * alerted if the params provide it. Unknown commands go to the superclass.
	 */
	public void performAction(String command, PapyrusActionParams params) {
        if (command.equals("toggle")) {
            toggleState();
        } else if (command.equals("clear")) {
            clear();
        } else if (command.equals("answer")) {
            setAnswerVisible(true);
            if (!isWrongAnswer()) {
                String message = params.valueForProperty("message-when-right");
                if (message != null) {
                    alertMessage(message);
                }
            } else {
                String message = params.valueForProperty("message-when-wrong");
                if (message != null) {
                    alertMessage(message);
                }
            }
        } else if (command.equals("focus")) {
            becomeFirstResponder();
        } else if (command.equals("unfocus")) {
            resignResponderControl();
        } else {
            super.performAction(command, params);
        }
    }
    
    /**
     * For example, paired=true reads action-when-paired and params-when-paired, while false reads
     * the -when-failed keys. Nothing fires without an action.
     */
    protected void performActionWhenPaired(boolean paired) {
        String action = valueForProperty(paired ? "action-when-paired" : "action-when-failed");
        if (action != null) {
            HashMap<String, Object> actionParams = paramsForProperty(paired ? "params-when-paired" : "params-when-failed");
            PapyrusDataActionParams params = new PapyrusDataActionParams(actionParams);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }
    
    /**
     * Same selection rule as the action path, using script and form keys.
     */
    protected void performScriptWhenPaired(boolean paired) {
        String script = valueForProperty(paired ? "script-when-paired" : "script-when-failed");
        if (script != null) {
            String form = valueForProperty(paired ? "form-when-paired" : "form-when-failed");
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }
    
	public void relayAction() {
		invokeAction();
    }

	public void release() {
		super.release();
    }
    
	public void setAnswerVisible(boolean visible) {
        // Override
    }
    
	/**
	 * The hidden state changes only when hides-when-disabled is true; otherwise enabling leaves
	 * visibility alone.
	 */
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
		setUserInteractionEnabled(mEnabled);
		boolean hides = boolValueForProperty("hides-when-disabled", false);
		if (hides) {
			setHidden(!mEnabled);
		}
    }

	/**
	 * Pairing disables the control. Unhiding first means an unpaired control always becomes
	 * visible again, even if it was hidden before. The action and script fire only after the state
	 * is updated.
	 */
	public void setPaired(boolean isPaired) {
		mPaired = isPaired;
		setEnabled(!mPaired);
		setHidden(false);
		boolean hides = boolValueForProperty("hides-when-paired", false);
		if (hides) {
			setHidden(mPaired);
		}
        performActionWhenPaired(isPaired);
        performScriptWhenPaired(isPaired);
    }
    
    /**
     * Only the exact string "yes" enables the control; any other value disables it.
     */
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);
        for (String key : properties.keySet()) {
            String value = BKHashMap.getStringForKey(properties, key);
            
            if (key.equals("enabled")) {
                setEnabled(value.equals("yes"));
            } else if (key.equals("value")) {
                mValue = value;
            }
        }
    }

	public void toggleState() {
        // Override
    }

	/**
	 * Reloads this control's saved state params from the delegate's input mark, keyed by
	 * identifier. didActivate calls it so that activation restores the saved state.
	 */
	public void updateStatus() {
        PapyrusInputMark inputMark = getDelegate().objectViewGetInputMarkForObject(this, getObject());
        if (inputMark != null) {
            String identifier = getIdentifier();
            HashMap<String, Object> params = inputMark.getStateParamsForIdentifier(identifier);
            if (params != null) {
                setStateParams(params);
            }
        }
    }
    
	public boolean validate() {
		return true;
    }
}
