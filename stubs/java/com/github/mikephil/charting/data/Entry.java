/*
 * Plain stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart), written for this
 * project because no registry here serves that library (it is published on JitPack only).
 * It keeps the 3.0.x API shape for the calls the app and its chart helpers make, and no more.
 */
package com.github.mikephil.charting.data;

/** One point of a chart: x and y. */
public class Entry {

    private float mX;
    private float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
