/*
 * Shows an exam bar with a text label and a stop button, colored and given images from the shared
 * theme data. setTheme and setOrientation each store their value and then reapply the theme using
 * both stored values, so either one may be called first. On phones, setOrientation also moves the
 * bar.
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

public class PapyrusBookViewExamBar extends BKView {

    protected BKLabel mTextLabel;
    protected BKButton mStopButton;

    protected String mTheme;
    protected PapyrusBook.Orientation mOrientation;

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        // Uses menu color index 1 and label color index 0 of the theme, while the stop button's
        // image is looked up by name.
        setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mTextLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        Drawable stopButtonImageDrawable = themeData.getImageNamed("bookview_titlebar_btn_stop.png", theme, "BookView");
        mStopButton.setImageDrawable(stopButtonImageDrawable, 0);
    }

    public BKButton getStopButton() {
        return mStopButton;
    }

    public BKLabel getTextLabel() {
        return mTextLabel;
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        mTextLabel.setFont(BKResources.getLocalizedFont("BookViewExamBar", "TextLabel", mTextLabel.getFont()));
    }

    public PapyrusBookViewExamBar(Context context) {
        super(context);
    }

    public PapyrusBookViewExamBar(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusBookViewExamBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewExamBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // Without layout attributes both subviews are built in code; otherwise onInflateView
        // assigns them from the tagged views.
        if (attrs == null) {
            mTextLabel = new BKLabel(getContext());
            mStopButton = new BKButton(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        mTextLabel = (BKLabel)findViewWithTag("textLabel", BKLabel.class);
        mStopButton  = (BKButton)findViewWithTag("stopButton", BKButton.class);
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        // Only phones reposition the bar: its top edge goes to 54 dp in landscape or 64 dp in
        // portrait, converted to pixels, while x, width and height stay the same.
        if (false == BaseKit.isTablet()) {
            boolean isLandscape = (mOrientation == PapyrusBook.Orientation.LANDSCAPE);
            Rect frame = new Rect(
                    getFrame().x,
                    DisplayUtils.DP2PX(isLandscape ? 54.0F : 64.0F),
                    getBounds().width,
                    getBounds().height
            );
            setFrame(frame);
        }
        // The theme is reapplied on tablets too, using the stored theme.
        applyTheme(mTheme, mOrientation);
    }

    public void setStopButton(BKButton stopButton) {
        this.mStopButton = stopButton;
    }

    public void setText(String text) {
        mTextLabel.setText(text);
    }

    public void setTextLabel(BKLabel textLabel) {
        this.mTextLabel = textLabel;
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

}
