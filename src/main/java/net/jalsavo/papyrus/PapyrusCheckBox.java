/*
 * Implements a checkbox control built from a BKButton and an answer-image view that starts hidden,
 * configured from a PapyrusObject's properties in setObject. Images, backgrounds, label texts and
 * colors are kept in fields and pushed to the button under numbered state slots, and several
 * setters write the same slot, so the last call wins. Selection runs through setSelected, which
 * applies enable and hide rules and shows or hides related sections and objects, consulting
 * same-group checkboxes via the delegate. A press toggles selection, reports input and fires the
 * selected or deselected action and script.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

/**
 * CheckBox を表すクラスです。
 *
 */
public class PapyrusCheckBox extends PapyrusInputControl {
    /* view */
    protected BKButton mButton;
    /**
     * Image view sized to the control's bounds; it is hidden at creation and only setAnswerVisible
     * reveals it, and only when an answer property is defined.
     */
    protected BKImageView mAnswerView;

    /* attributes */
    private PapyrusObject.PapyrusSelectMode mSelectMode;
    /**
     * Each image field holds an image obtained through retainImage; its setter releases the
     * previous value before storing the new one, and release() releases all nine.
     */
    private PapyrusImage mImage;
    private PapyrusImage mHighlightedImage;
    private PapyrusImage mSelectedImage;
    private PapyrusImage mDisabledImage;
    private PapyrusImage mAnswerImage;
    private PapyrusImage mBackgroundImage;
    private PapyrusImage mHighlightedBackgroundImage;
    private PapyrusImage mSelectedBackgroundImage;
    private PapyrusImage mDisabledBackgroundImage;
    /**
     * Label colors start from the defaults in initAttributes and are read back as fallbacks by
     * setObject when the matching color property is absent.
     */
    private int mLabelColor;
    private String mLabel;
    private int mHighlightedLabelColor;
    private int mSelectedLabelColor;
    private String mSelectedLabel;
    private int mDisabledLabelColor;
    private String mDisabledLabel;
    /**
     * Remembered so setLabelHidden(false) can restore the titles from mLabel and mSelectedLabel
     * after they were cleared.
     */
    private boolean mLabelHidden;

    /**
     * 指定した矩形枠の CheckBox を作成します。
     *
     * @param context コンテキスト
     * @param rect    矩形枠
     */
    public PapyrusCheckBox(Context context, Rect rect) {
        super(context, rect);
    }

    /**
     * Computes a preferred size without a view instance: an explicit content-size, or else the
     * size of the named image, then widened by the label plus a gap and grown by content-padding.
     * Example: image 40×40, label 100×20, padding 5/5/2/2 gives width 40+100+gap+10 and height
     * max(40,20)+4 = 44, where gap is DisplayUtils.DP2PX(10).
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect rect) {
        Size size = helper.resolveSizeForProperty("content-size");
        // A zero content-size means unset, so the image's own size is used; with no image name it
        // stays 0×0 and only the label and padding contribute.
        if (size.equals(new Size(0, 0))) {
            String imageName = helper.valueForProperty("image");
            if (imageName.length() > 0) {
                size = PapyrusObjectView.getSizeForImageNamed(imageName, helper);
            }
        }

        String label = helper.valueForProperty("label", null);
        PapyrusFont labelFont = helper.resolveFontForProperty("label-font", "1");
        float lineSpacing = helper.resolveLengthForProperty("line-spacing");
        BKView.BKLineBreakMode lineBreakMode = helper.lineBreakModeForProperty("line-break-mode", BKView.BKLineBreakMode.WordWrapping);
        int numberOfLines = helper.intValueForProperty("number-of-lines", 1);
        if (label != null) {
            Size labelSize = PapyrusObjectView.getSizeForLabel(label, labelFont, lineSpacing, lineBreakMode, numberOfLines, helper);
            if (!labelSize.equals(new Size(0, 0))) {
                // The label sits beside the image, so widths add up with a fixed gap while height
                // takes the taller of the two.
                size.width += labelSize.width + DisplayUtils.DP2PX(10.0f);
                size.height = Math.max(size.height, labelSize.height);
            }
        }

        // All-zero padding is skipped; otherwise each pair of opposite sides is added to the
        // matching dimension.
        Side contentPadding = helper.resolveSideForProperty("content-padding");
        if (!contentPadding.equals(new Side(0, 0, 0, 0))) {
            size.width += contentPadding.left + contentPadding.right;
            size.height += contentPadding.top + contentPadding.bottom;
        }
        return size;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Opaque black for normal, highlighted and selected text, and opaque mid-gray (179) for
        // disabled text.
        mLabelColor = Color.argb(255, 0, 0, 0);
        mHighlightedLabelColor = Color.argb(255, 0, 0, 0);
        mSelectedLabelColor = Color.argb(255, 0, 0, 0);
        mDisabledLabelColor = Color.argb(255, 179, 179, 179);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Both subviews use the control's bounds and the same autoresize mask. buttonPressed is
        // referenced here only by its name string, so renaming it requires updating this call.
        mButton = new BKButton(getContext(), getBounds());
        mButton.setAutoresizingMask(18);
        mButton.setTitleAlignment(BKView.BKTextAlignment.Center);
        mButton.setLineBreakMode(BKView.BKLineBreakMode.WordWrapping);
        mButton.setNumberOfLines(1);
        mButton.setScaleMode(BKView.BKContentMode.FIT);
        mButton.setActualMode(true);
        mButton.addTargetWithAction(this, "buttonPressed");
        addView(mButton);

        // Created after the button and hidden until setAnswerVisible(true) runs on a checkbox
        // whose answer property is defined.
        mAnswerView = new BKImageView(getContext(), getBounds());
        mAnswerView.setAutoresizingMask(18);
        mAnswerView.setScaleMode(BKView.BKContentMode.FIT);
        mAnswerView.setActualMode(true);
        mAnswerView.setHidden(true);
        addView(mAnswerView);
    }

    /**
     * Used in Single select mode before this box toggles: every other non-paired checkbox in the
     * group is set to deselected, and each of those setSelected calls updates that box's own
     * related sections and objects.
     */
    private void deselectButtonsForGroup(String group) {
        ArrayList<PapyrusCheckBox> checkBoxes = getCheckBoxesForGroup(group);
        for (PapyrusCheckBox checkBox : checkBoxes) {
            if (checkBox != this && !checkBox.isPaired()) {
                checkBox.setSelected(false);
            }
        }
    }

    /**
     * Asks the delegate for all object views in the group and keeps only the checkboxes; a null
     * result yields an empty list. The list can include this checkbox if the delegate returns it.
     */
    private ArrayList<PapyrusCheckBox> getCheckBoxesForGroup(String group) {
        ArrayList<PapyrusCheckBox> checkBoxes = new ArrayList<PapyrusCheckBox>();
        ArrayList<PapyrusObjectView> objectViews = getDelegate().objectViewGetObjectViewsForGroup(this, group);
        if (objectViews != null) {
            for (PapyrusObjectView objectView : objectViews) {
                if (objectView instanceof PapyrusCheckBox)
                    checkBoxes.add((PapyrusCheckBox) objectView);
            }
        }
        return checkBoxes;
    }

    /**
     * True when at least one checkbox in the group is selected; an empty group gives false.
     */
    private boolean isButtonsSelectedForGroup(String group) {
        ArrayList<PapyrusCheckBox> checkBoxes = getCheckBoxesForGroup(group);
        for (PapyrusCheckBox checkBox : checkBoxes) {
            if (checkBox.isSelected())
                return true;
        }
        return false;
    }

    /**
     * Single mode with a group clears the peers first, so at most this box can end up selected
     * among non-paired peers; Multiple mode, or no group, just toggles this box.
     */
    public void buttonPressed(View view) {
        if (mSelectMode == PapyrusObject.PapyrusSelectMode.Single) {
            String group = valueForProperty("group", null);
            if (group != null)
                deselectButtonsForGroup(group);
        }

        // Selection is changed before handleInput and invokeAction so both see the new state and
        // invokeAction picks the selected or deselected branch accordingly.
        setSelected(!isSelected());
        handleInput();
        invokeAction();
    }

    public void didLoadImage(PapyrusImage image) {
        setImage(image);
    }

    public PapyrusImage getAnswerImage() {
        return mAnswerImage;
    }

    public PapyrusImage getContentBackgroundImage() {
        return mBackgroundImage;
    }

    public Side getContentPadding() {
        return mButton.getContentEdgeInsets();
    }

    public float getContentSpacing() {
        return 0.0f;
    }

    public PapyrusImage getDisabledBackgroundImage() {
        return mDisabledBackgroundImage;
    }

    public PapyrusImage getDisabledImage() {
        return mDisabledImage;
    }

    public String getDisabledLabel() {
        return mDisabledLabel;
    }

    public int getDisabledLabelColor() {
        return mDisabledLabelColor;
    }

    public PapyrusImage getHighlightBackgroundImage() {
        return mHighlightedBackgroundImage;
    }

    public PapyrusImage getHighlightedImage() {
        return mHighlightedImage;
    }

    public int getHighlightedLabelColor() {
        return mHighlightedLabelColor;
    }

    public PapyrusImage getImage() {
        return mImage;
    }

    public String getLabel() {
        return mLabel;
    }

    public BKView.BKTextAlignment getLabelAlignment() {
        return mButton.getTitleAlignment();
    }

    public int getLabelColor() {
        return mLabelColor;
    }

    public PapyrusFont getLabelFont() {
        return mButton.getTitleFont();
    }

    public BKView.BKLineBreakMode getLineBreakMode() {
        return mButton.getLineBreakMode();
    }

    public int getNumberOfLines() {
        return mButton.getNumberOfLines();
    }

    public BKView.BKContentMode getScaleMode() {
        return mButton.getScaleMode();
    }

    public PapyrusObject.PapyrusSelectMode getSelectMode() {
        return mSelectMode;
    }

    public PapyrusImage getSelectedBackgroundImage() {
        return mSelectedBackgroundImage;
    }

    public PapyrusImage getSelectedImage() {
        return mSelectedImage;
    }

    public String getSelectedLabel() {
        return mSelectedLabel;
    }

    public int getSelectedLabelColor() {
        return mSelectedLabelColor;
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        // Saved state is one key: "paired" takes precedence over the selection, otherwise
        // "selected" or "deselected".
        HashMap<String, Object> params = new HashMap<String, Object>();
        String value = isSelected() ? "selected" : "deselected";
        if (isPaired())
            value = "paired";

        params.put("state", value);
        return params;
    }

    @Override
    public String getValue() {
        // An unselected checkbox contributes an empty string, so only checked boxes report the
        // inherited value.
        if (isSelected())
            return super.getValue();
        else
            return "";
    }

    @Override
    public void invokeAction() {
        // After the inherited action, exactly one pair runs: action then script for selected, or
        // action then script for deselected.
        super.invokeAction();
        if (isSelected()) {
            performActionWhenSelected();
            performScriptWhenSelected();
        } else if (!isSelected()) {
            performActionWhenDeselected();
            performScriptWhenDeselected();
        }
    }

    @Override
    public boolean isEnabled() {
        // Reads the button's flag, so toggleState's guard follows whatever setEnabled last pushed
        // to the button.
        return mButton.isEnabled();
    }

    public boolean isLabelHidden() {
        return mLabelHidden;
    }

    @Override
    public boolean isRightAnswer() {
        /* CASE 1 */
        {
            // A checkbox with a pair property counts as right as soon as it is paired; if not
            // paired it falls through to the answer check.
            Object pairId = valueForProperty("pair", null);
            if (pairId != null) {
                if (isPaired())
                    return true;
            }
        }

        /* CASE 2 */
        {
            // With the default "undefined", neither comparison matches, so an unpaired box without
            // an answer is never right. Example: answer "deselected" and box unchecked gives true.
            String answer = valueForProperty("answer", "undefined");
            if (answer.equals("selected") && isSelected())
                return true;
            if (answer.equals("deselected") && !isSelected())
                return true;
        }

        /* otherwise */
        return false;
    }

    @Override
    public boolean isSelected() {
        return mButton.isSelected();
    }

    /**
     * Mirrors isRightAnswer case by case and returns its exact opposite, so an unpaired box with
     * no answer property counts as wrong.
     */
    @Override
    public boolean isWrongAnswer() {
        /* CASE 1 */
        {
            Object pairId = valueForProperty("pair", null);
            if (pairId != null) {
                if (isPaired())
                    return false;
            }
        }

        /* CASE 2 */
        {
            String answer = valueForProperty("answer", "undefined");
            if (answer.equals("selected") && isSelected())
                return false;
            if (answer.equals("deselected") && !isSelected())
                return false;
        }

        /* otherwise */
        return true;
    }

    /**
     * Fires only when action-when-deselected is set, wrapping params-when-deselected in
     * PapyrusDataActionParams for the delegate; performActionWhenSelected does the same with the
     * selected keys.
     */
    public void performActionWhenDeselected() {
        String action = valueForProperty("action-when-deselected", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-deselected");
            PapyrusDataActionParams dataParams = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, action, dataParams);
        }
    }

    public void performActionWhenSelected() {
        String action = valueForProperty("action-when-selected", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-selected");
            PapyrusDataActionParams dataParams = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, action, dataParams);
        }
    }

    /**
     * Requests the script through the delegate only when script-when-deselected is set; the form
     * value may be null and is passed through as is.
     */
    public void performScriptWhenDeselected() {
        String script = valueForProperty("script-when-deselected", null);
        if (script != null) {
            String form = valueForProperty("form-when-deselected", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    public void performScriptWhenSelected() {
        String script = valueForProperty("script-when-selected", null);
        if (script != null) {
            String form = valueForProperty("form-when-selected", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    /**
     * Releases the inherited resources first, then each of the nine retained images.
     */
    @Override
    public void release() {
        super.release();
        releaseImage(mImage);
        releaseImage(mHighlightedImage);
        releaseImage(mSelectedImage);
        releaseImage(mDisabledImage);
        releaseImage(mAnswerImage);
        releaseImage(mBackgroundImage);
        releaseImage(mHighlightedBackgroundImage);
        releaseImage(mSelectedBackgroundImage);
        releaseImage(mDisabledBackgroundImage);
    }

    @Override
    public void resetStateParams() {
        // Returns to the object's declared selected property, clears pairing and hides the answer
        // view; setSelected also refreshes related sections and objects.
        setSelected(boolValueForProperty("selected", false));
        setPaired(false);
        mAnswerView.setHidden(true);
    }

    @Override
    public void restoreState() {
        // Related sections and objects are reapplied after the inherited restore, so their
        // visibility matches the restored selection.
        super.restoreState();
        updateRelatedSections();
        updateRelatedObjects();
    }

    public void setAnswerImage(PapyrusImage answerImage) {
        // A null argument clears the field but pushes nothing to the answer view, which keeps
        // whatever drawable it already had.
        releaseImage(mAnswerImage);
        mAnswerImage = retainImage(answerImage);
        if (answerImage != null)
            mAnswerView.setImageDrawable(mAnswerImage.getDrawable());
    }

    @Override
    public void setAnswerVisible(boolean visible) {
        // Has no effect when answer is "undefined", so checkboxes without an answer never show the
        // answer image.
        String answer = valueForProperty("answer", "undefined");
        if (!answer.equals("undefined")) {
            if (visible) {
                mAnswerView.setHidden(false);
                return;
            }

            mAnswerView.setHidden(true);
        }
    }

    public void setContentBackgroundImage(PapyrusImage contentBackgroundImage) {
        // Writes slots 0 and 2; setDisabledBackgroundImage also writes slot 2, so whichever of the
        // two runs last decides that slot.
        releaseImage(mBackgroundImage);
        mBackgroundImage = retainImage(contentBackgroundImage);
        Drawable image = mBackgroundImage != null ? mBackgroundImage.getDrawable() : null;
        mButton.setBackgroundDrawable(image, 0);
        mButton.setBackgroundDrawable(image, 2);
    }

    public void setContentPadding(Side contentEdgeInsets) {
        mButton.setContentEdgeInsets(contentEdgeInsets);
    }

    public void setContentSpacing(float contentSpacing) {

    }

    /**
     * Writes slots 2 and 6; slot 6 is shared with setSelectedBackgroundImage and slot 2 with
     * setContentBackgroundImage.
     */
    public void setDisabledBackgroundImage(PapyrusImage disabledBackgroundImage) {
        releaseImage(mDisabledBackgroundImage);
        mDisabledBackgroundImage = retainImage(disabledBackgroundImage);
        Drawable image = mDisabledBackgroundImage != null ? mDisabledBackgroundImage.getDrawable() : null;
        mButton.setBackgroundDrawable(image, 2);
        mButton.setBackgroundDrawable(image, 6);
    }

    /**
     * Shares slot 2 with setImage and slot 6 with setSelectedImage, so a later call to either
     * replaces this image in that slot.
     */
    public void setDisabledImage(PapyrusImage disabledImage) {
        releaseImage(mDisabledImage);
        mDisabledImage = retainImage(disabledImage);
        Drawable image = mDisabledImage != null ? mDisabledImage.getDrawable() : null;
        mButton.setImageDrawable(image, 2);
        mButton.setImageDrawable(image, 6);
    }

    public void setDisabledLabel(String disabledLabel) {
        // Only slot 2 gets a title; setLabelHidden never touches it, so a disabled label stays
        // visible while other labels are hidden.
        mDisabledLabel = disabledLabel;
        mButton.setTitle(mDisabledLabel, 2);
    }

    public void setDisabledLabelColor(int disabledLabelColor) {
        mDisabledLabelColor = disabledLabelColor;
        mButton.setTitleColor(mDisabledLabelColor, 2);
        mButton.setTitleColor(mDisabledLabelColor, 6);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Kept in step with the button because isEnabled reads the button, not the inherited
        // state.
        super.setEnabled(enabled);
        mButton.setEnabled(enabled);
    }

    public void setHighlightedBackgroundImage(PapyrusImage highlightedBackgroundImage) {
        releaseImage(mHighlightedBackgroundImage);
        mHighlightedBackgroundImage = retainImage(highlightedBackgroundImage);
        Drawable image = mHighlightedBackgroundImage != null ? mHighlightedBackgroundImage.getDrawable() : null;
        mButton.setBackgroundDrawable(image, 1);
        mButton.setBackgroundDrawable(image, 5);
    }

    public void setHighlightedImage(PapyrusImage highlightedImage) {
        releaseImage(mHighlightedImage);
        mHighlightedImage = retainImage(highlightedImage);
        Drawable image = mHighlightedImage != null ? mHighlightedImage.getDrawable() : null;
        mButton.setImageDrawable(image, 1);
        mButton.setImageDrawable(image, 5);
    }

    public void setHighlightedLabelColor(int highlightedLabelColor) {
        mHighlightedLabelColor = highlightedLabelColor;
        mButton.setTitleColor(mHighlightedLabelColor, 1);
        mButton.setTitleColor(mHighlightedLabelColor, 5);
    }

    /**
     * Called both directly and from the image-load callbacks via didLoadImage; writes slots 0 and
     * 2.
     */
    public void setImage(PapyrusImage image) {
        releaseImage(mImage);
        mImage = retainImage(image);
        Drawable img = mImage != null ? mImage.getDrawable() : null;
        mButton.setImageDrawable(img, 0);
        mButton.setImageDrawable(img, 2);
    }

    public void setLabel(String label) {
        mLabel = label;
        mButton.setTitle(mLabel, 0);
    }

    public void setLabelAlignment(BKView.BKTextAlignment labelAlignment) {
        mButton.setTitleAlignment(labelAlignment);
    }

    /**
     * Slot 2 is shared with setDisabledLabelColor; setObject sets the disabled color after this
     * one, so disabled text keeps its own color.
     */
    public void setLabelColor(int labelColor) {
        mLabelColor = labelColor;
        mButton.setTitleColor(mLabelColor, 0);
        mButton.setTitleColor(mLabelColor, 2);
    }

    public void setLabelFont(PapyrusFont labelFont) {
        mButton.setTitleFont(labelFont);
    }

    /**
     * Clears or restores the titles in slots 0 and 4 only; restoring uses the stored strings, so
     * labels set while hidden are shown on unhide.
     */
    public void setLabelHidden(boolean labelHidden) {
        mLabelHidden = labelHidden;
        if (mLabelHidden) {
            mButton.setTitle(null, 0);
            mButton.setTitle(null, 4);
        } else {
            mButton.setTitle(mLabel, 0);
            mButton.setTitle(mSelectedLabel, 4);
        }

    }

    public void setLineBreakMode(BKView.BKLineBreakMode lineBreakMode) {
        mButton.setLineBreakMode(lineBreakMode);
    }

    public void setNumberOfLines(int numberOfLines) {
        mButton.setNumberOfLines(numberOfLines);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // Order matters: texts, colors and synchronous images first, then enabled before selected
        // so selection rules can override the enabled property, then label hiding, then image
        // loads whose callbacks may replace earlier values.
        super.setObject(object, helper);

        // label
        setLabel(valueForProperty("label"));
        setSelectedLabel(valueForProperty("selected-label", null));
        setDisabledLabel(valueForProperty("disable-label", null));

        // image
        setImage(object.isLazyLoading() ? null : imageForProperty("image", isImageDownloadable()));
        // Background colors become images here; any background image property loaded further down
        // replaces them in the same slots.
        setHighlightedBackgroundImage(imageWithColorForProperty("highlight-background-color"));
        setSelectedBackgroundImage(imageWithColorForProperty("selected-background-color"));
        setDisabledBackgroundImage(imageWithColorForProperty("disable-background-color"));
        setLabelFont(helper.resolveFontForProperty("label-font", "1"));
        setLineBreakMode(lineBreakModeForProperty("line-break-mode", mButton.getLineBreakMode()));
        setLabelAlignment(textAlignmentForProperty("label-align", mButton.getTitleAlignment()));
        setNumberOfLines(intValueForProperty("number-of-lines", mButton.getNumberOfLines()));
        // Each color falls back to the current field value; disabled is set last, so it wins slots
        // 2 and 6 over the normal and selected colors.
        setLabelColor(colorForProperty("label-color", mLabelColor));
        setHighlightedLabelColor(colorForProperty("highlight-label-color", mHighlightedLabelColor));
        setSelectedLabelColor(colorForProperty("selected-label-color", mSelectedLabelColor));
        setDisabledLabelColor(colorForProperty("disable-label-color", mDisabledLabelColor));
        setContentPadding(helper.resolveSideForProperty("content-padding"));
        setContentSpacing(helper.resolveLengthForProperty("content-spacing"));

        setScaleMode(contentModeForProperty("scale-mode", mButton.getScaleMode()));
        setSelectMode(selectModeForProperty("select-mode", PapyrusObject.PapyrusSelectMode.Multiple));
        // setSelected runs after this and may call setEnabled again when enable-when-selected or
        // disable-when-selected is set.
        setEnabled(boolValueForProperty("enabled", true));
        setSelected(boolValueForProperty("selected", false));
        setLabelHidden(boolValueForProperty("label-hidden", false));

        // [lazy loading] image-url
        if (getImage() == null) {
            // An image-url takes priority over the image property; a hit in the resource loader's
            // cache is applied immediately without loading.
            Uri uri = URLForProperty("image-url");
            if (uri != null) {
                // The cache name is derived from the URL so the same lookup key is shared with the
                // loader.
                String cacheName = getImageCacheNameForURL(uri);
                PapyrusImage cachedImage = getResourceLoader().cachedImageNamed(cacheName);
                if (cachedImage == null) {
                    loadImageAtURL(uri, null, new RunBlock() {
                        public void run(Object param) {
                            PapyrusImage image = (PapyrusImage) param;
                            didLoadImage(image);
                        }
                    });
                } else {
                    setImage(cachedImage);
                }
            } else {
                // Without a URL, the image property is loaded and handed to didLoadImage. If no
                // image has been set by the time this returns, the default image is used, and a
                // callback that runs afterwards replaces it.
                loadImageForProperty("image", new RunBlock() {
                    public void run(Object param) {
                        PapyrusImage image = (PapyrusImage) param;
                        didLoadImage(image);
                    }
                });
            }

            // 画像が存在しない場合は、デフォルト画像をセットする。
            if (getImage() == null)
                setImage(getDefaultImage());
        }

        // The remaining images are all loaded the same way; each callback goes straight to its
        // setter, which releases the previous image in that slot.
        loadImageForProperty("highlight-image", new RunBlock() {
            public void run(Object param) {
                PapyrusImage image = (PapyrusImage) param;
                setHighlightedImage(image);
            }
        });
        loadImageForProperty("selected-image", new RunBlock() {
            public void run(Object param) {
                PapyrusImage image = (PapyrusImage) param;
                setSelectedImage(image);
            }
        });
        loadImageForProperty("disable-image", new RunBlock() {
            public void run(Object param) {
                PapyrusImage image = (PapyrusImage) param;
                setDisabledImage(image);
            }
        });
        loadImageForProperty("answer-image", new RunBlock() {
            public void run(Object param) {
                PapyrusImage image = (PapyrusImage) param;
                setAnswerImage(image);
            }
        });
        loadImageForProperty("content-background-image", new RunBlock() {
            public void run(Object param) {
                PapyrusImage image = (PapyrusImage) param;
                setContentBackgroundImage(image);
            }
        });
        loadImageForProperty("highlight-background-image", new RunBlock() {
            public void run(Object param) {
                PapyrusImage image = (PapyrusImage) param;
                setHighlightedBackgroundImage(image);
            }
        });
        loadImageForProperty("selected-background-image", new RunBlock() {
            public void run(Object param) {
                PapyrusImage image = (PapyrusImage) param;
                setSelectedBackgroundImage(image);
            }
        });
        loadImageForProperty("disable-background-image", new RunBlock() {
            public void run(Object param) {
                PapyrusImage image = (PapyrusImage) param;
                setDisabledBackgroundImage(image);
            }
        });
    }

    @Override
    public void setProperties(HashMap<String, Object> params) {
        // After the inherited handling, only "selected" and "label" are applied here; other keys
        // are left to the superclass.
        super.setProperties(params);
        Set<String> keys = params.keySet();
        for (String key : keys) {
            String value = BKHashMap.getStringForKey(params, key);
            if (key.equals("selected")) {
                // Only the exact string "yes" selects; any other value deselects.
                setSelected(value.equals("yes"));
            } else if (key.equals("label")) {
                setLabel(value);
            }
        }
    }

    /**
     * Applied to both views so the answer image scales like the button content.
     */
    public void setScaleMode(BKView.BKContentMode scaleMode) {
        mButton.setScaleMode(scaleMode);
        mAnswerView.setScaleMode(scaleMode);
    }

    public void setSelectMode(PapyrusObject.PapyrusSelectMode selectMode) {
        mSelectMode = selectMode;
    }

    /**
     * Every selection change goes through here, including presses, group clearing, property
     * updates and state restores, so these side effects run on each of them.
     */
    @Override
    public void setSelected(boolean selected) {
        mButton.setSelected(selected);

        // The four property rules run in order, so if both enable-when-selected and
        // disable-when-selected are set, the disable rule wins; likewise hides-when-selected wins
        // over shows-when-selected.
        boolean enableWhenSelected = boolValueForProperty("enable-when-selected", false);
        if (enableWhenSelected)
            setEnabled(selected);
        boolean disableWhenSelected = boolValueForProperty("disable-when-selected", false);
        if (disableWhenSelected)
            setEnabled(!selected);
        boolean showsWhenSelected = boolValueForProperty("shows-when-selected", false);
        if (showsWhenSelected)
            setHidden(!selected);
        boolean hidesWhenSelected = boolValueForProperty("hides-when-selected", false);
        if (hidesWhenSelected)
            setHidden(selected);

        // Sections are updated before objects; both read the new selection of this box and its
        // group.
        updateRelatedSections();
        updateRelatedObjects();
    }

    /**
     * Writes slots 4 and 6; slot 6 is also written by setDisabledBackgroundImage, so the later
     * call wins there.
     */
    public void setSelectedBackgroundImage(PapyrusImage selectedBackgroundImage) {
        releaseImage(mSelectedBackgroundImage);
        mSelectedBackgroundImage = retainImage(selectedBackgroundImage);
        Drawable image = mSelectedBackgroundImage != null ? mSelectedBackgroundImage.getDrawable() : null;
        mButton.setBackgroundDrawable(image, 4);
        mButton.setBackgroundDrawable(image, 6);
    }

    public void setSelectedImage(PapyrusImage selectedImage) {
        releaseImage(mSelectedImage);
        mSelectedImage = retainImage(selectedImage);
        Drawable image = mSelectedImage != null ? mSelectedImage.getDrawable() : null;
        mButton.setImageDrawable(image, 4);
        mButton.setImageDrawable(image, 6);
    }

    public void setSelectedLabel(String selectedLabel) {
        mSelectedLabel = selectedLabel;
        mButton.setTitle(mSelectedLabel, 4);
    }

    public void setSelectedLabelColor(int selectedLabelColor) {
        mSelectedLabelColor = selectedLabelColor;
        mButton.setTitleColor(mSelectedLabelColor, 4);
        mButton.setTitleColor(mSelectedLabelColor, 6);
    }

    @Override
    public void setStateParams(HashMap<String, Object> params) {
        // A missing state reads as "deselected". Only "selected" selects; "paired" restores as
        // deselected plus paired, and other values leave the paired flag unchanged.
        String state = BKHashMap.getStringForKey(params, "state", "deselected");
        setSelected(state.equals("selected"));

        if (state.equals("paired"))
            setPaired(true);
    }

    @Override
    public void toggleState() {
        // Acts like a real press, including group clearing and actions, but only when the button
        // is enabled.
        if (isEnabled())
            buttonPressed(mButton);
    }

    public void updateRelatedObjects() {
        // Works on a copy so removeAll leaves the list returned by getRelatedObjects unchanged.
        // When this box is unselected in a group, identifiers still claimed by any selected peer
        // are kept out of the hide list.
        ArrayList identifiers = new ArrayList<>(getRelatedObjects());

        String group = valueForProperty("group", null);
        // Example: this box relates to [x, y] and a selected peer relates to [y]; unchecking this
        // box hides only x, so y stays shown.
        if (group != null && !isSelected()) {
            ArrayList<PapyrusCheckBox> checkBoxes = getCheckBoxesForGroup(group);
            for (PapyrusCheckBox checkBox : checkBoxes) {
                if (checkBox.isSelected()) {
                    ArrayList relatedObjects = checkBox.getRelatedObjects();
                    identifiers.removeAll(relatedObjects);
                }
            }
        }

        if (isSelected()) {
            showObjectViewsForIdentifiers(identifiers);
        } else {
            hideObjectViewsForIdentifiers(identifiers);
        }
    }

    public void updateRelatedSections() {
        // Same rule as updateRelatedObjects, applied to section identifiers.
        ArrayList identifiers = new ArrayList<>(getRelatedSections());

        String group = valueForProperty("group", null);
        if (group != null && !isSelected()) {
            ArrayList<PapyrusCheckBox> checkBoxes = getCheckBoxesForGroup(group);
            for (PapyrusCheckBox checkBox : checkBoxes) {
                if (checkBox.isSelected()) {
                    ArrayList relatedSections = checkBox.getRelatedSections();
                    identifiers.removeAll(relatedSections);
                }
            }
        }

        if (isSelected()) {
            showSectionsForIdentifiers(identifiers);
        } else {
            hideSectionsForIdentifiers(identifiers);
        }
    }

    @Override
    public boolean validate() {
        // Only checkboxes with valid-when-selected are checked; every other checkbox always
        // passes.
        boolean validWhenSelected = boolValueForProperty("valid-when-selected", false);
        if (validWhenSelected) {
            String group = valueForProperty("group", null);
            // In Single mode with a group, the group passes if any member is selected, including
            // this one; an alert shows message-when-invalid, or an empty string.
            if ((group != null && getSelectMode() == PapyrusObject.PapyrusSelectMode.Single)) {
                if (!isButtonsSelectedForGroup(group)) {
                    String message = valueForProperty("message-when-invalid", null);
                    alertMessage(message != null ? message : "");
                    return false;
                }
            } else if (valueForProperty("id", null) != null && !isSelected()) {
                String message = valueForProperty("message-when-invalid", null);
                alertMessage(message != null ? message : "");
                return false;
            }
        }
        return true;
    }
}
