/*
 * A themed bar that holds one text label and one info button. Its widgets are built in code by
 * onCreateView when no attributes are given, or looked up by tag in onInflateView after inflation,
 * and setters can replace them. setTheme and setOrientation each store their value and then re-run
 * applyTheme with both stored values, so the label and button must exist before either is called.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusBookViewPointsBar extends BKView {
    protected String mTheme;
    protected PapyrusBook.Orientation mOrientation;

    /* Widgets */
    protected BKLabel mTextLabel;
    protected BKButton mInfoButton;

    public PapyrusBookViewPointsBar(Context context) {
        super(context);
    }

    public PapyrusBookViewPointsBar(Context context, Rect rect) {
        super(context, rect);
    }

    public PapyrusBookViewPointsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewPointsBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The background takes menu color index 1 and the text takes label color index 0 from the
     * shared theme data. The info button gets the theme's info image from the BookView group for
     * state 0.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mTextLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));

        Drawable infoImage = themeData.getImageNamed("bookview_titlebar_btn_info.png", theme, "BookView");
        mInfoButton.setImageDrawable(infoImage, 0);
    }

    public BKButton getInfoButton() {
        return mInfoButton;
    }
    public BKLabel getTextLabel() {
        return mTextLabel;
    }

    @Override
    public void initSubviews() {
        // After the superclass setup, the label's font is replaced by the localized font for this
        // bar and label, with its current font as the fallback.
        super.initSubviews();

        /* Setup */
        mTextLabel.setFont(BKResources.getLocalizedFont("BookViewPointsBar", "TextLabel", mTextLabel.getFont()));
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // With no attributes the view is built in code, so both widgets are created here; with
        // attributes, onInflateView fills them instead.
        if (attrs == null) {
            mTextLabel = new BKLabel(getContext());
            mInfoButton = new BKButton(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Each widget is found by its tag, and the class argument gives its expected type.
        mTextLabel = (BKLabel)findViewWithTag("textLabel", BKLabel.class);
        mInfoButton = (BKButton)findViewWithTag("infoButton", BKButton.class);
    }

    public void setInfoButton(BKButton infoButton) {
        mInfoButton = infoButton;
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        // Only phones move the bar. The y coordinate becomes 54 dp in pixels in landscape and 64
        // dp otherwise, while x, width and height stay the same; tablets keep their frame.
        if (BaseKit.isTablet() == false) {
            boolean isLandscape = (mOrientation == PapyrusBook.Orientation.LANDSCAPE) ? true : false;
            setFrame(new Rect(
                    getFrame().x,
                    DisplayUtils.DP2PX(isLandscape ? 54.0f : 64.0f),
                    getBounds().width,
                    getBounds().height));
        }
        // The stored theme is used here, so it is still null if setTheme has not yet been called.
        applyTheme(mTheme, mOrientation);
    }

    public void setText(String text) {
        mTextLabel.setText(text);
    }

    public void setTextLabel(BKLabel textLabel) {
        mTextLabel = textLabel;
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }
}
