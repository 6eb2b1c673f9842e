/*
 * Draws a chart in two passes over the datasets: the first finds the longest data list and the
 * largest number, which set the horizontal slots and the vertical scale; the second draws each
 * dataset in its own color. Entries that are not numbers draw as 0.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Rect;

/**
 * Draws a chart from data of the form {"labels": [...], "datasets": [{"data": [numbers],
 * "backgroundColor"/"borderColor": "#RRGGBB"}, ...]}: bars for type "bar", lines for the other
 * types. The y axis runs from 0 to the largest value.
 */
public class BKChartView extends BKView {

	protected HashMap<String, Object> mData;
	protected String mType;
	protected HashMap<String, Object> mOptions;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BKChartView(Context context, Rect frame) {
		super(context, frame);
		// Turns drawing on so that onDraw is called.
		setWillNotDraw(false);
	}

	public void loadWithData(HashMap<String, Object> data, String type, HashMap<String, Object> options) {
		mData = data;
		mType = type;
		mOptions = options;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		ArrayList<Object> datasets = (mData != null) ? BKHashMap.getSafeArrayForKey(mData, "datasets") : new ArrayList<Object>();
		int count = 0;
		float max = 0;
		for (Object dataset : datasets) {
			ArrayList<Object> values = BKHashMap.getSafeArrayForKey((HashMap) dataset, "data");
			count = Math.max(count, values.size());
			for (Object value : values) {
				if (value instanceof Number) max = Math.max(max, ((Number) value).floatValue());
			}
		}
		// Nothing is drawn when there is no data or when no value is above 0.
		if (count == 0 || max <= 0) {
			return;
		}
		float width = getWidth(), height = getHeight();
		// For example, a width of 400 with 5 values gives slots of 80.
		float slot = width / count;
		boolean bars = "bar".equals(mType);
		for (int d = 0; d < datasets.size(); d++) {
			HashMap dataset = (HashMap) datasets.get(d);
			ArrayList<Object> values = BKHashMap.getSafeArrayForKey(dataset, "data");
			String color = BKHashMap.getStringForKey(dataset, bars ? "backgroundColor" : "borderColor");
			// Colors that do not start with "#", and missing colors, draw gray.
			mPaint.setColor(color != null && color.startsWith("#") ? ColorUtils.getColorFromString(color) : Color.GRAY);
			mPaint.setStrokeWidth(3);
			// The bars share the middle 80% of a slot. With slot 80 and 2 datasets each bar is 32
			// wide, and the bar of dataset 1 starts at 80*i + 8 + 32.
			float barWidth = slot * 0.8f / datasets.size();
			float lastX = 0, lastY = 0;
			for (int i = 0; i < values.size(); i++) {
				float value = (values.get(i) instanceof Number) ? ((Number) values.get(i)).floatValue() : 0;
				// The largest value reaches the top. With height 200, value 25 and max 100, y is
				// 150.
				float y = height - height * value / max;
				if (bars) {
					float left = slot * i + slot * 0.1f + barWidth * d;
					canvas.drawRect(left, y, left + barWidth, height, mPaint);
				} else {
					float x = slot * i + slot / 2;
					// A line joins each point to the one before it, so a dataset with a single
					// value draws nothing in a line chart.
					if (i > 0) canvas.drawLine(lastX, lastY, x, y, mPaint);
					lastX = x;
					lastY = y;
				}
			}
		}
	}
}
