/*
 * Plain stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart), written for this
 * project because no registry here serves that library (it is published on JitPack only).
 * It keeps the 3.0.x API shape for the calls the app and its chart helpers make, and no more.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A line chart View. It keeps what was set on it (data, axes, limit lines, legend, description,
 * marker) and draws each data set as a polyline with its points, values and x labels, the left
 * axis' limit lines and the legend. A tap highlights the nearest point and shows the marker there.
 * No zoom, drag or animation.
 */
public class LineChart extends View {

    private LineData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private MarkerView mMarker;
    private Highlight mHighlight;
    private boolean mDrawGridBackground = false;
    private boolean mTouchEnabled = true;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final RectF mContent = new RectF();
    private final float mDensity;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    /** Keeps the data, sets the axis ranges from it and clears the highlight. */
    public void setData(LineData data) {
        // Null data throws here at getEntryCount, unlike MPAndroidChart, which accepts null and
        // shows its no-data text.
        mData = data;
        mHighlight = null;
        if (data.getEntryCount() > 0) {
            mXAxis.calculate(data.getXMin(), data.getXMax());
            // The left axis gets exactly the data's y range and the right axis gets none.
            // MPAndroidChart instead ranges both y axes and adds default space above and below the
            // data.
            mAxisLeft.calculate(data.getYMin(), data.getYMax());
        }
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    /**
     * The right axis is kept but never drawn, unlike MPAndroidChart, which draws it by default.
     */
    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /**
     * The description is kept but never drawn, unlike MPAndroidChart, which draws its text when
     * enabled.
     */
    public Description getDescription() {
        return mDescription;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /**
     * Drag, scale and pinch-zoom settings are ignored in this stub, which has no such gestures; in
     * MPAndroidChart they switch those gestures on or off.
     */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /** The stand-in does not animate: the chart is drawn whole at once. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /** Highlights the entry at x of the given data set; none if there is no such entry. */
    public void highlightValue(float x, int dataSetIndex) {
        mHighlight = null;
        if (mData != null && dataSetIndex >= 0 && dataSetIndex < mData.getDataSetCount()) {
            LineDataSet set = mData.getDataSetByIndex(dataSetIndex);
            for (Entry e : set.getValues()) {
                if (e.getX() == x && set.isHighlightEnabled()) {
                    mHighlight = new Highlight(x, e.getY(), dataSetIndex);
                    break;
                }
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null || mData.getEntryCount() == 0) {
            return super.onTouchEvent(event);
        }
        // Only a lifted finger counts, as a tap; MPAndroidChart also handles drag, zoom and fling.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Entry nearest = null;
            for (Entry e : mData.getDataSetByIndex(0).getValues()) {
                if (nearest == null || Math.abs(toX(e.getX()) - event.getX())
                        < Math.abs(toX(nearest.getX()) - event.getX())) {
                    nearest = e;
                }
            }
            if (nearest != null) {
                highlightValue(nearest.getX(), 0);
            }
            performClick();
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fixed margins of 24, 16, 24 and 32 dp, unlike MPAndroidChart, which works out its
        // offsets from the axis labels and the legend.
        mContent.set(24 * mDensity, 16 * mDensity, w - 24 * mDensity, h - 32 * mDensity);
    }

    private float toX(float x) {
        float min = mXAxis.getAxisMinimum();
        float range = mXAxis.getAxisMaximum() - min;
        return range == 0 ? mContent.centerX() : mContent.left + (x - min) / range * mContent.width();
    }

    private float toY(float y) {
        float min = mAxisLeft.getAxisMinimum();
        float range = mAxisLeft.getAxisMaximum() - min;
        return range == 0 ? mContent.centerY() : mContent.bottom - (y - min) / range * mContent.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint p = mPaint;
        if (mDrawGridBackground) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFFF0F0F0);
            canvas.drawRect(mContent, p);
        }
        if (mData == null || mData.getEntryCount() == 0) {
            return;
        }

        // Only the left axis' limit lines are drawn; MPAndroidChart also draws those of the x axis
        // and the right axis.
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            float y = toY(line.getLimit());
            if (y < mContent.top || y > mContent.bottom) {
                continue;
            }
            float[] dash = line.getDash();
            p.setPathEffect(dash == null ? null : new DashPathEffect(new float[]{dash[0], dash[1]}, dash[2]));
            p.setStyle(Paint.Style.STROKE);
            p.setColor(line.getLineColor());
            p.setStrokeWidth(line.getLineWidth());
            canvas.drawLine(mContent.left, y, mContent.right, y, p);
            p.setPathEffect(null);
            p.setStyle(Paint.Style.FILL);
            p.setTextSize(line.getTextSize() * mDensity);
            canvas.drawText(line.getLabel(), mContent.left + 4 * mDensity, y - line.getLineWidth(), p);
        }

        p.setStyle(Paint.Style.STROKE);
        p.setColor(mXAxis.getAxisLineColor());
        p.setStrokeWidth(mXAxis.getAxisLineWidth() * mDensity);
        canvas.drawLine(mContent.left, mContent.bottom, mContent.right, mContent.bottom, p);
        p.setColor(mAxisLeft.getAxisLineColor());
        p.setStrokeWidth(mAxisLeft.getAxisLineWidth() * mDensity);
        canvas.drawLine(mContent.left, mContent.top, mContent.left, mContent.bottom, p);

        for (int i = 0; i < mData.getDataSetCount(); i++) {
            LineDataSet set = mData.getDataSetByIndex(i);
            if (set.getEntryCount() == 0) {
                continue;
            }
            Path path = new Path();
            for (Entry e : set.getValues()) {
                if (path.isEmpty()) {
                    path.moveTo(toX(e.getX()), toY(e.getY()));
                } else {
                    path.lineTo(toX(e.getX()), toY(e.getY()));
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(toX(set.getEntryForIndex(set.getEntryCount() - 1).getX()), mContent.bottom);
                fill.lineTo(toX(set.getEntryForIndex(0).getX()), mContent.bottom);
                fill.close();
                p.setStyle(Paint.Style.FILL);
                p.setColor(set.getColor());
                p.setAlpha(85);
                canvas.drawPath(fill, p);
            }
            p.setStyle(Paint.Style.STROKE);
            p.setColor(set.getColor());
            p.setStrokeWidth(set.getLineWidth() * mDensity);
            canvas.drawPath(path, p);

            p.setStyle(Paint.Style.FILL);
            p.setTextAlign(Paint.Align.CENTER);
            float radius = set.getCircleRadius() * mDensity;
            for (Entry e : set.getValues()) {
                float x = toX(e.getX());
                float y = toY(e.getY());
                p.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, radius, p);
                if (set.isDrawCircleHoleEnabled()) {
                    p.setColor(0xFFFFFFFF);
                    canvas.drawCircle(x, y, radius / 2, p);
                }
                String value = set.getValueFormatter() == null ? String.valueOf(e.getY())
                        : set.getValueFormatter().getFormattedValue(e.getY(), e, i, mViewPortHandler);
                p.setColor(0xFF000000);
                p.setTextSize(set.getValueTextSize() * mDensity);
                canvas.drawText(value, x, y - radius - 2 * mDensity, p);
                if (i == 0) {
                    String label = mXAxis.getValueFormatter() == null ? String.valueOf(e.getX())
                            : mXAxis.getValueFormatter().getFormattedValue(e.getX(), mXAxis);
                    p.setTextSize(mXAxis.getTextSize() * mDensity);
                    canvas.drawText(label, x, mContent.bottom - 4 * mDensity, p);
                }
            }
            p.setTextAlign(Paint.Align.LEFT);

            if (i == 0 && mLegend.isEnabled()) {
                float y = getHeight() - 10 * mDensity;
                p.setColor(set.getColor());
                p.setStrokeWidth(set.getLineWidth() * mDensity);
                canvas.drawLine(mContent.left, y - 4 * mDensity, mContent.left + 16 * mDensity, y - 4 * mDensity, p);
                p.setColor(0xFF000000);
                p.setTextSize(mLegend.getTextSize() * mDensity);
                canvas.drawText(set.getLabel(), mContent.left + 20 * mDensity, y, p);
            }
        }

        if (mHighlight != null) {
            LineDataSet set = mData.getDataSetByIndex(mHighlight.getDataSetIndex());
            float x = toX(mHighlight.getX());
            float y = toY(mHighlight.getY());
            if (set.isDrawHighlightIndicatorsEnabled()) {
                p.setColor(set.getHighLightColor());
                p.setStrokeWidth(mDensity);
                canvas.drawLine(x, mContent.top, x, mContent.bottom, p);
            }
            if (mMarker != null) {
                for (Entry e : set.getValues()) {
                    if (e.getX() == mHighlight.getX()) {
                        mMarker.refreshContent(e, mHighlight);
                        mMarker.draw(canvas, x, y);
                        break;
                    }
                }
            }
        }
    }
}
