/*
 * A collapsible menu. When collapsed, only mActiveFrame shows and the view is as tall as it; when
 * expanded, mMenuView shows all buttons and the view takes its height. mIndexArray maps each
 * button position to a menu index with the active menu at position 0, so the expanded list always
 * puts the active entry first. Images for each index come from the data source, and a chosen index
 * goes to the delegate. mIndexArray is built only in initSubviews from whatever mButtons holds
 * then, and needs at least one button there, since setActiveMenuAtIndex writes position 0.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;

import net.jalsavo.papyrus.sbml.Rect;

public class BKPopupMenuView extends BKView {

    public interface DataSource {
        public Drawable popupMenuViewGetNormalImageForMenuAtIndex(BKPopupMenuView popupMenuView, int index);
        public Drawable popupMenuViewGetHighlightedImageForMenuAtIndex(BKPopupMenuView popupMenuView, int index);
    }

    public interface Delegate {
        public void popupMenuViewDidSelectMenuAtIndex(BKPopupMenuView popupMenuView, int index);
    }

    protected DataSource mDataSource;
    protected Delegate mDelegate;

    protected View mActiveFrame;
    protected BKButton mActiveButton;
    protected View mMenuView;
    protected BKButton[] mButtons = new BKButton[0];
    protected ArrayList<Integer> mIndexArray;
    private int mActiveIndex;
    private boolean mActiveMode;
    private int mShowGeneration;

    public BKPopupMenuView(Context context) {
        super(context);
    }

    public BKPopupMenuView(Context context, Rect aFrame) {
        super(context, aFrame);
    }

    public BKPopupMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKPopupMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    private void hideMenuViewIfNeeded() {
        if (isMenuViewVisible()) {
            hideMenuView();
        }
    }

    private void initIndexArray() {
        mIndexArray = new ArrayList<Integer>(mButtons.length);
        for (int i = 0 ; i < mButtons.length ; ++i) {
            mIndexArray.add(i);
        }
    }

    public void activateButtonPressed(View view) {
        showMenuView();
    }

    public void cancel() {
        hideMenuViewIfNeeded();
    }

    public int getActiveIndex() {
        return mActiveIndex;
    }

    public void hideMenuView() {
        float x = getOrigin().x;
        float y = getOrigin().y;
        float width = getBounds().width;
        // Collapses to the active frame's height while keeping origin and width.
        float height = BKView.getBounds(mActiveFrame).height;
        setFrame(new Rect(x, y, width, height));
        BKView.setHidden(mMenuView, true);
        BKView.setHidden(mActiveFrame, false);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Nothing in this class changes this afterwards, so menuButtonPressed always takes the
        // active-mode path.
        mActiveMode = true;
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        initIndexArray();
        setActiveMenuAtIndex(0);
        hideMenuView();
    }

    protected boolean isMenuViewVisible() {
        return !BKView.isHidden(mMenuView);
    }

    public void menuButtonPressed(View view) {
        int index = ArrayUtils.getIndexOfObject(mButtons, view);
        // With menu 2 active among four, mIndexArray is [2, 0, 1, 3], so the button at position 1
        // stands for menu 0.
        int mapedIndex = mIndexArray.get(index);
        // In active mode every press makes its menu the active one before the delegate hears of
        // it; either way the menu collapses afterwards.
        if (mActiveMode || index > 0) {
            if (mActiveMode) {
                setActiveMenuAtIndex(mapedIndex);
            }
            mDelegate.popupMenuViewDidSelectMenuAtIndex(this, mapedIndex);
        }
        hideMenuView();
    }

    public void setActiveMenuAtIndex(int anIndex) {
        mActiveIndex = anIndex;
        // The active menu comes first, the others follow in their original order
        mIndexArray.set(0, mActiveIndex);
        // For active index 2 among four, position 0 gets 2, and the cursor then fills 0 and 1,
        // skips 2 and ends with 3, giving [2, 0, 1, 3]. An index outside the range skips nothing,
        // so the list is that index followed by 0 up to size - 2.
        for (int cursorIndex = 0, orderIndex = 1 ; orderIndex < mIndexArray.size() ; ++orderIndex) {
            if (cursorIndex == mActiveIndex) {
                cursorIndex++;
            }
            mIndexArray.set(orderIndex, cursorIndex);
            cursorIndex++;
        }
        updateButtonToMenuAtIndex(mActiveButton, mActiveIndex);
    }

    public void setButtons(BKButton[] buttons) {
        // The comparator calls every pair equal, so it imposes no order of its own.
        mButtons = ArrayUtils.<BKButton>getSortedArray(buttons, new Comparator<BKButton>() {
            @Override
            public int compare(BKButton aLhs, BKButton aRhs) {
                return 0;
            }
        });
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void showMenuView() {
        // Each button position is redrawn for the menu index it now maps to, so the layout follows
        // the latest active index.
        for (int i = 0 ; i < mButtons.length ; ++i) {
            updateButtonToMenuAtIndex(mButtons[i], mIndexArray.get(i));
        }
        float x = getOrigin().x;
        float y = getOrigin().y;
        float width = getBounds().width;
        // Expands to mMenuView's height, keeping origin and width.
        float height = BKView.getBounds(mMenuView).height;
        setFrame(new Rect(x, y, width, height));
        BKView.setHidden(mMenuView, false);
        BKView.setHidden(mActiveFrame, true);
        // The delayed task only hides if the menu is still open and was not shown again since, so
        // an earlier manual hide or a later reopen makes it do nothing.
        final int generation = ++mShowGeneration;
        BaseKit.performBlockAfterDelay(3000, new Runnable() {
            public void run() {
                if (generation == mShowGeneration) {
                    hideMenuViewIfNeeded();
                }
            }
        });
    }

    protected void updateButtonToMenuAtIndex(BKButton button, int anIndex) {
        // State 0 is normal, state 1 is highlighted
        button.setImageDrawable(mDataSource.popupMenuViewGetNormalImageForMenuAtIndex(this, anIndex), 0);
        button.setBackgroundDrawable(mDataSource.popupMenuViewGetHighlightedImageForMenuAtIndex(this, anIndex), 1);
    }
}
