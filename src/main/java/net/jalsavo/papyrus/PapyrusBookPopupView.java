/*
 * Base popup panel with a title bar, a title label, a close button and a content area; a tap
 * outside the content area or a close-button press asks the delegate to close the popup. The theme
 * and the orientation are both stored, and changing either one calls applyTheme again with the
 * current value of the other. activate and deactivate toggle a flag and call the
 * didActivate/didDeactivate hooks only when the state really changes, and subclasses override
 * those hooks.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * PapyrusBookPopupView
 */

public class PapyrusBookPopupView extends BKView {

    public PapyrusBookPopupView(Context context) {
        super(context);
    }

    public PapyrusBookPopupView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusBookPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookPopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Starts with "White", the same as the default that PapyrusBookSettings.getTheme returns.
        mTheme = "White";
    }

    @Override
    protected void initSubviews() {
        // mTitleLabel must be non-null once super.initSubviews returns, because the next lines use
        // it.
        super.initSubviews();
        mTitleLabel.setText(BKResources.getLocalizedString(AppResourceIds.string.label_show_content, "내용 보기"));
        mTitleLabel.setFont(BKResources.getLocalizedFont("ContentsView","TitleLabel",null));
        initTapRecognizer();
    }

    private void initTapRecognizer() {
        TapGestureRecognizer tapGestureRecognizer = new TapGestureRecognizer();
        // The action is given as a method name, so this string has to stay in step with
        // didTapWithGestureRecognizer below.
        tapGestureRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        tapGestureRecognizer.setNumberOfTapsRequired(1);
        this.addGestureRecognizer(tapGestureRecognizer);
    }

    @Override
    public void release() {
        super.release();
    }

    public PapyrusPageView getOwner() {
        return mOwner;
    }

    public void setOwner(PapyrusPageView owner) {
        mOwner = owner;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        // applyTheme in this class never reads orientation, so a null orientation does no harm
        // here; subclasses that override applyTheme get whatever value was set last.
        applyTheme(mTheme, orientation);
    }

    protected String getTitle() {
        return mTitleLabel.getText().toString();
    }

    protected void setTitle(String value) {
        mTitleLabel.setText(value);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(theme, mOrientation);
    }

    /**
     * Menu color slot 0 is the content background and slot 1 is the title bar, whose title takes
     * label color slot 0 as the other panels' titles do.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        // Every color and the close icon are looked up for the theme name given, so calling this
        // again fully repaints the chrome for a new theme.
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        this.mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        this.mTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        Drawable closeIcon = themeData.getImageNamed("bookview_btn_close.png", theme, "BookView");
        mCloseButton.setImageDrawable(closeIcon, 0);
    }

    public void activate() {
        // Repeated calls do nothing, so didActivate runs once for each change from inactive to
        // active.
        if (!mActivated) {
            mActivated = true;
            didActivate();
        }
    }

    public void deactivate() {
        if (mActivated) {
            mActivated = false;
            didDeactivate();
        }
    }

    protected void didActivate() {
    }

    protected void didDeactivate() {
    }

    public void didTapWithGestureRecognizer(GestureRecognizer gr) {
        // The tap point is converted to the content view's own coordinates before it is compared
        // with that view's bounds. For example, with bounds (0,0,300,400) a tap at (-10,50) falls
        // outside and closes the popup, while a tap at (10,50) is ignored here.
        Point p = gr.getLocationInView(mContentView);
        Rect bounds = BKView.getBounds(mContentView);
        if (!bounds.contains(p)) {
            didRequestToClose();
        }
    }

    protected void didRequestToClose() {
        // A delegate must be set before the popup can be closed; with none set, this throws a
        // NullPointerException.
        mDelegate.popupViewDidRequestToClose(this);
    }

    /**
     * Does the same as a tap outside the content area, so subclasses can change closing behaviour
     * for both paths by overriding didRequestToClose.
     */
    public void closeButtonPressed(View sender) {
        didRequestToClose();
    }

    public interface Delegate {
        public void popupViewDidRequestToClose(PapyrusBookPopupView popupView);
    }

    private Delegate mDelegate;
    private PapyrusPageView mOwner;
    protected PapyrusBook.Orientation mOrientation;
    protected String mTheme;
    protected BKButton mCloseButton;
    protected BKView mTitleBar;
    protected BKLabel mTitleLabel;
    protected BKView mContentView;
    /**
     * Tracks the activation state so that the hooks fire only on real transitions.
     */
    protected boolean mActivated = false;
}
