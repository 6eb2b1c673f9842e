/*
 * Lists a user's tracked time per date as showcase display units and shows a summary for the whole
 * period. updateDisplayUnitsForRange asks the tracker kept by setOwner for one range of
 * statistics. A reply for a range starting at 0 empties the date map and list and schedules the
 * summary update; then each reply's per-date seconds are merged into mStatsDict and its dates
 * appended to mStatsDates. A list index picks a date, the map gives its seconds, and
 * getDisplayUnitForDate turns them into a cached display unit.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.tracker.MainTracker;

public class StatisticsObjectView extends ShowcaseObjectView {

	private String mPeriod;

	/**
	 * Date key to tracked seconds, filled page by page; mStatsDates holds the same keys in the
	 * order each reply's key set yields them, and it is what indexes and the unit count read.
	 */
	protected HashMap<String,Object> mStatsDict;
	protected ArrayList<String> mStatsDates;
	/**
	 * Kept from the last non-null owner and used for the statistics query.
	 */
	protected MainTracker mMainTracker;

	public StatisticsObjectView(Context context, Rect frame) {
		super(context, frame);
	}

	@Override
	protected DisplayUnit getDisplayUnitAtIndex(int index) {
		String date = mStatsDates.get(index);
		return getDisplayUnitForDate(date, BKHashMap.getNumberForKey(mStatsDict, date).intValue());
	}

	/**
	 * Cached under "STATISTICS:" plus the date, so a later call for the same date returns the
	 * first unit even if its seconds have changed.
	 */
	public DisplayUnit getDisplayUnitForDate(String date, int time) {
		HashMap<String,Object> variables = new HashMap<String,Object>();
		String unitID = String.format("STATISTICS:%s", date);
		DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(unitID);
		if (displayUnit != null)
			return displayUnit;
		variables.clear();
		variables.put("id", unitID);
		variables.put("date", date);
		// The tracker counts seconds, the time string is made of milliseconds.
		variables.put("time", getStringFromTime(time * 1000L));
		displayUnit = new DisplayUnit(unitID, "showcase", "statistics", variables);
		cacheDisplayUnit(displayUnit);
		return displayUnit;
	}

	@SuppressWarnings("unused")
	public DisplayUnit getDisplayUnitForStatsData(HashMap<String,Object> statsData) {
		HashMap<String,Object> variables = new HashMap<String,Object>();
		// The id is the current time in whole seconds, so a cached summary is reused only within
		// the same second.
		String unitID = String.format("STATISTICS:%s", String.valueOf(new Date().getTime() / 1000L));
		DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(unitID);
		if (displayUnit != null)
			return displayUnit;
		Number totalTime = BKHashMap.getNumberForKey(statsData,"total-time");
		Number averageTime = BKHashMap.getNumberForKey(statsData, "average-time");
		variables.clear();
		variables.put("id", unitID);
		variables.put("first-date", BKHashMap.getStringForKey(statsData, "first-date"));
		// Multiplying by 1000L does the math in long: 3,000,000 seconds give 3,000,000,000
		// milliseconds, beyond the int range.
		variables.put("total-time", getStringFromTime(totalTime.intValue() * 1000L));
		variables.put("average-time", getStringFromTime(averageTime.intValue() * 1000L));
		displayUnit = new DisplayUnit(unitID, "showcase", "statistics", variables);
		cacheDisplayUnit(displayUnit);
		return displayUnit;
	}

	@Override
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
		IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
		final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
		indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
			@Override
			public void run(int index, BooleanPtr stop) {
			    String date = mStatsDates.get(index);
				Number time = BKHashMap.getNumberForKey(mStatsDict, date);
				DisplayUnit displayUnit = getDisplayUnitForDate(date, time.intValue());
				displayUnits.add(displayUnit);
			}
		});
		return displayUnits;
	}

	@Override
	protected int getNumberOfDisplayUnits() {
		return mStatsDates.size();
	}

	@Override
	protected void initAttributes() {
		super.initAttributes();
		this.mStatsDict = new HashMap<String,Object>();
		this.mStatsDates = new ArrayList<String>();
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);
		mPeriod = this.valueForProperty("period", "days");
	}

	@Override
	public void setOwner(View owner) {
		super.setOwner(owner);
		// A null owner keeps the tracker taken earlier.
		mMainTracker = owner != null ? this.getMainTracker() : this.mMainTracker;
	}

	public void setPeriod(String period) {
		mPeriod = period;
		if (activated()) {
			disappearSubviews();
			reloadData();
		}
	}

	@Override
	public void updateDisplayUnitsForRange(final Range range, final RunBlock handler) {
		MainTracker tracker = mMainTracker;
		tracker.queryUserStatsForPeriod(mPeriod, range, new RunBlock() {
			@Override
			public void run(Object data) {
				@SuppressWarnings("unchecked")
				final HashMap<String,Object> statsData = (HashMap<String,Object>)data;
				@SuppressWarnings("unchecked")
				HashMap<String,Object> stats = BKHashMap.getDictionaryForKey(statsData, "stats");
				// Only the first page resets the collected data, so later pages append to it; the
				// summary update is deferred by 10 through BaseKit.performBlockAfterDelay.
				if (range.location == 0) {
					BaseKit.performBlockAfterDelay(10, new Runnable() {
						@Override
						public void run() {
							updateSubviewsWithStatsData(statsData);
						}
					});
					mStatsDict.clear();
					mStatsDates.clear();
				}
				if (stats != null) {
					mStatsDict.putAll(stats);
					mStatsDates.addAll(stats.keySet());
				}
				// The handler is skipped if the view was deactivated while the query ran.
				if (activated())
					handler.run(null);
			}
		});
	}

	@SuppressWarnings("unused")
	protected void updateSubviewsWithStatsData(HashMap<String,Object> statsData) {
		DisplayUnit displayUnit = getDisplayUnitForStatsData(statsData);
		if (displayUnit != null) {
			updateSubviewsWithDisplayUnit(displayUnit);
		}
	}

}
