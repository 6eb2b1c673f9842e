/*
 * Shows a row of BKButton tabs and keeps at most one of them selected. setButtons stores the list
 * as BKArrayList.getSortedArray returns it and reapplies the current index. menuButtonPressed
 * finds the pressed view's position in that list, selects it and reports the same position to the
 * Delegate. mSelectIndex is shared state across these methods: it starts at 0, and
 * deselectMenuAtIndex parks it at Integer.MAX_VALUE - 1 so that a later setButtons selects
 * nothing.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Rect;

public class BKTabMenuView extends BKView {
    public interface Delegate {
        void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView sender, int menuIndex);
    }
    private Delegate mDelegate;
    private ArrayList<BKButton> mButtons;
    /**
     * Last index given to select or deselect; a value at or beyond the button count is kept but
     * selects no button.
     */
    private int mSelectIndex;

    public BKTabMenuView(Context context) {
        super(context);
    }

    public BKTabMenuView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKTabMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKTabMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // An empty list lets selectMenuAtIndex read a size before any buttons are set.
        mButtons = new ArrayList<BKButton>();
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public int getSelectIndex() {
        return mSelectIndex;
    }

    public ArrayList<BKButton> getButtons() {
        return mButtons;
    }

    public void setButtons(ArrayList<BKButton> buttons) {
        mButtons = BKArrayList.getSortedArray(buttons);

        // Reapplies the stored index to the new list, so with the initial index 0 the first button
        // of a non-empty list becomes selected.
        selectMenuAtIndex(mSelectIndex);
    }

    public void selectMenuAtIndex(int menuIndex) {
        mSelectIndex = menuIndex;

        // Indices not below the count, e.g. 3 with three buttons, store the index and leave every
        // button unchanged.
        if (menuIndex < mButtons.size()) {
            for (BKButton button : mButtons) {
                button.setSelected(false);
            }
            BKButton selectedButton = mButtons.get(mSelectIndex);
            if (selectedButton != null) {
                selectedButton.setSelected(true);
            }
        }
    }

    public void deselectMenuAtIndex(int menuIndex) {
        // The parked index is larger than any real count, so a later setButtons finds it out of
        // range and selects nothing; only the button at menuIndex is cleared here.
        mSelectIndex = Integer.MAX_VALUE - 1;

        if (menuIndex < mButtons.size()) {
            BKButton deselectedButton = mButtons.get(menuIndex);
            if (deselectedButton != null) {
                deselectedButton.setSelected(false);
            }
        }
    }

    public void menuButtonPressed(View sender) {
        // The pressed view's position in mButtons is both the selection index and the value the
        // delegate receives.
        int touchedButtonIndex = mButtons.indexOf(sender);

        selectMenuAtIndex(touchedButtonIndex);

        mDelegate.tabMenuViewDidSelectMenuAtIndex(this, touchedButtonIndex);
    }
}
