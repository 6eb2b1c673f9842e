/*
 * Adapts an Android TextPaint to the sbml Font type. It reports the paint's metrics and text
 * widths, and carries the point size and a bold-emulation flag given at construction.
 */
package net.jalsavo.papyrus;

import android.graphics.Typeface;
import android.text.TextPaint;

import net.jalsavo.papyrus.sbml.Font;

public class PapyrusFont extends Font {

    private final float     mSize;
    private final TextPaint mPaint;
    private final boolean   mNeedsBoldEmulation;

    public PapyrusFont(float size, TextPaint paint, boolean needsBoldEmulation) {
        mSize = size;
        mPaint = paint;
        mNeedsBoldEmulation = needsBoldEmulation;
    }

    @Override
    public float ascent() {
        // TextPaint's ascent is negative above the baseline, so this returns a positive height.
        return -mPaint.ascent();
    }

    @Override
    public float descent() {
        // TextPaint's descent is positive below the baseline, so this returns a negative value.
        return -mPaint.descent();
    }

    public TextPaint getPaint() {
        return mPaint;
    }

    public Typeface getTypeface() {
        return mPaint.getTypeface();
    }

    @Override
    public float measureText(String text) {
        return mPaint.measureText(text);
    }

    public boolean needsBoldEmulation() {
        return mNeedsBoldEmulation;
    }

    public float size() {
        return mSize;
    }

}
