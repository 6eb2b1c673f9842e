package net.jalsavo.storebase;

import android.content.Context;

import net.jalsavo.papyrus.sbml.Rect;

/**
 * Cell of the "packages" showcase (PackagesObjectView.getClassForCellAtIndex), built through the
 * (Context, Rect) constructor by ShowcaseViewCell.createViewForClass.
 */
public class PackagesViewCell extends ShowcaseViewCell {
    public PackagesViewCell(Context viewContext) {
        super(viewContext);
    }

    public PackagesViewCell(Context viewContext, Rect viewFrame) {
        super(viewContext, viewFrame);
    }
}
