/*
 * Reader controller for audio books. Each episode section of the book may name an audio file in
 * its "audio" property, and mCurrentIndex tracks which episode is playing. Page moves, location
 * changes and media-bar next/previous/finish events resolve an episode index, start that episode's
 * audio and turn to its first page. Three overlays are faded in and out with BKAnimator: the marks
 * list, the add-mark form and the playback-rate picker. The marks list is built once and only
 * hidden by alpha. The add-mark and rate views are created on each present and set to null after
 * dismissal. Back presses close the first visible overlay before falling back to the base class.
 */
package net.jalsavo.papyrus;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import java.util.Date;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusAudioBookViewController extends PapyrusBookViewController
                                            implements PapyrusAudioMarksView.Delegate,
                                                       PapyrusAudioMarkAddView.Delegate,
                                                       PapyrusAudioRateView.Delegate {
    /**
     * Created in loadView and kept for the controller's lifetime. Dismissing it only sets alpha to
     * 0, which is why handleBackPressed checks it without a null test.
     */
    protected PapyrusAudioMarksView mAudioMarksView;
    /**
     * Non-null only from presentAudioMarkAddView until its dismissal finishes, so the null checks
     * on it elsewhere are required.
     */
    protected PapyrusAudioMarkAddView mAudioMarkAddView;
    /**
     * Non-null only while the rate overlay is presented; it is cleared when dismissal finishes.
     */
    protected PapyrusAudioRateView mAudioRateView;

    /**
     * Index of the episode section being played, or BaseKit.NotFound when none has been resolved
     * yet.
     */
    protected int mCurrentIndex;
    protected long mPlayingTime;

    /**
     * When true, next after the last episode wraps to index 0 and previous before the first wraps
     * to the last. It defaults to false.
     */
    protected boolean mLoop;

    /**
     * Takes the time and duration from the form rather than the audio bar, so the mark records the
     * values shown when the user confirmed.
     */
    public void audioMarkAddViewDidRequsetToAddMarkWithNoteText(PapyrusAudioMarkAddView view, String noteText) {
        long time = view.getCurrentTime();
        long duration = view.getDuration();
        addAudioMarkAtTimeWithNoteText(time, duration, noteText);
        dismissAudioMarkAddViewAnimated(true);
    }

    public void audioMarkAddViewDidRequsetToClose(PapyrusAudioMarkAddView view) {
        dismissAudioMarkAddViewAnimated(true);
    }

    /**
     * Deleting a mark needs no action from the controller.
     */
    @Override
    public void audioMarksViewDidDeleteMark(PapyrusAudioMarksView view, PapyrusAudioMark mark) {
    }

    @Override
    public void audioMarksViewDidRequestToClose(PapyrusAudioMarksView view) {
        dismissAudioMarksViewAnimated(true);
    }

    @Override
    public void audioMarksViewDidSelectItemForLocationWithTime(PapyrusAudioMarksView view, long location, long playingTime) {
        // The audio bar is seeked and the list closed only if the jump succeeds; a failed jump
        // leaves the list open.
        if (jumpToLocation(location, false)) {
            mAudioBar.setCurrentTime(playingTime);
            dismissAudioMarksViewAnimated(true);
        }
    }

    public void audioRateViewDidRequestToClose(PapyrusAudioRateView view) {
        dismissAudioRateViewAnimated(true);
    }

    /**
     * The rate is applied at once, and the picker stays open until it asks to close.
     */
    public void audioRateViewDidSelectToRate(PapyrusAudioRateView view, float rate) {
      mAudioBar.setRate(rate);
    }

    /**
     * The audio bar is not driven through the base class's visibility calls: it always reports
     * hidden and ignores set requests, and viewDidLoad makes it opaque directly.
     */
    @Override
    public boolean isAudioBarVisible() {
      return false;
    }

    @Override
    public void setAudioBarVisible(boolean visible, boolean animated) {
      // do nothing
    }

    @Override
    public void bookmarkButtonPressed(View sender) {
        presentAudioMarkAddView();
    }

    @Override
    public void marksButtonPressed(View sender) {
        presentAudioMarksView();
    }

    @Override
    public void bookViewDidMoveToPageAtIndex(BKBookView bookView, int pageIndex, boolean animated) {
        // Runs the base handling first, then maps mLastLocation to an episode. Audio restarts only
        // when the episode index changes, so turning pages inside one episode does not interrupt
        // playback.
        super.bookViewDidMoveToPageAtIndex(bookView, pageIndex, animated);

        int index = getIndexOfEpisodeForLocation(mLastLocation);
        if (index != mCurrentIndex) {
            mCurrentIndex = index;
            playAudioForCurrentEpisode();
        }
    }

    /**
     * Left empty, so when playAudioForPrevEpisode finds no earlier episode, nothing happens.
     */
    @Override
    public void bookViewDidReachBeginOfFirstPage(BKBookView bookView) {
    }

    /**
     * Left empty, so running past the last episode without mLoop simply stops advancing.
     */
    @Override
    public void bookViewDidReachEndOfLastPage(BKBookView bookView) {
    }

    @Override
    public void bookSettingsViewDidChangeTheme(PapyrusBookSettingsView bookSettingsView, String theme) {
        super.bookSettingsViewDidChangeTheme(bookSettingsView, theme);
        mAudioMarksView.setTheme(theme);
    }

    @Override
    public void mediaBarDidFinishPlayingSuccessfully(PapyrusBookViewMediaBar mediaBar, boolean anyInterrupted) {
        // Only the audio bar's finish advances to the next episode; other media bars are ignored,
        // and the interruption flag is not used.
        if (mediaBar == mAudioBar) {
            playAudioForNextEpisode();
        }
    }

    @Override
    public void mediaBarDidRequestToPlayNextMedia(PapyrusBookViewMediaBar mediaBar) {
        if (mediaBar == mAudioBar) {
            playAudioForNextEpisode();
        }
    }

    @Override
    public void mediaBarDidRequestToPlayPrevMedia(PapyrusBookViewMediaBar mediaBar) {
        if (mediaBar == mAudioBar) {
            playAudioForPrevEpisode();
        }
    }

    public void rateButtonPressed(View sender) {
        presentAudioRateViewForRate(mAudioBar.getRate());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume-up while muted stores volume 1 under "AudioPlayer:volume" and unmutes. The key
        // still goes to the base class afterwards.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && mAudioBar.getAudioPlayer().isMuted()) {
            SharedPreferences.Editor editer = BaseKit.getDefaultPreferences().edit();
            editer.putInt("AudioPlayer:volume", 1);
            editer.apply();
            mAudioBar.getAudioPlayer().unmute();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public String getTurnEffectForBookSettingsView(PapyrusBookSettingsView bookSettingsView) {
        // Page-turn effects are fixed to none for audio books, both here and in
        // getTurnEffectForBookView.
        return "None";
    }

    protected String getThemeInBookSettings() {
        return "Audio";
    }

    protected BKBookView.BKPageTurnEffect getTurnEffectForBookView() {
        return BKBookView.BKPageTurnEffect.NONE;
    }

    protected String getXmlName() {
        return (BaseKit.isTablet() ? "audiobookview_controller_tablet" :
                                       "audiobookview_controller_phone");
    }

    protected boolean handleBackPressed() {
        // Closes one overlay per back press, in the order marks list, add-mark form, rate picker.
        // Returns true whenever it closed one.
        if (mAudioMarksView.isHidden() == false) {
            dismissAudioMarksViewAnimated(true);
        } else if (mAudioMarkAddView != null && mAudioMarkAddView.isHidden() == false) {
            dismissAudioMarkAddViewAnimated(true);
        } else if (mAudioRateView != null && mAudioRateView.isHidden() == false) {
            dismissAudioRateViewAnimated(true);
        } else {
            return super.handleBackPressed();
        }

        return true;
    }

    protected void initAttributes() {
        super.initAttributes();

        // NotFound here makes getIndexOfCurrentEpisode fall back to the first episode until a
        // location resolves one.
        mCurrentIndex = BaseKit.NotFound;
        mPlayingTime = 2147483646L;
    }

    @Override
    protected void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);
        // The audio marks view comes from the reader's layout; viewDidLoad adds it to the view.
        mAudioMarksView = PapyrusAudioMarksView.loadFromXml();
    }

    @Override
    public void release() {
        // Any mute is cleared before the base class releases the controller.
        if (mAudioBar.getAudioPlayer().isMuted()) {
            mAudioBar.getAudioPlayer().unmute();
        }
        super.release();
    }

    @Override
    public void rotateToInterfaceOrientation(BKViewController.BKInterfaceOrientation interfaceOrientation) {
        super.rotateToInterfaceOrientation(interfaceOrientation);

        // The marks overlay follows the book's orientation, not the device's interface orientation
        // passed in.
        mAudioMarksView.setOrientation(getBook().getOrientation());
    }

    @Override
    public void setBook(PapyrusBook book, String episode, long location, boolean animated) {
        super.setBook(book, episode, location, animated);

        // After the base class installs the book, the marks list is pointed at the new book and
        // episode, then reloaded.
        mAudioMarksView.setBook(getBook());
        mAudioMarksView.setEpisode(getEpisode());
        mAudioMarksView.reloadMarks();
    }

    @Override
    public void setLocation(long location, boolean animated) {
        super.setLocation(location, animated);

        // The index comes straight from the location, so it can become NotFound when no section
        // contains it.
        mCurrentIndex = getIndexOfEpisodeForLocation(location);

        // Playback is skipped while mLockRotateLocation is true; the index is still updated.
        if (mLockRotateLocation == false) {
            playAudioForCurrentEpisode();
        }
    }

    protected void viewDidLoad() {
        super.viewDidLoad();

        String theme = getThemeInBookSettings();

        mAudioMarksView.setBook(getBook());
        mAudioMarksView.setEpisode(getEpisode());
        mAudioMarksView.setDelegate(this);
        // The marks list is added transparent and stays so until presentAudioMarksView fades it
        // in.
        mAudioMarksView.setAlpha(0);
        mAudioMarksView.setTheme(theme);

        BKView.addView(getView(), mAudioMarksView);

        mAudioBar.setAlpha(1);
    }

    /**
     * The mark records the current episode's start location with length 0, not the exact page. The
     * playback position lives in time and duration. The preview falls back to an empty string when
     * the episode has no title, and the note falls back to one when it is null.
     */
    public void addAudioMarkAtTimeWithNoteText(long time, long duration, String noteText) {
        int index =  getIndexOfCurrentEpisode();
        PapyrusEpisodeSection episodeSection = getBook().getEpisodeSectionAtIndex(index);

        PapyrusAudioMark mark = new PapyrusAudioMark();
        mark.setLocation(episodeSection.getLocation());
        mark.setLength(0);
        mark.setVolume(getBook().getVolume());
        mark.setMarkedTime(new Date());
        mark.setPreviewText(episodeSection.getTitle() != null ? episodeSection.getTitle() : "");
        mark.setTime(time);
        mark.setDuration(duration);
        mark.setNoteText(noteText != null ? noteText : "");
        mark.setSource("local");

        getBook().addMark(mark);
    }

    /**
     * Requires mAudioMarkAddView to be non-null. With animation, the view fades over 300 ms and is
     * removed and cleared only in onComplete, so the field stays set during the fade.
     */
    public void dismissAudioMarkAddViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    mAudioMarkAddView.setAlpha(0);
                }
            }, new BKAnimator.AnimationHandler() {
                @Override
                public void onComplete() {
                    mAudioMarkAddView.removeFromSuperview();
                    mAudioMarkAddView = null;
                }
            });
        } else {
            mAudioMarkAddView.removeFromSuperview();
            mAudioMarkAddView = null;
        }
    }

    /**
     * The marks list is only faded out, over 200 ms, and never removed. It is reused by the next
     * presentAudioMarksView.
     */
    public void dismissAudioMarksViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(200, new Runnable() {
                @Override
                public void run() {
                    mAudioMarksView.setAlpha(0);
                }
            });
        } else {
            mAudioMarksView.setAlpha(0);
        }

        // Hides the status bar again; presentAudioMarksView shows it for the marks list.
        setStatusBarVisible(false, animated);

        suspendOrResumeVisibleObjects();
    }

    /**
     * Requires mAudioRateView to be non-null. The field is cleared only after the fade completes
     * or, without animation, at once.
     */
    public void dismissAudioRateViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    mAudioRateView.setAlpha(0);
                }
            }, new BKAnimator.AnimationHandler() {
                @Override
                public void onComplete() {
                    mAudioRateView.removeFromSuperview();
                    mAudioRateView = null;
                }
            });
        } else {
            mAudioRateView.removeFromSuperview();
            mAudioRateView = null;
        }

        setStatusBarVisible(false, animated);

        suspendOrResumeVisibleObjects();
    }

    /**
     * Falls back to 0 when no episode is resolved but the book has episodes. For example,
     * mCurrentIndex NotFound with 3 sections gives 0. A book with no sections gives NotFound.
     */
    public int getIndexOfCurrentEpisode() {
        if (mCurrentIndex != BaseKit.NotFound) {
            return mCurrentIndex;
        }

        int numberOfEpisodes = getBook().getNumberOfEpisodeSections();
        if (numberOfEpisodes > 0) {
            return 0;
        }

        return BaseKit.NotFound;
    }

    /**
     * Linear scan in which the first section containing the location wins; NotFound if none
     * contains it.
     */
    public int getIndexOfEpisodeForLocation(long location) {
        for (int k = 0; k < getBook().getNumberOfEpisodeSections(); ++k) {
            PapyrusEpisodeSection episodeSection = getBook().getEpisodeSectionAtIndex(k);
            if (episodeSection.containsLocation(location)) {
                return k;
            }
        }

        return BaseKit.NotFound;
    }

    /**
     * An empty book also yields 0, so callers cannot tell "first episode" from "no episodes" by
     * this value alone.
     */
    public int getIndexOfLastEpisode() {
        int n = getBook().getNumberOfEpisodeSections();

        if (n == 0) {
            return 0;
        } else {
            return n - 1;
        }
    }

    public int getIndexOfNextEpisode() {
        int currentIndex = mCurrentIndex;

        // The last-episode check runs before the NotFound check. With 4 sections, current 3 gives
        // 0 when looping and NotFound otherwise, while current 1 gives 2.
        if (currentIndex == getIndexOfLastEpisode()) {
            return mLoop ? 0 : BaseKit.NotFound;
        } else if (currentIndex != BaseKit.NotFound) {
            return currentIndex + 1;
        } else {
            return BaseKit.NotFound;
        }
    }

    public int getIndexOfPrevEpisode() {
        int currentIndex = mCurrentIndex;

        // With 4 sections, current 0 gives 3 when looping and NotFound otherwise, while current 2
        // gives 1.
        if (currentIndex == 0) {
            return mLoop ? getIndexOfLastEpisode() : BaseKit.NotFound;
        } else if (currentIndex != BaseKit.NotFound) {
            return currentIndex - 1;
        } else {
            return BaseKit.NotFound;
        }
    }

    public void presentAudioMarkAddView() {
        // A fresh view is built on each present. It is seeded with the audio bar's current time
        // and duration before updateStatus refreshes its display.
        mAudioMarkAddView = PapyrusAudioMarkAddView.loadFromXm();
        mAudioMarkAddView.setCurrentTime(mAudioBar.getCurrentTime());
        mAudioMarkAddView.setDuration(mAudioBar.getDuration());
        mAudioMarkAddView.updateStatus();
        mAudioMarkAddView.setDelegate(this);
        mAudioMarkAddView.setFrame(BKView.getBounds(getView()));
        mAudioMarkAddView.setAlpha(0);

        getView().addView(mAudioMarkAddView);

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                mAudioMarkAddView.setAlpha(1);
            }
        });

        setStatusBarVisible(false, true);

        hideAllMenuViewsAnimated(true);
    }

    public void presentAudioMarksView() {
        // Marks are reloaded each time so ones added since the last showing appear. The list is
        // sized to the book view, while the other overlays cover the whole view.
        mAudioMarksView.reloadMarks();
        mAudioMarksView.setFrame(BKView.getBounds(mBookView));
        mAudioMarksView.setAlpha(0);

        BKView.addView(getView(), mAudioMarksView);

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                mAudioMarksView.setAlpha(1);
            }
        });

        setStatusBarVisible(true, true);

        hideAllMenuViewsAnimated(true);
    }

    public void presentAudioRateViewForRate(float rate) {
        // A fresh picker is built for each present, seeded with the audio bar's current rate.
        mAudioRateView = PapyrusAudioRateView.loadFromXml();
        mAudioRateView.setRate(rate);
        mAudioRateView.setDelegate(this);
        mAudioRateView.setFrame(BKView.getBounds(getView()));
        mAudioRateView.setAlpha(0);

        BKView.addView(getView(), mAudioRateView);

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                mAudioRateView.setAlpha(1);
            }
        });
        setStatusBarVisible(false, true);

        hideAllMenuViewsAnimated(true);
    }

    public void playAudioForCurrentEpisode() {
        int index = getIndexOfCurrentEpisode();
        if (index != BaseKit.NotFound) {
            PapyrusEpisodeSection episodeSection = getBook().getEpisodeSectionAtIndex(index);
            int pageIndex = getBook().getPageIndexForLocation(episodeSection.getLocation());
            // Plays first, then turns to the episode's page. mCurrentIndex is stored last because
            // index may be the fallback 0 rather than the stored value.
            playAudioForEpisodeAtIndex(index);
            setCurrentPage(pageIndex, true);
            mCurrentIndex = index;
        } else {
            // With no episode to play, any running audio is stopped.
            if (mAudioBar.isPlaying()) {
              mAudioBar.stop();
            }
            mCurrentIndex = BaseKit.NotFound;
        }
    }

    public void playAudioForEpisodeAtIndex(int index) {
        PapyrusEpisodeSection episodeSection = mBook.getEpisodeSectionAtIndex(index);
        String audioName = episodeSection.getImpl().getProperty("audio");
        // A section without an "audio" property starts nothing.
        if (audioName != null) {
            mAudioBar.playAudioNamed(audioName, BKMediaTime.getFullTime(), getBook());
        }
    }

    public void playAudioForNextEpisode() {
        int index = getIndexOfNextEpisode();
        if (index != BaseKit.NotFound) {
            PapyrusEpisodeSection episodeSection = getBook().getEpisodeSectionAtIndex(index);
            int pageIndex = getBook().getPageIndexForLocation(episodeSection.getLocation());
            playAudioForEpisodeAtIndex(index);
            setCurrentPage(pageIndex, true);
            mCurrentIndex = index;
        } else {
            // With no next episode, the end-of-book hook runs, and it is empty in this class.
            bookViewDidReachEndOfLastPage(getBookView());
        }
    }

    public void playAudioForPrevEpisode() {
        int index = getIndexOfPrevEpisode();
        if (index != BaseKit.NotFound) {
            PapyrusEpisodeSection episodeSection = getBook().getEpisodeSectionAtIndex(index);
            int pageIndex = getBook().getPageIndexForLocation(episodeSection.getLocation());
            playAudioForEpisodeAtIndex(index);
            setCurrentPage(pageIndex, true);
            mCurrentIndex = index;
        } else {
            // With no previous episode, the start-of-book hook runs, and it is empty in this
            // class.
            bookViewDidReachBeginOfFirstPage(getBookView());
        }
    }
}
