/*
 * Object view built through its superclass constructor that adds a no-argument capture method.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusCameraView extends PapyrusObjectView {
    public PapyrusCameraView(Context context, Rect bounds) {
        super(context, bounds);
    }

    public void capture() {
    }
}
