/*
 * Fills the marker bubble for the highlighted entry, using the same label list as the x axis. The
 * entry's x is rounded to an index into that list: x 2.4 shows label 2, and an x outside the list
 * shows an empty time. The y value is rounded to whole centimetres.
 */
package com.sylefen.ews.helper;

import android.content.Context;
import android.widget.TextView;

import com.sylefen.ews.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

/**
 * The bubble over a highlighted point: its time label (taken from the x axis labels) and height.
 */
public class ChartMarkerView extends MarkerView {
    private List<String> mLabels;
    private TextView mTvTime;
    private TextView mTvValue;

    public ChartMarkerView(Context context, List<String> labels) {
        super(context, R.layout.chart_marker_view);
        mLabels = labels;
        mTvTime = (TextView) findViewById(R.id.tvMarkerTime);
        mTvValue = (TextView) findViewById(R.id.tvMarkerValue);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        int index = Math.round(e.getX());
        mTvTime.setText(index >= 0 && index < mLabels.size() ? mLabels.get(index) : "");
        mTvValue.setText(Math.round(e.getY()) + " cm");
        // Called after the texts are set, so the marker is measured and laid out with the new
        // content.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Centred above the point.
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
