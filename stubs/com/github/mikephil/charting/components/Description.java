package com.github.mikephil.charting.components;

/**
 * STAND-IN for MPAndroidChart's Description (3.0.x, not served here). The plain chart draws no
 * description.
 */
public class Description extends ComponentBase {
}
