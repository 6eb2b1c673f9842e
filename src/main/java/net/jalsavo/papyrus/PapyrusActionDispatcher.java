/*
 * Pairs a rectangle with a view as plain mutable state with no checks; both fields start out null.
 */
package net.jalsavo.papyrus;

import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusActionDispatcher {
    private Rect mRect;
    private View mView;

    public Rect getRect() {
        return mRect;
    }

    public View getView() {
        return mView;
    }

    public void setRect(Rect rect) {
        mRect = rect;
    }

    public void setView(View view) {
        mView = view;
    }
}
