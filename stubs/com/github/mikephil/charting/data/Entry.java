package com.github.mikephil.charting.data;

/**
 * STAND-IN for MPAndroidChart's Entry (3.0.x, not served here): one point of a data set.
 */
public class Entry {

    private final float x, y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
