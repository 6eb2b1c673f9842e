/*
 * Object view that draws nothing but an optional background colour: it reports a zero size for
 * layout and, once its object is set, fills with its "color" property unless that resolves to 0.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusBlankView extends PapyrusObjectView {

    public PapyrusBlankView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Returns 0 by 0 whatever the helper and bounds are.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        return new Size(0, 0);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        int backColor = this.colorForProperty("color", 0);
        if (backColor != 0) this.setBackgroundColor(backColor);
    }
}
