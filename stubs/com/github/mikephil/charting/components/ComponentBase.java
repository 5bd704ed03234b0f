package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * STAND-IN for MPAndroidChart's ComponentBase (3.0.x, not served here): a part of the chart that
 * can be turned off, with its text colour.
 */
public abstract class ComponentBase {

    boolean enabled = true;
    int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
