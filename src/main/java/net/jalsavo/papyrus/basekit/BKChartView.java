package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Rect;

/**
 * Draws a chart of labelled data: "bar" (the default), "line" or "pie"/"doughnut". The data holds
 * "labels" and "datasets", each dataset a "data" list of numbers with an optional
 * "backgroundColor" / "borderColor" ("#RRGGBB"); options may give "min" and "max" of the value
 * axis.
 */
public class BKChartView extends BKView {

    private static final int[] DEFAULT_COLORS = { 0xff4e79a7, 0xfff28e2b, 0xffe15759, 0xff76b7b2, 0xff59a14f, 0xffedc948 };

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayList<String> mLabels = new ArrayList<String>();
    private final ArrayList<float[]> mValues = new ArrayList<float[]>();
    private final ArrayList<Integer> mColors = new ArrayList<Integer>();
    private String mType = "bar";
    private float mMin;
    private float mMax;

    public BKChartView(Context context, Rect frame) {
        super(context, frame);
        setWillNotDraw(false);
    }

    @SuppressWarnings("unchecked")
    public void loadWithData(HashMap<String, Object> data, String type, HashMap<String, Object> options) {
        mType = (type != null) ? type : "bar";
        mLabels = new ArrayList<String>();
        for (Object label : BKArrayList.safeArray((ArrayList<Object>)BKHashMap.getArrayForKey(data, "labels"))) {
            mLabels.add(String.valueOf(label));
        }
        mValues.clear();
        mColors.clear();
        mMin = 0;
        mMax = 0;
        ArrayList<Object> datasets = BKHashMap.getArrayForKey(data, "datasets");
        for (Object item : BKArrayList.safeArray(datasets)) {
            if (!(item instanceof HashMap)) {
                continue;
            }
            HashMap<String, Object> dataset = (HashMap<String, Object>)item;
            ArrayList<Object> numbers = BKArrayList.safeArray((ArrayList<Object>)BKHashMap.getArrayForKey(dataset, "data"));
            float[] values = new float[numbers.size()];
            for (int i = 0; i < values.length; i++) {
                Object n = numbers.get(i);
                values[i] = (n instanceof Number) ? ((Number)n).floatValue() : BKString.getFloatValue(String.valueOf(n));
                mMax = Math.max(mMax, values[i]);
                mMin = Math.min(mMin, values[i]);
            }
            mValues.add(values);
            Object color = dataset.containsKey("backgroundColor") ? dataset.get("backgroundColor") : dataset.get("borderColor");
            mColors.add((color instanceof String && ((String)color).startsWith("#")) ?
                    ColorUtils.getColorFromString((String)color) : DEFAULT_COLORS[mColors.size() % DEFAULT_COLORS.length]);
        }
        if (options != null) {
            Object min = options.get("min");
            Object max = options.get("max");
            if (min instanceof Number) {
                mMin = ((Number)min).floatValue();
            }
            if (max instanceof Number) {
                mMax = ((Number)max).floatValue();
            }
        }
        invalidate();
    }

    public String getType() {
        return mType;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mValues.isEmpty()) {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        float textSize = DisplayUtils.DP2PX(10);
        mPaint.setTextSize(textSize);
        if (mType.equals("pie") || mType.equals("doughnut")) {
            drawPie(canvas, width, height);
            return;
        }
        float bottom = height - textSize * 1.5f;
        float range = (mMax > mMin) ? (mMax - mMin) : 1;
        int count = mLabels.size();
        for (float[] values : mValues) {
            count = Math.max(count, values.length);
        }
        if (count == 0) {
            return;
        }
        float slot = width / count;
        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(1);
        canvas.drawLine(0, bottom, width, bottom, mPaint);
        for (int i = 0; i < mLabels.size(); i++) {
            float labelWidth = mPaint.measureText(mLabels.get(i));
            canvas.drawText(mLabels.get(i), slot * i + (slot - labelWidth) / 2, height - textSize * 0.3f, mPaint);
        }
        for (int d = 0; d < mValues.size(); d++) {
            float[] values = mValues.get(d);
            mPaint.setColor(mColors.get(d));
            if (mType.equals("line")) {
                mPaint.setStrokeWidth(DisplayUtils.DP2PX(2));
                for (int i = 1; i < values.length; i++) {
                    canvas.drawLine(slot * (i - 0.5f), bottom - (values[i - 1] - mMin) / range * bottom,
                                    slot * (i + 0.5f), bottom - (values[i] - mMin) / range * bottom, mPaint);
                }
            } else {
                float barWidth = slot * 0.8f / mValues.size();
                for (int i = 0; i < values.length; i++) {
                    float left = slot * i + slot * 0.1f + barWidth * d;
                    canvas.drawRect(left, bottom - (values[i] - mMin) / range * bottom, left + barWidth, bottom, mPaint);
                }
            }
        }
    }

    private void drawPie(Canvas canvas, float width, float height) {
        float[] values = mValues.get(0);
        float total = 0;
        for (float v : values) {
            total += Math.max(0, v);
        }
        if (total <= 0) {
            return;
        }
        float size = Math.min(width, height);
        RectF oval = new RectF((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2);
        float start = -90;
        for (int i = 0; i < values.length; i++) {
            float sweep = Math.max(0, values[i]) / total * 360;
            mPaint.setColor(DEFAULT_COLORS[i % DEFAULT_COLORS.length]);
            canvas.drawArc(oval, start, sweep, true, mPaint);
            start += sweep;
        }
        if (mType.equals("doughnut")) {
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(oval.centerX(), oval.centerY(), size / 4, mPaint);
        }
    }
}
