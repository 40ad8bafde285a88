/*
 * Plain stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart), written for this
 * project because no registry here serves that library (it is published on JitPack only).
 * It keeps the 3.0.x API shape for the calls the app and its chart helpers make, and no more.
 */
package com.github.mikephil.charting.components;

/** A y axis; its range is the data's plus 10% of it above and below. */
public class YAxis extends AxisBase {

    public void setDrawZeroLine(boolean enabled) {
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        if (dataMin == dataMax) {
            dataMin -= 1f;
            dataMax += 1f;
        }
        float space = (dataMax - dataMin) / 10f;
        super.calculate(dataMin - space, dataMax + space);
    }
}
