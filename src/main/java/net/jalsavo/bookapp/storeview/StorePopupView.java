/*
 * Binds the popup's scroll view to the inherited field after the base class inflates it. There is
 * no navigation bar to resize and nothing to detach.
 */
package net.jalsavo.bookapp.storeview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.bookapp.R_2;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.StorePopupBaseView;

public class StorePopupView extends StorePopupBaseView {
    
    public StorePopupView(Context context) {
        super(context);
    }
    
    public StorePopupView(Context context, Rect frame) {
        super(context,frame);
    }
    
    public StorePopupView(Context context, AttributeSet attributes) {
        super(context,attributes);
    }
    
    public StorePopupView(Context context, AttributeSet attributes, int defaultStyle) {
        super(context,attributes,defaultStyle);
    }
    
    @Override
    protected void onInflateView() {
        super.onInflateView();
        // This assignment comes after the base inflate step, so it overwrites whatever that step
        // left in the field.
        mSbmlView = (PapyrusSbmlScrollView)findViewById(R_2.id.sbmlView);
    }
}
