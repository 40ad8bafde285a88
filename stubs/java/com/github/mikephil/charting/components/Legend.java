/*
 * Plain stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart), written for this
 * project because no registry here serves that library (it is published on JitPack only).
 * It keeps the 3.0.x API shape for the calls the app and its chart helpers make, and no more.
 */
package com.github.mikephil.charting.components;

/** The chart's legend. */
public class Legend extends ComponentBase {

    public enum LegendForm {
        LINE
    }

    public void setForm(LegendForm form) {
    }
}
