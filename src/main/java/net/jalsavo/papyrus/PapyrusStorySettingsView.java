/*
 * Forwards each constructor unchanged to PapyrusBookSettingsView and adds no behavior of its own,
 * so story settings look and act like book settings.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusStorySettingsView extends PapyrusBookSettingsView {

    public PapyrusStorySettingsView(Context context) {
        super(context);
    }

    public PapyrusStorySettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusStorySettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusStorySettingsView(Context context, Rect frame) {
        super(context, frame);
    }
}
