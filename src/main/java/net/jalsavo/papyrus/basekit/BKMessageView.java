/*
 * Shows a text message through a BKLabel that is assigned from outside with setMessageLabel, and
 * reads and writes that label's text.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Rect;

public class BKMessageView extends BKView {

    protected BKLabel mMessageLabel;

    public BKMessageView(Context context) {
        super(context);
    }

    public BKMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKMessageView(Context context, Rect frameRect) {
        super(context, frameRect);
    }

    public String getMessage() {
        // Needs a label assigned first; the label's text is converted to a String.
        return mMessageLabel.getText().toString();
    }

    public BKLabel getMessageLabel() {
        return mMessageLabel;
    }

    public void setMessage(String message) {
        mMessageLabel.setText(message);
    }

    public void setMessageLabel(BKLabel messageLabel) {
        mMessageLabel = messageLabel;
    }

}
