/*
 * Describes a prompt built from action params. The title and message are read from the params on
 * demand. The buttons are built from them once, at construction. When a cancel button is present,
 * which is the default, index 0 is reserved for it and the built buttons start at index 1.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

public class PapyrusActionPrompt {
    private PapyrusActionParams mParams;
    private PapyrusActionDispatcher mDispatcher;
    protected ArrayList<PapyrusPromptButton> mButtons;

    public PapyrusActionPrompt(PapyrusActionParams params, PapyrusActionDispatcher dispatcher) {
        mParams = params;
        mDispatcher = dispatcher;
        mButtons = PapyrusPromptButton.getButtonsWithParams(params);
    }

    public PapyrusPromptButton getButtonAtIndex(int index) {
        // With a cancel button, index 0 becomes -1 and returns null, while index 1 returns the
        // first built button. Without a cancel button, index 0 returns the first built button.
        if (hasCancelButton())
            index--;

        if (index >= 0 && index < mButtons.size()) {
            return mButtons.get(index);
        } else {
            return null;
        }
    }

    /**
     * The cancel button is never among these labels; they follow the order of the built buttons.
     */
    public ArrayList<String> getButtonLabels() {
        ArrayList<String> array = new ArrayList<String>();

        for (PapyrusPromptButton b : mButtons) {
            array.add(b.getLabel());
        }

        return array;
    }

    public PapyrusActionDispatcher getDispatcher() {
        return mDispatcher;
    }

    public String getMessage() {
        return mParams.valueForProperty("message");
    }

    public String getTitle() {
        return mParams.valueForProperty("title");
    }

    public boolean hasCancelButton() {
        return mParams.boolValueForProperty("has-cancel-button", true);
    }
}
