/*
 * Keeps an axis's label formatter, range, label count, line and grid settings as plain fields that
 * the getters return as set.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * STAND-IN for MPAndroidChart's AxisBase (3.0.x, not served here): an axis's range, labels, line
 * and grid as the chart was told to draw them. A range left unset follows the data.
 */
public abstract class AxisBase extends ComponentBase {

    private IAxisValueFormatter valueFormatter;
    private float minimum = Float.NaN, maximum = Float.NaN;
    private int labelCount = 6;
    private int axisLineColor = Color.GRAY, gridColor = Color.LTGRAY;
    private boolean drawAxisLine = true, drawGridLines = true;
    private DashPathEffect gridDashPathEffect;

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The formatter of the labels; without one a label is the whole value. */
    public IAxisValueFormatter getValueFormatter() {
        // With no formatter set, this stub cuts the value to a whole number, unlike
        // MPAndroidChart, whose default formatter keeps decimals fitted to the axis range.
        if (valueFormatter == null) {
            return new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return String.valueOf((int) value);
                }
            };
        }
        return valueFormatter;
    }

    public void setAxisMinimum(float min) {
        minimum = min;
    }

    public void setAxisMaximum(float max) {
        maximum = max;
    }

    /**
     * An unset minimum or maximum reads back as NaN in this stub, unlike MPAndroidChart, which
     * returns the range computed from the data.
     */
    public float getAxisMinimum() {
        return minimum;
    }

    public float getAxisMaximum() {
        return maximum;
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDashPathEffect;
    }
}
