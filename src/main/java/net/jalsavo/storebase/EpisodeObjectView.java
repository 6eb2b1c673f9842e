/*
 * Shows a list of episodes and serves as data source and delegate for the ReadingSeries returned
 * by getReadingSeries, so a reader can move between tracks. "open" and "preview" resolve a track
 * index, either from the cell acted on or from the focused cell falling back to the first unit. If
 * another view owns the series, this view takes it over, then sets the series' current index and
 * fires the action. Tracks are built on demand from each display unit's data dictionary. When the
 * series reports a track opened, the unit is recorded in the showcase history, and recent history
 * items count as focused cells.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.ReadingTrack;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class EpisodeObjectView extends ShowcaseObjectView
        implements ReadingSeries.DataSource, ReadingSeries.Delegate {

    public EpisodeObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Takes ownership of the reading series by giving it this view's identifier and registering
     * this view as its data source and delegate. When the series already has a current index, its
     * data source is cleared before the identifier changes.
     */
    public void configureReadingSeries() {
        // 2147483646 marks "no index"
        if (getReadingSeries().getCurrentIndex() != BaseKit.NotFound)
            getReadingSeries().setDataSource(null);

        getReadingSeries().setIdentifier(getIdentifierForReadingSeries());
        getReadingSeries().setDataSource(this);
        getReadingSeries().setDelegate(this);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);

        String showcaseIdentifier;

        showcaseIdentifier = getIdentifierForReadingSeries();
        // The history list is looked up with the same identifier used for the reading series, so
        // history and series ownership line up for one name and category. It is later read by
        // isFocusedCellForDisplayUnit and written by readingSeriesDidOpenTrackAtIndex.
        mHistoryList = getCatalog().getHistory().getShowcaseHistoryForIdentifier(showcaseIdentifier);
    }

    /**
     * Prefers the focused cell's index. If no cell is focused, it returns 0 when there is at least
     * one unit, and BaseKit.NotFound when the list is empty. Example: five units with none focused
     * gives 0.
     */
    public int getIndexOfNextReadingTrack() {
        int nextIndex;

        nextIndex = getIndexOfFocusedCell();
        if (nextIndex != BaseKit.NotFound)
            return nextIndex;

        if (getNumberOfDisplayUnits() > 0)
            return 0;

        return BaseKit.NotFound;
    }

    public ReadingTrack getReadingTrackAtIndex(int index) {
        DisplayUnit displayUnit;
        ReadingTrack track;

        // Every track field comes from the unit's data dictionary. "item" is an identifier
        // resolved through the books storage, and "preview" defaults to false when absent.
        displayUnit = getDisplayUnitAtIndex(index);
        track = new ReadingTrack();
        track.setTitle(BKHashMap.getStringForKey(displayUnit.getDataDict(), "title"));
        track.setAuthor(BKHashMap.getStringForKey(displayUnit.getDataDict(), "author"));
        track.setItem(getBooksStorage().getItemForIdentifier(
                BKHashMap.getStringForKey(displayUnit.getDataDict(), "item")));
        track.setEpisode(BKHashMap.getStringForKey(displayUnit.getDataDict(), "episode"));
        track.setPreview(BKHashMap.getBoolForKey(displayUnit.getDataDict(), "preview", false));

        return track;
    }

    /**
     * True only when the series has a non-null identifier equal to this view's name and category
     * identifier, meaning this view last configured the series.
     */
    public boolean isOwnerForReadingSeries() {
        String showcaseIdentifier;

        showcaseIdentifier = getIdentifierForReadingSeries();
        return getReadingSeries().getIdentifier() != null &&
                getReadingSeries().getIdentifier().equals(showcaseIdentifier);
    }

    @Override
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        // A unit whose identifier is a recent item in the history counts as focused whatever the
        // base class decides. Other units fall back to the base rule.
        if (mHistoryList.isRecentItem(displayUnit.getIdentifier()))
            return true;

        return super.isFocusedCellForDisplayUnit(cell, displayUnit);
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        int nextTrackIndex;
        ReadingTrack nextTrack;

        if (action.equals("open")) {
            nextTrackIndex = getIndexOfNextReadingTrack();
            nextTrack = null;
            if (nextTrackIndex != BaseKit.NotFound)
                nextTrack = getReadingTrackAtIndex(nextTrackIndex);

            if (nextTrack != null) {
                // The series is reconfigured when its identifier belongs to another view or
                // another object is its delegate. Otherwise its current setup is kept.
                if (!isOwnerForReadingSeries() || getReadingSeries().getDelegate() != this)
                    configureReadingSeries();

                // The chosen track's item identifier and episode are written into the params so
                // the fired action carries them. A null episode becomes an empty string.
                params.setValueForProperty("item", nextTrack.getItem().getIdentifier());
                params.setValueForProperty("episode", nextTrack.getEpisode() != null ? nextTrack.getEpisode() : "");
                // The current index is set before the action fires, so the series already points
                // at the track being opened.
                getReadingSeries().setCurrentIndex(nextTrackIndex);
                didFireAction(action, params);
            }
        }
        else if (action.equals("preview")) {
            nextTrackIndex = getIndexOfNextReadingTrack();
            nextTrack = null;
            if (nextTrackIndex != BaseKit.NotFound)
                nextTrack = getReadingTrackAtIndex(nextTrackIndex);

            if (nextTrack != null) {
                if (!isOwnerForReadingSeries() || getReadingSeries().getDelegate() != this)
                    configureReadingSeries();

                // A track not flagged as preview is opened in full: the action is rewritten to
                // "open" before firing. Example: a track with "preview" false fires "open".
                if (!nextTrack.isPreview())
                    action = "open";

                params.setValueForProperty("item", nextTrack.getItem().getIdentifier());
                params.setValueForProperty("episode", nextTrack.getEpisode() != null ? nextTrack.getEpisode() : "");
                getReadingSeries().setCurrentIndex(nextTrackIndex);
                didFireAction(action, params);
            }
        }
        else {
            super.performAction(action, params);
        }
    }

    @Override
    public void performActionForCell(String action, ShowcaseViewCell cell, PapyrusActionParams params) {
        // Unlike performAction, this path takes the index from the cell and fires with the params
        // unchanged, adding no item or episode.
        if (action.equals("open")) {
            if (!isOwnerForReadingSeries() || getReadingSeries().getDelegate() != this)
                configureReadingSeries();

            getReadingSeries().setCurrentIndex(cell.getIndex());
            didFireAction(action, params);
        }
        else if (action.equals("preview")) {
            ReadingTrack nextTrack;

            // The track is built here only to read its preview flag, which decides whether
            // "preview" becomes "open".
            nextTrack = getReadingTrackAtIndex(cell.getIndex());
            if (!isOwnerForReadingSeries() || getReadingSeries().getDelegate() != this)
                configureReadingSeries();

            if (!nextTrack.isPreview())
                action = "open";

            getReadingSeries().setCurrentIndex(cell.getIndex());
            didFireAction(action, params);
        }
        else {
            super.performActionForCell(action, cell, params);
        }
    }

    // ReadingSeriesDataSource

    @Override
    public int getNumberOfTracksInReadingSeries(ReadingSeries readingSeries) {
        // Track i of the series is display unit i, so the count equals the number of display
        // units.
        return getNumberOfDisplayUnits();
    }

    @Override
    public ReadingTrack readingSeriesGetTrackAtIndex(ReadingSeries readingSeries, int index) {
        return getReadingTrackAtIndex(index);
    }

    // ReadingSeriesDelegate

    @Override
    public boolean readingSeriesShouldPromptOpenTrackAtIndex(ReadingSeries readingSeries, int index) {
        // The series prompts before opening a track unless the "prompts-when-open" property is
        // false, and the default is true.
        if (!boolValueForProperty("prompts-when-open", true))
            return false;

        return true;
    }

    @Override
    public HashMap<String, Object> readingSeriesGetDataDictForActionWhenOpenTrackAtIndex(ReadingSeries readingSeries, int index) {
        DisplayUnit displayUnit;
        String storeAction;
        HashMap<String, Object> storeParams;
        HashMap<String, Object> eventDataDict;

        // Builds the event data as a copy of the unit's open params, plus an "action" entry when
        // an action was resolved.
        displayUnit = getDisplayUnitAtIndex(index);
        storeAction = getActionWhenOpenForDisplayUnit(displayUnit);
        storeParams = getParamsWhenOpenForDisplayUnit(displayUnit);
        eventDataDict = new HashMap<String, Object>(storeParams);
        if (storeAction != null)
            eventDataDict.put("action", storeAction);

        return eventDataDict;
    }

    @Override
    public void readingSeriesDidOpenTrackAtIndex(ReadingSeries readingSeries, int index) {
        DisplayUnit displayUnit;

        displayUnit = getDisplayUnitAtIndex(index);
        // The opened unit is recorded and the history synchronized before updateStatus, so the
        // refreshed status sees the unit as a recent item.
        mHistoryList.recordItem(displayUnit.getIdentifier());
        mHistoryList.synchronize();

        updateStatus();
    }

    /**
     * Resolution order is the unit's own "action", then "action-when-open@" followed by its
     * template, then "action-when-open". An empty string counts as missing at each step. Example:
     * template "wide" looks up "action-when-open@wide".
     */
    protected String getActionWhenOpenForDisplayUnit(DisplayUnit displayUnit) {
        String action;

        action = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action");
        if (action == null || action.length() == 0) {
            String template;

            template = getTemplateForDisplayUnit(displayUnit);
            if (template != null && template.length() > 0)
                action = valueForProperty(String.format("action-when-open@%s", template), null);

            if (action == null || action.length() == 0)
                action = valueForProperty("action-when-open", null);
        }

        return action;
    }

    /**
     * Follows the same order as the action lookup. The unit's "params" string is parsed with
     * BKString.toParams, and a null or empty map falls through to the template-specific property,
     * then the generic one.
     */
    protected HashMap<String, Object> getParamsWhenOpenForDisplayUnit(DisplayUnit displayUnit) {
        String paramsString;
        HashMap<String, Object> params;

        paramsString = BKHashMap.getStringForKey(displayUnit.getDataDict(), "params");
        params = null;
        if (paramsString != null)
            params = BKString.toParams(paramsString);

        if (params == null || params.size() == 0) {
            String template;

            template = getTemplateForDisplayUnit(displayUnit);
            if (template != null && template.length() > 0)
                params = paramsForProperty(String.format("params-when-open@%s", template));

            if (params == null || params.size() == 0)
                params = paramsForProperty("params-when-open");
        }

        return params;
    }

    /**
     * Builds "name:categoryIdentifier", leaves out the category part when the category is null,
     * and returns an empty string when the name is null. Example: name "ep" and category "c1" give
     * "ep:c1".
     */
    public String getIdentifierForReadingSeries() {
        StringBuilder builder = new StringBuilder();

        if (getName() != null) {
            builder.append(getName());
            if (getCategory() != null) {
                builder.append(":");
                builder.append(getCategory().getIdentifier());
            }
        }

        return builder.toString();
    }
}
