package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for MPAndroidChart's LineData (3.0.x, not served here): the data sets of a line chart,
 * drawn in the order they were added.
 */
public class LineData {

    private final List<LineDataSet> dataSets = new ArrayList<>();

    public void addDataSet(LineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }
}
