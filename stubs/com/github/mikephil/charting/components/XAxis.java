package com.github.mikephil.charting.components;

/**
 * STAND-IN for MPAndroidChart's XAxis (3.0.x, not served here): the horizontal axis, with its
 * labels above or below the chart.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
