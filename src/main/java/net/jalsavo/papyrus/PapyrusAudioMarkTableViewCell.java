/*
 * Table cell showing one saved audio mark: its preview text, playback time, percentage through the
 * audio, marked date and note. setMark fills every label from the mark at once. setTheme and
 * setOrientation each store their value and re-run applyTheme with both current values, which
 * colors the background and the selection highlight. Subviews are created in code or found by tag
 * after inflation, then given localized fonts in initSubviews.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import java.text.DateFormat;
import java.util.Date;

import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTableViewCell;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ColorUtils;

public class PapyrusAudioMarkTableViewCell extends BKTableViewCell {

    protected BKView mBackgroundView;
    protected BKLabel mTitleLabel;
    protected BKLabel mTimeLabel;
    protected BKLabel mPositionLabel;
    protected BKLabel mNoteTextLabel;
    protected BKLabel mDateLabel;

    /**
     * Stored so that setTheme and setOrientation can each reapply the theme with the other's last
     * value; until both are set, the unset one reaches applyTheme as null.
     */
    protected PapyrusBook.Orientation mOrientation;
    protected String mTheme;
    private PapyrusBook mBook;
    private PapyrusAudioMark mMark;

    public PapyrusAudioMarkTableViewCell(Context context) {
        super(context);
    }

    public PapyrusAudioMarkTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioMarkTableViewCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates a whole throwaway cell just to read its layout height, so each call pays the full
     * cost of loading the layout.
     */
    public static float getHeightThatFitsWithReuseIdentifier(String reuseIdentifier) {
        PapyrusAudioMarkTableViewCell cell = PapyrusAudioMarkTableViewCell.loadFromXmlWithReuseIdentifier(reuseIdentifier);
        return cell.getBounds().height;
    }

    /**
     * Same milliseconds-to-clock formatting as the add view: 65000 gives 1:05 and 3661000 gives
     * 1:01:01.
     */
    private String getStringFromTime(long time) {
        int t = (int)(time / 1000);
        int h = (t / 3600);
        int m = (t / 60) % 60;
        int s = (t % 60);
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }

    private String getStringFromMarkedTime(Date date) {
        Date oldestDate = new Date(date.getTime() - (24L * 3600L) * 2L);
        DateFormat formatter;

        if (date.before(oldestDate)) {
            // Uses the default locale's medium date style, which typically includes an abbreviated
            // month, day and year.
            formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
        } else {
            formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
        }

        return formatter.format(date);
    }

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        // Menu color index 2 fills the background view. Index 1, at alpha 76 of 255 (about 30%),
        // becomes the selection highlight. mBackgroundView must already exist, so no theme can be
        // applied before the subviews are set up.
        mBackgroundView.setBackgroundColor(themeData.getMenuColorForTheme(2, theme));
        this.setSelectedColor(ColorUtils.getColorWithAlpha(themeData.getMenuColorForTheme(1, theme), 76));
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    public void setBook(PapyrusBook book) {
        mBook = book;
    }

    public PapyrusAudioMark getMark() {
        return mMark;
    }

    public void setMark(PapyrusAudioMark mark) {
        // mark must be non-null, because it is dereferenced directly. Time and duration are in
        // milliseconds, so 45000 of 180000 gives 0.25 times 100, shown as 25%.
        mMark = mark;

        mTitleLabel.setText(mark.getPreviewText());
        mTimeLabel.setText(this.getStringFromTime(mMark.getTime()));
        mPositionLabel.setText(String.format("%s%%", (int)(((float)mMark.getTime() / (float)mMark.getDuration()) * 100)));
        mDateLabel.setText(this.getStringFromMarkedTime(mMark.getMarkedTime()));
        mNoteTextLabel.setText(mark.getNoteText());
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        this.applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        this.applyTheme(mTheme, mOrientation);
    }

    // Overriden Methods

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Only cells built in code, with no attributes, get fresh subviews here; inflated cells
        // get theirs by tag in onInflateView.
        if (attrs == null) {
            mBackgroundView = new BKView(this.getContext());
            mTitleLabel = new BKLabel(this.getContext());
            mTimeLabel = new BKLabel(this.getContext());
            mPositionLabel = new BKLabel(this.getContext());
            mNoteTextLabel = new BKLabel(this.getContext());
            mDateLabel = new BKLabel(this.getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        mBackgroundView = (BKView)this.findViewWithTag("backgroundView", BKView.class);
        mTitleLabel = (BKLabel)this.findViewWithTag("titleLabel", BKLabel.class);
        mTimeLabel = (BKLabel)this.findViewWithTag("timeLabel", BKLabel.class);
        mPositionLabel = (BKLabel)this.findViewWithTag("positionLabel", BKLabel.class);
        mNoteTextLabel = (BKLabel)this.findViewWithTag("noteTextLabel", BKLabel.class);
        mDateLabel = (BKLabel)this.findViewWithTag("dateLabel", BKLabel.class);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // The cell itself stays transparent, so its visible color comes from mBackgroundView,
        // which applyTheme sets.
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Each font is looked up under the AudioMarkTableViewCell key plus the label's name, with
        // the label's current font passed along. All five labels must already be assigned when
        // this runs.
        mTitleLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "TitleLabel", mTitleLabel.getFont()));
        mTimeLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "TimeLabel", mTimeLabel.getFont()));
        mPositionLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "PositionLabel", mPositionLabel.getFont()));
        mNoteTextLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "NoteTextLabel", mNoteTextLabel.getFont()));
        mDateLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "DateLabel", mDateLabel.getFont()));
    }

    public static PapyrusAudioMarkTableViewCell loadFromXmlWithReuseIdentifier(String reuseIdentifier) {
        // The layout is chosen only by tablet versus phone, and its root must be this class for
        // the cast to succeed.
        if (BaseKit.isTablet()) {
            return (PapyrusAudioMarkTableViewCell)BaseKit.loadFromXml("audiomarktableview_cell_tablet");
        } else {
            return (PapyrusAudioMarkTableViewCell)BaseKit.loadFromXml("audiomarktableview_cell_phone");
        }
    }
}
