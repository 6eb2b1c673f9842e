package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.sbml.Rect;

/**
 * View of a page object of type "node": a plain object view that takes the object's frame and
 * the common object properties, with no content of its own.
 */
public class PapyrusNodeView extends PapyrusObjectView {

    public PapyrusNodeView(Context context, Rect frame) {
        super(context, frame);
    }
}
