/*
 * Shows a memo editor panel for a highlight, with a read-only preview, an editable note field, a
 * title bar and delete, share and done buttons. Subviews are found by tag, either in onInflateView
 * or, when built without attributes, in onCreateView. After that, initSubviews sets the localized
 * titles and fonts, and applyTheme sets the colors whenever the theme or orientation changes.
 * Button taps are forwarded to the Delegate as close, delete or share requests, and the edited
 * note is read back from the text field rather than from the highlight.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTextField;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusMemoView extends BKView {

    /**
     * Must be set before any button is tapped, since the tap handlers call it without a null
     * check.
     */
    protected Delegate mDelegate;
    protected PapyrusBook.Orientation mOrientation;

    protected BKView mContentView;
    protected BKView mTitleBar;
    protected BKLabel mTitleLabel;
    protected BKTextField mPreviewView;
    protected BKTextField mNoteTextView;
    protected BKButton mDeleteButton;
    protected BKButton mDoneButton;
    protected BKButton mShareButton;
    private String mNoteText;
    private PapyrusHighlight mHighlight;
    protected String mTheme;

    public PapyrusMemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusMemoView(Context context) {
        super(context);
    }

    public PapyrusMemoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PapyrusMemoView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * The tablet or phone layout is chosen by device class before the highlight fills the fields.
     */
    public static PapyrusMemoView loadFromXmlWithHighlight(PapyrusHighlight Highlight) {
        PapyrusMemoView memoView;

        if (BaseKit.isTablet()) {
            memoView = (PapyrusMemoView)BaseKit.loadFromXml("memoview_tablet");
        } else {
            memoView = (PapyrusMemoView)BaseKit.loadFromXml("memoview_phone");
        }

        memoView.setHighlight(Highlight);
        return memoView;
    }

    /**
     * The title bar and preview share menu color 1, the content uses menu color 0 and the note
     * field uses menu color 2. Every subview must already be bound, or this throws.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation)
    {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        mTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        mPreviewView.setTextColor(themeData.getLabelColorForTheme(1, theme));
        mPreviewView.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mNoteTextView.setTextColor(themeData.getLabelColorForTheme(1, theme));
        mNoteTextView.setBackgroundColor(themeData.getMenuColorForTheme(2, theme));

        BKButton[] buttons = { mDeleteButton, mShareButton, mDoneButton };
        for (int i = 0; i < buttons.length; i++) {
            BKButton button = buttons[i];
            // Button title color state 0 takes label color 2 and state 1 takes label color 1.
            button.setTitleColor(themeData.getLabelColorForTheme(2, theme), 0);
            button.setTitleColor(themeData.getLabelColorForTheme(1, theme), 1);
        }
    }

    @Override
    public boolean becomeFirstResponder()
    {
        // Focus goes to the note field, so the keyboard edits the note.
        return BKView.becomeFirstResponder(mNoteTextView);
    }

    public void closeButtonPressed(View sender)
    {
        mDelegate.memoViewDidRequestToClose(this);
    }

    public void deleteButtonPressed(View sender)
    {
        mDelegate.memoViewDidRequestToDelete(this);
    }

    public View getContentView() {
        return mContentView;
    }

    public BKButton getDeleteButton() {
        return mDeleteButton;
    }

    public BKButton getDoneButton() {
        return mDoneButton;
    }

    public PapyrusHighlight getHighlight() {
        return mHighlight;
    }

    /**
     * This returns the live field text, including unsaved edits, and does not update the
     * highlight.
     */
    public String getNoteText() {
        return mNoteTextView.getText().toString();
    }

    public TextView getPreviewView() {
        return mPreviewView;
    }

    public BKButton getShareButton() {
        return mShareButton;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Each title and font comes from localized resources, with the literal used as a fallback
        // string and fonts looked up under the "MemoView" group.
        mTitleLabel.setText(BKResources.getLocalizedString(AppResourceIds.string.label_memo, "메모"));
        mTitleLabel.setFont(BKResources.getLocalizedFont("MemoView", "TitleLabel", null));

        mDeleteButton.setTitle(BKResources.getLocalizedString(AppResourceIds.string.label_delete, "삭제"), 0);
        mDeleteButton.setTitleFont(BKResources.getLocalizedFont("MemoView", "MenuButton", null));

        mShareButton.setTitle(BKResources.getLocalizedString(AppResourceIds.string.label_share, "공유"), 0);
        mShareButton.setTitleFont(BKResources.getLocalizedFont("MemoView", "MenuButton", null));

        mDoneButton.setTitle(BKResources.getLocalizedString(AppResourceIds.string.label_done, "완료"), 0);
        mDoneButton.setTitleFont(BKResources.getLocalizedFont("MemoView", "MenuButton", null));

        mPreviewView.setFont(BKResources.getLocalizedFont("MemoView", "PreviewText", null));
        mNoteTextView.setFont(BKResources.getLocalizedFont("MemoView", "NoteText", null));
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // With attributes, these lookups are left to onInflateView.
        if (attrs == null) {
            mContentView = (BKView)findViewWithTag("contentView");
            mTitleBar = (BKView)findViewWithTag("titleBar");
            mTitleLabel = (BKLabel)findViewWithTag("titleLabel");
            mPreviewView = (BKTextField)findViewWithTag("previewView");
            mNoteTextView = (BKTextField)findViewWithTag("noteTextView");
            mDeleteButton = (BKButton)findViewWithTag("deleteButton");
            mShareButton = (BKButton)findViewWithTag("shareButton");
            // The done button is tagged "closeButton", which is why its tap reports a close
            // request.
            mDoneButton = (BKButton)findViewWithTag("closeButton");
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        mContentView = (BKView)findViewWithTag("contentView", BKView.class);
        mTitleBar = (BKView)findViewWithTag("titleBar", BKView.class);
        mTitleLabel = (BKLabel)findViewWithTag("titleLabel", BKLabel.class);
        mPreviewView = (BKTextField)findViewWithTag("previewView", BKTextField.class);
        mNoteTextView = (BKTextField)findViewWithTag("noteTextView", BKTextField.class);
        mDeleteButton = (BKButton)findViewWithTag("deleteButton", BKButton.class);
        mShareButton = (BKButton)findViewWithTag("shareButton", BKButton.class);
        mDoneButton = (BKButton)findViewWithTag("closeButton", BKButton.class);

        // Actions are bound by method name, so these strings must match the public handler methods
        // that take a View.
        mDoneButton.addTargetWithAction(this, "closeButtonPressed");
        mDeleteButton.addTargetWithAction(this, "deleteButtonPressed");
        mShareButton.addTargetWithAction(this, "shareButtonPressed");
    }

    @Override
    public boolean resignFirstResponder()
    {
        return BKView.resignFirstResponder(mNoteTextView);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * A null highlight leaves the preview and note text unchanged.
     */
    public void setHighlight(PapyrusHighlight highlight) {
        mHighlight = highlight;

        if (mHighlight != null) {
            mPreviewView.setText(mHighlight.getPreviewText());
            mNoteTextView.setText(mHighlight.getNoteText());
        }
    }

    public void setNoteText(String noteText) {
        mNoteTextView.setText(noteText);
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    public void shareButtonPressed(View sender)
    {
        mDelegate.memoViewDidRequestToShare(this);
    }

    public interface Delegate {
        void memoViewDidRequestToClose(PapyrusMemoView memoView);
        void memoViewDidRequestToDelete(PapyrusMemoView memoView);
        void memoViewDidRequestToShare(PapyrusMemoView memoView);
    }
}
