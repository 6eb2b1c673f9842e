/*
 * A transparent view that ignores touches and hands its drawing to a Renderer. onDraw passes the
 * canvas and the last rect given to setImageRect to that renderer, and both setters invalidate so
 * the next draw sees the new values.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusSbmlImageView extends BKView {

    private Renderer mRenderer;
    private Rect mImageRect;

    public interface Renderer {
        void sbmlImageViewDidRequestToDrawRect(PapyrusSbmlImageView sender, Canvas canvas, Rect rect);
    }

    public PapyrusSbmlImageView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Android skips onDraw for views flagged as not drawing, and the renderer is only reached
        // from onDraw.
        setWillNotDraw(false);
        setBackgroundColor(Color.TRANSPARENT);
        setUserInteractionEnabled(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no renderer, nothing is drawn beyond the superclass. mImageRect is passed as is, so
        // it is null until setImageRect is called.
        if (mRenderer != null) {
            mRenderer.sbmlImageViewDidRequestToDrawRect(this, canvas, mImageRect);
        }
    }

    public void setImageRect(Rect imageRect) {
        mImageRect = imageRect;
        invalidate();
    }

    public void setRenderer(PapyrusSbmlImageView.Renderer renderer) {
        mRenderer = renderer;
        invalidate();
    }

}
