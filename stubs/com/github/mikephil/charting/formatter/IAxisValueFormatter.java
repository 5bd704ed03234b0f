package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * STAND-IN for MPAndroidChart's IAxisValueFormatter (3.0.x, not served here): turns an axis value
 * into its label.
 */
public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
