/*
 * Connects a list-style showcase view to the shared BKJukebox instance and turns the view's
 * display units into audio tracks the jukebox plays. The view acts as the jukebox's data source
 * and its delegate: the jukebox asks it for track counts and tracks, and reports state changes
 * that move mCurrentIndex and the focused cell. Child controls are sorted by class and their
 * "type" property into per-role lists, and a timer on the main looper calls updateControls
 * repeatedly to refresh labels, buttons, sections, sliders and progress views. A view counts as
 * owner when its identifier matches the jukebox's or is null; playback actions first call
 * configureJukebox when the view is not owner or not delegate. initAttributes must run before any
 * other member touches the control lists or the jukebox.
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
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSectionView;
import net.jalsavo.papyrus.PapyrusSlider;
import net.jalsavo.papyrus.basekit.BKAudioTrack;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJukebox;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

/**
 * Shows a playlist as showcase cells and also drives playback through the shared jukebox; the view
 * named "__DEFAULT__" shows the jukebox's own tracks instead of its own data.
 */
public class JukeboxObjectView extends ShowcaseObjectView

    implements BKJukebox.DataSource, BKJukebox.Delegate {

    private PapyrusImage mImage;
    private String mTitle;
    private String mAuthor;
    /**
     * Read from "prepare-when-loaded" with a default of true; when set, reloadData and
     * loadMoreCells rebuild mDefaultTrack so non-owning views still have a track to show.
     */
    private boolean mPrepareWhenLoaded;
    /**
     * The shared instance from initAttributes; several views can hold it at once, so ownership is
     * decided by its identifier and delegate.
     */
    protected BKJukebox mJukebox;
    protected Timer mUpdateTimer;
    /**
     * Index of the playing or last known track, or BaseKit.NotFound until the jukebox reports one
     * or setStateParams restores one.
     */
    protected int mCurrentIndex;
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
    protected ArrayList<PapyrusSlider> mTimeSliders;
    protected ArrayList<PapyrusProgressView> mTimeProgressViews;
    protected ArrayList<PapyrusLabel> mTimeLabels;
    protected ArrayList<PapyrusLabel> mDurationLabels;
    /**
     * Track shown by updateControls when this view does not own the jukebox; null when there are
     * no display units or preparing is off.
     */
    protected BKAudioTrack mDefaultTrack;

    public JukeboxObjectView(Context context, Rect rect) {
        super(context, rect);
    }

    /**
     * Looks for "action-when-reach@<position>" first and falls back to the plain
     * "action-when-reach"; params follow the same fallback, which is also used when the positional
     * params are present but empty.
     */
    private void performActionWhenReachWithPosition(String position) {
        String action = valueForProperty(String.format("action-when-reach@%s", position), null);
        if (action == null) action = valueForProperty("action-when-reach", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty(String.format("params-when-reach@%s", position));
            if (params == null || params.size() == 0) params = paramsForProperty("params-when-reach");

            PapyrusActionParams actionParams = new PapyrusDataActionParams(params);
            didFireAction(action, actionParams);
        }
    }

    /**
     * Runs a script only when there is no form or the named form validates; the form id uses the
     * same positional-then-generic lookup as the script, and its data is passed to the script.
     */
    private void performScriptWhenReachWithPosition(String position) {
        String script = valueForProperty(String.format("script-when-reach@%s", position), null);
        if (script == null) script = valueForProperty("script-when-reach", null);
        if (script != null) {
            String formIdentifier = valueForProperty(String.format("form-when-reach@%s", position), null);
            if (formIdentifier == null) formIdentifier = valueForProperty("form-when-reach", null);
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                performScript(script, formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null);
            }
        }
    }

    /**
     * Adds each child control to the list for its class and "type" value, so updateControls can
     * reach it; children with other types are ignored, and adding the same view twice puts it in a
     * list twice.
     */
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        super.configureControlsForObjectViews(objectViews);

        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;
                String buttonType = button.valueForProperty("type");
                if (buttonType.equals("play")) {
                    mPlayButtons.add(button);
                } else if (buttonType.equals("pause")) {
                    mPauseButtons.add(button);
                } else if (buttonType.equals("stop")) {
                    mStopButtons.add(button);
                } else if (buttonType.equals("next")) {
                    mNextButtons.add(button);
                } else if (buttonType.equals("prev")) {
                    mPrevButtons.add(button);
                }
            } else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel) objectView;
                String labelType = label.valueForProperty("type");
                if (labelType.equals("title")) {
                    mTitleLabels.add(label);
                } else if (labelType.equals("author")) {
                    mAuthorLabels.add(label);
                } else if (labelType.equals("time")) {
                    mTimeLabels.add(label);
                } else if (labelType.equals("duration")) {
                    mDurationLabels.add(label);
                }
            } else if (objectView instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider) objectView;
                String sliderType = slider.valueForProperty("type");
                if (sliderType.equals("time")) {
                    mTimeSliders.add(slider);
                }
            } else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView) objectView;
                String progressType = progressView.valueForProperty("type");
                if (progressType.equals("time")) {
                    mTimeProgressViews.add(progressView);
                }
            } else if (objectView instanceof PapyrusSectionView) {
                PapyrusSectionView section = (PapyrusSectionView) objectView;
                String sectionType = section.valueForProperty("type");
                if (sectionType.equals("play")) {
                    mPlaySections.add(section);
                } else if (sectionType.equals("pause")) {
                    mPauseSections.add(section);
                } else if (sectionType.equals("stop")) {
                    mStopSections.add(section);
                }
            }
        }
    }

    /**
     * Hands the jukebox over to this view: a jukebox that is not stopped first loses its old data
     * source, and it is paused when it carries another view's identifier, so the other playlist
     * does not keep playing. Then the identifier, data source, delegate and the "loop" property
     * (default false) are set in that order.
     */
    protected void configureJukebox() {
        if (mJukebox.getStatus() != BKJukebox.BKJukeboxStatus.BKJukeboxStatusStopped) {
            mJukebox.setDataSource(null);
            if (!isOwnerForJukebox()) {
                mJukebox.pause();
            }
        }
        mJukebox.setIdentifier(getIdentifierForJukebox());
        mJukebox.setDataSource(this);
        mJukebox.setDelegate(this);
        mJukebox.setLoop(boolValueForProperty("loop", false));
    }

    /**
     * Clears only the delegate; the data source stays set, so the jukebox can still ask this view
     * for tracks.
     */
    protected void detachJukebox() {
        mJukebox.setDelegate(null);
    }

    /**
     * On activation an owning view that lost the delegate takes it back and, if the jukebox is
     * playing, adopts its current index so the focused cell matches; the timer starts either way
     * because non-owners still show mDefaultTrack.
     */
    @Override
    protected void didActivate() {
        super.didActivate();

        if (isOwnerForJukebox()) {
            if (mJukebox.getDelegate() != this) {
                configureJukebox();
                if (mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusPlaying) {
                    mCurrentIndex = mJukebox.getCurrentIndex();
                    if (autofocus()) scrollToFocusedCell();
                }
            }
        }
        startUpdateTimer();
    }

    /**
     * The delegate is dropped only when it is this view, so deactivating one view never detaches
     * another view that has since taken the jukebox.
     */
    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        if (mJukebox.getDelegate() == this) {
            detachJukebox();
        }
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
    }

    /**
     * Same reattach step as didActivate, run when the view resumes after a suspend.
     */
    @Override
    protected void didResume() {
        super.didResume();

        if (isOwnerForJukebox()) {
            if (mJukebox.getDelegate() != this) {
                configureJukebox();
                if (mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusPlaying) {
                    mCurrentIndex = mJukebox.getCurrentIndex();
                    if (autofocus()) scrollToFocusedCell();
                }
            }
        }
        startUpdateTimer();
    }

    /**
     * Stops refreshing while suspended; stopUpdateTimer calls cancel directly, so this relies on a
     * timer having been started by didActivate or didResume.
     */
    @Override
    protected void didSuspend() {
        super.didSuspend();

        stopUpdateTimer();
    }

    /**
     * Builds a new track for each call: title and author come from the display unit's data, album
     * title and artwork from this view, and URL and begin and end times from the inherited
     * helpers.
     */
    protected BKAudioTrack getAudioTrackAtIndex(int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndex(index);
        BKAudioTrack audioTrack = new BKAudioTrack();
        audioTrack.setTitle(BKHashMap.getStringForKey(displayUnit.getDataDict(), "title"));
        audioTrack.setAuthor(BKHashMap.getStringForKey(displayUnit.getDataDict(), "author"));
        audioTrack.setAlbumTitle(mTitle);
        audioTrack.setAlbumDrawable(mImage != null ? mImage.getDrawable() : null);
        audioTrack.setUrl(getURLForDisplayUnit(displayUnit));
        audioTrack.setBeginTime(getTimeIntervalForDisplayUnit(displayUnit, "begin-time"));
        audioTrack.setEndTime(getTimeIntervalForDisplayUnit(displayUnit, "end-time"));
        return audioTrack;
    }

    public String getAuthor() {
        return mAuthor;
    }

    /**
     * Picks the track at mCurrentIndex, with 0 used when the index is unknown or out of range.
     * Example: with 5 units and mCurrentIndex 7, index 0 is used; with 0 units the result is null.
     */
    protected BKAudioTrack getDefaultTrack() {
        int numberOfTracks = getNumberOfDisplayUnits();
        if (numberOfTracks > 0) {
            int currentIndex = mCurrentIndex == BaseKit.NotFound ? 0 : mCurrentIndex;
            int index = currentIndex < numberOfTracks ? currentIndex : 0;
            return getAudioTrackAtIndex(index);
        }
        return null;
    }

    /**
     * The "__DEFAULT__" view has no data of its own and wraps each jukebox track in a display unit
     * instead.
     */
    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        if (!getName().equals("__DEFAULT__")) {
            return super.getDisplayUnitAtIndex(index);
        }
        return getDisplayUnitForAudioTrack(mJukebox.getTrackAtIndex(index));
    }

    /**
     * The unit identifier is the MD5 of the track URL, so the same URL always maps to the same
     * cached unit; the data map is built first even when a cached unit is returned.
     */
    protected DisplayUnit getDisplayUnitForAudioTrack(BKAudioTrack audioTrack) {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        dataDict.put("title", audioTrack.getTitle());
        dataDict.put("author", audioTrack.getAuthor());
        dataDict.put("url", audioTrack.getUrl().toString());
        String identifier = BKString.md5String(audioTrack.getUrl().toString());
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) return displayUnit;
        displayUnit = new DisplayUnit(identifier, "showcase", "jukebox", dataDict);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    /**
     * Combines app id and view name, so "a1" and "radio" give "a1:radio", or the bare name when
     * there is no app id; the "__DEFAULT__" view returns null, which isOwnerForJukebox treats as
     * always owning.
     */
    protected String getIdentifierForJukebox() {
        if (!getName().equals("__DEFAULT__")) {
            if (getAppID() != null) {
                return String.format("%s:%s", getAppID(), getName());
            } else {
                return getName();
            }
        }
        return null;
    }

    public PapyrusImage getImage() {
        return mImage;
    }

    /**
     * May return BaseKit.NotFound when no track has been chosen yet.
     */
    public int getIndexOfFocusedCell() {
        return mCurrentIndex;
    }

    protected int getNumberOfAudioTracks() {
        return getNumberOfDisplayUnits();
    }

    /**
     * The "__DEFAULT__" view counts the jukebox's tracks; every other view counts its own display
     * units.
     */
    protected int getNumberOfDisplayUnits() {
        if (!getName().equals("__DEFAULT__")) {
            return super.getNumberOfDisplayUnits();
        } else {
            return mJukebox.getNumberOfTracks();
        }
    }

    /**
     * Data source callback; the jukebox argument is not used because this view only serves the
     * shared instance.
     */
    public int getNumberOfTracksInJukebox(BKJukebox jukebox) {
        return getNumberOfAudioTracks();
    }

    /**
     * Saves the index only when known, so restoring a state without "currentIndex" leaves
     * mCurrentIndex as it is.
     */
    public HashMap<String, Object> getStateParams() {
        HashMap<String, Object> stateParams = super.getStateParams();
        if (mCurrentIndex != BaseKit.NotFound) {
            stateParams.put("currentIndex", new Integer(mCurrentIndex));
        }
        return stateParams;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Called on each timer tick; subclasses can override it to refresh more than the controls.
     */
    protected void handleUpdateTimer() {
        updateControls();
    }

    /**
     * Creates the control lists empty and sets the index to NotFound;
     * configureControlsForObjectViews and resetControls rely on these lists already existing.
     */
    protected void initAttributes() {
        super.initAttributes();

        mJukebox = BKJukebox.getSharedInstance();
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
        mTimeSliders = new ArrayList<PapyrusSlider>();
        mTimeProgressViews = new ArrayList<PapyrusProgressView>();
        mTimeLabels = new ArrayList<PapyrusLabel>();
        mDurationLabels = new ArrayList<PapyrusLabel>();
        mCurrentIndex = BaseKit.NotFound;
    }

    /**
     * While this view owns the jukebox and is not being edited, the focused cell is the one at the
     * jukebox's current index; otherwise the superclass decides.
     */
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        if (!isEditing() && isOwnerForJukebox()) {
            return mCurrentIndex == cell.getIndex();
        } else {
            return super.isFocusedCellForDisplayUnit(cell, displayUnit);
        }
    }

    /**
     * A null identifier counts as owner, so the "__DEFAULT__" view always owns. Example: with the
     * jukebox stamped "a1:radio", a view with identifier "a1:news" is not owner.
     */
    protected boolean isOwnerForJukebox() {
        String identifier = getIdentifierForJukebox();
        if (identifier == null || identifier.equals(mJukebox.getIdentifier())) {
            return true;
        }
        return false;
    }

    public boolean isPrepareWhenLoaded() {
        return mPrepareWhenLoaded;
    }

    /**
     * Delegate callback: only a change of index moves focus and refreshes slave cells, and slave
     * cells are skipped when the index becomes NotFound; the status update runs on every callback.
     */
    public void jukeboxDidStateChanged(BKJukebox jukebox) {
        if (jukebox.getCurrentIndex() != mCurrentIndex) {
            int newIndex = mCurrentIndex = jukebox.getCurrentIndex();
            if (newIndex != BaseKit.NotFound) {
                updateSlaveCellsWithDisplayUnitAtIndex(newIndex);
            }
            if (autofocus()) scrollToFocusedCell();
        }
        updateStatus();
    }

    /**
     * Data source callback; each request builds a fresh track through getAudioTrackAtIndex.
     */
    public BKAudioTrack jukeboxTrackAtIndex(BKJukebox jukebox, int index) {
        return getAudioTrackAtIndex(index);
    }

    /**
     * Prefers a URL from "image-url" and otherwise loads the image named by the "image" property;
     * both paths pass the PapyrusImage on to the handler.
     */
    protected void loadImageWithHandler(final RunBlock handler) {
        Uri url = URLForProperty("image-url");
        if (url != null) {
            loadImageAtURL(url, null, new RunBlock() {
                @Override
                public void run(Object object) {
                    PapyrusImage image = (PapyrusImage) object;
                    handler.run(image);
                }
            });
        } else {
            loadImageForProperty("image", new RunBlock() {
                @Override
                public void run(Object object) {
                    PapyrusImage image = (PapyrusImage) object;
                    handler.run(image);
                }
            });
        }
    }

    /**
     * Loading more cells can change the unit count, so the default track is rebuilt to stay within
     * range.
     */
    @Override
    protected void loadMoreCells() {
        super.loadMoreCells();
        if (mPrepareWhenLoaded) {
            mDefaultTrack = getDefaultTrack();
        }
    }

    /**
     * Play, pause, next, prev, seek, forward and rewind are handled here; any other action goes to
     * the superclass.
     */
    @Override
    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("play")) {
            // The target index comes from the "display-unit" param matched to a cell, falling back
            // to mCurrentIndex when there is no param or no match.
            String identifier = params.valueForProperty("display-unit");
            int index = identifier != null ? getIndexOfCellForIdentifier(identifier) : BaseKit.NotFound;
            if (index == BaseKit.NotFound) index = mCurrentIndex;
            int currentIndex = mJukebox.getCurrentIndex();
            // When taking the jukebox over, its current index belongs to another playlist, so it
            // is set to NotFound and the requested track starts fresh instead of resuming.
            if (!isOwnerForJukebox() || mJukebox.getDelegate() != this) {
                configureJukebox();
                currentIndex = BaseKit.NotFound;
            }
            // No target at all starts the first track.
            if (index == BaseKit.NotFound) {
                mJukebox.playAtIndex(0);
            } else if (index == currentIndex) {
                if (params.boolValueForProperty("toggle", false) && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusPlaying) {
                    mJukebox.pause();
                } else {
                    mJukebox.resume();
                }
            } else {
                mJukebox.playAtIndex(index);
            }
        } else if (action.equals("pause")) {
            // Only an owning view may pause, and only while playing.
            if (isOwnerForJukebox() && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusPlaying) {
                mJukebox.pause();
            }
        } else if (action.equals("next")) {
            // After taking the jukebox over, prepareAtIndex moves it to this view's index so
            // next() advances from there rather than from the other playlist's position.
            if (!isOwnerForJukebox() || mJukebox.getDelegate() != this) {
                configureJukebox();
                if (mCurrentIndex != BaseKit.NotFound) {
                    mJukebox.prepareAtIndex(mCurrentIndex);
                }
            }
            // With no known index, next starts the first track.
            if (mCurrentIndex == BaseKit.NotFound) {
                mJukebox.playAtIndex(0);
            } else {
                mJukebox.next();
            }
        } else if (action.equals("prev")) {
            // Same takeover as next, so prev() steps back from this view's index.
            if (!isOwnerForJukebox() || mJukebox.getDelegate() != this) {
                configureJukebox();
                if (mCurrentIndex != BaseKit.NotFound) {
                    mJukebox.prepareAtIndex(mCurrentIndex);
                }
            }
            // Either index being unknown starts the first track, because there is no position to
            // step back from.
            if (mJukebox.getCurrentIndex() == BaseKit.NotFound) {
                mJukebox.playAtIndex(0);
            } else if (mCurrentIndex == BaseKit.NotFound) {
                mJukebox.playAtIndex(0);
            } else {
                mJukebox.prev();
            }
        } else if (action.equals("seek")) {
            // "time" is in seconds and converted to milliseconds, so 12.5 becomes 12500, then
            // clamped to the duration.
            long position = (long) (params.floatValueForProperty("time", 0.0f) * 1000.0f);
            if (isOwnerForJukebox()) mJukebox.setCurrentTime(Math.min(position, mJukebox.getDuration()));
        } else if (action.equals("forward")) {
            // Default jump is 10 seconds, or 10000 ms; a zero or negative value does nothing.
            // Example: at 55000 ms of a 60000 ms track, forward lands on 60000.
            long sec = (long) (params.floatValueForProperty("seconds", 10.0f) * 1000.0f);
            if (sec > 0 && isOwnerForJukebox()) mJukebox.setCurrentTime(Math.min(mJukebox.getCurrentTime() + sec, mJukebox.getDuration()));
        } else if (action.equals("rewind")) {
            // Clamped at zero, so rewinding 10 seconds from 4000 ms lands on 0.
            long sec = (long) (params.floatValueForProperty("seconds", 10.0f) * 1000.0f);
            if (sec > 0 && isOwnerForJukebox()) mJukebox.setCurrentTime(Math.max(mJukebox.getCurrentTime() - sec, 0));
        } else {
            super.performAction(action, params);
        }
    }

    public void release() {
        super.release();
    }

    /**
     * Reloaded data can change the units, so the default track is rebuilt to match them.
     */
    @Override
    public void reloadData() {
        super.reloadData();
        if (mPrepareWhenLoaded) {
            mDefaultTrack = getDefaultTrack();
        }
    }

    /**
     * Mirrors configureControlsForObjectViews and removes each child from the list its class and
     * type placed it in; other children are left alone.
     */
    @Override
    protected void removeControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        super.removeControlsForObjectViews(objectViews);

        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;
                String buttonType = button.valueForProperty("type");
                if (buttonType.equals("play")) {
                    mPlayButtons.remove(button);
                } else if (buttonType.equals("pause")) {
                    mPauseButtons.remove(button);
                } else if (buttonType.equals("stop")) {
                    mStopButtons.remove(button);
                } else if (buttonType.equals("next")) {
                    mNextButtons.remove(button);
                } else if (buttonType.equals("prev")) {
                    mPrevButtons.remove(button);
                }
            } else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel) objectView;
                String labelType = label.valueForProperty("type");
                if (labelType.equals("title")) {
                    mTitleLabels.remove(label);
                } else if (labelType.equals("author")) {
                    mAuthorLabels.remove(label);
                } else if (labelType.equals("time")) {
                    mTimeLabels.remove(label);
                } else if (labelType.equals("duration")) {
                    mDurationLabels.remove(label);
                }
            } else if (objectView instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider) objectView;
                String sliderType = slider.valueForProperty("type");
                if (sliderType.equals("time")) {
                    mTimeSliders.remove(slider);
                }
            } else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView) objectView;
                String progressType = progressView.valueForProperty("type");
                if (progressType.equals("time")) {
                    mTimeProgressViews.remove(progressView);
                }
            } else if (objectView instanceof PapyrusSectionView) {
                PapyrusSectionView section = (PapyrusSectionView) objectView;
                String sectionType = section.valueForProperty("type");
                if (sectionType.equals("play")) {
                    mPlaySections.remove(section);
                } else if (sectionType.equals("pause")) {
                    mPauseSections.remove(section);
                } else if (sectionType.equals("stop")) {
                    mStopSections.remove(section);
                }
            }
        }
    }

    /**
     * Empties every control list so controls configured next are not added next to stale ones.
     */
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
        mTimeSliders.clear();
        mTimeProgressViews.clear();
        mTimeLabels.clear();
        mDurationLabels.clear();
    }

    /**
     * Title, author and the prepare flag are read before the image starts loading; the image
     * arrives later through the handler.
     */
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);
        mTitle = valueForProperty("title", null);
        mAuthor = valueForProperty("author", null);
        mPrepareWhenLoaded = boolValueForProperty("prepare-when-loaded", true);

        loadImageWithHandler(new RunBlock() {
            @Override
            public void run(Object object) {
                PapyrusImage image = (PapyrusImage) object;
                JukeboxObjectView.this.releaseImage(mImage);
                mImage = JukeboxObjectView.this.retainImage(image);
            }
        });
    }

    @Override
    public void setStateParams(HashMap<String, Object> params) {
        super.setStateParams(params);
        Number number = BKHashMap.getNumberForKey(params, "currentIndex");
        if (number != null) {
            mCurrentIndex = number.intValue();
        }
    }

    /**
     * Creates a repeating timer with interval argument 100 whose messages are handled on the main
     * looper, so updateControls touches views on the UI thread.
     */
    protected void startUpdateTimer() {
        mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message still queued after stopUpdateTimer finds the field null and is
                // dropped.
                if (mUpdateTimer != null) {
                    handleUpdateTimer();
                }
            }
        });
    }

    /**
     * Clearing the field is what the handler checks, so the cancel and the null must happen
     * together.
     */
    protected void stopUpdateTimer() {
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    /**
     * Refreshes every registered control from the jukebox state, skipping controls that are
     * already destroyed.
     */
    protected void updateControls() {
        super.updateControls();

        // An owner shows the jukebox's current track; any other view shows its own default track.
        BKAudioTrack audioTrack = isOwnerForJukebox() ? mJukebox.getCurrentTrack() : mDefaultTrack;
        // Audio counts as loaded only when the shown track is the jukebox's current track object
        // (compared by identity) and the jukebox reports a duration above zero.
        boolean loadedAudio = (audioTrack == mJukebox.getCurrentTrack() && (mJukebox.getDuration() > 0));

        // Loaded audio shows the real title; otherwise "invalid-text" is shown, falling back to
        // the track title, and with no track at all the fallback is null.
        for (PapyrusLabel label : mTitleLabels) {
            if (audioTrack != null) {
                if (!label.destroyed()) {
                    if (loadedAudio) {
                        label.setText(audioTrack.getTitle());
                    } else {
                        label.setText(label.valueForProperty("invalid-text", audioTrack.getTitle()));
                    }
                }
            } else {
                if (!label.destroyed()) {
                    label.setText(label.valueForProperty("invalid-text", null));
                }
            }
        }

        // Same rule as the title labels, applied to the track author.
        for (PapyrusLabel label : mAuthorLabels) {
            if (audioTrack != null) {
                if (!label.destroyed()) {
                    if (loadedAudio) {
                        label.setText(audioTrack.getAuthor());
                    } else {
                        label.setText(label.valueForProperty("invalid-text", audioTrack.getAuthor()));
                    }
                }
            } else {
                if (!label.destroyed()) {
                    label.setText(label.valueForProperty("invalid-text", null));
                }
            }
        }

        // Play buttons are selected only while this view owns the jukebox and it is playing.
        for (PapyrusButton button : mPlayButtons) {
            if (isOwnerForJukebox() && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusPlaying) {
                if (!button.destroyed()) button.setSelected(true);
            } else {
                if (!button.destroyed()) button.setSelected(false);
            }
        }

        // Play sections stay visible while owned and not stopped, so they also show during a
        // pause.
        for (PapyrusSectionView section : mPlaySections) {
            if (isOwnerForJukebox() && mJukebox.getStatus() != BKJukebox.BKJukeboxStatus.BKJukeboxStatusStopped) {
                if (!section.destroyed()) section.setHidden(false);
            } else {
                if (!section.destroyed()) section.setHidden(true);
            }
        }

        // Pause buttons are the inverse of play buttons: selected whenever this view is not owner
        // or the jukebox is not playing.
        for (PapyrusButton button : mPauseButtons) {
            if (isOwnerForJukebox() && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusPlaying) {
                if (!button.destroyed()) button.setSelected(false);
            } else {
                if (!button.destroyed()) button.setSelected(true);
            }
        }

        for (PapyrusSectionView section : mPauseSections) {
            if (isOwnerForJukebox() && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusPlaying) {
                if (!section.destroyed()) section.setHidden(true);
            } else {
                if (!section.destroyed()) section.setHidden(false);
            }
        }

        // Stop buttons and stop sections follow the jukebox status without checking ownership, so
        // every view shows them stopped when the shared jukebox stops.
        for (PapyrusButton button : mStopButtons) {
            if (mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusStopped) {
                if (!button.destroyed()) button.setSelected(true);
            } else {
                if (!button.destroyed()) button.setSelected(false);
            }
        }

        for (PapyrusSectionView section : mStopSections) {
            if (mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.BKJukeboxStatusStopped) {
                if (!section.destroyed()) section.setHidden(false);
            } else {
                if (!section.destroyed()) section.setHidden(true);
            }
        }

        // Sliders work in seconds: a 185000 ms duration gives a maximum of 185.0; without loaded
        // audio both the maximum and the position are 0.
        for (PapyrusSlider slider : mTimeSliders) {
            if (audioTrack != null) {
                if (!slider.destroyed()) {
                    long duration = loadedAudio ? mJukebox.getDuration() : 0;
                    long currentTime = loadedAudio ? mJukebox.getCurrentTime() : 0;
                    slider.setMinValue(0);
                    slider.setMaxValue((float) duration / 1000);
                    slider.setPosition((float) currentTime / 1000);
                }
            } else {
                if (!slider.destroyed()) {
                    slider.setMinValue(0);
                    slider.setMaxValue(0);
                    slider.setPosition(0);
                }
            }
        }

        // Progress views use the same millisecond-to-second scaling and empty state as the time
        // sliders.
        for (PapyrusProgressView progressView : mTimeProgressViews) {
            if (audioTrack != null) {
                if (!progressView.destroyed()) {
                    long duration = loadedAudio ? mJukebox.getDuration() : 0;
                    long currentTime = loadedAudio ? mJukebox.getCurrentTime() : 0;
                    progressView.setMinValue(0);
                    progressView.setMaxValue((float) duration / 1000);
                    progressView.setPosition((float) currentTime / 1000);
                }
            } else {
                if (!progressView.destroyed()) {
                    progressView.setMinValue(0);
                    progressView.setMaxValue(0);
                    progressView.setPosition(0);
                }
            }
        }

        for (PapyrusLabel label : mTimeLabels) {
            if (audioTrack != null) {
                if (!label.destroyed()) {
                    // With "inverts-value" the label shows time left instead of time played:
                    // duration 180000 and current 30000 give 150000, formatted with "format",
                    // default "auto".
                    boolean invertsValue = label.boolValueForProperty("inverts-value", false);
                    long duration = loadedAudio ? mJukebox.getDuration() : 0;
                    long currentTime = loadedAudio ? mJukebox.getCurrentTime() : 0;
                    long duration_ = invertsValue ? duration - currentTime : currentTime;
                    String string = getStringFromTime(duration_, label.valueForProperty("format", "auto"));
                    // A zero duration means nothing is loaded, so "invalid-text" is used, falling
                    // back to the formatted zero time.
                    if (duration > 0) {
                        label.setText(string);
                    } else {
                        label.setText(label.valueForProperty("invalid-text", string));
                    }
                }
            } else {
                if (!label.destroyed()) {
                    String string = getStringFromTime(0, label.valueForProperty("format", "auto"));
                    label.setText(label.valueForProperty("invalid-text", string));
                }
            }
        }

        // Shows the loaded duration, or "invalid-text" with the formatted zero as fallback when
        // nothing is loaded or there is no track.
        for (PapyrusLabel label : mDurationLabels) {
            if (audioTrack != null) {
                if (!label.destroyed()) {
                    long duration = loadedAudio ? mJukebox.getDuration() : 0;
                    String string = getStringFromTime(duration, label.valueForProperty("format", "auto"));
                    if (duration > 0) {
                        label.setText(string);
                    } else {
                        label.setText(label.valueForProperty("invalid-text", string));
                    }
                }
            } else {
                if (!label.destroyed()) {
                    String string = getStringFromTime(0, label.valueForProperty("format", "auto"));
                    label.setText(label.valueForProperty("invalid-text", string));
                }
            }
        }
    }
}
