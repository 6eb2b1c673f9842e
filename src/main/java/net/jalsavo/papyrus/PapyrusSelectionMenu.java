/*
 * Presents a menu for a text selection as three tab menus. The selection menu has five text tools.
 * The highlight menu swaps the first tool for delete and adds a color button. The color menu holds
 * a close button and six swatches. Views come either from an inflated layout, looked up by tag in
 * onInflateView, or from placeholders built in onCreateView, and initSubviews, applyTheme and the
 * tab callback read buttons and labels by position. Tab selections reach
 * tabMenuViewDidSelectMenuAtIndex and become Delegate calls, while the color menu is shown or
 * hidden by sliding its frame sideways and each layout pass snaps it back to wantsColorMenu.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTabMenuView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Acts as delegate of its own three tab menus, so every tab selection comes back here before
 * anything reaches the outside Delegate.
 */
public class PapyrusSelectionMenu extends BKView implements BKTabMenuView.Delegate {

    /**
     * Text tools at positions 0..4 are highlight, memo, dictionary, search and copy; the tab
     * callback maps those positions to delegate methods.
     */
    protected BKTabMenuView mSelectionMenu;
    /**
     * Shown instead of mSelectionMenu when setHighlightMode(true) is called; position 0 is delete
     * and, when inflated, position 5 is the color button.
     */
    protected BKTabMenuView mHighlightMenu;
    /**
     * Position 0 is the close button and positions 1..6 are swatches, so the swatch at position p
     * stands for color p - 1 of PapyrusHighlight.getAvailableColors().
     */
    protected BKTabMenuView mColorMenu;
    /**
     * Found on this view by tag in onInflateView; applyTheme gives it the next image and gives
     * mCloseColorButton the back image.
     */
    protected BKButton mColorButton;
    protected BKButton mCloseColorButton;

    /**
     * Receives every menu action and is never null-checked, so it must be set before any button
     * can be pressed.
     */
    protected Delegate mDelegate;
    /**
     * Last theme name given to setTheme; applyTheme works from its argument, not from this field.
     */
    protected String mTheme;
    /**
     * Ten labels in fixed order: 0..4 belong to the selection menu and 5..9 to the highlight menu,
     * and initSubviews sets their text by these positions.
     */
    protected ArrayList<BKLabel> mMenuLabels;

    private boolean mColorIndex;
    /**
     * Wanted color menu state, applied without animation in initSubviews and on every layout pass.
     */
    private boolean mWantsColorMenu;
    /**
     * Tracks which text menu is showing; it changes only through setHighlightMode.
     */
    private boolean mHighlightMode;

    public PapyrusSelectionMenu(Context context) {
        super(context);
    }

    public PapyrusSelectionMenu(Context context, Rect bounds) {
        super(context, bounds);
    }

    public PapyrusSelectionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusSelectionMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Built from code rather than inflated. Placeholder menus, five buttons for each text menu,
        // seven for the color menu and ten labels keep the fields non-null for the methods that
        // read them by position.
        if (attrs == null) {
            // The placeholder highlight menu gets five buttons, while the inflated one has six
            // with the color button at position 5.
            mSelectionMenu = new BKTabMenuView(getContext());
            mHighlightMenu = new BKTabMenuView(getContext());
            mColorMenu = new BKTabMenuView(getContext());
            mColorButton = new BKButton(getContext());
            mCloseColorButton = new BKButton(getContext());

            mSelectionMenu.setButtons(BKArrayList.getArrayWithObjects(new BKButton(getContext()), new BKButton(getContext()),
                    new BKButton(getContext()), new BKButton(getContext()), new BKButton(getContext())));
            mHighlightMenu.setButtons(BKArrayList.getArrayWithObjects(new BKButton(getContext()), new BKButton(getContext()),
                    new BKButton(getContext()), new BKButton(getContext()), new BKButton(getContext())));
            mColorMenu.setButtons(BKArrayList.getArrayWithObjects(new BKButton(getContext()), new BKButton(getContext()),
                    new BKButton(getContext()), new BKButton(getContext()), new BKButton(getContext()),
                    new BKButton(getContext()), new BKButton(getContext())));
            mMenuLabels = BKArrayList.getArrayWithObjects(new BKLabel(getContext()), new BKLabel(getContext()), new BKLabel(getContext()),
                    new BKLabel(getContext()), new BKLabel(getContext()), new BKLabel(getContext()), new BKLabel(getContext()),
                    new BKLabel(getContext()), new BKLabel(getContext()), new BKLabel(getContext()));
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Each tag must exist in the layout chosen by loadFromXml, and the cast assumes the view
        // found is of the requested class.
        mSelectionMenu = (BKTabMenuView) findViewWithTag("selectionMenu", BKTabMenuView.class);
        mHighlightMenu = (BKTabMenuView) findViewWithTag("highlightMenu", BKTabMenuView.class);
        mColorMenu = (BKTabMenuView) findViewWithTag("colorMenu", BKTabMenuView.class);
        mColorButton = (BKButton) findViewWithTag("colorButton", BKButton.class);
        mCloseColorButton = (BKButton) findViewWithTag("closeColorButton", BKButton.class);

        // 선택메뉴의 버튼들을 가져온다.

        ArrayList<BKButton> selectionMenuButtons = new ArrayList<BKButton>();

        // The add order sets each button's position in setButtons, and
        // tabMenuViewDidSelectMenuAtIndex dispatches on that position, so reordering these lines
        // changes which delegate method a button triggers.
        selectionMenuButtons.add((BKButton) mSelectionMenu.findViewWithTag("highlightButton", BKButton.class));
        selectionMenuButtons.get(0).addTargetWithAction(mSelectionMenu, "menuButtonPressed");

        selectionMenuButtons.add((BKButton)mSelectionMenu.findViewWithTag("memoButton", BKButton.class));
        selectionMenuButtons.get(1).addTargetWithAction(mSelectionMenu, "menuButtonPressed");

        selectionMenuButtons.add((BKButton)mSelectionMenu.findViewWithTag("dictionaryButton", BKButton.class));
        selectionMenuButtons.get(2).addTargetWithAction(mSelectionMenu, "menuButtonPressed");

        selectionMenuButtons.add((BKButton)mSelectionMenu.findViewWithTag("searchButton", BKButton.class));
        selectionMenuButtons.get(3).addTargetWithAction(mSelectionMenu, "menuButtonPressed");

        selectionMenuButtons.add((BKButton)mSelectionMenu.findViewWithTag("copyButton", BKButton.class));
        selectionMenuButtons.get(4).addTargetWithAction(mSelectionMenu, "menuButtonPressed");

        // Setting this view as delegate routes every selection in the menu to
        // tabMenuViewDidSelectMenuAtIndex.
        mSelectionMenu.setButtons(selectionMenuButtons);
        mSelectionMenu.setDelegate(this);

        // 하이라이트 메뉴의 버튼들을 가져온다.

        ArrayList<BKButton> highlightMenuButtons = new ArrayList<BKButton>();

        highlightMenuButtons.add((BKButton) mHighlightMenu.findViewWithTag("deleteButton", BKButton.class));
        highlightMenuButtons.get(0).addTargetWithAction(mHighlightMenu, "menuButtonPressed");

        highlightMenuButtons.add((BKButton)mHighlightMenu.findViewWithTag("memoButton", BKButton.class));
        highlightMenuButtons.get(1).addTargetWithAction(mHighlightMenu, "menuButtonPressed");

        highlightMenuButtons.add((BKButton)mHighlightMenu.findViewWithTag("dictionaryButton", BKButton.class));
        highlightMenuButtons.get(2).addTargetWithAction(mHighlightMenu, "menuButtonPressed");

        highlightMenuButtons.add((BKButton)mHighlightMenu.findViewWithTag("searchButton", BKButton.class));
        highlightMenuButtons.get(3).addTargetWithAction(mHighlightMenu, "menuButtonPressed");

        highlightMenuButtons.add((BKButton)mHighlightMenu.findViewWithTag("copyButton", BKButton.class));
        highlightMenuButtons.get(4).addTargetWithAction(mHighlightMenu, "menuButtonPressed");

        highlightMenuButtons.add((BKButton)mHighlightMenu.findViewWithTag("colorButton", BKButton.class));
        // The color button targets this view's colorButtonPressed instead of the menu's
        // menuButtonPressed, so it slides in the color menu directly.
        highlightMenuButtons.get(5).addTargetWithAction(this, "colorButtonPressed");

        mHighlightMenu.setButtons(highlightMenuButtons);
        mHighlightMenu.setDelegate(this);

        // 색상 메뉴의 버튼들을 가져온다.

        ArrayList<BKButton> colorMenuButtons = new ArrayList<BKButton>();

        colorMenuButtons.add((BKButton) mColorMenu.findViewWithTag("closeColorButton", BKButton.class));
        // Close likewise calls closeColorButtonPressed directly, yet still takes position 0, which
        // is why swatch positions start at 1.
        colorMenuButtons.get(0).addTargetWithAction(this, "closeColorButtonPressed");

        colorMenuButtons.add((BKButton)mColorMenu.findViewWithTag("color01Button", BKButton.class));
        colorMenuButtons.get(1).addTargetWithAction(mColorMenu, "menuButtonPressed");

        colorMenuButtons.add((BKButton)mColorMenu.findViewWithTag("color02Button", BKButton.class));
        colorMenuButtons.get(2).addTargetWithAction(mColorMenu, "menuButtonPressed");

        colorMenuButtons.add((BKButton)mColorMenu.findViewWithTag("color03Button", BKButton.class));
        colorMenuButtons.get(3).addTargetWithAction(mColorMenu, "menuButtonPressed");

        colorMenuButtons.add((BKButton)mColorMenu.findViewWithTag("color04Button", BKButton.class));
        colorMenuButtons.get(4).addTargetWithAction(mColorMenu, "menuButtonPressed");

        colorMenuButtons.add((BKButton)mColorMenu.findViewWithTag("color05Button", BKButton.class));
        colorMenuButtons.get(5).addTargetWithAction(mColorMenu, "menuButtonPressed");

        colorMenuButtons.add((BKButton)mColorMenu.findViewWithTag("color06Button", BKButton.class));
        colorMenuButtons.get(6).addTargetWithAction(mColorMenu, "menuButtonPressed");

        mColorMenu.setButtons(colorMenuButtons);
        mColorMenu.setDelegate(this);

        // 라벨을 가져온다.

        mMenuLabels = new ArrayList<BKLabel>();
        // These lookups must stay in the order initSubviews reads: selection labels first, then
        // highlight labels.
        mMenuLabels.add((BKLabel) mSelectionMenu.findViewWithTag("highlightLabel", BKLabel.class));
        mMenuLabels.add((BKLabel) mSelectionMenu.findViewWithTag("memoLabel", BKLabel.class));
        mMenuLabels.add((BKLabel) mSelectionMenu.findViewWithTag("dictionaryLabel", BKLabel.class));
        mMenuLabels.add((BKLabel) mSelectionMenu.findViewWithTag("searchLabel", BKLabel.class));
        mMenuLabels.add((BKLabel) mSelectionMenu.findViewWithTag("copyLabel", BKLabel.class));
        mMenuLabels.add((BKLabel) mHighlightMenu.findViewWithTag("deleteLabel", BKLabel.class));
        mMenuLabels.add((BKLabel) mHighlightMenu.findViewWithTag("memoLabel", BKLabel.class));
        mMenuLabels.add((BKLabel) mHighlightMenu.findViewWithTag("dictionaryLabel", BKLabel.class));
        mMenuLabels.add((BKLabel) mHighlightMenu.findViewWithTag("searchLabel", BKLabel.class));
        mMenuLabels.add((BKLabel) mHighlightMenu.findViewWithTag("copyLabel", BKLabel.class));
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // Each label takes a localized string with a Korean fallback and the MenuLabel font of the
        // SelectionMenu group, passing its current font as the default.
        BKLabel highlightLabel = mMenuLabels.get(0);
        highlightLabel.setText(BKResources.getLocalizedString(R.string.menu_highlight_underline, "밑줄"));
        highlightLabel.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", highlightLabel.getFont()));

        BKLabel memoLabel = mMenuLabels.get(1);
        memoLabel.setText(BKResources.getLocalizedString(R.string.menu_highlight_memo, "메모"));
        memoLabel.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", memoLabel.getFont()));

        BKLabel dictionaryLabel = mMenuLabels.get(2);
        dictionaryLabel.setText(BKResources.getLocalizedString(R.string.menu_highlight_define, "사전"));
        dictionaryLabel.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", dictionaryLabel.getFont()));

        BKLabel searchLabel = mMenuLabels.get(3);
        searchLabel.setText(BKResources.getLocalizedString(R.string.menu_highlight_search, "검색"));
        searchLabel.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", searchLabel.getFont()));

        BKLabel copyLabel = mMenuLabels.get(4);
        copyLabel.setText(BKResources.getLocalizedString(R.string.menu_highlight_copy, "복사"));
        copyLabel.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", copyLabel.getFont()));

        // Position 5 is the highlight menu's delete label; positions 6..9 reuse the selection
        // menu's memo, dictionary, search and copy strings.
        BKLabel deleteLabel = mMenuLabels.get(5);
        deleteLabel.setText(BKResources.getLocalizedString(R.string.menu_highlight_delete, "제거"));
        deleteLabel.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", deleteLabel.getFont()));

        BKLabel hModifyLabel = mMenuLabels.get(6);
        hModifyLabel.setText(BKResources.getLocalizedString(R.string.menu_highlight_memo, "메모"));
        hModifyLabel.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", hModifyLabel.getFont()));

        BKLabel hDictionaryLabel = mMenuLabels.get(7);
        hDictionaryLabel.setText(BKResources.getLocalizedString(R.string.menu_highlight_define, "사전"));
        hDictionaryLabel.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", hDictionaryLabel.getFont()));

        BKLabel hSearchLabel = mMenuLabels.get(8);
        hSearchLabel.setText(BKResources.getLocalizedString(R.string.menu_highlight_search, "검색"));
        hSearchLabel.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", hSearchLabel.getFont()));

        BKLabel hCopyLabel = mMenuLabels.get(9);
        hCopyLabel.setText(BKResources.getLocalizedString(R.string.menu_highlight_copy, "복사"));
        hCopyLabel.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", hCopyLabel.getFont()));

        // Swatch positions 1..6 get colors 0..5, and each of states 0 and 4 gets its own drawable
        // from a separate call rather than one shared instance.
        BKButton color01Button = mColorMenu.getButtons().get(1);
        color01Button.setBackgroundDrawable(getIconImageForColorAtIndex(0, false), 0);
        color01Button.setBackgroundDrawable(getIconImageForColorAtIndex(0, true), 4);

        BKButton color02Button = mColorMenu.getButtons().get(2);
        color02Button.setBackgroundDrawable(getIconImageForColorAtIndex(1, false), 0);
        color02Button.setBackgroundDrawable(getIconImageForColorAtIndex(1, true), 4);

        BKButton color03Button = mColorMenu.getButtons().get(3);
        color03Button.setBackgroundDrawable(getIconImageForColorAtIndex(2, false), 0);
        color03Button.setBackgroundDrawable(getIconImageForColorAtIndex(2, true), 4);

        BKButton color04Button = mColorMenu.getButtons().get(4);
        color04Button.setBackgroundDrawable(getIconImageForColorAtIndex(3, false), 0);
        color04Button.setBackgroundDrawable(getIconImageForColorAtIndex(3, true), 4);

        BKButton color05Button = mColorMenu.getButtons().get(5);
        color05Button.setBackgroundDrawable(getIconImageForColorAtIndex(4, false), 0);
        color05Button.setBackgroundDrawable(getIconImageForColorAtIndex(4, true), 4);

        BKButton color06Button = mColorMenu.getButtons().get(6);
        color06Button.setBackgroundDrawable(getIconImageForColorAtIndex(5, false), 0);
        color06Button.setBackgroundDrawable(getIconImageForColorAtIndex(5, true), 4);

        // Starts on the selection menu whatever mHighlightMode holds; call setHighlightMode
        // afterwards to show the highlight menu.
        mSelectionMenu.setHidden(false);
        mHighlightMenu.setHidden(true);

        // Snaps the color menu to the wanted state without animating it during setup.
        setColorMenuVisible(mWantsColorMenu, false);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // Reapplies mWantsColorMenu after every layout, so a slide made by the color or close
        // buttons lasts only while it agrees with that flag.
        setColorMenuVisible(mWantsColorMenu, false);
    }

    // Private

    private Drawable getIconImageForColorAtIndex(int aIndex, boolean selected) {
        // Builds a fresh rounded swatch: 25 dp corner radius, fill from the color at aIndex and a
        // 2 dp grey border. aIndex must be below the length of the color array or the read throws.
        int[] availableColors = PapyrusHighlight.getAvailableColors();

        GradientDrawable background = new GradientDrawable();

        background.setCornerRadius(DisplayUtils.DP2PX(25.0F));
        background.setColor(availableColors[aIndex]);
        background.setStroke((int) DisplayUtils.DP2PX(2.0F), Color.argb(255, 115, 115, 115));

        return background;
    }

    private boolean isColorMenuVisible() {
        // Counts the menu as shown while its left edge lies inside this view; with this view 320
        // wide, origin 0 means shown and origin 320 means hidden.
        return BKView.getOrigin(mColorMenu).x < getBounds().width;
    }

    public static PapyrusSelectionMenu loadFromXml() {
        // Picks the tablet or phone layout; the cast assumes the layout's root view is this class.
        if (BaseKit.isTablet()) {
            return (PapyrusSelectionMenu) BaseKit.loadFromXml("selectionmenu_tablet");
        } else {
            return (PapyrusSelectionMenu) BaseKit.loadFromXml("selectionmenu_phone");
        }
    }

    private void setColorMenuVisible(boolean visible, boolean animated) {
        // Returns early when the menu is already in the requested state, so the repeated calls
        // from layoutSubviews neither move the frame nor start an animation.
        if (isColorMenuVisible() == visible) {
            return;
        }

        // Shown puts the left edge at 0; hidden pushes it right by the menu's own width, so a 320
        // wide menu moves to x = 320. Y, width and height are kept.
        final float originX = (visible) ? 0 : BKView.getBounds(mColorMenu).width;
        final float originY = BKView.getOrigin(mColorMenu).y;
        final float width = BKView.getBounds(mColorMenu).width;
        final float height = BKView.getBounds(mColorMenu).height;

        if( animated ) {
            // The frame change runs inside BKAnimator with a duration of 100; the values are final
            // locals so the Runnable can capture them.
            BKAnimator.animateWithDuration(100L, new Runnable () {

                @Override
                public void run () {
                    BKView.setFrame(mColorMenu, new Rect(originX, originY, width, height));
                }
            });
        } else {
            BKView.setFrame(mColorMenu, new Rect(originX, originY, width, height));
        }
    }

    public void closeColorButtonPressed(View sender) {
        // Slides the menu out before telling the delegate; mWantsColorMenu is left unchanged.
        setColorMenuVisible(false, true);
        mDelegate.selectionMenuDidLeaveColorMode(this);
    }

    public void colorButtonPressed(View sender) {
        // This does not set mWantsColorMenu, so the next layoutSubviews slides the menu back out
        // unless setWantsColorMenu(true) has been called.
        setColorMenuVisible(true, true);
        mDelegate.selectionMenuDidEnterColorMode(this);
    }

    public int getColorIndex() {
        // Returns the menu's raw position, where 0 is the close button. The delegate callback
        // subtracts one, so the third swatch reads 3 here but arrives as 2 in
        // selectionMenuDidChangeColorAtIndex.
        return mColorMenu.getSelectIndex();
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public boolean isHighlightMode() {
        return mHighlightMode;
    }

    protected void applyTheme(String theme) {
        PapyrusThemeData sharedData = PapyrusThemeData.getSharedData();

        // Every menu background uses theme menu color 0 and every label uses theme label color 2.
        mSelectionMenu.setBackgroundColor(sharedData.getMenuColorForTheme(0, theme));
        mHighlightMenu.setBackgroundColor(sharedData.getMenuColorForTheme(0, theme));
        mColorMenu.setBackgroundColor(sharedData.getMenuColorForTheme(0, theme));

        for (BKLabel label : mMenuLabels) {
            label.setTextColor(sharedData.getLabelColorForTheme(2, theme));
        }

        // Icons are BookView images for the theme and go to state 0 of each button, chosen by
        // position.
        Drawable btnHighlightIcon = sharedData.getImageNamed("bookview_selection_btn_highlight.png", theme, "BookView");
        mSelectionMenu.getButtons().get(0).setImageDrawable(btnHighlightIcon, 0);

        Drawable btnMemoIcon = sharedData.getImageNamed("bookview_selection_btn_memo.png", theme, "BookView");
        mSelectionMenu.getButtons().get(1).setImageDrawable(btnMemoIcon, 0);

        Drawable btnDictionaryIcon = sharedData.getImageNamed("bookview_selection_btn_dictionary.png", theme, "BookView");
        mSelectionMenu.getButtons().get(2).setImageDrawable(btnDictionaryIcon, 0);

        Drawable btnSearchIcon = sharedData.getImageNamed("bookview_selection_btn_search.png", theme, "BookView");
        mSelectionMenu.getButtons().get(3).setImageDrawable(btnSearchIcon, 0);

        Drawable btnCopyIcon = sharedData.getImageNamed("bookview_selection_btn_copy.png", theme, "BookView");
        mSelectionMenu.getButtons().get(4).setImageDrawable(btnCopyIcon, 0);

        Drawable btnHighlight05Icon = sharedData.getImageNamed("bookview_selection_btn_delete.png", theme, "BookView");
        // The highlight menu uses the delete icon at 0 and the same icons as the selection menu at
        // 1..4; its color button at position 5 gets no icon here.
        mHighlightMenu.getButtons().get(0).setImageDrawable(btnHighlight05Icon, 0);

        Drawable btnHighlight06Icon = sharedData.getImageNamed("bookview_selection_btn_memo.png", theme, "BookView");
        mHighlightMenu.getButtons().get(1).setImageDrawable(btnHighlight06Icon, 0);

        Drawable btnHighlight07Icon = sharedData.getImageNamed("bookview_selection_btn_dictionary.png", theme, "BookView");
        mHighlightMenu.getButtons().get(2).setImageDrawable(btnHighlight07Icon, 0);

        Drawable btnHighlight08Icon = sharedData.getImageNamed("bookview_selection_btn_search.png", theme, "BookView");
        mHighlightMenu.getButtons().get(3).setImageDrawable(btnHighlight08Icon, 0);

        Drawable btnHighlight09Icon = sharedData.getImageNamed("bookview_selection_btn_copy.png", theme, "BookView");
        mHighlightMenu.getButtons().get(4).setImageDrawable(btnHighlight09Icon, 0);

        Drawable btnNext = sharedData.getImageNamed("bookview_btn_next.png", theme, "BookView");
        // These two fields come from the view level, not from any tab menu's button list.
        mColorButton.setImageDrawable(btnNext, 0);

        Drawable btnBack = sharedData.getImageNamed("bookview_btn_back.png", theme, "BookView");
        mCloseColorButton.setImageDrawable(btnBack, 0);
    }

    public void setColorIndex(int aColorIndex) {
        // Takes a raw menu position, so swatch color c is selected with c + 1; position 0 is the
        // close button.
        mColorMenu.selectMenuAtIndex(aColorIndex);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setHighlightMode(boolean highlightMode) {
        // Flag and visibility change together, and exactly one of the two text menus is left
        // unhidden.
        mHighlightMode = highlightMode;

        if (mHighlightMode) {
            mSelectionMenu.setHidden(true);
            mHighlightMenu.setHidden(false);
        } else {
            mSelectionMenu.setHidden(false);
            mHighlightMenu.setHidden(true);
        }
    }

    public void setTheme(String aTheme) {
        // Stores the name and applies it at once, so a new theme takes effect without waiting for
        // layout.
        mTheme = aTheme;
        applyTheme(mTheme);
    }

    public void setWantsColorMenu(boolean aWantsColorMenu) {
        // Only stores the flag; the menu moves on the next initSubviews or layoutSubviews pass,
        // without animation.
        mWantsColorMenu = aWantsColorMenu;
    }

    @Override
    public void tabMenuViewDidSelectMenuAtIndex(final BKTabMenuView view, int index) {
        // Both text menus share positions 1..4, so the same delegate methods serve both. Only
        // position 0 differs: highlight in the selection menu, delete in the highlight menu.
        if (view == mSelectionMenu || view == mHighlightMenu) {
            // The sender comes from the reporting menu's own button list, so index must be within
            // that list.
            BKButton sender = view.getButtons().get(index);

            if (index == 0) {
                if (view == mSelectionMenu) {
                    mDelegate.selectionMenuDidPressHighlightButton(this, sender);
                } else if (view == mHighlightMenu) {
                    mDelegate.selectionMenuDidPressDeleteButton(this, sender);
                }
            } else if (index == 1) {
                mDelegate.selectionMenuDidPressMemoButton(this, sender);
            } else if (index == 2) {
                mDelegate.selectionMenuDidPressDictionaryButton(this, sender);
            } else if (index == 3) {
                mDelegate.selectionMenuDidPressSearchButton(this, sender);
            } else if (index == 4) {
                mDelegate.selectionMenuDidPressCopyButton(this, sender);
            } else if (index == 5) {
                // Position 5 maps to the share callback. In the inflated highlight menu that
                // position holds the color button, which is also wired to colorButtonPressed.
                mDelegate.selectionMenuDidPressShareButton(this, sender);
            }
        } else if (view == mColorMenu && index > 0) {
            // Position 0 of the color menu is the close button and is ignored. Other positions
            // report index - 1, so color03Button at position 3 reports color 2.
            mDelegate.selectionMenuDidChangeColorAtIndex(this, index - 1);
        }
    }

    public boolean wantsColorMenu() {
        return mWantsColorMenu;
    }

    // Protocol

    public interface Delegate {
        /**
         * Every callback passes this menu first, and the button callbacks also pass the button
         * that was tapped.
         */
        public abstract void selectionMenuDidPressHighlightButton(PapyrusSelectionMenu selectionMenu, BKButton button);
        public abstract void selectionMenuDidPressMemoButton(PapyrusSelectionMenu selectionMenu, BKButton button);
        public abstract void selectionMenuDidPressDictionaryButton(PapyrusSelectionMenu selectionMenu, BKButton button);
        public abstract void selectionMenuDidPressSearchButton(PapyrusSelectionMenu selectionMenu, BKButton button);
        public abstract void selectionMenuDidPressCopyButton(PapyrusSelectionMenu selectionMenu, BKButton button);
        public abstract void selectionMenuDidPressShareButton(PapyrusSelectionMenu selectionMenu, BKButton button);
        public abstract void selectionMenuDidPressDeleteButton(PapyrusSelectionMenu selectionMenu, BKButton button);
        /**
         * Sent by colorButtonPressed right after the slide-in starts;
         * selectionMenuDidLeaveColorMode is sent the same way by closeColorButtonPressed.
         */
        public abstract void selectionMenuDidEnterColorMode(PapyrusSelectionMenu selectionMenu);
        public abstract void selectionMenuDidLeaveColorMode(PapyrusSelectionMenu selectionMenu);
        /**
         * colorIndex counts from zero in PapyrusHighlight.getAvailableColors(), matching the index
         * used to draw that swatch.
         */
        public abstract void selectionMenuDidChangeColorAtIndex(PapyrusSelectionMenu selectionMenu, int colorIndex);
    }

}
