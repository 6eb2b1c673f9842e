package net.jalsavo.papyrus;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusBookViewController extends BKViewController implements PapyrusBookView.DataSource, PapyrusBookView.Delegate, PapyrusBookViewToolbar.Delegate, PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate, PapyrusBookViewMediaBar.Delegate,
        PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerView.Delegate, PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate, PapyrusBalloonView.DataSource, PapyrusMemoView.Delegate, PapyrusShareView.Delegate, PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate, PapyrusTextSearcher.Delegate,
        PapyrusBookSettingsView.Delegate, BKAudioSession.AudioSessionObserver {

    protected PapyrusBookViewMediaBar mVisibleMediaBar;
    protected PapyrusBookViewAudioBar mAudioBar;
    protected PapyrusBookViewVideoBar mVideoBar;
    protected PapyrusBookViewPointsBar mPointsBar;
    protected PapyrusBookViewExamBar mExamBar;
    protected PapyrusBookViewTitleBar mTitleBar;
    protected PapyrusBookViewToolbar mToolbar;
    protected PapyrusContentsView mContentsView;
    protected PapyrusThumbnailsView mThumbnailsView;
    protected PapyrusMarksView mMarksView;
    protected PapyrusSearchView mSearchView;
    protected PapyrusBookSettingsView mSettingsView;
    protected PapyrusBook mBook;
    protected String mEpisode;
    protected Range mPageRange;
    protected long mBeginLocation;
    protected long mLastLocation;
    protected boolean mIgnoreLocation;
    protected boolean mUsesTimePoints;
    protected boolean mRotateLocked;
    protected PapyrusBookView mBookView; ///< 페이지 보기
    protected PapyrusTextSearcher mTextSearcher;
    protected ArrayList<Range> mSearchResults;
    protected ArrayList<Long> mLocationHistory;
    protected String mDeferredKeyword;
    protected PapyrusMediaSyncher mMediaSyncher;
    protected Delegate mDelegate;

    /**
     * 검색바에서 검색 키워드가 지워지면 호출된다.
     * @param searchBarView
     */
    @Override
    public void searchBarDidClearKeyword(BKSearchBarView searchBarView) {
        // Clearing mDeferredKeyword before cancelling means no queued keyword survives the clear.
        if (mTextSearcher.isSearching()) {
            mDeferredKeyword = null;
            mTextSearcher.cancelSearching();
        }
        // Visible highlights are removed and the page redrawn before the result list is emptied.
        removeVisibleSearchResults();
        redrawVisibleContentViewAtPageIndex(mBookView.getCurrentPage());
        mSearchResults.clear();
        mSearchView.getResultList().reloadData();
    }

    /**
     * 검색바에서 검색 키워드가 확정되면 호출된다.
     * @param searchBarView
     * @param keyword
     */
    @Override
    public void searchBarDidQueryKeyword(BKSearchBarView searchBarView, String keyword) {
        searchKeyword(keyword, mSearchView.getCategory());
    }

    public void searchButtonPressed(View sender) {
        // 아직 열리지 않은 경우는 열고, 열린 경우는 닫는다.
        if (isSearchViewVisible() == false) {
            setSearchViewVisible(true, true);
            setStatusBarVisible(true, true);
            setToolbarVisible(false, true);
            setSettingsViewVisible(false, true);
        } else {
            setSearchViewVisible(false, true);
        }
        suspendOrResumeVisibleObjects();
    }

    /**
     * 입력된 키워드를 검색한다.
     * @param keyword
     * @param category
     */
    protected void searchKeyword(String keyword, String category) {
        // Unknown categories are ignored. category must not be null because equals is called on
        // it.
        if (category.equals("Book")) {
            searchKeywordInBook(keyword);
        } else if (category.equals("Dictionary")) {
            searchKeywordInDictionary(keyword);
        } else if (category.equals("Google")) {
            searchKeywordOnGoogle(keyword);
        } else if (category.equals("YouTube")) {
            searchKeywordOnYouTube(keyword);
        }
    }

    /**
     * 책에서 검색
     * @param keyword
     */
    protected void searchKeywordInBook(String keyword) {
        // Only one search runs at a time. A new keyword cancels the running search and is kept in
        // mDeferredKeyword; a later keyword overwrites an earlier one, so only the latest is kept.
        if (mTextSearcher.isSearching()) {
            mDeferredKeyword = keyword;
            mTextSearcher.cancelSearching();
        } else {
            // 기존에 저장된 검색 결과를 제거한다.
            mSearchResults.clear();
            mSearchView.getResultList().reloadData();
            // An empty keyword still clears the old results but starts no search.
            if (keyword.length() > 0) {
                mTextSearcher.searchText(keyword);
            }
        }
    }

    /**
     * 사전에서 검색
     * @param keyword
     */
    protected void searchKeywordInDictionary(String keyword) {
        // Without a network, an alert is shown and no page is loaded.
        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }
        String urlString = "";
        // A Japanese default locale uses the Yahoo Japan dictionary; every other locale uses
        // Naver. The keyword is URL-encoded before it is put into the query.
        if (Locale.getDefault().getLanguage().equals("ja")) {
            urlString = String.format("https://dic.search.yahoo.co.jp/search?ei=UTF-8&p=%s&stype=prefix&fr=dic", BKString.URLEncodedString(keyword));
        } else {
            urlString = String.format("https://m.search.naver.com/search.naver?where=m_ldic&sm=mtb_jum&query=%s", BKString.URLEncodedString(keyword));
        }
        Uri URL = URLUtils.getURLWithString(urlString);
        // If the URL cannot be built, nothing is loaded and no message is shown.
        if (URL != null) {
            mSearchView.getWebView().loadUrl(URL.toString());
        }
    }

    /**
     * 구글에서 검색
     * @param keyword
     */
    protected void searchKeywordOnGoogle(String keyword) {
        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }
        // hl gets the language's display name in the default locale, e.g. "English" for an English
        // locale.
        String language = Locale.getDefault().getDisplayLanguage();
        String urlString = String.format("https://www.google.com/search?hl=%s&q=%s", language, BKString.URLEncodedString(keyword));
        Uri URL = URLUtils.getURLWithString(urlString);
        if (URL != null) {
            mSearchView.getWebView().loadUrl(URL.toString());
        }
    }

    /**
     * 유투브에서 검색
     * @param keyword
     */
    protected void searchKeywordOnYouTube(String keyword) {
        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }
        String urlString = String.format("https://www.youtube.com/results?search_query=%s", BKString.URLEncodedString(keyword));
        Uri URL = URLUtils.getURLWithString(urlString);
        if (URL != null) {
            mSearchView.getWebView().loadUrl(URL.toString());
        }
    }

    @Override
    public void searchViewDidRequestToClose(PapyrusSearchView searchView) {
        setSearchViewVisible(false, true);
        suspendOrResumeVisibleObjects();
    }

    /**
     * 검색 목록에서 하나를 선택한 경우
     * @param searchView
     * @param index
     */
    @Override
    public void searchViewDidSelectSearchResultAtIndex(PapyrusSearchView searchView, int index) {
        // index must be within mSearchResults. The current location is pushed first so the back
        // button returns to where reading was.
        Range range = mSearchResults.get(index);
        pushLocationToHistory(mLastLocation);
        setLocation(range.location, false);
        int pageIndex = mBook.getPageIndexForLocation(range.location) - mBookView.getFirstPage();
        // setLocation only moves when the page differs, so when the result is on the page already
        // shown, its highlights and drawing are refreshed here instead. The index is made relative
        // to getFirstPage(), which setBook sets to mPageRange.location, matching the offset
        // setCurrentPage uses.
        if (pageIndex == mBookView.getCurrentPage()) {
            reloadVisibleSearchResults();
            redrawVisibleContentViewAtPageIndex(pageIndex);
        }
        hideAllUserInterfaceElementsAnimated(true);
        suspendOrResumeVisibleObjects();
    }

    @Override
    public void searchViewDidTabForCategory(PapyrusSearchView searchView, String category) {
        // Switching tabs reruns the keyword already in the search bar under the new category.
        String keyword = searchView.getSearchBar().getKeyword();
        searchKeyword(keyword, category);
    }

    /**
     * 검색 목록에 표시될 셀
     * @param searchView
     * @param index
     * @return
     */
    @Override
    public View searchViewGetCellForSearchResultAtIndex(PapyrusSearchView searchView, int index) {
        // 목록 셀을 생성한다.
        PapyrusSearchResultTableViewCell cell = (PapyrusSearchResultTableViewCell)mSearchView.getResultList().getResultTable().dequeueReusableCellWithIdentifier("PapyrusSearchResultTableViewCell");
        // A reusable cell may be missing; a new one is loaded from XML.
        if (cell == null) {
            cell = PapyrusSearchResultTableViewCell.loadFromXml();
        }
        Range range = mSearchResults.get(index);
        cell.setBook(mBook);
        // The location is narrowed to int for the cell.
        cell.setLocation((int)range.location);
        cell.setTheme(getThemeInBookSettings());
        cell.setOrientation(mBook.getOrientation());
        return cell;
    }

    @Override
    public float searchViewGetSearchResultHeightForRowAtIndex(PapyrusSearchView searchView, int index) {
        return PapyrusSearchResultTableViewCell.heightFromXml();
    }

    //--------------------------------------------------------------------------------
    // 콘텐츠 정보 설정
    //--------------------------------------------------------------------------------

    /**
     * 오디오 플레이어보기가 보이게 설정한다.
     * @param audioBarVisible
     * @param animated
     */
    public void setAudioBarVisible(boolean audioBarVisible, boolean animated) {
        setVisibleForMediaBar(audioBarVisible, mAudioBar, animated);
    }

    /**
     * 주어진 책(book)의 에피소드(episode) 위치(location)로 이동한다.
     * @param book 책정보
     * @param episode 에피소드키
     * @param location 위치
     * @param ignoreLocation 위치 무시 여부
     */
    public void setBook(PapyrusBook book, String episode, long location, boolean ignoreLocation) {
        // The target orientation is read before anything is replaced. If the book's orientation
        // differs, the book is switched to match the current interface.
        PapyrusBook.Orientation bookOrientationForInterfaceOrientation = getBookOrientationForInterfaceOrientation(getInterfaceOrientation());
        // Scheduled objects of the previous book are deactivated before mBook changes.
        deactivateScheduledObjects();
        mBook = book;
        mEpisode = episode;
        if (mBook.getOrientation() != bookOrientationForInterfaceOrientation) {
            mBook.setOrientation(bookOrientationForInterfaceOrientation);
        }

        mMediaSyncher = new PapyrusMediaSyncher(mBook.getMediaSyncBlocksForEpisode(mEpisode));
        mBeginLocation = getLocationForEpisode(episode);
        // Only a standalone episode limits the page range; otherwise null is passed.
        mPageRange = getPageRangeForEpisode(book.isStandaloneEpisode() ? episode : null);
        mIgnoreLocation = ignoreLocation;
        mBookView.setBook(mBook);
        mBookView.setReverseDirection(mBook.isReverseDirection());
        mBookView.setFirstPage((int)mPageRange.location);
        mContentsView.setBook(mBook);
        mContentsView.setEpisode(mEpisode);
        mThumbnailsView.setBook(mBook);
        mThumbnailsView.setEpisode(mEpisode);
        mMarksView.setBook(mBook);
        mMarksView.setEpisode(mEpisode);
        mTitleBar.getTitleLabel().setText(getTitleForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null));
        mTitleBar.getSearchButton().setHidden(!(mBook.isSearchable() && !mBook.isAudio()));
        mPointsBar.setHidden(true);
        mExamBar.setHidden(true);

        // Non-rotatable books start locked, and both rotate buttons are disabled for them.
        mRotateLocked = !mBook.isRotatable();

        mToolbar.setReverseDirection(mBook.isReverseDirection());
        mToolbar.getContentsButton().setVisibility(mBook.hasTocSections() ? View.VISIBLE : View.INVISIBLE);
        mToolbar.getRotateLockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateUnlockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateLockButton().setHidden(!mRotateLocked);
        mToolbar.getRotateUnlockButton().setHidden(mRotateLocked);

        // Views are reloaded before setLocation so the page index is resolved against the new
        // book's pages.
        mBookView.reloadData();
        mContentsView.reloadContents();
        mThumbnailsView.reloadContents();
        mMarksView.reloadMarks();
        setLocation(location, false);

        updateContentsButtons();
        // History is cleared after the initial jump, so the new book starts with no back entries.
        mLocationHistory.clear();
        updateHistoryBackButton();

        // 시간 구간을 사용할 수 있으면 포인트 바를 보인다.
        mUsesTimePoints = canUseTimePoints();
        // The points bar is shown only when time points can be used; otherwise it stays hidden
        // from above.
        if (mUsesTimePoints) {
            startUsingTimePoints();
            mPointsBar.setHidden(false);
        }
        // 일시정지된 시험이 있으면 재개한다.
        if (hasPausedExam()) {
            resumeExam();
            mExamBar.setHidden(false);
        }
        // 콘텐츠 읽기를 시작한다.
        startReading();
        String title = null;
        performActionWhenStartReading();
        configureOrientation();
        title = getTitleForEpisode(book.isStandaloneEpisode() ? episode : null);
        // A null title shows no message.
        if (title != null) {
            showMessage(title);
        }
    }

    public void setCurrentPage(int pageIndex, boolean animated) {
        // Callers pass an absolute page index; the book view counts from the start of the
        // episode's page range. For example, with a range starting at 10, page 12 becomes 2. An
        // unchanged index is skipped so the view is not reset.
        pageIndex -= (int)mPageRange.location;
        if (pageIndex != mBookView.getCurrentPage()) {
            mBookView.setCurrentPage(pageIndex, animated);
        }
    }

    public void setDelegate(PapyrusBookViewController.Delegate delegate) {
        mDelegate = delegate;
    }

    public void setLocation(long location, boolean animated) {
        int pageIndex = mBook.getPageIndexForLocation(location);
        // A page index of Integer.MAX_VALUE - 1 leaves the current page unchanged.
        if (pageIndex != Integer.MAX_VALUE - 1) {
            setCurrentPage(pageIndex, animated);
        }
    }

    /**
     * 콘텐츠 검색보기를 보이게 한다.
     * @param searchViewVisible
     * @param animated
     */
    public void setSearchViewVisible(final boolean searchViewVisible, boolean animated) {
        if (isSearchViewVisible() != searchViewVisible) {
            if (animated) {
                // Unhiding first makes the fade-in visible; for a fade-out the view is hidden only
                // once the alpha reaches 0. Showing takes 500 ms, hiding 300 ms.
                mSearchView.setHidden(!searchViewVisible);
                BKAnimator.animateWithDuration(searchViewVisible ? 500 : 300, new Runnable() {
                    @Override
                    public void run() {
                        mSearchView.setAlpha(searchViewVisible ? 1 : 0);
                    }
                }, new BKAnimator.AnimationHandler() {
                    @Override
                    public void onComplete() {
                        mSearchView.setHidden(!searchViewVisible);
                    }
                });
            } else {
                mSearchView.setAlpha(searchViewVisible ? 1 : 0);
                mSearchView.setHidden(!searchViewVisible);
            }
            if (!searchViewVisible) {
                // 콘텐츠 검색보기가 가려지는 경우
                if (!BaseKit.isTablet()) {
                    hideAllUserInterfaceElementsAnimated(false);
                }
                mSearchView.resignFirstResponder();
            }
            // 검색 키워드가 입력되게 한다.
            if (!searchViewVisible) {
                if (mSearchView.getSearchBar().getKeywordField().isInEditMode()) {
                    mSearchView.getSearchBar().getKeywordField();
                }
            } else {
                // The keyword field takes focus only when no keyword is entered, so reopening with
                // a keyword keeps the shown results.
                if (mSearchView.getSearchBar().getKeyword() == null || mSearchView.getSearchBar().getKeyword().length() == 0) {
                    mSearchView.becomeFirstResponder();
                }
            }
        }
    }

    /**
     * 부가기능 설정보기를 보이게 한다.
     * @param settingsViewVisible
     * @param animated
     */
    public void setSettingsViewVisible(final boolean settingsViewVisible, boolean animated) {
        if (isSettingsViewVisible() != settingsViewVisible) {
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mSettingsView.setAlpha(settingsViewVisible ? 1 : 0);
                        // The page info view's alpha follows the settings view, so it is shown
                        // together with the settings.
                        BKView.setAlpha(mToolbar.getPageInfoView(), settingsViewVisible ? 1 : 0);
                    }
                });
            } else {
                mSettingsView.setAlpha(settingsViewVisible ? 1 : 0);
                BKView.setAlpha(mToolbar.getPageInfoView(), settingsViewVisible ? 1 : 0);
            }
            // 제목보기가 가려진다.
            if (!BaseKit.isTablet() && settingsViewVisible) {
                if (animated) {
                    BKAnimator.animateWithDuration(300, new Runnable() {
                        @Override
                        public void run() {
                            mTitleBar.setAlpha(0);
                        }
                    });
                } else {
                    mTitleBar.setAlpha(0);
                }
            }
        }
    }

    protected void setStatusBarVisible(boolean visible, boolean animated) {
        setStatusBarHidden(!visible, animated);
        // The navigation bar is toggled with the status bar only on devices that have one.
        if (hasNavigationBar()) {
            setNavigationBarHidden(!visible, animated);
        }
    }

    public void setThumbnailsViewVisible(final boolean thumbnailsViewVisible, boolean animated) {
        if (isThumbnailsViewVisible() != thumbnailsViewVisible) {
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mThumbnailsView.setAlpha(thumbnailsViewVisible ? 1 : 0);
                    }
                });
            } else {
                mThumbnailsView.setAlpha(thumbnailsViewVisible ? 1 : 0);
            }
            // Thumbnails are synced to the current page and reloaded only when they are shown.
            if (thumbnailsViewVisible) {
                mThumbnailsView.setCurrentPage(mBookView.getCurrentPage());
                mThumbnailsView.reloadContents();
            }
        }
    }

    /**
     * 툴바를 보이게 한다.
     * @param toolbarVisible
     * @param animated
     */
    public void setToolbarVisible(final boolean toolbarVisible, boolean animated) {
        if (isToolbarVisible() != toolbarVisible) {
            // 보이는 미디어 바를 제목보기에 붙인다.
            if (mVisibleMediaBar != null && toolbarVisible) {
                attachMediaBarToTitleBar(mVisibleMediaBar);
            }
            // 툴바를 보이거나 가린다.
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mTitleBar.setAlpha(toolbarVisible ? 1 : 0);
                        mToolbar.setAlpha(toolbarVisible ? 1 : 0);
                        BKView.setAlpha(mToolbar.getPageInfoView(), toolbarVisible ? 1 : 0);
                        mPointsBar.setAlpha(toolbarVisible ? 1 : 0);
                        mExamBar.setAlpha(toolbarVisible ? 1 : 0);
                        if (mVisibleMediaBar != null) {
                            mVisibleMediaBar.setAlpha(toolbarVisible ? 1 : 0);
                        }
                    }
                });
            } else {
                mTitleBar.setAlpha(toolbarVisible ? 1 : 0);
                mToolbar.setAlpha(toolbarVisible ? 1 : 0);
                BKView.setAlpha(mToolbar.getPageInfoView(), toolbarVisible ? 1 : 0);
                mPointsBar.setAlpha(toolbarVisible ? 1 : 0);
                mExamBar.setAlpha(toolbarVisible ? 1 : 0);
                if (mVisibleMediaBar != null) {
                    mVisibleMediaBar.setAlpha(toolbarVisible ? 1 : 0);
                }
            }
        }
        // 보이는 객체를 일시정지하거나 재개한다.
        suspendOrResumeVisibleObjects();
    }

    /**
     * 비디오 플레이어보기를 보이게 설정한다.
     * @param videoBarVisible
     * @param animated
     */
    public void setVideoBarVisible(boolean videoBarVisible, boolean animated) {
        setVisibleForMediaBar(videoBarVisible, mVideoBar, animated);
    }

    /**
     * 콘텐츠를 재생하는 플레이어보기를 보이게 설정한다.
     * @param visible
     * @param mediaBar
     * @param animated
     */
    public void setVisibleForMediaBar(final boolean visible, final PapyrusBookViewMediaBar mediaBar, boolean animated) {
        if (isMediaBarVisible(mediaBar) != visible) {
            final float x = mediaBar.getFrame().x;
            // A shown bar sits at y = 0; a hidden bar is moved up by its own height, e.g. height
            // 44 gives y = -44. Only y changes; x, width and height are kept.
            final float y = visible ? 0 : -mediaBar.getBounds().height;
            final float width = mediaBar.getBounds().width;
            final float height = mediaBar.getBounds().height;
            if (visible) {
                // The bar is put back in place before the frame is animated, so it slides from its
                // home position.
                putMediaBarBackInPlace(mediaBar);
            }
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mediaBar.setFrame(new Rect(x, y, width, height));
                    }
                });
            } else {
                mediaBar.setFrame(new Rect(x, y, width, height));
            }
            if (visible) {
                mVisibleMediaBar = mediaBar;
            }
        }
    }

    public void settingsButtonPressed(View sender) {
        // Opening settings hides the toolbar and search view and shows the status bar; pressing
        // again only closes settings.
        if (isSettingsViewVisible() == false) {
            setSettingsViewVisible(true, true);
            setToolbarVisible(false, true);
            setStatusBarVisible(true, true);
            setSearchViewVisible(false, true);
        } else {
            setSettingsViewVisible(false, true);
        }
        suspendOrResumeVisibleObjects();
    }

}
