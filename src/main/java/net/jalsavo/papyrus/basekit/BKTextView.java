/*
 * Static helpers that apply a PapyrusFont's typeface and size (truncated, in dp) to any TextView.
 * getFont always returns null.
 */
package net.jalsavo.papyrus.basekit;

import android.util.TypedValue;
import android.widget.TextView;

import net.jalsavo.papyrus.PapyrusFont;

public class BKTextView {

    public static PapyrusFont getFont(TextView label) {
        return null;
    }

    public static void setFont(TextView label, PapyrusFont font) {
        if(font != null) {
            label.setTypeface(font.getTypeface());
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)font.size());
        }
    }
}
