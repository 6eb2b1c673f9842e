package net.jalsavo.papyrus;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Controller for reading one book, or one episode of it. It is the data source and delegate for
 * the book view and its toolbars, panels, popups, search and settings views.
 */
public class PapyrusBookViewController extends BKViewController
		implements PapyrusBookView.DataSource,
		PapyrusBookView.Delegate,
		PapyrusBookViewToolbar.Delegate,
		PapyrusContentsView.Delegate,
		PapyrusThumbnailsView.Delegate,
		PapyrusMarksView.Delegate,
		PapyrusBookViewMediaBar.Delegate,
		PapyrusBookViewVideoBar.Delegate,
		PapyrusAudioPlayerView.Delegate,
		PapyrusBookPopupView.Delegate,
		PapyrusSbmlPopupView.Delegate,
		PapyrusBalloonView.DataSource,
		PapyrusMemoView.Delegate,
		PapyrusShareView.Delegate,
		PapyrusSearchView.DataSource,
		PapyrusSearchView.Delegate,
		BKSearchBarView.Delegate,
		PapyrusTextSearcher.Delegate,
		PapyrusBookSettingsView.Delegate,
		BKAudioSession.AudioSessionObserver {

	protected Delegate mDelegate;

	protected PapyrusBook mBook;
	protected PapyrusExamSection mExamSection;  // for exam

	protected String mEpisode;

	protected PapyrusBookView mBookView;

	protected ViewGroup mFullscreenView;
    protected PapyrusBookPopupView mPopupView;
	protected PapyrusMessageView mMessageView;

	protected PapyrusContentsView mContentsView;
	protected PapyrusThumbnailsView mThumbnailsView;
	protected PapyrusMarksView mMarksView;
	protected PapyrusMemoView mMemoView;
	protected PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;

	protected boolean mIgnoreLocation;
	/**
	 * Location kept while the prompt about returning to the last read page is shown.
	 */
	protected long mLocationToUpdate;
	protected ArrayList<Long> mLocationHistory;
	/**
	 * Pages shown in the book view. It covers the whole book, or only the current episode's pages.
	 */
	protected Range mPageRange;

	protected ArrayList<Range> mSearchResults;
	protected ArrayList<Range> mVisibleSearchResults;

	protected boolean mExhaustsTimePoints;
	protected boolean mUsesTimePoints;
	protected Date mUpdateDateForTimePoints;
	protected long mAvailableTimePoints;
	protected long mExamTime;	// for exam

    public void didUpdateLocationForEpisode(long location, String episode) {
        int pageIndex = mBook.getPageIndexForLocation(location);
        // The prompt appears only when location updates are not ignored and the location falls on
        // a different page from the one on screen.
        if (!mIgnoreLocation && pageIndex != mBookView.getCurrentPage()) {
            mLocationToUpdate = location;
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_book_003, "최근에 읽던 페이지로 이동하시겠습니까?");
            promptMessageWithNumber(1002, BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"), message, BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"), BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인"), null);
        }
    }

    public void didUpdateMarks(ArrayList<PapyrusMark> marks) {
        // Dismissing sets alpha to 0, so an alpha of 1 means the marks list is on screen and worth
        // reloading.
        if (mMarksView.getAlpha() == 1.0f) {
            mMarksView.reloadMarks();
        }

        mBookView.redrawHighlights();
        mBookView.reloadMemoButtons();
        fixBookmarkVisibleAnimated(true);
    }

    public void didUpdatePoints() {
        if (mUsesTimePoints) {
            mAvailableTimePoints = mDelegate.getTotalPointsForBookViewController(this);
            // With zero points nothing changes, so the exhausted flag and the last update date
            // keep their earlier values.
            if (mAvailableTimePoints > 0) {
                mUpdateDateForTimePoints = new Date();
                mExhaustsTimePoints = false;
            }
        }
    }

    public void didUpdateReadingSteps(HashMap<String, PapyrusReadingStep> steps) {
    }

    public void dismissContentsViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    mContentsView.setAlpha(0.0f);
                }
            });
        }
        else {
            mContentsView.setAlpha(0.0f);
        }

        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    public void dismissMarksViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    mMarksView.setAlpha(0.0f);
                }
            });
        }
        else {
            mMarksView.setAlpha(0.0f);
        }

        // Remembers which mode the marks view was in when it was closed.
        mLastMarksMode = mMarksView.getViewMode();
        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    public void dismissMemoViewAnimated(boolean animated) {
        // The target frame keeps the content view's x, width and height but moves its top to the
        // memo view's height, so it slides down out of view.
        final float x = BKView.getFrame(mMemoView.getContentView()).x;
        final float y = mMemoView.getBounds().height;
        final float w = BKView.getBounds(mMemoView.getContentView()).width;
        final float h = BKView.getBounds(mMemoView.getContentView()).height;

        if (animated) {
            BKAnimator.animateWithDuration(300,
                    new Runnable() {
                        @Override
                        public void run() {
                            BKView.setFrame(mMemoView.getContentView(), new Rect(x, y, w, h));
                        }
                    },
                    new BKAnimator.AnimationHandler() {
                        @Override
                        public void onComplete() {
                            // The memo view is removed and cleared only after the slide finishes.
                            // It stays non-null for the calls below.
                            mMemoView.removeFromSuperview();
                            mMemoView = null;
                        }
                    }
            );
        }

        mMemoView.resignFirstResponder();
        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    protected void dismissPopupViewAnimated(boolean animated) {
        // A local copy is needed because mPopupView is cleared right away, before the fade-out
        // completion handler runs.
        final PapyrusBookPopupView popupView = mPopupView;

        if (animated) {
            BKAnimator.animateWithDuration(300,
                    new Runnable() {
                        @Override
                        public void run() {
                            popupView.setAlpha(0.0f);
                        }
                    },
                    new BKAnimator.AnimationHandler() {
                        @Override
                        public void onComplete() {
                            popupView.deactivate();
                            popupView.removeFromSuperview();
                        }
                    }
            );
        }
        else {
            popupView.removeFromSuperview();
        }

        mPopupView = null;
        setStatusBarVisible(false, true);
        suspendOrResumeVisibleObjects();
    }

    public void dismissThumbnailsViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    mThumbnailsView.setAlpha(0.0f);
                }
            });
        }
        else {
            mThumbnailsView.setAlpha(0.0f);
        }

        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    protected boolean existsAudioFileNamed(String fileName) {
        // A recording in the data "Records" folder is checked first, with its extension replaced
        // by m4a. "intro.mp3" is looked up as "intro.m4a". After that, the bundled "Audios"
        // resources are checked.
        String path = BKString.getStringByAppendingPathExtension(BKString.getStringByDeletingPathExtension(mBook.getResourceLoader().getDataPathWithName(fileName, "Records")), "m4a");
        if (BKFileManager.fileExistsAtPath(path)) {
            return true;
        }

        return mBook.getResourceLoader().getResourcePathWithName(fileName, "Audios") != null;
    }

    public void fixBookmarkVisibleAnimated(boolean animated) {
        boolean bookmarkVisible = hasBookmarkInVisiblePages();
        mBookView.setBookmarkVisible(bookmarkVisible, animated);
    }

    public void freezeWithMessage(String message) {
        if (mMessageView != null) {
            mMessageView.setMessage(message);
            // Sized to the root view's bounds so the message covers the whole controller.
            mMessageView.setFrame(BKView.getBounds(this.getRootView()));
            this.getRootView().addView(mMessageView);
        }
    }

    // Generating Cover Image

    protected void generateCoverImage() {
        // The cover is taken from the first page view, and only if that view exists.
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(0);
        if (pageView != null) {
            mBook.setCoverImage(new PapyrusImage(ImageUtils.getImageWithView(pageView), 1.0f));
        }
    }

    protected float getAlphaForBrightnessMask() {
        // Full brightness gives a mask alpha of 0 and zero brightness gives 0.5. A brightness of
        // 0.6 gives 0.2.
        return (1.0f - PapyrusBookSettings.getSharedSettings().getBrightness()) * 0.5f;
    }

    @Override
    public int getAvailableInterfaceOrientations() {
        // With no book loaded, the mask stays 0.
        int interfaceOrientations = 0;

        if (mBook != null && mBook.supportsOrientation(PapyrusBook.Orientation.PORTRAIT)) {
            interfaceOrientations |= BKInterfaceOrientationMaskPortrait;
            if (BaseKit.isTablet()) {
                // Upside-down portrait is offered only on tablets.
                interfaceOrientations |= BKInterfaceOrientationMaskPortraitUpsideDown;
            }
        }

        if (mBook != null && mBook.supportsOrientation(PapyrusBook.Orientation.LANDSCAPE)) {
            interfaceOrientations |= BKInterfaceOrientationMaskLandscapeAll;
        }

        return interfaceOrientations;
    }

    protected int getBackPageInHistory() {
        if (mLocationHistory.size() == 0) {
            // An empty history returns Integer.MAX_VALUE - 1, the same value the contents lookups
            // below return when nothing qualifies.
            return Integer.MAX_VALUE - 1;
        }

        Number location = (Number)BKArrayList.getLastObject(mLocationHistory);
        return mBook.getPageIndexForLocation(location.longValue());
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    protected PapyrusBook.Orientation getBookOrientationForInterfaceOrientation(BKInterfaceOrientation interfaceOrientation) {
        // Every orientation that is not landscape maps to portrait.
        return BKInterfaceOrientation.isLandscape(interfaceOrientation) ? PapyrusBook.Orientation.LANDSCAPE : PapyrusBook.Orientation.PORTRAIT;
    }

    public PapyrusBookView getBookView() {
        return mBookView;
    }

    public PapyrusBookView.PapyrusBookmarkAnimation getBookmarkAnimation() {
        PapyrusBookView.PapyrusBookmarkAnimation bookmarkAnimation = PapyrusBookView.PapyrusBookmarkAnimation.NONE;
        String animation = PapyrusSettings.getSharedSettings().getStringAtPath("BookView/BookmarkAnimation");

        // A missing or unrecognised setting gives NONE. Matching is case-sensitive.
        if (animation != null) {
            if (animation.equals("Sliding")) {
                bookmarkAnimation = PapyrusBookView.PapyrusBookmarkAnimation.SLIDING;
            }
            else if (animation.equals("Dissolve")) {
                bookmarkAnimation = PapyrusBookView.PapyrusBookmarkAnimation.DISSOLVE;
            }
        }

        return bookmarkAnimation;
    }

    @Override
    public float getBrightnessForBookSettingsView(PapyrusBookSettingsView bookSettingsView) {
        return PapyrusBookSettings.getSharedSettings().getBrightness();
    }

    public long getCurrentLocation() {
        // The current page counts from the book view's first page, so that offset is added to get
        // a book-wide page index.
        int pageIndex = mBookView.getFirstPage() + mBookView.getCurrentPage();
        return mBook.getLocationOfPageAtIndex(pageIndex);
    }

    @Override
    public int getCurrentPageInBookViewToolbar(PapyrusBookViewToolbar toolbar) {
        return mBookView.getCurrentPage();
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public String getEpisode() {
        return mEpisode;
    }

    protected HashMap<String, Object> getExamStatus() {
        HashMap<String, Object> status = new HashMap<String, Object>();
        // Requires mExamSection to be set.
        status.put("section", mExamSection.getIdentifier());
        status.put("time", mExamTime);
        return status;
    }

    protected float getFontScaleForBook() {
        return PapyrusBookSettings.getSharedSettings().getFontScale();
    }

    @Override
    public float getFontScaleForBookSettingsView(PapyrusBookSettingsView bookSettingsView) {
        return PapyrusBookSettings.getSharedSettings().getFontScale();
    }

    @Override
    public float getFontSizeForBookSettingsView(PapyrusBookSettingsView bookSettingsView) {
        return mBook.getFontSize();
    }

    @Override
    public ViewGroup getFullscreenViewForBookView(PapyrusBookView bookView) {
        return mFullscreenView;
    }

    protected long getIntervalForReadingDuration() {
        // 60 * 1000 ms, one minute.
        return 60 * 1000L;
    }

    protected long getIntervalToConsumeTimePoints() {
        return 60 * 1000L;
    }

    protected long getLocationForEpisode(String episodeIdentifier) {
        PapyrusEpisodeSection episodeSection = (episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null);
        return episodeSection != null ? episodeSection.getLocation() : 0;
    }

    protected long getLocationForNextContents() {
        PapyrusEpisodeSection episodeSection = (mEpisode != null ? mBook.getEpisodeSectionForIdentifier(mEpisode) : null);
        long location = mBook.getRecentLocationForEpisode(mEpisode);

        // Returns the first contents section after the recent location. This is the nearest one
        // only if the sections are in ascending location order.
        for (int i = 0; i < mBook.getNumberOfTocSections(); i++) {
            PapyrusTocSection tocSection = mBook.getTocSectionAtIndex(i);
            if (tocSection.getLocation() > location) {
                if (episodeSection == null || episodeSection.containsLocation(tocSection.getLocation())) {
                    return tocSection.getLocation();
                }
                else {
                    // The search stops at the first later section. If that section lies outside
                    // the episode, no location is returned, even if later sections are inside it.
                    return Integer.MAX_VALUE - 1;
                }
            }
        }

        return Integer.MAX_VALUE - 1;
    }

    protected long getLocationForPrevContents() {
        PapyrusEpisodeSection episodeSection = (mEpisode != null ? mBook.getEpisodeSectionForIdentifier(mEpisode) : null);
        long location = mBook.getRecentLocationForEpisode(mEpisode);

        // Walks backwards, from index count - 1 down to 0, to find the nearest earlier section.
        for (int i = mBook.getNumberOfTocSections(); i > 0; i--) {
            PapyrusTocSection tocSection = mBook.getTocSectionAtIndex(i - 1);
            if (tocSection.getLocation() < location) {
                if (episodeSection == null || episodeSection.containsLocation(tocSection.getLocation())) {
                    return tocSection.getLocation();
                }
                else {
                    return Integer.MAX_VALUE - 1;
                }
            }
        }

        return Integer.MAX_VALUE - 1;
    }

    @Override
    public int getNumberOfPagesInBookView(BKBookView bookView) {
        // Counts only the pages of the current range, not the whole book.
        return (int)mPageRange.length;
    }

    @Override
    public int getNumberOfPagesInBookViewToolbar(PapyrusBookViewToolbar toolbar) {
        return mBookView.getNumberOfPages();
    }

    @Override
    public int getNumberOfSearchResultsInSearchView(PapyrusSearchView searchView) {
        return mSearchResults.size();
    }

    @Override
    public int getNumberOfSelectionRangesInBookView(PapyrusBookView bookView) {
        // Only the results in the visible pages are drawn, while the search view lists all of
        // them.
        return mVisibleSearchResults.size();
    }

    @Override
    public int getNumberOfSidesInBookView(BKBookView bookView) {
        return mBook.isTwoSided() ? 2 : 1;
    }

    protected Range getPageRangeForEpisode(String episodeIdentifier) {
        PapyrusEpisodeSection episodeSection = (episodeIdentifier != null) ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null;
        if (episodeSection != null) {
            int startIndex = mBook.getPageIndexForLocation(episodeSection.getLocation());
            int endIndex = mBook.getPageIndexForLocation(episodeSection.getLocation() + episodeSection.getLength());
            // In two-sided books the range starts on an even page, so a spread is never split. An
            // episode from page 5 to page 9 gives Range(4, 6).
            if (mBook.isTwoSided() && (startIndex % 2) == 1) {
                startIndex--;
            }
            // The end page is included, hence the +1.
            return new Range(startIndex, endIndex - startIndex + 1);
        }
        else {
            // With no episode, the range covers every page of the book.
            return new Range(0, mBook.getNumberOfPages());
        }
    }

    @Override
    protected BKStatusBarStyle getPreferredStatusBarStyle() {
        String theme = getThemeInBookSettings();
        if (theme != null) {
            return PapyrusThemeData.getSharedData().getStatusBarStyleForTheme(theme);
        }
        // Used when no theme is set.
        return BKStatusBarStyle.LightContent;
    }

    protected HashMap<String, String> getTemplateVariablesForExamScore(PapyrusExamScore examScore) {
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put("TOTAL_POINTS", Integer.toString(examScore.getTotalPoints()));
        variables.put("TOTAL_SCORE", Integer.toString(examScore.getTotalScore()));
        return variables;
    }

    @Override
    public String getThemeForBookSettingsView(PapyrusBookSettingsView bookSettingsView) {
        return getThemeInBookSettings();
    }

    protected String getThemeInBookSettings() {
        return PapyrusBookSettings.getSharedSettings().getTheme();
    }

    protected String getTitleForEpisode(String episodeIdentifier) {
        PapyrusEpisodeSection episode = (episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null);

        if (episode != null && episode.getTitle() != null) {
            // Falls back to the book title when there is no episode or it has no title.
            return episode.getTitle();
        }

        return mBook.getTitle();
    }

    @Override
    public String getTurnEffectForBookSettingsView(PapyrusBookSettingsView bookSettingsView) {
        // The book's own turn effect overrides the shared reader setting.
        if (mBook.getTurnEffect() != null) {
            return mBook.getTurnEffect();
        }
        else {
            return PapyrusBookSettings.getSharedSettings().getTurnEffect();
        }
    }

    protected BKBookView.BKPageTurnEffect getTurnEffectForBookView() {
        String styleName = PapyrusBookSettings.getSharedSettings().getTurnEffect();

        if (mBook.getTurnEffect() != null) {
            styleName = mBook.getTurnEffect();
        }

        // Names match regardless of case. Any unrecognised name falls through to SCROLL.
        if (styleName.equalsIgnoreCase("Slide")) {
            return BKBookView.BKPageTurnEffect.SLIDE;
        }
        else if (styleName.equalsIgnoreCase("Curl")) {
            return BKBookView.BKPageTurnEffect.CURL;
        }
        else if (styleName.equalsIgnoreCase("Dissolve")) {
            return BKBookView.BKPageTurnEffect.DISSOLVE;
        }
        else if (styleName.equalsIgnoreCase("None")) {
            return BKBookView.BKPageTurnEffect.NONE;
        }
        else if (styleName.equalsIgnoreCase("Scroll")) {
            return BKBookView.BKPageTurnEffect.SCROLL;
        }

        return BKBookView.BKPageTurnEffect.SCROLL;
    }

    protected long getVolumeForEpisode(String episodeIdentifier) {
        PapyrusEpisodeSection episodeSection = (episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null);
        // The end location of the episode, its start plus its length. With no episode it is the
        // whole book's volume.
        return episodeSection != null ? episodeSection.getLocation() + episodeSection.getLength() : mBook.getVolume();
    }

    @Override
    protected String getXmlName() {
        return BaseKit.isTablet() ? "bookview_controller_tablet" : "bookview_controller_phone";
    }
}
