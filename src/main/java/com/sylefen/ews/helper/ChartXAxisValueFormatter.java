package com.sylefen.ews.helper;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.List;

/**
 * Labels x position i with the i-th time label, and positions without a label with "".
 */
public class ChartXAxisValueFormatter implements IAxisValueFormatter {
    private List<String> mLabels;

    public ChartXAxisValueFormatter(List<String> labels) {
        mLabels = labels;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int index = Math.round(value);
        if (index < 0 || index >= mLabels.size()) {
            return "";
        }
        return mLabels.get(index);
    }
}
