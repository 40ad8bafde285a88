/*
 * Plain stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart), written for this
 * project because no registry here serves that library (it is published on JitPack only).
 * It keeps the 3.0.x API shape for the calls the app and its chart helpers make, and no more.
 */
package com.github.mikephil.charting.highlight;

/** The highlighted value: its x, y and data set index. */
public class Highlight {

    private float mX;
    private float mY;
    private int mDataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        mX = x;
        mY = y;
        mDataSetIndex = dataSetIndex;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }
}
