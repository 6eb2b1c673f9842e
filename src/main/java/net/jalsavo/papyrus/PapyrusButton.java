/*
 * Button control that wraps a BKButton child and maps object properties onto that child's
 * per-state titles, title colors and drawables. setObject reads each property and passes it
 * through a setter. Image setters release the previous image and retain the new one, and
 * asynchronous image loads call back into the same setters. startActivityIndicator and
 * stopActivityIndicator must be paired: between them, setEnabled only records the requested state
 * in mLastEnabled, and stop applies it. getSizeWithHelper computes a preferred size statically,
 * without needing an instance.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusButton extends PapyrusInputControl {
    /**
     * Child view that draws the button and receives taps; most getters read straight from it, so
     * it must exist (created in initSubviews) before they are called.
     */
    protected BKButton mButton;
    /**
     * The nine image slots below each hold an image retained by its setter, released when replaced
     * and again in release.
     */
    private PapyrusImage mImage;
    private PapyrusImage mHighlightedImage;
    private PapyrusImage mSelectedImage;
    private PapyrusImage mDisabledImage;
    private PapyrusImage mBackgroundImage;
    private PapyrusImage mHighlightedBackgroundImage;
    private PapyrusImage mSelectedBackgroundImage;
    private PapyrusImage mDisabledBackgroundImage;
    private PapyrusImage mMaskImage;
    /**
     * Created lazily by setMaskImage on the first non-null mask and then kept for the life of the
     * button.
     */
    protected ImageView mMaskView;
    private String mLabel;
    private String mSelectedLabel;
    private String mDisabledLabel;
    /**
     * Title shown while the activity indicator runs; when null, startActivityIndicator shows the
     * superclass indicator instead.
     */
    private String mWaitingLabel;
    private int mLabelColor;
    private int mHighlightedLabelColor;
    private int mSelectedLabelColor;
    private int mDisabledLabelColor;
    private boolean mLabelHidden;
    private BKView.BKContentMode mScaleMode;

    /**
     * True between startActivityIndicator and stopActivityIndicator; while set, setEnabled defers
     * instead of applying.
     */
    protected boolean mActivityStarted;
    /**
     * Enabled state to restore when the activity indicator stops, snapshotted at the end of
     * setObject and again when the indicator starts.
     */
    protected boolean mLastEnabled;

    /**
     * Preferred size falls back in order: content-size, the image property, default-image, then
     * the measured label. A (0,0) size at each stage means nothing was found. Padding is then
     * added to the result; for example, a label measuring 80x20 with 4 of padding on every side
     * yields 88x28.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        Size contentSize = helper.resolveSizeForProperty("content-size");
        if (contentSize.equals(new Size(0f, 0f))) {
            String imageName;
            imageName = helper.valueForProperty("image");
            if (imageName.length() > 0) {
                contentSize = PapyrusObjectView.getSizeForImageNamed(imageName, helper);
            }

            // default-image is consulted only when the image name was empty or gave no size.
            if (contentSize.equals(new Size(0f, 0f))) {
                imageName = helper.valueForProperty("default-image");
                if (imageName.length() > 0) {
                    contentSize = PapyrusObjectView.getSizeForImageNamed(imageName, helper);
                }
            }
        }

        // The label is measured only when neither content-size nor either image produced a size.
        if (contentSize.equals(new Size(0f, 0f))) {
            String label = helper.valueForProperty("label");
            PapyrusFont font = helper.resolveFontForProperty("label-font", "1");
            float lineSpacing = helper.resolveLengthForProperty("line-spacing");
            BKView.BKLineBreakMode lineBreakMode = helper.lineBreakModeForProperty("line-break-mode", BKView.BKLineBreakMode.WordWrapping);
            int numberOfLines = helper.intValueForProperty("number-of-lines", 1);

            contentSize = PapyrusObjectView.getSizeForLabel(label, font, lineSpacing, lineBreakMode, numberOfLines, helper);
        }

        Side contentPadding = helper.resolveSideForProperty("content-padding");
        // Padding is skipped only when all four sides are zero.
        if (!contentPadding.equals(new Side(0f, 0f, 0f, 0f))) {
            contentSize.width += contentPadding.left + contentPadding.right;
            contentSize.height += contentPadding.top + contentPadding.bottom;
        }

        return contentSize;
    }

    public PapyrusButton(Context context, Rect bounds) {
        super(context, bounds);
    }

    /**
     * Bound by the string "buttonPressed" in initSubviews, so this name must stay in step with
     * that call.
     */
    public void buttonPressed(View target) {
        invokeAction();
    }

    /**
     * Completion target for the image-url and image loads in setObject; the loaded image becomes
     * the normal-state image.
     */
    public void didLoadImage(PapyrusImage image)
    {
        setImage(image);
    }

    public PapyrusImage getContentBackgroundImage() {
        return mBackgroundImage;
    }

    /**
     * Padding is kept only on the inner button as edge insets, not in a field here.
     */
    public Side getContentPadding() {
        return mButton.getContentEdgeInsets();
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

    @Override
    public Rect getIndicatorBounds() {
        // Bounds inset by the content padding, in local coordinates. For example, bounds of 100x40
        // with left and right padding of 10 and top and bottom padding of 5 give (10, 5, 80, 30).
        float x = getContentPadding().left;
        float y = getContentPadding().top;
        float width = getBounds().width - (getContentPadding().left + getContentPadding().right);
        float height = getBounds().height - (getContentPadding().top + getContentPadding().bottom);
        return new Rect(x, y, width, height);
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

    public PapyrusImage getMaskImage() {
        return mMaskImage;
    }

    public int getNumberOfLines() {
        return mButton.getNumberOfLines();
    }

    public BKView.BKContentMode getScaleMode() {
        return mScaleMode;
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

    public String getWaitingLabel() {
        return mWaitingLabel;
    }

    @Override
    protected void initAttributes() {
        // These colors are the fallbacks that setObject passes to colorForProperty when a color
        // property is absent.
        super.initAttributes();

        mLabelColor = Color.argb(255, 0, 0, 0); // black
        mHighlightedLabelColor = Color.argb(255, 0, 0, 0); // black
        mSelectedLabelColor = Color.argb(255, 0, 0, 0); // black
        mDisabledLabelColor = Color.argb(255, 179, 179, 179); // gray
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The inner button takes the control's bounds. The alignment, wrapping, line count and
        // scale modes set here act as defaults that setObject reads back when the matching
        // property is missing.
        mButton = new BKButton(getContext(), getBounds());
        mButton.setAutoresizingMask(18);
        mButton.setTitleAlignment(BKView.BKTextAlignment.Center);
        mButton.setLineBreakMode(BKView.BKLineBreakMode.WordWrapping);
        mButton.setNumberOfLines(1);
        mButton.setScaleMode(BKView.BKContentMode.FILL);
        mButton.setBackgroundScaleMode(BKView.BKContentMode.FILL);
        mButton.setActualMode(false);
        mButton.addTargetWithAction(this, "buttonPressed");

        addView(mButton);
    }

    @Override
    public boolean isEnabled() {
        // Reports the inner button's state, so it returns false while the activity indicator has
        // disabled it.
        return mButton.isEnabled();
    }

    public boolean isHighlighted() {
        return mButton.isHighlighted();
    }

    public boolean isLabelHidden() {
        return mLabelHidden;
    }

    @Override
    public boolean isSelected() {
        return mButton.isSelected();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getMeasuredWidth() == 0 && getMeasuredHeight() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void release() {
        // Balances the retain made by each image setter; every one of the nine slots is released
        // here.
        super.release();

        releaseImage(mImage);
        releaseImage(mHighlightedImage);
        releaseImage(mSelectedImage);
        releaseImage(mDisabledImage);
        releaseImage(mMaskImage);
        releaseImage(mBackgroundImage);
        releaseImage(mHighlightedBackgroundImage);
        releaseImage(mSelectedBackgroundImage);
        releaseImage(mDisabledBackgroundImage);
    }

    public void setContentBackgroundImage(PapyrusImage image) {
        // Releasing before retaining keeps the counts balanced; passing null clears the slot and
        // the drawable.
        releaseImage(mBackgroundImage);
        mBackgroundImage = retainImage(image);

        Drawable background = null;
        if (mBackgroundImage != null) {
            background = mBackgroundImage.getDrawable();
        }

        // Writes state keys 0 and 2, the same keys setImage writes, so whichever of the two runs
        // last supplies the drawable for them.
        mButton.setBackgroundDrawable(background, 0);
        mButton.setBackgroundDrawable(background, 2);
    }

    public void setContentPadding(Side contentPadding) {
        mButton.setContentEdgeInsets(contentPadding);
    }

    public void setDisabledBackgroundImage(PapyrusImage image) {
        releaseImage(mDisabledBackgroundImage);
        mDisabledBackgroundImage = retainImage(image);

        Drawable background = null;
        if (mDisabledBackgroundImage != null) {
            background = mDisabledBackgroundImage.getDrawable();
        }

        // Shares keys 2 and 6 with setDisabledImage; the later call wins.
        mButton.setBackgroundDrawable(background, 2);
        mButton.setBackgroundDrawable(background, 6);
    }

    public void setDisabledImage(PapyrusImage image) {
        releaseImage(mDisabledImage);
        mDisabledImage = retainImage(image);

        Drawable background = null;
        if (mDisabledImage != null) {
            background = mDisabledImage.getDrawable();
        }

        mButton.setBackgroundDrawable(background, 2);
        mButton.setBackgroundDrawable(background, 6);
    }

    public void setDisabledLabel(String disabledLabel) {
        mDisabledLabel = disabledLabel;

        // The disabled title is set for keys 2 and 6.
        mButton.setTitle(disabledLabel, 2);
        mButton.setTitle(mDisabledLabel, 6);
    }

    public void setDisabledLabelColor(int disabledLabelColor) {
        mDisabledLabelColor = disabledLabelColor;

        mButton.setTitleColor(disabledLabelColor, 2);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // While the indicator runs, the request is only recorded, so the button stays disabled
        // until stopActivityIndicator applies the recorded value.
        if (mActivityStarted) {
            mLastEnabled = enabled;
            return;
        }

        // Both the superclass and the inner button are updated so that isEnabled, which reads the
        // inner button, matches.
        super.setEnabled(enabled);

        mButton.setEnabled(enabled);
    }

    public void setHighlighted(boolean highlighted) {
        mButton.setHighlighted(highlighted);
    }

    public void setHighlightedBackgroundImage(PapyrusImage image) {
        releaseImage(mHighlightedBackgroundImage);
        mHighlightedBackgroundImage = retainImage(image);

        Drawable background = null;
        if (mHighlightedBackgroundImage != null) {
            background = mHighlightedBackgroundImage.getDrawable();
        }
        // Shares keys 1 and 5 with setHighlightedImage.
        mButton.setBackgroundDrawable(background, 1);
        mButton.setBackgroundDrawable(background, 5);
    }

    public void setHighlightedImage(PapyrusImage image) {
        releaseImage(mHighlightedImage);
        mHighlightedImage = retainImage(image);

        Drawable background = null;
        if (mHighlightedImage != null) {
            background = mHighlightedImage.getDrawable();
        }
        mButton.setBackgroundDrawable(background, 1);
        mButton.setBackgroundDrawable(background, 5);
    }

    public void setHighlightedLabelColor(int highlightedLabelColor) {
        mHighlightedLabelColor = highlightedLabelColor;

        mButton.setTitleColor(highlightedLabelColor, 1);
        mButton.setTitleColor(mHighlightedLabelColor, 5);
    }

    public void setImage(PapyrusImage image) {
        releaseImage(mImage);
        mImage = retainImage(image);

        Drawable background = null;
        if (mImage != null) {
            background = mImage.getDrawable();
        }
        mButton.setBackgroundDrawable(background, 0);
        mButton.setBackgroundDrawable(background, 2);
    }

    public void setLabel(String label) {
        mLabel = label;
        // The normal title is set for keys 0 and 1.
        mButton.setTitle(label, 0);
        mButton.setTitle(mLabel, 1);
    }

    public void setLabelAlignment(BKView.BKTextAlignment labelAlignment) {
        mButton.setTitleAlignment(labelAlignment);
    }

    public void setLabelColor(int labelColor) {
        mLabelColor = labelColor;
        mButton.setTitleColor(labelColor, 0);
    }

    public void setLabelFont(PapyrusFont labelFont) {
        mButton.setTitleFont(labelFont);
    }

    public void setLabelHidden(boolean labelHidden) {
        mLabelHidden = labelHidden;
        // Hiding clears the titles for keys 0 and 4.
        if (mLabelHidden) {
            mButton.setTitle(null, 0);
            mButton.setTitle(null, 4);
        }
        else {
            mButton.setTitle(mSelectedLabel, 4);
        }
    }

    public void setLineBreakMode(BKView.BKLineBreakMode lineBreakMode) {
        mButton.setLineBreakMode(lineBreakMode);
    }

    public void setMaskImage(PapyrusImage maskImage) {
        releaseImage(mMaskImage);
        mMaskImage = retainImage(maskImage);

        // The mask view is added as a child of mButton so that it overlays the button. A later
        // null mask leaves the view in place and only clears its drawable.
        if (mMaskView == null && mMaskImage != null) {
            mMaskView = new ImageView(getContext());
            BKView.setAutoresizingMask(mMaskView, 18);
            mMaskView.setBackgroundColor(0);
            mButton.addView(mMaskView);
        }

        if (mMaskView != null) {
            Drawable mask = null;
            if (mMaskImage != null) {
                mask = mMaskImage.getDrawable();
            }
            mMaskView.setImageDrawable(mask);
        }
    }

    public void setNumberOfLines(int numberOfLines) {
        mButton.setNumberOfLines(numberOfLines);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // The superclass runs first so that the property lookups below read the new object.
        super.setObject(object, helper);

        setLabel(valueForProperty("label", null));
        setSelectedLabel(valueForProperty("selected-label", null));
        setDisabledLabel(valueForProperty("disable-label", null));
        setWaitingLabel(valueForProperty("waiting-label", null));
        // For lazy-loading objects the synchronous lookup is skipped, leaving getImage null so
        // that the asynchronous path below runs.
        setImage(object.isLazyLoading() ? null : imageForProperty("image", isImageDownloadable()));
        // Highlight, selected and disabled background colors are turned into images and go through
        // the image setters.
        setHighlightedBackgroundImage(imageWithColorForProperty("highlight-background-color"));
        setSelectedBackgroundImage(imageWithColorForProperty("selected-background-color"));
        setDisabledBackgroundImage(imageWithColorForProperty("disable-background-color"));
        setMaskImage(resizableImageForProperty("mask-image"));
        setLabelFont(helper.resolveFontForProperty("label-font", "1"));
        // The inner button's current values serve as defaults, so absent properties keep the
        // values from initSubviews.
        setLabelAlignment(textAlignmentForProperty("label-align", mButton.getTitleAlignment()));
        setLineBreakMode(lineBreakModeForProperty("line-break-mode", mButton.getLineBreakMode()));
        setNumberOfLines(intValueForProperty("number-of-lines", mButton.getNumberOfLines()));
        setLabelColor(colorForProperty("label-color", mLabelColor));
        setHighlightedLabelColor(colorForProperty("highlight-label-color", mHighlightedLabelColor));
        setSelectedLabelColor(colorForProperty("selected-label-color", mSelectedLabelColor));
        setDisabledLabelColor(colorForProperty("disable-label-color", mDisabledLabelColor));
        setContentPadding(helper.resolveSideForProperty("content-padding"));
        setScaleMode(contentModeForProperty("scale-mode", mButton.getScaleMode()));
        // enabled is applied before selected because setSelected may call setEnabled again
        // (enable-when-selected or disable-when-selected), so those rules override the plain
        // enabled property.
        setEnabled(boolValueForProperty("enabled", true));
        setSelected(boolValueForProperty("selected", false));
        setLabelHidden(boolValueForProperty("label-hidden", false));

        // Normal image fallback: image-url (cache first, otherwise a download), else a load of the
        // image property, then the default image if the slot is still empty. A load that completes
        // later replaces the default through didLoadImage.
        if (getImage() == null) {
            Uri imageURL = URLForProperty("image-url");
            if (imageURL != null) {
                // The cache key is derived from the URL, so a previously downloaded image is
                // reused without a new load.
                String keyName = getImageCacheNameForURL(imageURL);
                PapyrusImage cachedImage = getResourceLoader().cachedImageNamed(keyName);
                if (cachedImage == null) {
                    loadImageAtURL(imageURL, null, new RunBlock() {
                        @Override
                        public void run(Object parameter) {
                            PapyrusImage image = (PapyrusImage) parameter;
                            didLoadImage(image);
                        }
                    });
                }
                else {
                    setImage(cachedImage);
                }
            }
            else {
                loadImageForProperty("image", new RunBlock() {
                    @Override
                    public void run(Object parameter) {
                        PapyrusImage image = (PapyrusImage) parameter;
                        didLoadImage(image);
                    }
                });
            }

            if (getImage() == null) {
                setImage(getDefaultImage());
            }
        }

        // Each remaining state image loads on its own. Its callback goes through the matching
        // setter, so retain and release happen there.
        loadImageForProperty("highlight-image", new RunBlock() {
            @Override
            public void run(Object parameter) {
                PapyrusImage image = (PapyrusImage) parameter;
                PapyrusButton.this.setHighlightedImage(image);
            }
        });
        loadImageForProperty("selected-image", new RunBlock() {
            @Override
            public void run(Object parameter) {
                PapyrusImage image = (PapyrusImage) parameter;
                PapyrusButton.this.setSelectedImage(image);
            }
        });
        loadImageForProperty("disable-image", new RunBlock() {
            @Override
            public void run(Object parameter) {
                PapyrusImage image = (PapyrusImage) parameter;
                PapyrusButton.this.setDisabledImage(image);
            }
        });
        loadImageForProperty("content-background-image", new RunBlock() {
            @Override
            public void run(Object parameter) {
                PapyrusImage image = (PapyrusImage) parameter;
                PapyrusButton.this.setContentBackgroundImage(image);
            }
        });
        loadImageForProperty("highlight-background-image", new RunBlock() {
            @Override
            public void run(Object parameter) {
                PapyrusImage image = (PapyrusImage) parameter;
                PapyrusButton.this.setHighlightedBackgroundImage(image);
            }
        });
        loadImageForProperty("selected-background-image", new RunBlock() {
            @Override
            public void run(Object parameter) {
                PapyrusImage image = (PapyrusImage) parameter;
                PapyrusButton.this.setSelectedBackgroundImage(image);
            }
        });
        loadImageForProperty("disable-background-image", new RunBlock() {
            @Override
            public void run(Object parameter) {
                PapyrusImage image = (PapyrusImage) parameter;
                PapyrusButton.this.setDisabledBackgroundImage(image);
            }
        });

        // Taken after every setter has run, so this is the state a later stopActivityIndicator
        // restores.
        mLastEnabled = isEnabled();
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        // Only the selected, label and image keys are acted on here. selected becomes true only
        // for the exact string "yes".
        for (String key : properties.keySet()) {
            String value = BKHashMap.getStringForKey(properties, key);
            if (key.equals("selected")) {
                setSelected(value.equals("yes"));
            }
            else if (key.equals("label")) {
                setLabel(value);
            }
            else if (key.equals("image")) {
                // The image is loaded by name and applied in the callback through setImage.
                loadImageForName(value, new RunBlock() {
                    @Override
                    public void run(Object parameter) {
                        PapyrusImage image = (PapyrusImage) parameter;
                        PapyrusButton.this.setImage(image);
                    }
                });
            }
        }
    }

    public void setScaleMode(BKView.BKContentMode scaleMode) {
        // The same mode is applied to both the foreground and the background drawables.
        mScaleMode = scaleMode;
        mButton.setScaleMode(scaleMode);
        mButton.setBackgroundScaleMode(scaleMode);
    }

    @Override
    public void setSelected(boolean selected) {
        // Selection can drive enabled state and visibility. If both enable-when-selected and
        // disable-when-selected are true, the second call wins; for example, selecting leaves the
        // button disabled. These setEnabled calls are deferred while the indicator runs.
        mButton.setSelected(selected);

        if (boolValueForProperty("enable-when-selected", false)) {
            setEnabled(selected);
        }

        if (boolValueForProperty("disable-when-selected", false)) {
            setEnabled(!selected);
        }

        if (boolValueForProperty("shows-when-selected", false)) {
            setHidden(!selected);
        }

        if (boolValueForProperty("hides-when-selected", false)) {
            setHidden(selected);
        }
    }

    public void setSelectedBackgroundImage(PapyrusImage image) {
        releaseImage(mSelectedBackgroundImage);
        mSelectedBackgroundImage = retainImage(image);

        Drawable background = null;
        if (mSelectedBackgroundImage != null) {
            background = mSelectedBackgroundImage.getDrawable();
        }
        // Shares keys 4 and 6 with setSelectedImage.
        mButton.setBackgroundDrawable(background, 4);
        mButton.setBackgroundDrawable(background, 6);
    }

    public void setSelectedImage(PapyrusImage image) {
        releaseImage(mSelectedImage);
        mSelectedImage = retainImage(image);

        Drawable background = null;
        if (mSelectedImage != null) {
            background = mSelectedImage.getDrawable();
        }
        mButton.setBackgroundDrawable(background, 4);
        mButton.setBackgroundDrawable(background, 6);
    }

    public void setSelectedLabel(String selectedLabel) {
        mSelectedLabel = selectedLabel;
        // The selected title is set for keys 4 and 5.
        mButton.setTitle(selectedLabel, 4);
        mButton.setTitle(mSelectedLabel, 5);
    }

    public void setSelectedLabelColor(int selectedLabelColor) {
        mSelectedLabelColor = selectedLabelColor;
        mButton.setTitleColor(selectedLabelColor, 4);
    }

    public void setWaitingLabel(String waitingLabel) {
        mWaitingLabel = waitingLabel;
    }

    @Override
    public void startActivityIndicator() {
        // With no waiting label, the title becomes a single space and the superclass indicator is
        // started.
        setLabel(mWaitingLabel != null ? mWaitingLabel : " ");
        if (mWaitingLabel == null) {
            super.startActivityIndicator();
        }

        // The current state is saved before disabling. mActivityStarted is set only afterwards, so
        // setEnabled(false) is applied rather than deferred.
        mLastEnabled = isEnabled();
        setEnabled(false);

        mActivityStarted = true;
    }

    @Override
    public void stopActivityIndicator() {
        super.stopActivityIndicator();

        // The flag is cleared before restoring so that setEnabled applies mLastEnabled instead of
        // just recording it.
        mActivityStarted = false;

        setEnabled(mLastEnabled);
    }

    @Override
    public void touchesBegan(MotionEvent event) {
        // Touches reach the superclass only while the inner button is enabled.
        if (mButton.isEnabled()) {
            super.touchesBegan(event);
        }
    }
}
