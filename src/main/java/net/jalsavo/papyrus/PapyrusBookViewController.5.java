package net.jalsavo.papyrus;

import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Book reader controller. It acts as data source or delegate for the book view, toolbars, media
 * bars, popups, search, memo, share and settings views, and it also observes the audio session.
 * performAction is the central dispatcher for actions that book content triggers.
 */
public class PapyrusBookViewController extends BKViewController
    implements PapyrusBookView.DataSource, PapyrusBookView.Delegate,
        PapyrusBookViewToolbar.Delegate,
        PapyrusContentsView.Delegate,
        PapyrusThumbnailsView.Delegate,
        PapyrusMarksView.Delegate,
        PapyrusBookViewMediaBar.Delegate,
        PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerView.Delegate,
        PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate,
        PapyrusBalloonView.DataSource,
        PapyrusMemoView.Delegate, PapyrusShareView.Delegate,
        PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate,
        PapyrusTextSearcher.Delegate, PapyrusBookSettingsView.Delegate,
        BKAudioSession.AudioSessionObserver {

    protected Delegate mDelegate;
    protected PapyrusBook mBook;
    protected PapyrusBookView mBookView;
    protected PapyrusExamSection mExamSection;
    protected long mExamTime;
    protected PapyrusActionDispatcher mActionDispatcher;
    protected PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;
    protected PapyrusBookViewAudioBar mAudioBar;
    protected PapyrusBookViewVideoBar mVideoBar;
    protected String mSectionToPrompt;

    // Runs an action requested by book content; actions not handled here are passed on to the delegate.
    protected void performAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        // The dispatcher is stored before branching because the branches below read the source
        // view from mActionDispatcher, not from the parameter.
        mActionDispatcher = dispatcher;
        if (action.equals("link")) {
            // The cast assumes the dispatcher's view is a PapyrusPageView and throws
            // ClassCastException otherwise. performActionForDataDict meets this by passing the
            // page view at the current page.
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            Uri url = params.URLForProperty("url");
            if (url != null)
                openURLAtPageView(url, pageView);
        }
        else if (action.equals("page-turn")) {
            PapyrusBookSettings bookSettings = PapyrusBookSettings.getSharedSettings();
            if (bookSettings.isAutoPageTurn())
                moveToNextPage();
        }
        else if (action.equals("exam")) {
            String examObjectId = params.valueForProperty("section", null);
            if (examObjectId != null) {
                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_exam_001, "시험을 시작하시겠습니까?");
                // An exam already in progress changes only the message. The same prompt number
                // 1008 is used either way.
                if (mExamSection != null)
                    message = BKResources.getLocalizedString(AppResourceIds.string.msg_exam_004, "이미 진행 중인 시험이 있습니다.");
                promptMessageWithNumber(1008, BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"), message, BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"), BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인"), null);
                // The section is recorded whether or not an exam is already running, and it
                // replaces any section recorded by an earlier prompt.
                mSectionToPrompt = examObjectId;
            }
        }
        else if (action.equals("score")) {
            String examObjectId = params.valueForProperty("section", null);
            if (examObjectId != null) {
                // The score prompt appears only for the exam that is currently running. Any other
                // identifier shows a stored score if one exists, and otherwise an alert.
                if (mExamSection != null && mExamSection.getIdentifier().equals(examObjectId)) {
                    String message = BKResources.getLocalizedString(AppResourceIds.string.msg_exam_005, "시험을 종료하고 채점을 하시겠습니까?");
                    promptMessageWithNumber(1010, BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"), message, BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"), BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인"), null);
                }
                else if (isScoredExamForIdentifier(examObjectId)) {
                    showExamScoreForIdentifier(examObjectId);
                }
                else {
                    String message = BKResources.getLocalizedString(AppResourceIds.string.msg_exam_007, "진행 중인 시험이 아닙니다.");
                    alertMessage(message);
                }
            }
        }
        else if (action.equals("answer")) {
            String objectId = params.valueForProperty("object");
            if (objectId != null) {
                // A missing view, or one that is not a PapyrusInputControl, counts as correct and
                // can show message-when-right.
                boolean isCorrect = true;
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(objectId);
                if (objectView instanceof PapyrusInputControl) {
                    PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
                    inputControl.setAnswerVisible(true);
                    if (inputControl.isWrongAnswer())
                        isCorrect = false;
                }
                if (isCorrect) {
                    String message = params.valueForProperty("message-when-right");
                    if (message != null)
                        alertMessage(message);
                }
                else {
                    String message = params.valueForProperty("message-when-wrong");
                    if (message != null)
                        alertMessage(message);
                }
            }
            // This is not an else branch, so "object" and "group" are both handled. When both are
            // given, two alerts can appear.
            String groupId = params.valueForProperty("group");
            if (groupId != null) {
                // An empty group, or one with no input controls, counts as all correct.
                boolean isAllCorrect = true;
                ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(groupId);
                for (PapyrusObjectView objectView : objectViews) {
                    if (objectView instanceof PapyrusInputControl) {
                        PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
                        inputControl.setAnswerVisible(true);
                        if (inputControl.isWrongAnswer())
                            isAllCorrect = false;
                    }
                }
                if (isAllCorrect) {
                    String message = params.valueForProperty("message-when-right");
                    if (message != null)
                        alertMessage(message);
                }
                else {
                    String message = params.valueForProperty("message-when-wrong");
                    if (message != null)
                        alertMessage(message);
                }
            }
        }
        else if (action.equals("reset")) {
            // "object" takes precedence. "group" is read only when no object identifier is given.
            String objectId = params.valueForProperty("object");
            if (objectId != null) {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(objectId);
                if (objectView != null)
                    objectView.resetStateParams();
                // The input mark is looked up by the same identifier as the view. Removing it
                // clears the saved mark as well as the view's state.
                PapyrusInputMark inputMark = mBook.getInputMarkForIdentifier(objectId);
                if (inputMark != null)
                    mBook.removeMark(inputMark);
            }
            else {
                String groupId = params.valueForProperty("group");
                if (groupId != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(groupId);
                    for (PapyrusObjectView objectView : objectViews)
                        objectView.resetStateParams();
                    PapyrusInputMark inputMark = mBook.getInputMarkForIdentifier(groupId);
                    if (inputMark != null)
                        mBook.removeMark(inputMark);
                }
            }
        }
        else if (action.equals("clip")) {
            String sectionId = params.valueForProperty("section");
            if (sectionId != null) {
                PapyrusClipMark clipMark = mBook.getClipMarkForIdentifier(sectionId);
                if (clipMark != null) {
                    // Without "toggle", an existing clip is left in place and the user is told it
                    // is already clipped.
                    if (params.boolValueForProperty("toggle", false)) {
                        mBook.removeMark(clipMark);
                        // Visible objects are refreshed after every clip change so the page
                        // reflects the new mark set.
                        updateVisibleObjects();
                        showMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_book_015, "스크랩이 제거되었습니다."));
                    }
                    else {
                        showMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_book_016, "이미 스크랩된 내용입니다."));
                    }
                }
                else {
                    mBook.clipSectionForIdentifier(sectionId);
                    updateVisibleObjects();
                    showMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_book_014, "해당 내용이 스크랩되었습니다."));
                }
            }
        }
        else if (action.equals("play")) {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            // "media" defaults to audio, and any value other than audio or video is ignored.
            String media = params.valueForProperty("media", "audio");
            if (media.equals("audio")) {
                String target = params.valueForProperty("target");
                // Only the exact target "popup" opens a popup. A missing or different target plays
                // inline.
                if (target != null && target.equals("popup"))
                    playAudioWithPopupViewForOwnerWithParams(pageView, params);
                else
                    playAudioWithParams(params);
            }
            else if (media.equals("video")) {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                    playVideoWithPopupViewForOwnerWithParams(pageView, params);
                else
                    playVideoWithParams(params);
            }
        }
        else if (action.equals("record")) {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            String media = params.valueForProperty("media", "audio");
            if (media.equals("audio")) {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                    recordAudioWithPopupViewForOwnerWithParams(pageView, params);
                else
                    recordAudioWithParams(params);
            }
            else if (media.equals("video")) {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                    recordVideoWithPopupViewForOwnerWithParams(pageView, params);
                else
                    recordVideoWithParams(params);
            }
        }
        else if (action.equals("sync")) {
            String media = params.valueForProperty("media", "audio");
            if (media.equals("audio"))
                syncAudioWithParams(params);
        }
        else if (action.equals("present")) {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            // Only sbml presentation in a popup is handled. Any other media or target does
            // nothing.
            String media = params.valueForProperty("media", "sbml");
            if (media.equals("sbml")) {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                    presentSbmlPopupViewForOwnerWithParams(pageView, params);
            }
        }
        else if (action.equals("save")) {
            String media = params.valueForProperty("media", "image");
            if (media.equals("image"))
                saveImageWithParams(params);
        }
        else if (action.equals("contents")) {
            // Opens the table of contents whatever params are given.
            presentContentsView();
        }
        else if (action.equals("marks")) {
            // Reopens the marks view in the mode last used.
            presentMarksViewWithViewMode(mLastMarksMode);
        }
        else if (action.equals("balloon")) {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            showBalloonWithParams(params, pageView);
        }
        else if (action.equals("toggle")) {
            String objectId = params.valueForProperty("object");
            if (objectId != null) {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(objectId);
                if (objectView instanceof PapyrusInputControl) {
                    PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
                    inputControl.toggleState();
                }
            }
            else {
                String groupId = params.valueForProperty("group");
                if (groupId != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(groupId);
                    for (PapyrusObjectView objectView : objectViews) {
                        if (objectView instanceof PapyrusInputControl) {
                            PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
                            inputControl.toggleState();
                        }
                    }
                }
            }
        }
        else if (action.equals("property")) {
            String objectId = params.valueForProperty("object");
            if (objectId != null) {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(objectId);
                // Properties are read before the null check. A missing "properties" entry is
                // passed through as returned.
                HashMap<String,Object> properties = params.paramsForProperty("properties");
                if (objectView != null)
                    objectView.setProperties(properties);
            }
            else {
                String groupId = params.valueForProperty("group");
                if (groupId != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(groupId);
                    HashMap<String,Object> properties = params.paramsForProperty("properties");
                    for (PapyrusObjectView objectView : objectViews)
                        objectView.setProperties(properties);
                }
            }
        }
        else if (action.equals("show")) {
            String objectId = params.valueForProperty("object");
            if (objectId != null) {
                BKView objectView = mBookView.getObjectViewForIdentifier(objectId);
                if (objectView != null) {
                    // "toggle" hides a view only if it is visible. In every other case, including
                    // toggle=false, the view is shown.
                    if (params.boolValueForProperty("toggle", false) && !objectView.isHidden())
                        objectView.setHidden(true);
                    else
                        objectView.setHidden(false);
                }
            }
            else {
                String groupId = params.valueForProperty("group");
                if (groupId != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(groupId);
                    for (BKView objectView : objectViews) {
                        if (params.boolValueForProperty("toggle", false) && !objectView.isHidden())
                            objectView.setHidden(true);
                        else
                            objectView.setHidden(false);
                    }
                }
                else {
                    // The placeholder default keeps equals() from being called on null when "type"
                    // is absent.
                    String objectType = params.valueForProperty("type", "__UNKNOWN__");
                    if (objectType.equals("sbml")) {
                        PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
                        String target = params.valueForProperty("target");
                        if (target != null && target.equals("popup")) {
                            String sbmlId = params.valueForProperty("sbml");
                            if (sbmlId != null) {
                                // When "section" is absent, the sbml identifier is used for it.
                                // Note that this writes into the caller's params.
                                String sectionId = params.valueForProperty("section");
                                if (sectionId == null)
                                    params.setValueForProperty("section", sbmlId);
                            }
                            presentSbmlPopupViewForOwnerWithParams(pageView, params);
                        }
                    }
                }
            }
        }
        else if (action.equals("hide")) {
            String objectId = params.valueForProperty("object");
            if (objectId != null) {
                BKView objectView = mBookView.getObjectViewForIdentifier(objectId);
                if (objectView != null)
                    objectView.setHidden(true);
            }
            else {
                String groupId = params.valueForProperty("group");
                if (groupId != null) {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(groupId);
                    for (PapyrusObjectView objectView : objectViews)
                        objectView.setHidden(true);
                }
            }
        }
        else if (action.equals("purchase")) {
            // "item" defaults to the book's own identifier.
            String itemId = params.valueForProperty("item", mBook.getIdentifier());
            mDelegate.bookViewControllerDidRequestToPurchaseItemForIdentifier(this, itemId);
        }
        else if (action.equals("share")) {
            HashMap<String, String> shareTypes = new HashMap<String, String>();
            shareTypes.put("facebook", "Facebook");
            shareTypes.put("twitter", "Twitter");
            shareTypes.put("kakaotalk", "KakaoTalk");
            shareTypes.put("kakaostory", "KakaoStory");
            shareTypes.put("line", "Line");
            shareTypes.put("mail", "Mail");
            // An absent or unknown "service" key finds no entry, so nothing is shared. The message
            // text is also required.
            String serviceName = shareTypes.get(params.valueForProperty("service"));
            String text = params.valueForProperty("message");
            if (serviceName != null && text != null)
                shareTextViaService(text, serviceName);
        }
        else if (action.equals("alert")) {
            String message = params.valueForProperty("message");
            if (message != null)
                alertMessage(message);
        }
        else if (action.equals("toast")) {
            String message = params.valueForProperty("message");
            if (message != null)
                showMessage(message);
        }
        else {
            // Unhandled actions go to the delegate with "item" filled in from the book identifier.
            // This changes the params object itself.
            if (params.valueForProperty("item") == null)
                params.setValueForProperty("item", mBook.getIdentifier());
            mDelegate.bookViewControllerDidFireAction(this, action, params);
        }
    }

    /**
     * Runs a data-driven action as if it came from the current page. A dictionary without an
     * "action" string is ignored.
     */
    public void performActionForDataDict(HashMap<String, Object> dataDict) {
        String action = BKHashMap.getStringForKey(dataDict, "action");
        if (action != null) {
            PapyrusDataActionParams params = new PapyrusDataActionParams(dataDict);
            PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
            dispatcher.setView(mBookView.getPageViewAtIndex(mBookView.getCurrentPage()));
            // A zero rect is given because the action has no on-screen source area.
            dispatcher.setRect(new Rect(0.0f, 0.0f, 0.0f, 0.0f));
            performAction(action, dispatcher, params);
        }
    }

    protected void performActionWhenStartReading() {
        long location = getCurrentLocation();
        // The delegate may return null, in which case no action runs when reading starts.
        HashMap<String, Object> dataDict = mDelegate.bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(this, location);
        if (dataDict != null)
            performActionForDataDict(dataDict);
    }

    protected void playAudioForMediaSyncBlock(PapyrusMediaSyncBlock mediaSyncBlock) {
        BKMediaTime mediaTime = BKMediaTime.getFullTime();
        mAudioBar.playAudioNamed(mediaSyncBlock.getMediaName(), mediaTime, mBook);
        // The full media time is requested, then playback seeks to the block's begin time only
        // when it is positive. A begin time of 0 starts from the top.
        if (mediaSyncBlock.getBeginTime() > 0)
            mAudioBar.setCurrentTime(mediaSyncBlock.getBeginTime());
    }

    protected void playAudioWithParams(PapyrusActionParams params) {
        // A filename takes priority over a URL. The return below keeps both from being played.
        String filename = params.valueForProperty("filename", null);
        if (filename != null) {
            BKMediaTime time = new BKMediaTime();
            time.setBeginTime(params.timeIntervalForProperty("begin-time"));
            time.setEndTime(params.timeIntervalForProperty("end-time"));
            mAudioBar.playAudioNamed(filename, time, mBook);
            // Other UI elements are hidden without animation, and then the audio bar is shown
            // animated.
            hideAllUserInterfaceElementsAnimated(false);
            setAudioBarVisible(true, true);
            return;
        }
        Uri url = params.URLForProperty("url");
        if (url != null) {
            BKMediaTime time = new BKMediaTime();
            time.setBeginTime(params.timeIntervalForProperty("begin-time"));
            time.setEndTime(params.timeIntervalForProperty("end-time"));
            mAudioBar.playAudioWithURL(url, time);
            hideAllUserInterfaceElementsAnimated(false);
            setAudioBarVisible(true, true);
        }
    }

    protected void playAudioWithPopupViewForOwnerWithParams(PapyrusPageView pageView, PapyrusActionParams params) {
        // The popup is loaded with the page view as owner. The filename, time, script and theme
        // are set before it is presented.
        PapyrusAudioPlayerView audioPlayerView = PapyrusAudioPlayerView.loadFromXmlWithOwner(pageView);
        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(params.timeIntervalForProperty("begin-time"));
        mediaTime.setEndTime(params.timeIntervalForProperty("end-time"));
        audioPlayerView.setFilename(params.valueForProperty("filename"));
        audioPlayerView.setTime(mediaTime);
        audioPlayerView.setScript(params.valueForProperty("script"));
        audioPlayerView.setAlwaysShowsScript(params.boolValueForProperty("always-shows-script", false));
        audioPlayerView.setTheme(getThemeInBookSettings());
        presentPopupView(audioPlayerView);
    }

    /**
     * mExamSection must be non-null here because it is dereferenced without a check. Playback
     * resumes from mExamTime.
     */
    protected void playExamAudio() {
        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(mExamTime);
        mediaTime.setEndTime(0L);
        // An exam section without audio plays nothing.
        if (mExamSection.getAudio() != null)
            mAudioBar.playAudioNamed(mExamSection.getAudio(), mediaTime, mBook);
    }

    protected void playVideoWithParams(PapyrusActionParams params) {
        // As with audio, a filename wins over a URL, and the return stops the URL path from
        // running as well.
        String filename = params.valueForProperty("filename");
        if (filename != null) {
            mVideoBar.playVideoNamed(filename, mBook);
            hideAllUserInterfaceElementsAnimated(false);
            setVideoBarVisible(true, true);
            return;
        }
        Uri url = params.URLForProperty("url");
        if (url != null) {
            mVideoBar.playVideoWithURL(url);
            hideAllUserInterfaceElementsAnimated(false);
            setVideoBarVisible(true, true);
        }
    }

    protected void playVideoWithPopupViewForOwnerWithParams(PapyrusPageView pageView, PapyrusActionParams params) {
    }

    public void pointsInfoButtonPressed(View button) {
        // The delegate is notified first, and then the toolbars and bars are hidden with
        // animation.
        mDelegate.bookViewControllerDidRequestToShowPointsInfo(this);
        hideAllUserInterfaceElementsAnimated(true);
    }
}
