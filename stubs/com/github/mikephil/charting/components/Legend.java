package com.github.mikephil.charting.components;

/**
 * STAND-IN for MPAndroidChart's Legend (3.0.x, not served here). The plain chart draws no legend.
 */
public class Legend extends ComponentBase {
}
