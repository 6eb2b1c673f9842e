/*
 * Charts a user's tracked time per period as plotted values. setObject reads the period, unit and
 * data count from object properties. Activation, or setPeriod or setUnit while activated, runs
 * reloadData, which fixes the divisor and asks the main tracker for statistics. The asynchronous
 * reply is stored and, if the view is still activated, loadChart runs; its loadChartData divides
 * each stats value by the divisor in sorted key order and puts that list into every dataset.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.tracker.MainTracker;

public class StatisticsChartView extends StoreChartView {

	private String mPeriod;
	private String mUnit;
	private int mDataCount;

	protected HashMap<String,Object> mStatsData;
	/**
	 * Seconds per plotted unit, set by reloadData before each query; loadChartData returns null
	 * until a reply is stored, and each reply follows such an assignment, so the initial zero is
	 * not used as a divisor here.
	 */
	protected int mBaseRadix;

	public StatisticsChartView(Context context, Rect frame) {
		super(context, frame);
	}

	@Override
	protected void didActivate() {
		super.didActivate();
		this.reloadData();
	}

	/**
	 * A null unit falls back to the period's default; only "hours" gives 3600, anything else 60.
	 * Example: unit null and period "days" give "minutes", so 60, and a stored 7200 plots as
	 * 120.0; with unit "hours" it plots as 2.0.
	 */
	public int getBaseRadixForUnit(String unit, String period) {
		if (unit == null)
			unit = getDefaultUnitForPeriod(period);
		int baseRadix = 0;
		if (unit.equals("hours")) {
			baseRadix = 3600;
		} else {
			baseRadix = 60;
		}
		return baseRadix;
	}

	public String getDefaultUnitForPeriod(String period) {
		String unit = "hours";
		if (period.equals("days")) {
			unit = "minutes";
		}
		return unit;
	}

	public String getPeriod() {
		return mPeriod;
	}

	public String getUnit() {
		return mUnit;
	}

    @Override
    public HashMap<String,Object> loadChartData() {
        HashMap<String,Object> chartData = super.loadChartData();
        HashMap<String,Object> stats = mStatsData != null ? BKHashMap.getDictionaryForKey(mStatsData, "stats") : null;
        // Before the first reply arrives mStatsData is null, so the chart gets no data.
        if (chartData == null || stats == null)
            return null;
        ArrayList<Double> data = new ArrayList<Double>();
		List<String> keys = BKArrayList.getSortedArray(stats.keySet());
		for (String key : keys) {
			Number value = BKHashMap.getNumberForKey(stats, key);
			data.add(value.doubleValue() / mBaseRadix);
		}
		ArrayList<HashMap<String,Object>> datasets = BKHashMap.getArrayForKey(chartData, "datasets");
		for (HashMap<String,Object> dataset : datasets) {
			// Every dataset receives the same list instance.
			dataset.put("data", data);
		}
        return chartData;
    }

	@Override
	public void reloadData() {
		super.reloadData();
		mBaseRadix = this.getBaseRadixForUnit(mUnit, mPeriod);
		MainTracker tracker = this.getMainTracker();
		tracker.queryUserStatsForPeriod(mPeriod, new Range(0,mDataCount), new RunBlock() {
			@Override
			public void run(Object data) {
				@SuppressWarnings("unchecked")
				HashMap<String,Object> statsData = (HashMap<String,Object>)data;
				mStatsData = statsData;
				if (activated())
				    loadChart();
			}
		});
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);
		mPeriod = this.valueForProperty("period", "days");
		mUnit = this.valueForProperty("unit", null);
		mDataCount = this.intValueForProperty("data-count", 20);
	}

	public void setPeriod(String period) {
		this.mPeriod = period;
		if (this.activated())
			this.reloadData();
	}

	public void setUnit(String unit) {
		this.mUnit = unit;
		if (this.activated())
			this.reloadData();
	}

}
