package net.jalsavo.papyrus;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;

public class PapyrusBookViewController extends BKViewController
        implements PapyrusBookView.DataSource, PapyrusBookView.Delegate, PapyrusBookViewToolbar.Delegate, PapyrusContentsView.Delegate,
        PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate, PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate,
        PapyrusAudioPlayerView.Delegate, PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate, PapyrusBalloonView.DataSource,
        PapyrusMemoView.Delegate, PapyrusShareView.Delegate,
        PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate, PapyrusTextSearcher.Delegate,
        PapyrusBookSettingsView.Delegate, BKAudioSession.AudioSessionObserver {

    protected PapyrusActionDispatcher mActionDispatcher;
    protected PapyrusBookViewAudioBar mAudioBar;
    protected long mAvailableTimePoints;
    protected PapyrusBook mBook;
    protected PapyrusBookView mBookView;
    protected PapyrusMediaSyncBlock mCurrentSyncBlock;
    protected String mDeferredKeyword;
    protected Delegate mDelegate;
    protected PapyrusBookViewExamBar mExamBar;
    protected PapyrusExamSection mExamSection;
    protected long mExamTime;
    protected Timer mExamTimer;
    protected int mLastPageIndex;
    protected Timer mMediaSyncTimer;
    protected PapyrusMediaSyncher mMediaSyncher;
    protected long mReadingDuration;
    protected Timer mReadingTimer;
    protected boolean mRotateLocked;
    protected ArrayList<Range> mSearchResults;
    protected PapyrusSearchView mSearchView;
    protected String mSectionToPrompt;
    protected PapyrusTextSearcher mTextSearcher;
    protected Timer mTimePointsTimer;
    protected long mTimePointsToConsume;
    protected ArrayList<PapyrusLabel> mTimerLabels;
    protected HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;
    protected Date mUpdateDateForExam;
    protected Date mUpdateDateForReading;
    protected Date mUpdateDateForTimePoints;

	@Override
	public void shareViewDidRequestToClose(PapyrusShareView shareView) {
	    dismissShareViewAnimated(true);
    }

    @Override
    public void shareViewDidRequestToCopyText(PapyrusShareView shareView, String text) {
	    // Books that are not copyable get an alert, and the share view stays open.
	    if (!mBook.isCopyable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_book_008, "복사가 허용되지 않는 도서입니다."));
	    } else {
            // Long selections are cut to 400 characters and "..." is appended. For example, 500
            // characters become 403.
            if (text.length() > 400) {
                text = String.format("%s...", text.substring(0, 400));
            }

            ClipboardManager clipboard = (ClipboardManager) BaseKit.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);

            dismissShareViewAnimated(true);
        }
    }

    @Override
    public void shareViewDidRequestToShareText(PapyrusShareView shareView, String text, String service) {
	    if (!mBook.isShareable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_book_009, "공유가 허용되지 않는 도서입니다."));
        } else {
            shareTextViaService(text, service);
            dismissShareViewAnimated(true);
        }
    }

    protected void shareTextViaService(String text, String service) {
	    if (service.equals("Facebook")) {
	        PapyrusFacebookAgent agent = new PapyrusFacebookAgent();
	        if (mBook.isEmbedded()) {
                agent.shareText(text);
            } else {
                String fileName = String.format("%s_cover.jpg", mBook.getIdentifier());
                agent.shareText(text);
            }
        } else if (service.equals("Twitter")) {
            new PapyrusTwitterAgent().shareText(text);
        } else if (service.equals("KakaoTalk")) {
            new PapyrusKakaoTalkAgent().shareText(text);
        } else if (service.equals("KakaoStory")) {
            new PapyrusKakaoStoryAgent().shareText(text);
        } else if (service.equals("Line")) {
            new PapyrusLineAgent().shareText(text);
        } else if (service.equals("Mail")) {
            new PapyrusMailAgent().shareText(text);
        }
    }

    @Override
    public boolean shouldAutorotate() {
        // Rotation is allowed unless mRotateLocked is set.
        return !mRotateLocked;
    }

    protected void showBalloonWithParams(PapyrusActionParams params, PapyrusPageView pageView) {
        PapyrusBalloonView balloonView = new PapyrusBalloonView(this);
        balloonView.setDataSource(this);
        balloonView.setFontScale(getFontScaleForBook());
        balloonView.setMedia(params.valueForProperty("media"));
        balloonView.setStyle(params.valueForProperty("balloon-style"));
        balloonView.setText(params.valueForProperty("text"));
        balloonView.setSection(params.valueForProperty("section"));
        balloonView.setBook(mBook);
        balloonView.setRectFromActionDispatcher(mActionDispatcher.getRect());
        pageView.addView(balloonView);
        balloonView.showBalloon();
    }

    protected void showExamScoreForIdentifier(String identifier) {
        PapyrusExamSection examSection = mBook.getExamSectionForIdentifier(identifier);
        PapyrusExamScore examScore = mBook.getExamScoreForIdentifier(identifier);
        if (examSection.getScoreSbml() != null) {
            PapyrusSbmlPopupView popupView = PapyrusSbmlPopupView.loadFromXmlWithOwner((PapyrusPageView) mActionDispatcher.getView());
            if (examSection.getScoreTitle() != null) {
                popupView.setTitle(examSection.getScoreTitle());
            }
            popupView.loadContentOfFileNamed(examSection.getScoreSbml(), null,
                    getTemplateVariablesForExamScore(examScore));
            presentPopupView(popupView);
            return;
        }
        String message = String.format(BKResources.getLocalizedString(R.string.msg_exam_008, "전체 점수\n%d/%d"),
                Integer.valueOf(examScore.getTotalScore()), Integer.valueOf(examScore.getTotalPoints()));
        // 1011: exam score prompt, the second button resets the exam
        promptMessageWithNumber(1011, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
                BKResources.getLocalizedString(R.string.label_ok, "확인"),
                BKResources.getLocalizedString(R.string.label_reset, "초기화하기"), null);
        // The identifier is stored only on the prompt path. The SBML popup returns early and
        // leaves mSectionToPrompt unchanged.
        mSectionToPrompt = identifier;
    }

    protected void shuffleRandomObjects() {
        shuffleRandomObjectsInPage(mLastPageIndex);
        // Two-sided books also handle the facing page, but only when it exists. For example, with
        // 10 pages and mLastPageIndex 9, only page 9 is shuffled.
        if (mBook.isTwoSided() && mLastPageIndex + 1 < mBookView.getNumberOfPages()) {
            shuffleRandomObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void shuffleRandomObjectsInPage(int pageIndex) {}

    protected void startExamForIdentifier(String identifier) {
        mExamSection = mBook.getExamSectionForIdentifier(identifier);
        mUpdateDateForExam = new Date();
        // Exam time restarts at zero for every start, and the status is stored under "exam", the
        // same key stopCurrentExam removes.
        mExamTime = 0L;
        mBook.setObjectForKey(getExamStatus(), "exam");
        // Earlier answers for this section are removed before syncing, so the exam begins with no
        // input marks.
        mBook.removeInputMarksForExamSection(mExamSection);
        mBook.synchronize();
        playExamAudio();
        startExamTimer();
        updateExamBar();
        updateVisibleObjects();
        mExamBar.setHidden(false);
        showMessage(BKResources.getLocalizedString(R.string.msg_exam_002, "시험이 시작되었습니다."));
    }

    /**
     * The exam timer fires every 500 ms.
     */
    protected void startExamTimer() {
        mExamTimer = TimerUtils.createScheduledTimer(500L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // A tick already queued when stopExamTimer runs finds mExamTimer null and is
                // ignored, so handleExamTimer never runs after the exam stops.
                if (mExamTimer != null) {
                    handleExamTimer();
                }
            }
        });
    }

    protected void startMediaSyncTimer() {
        (mMediaSyncTimer = new Timer()).schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so each tick is posted to a
                // main-looper Handler and the handler body runs on the UI thread.
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        handleMediaSyncTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 100L, 100L);
    }

    protected void startReading() {
        // The delegate is notified before the reading duration is reset.
        mDelegate.bookViewControllerDidStartReadingAtLocation(this, getCurrentLocation());
        mReadingDuration = 0L;
        mUpdateDateForReading = new Date();
        if (mBook.isAutosync() && PapyrusBookSettings.getSharedSettings().isAutoSync()) {
            syncMediaForCurrentPage();
        }
        // The guard keeps repeated startReading calls from creating a second reading timer, while
        // the duration still restarts at zero.
        if (mReadingTimer == null) {
            startReadingTimer();
        }
    }

    protected void startReadingTimer() {
        (mReadingTimer = new Timer()).schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        handleReadingTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 500L, 500L);
    }

    protected void startScheduledTimers() {
        Date date = new Date();
        Iterator<PapyrusLabel> iterator = mTimerLabels.iterator();
        while (iterator.hasNext()) {
            PapyrusObjectView label = (PapyrusLabel) iterator.next();
            HashMap<String, Object> timer = mTimersDict.get(label);
            // Labels without an "autoplay" property start. Labels with autoplay false keep
            // whatever startDate they had.
            if (label.boolValueForProperty("autoplay", true)) {
                timer.put("startDate", date);
            }
        }
    }

    protected void startTimePointsTimer() {
        (mTimePointsTimer = new Timer()).schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        handleTimePointsTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 500L, 500L);
    }

    protected void startUsingTimePoints() {
        // Without a network, nothing is fetched and no timer starts. The controller is dismissed
        // once the alert is acknowledged.
        if (!BKNetwork.isNetworkReachable()) {
            alertMessageWithHandler(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."),
                    new RunBlock() {
                @Override
                public void run(Object object) {
                    dismissViewController(true);
                }
            });
            return;
        }
        mAvailableTimePoints = mDelegate.getTotalPointsForBookViewController(this);
        mTimePointsToConsume = 0L;
        mUpdateDateForTimePoints = new Date();
        if (mTimePointsTimer == null) {
            startTimePointsTimer();
        }
    }

    /**
     * Stop the timer and the audio before mExamSection is cleared, because stopExamAudio reads
     * mExamSection and needs it to be non-null.
     */
    protected void stopCurrentExam() {
        stopExamTimer();
        stopExamAudio();
        mBook.removeObjectForKey("exam");
        mBook.synchronize();
        mExamSection = null;
        mUpdateDateForExam = null;
        updateVisibleObjects();
        mExamBar.setHidden(true);
    }

    protected void stopExamAudio() {
        if (mExamSection.getAudio() != null) {
            mAudioBar.stop();
        }
    }

    public void stopExamButtonPressed(View view) {
        String message = BKResources.getLocalizedString(R.string.msg_exam_006, "시험을 중단하시겠습니까?");
        // 1012: confirmation for stopping the current exam
        promptMessageWithNumber(1012, BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                message, BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
        hideAllUserInterfaceElementsAnimated(true);
    }

    /**
     * The caller must ensure mExamTimer is non-null. stopReading and stopUsingTimePoints check
     * their own timers before the matching stop call.
     */
    protected void stopExamTimer() {
        mExamTimer.cancel();
        mExamTimer = null;
    }

    protected void stopMediaSyncTimer() {
        mMediaSyncTimer.cancel();
        mMediaSyncTimer = null;
    }

    protected void stopReading() {
        // Reading time is updated and processed before the timers are cancelled and the delegate
        // is told reading ended.
        updateReadingDuration();
        processReadingDuration();
        if (mReadingTimer != null) {
            stopReadingTimer();
        }
        if (mMediaSyncTimer != null) {
            stopMediaSyncTimer();
        }
        mDelegate.bookViewControllerDidEndReadingAtLocation(this, getCurrentLocation());
    }

    protected void stopReadingTimer() {
        mReadingTimer.cancel();
        mReadingTimer = null;
    }

    protected void stopTimePointsTimer() {
        mTimePointsTimer.cancel();
        mTimePointsTimer = null;
    }

    protected void stopUsingTimePoints() {
        // Points used so far are counted and consumed before the timer is cancelled.
        updateTimePointsToConsume();
        consumeTimePoints();
        if (mTimePointsTimer != null) {
            stopTimePointsTimer();
        }
    }

    protected void suspendObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (Iterator iterator = BKArrayList.safeArray(pageView.getObjects()).iterator(); iterator.hasNext();) {
                PapyrusObject object = (PapyrusObject) iterator.next();
                PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
                if (objectView != null) {
                    objectView.suspend();
                }
            }
        }
        // Objects are updated even when no page view exists at this index.
        updateObjectsInPage(pageIndex);
    }

    protected void suspendOrResumeVisibleObjects() {
        // Any visible menu suspends page objects. Otherwise they resume.
        if (isAnyMenuViewVisible()) {
            suspendVisibleObjects();
        } else {
            resumeVisibleObjects();
        }
    }

    protected void suspendVisibleObjects() {
        suspendObjectsInPage(mLastPageIndex);
        // The facing page is suspended only for two-sided books and only when it lies within the
        // page count.
        if (mBook.isTwoSided() && mLastPageIndex + 1 < mBookView.getNumberOfPages()) {
            suspendObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void syncAudioWithParams(PapyrusActionParams params) {
        // Without a "filename" property, the first sync block's media is used. If neither exists,
        // nothing plays and the bar stays as it was.
        String mediaName = params.valueForProperty("filename", null);
        if (mediaName == null) {
            PapyrusMediaSyncBlock firstBlock = mMediaSyncher.getFirstBlock();
            if (firstBlock != null) {
                mediaName = firstBlock.getMediaName();
            }
        }
        if (mediaName != null) {
            long beginTime = params.timeIntervalForProperty("begin-time");
            mAudioBar.playAudioNamed(mediaName, BKMediaTime.getFullTime(), mBook);
            // A begin time of zero or less keeps the player's default start, but the syncher is
            // still given beginTime.
            if (beginTime > 0L) {
                mAudioBar.setCurrentTime(beginTime);
            }
            mMediaSyncher.setTimeForMediaName(beginTime, mediaName);
            if (mMediaSyncTimer == null) {
                startMediaSyncTimer();
            }
            // UI elements are hidden without animation before the audio bar is shown with
            // animation.
            hideAllUserInterfaceElementsAnimated(false);
            setAudioBarVisible(true, true);
        }
    }

    protected void syncMediaForCurrentPage() {
        long currentLocation = getCurrentLocation();
        // Use the first block, in getBlocks() order, whose styled location is at or after the
        // current location. If no block qualifies, the loop falls through and the audio is
        // stopped.
        for (PapyrusMediaSyncBlock syncBlock : mMediaSyncher.getBlocks()) {
            if (mBook.getLocationForStyle(syncBlock.getIdentifier()) >= currentLocation) {
                if (syncBlock.getMediaName().length() == 0) {
                    // A block without media only waits for its end time before moving on
                    BaseKit.performBlockAfterDelay(syncBlock.getEndTime(), new Runnable() {
                        @Override
                        public void run() {
                            // The delayed callback advances only if this block is still the
                            // current one. A later sync replaces or clears mCurrentSyncBlock,
                            // which turns older pending delays into no-ops.
                            if (syncBlock == mCurrentSyncBlock) {
                                moveToNextMediaSyncBlock();
                            }
                        }
                    });
                    mMediaSyncher.moveToBlockForIdentifier(syncBlock.getIdentifier());
                    mAudioBar.pause();
                    mCurrentSyncBlock = syncBlock;
                } else {
                    syncMediaForMediaSyncBlock(syncBlock);
                }
                return;
            }
        }
        mAudioBar.stop();
    }

    protected void syncMediaForMediaSyncBlock(PapyrusMediaSyncBlock block) {
        String mediaName;
        if (block.getMediaName() != null) {
            mediaName = block.getMediaName();
        } else {
            mediaName = mMediaSyncher.getFirstBlock().getMediaName();
        }
        if (mediaName != null) {
            mAudioBar.playAudioNamed(mediaName, BKMediaTime.getFullTime(), mBook);
            if (block.getBeginTime() > 0L) {
                mAudioBar.setCurrentTime(block.getBeginTime());
            }
            mMediaSyncher.setTimeForMediaName(block.getBeginTime(), mediaName);
            if (mMediaSyncTimer == null) {
                startMediaSyncTimer();
            }
            // Clearing the current block stops a pending delay from an earlier media-less block
            // from advancing past this one.
            mCurrentSyncBlock = null;
            setAudioBarVisible(true, true);
        }
    }

    @Override
    public void textSearcherDidFindTextAtRange(PapyrusTextSearcher searcher, Range range) {
        mSearchResults.add(range);
        // The new range is the last element, so its index is size minus one. For example, the
        // third result goes to index 2.
        mSearchView.getResultList().addResultAtIndex(mSearchResults.size() - 1);
    }

    @Override
    public void textSearcherDidFinishSearching(PapyrusTextSearcher searcher, boolean cancelled) {
        // A cancelled search restarts with the deferred keyword, if any, and clears it. Neither
        // the empty-result alert nor the redraw happens here.
        if (cancelled) {
            String keyword = mDeferredKeyword;
            if (keyword != null) {
                mTextSearcher.searchText(keyword);
                mDeferredKeyword = null;
            }
            return;
        }
        if (mSearchResults.size() == 0) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_search_001, "검색 결과가 없습니다."));
        }
        if (hasVisibleSearchResults()) {
            redrawVisibleContentViewAtPageIndex(mBookView.getCurrentPage());
        }
    }

    @Override
    public void textSearcherDidStartSearching(PapyrusTextSearcher searcher) {
        // Old results are dropped and the page is redrawn without highlights before the list
        // reloads empty.
        mSearchResults.clear();
        removeVisibleSearchResults();
        redrawVisibleContentViewAtPageIndex(mBookView.getCurrentPage());
        mSearchView.getResultList().reloadData();
    }

    @Override
    public void thumbnailsViewDidRequestToClose(PapyrusThumbnailsView view) {
	    dismissThumbnailsViewAnimated(true);
    }

    @Override
    public void thumbnailsViewDidSelectItemOfLocation(PapyrusThumbnailsView view, long location) {
	    // The UI is hidden only when the jump succeeds. The toolbar hides with animation only on
	    // tablets.
	    if (jumpToLocation(location, false)) {
            setToolbarVisible(false, BaseKit.isTablet());
            setStatusBarVisible(false, true);
            dismissContentsViewAnimated(true);
        }
    }
}
