/*
 * Maps data to pixels through a single matrix inside fixed dp margins. MPAndroidChart instead
 * computes its offsets from the measured width of the axis labels.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * STAND-IN for MPAndroidChart's LineChart (3.0.x, not served here): keeps the data and settings it
 * is given and draws them plainly: the left axis with its grid and labels, the x axis with its
 * labels, then each data set. With no data it shows the no-data text. It takes no touches and
 * draws no legend, description or right axis.
 */
public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    private String noDataText = "No chart data available.";
    private boolean drawGridBackground = true;
    private boolean touchEnabled = true;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** The axis's range, or where it is unset the range of the data's x (or y) values. */
    private float[] range(AxisBase axis, boolean x) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry entry : set.getValues()) {
                min = Math.min(min, x ? entry.getX() : entry.getY());
                max = Math.max(max, x ? entry.getX() : entry.getY());
            }
        }
        // Where no bound is set, the bare data extremes are used. MPAndroidChart's y axis adds
        // spacing of 10% above and below the data by default, so plots here sit flush against the
        // plot edges.
        min = Float.isNaN(axis.getAxisMinimum()) ? min : axis.getAxisMinimum();
        max = Float.isNaN(axis.getAxisMaximum()) ? max : axis.getAxisMaximum();
        // A flat range of one value becomes min to min + 1. The library widens such a range on
        // both sides instead.
        return new float[]{min, max > min ? max : min + 1};
    }

    /** An interval of one significant digit that gives about the axis's label count. */
    private static float interval(AxisBase axis, float[] range) {
        // Label count 6 over a range of 0 to 47: raw is 9.4, its magnitude is 1, so the step is 10
        // and labels fall at 0, 10 … 40. The library rounds its steps in its own way, so label
        // positions can differ.
        float raw = (range[1] - range[0]) / Math.max(1, axis.getLabelCount() - 1);
        float magnitude = (float) Math.pow(10, Math.floor(Math.log10(raw)));
        return (float) Math.ceil(raw / magnitude) * magnitude;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(10 * density);
        if (data == null) {
            paint.setTextSize(12 * density);
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        RectF plot = new RectF(36 * density, 12 * density, getWidth() - 12 * density, getHeight() - 20 * density);
        float[] xRange = range(xAxis, true), yRange = range(axisLeft, false);
        Matrix toPixels = new Matrix();
        toPixels.setTranslate(-xRange[0], -yRange[0]);
        toPixels.postScale(plot.width() / (xRange[1] - xRange[0]), -plot.height() / (yRange[1] - yRange[0]));
        toPixels.postTranslate(plot.left, plot.bottom);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(plot, paint);
        }
        if (axisLeft.isEnabled()) {
            float step = interval(axisLeft, yRange);
            paint.setTextAlign(Paint.Align.RIGHT);
            for (float value = (float) Math.ceil(yRange[0] / step) * step; value <= yRange[1]; value += step) {
                float[] point = {0, value};
                toPixels.mapPoints(point);
                if (axisLeft.isDrawGridLinesEnabled()) {
                    paint.setColor(axisLeft.getGridColor());
                    paint.setPathEffect(axisLeft.getGridDashPathEffect());
                    canvas.drawLine(plot.left, point[1], plot.right, point[1], paint);
                    paint.setPathEffect(null);
                }
                paint.setColor(axisLeft.getTextColor());
                canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(value, axisLeft), plot.left - 4 * density, point[1], paint);
            }
            paint.setColor(axisLeft.getAxisLineColor());
            if (axisLeft.isDrawAxisLineEnabled()) {
                canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
            }
        }
        if (xAxis.isEnabled()) {
            float step = interval(xAxis, xRange);
            boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float axisY = bottom ? plot.bottom : plot.top;
            paint.setTextAlign(Paint.Align.CENTER);
            for (float value = (float) Math.ceil(xRange[0] / step) * step; value <= xRange[1]; value += step) {
                float[] point = {value, 0};
                toPixels.mapPoints(point);
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(xAxis.getGridColor());
                    canvas.drawLine(point[0], plot.top, point[0], plot.bottom, paint);
                }
                paint.setColor(xAxis.getTextColor());
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(value, xAxis), point[0],
                        bottom ? axisY + 14 * density : axisY - 4 * density, paint);
            }
            paint.setColor(xAxis.getAxisLineColor());
            if (xAxis.isDrawAxisLineEnabled()) {
                canvas.drawLine(plot.left, axisY, plot.right, axisY, paint);
            }
        }
        for (LineDataSet set : data.getDataSets()) {
            set.draw(canvas, toPixels, plot.bottom, density);
        }
    }
}
