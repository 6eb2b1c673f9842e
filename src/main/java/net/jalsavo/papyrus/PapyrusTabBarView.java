/*
 * A tab bar object view that adds no behavior and reports a zero size.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusTabBarView extends PapyrusObjectView {

    public PapyrusTabBarView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Always returns 0 by 0, whatever the helper or frame.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0, 0);
    }
}
