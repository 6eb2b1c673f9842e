/*
 * Runs a reading-settings panel with a font-scale slider, a theme menu, a brightness slider, a
 * turn-effect menu, auto page turn and auto sync buttons, and a live preview page drawn by a
 * PapyrusSbmlView. The current values are pulled from the Delegate by reloadData and pushed into
 * the controls. Each user change updates the controls and the preview first, then reaches the
 * delegate through its didChange callbacks. Subviews are either created in code (onCreateView with
 * null attrs) or found by tag (onInflateView), then configured in initSubviews. setTheme and
 * setOrientation both reapply themed images and recompute the layout, ending with a preview
 * reload. Menu and slider positions map to the THEMES, TURN_EFFECTS and FONT_SCALES tables by
 * index, and mFontScaleIndex remembers the current font step between calls.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKMenuSlider;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSlider;
import net.jalsavo.papyrus.basekit.BKTabMenuView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * The class is its own delegate for both tab menus, both menu sliders and the preview view. Every
 * input from the child controls therefore lands in the methods below, which map it to a setting
 * and forward it to mDelegate.
 */
public class PapyrusBookSettingsView
    extends
        BKView
    implements
        BKTabMenuView.Delegate,
        BKMenuSlider.Delegate,
        PapyrusSbmlView.Delegate
    {
    /**
     * reloadData, the button handlers, the tab menu callback, the min and max button handlers and
     * touchesEnded all call mDelegate without a null check, so the delegate must be set before any
     * of them can run. Only menuSliderDidChangeValue tests it for null.
     */
    public void setDelegate(Delegate delegate) { mDelegate = delegate; }
    /**
     * applyTheme also reads mTheme, so the stored theme is reused with the new orientation.
     * Several images are fetched with a landscape flag, so they are reloaded here, and the layout
     * is recomputed from the new mOrientation.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
        }
    /**
     * Takes the same two steps as setOrientation. A theme change therefore also re-runs the full
     * layout, which ends in a preview reload.
     */
    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
        }
    /**
     * These are plain field accessors. The setters only replace the reference; they do not redo
     * the tag lookup, target wiring, delegate assignment or theming that onInflateView,
     * initSubviews and applyTheme perform.
     */
    public View getContentView() { return mContentView; }
    public View getTitleBar() { return mTitleBar; }
    public BKLabel getTitleLabel() { return mTitleLabel; }
    public BKButton getCloseButton() { return mCloseButton; }
    public PapyrusSbmlView getPreviewView() { return mPreviewView; }
    public View getBrightnessMask() { return mBrightnessMask; }
    public BKMenuSlider getFontScaleSlider() { return mFontScaleSlider; }
    public BKTabMenuView getThemeMenu() { return mThemeMenu; }
    public BKMenuSlider getBrightnessSlider() { return mBrightnessSlider; }
    public BKTabMenuView getTurnEffectMenu() { return mTurnEffectMenu; }
    public BKButton getAutoPageTurnButton() { return mAutoPageTurnButton; }
    public void setContentView(View contentView) { mContentView = contentView; }
    public void setTitleBar(View titleBar) { mTitleBar = titleBar; }
    public void setTitleLabel(BKLabel titleLabel) { mTitleLabel = titleLabel; }
    public void setCloseButton(BKButton closeButton) { mCloseButton = closeButton; }
    public void setPreviewView(PapyrusSbmlView previewView) { mPreviewView = previewView; }
    public void setBrightnessMask(View brightnessMask) { mBrightnessMask = brightnessMask; }
    public void setFontScaleSlider(BKMenuSlider fontScaleSlider) { mFontScaleSlider = fontScaleSlider; }
    public void setThemeMenu(BKTabMenuView themeMenu) { mThemeMenu = themeMenu; }
    public void setBrightnessSlider(BKMenuSlider brightnessSlider) { mBrightnessSlider = brightnessSlider; }
    public void setTurnEffectMenu(BKTabMenuView turnEffectMenu) { mTurnEffectMenu = turnEffectMenu; }
    public void setAutoPageTurnButton(BKButton autoPageTurnButton) { mAutoPageTurnButton = autoPageTurnButton; }

    /**
     * The constructors do no work of their own beyond BKView. Subviews are built in onCreateView
     * or found in onInflateView, not here.
     */
    public PapyrusBookSettingsView(Context context) {
        super(context);
        }

    public PapyrusBookSettingsView(Context context, Rect frame) {
        super(context, frame);
        }

    public PapyrusBookSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        }

    public PapyrusBookSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        }

    //****************************************************************
    // Public
    //****************************************************************

    public void reloadData() {
        // Copies every delegate value into the controls, then reloads the preview. The font scale
        // is found by searching FONT_SCALES: a delegate value of 1.25f matches index 6, so the
        // slider moves to step 6 and mFontScaleIndex becomes 6. If no entry matches, both keep
        // their previous values.
        float fontScale = mDelegate.getFontScaleForBookSettingsView(this);
        // potential floating point ops error
        for (int i = 0; i < FONT_SCALES.length; i++) {
            // 0.000001 is far below the smallest gap between table entries (0.05), so at most one
            // step can match any given value.
            if (Math.abs(FONT_SCALES[i] - fontScale) < 0.000001) {
                mFontScaleSlider.setValue(i);
                mFontScaleIndex = i;
                break;
                }
            }
        // Themes are matched by exact, case-sensitive string equality. A null or unknown theme
        // matches nothing and leaves the menu selection as it was.
        String theme = mDelegate.getThemeForBookSettingsView(this);
        for (int i = 0; i < THEMES.length; i++) {
            if (THEMES[i].equals(theme)) {
                mThemeMenu.selectMenuAtIndex(i);
                break;
                }
            }
        // The mask alpha is read back from the slider rather than taken from the delegate value
        // directly.
        mBrightnessSlider.setValue(mDelegate.getBrightnessForBookSettingsView(this));
        // alpha = (1 - brightness) * 0.5. For example, brightness 1.0 gives alpha 0 (no dimming),
        // 0.4 gives 0.3, and 0.0 gives the maximum of 0.5.
        mBrightnessMask.setAlpha((1.0f - mBrightnessSlider.getValue()) * 0.5f);
        // Uses the same exact-match lookup as the theme. An unmatched effect name leaves the
        // turn-effect selection unchanged.
        String turnEffect = mDelegate.getTurnEffectForBookSettingsView(this);
        for (int i = 0; i < TURN_EFFECTS.length; i++) {
            if (TURN_EFFECTS[i].equals(turnEffect)) {
                mTurnEffectMenu.selectMenuAtIndex(i);
                break;
                }
            }
        // While auto page turn is on, both sync buttons are hidden. The on-button's selected flag
        // is the negation of the delegate's sync value and the off-button's flag is the value
        // itself, so exactly one of the pair is selected. With sync true, the on-button is
        // unselected and the off-button is selected.
        mAutoPageTurnButton.setSelected(mDelegate.isAutoPageTurnForBookSettingsView(this));
        mAutoSyncOnButton.setHidden(mDelegate.isAutoPageTurnForBookSettingsView(this));
        mAutoSyncOnButton.setSelected(!mDelegate.isAutoSyncForBookSettingsView(this));
        mAutoSyncOffButton.setHidden(mDelegate.isAutoPageTurnForBookSettingsView(this));
        mAutoSyncOffButton.setSelected(mDelegate.isAutoSyncForBookSettingsView(this));
        // The preview takes its size and scale from the delegate, not from FONT_SCALES, so an
        // unmatched scale is still shown in the preview. The reload that follows applies both
        // values.
        mPreviewView.setFontSize(mDelegate.getFontSizeForBookSettingsView(this));
        mPreviewView.setFontScale(mDelegate.getFontScaleForBookSettingsView(this));
        reloadPreview();
        }

    /**
     * This method is bound by name through addTargetWithAction in onInflateView, so renaming it
     * breaks the close button without any compile error.
     */
    public void closeButtonPressed(View sender) {
        mDelegate.bookSettingsViewDidRequestToClose(this);
        }

    /**
     * Toggles the button, then derives the sync pair from the new state with the same mapping
     * reloadData uses. Turning it on hides both sync buttons, unselects the on-button and selects
     * the off-button, then sends true to both delegate callbacks. Turning it off sends false to
     * both.
     */
    public void autoPageTurnButtonPressed(View sender) {
        mAutoPageTurnButton.setSelected(!mAutoPageTurnButton.isSelected());
        mAutoSyncOnButton.setHidden(mAutoPageTurnButton.isSelected());
        mAutoSyncOnButton.setSelected(!mAutoPageTurnButton.isSelected());
        mAutoSyncOffButton.setHidden(mAutoPageTurnButton.isSelected());
        mAutoSyncOffButton.setSelected(mAutoPageTurnButton.isSelected());
        mDelegate.bookSettingsViewDidChangeAutoPageTurn(this, mAutoPageTurnButton.isSelected());
        mDelegate.bookSettingsViewDidChangeAutoSync(this, mAutoPageTurnButton.isSelected());
        }

    /**
     * Follows the same mapping as reloadData: sync true leaves the on-button unselected and the
     * off-button selected. Bound by name from onInflateView.
     */
    public void autoSyncOnButtonPressed(View sender) {
        mAutoSyncOnButton.setSelected(false);
        mAutoSyncOffButton.setSelected(true);
        mDelegate.bookSettingsViewDidChangeAutoSync(this, true);
        }

    /**
     * Mirror of autoSyncOnButtonPressed. It selects the on-button, unselects the off-button and
     * reports false.
     */
    public void autoSyncOffButtonPressed(View sender) {
        mAutoSyncOnButton.setSelected(true);
        mAutoSyncOffButton.setSelected(false);
        mDelegate.bookSettingsViewDidChangeAutoSync(this, false);
        }

    //****************************************************************
    // BKTabMenuView.Delegate
    //****************************************************************

    @Override
    public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView tabMenuView, int index) {
        // Menus are told apart by identity. The index goes straight into THEMES, whose order must
        // match the theme buttons collected in onInflateView and styled in applyTheme. The preview
        // is rethemed and reloaded before the delegate is told.
        if (tabMenuView == mThemeMenu) {
            mPreviewView.setTheme(THEMES[index]);
            reloadPreview();
            mDelegate.bookSettingsViewDidChangeTheme(this, THEMES[index]);
            }
        else if (tabMenuView == mTurnEffectMenu) {
            // The index maps into TURN_EFFECTS. Only the delegate is informed; the preview is not
            // reloaded for a turn-effect change.
            mDelegate.bookSettingsViewDidChangeTurnEffect(this, TURN_EFFECTS[index]);
            }
        }

    //****************************************************************
    // BKMenuSlider.Delegate
    //****************************************************************

    @Override
    public void menuSliderTouchUp(BKMenuSlider menuSlider) {
        // nothing to do
        }

    /**
     * Both touch callbacks are required by BKMenuSlider.Delegate but do nothing. Value changes are
     * handled in menuSliderDidChangeValue.
     */
    @Override
    public void menuSliderTouchDown(BKMenuSlider menuSlider) {
        // nothing to do
        }

    /**
     * For the font slider, the continuous value is snapped to a FONT_SCALES step. The delegate
     * hears about every change event, but the costly preview reload happens only when the step
     * actually changes. For the brightness slider, the raw value is used with no snapping.
     */
    @Override
    public void menuSliderDidChangeValue(BKMenuSlider menuSlider, float value) {
        if (menuSlider == mFontScaleSlider) {
            // initSubviews sets the slider range to 0..FONT_SCALES.length - 1, so the rounded
            // value indexes the table. For example, 5.4 rounds to 5, giving 1.1f, and 5.6 rounds
            // to 6, giving 1.25f.
            int index = Math.round(value);
            float fontScale = FONT_SCALES[index];
            // Writing the rounded index back makes the thumb jump to the nearest step instead of
            // resting between steps.
            mFontScaleSlider.setValue(index);
            mPreviewView.setFontScale(fontScale);
            if (mFontScaleIndex != index) {
                mFontScaleIndex = index;
                reloadPreview();
                }
            if (mDelegate != null) {
                mDelegate.bookSettingsViewDidChangeFontScale(this, fontScale);
                }
            }
        else if (menuSlider == mBrightnessSlider) {
            // Uses the same formula as reloadData: a slider value of 0.2 gives mask alpha 0.4.
            mBrightnessMask.setAlpha((1.0f - value) * 0.5f);
            if (mDelegate != null) {
                mDelegate.bookSettingsViewDidChangeBrightness(this, value);
                }
            }
        }

    /**
     * Steps the font scale up by one table entry. With the maximum set to 8, pressing at index 4
     * (1.0f) moves to index 5 (1.1f), and pressing at index 8 does nothing. Because the index
     * always changes when the branch runs, the preview is always reloaded. This handler ignores
     * the brightness slider's max button.
     */
    @Override
    public void menuSliderDidPressMaxButton(BKMenuSlider menuSlider, View sender) {
        if (menuSlider == mFontScaleSlider) {
            if (mFontScaleIndex < mFontScaleSlider.getMaximumValue()) {
                int nextIndex = mFontScaleIndex + 1;
                float fontScale = FONT_SCALES[nextIndex];
                mFontScaleSlider.setValue(nextIndex);
                mPreviewView.setFontScale(fontScale);
                mFontScaleIndex = nextIndex;
                reloadPreview();
                mDelegate.bookSettingsViewDidChangeFontScale(this, fontScale);
                }
            }
        }

    /**
     * Mirror of the max handler, one step down. For example, index 1 (0.85f) goes to index 0
     * (0.80f), and nothing happens at index 0.
     */
    @Override
    public void menuSliderDidPressMinButton(BKMenuSlider menuSlider, View sender) {
        if (menuSlider == mFontScaleSlider) {
            if (mFontScaleIndex > 0) {
                int previousIndex = mFontScaleIndex - 1;
                float fontScale = FONT_SCALES[previousIndex];
                mFontScaleSlider.setValue(previousIndex);
                mPreviewView.setFontScale(fontScale);
                mFontScaleIndex = previousIndex;
                reloadPreview();
                mDelegate.bookSettingsViewDidChangeFontScale(this, fontScale);
                }
            }
        }

    //****************************************************************
    // PapyrusSbmlView.Delegate
    //****************************************************************

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        // This loader, created in initAttributes, is what the preview uses to open
        // bookview_preview.sbml in reloadPreview.
        return mResourceLoader;
        }

    @Override
    public BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        // The preview shares the application's root view controller and has none of its own.
        return BKViewController.getRootViewController();
        }

    /**
     * The preview is display only. From here on, the PapyrusSbmlView.Delegate methods return null,
     * return false or do nothing, so the preview gets no fullscreen host, environment, input
     * handler, object views or input marks. Its scripts, actions, state saves, freeze requests and
     * control events are ignored.
     */
    @Override
    public ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
        }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
        }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
        }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String scriptName, String argument) {
        }

    /**
     * The preview is always told it is in portrait, whatever mOrientation holds.
     */
    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        return false;
        }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation) {
        }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String triggerName, PapyrusActionParams param) {
        }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper objectHelper) {
        return null;
        }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
        }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner) {
        return null;
        }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group) {
        return null;
        }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {
        }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {
        }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return null;
        }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
        }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject selectedObject) {
        }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> selectedObjects) {
        }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl inputControl, PapyrusObject object) {
        }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean correct) {
        }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
        }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        }

    //****************************************************************
    // Protected
    //****************************************************************

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // mResourceLoader is built once per view here and then returned to the preview on every
        // getResourceLoaderForSbmlView call.
        mResourceLoader = new PapyrusAssetResourceLoader("Papyrus");
        }

    @Override
    protected void initSubviews() {
        // Every subview field must already be set when this runs, whether by onCreateView or
        // onInflateView. The strings passed after each resource id are the fallbacks used by
        // BKResources.
        super.initSubviews();
        mTitleLabel.setFont(BKResources.getLocalizedFont("BookSettingsView", "TitleLabel", mTitleLabel.getFont()));
        mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_settings, "설정"));
        mFontScaleSlider.setMinimumValue(0.0f);
        // The maximum is 9 - 1 = 8, so slider values are FONT_SCALES indices. Adding or removing a
        // table entry changes the slider's range automatically.
        mFontScaleSlider.setMaximumValue(FONT_SCALES.length - 1);
        mFontScaleSlider.getMinButton().setTitle(BKResources.getLocalizedString(R.string.label_title_char, "가"), 0);
        mFontScaleSlider.getMaxButton().setTitle(BKResources.getLocalizedString(R.string.label_title_char, "가"), 0);
        // The brightness range 0..1 is what keeps the mask alpha formula between 0 and 0.5.
        mBrightnessSlider.setMinimumValue(0.0f);
        mBrightnessSlider.setMaximumValue(1.0f);
        // Routes the preview's callbacks to the stub implementations above.
        mPreviewView.setDelegate(this);
        }

    private void reloadPreview() {
        // Reloads the whole preview document so that font scale, font size, theme and frame
        // changes made just before take effect. It is called after every font step change, theme
        // selection, reloadData and layout pass.
        mPreviewView.loadContentsOfFileNamed("bookview_preview.sbml", null);
        }

    /**
     * Fetches all themed colors and images for the given theme, with landscape variants where the
     * flag is passed, and applies them to every control. The two tab menus must each hold at least
     * five buttons, because get(0) through get(4) are used directly.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        boolean isLandscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);
        // basic colors
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
        // The title bar and content area use different menu color slots of the same theme.
        mTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        // preview
        mPreviewView.setTheme(theme);
        // The preview background comes from the page view's own theme mapping, so the sample page
        // matches real pages of that theme.
        Drawable backgroundDrawable = PapyrusPageView.getBackgroundColorForTheme(PapyrusPageView.getThemeForName(theme));
        mPreviewView.setBackground(backgroundDrawable);
        // slider
        Drawable thumbImage = getThumbImageForTheme(theme);
        mFontScaleSlider.setThumbImage(thumbImage);
        // Both track images are 1dp by 1dp solid images of the same translucent gray, so the font
        // slider's track looks the same on both sides of the thumb.
        Drawable minimumTrackImage = ImageUtils.getImageWithColor(Color.argb(0xb3, 0x73, 0x73, 0x73), new Size(DisplayUtils.DP2PX(1.0f), DisplayUtils.DP2PX(1.0f)));
        mFontScaleSlider.setMinimumTrackImage(minimumTrackImage);
        Drawable maximumTrackImage = ImageUtils.getImageWithColor(Color.argb(0xb3, 0x73, 0x73, 0x73), new Size(DisplayUtils.DP2PX(1.0f), DisplayUtils.DP2PX(1.0f)));
        mFontScaleSlider.setMaximumTrackImage(maximumTrackImage);
        // theme menu
        BKButton whiteButton = mThemeMenu.getButtons().get(0);
        whiteButton.setBackgroundColor(themeData.getBackgroundColorForTheme("White"));
        Drawable menuBgImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", isLandscape);
        whiteButton.setBackgroundDrawable(menuBgImage, 4);
        BKButton sepiaButton = mThemeMenu.getButtons().get(1);
        sepiaButton.setBackgroundColor(themeData.getBackgroundColorForTheme("Sepia"));
        menuBgImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", isLandscape);
        sepiaButton.setBackgroundDrawable(menuBgImage, 4);
        BKButton grayButton = mThemeMenu.getButtons().get(2);
        grayButton.setBackgroundColor(themeData.getBackgroundColorForTheme("Gray"));
        menuBgImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", isLandscape);
        grayButton.setBackgroundDrawable(menuBgImage, 4);
        BKButton paperButton = mThemeMenu.getButtons().get(3);
        // The paper swatch uses an image instead of a color, and it is fetched without the
        // landscape flag.
        menuBgImage = themeData.getImageNamed("bookview_settings_theme_bg_paper.png", theme, "BookView");
        // The cast assumes the loader returns a BitmapDrawable for this image. Tiling repeats the
        // texture across the button instead of stretching it. When the image is null,
        // setBackground clears the background.
        if (menuBgImage != null) {
            ((BitmapDrawable) menuBgImage).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        paperButton.setBackground(menuBgImage);
        menuBgImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", isLandscape);
        paperButton.setBackgroundDrawable(menuBgImage, 4);
        BKButton blackButton = mThemeMenu.getButtons().get(4);
        // The last button is styled with the "Night" color, which matches THEMES[4].
        blackButton.setBackgroundColor(themeData.getBackgroundColorForTheme("Night"));
        menuBgImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", isLandscape);
        blackButton.setBackgroundDrawable(menuBgImage, 4);
        // brightness slider
        thumbImage = getThumbImageForTheme(theme);
        mBrightnessSlider.setThumbImage(thumbImage);
        // Unlike the font slider, the brightness track is white on the minimum side and gray on
        // the maximum side.
        minimumTrackImage = ImageUtils.getImageWithColor(Color.argb(0xff, 0xff, 0xff, 0xff), new Size(DisplayUtils.DP2PX(1.0f), DisplayUtils.DP2PX(1.0f)));
        mBrightnessSlider.setMinimumTrackImage(minimumTrackImage);
        maximumTrackImage = ImageUtils.getImageWithColor(Color.argb(0xb3, 0x73, 0x73, 0x73), new Size(DisplayUtils.DP2PX(1.0f), DisplayUtils.DP2PX(1.0f)));
        mBrightnessSlider.setMaximumTrackImage(maximumTrackImage);
        // The brightness end icons are themed, but they are fetched without the landscape flag.
        Drawable minIcon = themeData.getImageNamed("bookview_settings_brightness_icon_min.png", theme, "BookView");
        mBrightnessSlider.setMinIcon(minIcon);
        Drawable maxIcon = themeData.getImageNamed("bookview_settings_brightness_icon_max.png", theme, "BookView");
        mBrightnessSlider.setMaxIcon(maxIcon);
        // turn effect menu
        BKButton curlButton = mTurnEffectMenu.getButtons().get(0);
        curlButton.setImageDrawable(themeData.getImageNamed("bookview_settings_turneffect_icon_curl.png", theme, "BookView", isLandscape), 0);
        menuBgImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", isLandscape);
        curlButton.setBackgroundDrawable(menuBgImage, 4);
        BKButton slideButton = mTurnEffectMenu.getButtons().get(1);
        slideButton.setImageDrawable(themeData.getImageNamed("bookview_settings_turneffect_icon_slide.png", theme, "BookView", isLandscape), 0);
        menuBgImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", isLandscape);
        slideButton.setBackgroundDrawable(menuBgImage, 4);
        BKButton dissolveButton = mTurnEffectMenu.getButtons().get(2);
        dissolveButton.setImageDrawable(themeData.getImageNamed("bookview_settings_turneffect_icon_dissolve.png", theme, "BookView", isLandscape), 0);
        menuBgImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", isLandscape);
        dissolveButton.setBackgroundDrawable(menuBgImage, 4);
        BKButton noneButton = mTurnEffectMenu.getButtons().get(3);
        noneButton.setImageDrawable(themeData.getImageNamed("bookview_settings_turneffect_icon_none.png", theme, "BookView", isLandscape), 0);
        menuBgImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", isLandscape);
        noneButton.setBackgroundDrawable(menuBgImage, 4);
        BKButton scrollButton = mTurnEffectMenu.getButtons().get(4);
        scrollButton.setImageDrawable(themeData.getImageNamed("bookview_settings_turneffect_icon_scroll.png", theme, "BookView", isLandscape), 0);
        menuBgImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", isLandscape);
        scrollButton.setBackgroundDrawable(menuBgImage, 4);
        // buttons
        Drawable closeButtonImage = themeData.getImageNamed("bookview_btn_close.png", theme, "BookView");
        mCloseButton.setImageDrawable(closeButtonImage, 0);
        Drawable autoPageOffButtonImage = themeData.getImageNamed("storyview_btn_auto_page_off.png", theme, "BookView");
        mAutoPageTurnButton.setImageDrawable(autoPageOffButtonImage, 0);
        Drawable autoPageOnButtonImage = themeData.getImageNamed("storyview_btn_auto_page_on.png", theme, "BookView");
        mAutoPageTurnButton.setImageDrawable(autoPageOnButtonImage, 4);
        Drawable autoSyncOnButtonImage =themeData.getImageNamed("storyview_btn_auto_sync_on.png", theme, "BookView");
        mAutoSyncOnButton.setImageDrawable(autoSyncOnButtonImage, 0);
        Drawable autoSyncOnButtonDisabledImage = themeData.getImageNamed("storyview_btn_auto_sync_on_disabled.png", theme, "BookView");
        mAutoSyncOnButton.setImageDrawable(autoSyncOnButtonDisabledImage, 4);
        Drawable autoSyncOffButtonImage = themeData.getImageNamed("storyview_btn_auto_sync_off.png", theme, "BookView");
        mAutoSyncOffButton.setImageDrawable(autoSyncOffButtonImage, 0);
        Drawable autoSyncOffButtonDisabledImage = themeData.getImageNamed("storyview_btn_auto_sync_off_disabled.png", theme, "BookView");
        mAutoSyncOffButton.setImageDrawable(autoSyncOffButtonDisabledImage, 4);
        }

    /**
     * Landscape is decided from mOrientation, which both setters assign before calling. On phones,
     * the controls are stacked from the bottom up: turn-effect menu, brightness slider, theme
     * menu, then font slider. The preview fills the space left below the top 64dp. On tablets, no
     * frames are touched here and only the preview reload runs.
     */
    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        boolean isLandscape = (mOrientation == PapyrusBook.Orientation.LANDSCAPE);
        if (!BaseKit.isTablet()) {
            // determine content area
            float contentTop;
            float contentLeft;
            // In landscape, the control stack is centered vertically below the 64dp top area. The
            // stack's height is 44 + 80 + 40 + 77 = 241dp, so a 360dp tall content view gives
            // contentTop = (360 - 241 - 64) / 2 = 27.5dp. In portrait, it is a fixed 20dp bottom
            // margin.
            contentTop = isLandscape ? ((BKView.getBounds(mContentView).height - DisplayUtils.DP2PX(241.0f) - DisplayUtils.DP2PX(64.0f)) / 2.0f) : DisplayUtils.DP2PX(20.0f);
            // In landscape, the controls occupy a 340dp column on the right: a 640dp wide content
            // view gives contentLeft = 300dp. In portrait, contentLeft is 0.
            contentLeft = isLandscape ? (BKView.getBounds(mContentView).width - DisplayUtils.DP2PX(340.0f)) : 0.0f;
            // turn effect menu
            for (View button : mTurnEffectMenu.getButtons()) {
                float x = BKView.getFrame(button).x;
                float y = BKView.getFrame(button).y;
                float width = DisplayUtils.DP2PX(isLandscape ? 52.0f : 46.0f);
                float height = BKView.getBounds(button).height;
                BKView.setFrame(button, new Rect(x, y, width, height));
                }
            // Centers the menu within the area right of contentLeft. In landscape at 640dp width:
            // (640 - 300 - 320) / 2 + 300 = 310dp. In portrait at 360dp width: (360 - 0 - 300) / 2
            // = 30dp.
            float turnEffectMenuX = (BKView.getBounds(mContentView).width - contentLeft - (isLandscape ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f))) / 2.0f + contentLeft;
            // Bottom-anchored: the content height minus the menu height minus contentTop. In
            // portrait at 640dp height: 640 - (53 + 20) = 567dp.
            float turnEffectMenuY = BKView.getBounds(mContentView).height - ((isLandscape ? DisplayUtils.DP2PX(44.0f) : DisplayUtils.DP2PX(53.0f)) + contentTop);
            float turnEffectMenuWidth = (isLandscape ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f));
            float turnEffectMenuHeight = (isLandscape ? DisplayUtils.DP2PX(44.0f) : DisplayUtils.DP2PX(53.0f));
            BKView.setFrame(mTurnEffectMenu, new Rect(turnEffectMenuX, turnEffectMenuY, turnEffectMenuWidth, turnEffectMenuHeight));
            // brightness slider
            float brightnessSliderX = (BKView.getBounds(mContentView).width - contentLeft - (isLandscape ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f))) / 2.0f + contentLeft;
            // The slider sits directly on top of the turn-effect menu, so it must be positioned
            // after that menu's frame is set.
            float brightnessSliderY = BKView.getFrame(mTurnEffectMenu).y - (isLandscape ? DisplayUtils.DP2PX(80.0f) : DisplayUtils.DP2PX(88.0f));
            float brightnessSliderWidth = isLandscape ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f);
            float brightnessSliderHeight = isLandscape ? DisplayUtils.DP2PX(80.0f) : DisplayUtils.DP2PX(88.0f);
            BKView.setFrame(mBrightnessSlider, new Rect(brightnessSliderX, brightnessSliderY, brightnessSliderWidth, brightnessSliderHeight));
            // theme menu
            for (View button : mThemeMenu.getButtons()) {
                float x = BKView.getFrame(button).x;
                float y = BKView.getFrame(button).y;
                // Five 60dp buttons exactly fill the 300dp theme menu.
                float width = DisplayUtils.DP2PX(60.0f);
                float height = BKView.getBounds(button).height;
                BKView.setFrame(button, new Rect(x, y, width, height));
                }
            // The theme menu stays 300dp wide even in landscape, where its neighbors are 320dp.
            // The centering formula uses 300dp, so it is still centered in the same column.
            float themeMenuX = (BKView.getBounds(mContentView).width - contentLeft - DisplayUtils.DP2PX(300.0f)) / 2.0f + contentLeft;
            float themeMenuY = BKView.getFrame(mBrightnessSlider).y - DisplayUtils.DP2PX(40.0f);
            float themeMenuWidth = DisplayUtils.DP2PX(300.0f);
            float themeMenuHeight = DisplayUtils.DP2PX(40.0f);
            BKView.setFrame(mThemeMenu, new Rect(themeMenuX, themeMenuY, themeMenuWidth, themeMenuHeight));
            // font scale slider
            float fontScaleSliderX = (BKView.getBounds(mContentView).width - contentLeft - (isLandscape ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f))) / 2.0f + contentLeft;
            // Sits directly above the theme menu. In portrait the four heights sum to 53 + 88 + 40
            // + 95 = 276dp.
            float fontScaleSliderY = BKView.getFrame(mThemeMenu).y - (isLandscape ? DisplayUtils.DP2PX(77.0f) : DisplayUtils.DP2PX(95.0f));
            float fontScaleSliderWidth = isLandscape ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f);
            float fontScaleSliderHeight = isLandscape ? DisplayUtils.DP2PX(77.0f) : DisplayUtils.DP2PX(95.0f);
            BKView.setFrame(mFontScaleSlider, new Rect(fontScaleSliderX, fontScaleSliderY, fontScaleSliderWidth, fontScaleSliderHeight));
            // preview
            float previewViewX = DisplayUtils.DP2PX(5.0f);
            float previewViewY = DisplayUtils.DP2PX(64.0f) + DisplayUtils.DP2PX(5.0f);
            // In portrait, 10dp is subtracted for a 5dp margin on each side. In landscape, 340dp
            // is subtracted to leave room for the control column.
            float previewViewWidth = BKView.getBounds(mContentView).width - (isLandscape ? DisplayUtils.DP2PX(340.0f) : DisplayUtils.DP2PX(10.0f));
            // In landscape, the preview runs down to the bottom of the content view. In portrait,
            // it stops 5dp above the font slider, so this must run after the slider's frame is
            // set.
            float previewViewHeight = (isLandscape ? BKView.getBounds(mContentView).height : BKView.getFrame(mFontScaleSlider).y) - previewViewY - DisplayUtils.DP2PX(5.0f);
            mPreviewView.setFrame(new Rect(previewViewX, previewViewY, previewViewWidth, previewViewHeight));
            }
        // This runs on tablets as well, so the preview is reloaded after every theme or
        // orientation change.
        reloadPreview();
        }

    protected Drawable getThumbImageForTheme(String theme) {
        // Builds a 12dp gray circle wrapped in a StateListDrawable with a single empty state set.
        // An empty set matches every state, so the thumb looks the same when pressed.
        StateListDrawable image = new StateListDrawable();
        int height = (int)DisplayUtils.DP2PX(12.0f);
        int width = (int)DisplayUtils.DP2PX(12.0f);
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.setIntrinsicHeight(height);
        drawable.setIntrinsicWidth(width);
        drawable.setBounds(0, 0, width, height);
        drawable.getPaint().setColor(Color.argb(0xff, 0x72, 0x72, 0x72));
        image.addState(new int[] {}, drawable);
        return image;
        }

    /*============================================================================*/
    // PapyrusBookSettingsView (Abstract)
    /*============================================================================*/

    public interface Delegate {
        /**
         * The getters are read in reloadData. The didChange callbacks fire after the local
         * controls and preview have already been updated, with values taken from THEMES,
         * TURN_EFFECTS and FONT_SCALES.
         */
        void bookSettingsViewDidRequestToClose(PapyrusBookSettingsView bookSettingsView);
        float getFontSizeForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        float getFontScaleForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        void bookSettingsViewDidChangeFontScale(PapyrusBookSettingsView bookSettingsView, float scale);
        String getThemeForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        void bookSettingsViewDidChangeTheme(PapyrusBookSettingsView bookSettingsView, String theme);
        float getBrightnessForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        void bookSettingsViewDidChangeBrightness(PapyrusBookSettingsView bookSettingsView, float brightness);
        String getTurnEffectForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        void bookSettingsViewDidChangeTurnEffect(PapyrusBookSettingsView bookSettingsView, String turnEffect);
        boolean isAutoPageTurnForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        void bookSettingsViewDidChangeAutoPageTurn(PapyrusBookSettingsView bookSettingsView, boolean autoPageTurn);
        boolean isAutoSyncForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        void bookSettingsViewDidChangeAutoSync(PapyrusBookSettingsView bookSettingsView, boolean autoSync);
        }

    //****************************************************************
    // Protected
    //****************************************************************

    protected Delegate mDelegate;
    /**
     * These hold the last values passed to setOrientation and setTheme. applyTheme and
     * layoutWithOrientation read them on every call.
     */
    protected PapyrusBook.Orientation mOrientation;
    protected String mTheme;

    /**
     * Filled either by onCreateView when built in code or by tag lookup in onInflateView. Most
     * methods here dereference them without checks.
     */
    protected View mContentView;
    protected View mTitleBar;
    protected BKLabel mTitleLabel;
    protected BKButton mCloseButton;
    protected PapyrusSbmlView mPreviewView;
    protected View mBrightnessMask;
    protected BKMenuSlider mFontScaleSlider;
    protected BKTabMenuView mThemeMenu;
    protected BKMenuSlider mBrightnessSlider;
    protected BKTabMenuView mTurnEffectMenu;
    protected BKButton mAutoPageTurnButton;
    /**
     * The sync pair has no public accessors. Its visibility is driven only by the auto page turn
     * state, in reloadData and autoPageTurnButtonPressed.
     */
    protected BKButton mAutoSyncOnButton;
    protected BKButton mAutoSyncOffButton;
    protected PapyrusAssetResourceLoader mResourceLoader;
    /**
     * The index of the current FONT_SCALES step. It starts at 0 until reloadData finds a match.
     * The min and max handlers step from it, and menuSliderDidChangeValue compares against it to
     * decide whether the preview needs reloading.
     */
    protected int mFontScaleIndex;

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // Each tab menu gets exactly five buttons, which lines up with the five-entry THEMES and
        // TURN_EFFECTS tables and with applyTheme's get(0) through get(4).
        if (attrs == null) {
            // not inflated from a layout: create the subviews in code
            mContentView = new View(getContext());
            mTitleBar = new View(getContext());
            mTitleLabel = new BKLabel(getContext());
            mCloseButton = new BKButton(getContext());
            mPreviewView = new PapyrusSbmlView(getContext());
            mBrightnessMask = new View(getContext());
            mFontScaleSlider = new BKMenuSlider(getContext());
            mThemeMenu = new BKTabMenuView(getContext());
            mBrightnessSlider = new BKMenuSlider(getContext());
            mTurnEffectMenu = new BKTabMenuView(getContext());
            mAutoPageTurnButton = new BKButton(getContext());
            mAutoSyncOnButton = new BKButton(getContext());
            mAutoSyncOffButton = new BKButton(getContext());
            mThemeMenu.setButtons(BKArrayList.getArrayWithObjects(new BKButton(getContext()), new BKButton(getContext()), new BKButton(getContext()),
                    new BKButton(getContext()), new BKButton(getContext())));
            mTurnEffectMenu.setButtons(BKArrayList.getArrayWithObjects(new BKButton(getContext()), new BKButton(getContext()), new BKButton(getContext()),
                    new BKButton(getContext()), new BKButton(getContext())));
            }
        }


    @Override
    protected void onInflateView() {
        super.onInflateView();
        // Every tag must be present in the inflated layout, because the fields are used straight
        // away in the wiring below and later without null checks.
        mContentView = findViewWithTag("contentView", View.class);
        mTitleBar = findViewWithTag("titleBar", View.class);
        mTitleLabel = findViewWithTag("titleLabel", BKLabel.class);
        mCloseButton = findViewWithTag("closeButton", BKButton.class);
        mPreviewView = findViewWithTag("previewView", PapyrusSbmlView.class);
        mBrightnessMask = findViewWithTag("brightnessMask", View.class);
        mFontScaleSlider = findViewWithTag("fontScaleSlider", BKMenuSlider.class);
        mThemeMenu = findViewWithTag("themeMenu", BKTabMenuView.class);
        mBrightnessSlider = findViewWithTag("brightnessSlider", BKMenuSlider.class);
        mTurnEffectMenu = findViewWithTag("turnEffectMenu", BKTabMenuView.class);
        mAutoPageTurnButton = findViewWithTag("autoPageTurnButton", BKButton.class);
        mAutoSyncOnButton = findViewWithTag("autoSyncOnButton", BKButton.class);
        mAutoSyncOffButton = findViewWithTag("autoSyncOffButton", BKButton.class);
        // Inside each menu slider, the inner BKSlider reports to the menu slider, and its min and
        // max buttons call the menu slider's own handlers. The menu slider in turn reports to this
        // class once setDelegate is called.
        mFontScaleSlider.setSlider(mFontScaleSlider.findViewWithTag("slider", BKSlider.class));
        mFontScaleSlider.getSlider().setDelegate(mFontScaleSlider);
        mFontScaleSlider.setMaxButton(mFontScaleSlider.findViewWithTag("maxButton", BKButton.class));
        mFontScaleSlider.getMaxButton().addTargetWithAction(mFontScaleSlider, "maxButtonPressed");
        mFontScaleSlider.setMinButton(mFontScaleSlider.findViewWithTag("minButton", BKButton.class));
        mFontScaleSlider.getMinButton().addTargetWithAction(mFontScaleSlider, "minButtonPressed");
        mFontScaleSlider.setDelegate(this);
        // The order of the adds defines the indices: white 0, sepia 1, gray 2, paper 3, black 4.
        // These must match THEMES, where index 4 is "Night".
        ArrayList<BKButton> themeButtons = new ArrayList<>();
        themeButtons.add(mThemeMenu.findViewWithTag("whiteButton", BKButton.class));
        themeButtons.get(0).addTargetWithAction(mThemeMenu, "menuButtonPressed");
        themeButtons.add(mThemeMenu.findViewWithTag("sepiaButton", BKButton.class));
        themeButtons.get(1).addTargetWithAction(mThemeMenu, "menuButtonPressed");
        themeButtons.add(mThemeMenu.findViewWithTag("grayButton", BKButton.class));
        themeButtons.get(2).addTargetWithAction(mThemeMenu, "menuButtonPressed");
        themeButtons.add(mThemeMenu.findViewWithTag("paperButton", BKButton.class));
        themeButtons.get(3).addTargetWithAction(mThemeMenu, "menuButtonPressed");
        themeButtons.add(mThemeMenu.findViewWithTag("blackButton", BKButton.class));
        themeButtons.get(4).addTargetWithAction(mThemeMenu, "menuButtonPressed");
        mThemeMenu.setButtons(themeButtons);
        mThemeMenu.setDelegate(this);
        mBrightnessSlider.setSlider(mBrightnessSlider.findViewWithTag("slider", BKSlider.class));
        mBrightnessSlider.getSlider().setDelegate(mBrightnessSlider);
        mBrightnessSlider.setMaxButton(mBrightnessSlider.findViewWithTag("maxButton", BKButton.class));
        mBrightnessSlider.getMaxButton().addTargetWithAction(mBrightnessSlider, "maxButtonPressed");
        mBrightnessSlider.setMinButton(mBrightnessSlider.findViewWithTag("minButton", BKButton.class));
        mBrightnessSlider.getMinButton().addTargetWithAction(mBrightnessSlider, "minButtonPressed");
        mBrightnessSlider.setDelegate(this);
        // The order of the adds must match TURN_EFFECTS: curl 0, slide 1, dissolve 2, none 3,
        // scroll 4.
        ArrayList<BKButton> turnEffectButtons = new ArrayList<>();
        turnEffectButtons.add(mTurnEffectMenu.findViewWithTag("curlButton", BKButton.class));
        turnEffectButtons.get(0).addTargetWithAction(mTurnEffectMenu, "menuButtonPressed");
        turnEffectButtons.add(mTurnEffectMenu.findViewWithTag("slideButton", BKButton.class));
        turnEffectButtons.get(1).addTargetWithAction(mTurnEffectMenu, "menuButtonPressed");
        turnEffectButtons.add(mTurnEffectMenu.findViewWithTag("dissolveButton", BKButton.class));
        turnEffectButtons.get(2).addTargetWithAction(mTurnEffectMenu, "menuButtonPressed");
        turnEffectButtons.add(mTurnEffectMenu.findViewWithTag("noneButton", BKButton.class));
        turnEffectButtons.get(3).addTargetWithAction(mTurnEffectMenu, "menuButtonPressed");
        turnEffectButtons.add(mTurnEffectMenu.findViewWithTag("scrollButton", BKButton.class));
        turnEffectButtons.get(4).addTargetWithAction(mTurnEffectMenu, "menuButtonPressed");
        mTurnEffectMenu.setButtons(turnEffectButtons);
        mTurnEffectMenu.setDelegate(this);
        // These action names are looked up as strings and must match the public handler method
        // names of this class exactly.
        mAutoPageTurnButton.addTargetWithAction(this, "autoPageTurnButtonPressed");
        mAutoSyncOnButton.addTargetWithAction(this, "autoSyncOnButtonPressed");
        mAutoSyncOffButton.addTargetWithAction(this, "autoSyncOffButtonPressed");
        mCloseButton.addTargetWithAction(this, "closeButtonPressed");
        }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Ending a touch anywhere outside the content view closes the panel, for example a tap in
        // the area around the settings sheet. A touch that ends inside the content view is left to
        // the controls.
        if (event.getPointerCount() > 0) {
            // The touch point is converted to the content view's own coordinates, so comparing it
            // against that view's bounds works wherever the view sits.
            Point point = BKView.getLocationInView(event, mContentView);
            if (!BKView.getBounds(mContentView).contains(point)) {
                mDelegate.bookSettingsViewDidRequestToClose(this);
                }
            }
        }

    /**
     * Ordered to match the theme buttons. These strings are sent to the preview and the delegate,
     * and are compared with the delegate's theme in reloadData.
     */
    private final static String THEMES[] = { "White", "Sepia", "Gray", "Paper", "Night" };
    /**
     * Ordered to match the turn-effect buttons. They are compared by exact equality in reloadData.
     */
    private final static String TURN_EFFECTS[] = { "Curl", "Slide", "Dissolve", "None", "Scroll" };
    /**
     * There are nine steps with 1.0f at index 4. initSubviews sets the slider's maximum from this
     * length, and reloadData matches delegate values against these entries within a small
     * tolerance.
     */
    private final static float FONT_SCALES[] = { 0.80f, 0.85f, 0.90f, 0.95f, 1.0f, 1.1f, 1.25f, 1.45f, 1.7f };
    }
