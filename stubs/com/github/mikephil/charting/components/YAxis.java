package com.github.mikephil.charting.components;

/**
 * STAND-IN for MPAndroidChart's YAxis (3.0.x, not served here): a value axis, drawn on the left.
 */
public class YAxis extends AxisBase {
}
