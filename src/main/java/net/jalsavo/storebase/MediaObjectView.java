/*
 * Turns a list of display units into a media playlist that drives a player view, such as a video
 * view, and keeps the child playback controls in step with it. performAction handles the actions:
 * "play", "load" and "sync" pick a unit, "next" and "prev" move through the list, and "repeat" and
 * "repeat-done" switch looping of the current unit. Every update-timer tick calls updateControls,
 * which rewrites the labels, buttons, sections, sliders and progress views. Once a "sync" has run,
 * a media sync timer calls updateMediaSyncBlock to map the player's current time onto the unit
 * whose begin/end window holds it. At that point the unit may repeat, pause or advance. The timers
 * start on activation or resume and stop on deactivation or suspension, and all of this shares
 * mCurrentIndex, mPlayerView and the sync fields.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusMediaSyncBlock;
import net.jalsavo.papyrus.PapyrusMediaSyncher;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSectionView;
import net.jalsavo.papyrus.PapyrusSlider;
import net.jalsavo.papyrus.PapyrusVendorVideoView;
import net.jalsavo.papyrus.PapyrusVideoObjectView;
import net.jalsavo.papyrus.PapyrusVideoView;
import net.jalsavo.papyrus.PapyrusWebVideoView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

/**
 * The control lists are filled from child views in configureControlsForObjectViews and emptied in
 * resetControls. The display units, cells, delegate and action plumbing come from
 * ShowcaseObjectView.
 */
public class MediaObjectView extends ShowcaseObjectView {
    /**
     * Each list holds the child controls whose "type" property matched when the controls were
     * configured. updateControls rewrites all of them on every update tick.
     */
    protected ArrayList<PapyrusLabel> mTitleLabels;
    protected ArrayList<PapyrusLabel> mAuthorLabels;
    protected ArrayList<PapyrusButton> mPlayButtons;
    protected ArrayList<PapyrusSectionView> mPlaySections;
    protected ArrayList<PapyrusButton> mPauseButtons;
    protected ArrayList<PapyrusSectionView> mPauseSections;
    protected ArrayList<PapyrusButton> mStopButtons;
    protected ArrayList<PapyrusSectionView> mStopSections;
    protected ArrayList<PapyrusButton> mNextButtons;
    protected ArrayList<PapyrusButton> mPrevButtons;
    protected ArrayList<PapyrusCheckBox> mRepeatCheckBoxes;
    protected ArrayList<PapyrusSlider> mTimeSliders;
    protected ArrayList<PapyrusProgressView> mTimeProgressViews;
    protected ArrayList<PapyrusLabel> mTimeLabels;
    protected ArrayList<PapyrusLabel> mDurationLabels;
    /**
     * Read from the "loop" property only in setObject. It makes getIndexOfNextMedia wrap from the
     * last unit to the first, and getIndexOfPrevMedia wrap from the first to the last.
     */
    private boolean mLoop;
    /**
     * Index of the display unit now playing, or BaseKit.NotFound when none is.
     * getIndexOfFocusedCell returns it, so the focused cell follows playback.
     */
    protected int mCurrentIndex;
    /**
     * The last player view that a load, play or sync went to. getPlayerViewForParams falls back to
     * it when the action params name no "player".
     */
    protected PapyrusObjectView mPlayerView;
    /**
     * Set by the "repeat" action and cleared by "repeat-done". In sync mode it makes a finished
     * block seek back to its own begin time instead of moving on.
     */
    protected boolean mRepeatsCurrent;
    /**
     * Created lazily by the first sync and never cleared in this class. While it exists, "next"
     * and "prev" sync instead of plain play, and didResume restarts the sync timer.
     */
    protected PapyrusMediaSyncher mMediaSyncher;
    /**
     * The block seen on the previous sync tick. updateMediaSyncBlock compares the syncher's
     * current block against it to detect that playback has left a block.
     */
    protected PapyrusMediaSyncBlock mCurrentSyncBlock;
    /**
     * Set after playback has been paused at the end of a "pauses-when-finished" block, so that end
     * handling runs once rather than on every tick. It is cleared when a new block is entered or a
     * new sync starts.
     */
    protected boolean mSyncPaused;
    /**
     * Null whenever the timer is not running. The handler checks for null, so messages still
     * queued after a stop are ignored.
     */
    protected Timer mUpdateTimer;
    protected Timer mMediaSyncTimer;

    public MediaObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        // The base initialisation runs first, then the control lists are created empty.
        super.initAttributes();
        mTitleLabels = new ArrayList<PapyrusLabel>();
        mAuthorLabels = new ArrayList<PapyrusLabel>();
        mPlayButtons = new ArrayList<PapyrusButton>();
        mPlaySections = new ArrayList<PapyrusSectionView>();
        mPauseButtons = new ArrayList<PapyrusButton>();
        mPauseSections = new ArrayList<PapyrusSectionView>();
        mStopButtons = new ArrayList<PapyrusButton>();
        mStopSections = new ArrayList<PapyrusSectionView>();
        mNextButtons = new ArrayList<PapyrusButton>();
        mPrevButtons = new ArrayList<PapyrusButton>();
        mRepeatCheckBoxes = new ArrayList<PapyrusCheckBox>();
        mTimeSliders = new ArrayList<PapyrusSlider>();
        mTimeProgressViews = new ArrayList<PapyrusProgressView>();
        mTimeLabels = new ArrayList<PapyrusLabel>();
        mDurationLabels = new ArrayList<PapyrusLabel>();

        // Starting with no current index lets getIndexOfCurrentMedia fall back to the first unit
        // on the first "play", "load" or "sync".
        mCurrentIndex = BaseKit.NotFound;
    }

    /**
     * The player query and command helpers below understand only PapyrusVideoObjectView. Any other
     * view, including null, counts as not playing, not stopped and not paused, with zero duration
     * and time. Being protected, subclasses may override them to support other player types.
     */
    protected boolean isMediaPlayingForPlayerView(PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVideoObjectView)
            return ((PapyrusVideoObjectView) playerView).isPlaying();
        return false;
    }

    protected boolean isMediaStoppedForPlayerView(PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVideoObjectView)
            return ((PapyrusVideoObjectView) playerView).isStopped();
        return false;
    }

    protected boolean isMediaPausedForPlayerView(PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVideoObjectView)
            return ((PapyrusVideoObjectView) playerView).isPaused();
        return false;
    }

    /**
     * updateControls treats the returned duration and current time as milliseconds and divides
     * them by 1000 for sliders and progress views.
     */
    protected long getDurationForPlayerView(PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVideoObjectView)
            return ((PapyrusVideoObjectView) playerView).getDuration();
        return 0;
    }

    protected long getCurrentTimeForPlayerView(PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVideoObjectView)
            return ((PapyrusVideoObjectView) playerView).getCurrentTime();
        return 0;
    }

    /**
     * Returns the media the player currently holds: the video ID for a vendor view, or the URL
     * string for a web or local video view. The checks run in this order and the first match wins.
     * syncMediaForDisplayUnit compares the result with a unit's media name to avoid reloading the
     * same media.
     */
    protected String getMediaNameForPlayerView(PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVendorVideoView) {
            PapyrusVendorVideoView videoView = (PapyrusVendorVideoView) playerView;
            return videoView.getVideoID();
        } else if (playerView instanceof PapyrusWebVideoView) {
            PapyrusWebVideoView videoView = (PapyrusWebVideoView) playerView;
            return videoView.getUrl().toString();
        } else if (playerView instanceof PapyrusVideoView) {
            PapyrusVideoView videoView = (PapyrusVideoView) playerView;
            return videoView.getUrl().toString();
        }
        return null;
    }

    /**
     * Looks up the unit's own media key for the player's type, then falls back to what the player
     * already holds. Example: for a PapyrusVideoView, a unit with no "filename" but a "url" yields
     * the url, and one with neither yields the player's current URL. For the three known types, a
     * unit with no media data therefore points at whatever is loaded, and null comes back only for
     * other player types.
     */
    protected String getMediaNameForDisplayUnit(DisplayUnit unit, PapyrusObjectView playerView) {
        String mediaName;

        if (playerView instanceof PapyrusVendorVideoView) {
            PapyrusVendorVideoView videoView = (PapyrusVendorVideoView) playerView;
            mediaName = BKHashMap.getStringForKey(unit.getDataDict(), "video-id");
            if (mediaName == null)
                mediaName = videoView.getVideoID();
            return mediaName;
        } else if (playerView instanceof PapyrusWebVideoView) {
            PapyrusWebVideoView videoView = (PapyrusWebVideoView) playerView;
            mediaName = BKHashMap.getStringForKey(unit.getDataDict(), "url");
            if (mediaName == null)
                mediaName = videoView.getUrl().toString();
            return mediaName;
        } else if (playerView instanceof PapyrusVideoView) {
            PapyrusVideoView videoView = (PapyrusVideoView) playerView;
            mediaName = BKHashMap.getStringForKey(unit.getDataDict(), "filename");
            if (mediaName == null)
                mediaName = BKHashMap.getStringForKey(unit.getDataDict(), "url");
            if (mediaName == null)
                mediaName = videoView.getUrl().toString();
            return mediaName;
        }
        return null;
    }

    /**
     * Vendor views take the name as a video ID. The other two parse it as a Uri. mediaTime carries
     * the begin/end window and is passed through to the player. Player types not listed are left
     * untouched.
     */
    protected void setMediaNamedForPlayerView(String mediaName, BKMediaTime mediaTime, PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVendorVideoView) {
            PapyrusVendorVideoView videoView = (PapyrusVendorVideoView) playerView;
            videoView.setVideoID(mediaName, mediaTime);
        } else if (playerView instanceof PapyrusWebVideoView) {
            PapyrusWebVideoView videoView = (PapyrusWebVideoView) playerView;
            Uri u = Uri.parse(mediaName);
            if (u != null)
                videoView.setUrl(u, mediaTime);
        } else if (playerView instanceof PapyrusVideoView) {
            PapyrusVideoView videoView = (PapyrusVideoView) playerView;
            Uri u = Uri.parse(mediaName);
            if (u != null)
                videoView.setUrl(u, mediaTime);
        }
    }

    /**
     * time is in the same unit as getCurrentTimeForPlayerView. The sync code passes block begin
     * times here.
     */
    protected void seekToMediaForPlayerView(long time, PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVideoObjectView) {
            PapyrusVideoObjectView videoView = (PapyrusVideoObjectView) playerView;
            videoView.seekTo(time);
        }
    }

    protected void playMediaForPlayerView(PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVideoObjectView) {
            PapyrusVideoObjectView videoView = (PapyrusVideoObjectView) playerView;
            videoView.play();
        }
    }

    protected void pauseMediaForPlayerView(PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVideoObjectView) {
            PapyrusVideoObjectView videoView = (PapyrusVideoObjectView) playerView;
            videoView.pause();
        }
    }

    /**
     * Builds one block per display unit that yields a media name, in display-unit order. Units
     * with no name are left out of the list.
     */
    protected ArrayList<PapyrusMediaSyncBlock> buildMediaSyncBlocksWithPlayerView(PapyrusObjectView playerView) {
        ArrayList<PapyrusMediaSyncBlock> syncBlocks = new ArrayList<PapyrusMediaSyncBlock>();

        for (int index = 0; index < getNumberOfDisplayUnits(); index++) {
            DisplayUnit unit = getDisplayUnitAtIndex(index);
            PapyrusMediaSyncBlock syncBlock = getMediaSyncBlockForDisplayUnit(unit, playerView);
            if (syncBlock != null)
                syncBlocks.add(syncBlock);
        }
        return syncBlocks;
    }

    /**
     * Each block takes the unit's identifier and its "begin-time" and "end-time" intervals, so the
     * syncher can tell which unit a playback time falls in.
     */
    protected PapyrusMediaSyncBlock getMediaSyncBlockForDisplayUnit(DisplayUnit unit, PapyrusObjectView playerView) {
        String mediaName = getMediaNameForDisplayUnit(unit, playerView);
        if (mediaName != null) {
            PapyrusMediaSyncBlock syncBlock = new PapyrusMediaSyncBlock();
            syncBlock.setIdentifier(unit.getIdentifier());
            syncBlock.setMediaName(mediaName);
            syncBlock.setBeginTime(getTimeIntervalForDisplayUnit(unit, "begin-time"));
            syncBlock.setEndTime(getTimeIntervalForDisplayUnit(unit, "end-time"));
            return syncBlock;
        }
        return null;
    }

    /**
     * Schedules a 100 ms timer whose messages go to a Handler on the main looper, so
     * updateControls runs on the UI thread.
     */
    protected void startUpdateTimer() {
        mUpdateTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // After stopUpdateTimer has nulled the field, messages still waiting in the queue
                // skip the update.
                if (mUpdateTimer != null)
                    handleUpdateTimer();
            }
        });
    }

    /**
     * Requires a running timer, because it cancels without a null check. Nulling the field lets
     * the null guards in the handler and in didDeactivate see that it has stopped.
     */
    protected void stopUpdateTimer() {
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    protected void handleUpdateTimer() {
        updateControls();
    }

    /**
     * Same 100 ms, main-looper scheme as the update timer, but it drives updateMediaSyncBlock.
     */
    protected void startMediaSyncTimer() {
        mMediaSyncTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mMediaSyncTimer != null)
                    handleMediaSyncTimer();
            }
        });
    }

    protected void stopMediaSyncTimer() {
        mMediaSyncTimer.cancel();
        mMediaSyncTimer = null;
    }

    protected void handleMediaSyncTimer() {
        updateMediaSyncBlock();
    }

    /**
     * Runs the unit's "script-when-paused". If "form-when-paused" names a form, the script runs
     * only when that form validates, and it gets the form's data. With no form, the script runs
     * with null form data.
     */
    private void performScriptWhenPausedForDisplayUnit(DisplayUnit unit) {
        String script = BKHashMap.getStringForKey(unit.getDataDict(), "script-when-paused");
        if (script != null) {
            HashMap<String, Object> formData = null;

            String formIdentifier = BKHashMap.getStringForKey(unit.getDataDict(), "form-when-paused");
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                if (formIdentifier != null)
                    formData = getFormDataForIdentifier(formIdentifier);
                performScript(script, formData);
            }
        }
    }

    /**
     * A property for the exact position, such as "script-when-reach@last", wins over the generic
     * "script-when-reach". The form is looked up the same way. Example: position "first" tries
     * "script-when-reach@first", then "script-when-reach".
     */
    private void performScriptWhenReachWithPosition(String position) {
        String script = valueForProperty(String.format("script-when-reach@%s", position), null);
        if (script == null)
            script = valueForProperty("script-when-reach", null);
        if (script != null) {
            HashMap<String, Object> formData = null;

            String formIdentifier = valueForProperty(String.format("form-when-reach@%s", position), null);
            if (formIdentifier == null)
                formIdentifier = valueForProperty("form-when-reach", null);
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                if (formIdentifier != null)
                    formData = getFormDataForIdentifier(formIdentifier);
                performScript(script, formData);
            }
        }
    }

    private void performActionWhenReachWithPosition(String position) {
        String action = valueForProperty(String.format("action-when-reach@%s", position), null);
        if (action == null)
            action = valueForProperty("action-when-reach", null);
        if (action != null) {
            HashMap<String, Object> dataDict = paramsForProperty(String.format("params-when-reach@%s", position));
            if (dataDict == null || dataDict.size() == 0)
                dataDict = paramsForProperty("params-when-reach");
            didFireAction(action, new PapyrusDataActionParams(dataDict));
        }
    }

    /**
     * The unit's params are passed through getDataDictForActionParams together with the unit. If
     * the params target this view's owner, the action runs through performAction here, so it can
     * be "next" or "repeat". Otherwise it is fired outward.
     */
    private void performActionWhenPausedForDisplayUnit(DisplayUnit unit) {
        String action = BKHashMap.getStringForKey(unit.getDataDict(), "action-when-paused");
        if (action != null) {
            HashMap<String, Object> dataDict = BKHashMap.getParamsForKey(unit.getDataDict(), "params-when-paused");
            dataDict = getDataDictForActionParams(dataDict, unit);
            PapyrusDataActionParams params = new PapyrusDataActionParams(dataDict);
            if (isOwnerTargetedForParams(params))
                performAction(action, params);
            else
                didFireAction(action, params);
        }
    }

    /**
     * With no display units this returns 0, so an mCurrentIndex of 0 then counts as the last
     * media.
     */
    protected int getIndexOfLastMedia() {
        int numberOfDisplayUnits = getNumberOfDisplayUnits();
        return (numberOfDisplayUnits == 0) ? 0 : (numberOfDisplayUnits - 1);
    }

    /**
     * Example with three units: index 1 gives 2. Index 2 gives 0 with loop on, or NotFound with it
     * off. No current index gives NotFound, so "next" with nothing playing goes nowhere.
     */
    protected int getIndexOfNextMedia() {
        if (mCurrentIndex == getIndexOfLastMedia()) {
            return mLoop ? 0 : BaseKit.NotFound;
        } else if (mCurrentIndex != BaseKit.NotFound) {
            return mCurrentIndex + 1;
        }
        return BaseKit.NotFound;
    }

    /**
     * Mirror of getIndexOfNextMedia. Example with three units and loop on: index 0 gives 2, index
     * 2 gives 1, and no current index gives NotFound.
     */
    protected int getIndexOfPrevMedia() {
        if (mCurrentIndex == 0) {
            return mLoop ? getIndexOfLastMedia() : BaseKit.NotFound;
        } else if (mCurrentIndex != BaseKit.NotFound) {
            return mCurrentIndex - 1;
        }
        return BaseKit.NotFound;
    }

    /**
     * Tries the explicit index, then the focused cell, then the first unit. With this class's own
     * getIndexOfFocusedCell, the second step returns mCurrentIndex again, so with nothing current
     * the answer is 0 when any units exist, else NotFound.
     */
    protected int getIndexOfCurrentMedia() {
        if (mCurrentIndex != BaseKit.NotFound)
            return mCurrentIndex;

        int indexOfFocusedCell = getIndexOfFocusedCell();
        if (indexOfFocusedCell != BaseKit.NotFound)
            return indexOfFocusedCell;

        int numberOfDisplayUnits = getNumberOfDisplayUnits();
        return (numberOfDisplayUnits > 0) ? 0 : BaseKit.NotFound;
    }

    @Override
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        super.configureControlsForObjectViews(objectViews);

        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;
                String buttonType = button.valueForProperty("type");
                if (buttonType.equals("play"))
                    mPlayButtons.add(button);
                else if (buttonType.equals("pause"))
                    mPauseButtons.add(button);
                else if (buttonType.equals("stop"))
                    mStopButtons.add(button);
                else if (buttonType.equals("next"))
                    mNextButtons.add(button);
                else if (buttonType.equals("prev"))
                    mPrevButtons.add(button);
            } else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox) objectView;
                String checkBoxType = checkBox.valueForProperty("type");
                if (checkBoxType.equals("repeat"))
                    mRepeatCheckBoxes.add(checkBox);
            } else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel) objectView;
                String labelType = label.valueForProperty("type");
                if (labelType.equals("title"))
                    mTitleLabels.add(label);
                else if (labelType.equals("author"))
                    mAuthorLabels.add(label);
                else if (labelType.equals("time"))
                    mTimeLabels.add(label);
                else if (labelType.equals("duration"))
                    mDurationLabels.add(label);
            } else if (objectView instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider) objectView;
                String sliderType = slider.valueForProperty("type");
                if (sliderType.equals("time"))
                    mTimeSliders.add(slider);
            } else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView) objectView;
                String progressType = progressView.valueForProperty("type");
                if (progressType.equals("time"))
                    mTimeProgressViews.add(progressView);
            } else if (objectView instanceof PapyrusSectionView) {
                PapyrusSectionView sectionView = (PapyrusSectionView) objectView;
                String sectionType = sectionView.valueForProperty("type");
                if (sectionType.equals("play"))
                    mPlaySections.add(sectionView);
                else if (sectionType.equals("pause"))
                    mPauseSections.add(sectionView);
                else if (sectionType.equals("stop"))
                    mStopSections.add(sectionView);
            }
        }
    }

    @Override
    protected void removeControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        super.removeControlsForObjectViews(objectViews);

        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;
                String buttonType = button.valueForProperty("type");
                if (buttonType.equals("play"))
                    mPlayButtons.remove(button);
                else if (buttonType.equals("pause"))
                    mPauseButtons.remove(button);
                else if (buttonType.equals("stop"))
                    mStopButtons.remove(button);
                else if (buttonType.equals("next"))
                    mNextButtons.remove(button);
                else if (buttonType.equals("prev"))
                    mPrevButtons.remove(button);
            } else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox) objectView;
                String checkBoxType = checkBox.valueForProperty("type");
                if (checkBoxType.equals("repeat"))
                    mRepeatCheckBoxes.remove(checkBox);
            } else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel) objectView;
                String labelType = label.valueForProperty("type");
                if (labelType.equals("title"))
                    mTitleLabels.remove(label);
                else if (labelType.equals("author"))
                    mAuthorLabels.remove(label);
                else if (labelType.equals("time"))
                    mTimeLabels.remove(label);
                else if (labelType.equals("duration"))
                    mDurationLabels.remove(label);
            } else if (objectView instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider) objectView;
                String sliderType = slider.valueForProperty("type");
                if (sliderType.equals("time"))
                    mTimeSliders.remove(slider);
            } else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView) objectView;
                String progressType = progressView.valueForProperty("type");
                if (progressType.equals("time"))
                    mTimeProgressViews.remove(progressView);
            } else if (objectView instanceof PapyrusSectionView) {
                PapyrusSectionView sectionView = (PapyrusSectionView) objectView;
                String sectionType = sectionView.valueForProperty("type");
                if (sectionType.equals("play"))
                    mPlaySections.remove(sectionView);
                else if (sectionType.equals("pause"))
                    mPauseSections.remove(sectionView);
                else if (sectionType.equals("stop"))
                    mStopSections.remove(sectionView);
            }
        }
    }

    @Override
    protected void resetControls() {
        super.resetControls();

        mTitleLabels.clear();
        mAuthorLabels.clear();
        mPlayButtons.clear();
        mPlaySections.clear();
        mPauseButtons.clear();
        mPauseSections.clear();
        mStopButtons.clear();
        mStopSections.clear();
        mNextButtons.clear();
        mPrevButtons.clear();
        mRepeatCheckBoxes.clear();
        mTimeSliders.clear();
        mTimeProgressViews.clear();
        mTimeLabels.clear();
        mDurationLabels.clear();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        mLoop = boolValueForProperty("loop", false);
    }

    @Override
    protected void updateControls() {
        super.updateControls();

        boolean hasCurrentUnit = false;
        DisplayUnit currentUnit = (mCurrentIndex != BaseKit.NotFound) ? getDisplayUnitAtIndex(mCurrentIndex) : null;
        if (currentUnit != null)
            hasCurrentUnit = true;

        // Titles come from the unit's "title" data. With no current unit, the label shows its own
        // "invalid-text" property, or null when it has none.
        for (PapyrusLabel titleLabel : mTitleLabels) {
            if (currentUnit != null) {
                if (!titleLabel.destroyed()) {
                    String title = BKHashMap.getStringForKey(currentUnit.getDataDict(), "title");
                    if (hasCurrentUnit)
                        titleLabel.setText(title);
                    else
                        titleLabel.setText(titleLabel.valueForProperty("invalid-text", title));
                }
            } else {
                if (!titleLabel.destroyed())
                    titleLabel.setText(titleLabel.valueForProperty("invalid-text", null));
            }
        }

        // Same rule as the title labels, using the unit's "author" data.
        for (PapyrusLabel authorLabel : mAuthorLabels) {
            if (currentUnit != null) {
                if (!authorLabel.destroyed()) {
                    String author = BKHashMap.getStringForKey(currentUnit.getDataDict(), "author");
                    if (hasCurrentUnit)
                        authorLabel.setText(author);
                    else
                        authorLabel.setText(authorLabel.valueForProperty("invalid-text", author));
                }
            } else {
                if (!authorLabel.destroyed())
                    authorLabel.setText(authorLabel.valueForProperty("invalid-text", null));
            }
        }

        // Play buttons are selected, and play sections are shown, only while a player view exists
        // and reports playing.
        for (PapyrusButton playButton : mPlayButtons) {
            if (mPlayerView != null && isMediaPlayingForPlayerView(mPlayerView)) {
                if (!playButton.destroyed())
                    playButton.setSelected(true);
            } else {
                if (!playButton.destroyed())
                    playButton.setSelected(false);
            }
        }

        for (PapyrusSectionView playSection : mPlaySections) {
            if (mPlayerView != null && isMediaPlayingForPlayerView(mPlayerView)) {
                if (!playSection.destroyed())
                    playSection.setHidden(false);
            } else {
                if (!playSection.destroyed())
                    playSection.setHidden(true);
            }
        }

        // Pause buttons are selected and pause sections shown only while a player view exists and
        // is not playing.
        for (PapyrusButton pauseButton : mPauseButtons) {
            if (mPlayerView != null && !isMediaPlayingForPlayerView(mPlayerView)) {
                if (!pauseButton.destroyed())
                    pauseButton.setSelected(true);
            } else {
                if (!pauseButton.destroyed())
                    pauseButton.setSelected(false);
            }
        }

        for (PapyrusSectionView pauseSection : mPauseSections) {
            if (mPlayerView != null && !isMediaPlayingForPlayerView(mPlayerView)) {
                if (!pauseSection.destroyed())
                    pauseSection.setHidden(false);
            } else {
                if (!pauseSection.destroyed())
                    pauseSection.setHidden(true);
            }
        }

        // Stop buttons are selected, and stop sections are shown, while a player view exists and
        // reports that it is not stopped.
        for (PapyrusButton stopButton : mStopButtons) {
            if (mPlayerView != null && !isMediaStoppedForPlayerView(mPlayerView)) {
                if (!stopButton.destroyed())
                    stopButton.setSelected(true);
            } else {
                if (!stopButton.destroyed())
                    stopButton.setSelected(false);
            }
        }

        for (PapyrusSectionView stopSection : mStopSections) {
            if (mPlayerView != null && !isMediaStoppedForPlayerView(mPlayerView)) {
                if (!stopSection.destroyed())
                    stopSection.setHidden(false);
            } else {
                if (!stopSection.destroyed())
                    stopSection.setHidden(true);
            }
        }

        // Repeat checkboxes mirror mRepeatsCurrent, which the "repeat" and "repeat-done" actions
        // set.
        for (PapyrusCheckBox repeatCheckBox : mRepeatCheckBoxes) {
            if (mRepeatsCurrent) {
                if (!repeatCheckBox.destroyed())
                    repeatCheckBox.setSelected(true);
            } else {
                if (!repeatCheckBox.destroyed())
                    repeatCheckBox.setSelected(false);
            }
        }

        // The slider range runs from 0 to the duration in seconds, and the knob sits at the
        // current time. Example: duration 90500 ms and time 30250 ms give max 90.5 and position
        // 30.25. A null mPlayerView gives 0 for both, because the helpers return 0 for non-video
        // views.
        for (PapyrusSlider timeSlider : mTimeSliders) {
            if (currentUnit != null) {
                if (!timeSlider.destroyed()) {
                    long timeLength = (hasCurrentUnit) ? getDurationForPlayerView(mPlayerView) : 0;
                    long currentTime = (hasCurrentUnit) ? getCurrentTimeForPlayerView(mPlayerView) : 0;
                    timeSlider.setMinValue(0.0f);
                    timeSlider.setMaxValue(timeLength / 1000.0f);
                    timeSlider.setPosition(currentTime / 1000.0f);
                }
            } else {
                if (!timeSlider.destroyed()) {
                    timeSlider.setMinValue(0.0f);
                    timeSlider.setMaxValue(0.0f);
                    timeSlider.setPosition(0.0f);
                }
            }
        }

        for (PapyrusProgressView timeProgressView : mTimeProgressViews) {
            if (currentUnit != null) {
                if (!timeProgressView.destroyed()) {
                    long timeLength = (hasCurrentUnit) ? getDurationForPlayerView(mPlayerView) : 0;
                    long currentTime = (hasCurrentUnit) ? getCurrentTimeForPlayerView(mPlayerView) : 0;
                    timeProgressView.setMinValue(0.0f);
                    timeProgressView.setMaxValue(timeLength / 1000.0f);
                    timeProgressView.setPosition(currentTime / 1000.0f);
                }
            } else {
                if (!timeProgressView.destroyed()) {
                    timeProgressView.setMinValue(0.0f);
                    timeProgressView.setMaxValue(0.0f);
                    timeProgressView.setPosition(0.0f);
                }
            }
        }

        // With "inverts-value", the label shows the time remaining. Example: duration 90000 and
        // current 30000 show 60000, formatted by the label's "format" property (default "auto").
        // While the duration is 0, the label shows "invalid-text" if set, else the formatted
        // string.
        for (PapyrusLabel timeLabel : mTimeLabels) {
            if (currentUnit != null) {
                if (!timeLabel.destroyed()) {
                    boolean invertsValue = timeLabel.boolValueForProperty("inverts-value", false);
                    long timeLength = (hasCurrentUnit) ? getDurationForPlayerView(mPlayerView) : 0;
                    long currentTime = (hasCurrentUnit) ? getCurrentTimeForPlayerView(mPlayerView) : 0;
                    if (invertsValue)
                        currentTime = timeLength - currentTime;
                    String timeString = getStringFromTime(currentTime, timeLabel.valueForProperty("format", "auto"));
                    if (timeLength > 0)
                        timeLabel.setText(timeString);
                    else
                        timeLabel.setText(timeLabel.valueForProperty("invalid-text", timeString));
                }
            } else {
                if (!timeLabel.destroyed())
                    timeLabel.setText(timeLabel.valueForProperty("invalid-text", getStringFromTime(0, timeLabel.valueForProperty("format", "auto"))));
            }
        }

        // Shows the duration formatted by the label's "format". A zero duration falls back to
        // "invalid-text" in the same way as the time labels.
        for (PapyrusLabel durationLabel : mDurationLabels) {
            if (currentUnit != null) {
                if (!durationLabel.destroyed()) {
                    long timeLength = (hasCurrentUnit) ? getDurationForPlayerView(mPlayerView) : 0;
                    String timeString = getStringFromTime(timeLength, durationLabel.valueForProperty("format", "auto"));
                    if (timeLength > 0)
                        durationLabel.setText(timeString);
                    else
                        durationLabel.setText(durationLabel.valueForProperty("invalid-text", timeString));
                }
            } else {
                if (!durationLabel.destroyed())
                    durationLabel.setText(durationLabel.valueForProperty("invalid-text", getStringFromTime(0, durationLabel.valueForProperty("format", "auto"))));
            }
        }
    }

    /**
     * Called on each media sync tick. First it checks whether playback has left the block from the
     * last tick: the syncher's block changed, is null, or no longer contains the player's time.
     */
    protected void updateMediaSyncBlock() {
        PapyrusMediaSyncBlock currentSyncBlock = mMediaSyncher.getCurrentBlock();
        long currentTime = getCurrentTimeForPlayerView(mPlayerView);
        if (currentSyncBlock != mCurrentSyncBlock || currentSyncBlock == null || !currentSyncBlock.containsTime(currentTime)) {
            // End handling needs a previous block and must not already be paused at its end.
            // mCurrentIndex still names that previous block's unit here, because it is updated
            // further down.
            if (mCurrentSyncBlock != null && !mSyncPaused) {
                DisplayUnit currentUnit = (mCurrentIndex != BaseKit.NotFound) ? getDisplayUnitAtIndex(mCurrentIndex) : null;
                boolean hasCurrentUnit = false;
                boolean repeatsUnit = false;
                if (currentUnit != null) {
                    hasCurrentUnit = true;
                    repeatsUnit = BKHashMap.getBoolForKey(currentUnit.getDataDict(), "repeats", false);
                }
                // Repeating wins over pausing. Either the "repeat" action or the unit's "repeats"
                // data seeks back to the start of the block that just ended.
                if (mRepeatsCurrent || repeatsUnit) {
                    seekToMediaForPlayerView(mCurrentSyncBlock.getBeginTime(), mPlayerView);
                } else if (hasCurrentUnit && BKHashMap.getBoolForKey(currentUnit.getDataDict(), "pauses-when-finished")) {
                    pauseMediaForPlayerView(mPlayerView);
                    performActionWhenPausedForDisplayUnit(currentUnit);
                    performScriptWhenPausedForDisplayUnit(currentUnit);
                    mSyncPaused = true;
                }
            }
        }

        // While repeating inside a block, stop here so the syncher and the current index stay on
        // that block.
        if (mCurrentSyncBlock != null && mRepeatsCurrent)
            return;
        // A paused player, including one paused at the end of a block, does not move on to a new
        // block.
        if (isMediaPausedForPlayerView(mPlayerView))
            return;
        // Re-aligns the syncher with the player's time. It uses the current block's media, or the
        // last block's media when there is no current block or it is the last one. Then it reads
        // back the block that now holds the time.
        if (currentSyncBlock == null || !currentSyncBlock.containsTime(currentTime)) {
            PapyrusMediaSyncBlock lastSyncBlock = mMediaSyncher.getLastBlock();
            String mediaName = lastSyncBlock.getMediaName();
            if (currentSyncBlock != null && currentSyncBlock != lastSyncBlock)
                mediaName = currentSyncBlock.getMediaName();
            mMediaSyncher.setTimeForMediaName(currentTime, mediaName);
            currentSyncBlock = mMediaSyncher.getCurrentBlock();
        }

        // Entering a new block moves the current index to that block's position, refreshes the
        // slave cells, the focus and the status, and clears the paused-at-end state.
        if (currentSyncBlock != mCurrentSyncBlock) {
            mCurrentIndex = mMediaSyncher.getIndexOfBlock(currentSyncBlock);

            updateSlaveCellsWithDisplayUnitAtIndex(mCurrentIndex);
            if (autofocus())
                scrollToFocusedCell();
            updateStatus();

            mSyncPaused = false;
        }
        // Remembered so the next tick can tell whether the block has changed.
        mCurrentSyncBlock = currentSyncBlock;
    }

    /**
     * An "alternate-load-action" property replaces loading. That action is fired outward with
     * "alternate-load-params" merged for the unit and with the unit attached, and the player and
     * mPlayerView stay as they are.
     */
    protected void loadMediaForDisplayUnit(DisplayUnit unit, PapyrusActionParams params) {
        String actionName = valueForProperty("alternate-load-action", null);
        if (actionName != null) {
            HashMap<String, Object> dataDict = paramsForProperty("alternate-load-params");
            dataDict = getDataDictForActionParams(dataDict, unit);
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(dataDict);
            actionParams.setDisplayUnit(unit);
            didFireAction(actionName, actionParams);
        } else {
            PapyrusObjectView playerView = getPlayerViewForParams(params);
            if (playerView != null) {
                // The player is remembered only after media was set on it, so later actions
                // without a "player" param reuse it.
                loadMediaForDisplayUnit(unit, playerView);
                mPlayerView = playerView;
            }
        }
    }

    /**
     * Sets the unit's media and begin/end window on the player without starting playback. A unit
     * with no media name does nothing.
     */
    protected void loadMediaForDisplayUnit(DisplayUnit unit, PapyrusObjectView playerView) {
        String mediaName = getMediaNameForDisplayUnit(unit, playerView);
        if (mediaName != null) {
            BKMediaTime mediaTime = new BKMediaTime();
            mediaTime.setBeginTime(getTimeIntervalForDisplayUnit(unit, "begin-time"));
            mediaTime.setEndTime(getTimeIntervalForDisplayUnit(unit, "end-time"));

            setMediaNamedForPlayerView(mediaName, mediaTime, playerView);
        }
    }

    /**
     * Same alternate-action override as loading, through "alternate-play-action" and
     * "alternate-play-params".
     */
    protected void playMediaForDisplayUnit(DisplayUnit unit, PapyrusActionParams params) {
        String actionName = valueForProperty("alternate-play-action", null);
        if (actionName != null) {
            HashMap<String, Object> dataDict = paramsForProperty("alternate-play-params");
            dataDict = getDataDictForActionParams(dataDict, unit);
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(dataDict);
            actionParams.setDisplayUnit(unit);
            didFireAction(actionName, actionParams);
        } else {
            PapyrusObjectView playerView = getPlayerViewForParams(params);
            if (playerView != null) {
                // With "toggle", a player that is already playing is paused, and the method
                // returns without replacing the media or mPlayerView. performAction still sets
                // mCurrentIndex to the chosen unit.
                if (params.boolValueForProperty("toggle", false)) {
                    if (isMediaPlayingForPlayerView(playerView)) {
                        pauseMediaForPlayerView(playerView);
                        return;
                    }
                }
                playMediaForDisplayUnit(unit, playerView);
                mPlayerView = playerView;
            }
        }
    }

    /**
     * Like the load variant, but it starts playback after setting the media.
     */
    protected void playMediaForDisplayUnit(DisplayUnit unit, PapyrusObjectView playerView) {
        String mediaName = getMediaNameForDisplayUnit(unit, playerView);
        if (mediaName != null) {
            BKMediaTime mediaTime = new BKMediaTime();
            mediaTime.setBeginTime(getTimeIntervalForDisplayUnit(unit, "begin-time"));
            mediaTime.setEndTime(getTimeIntervalForDisplayUnit(unit, "end-time"));

            setMediaNamedForPlayerView(mediaName, mediaTime, playerView);
            playMediaForPlayerView(playerView);
        }
    }

    /**
     * The syncher is built once, from the first player view used. Later syncs reuse those blocks
     * even if another player is given.
     */
    protected void syncMediaForDisplayUnit(DisplayUnit unit, PapyrusActionParams params) {
        PapyrusObjectView playerView = getPlayerViewForParams(params);
        if (playerView != null) {
            if (mMediaSyncher == null) {
                ArrayList<PapyrusMediaSyncBlock> syncBlocks = buildMediaSyncBlocksWithPlayerView(playerView);
                mMediaSyncher = new PapyrusMediaSyncher(syncBlocks);
            }
            syncMediaForDisplayUnit(unit, playerView);

            if (mMediaSyncTimer == null)
                startMediaSyncTimer();

            mPlayerView = playerView;
            // Clearing the previous block means the next tick treats the block holding the time as
            // new. It also skips end-of-block handling, which requires a previous block.
            mCurrentSyncBlock = null;
            mSyncPaused = false;
        }
    }

    /**
     * Requires mMediaSyncher to exist. The syncher moves to the unit's begin time. The player
     * reloads the full media only when it holds a different name, so moving between units of the
     * same media just seeks and plays.
     */
    protected void syncMediaForDisplayUnit(DisplayUnit unit, PapyrusObjectView playerView) {
        String mediaName = getMediaNameForDisplayUnit(unit, playerView);
        if (mediaName != null) {
            long beginTime = getTimeIntervalForDisplayUnit(unit, "begin-time");
            mMediaSyncher.setTimeForMediaName(beginTime, mediaName);

            if (!mediaName.equals(getMediaNameForPlayerView(playerView))) {
                BKMediaTime mediaTime = BKMediaTime.getFullTime();
                setMediaNamedForPlayerView(mediaName, mediaTime, playerView);
            }
            seekToMediaForPlayerView(beginTime, playerView);
            playMediaForPlayerView(playerView);
        }
    }

    @Override
    public int getIndexOfFocusedCell() {
        return mCurrentIndex;
    }

    @Override
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit unit) {
        // Outside editing, and with a current index, focus follows playback. Otherwise the base
        // class decides.
        if (!isEditing() && mCurrentIndex != BaseKit.NotFound)
            return mCurrentIndex == cell.getIndex();
        return super.isFocusedCellForDisplayUnit(cell, unit);
    }

    /**
     * A "player" param is resolved to a view through the delegate. Without one, the last player
     * used is returned, which may be null.
     */
    protected PapyrusObjectView getPlayerViewForParams(PapyrusActionParams params) {
        String playerIdentifier = params.valueForProperty("player", null);
        if (playerIdentifier != null)
            return getDelegate().objectViewGetObjectViewForIdentifier(this, playerIdentifier);
        return mPlayerView;
    }

    @Override
    public void performAction(final String action, final PapyrusActionParams params) {
        // "play", "load" and "sync" share one pattern. They target the unit named by the
        // "display-unit" param if it is found, else the current media.
        if (action.equals("play")) {
            int indexOfCurrentMedia;
            int indexOfTargetMedia = BaseKit.NotFound;

            String unitID = params.valueForProperty("display-unit");
            if (unitID != null)
                indexOfTargetMedia = getIndexOfCellForIdentifier(unitID);
            indexOfCurrentMedia = (indexOfTargetMedia != BaseKit.NotFound) ? indexOfTargetMedia : getIndexOfCurrentMedia();

            if (indexOfCurrentMedia != BaseKit.NotFound) {
                DisplayUnit currentUnit = getDisplayUnitAtIndex(indexOfCurrentMedia);

                playMediaForDisplayUnit(currentUnit, params);
                updateSlaveCellsWithDisplayUnitAtIndex(indexOfCurrentMedia);
                mCurrentIndex = indexOfCurrentMedia;
            } else {
                // With no unit yet and cells still loading, a RunBlock holding the same action and
                // params is kept in mLoadingHandler, so the action can be performed again later.
                if (mLoadingCells) {
                    mLoadingHandler = new RunBlock() {
                        @Override
                        public void run(Object ctx) {
                            performAction(action, params);
                        }
                    };
                }
                // Nothing could be played, so the index is cleared. Focus and status below then
                // show no current media.
                mCurrentIndex = BaseKit.NotFound;
            }

            if (autofocus()) {
                scrollToFocusedCell();
            }
            updateStatus();
        } else if (action.equals("load")) {
            int indexOfCurrentMedia;
            int indexOfTargetMedia = BaseKit.NotFound;

            String unitID = params.valueForProperty("display-unit");
            if (unitID != null)
                indexOfTargetMedia = getIndexOfCellForIdentifier(unitID);
            indexOfCurrentMedia = (indexOfTargetMedia != BaseKit.NotFound) ? indexOfTargetMedia : getIndexOfCurrentMedia();

            if (indexOfCurrentMedia != BaseKit.NotFound) {
                DisplayUnit currentUnit = getDisplayUnitAtIndex(indexOfCurrentMedia);

                loadMediaForDisplayUnit(currentUnit, params);
                updateSlaveCellsWithDisplayUnitAtIndex(indexOfCurrentMedia);
                mCurrentIndex = indexOfCurrentMedia;
            } else {
                if (mLoadingCells) {
                    mLoadingHandler = new RunBlock() {
                        @Override
                        public void run(Object ctx) {
                            performAction(action, params);
                        }
                    };
                }
                mCurrentIndex = BaseKit.NotFound;
            }

            if (autofocus()) {
                scrollToFocusedCell();
            }
            updateStatus();
        } else if (action.equals("sync")) {
            int indexOfCurrentMedia;
            int indexOfTargetMedia = BaseKit.NotFound;

            String unitID = params.valueForProperty("display-unit");
            if (unitID != null)
                indexOfTargetMedia = getIndexOfCellForIdentifier(unitID);
            indexOfCurrentMedia = (indexOfTargetMedia != BaseKit.NotFound) ? indexOfTargetMedia : getIndexOfCurrentMedia();

            if (indexOfCurrentMedia != BaseKit.NotFound) {
                DisplayUnit currentUnit = getDisplayUnitAtIndex(indexOfCurrentMedia);

                syncMediaForDisplayUnit(currentUnit, params);
                updateSlaveCellsWithDisplayUnitAtIndex(indexOfCurrentMedia);
                mCurrentIndex = indexOfCurrentMedia;
            } else {
                if (mLoadingCells) {
                    mLoadingHandler = new RunBlock() {
                        @Override
                        public void run(Object ctx) {
                            performAction(action, params);
                        }
                    };
                }
                mCurrentIndex = BaseKit.NotFound;
            }

            if (autofocus()) {
                scrollToFocusedCell();
            }
            updateStatus();
        } else if (action.equals("next")) {
            int indexOfNextMedia = getIndexOfNextMedia();

            if (indexOfNextMedia != BaseKit.NotFound) {
                DisplayUnit nextUnit = getDisplayUnitAtIndex(indexOfNextMedia);

                if (mMediaSyncher != null)
                    syncMediaForDisplayUnit(nextUnit, params);
                else
                    playMediaForDisplayUnit(nextUnit, params);
                updateSlaveCellsWithDisplayUnitAtIndex(indexOfNextMedia);
                mCurrentIndex = indexOfNextMedia;
            } else {
                // The reach-"last" action and script fire only when there was a current index, and
                // the index is then cleared. Repeated "next" past the end therefore fires them
                // once.
                if (mCurrentIndex != BaseKit.NotFound) {
                    performActionWhenReachWithPosition("last");
                    performScriptWhenReachWithPosition("last");
                }
                mCurrentIndex = BaseKit.NotFound;
            }

            if (autofocus()) {
                scrollToFocusedCell();
            }
            updateStatus();
        } else if (action.equals("prev")) {
            int indexOfPrevMedia = getIndexOfPrevMedia();

            if (indexOfPrevMedia != BaseKit.NotFound) {
                DisplayUnit prevUnit = getDisplayUnitAtIndex(indexOfPrevMedia);

                if (mMediaSyncher != null)
                    syncMediaForDisplayUnit(prevUnit, params);
                else
                    playMediaForDisplayUnit(prevUnit, params);
                updateSlaveCellsWithDisplayUnitAtIndex(indexOfPrevMedia);
                mCurrentIndex = indexOfPrevMedia;
            } else {
                if (mCurrentIndex != BaseKit.NotFound) {
                    performActionWhenReachWithPosition("first");
                    performScriptWhenReachWithPosition("first");
                }
                mCurrentIndex = BaseKit.NotFound;
            }

            if (autofocus()) {
                scrollToFocusedCell();
            }
            updateStatus();
        } else if (action.equals("repeat")) {
            if (mPlayerView != null && isMediaPausedForPlayerView(mPlayerView))
                playMediaForPlayerView(mPlayerView);
            mRepeatsCurrent = true;
        } else if (action.equals("repeat-done")) {
            if (mPlayerView != null && isMediaPausedForPlayerView(mPlayerView))
                playMediaForPlayerView(mPlayerView);
            mRepeatsCurrent = false;
        } else {
            super.performAction(action, params);
        }
    }

    @Override
    public void reloadData() {
        // Unless state is saved or kept, the current index is cleared before the base class
        // reloads.
        if (!mSavesState && !mKeepsState)
            mCurrentIndex = BaseKit.NotFound;

        super.reloadData();
    }

    @Override
    protected void didActivate() {
        super.didActivate();

        // Only the update timer starts here. The media sync timer starts with the first sync or on
        // resume.
        startUpdateTimer();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Both timers are stopped if they are running, which leaves the syncher itself in place
        // for a later resume.
        if (mMediaSyncTimer != null)
            stopMediaSyncTimer();
        if (mUpdateTimer != null)
            stopUpdateTimer();
    }

    @Override
    protected void didResume() {
        super.didResume();

        // The sync timer restarts only when a sync has happened at some point. The update timer
        // always restarts.
        if (mMediaSyncher != null)
            startMediaSyncTimer();
        startUpdateTimer();
    }

    @Override
    protected void didSuspend() {
        super.didSuspend();

        if (mMediaSyncTimer != null)
            stopMediaSyncTimer();
        // The sync timer is stopped if it is running. stopUpdateTimer is called without a check,
        // so a timer has to be running here.
        stopUpdateTimer();
    }
}
