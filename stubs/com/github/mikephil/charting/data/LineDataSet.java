package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * STAND-IN for MPAndroidChart's LineDataSet (3.0.x, not served here): the points of one line and
 * how it is drawn. It draws itself plainly: the fill under the line, the line through its points
 * in their order, and a circle on each point. Values are kept but not written on the chart.
 */
public class LineDataSet {

    private final List<Entry> values;
    private final String label;
    private int color = Color.rgb(140, 234, 255), circleColor = color, fillColor = color;
    private float lineWidth = 1f, circleRadius = 4f, circleHoleRadius = 2f;
    private boolean drawCircles = true, drawCircleHole = true, drawValues = true, drawFilled;
    private Drawable fillDrawable;
    private DashPathEffect dashPathEffect;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
        this.label = label;
    }

    public List<Entry> getValues() {
        return values;
    }

    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }

    /** In dp. */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    /** In dp. */
    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    /** In dp; a hole as wide as the circle is not drawn. */
    public void setCircleHoleRadius(float holeRadius) {
        circleHoleRadius = holeRadius;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    /**
     * Draws the set on the canvas: toPixels maps values to pixels, bottom is the pixel row the
     * fill reaches down to, density turns dp into pixels.
     */
    public void draw(Canvas canvas, Matrix toPixels, float bottom, float density) {
        if (values.isEmpty()) {
            return;
        }
        float[] points = new float[values.size() * 2];
        for (int i = 0; i < values.size(); i++) {
            points[2 * i] = values.get(i).getX();
            points[2 * i + 1] = values.get(i).getY();
        }
        toPixels.mapPoints(points);
        Path line = new Path();
        line.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            line.lineTo(points[i], points[i + 1]);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (drawFilled && values.size() > 1) {
            Path fill = new Path(line);
            fill.lineTo(points[points.length - 2], bottom);
            fill.lineTo(points[0], bottom);
            fill.close();
            if (fillDrawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                fillDrawable.setBounds(0, 0, canvas.getWidth(), (int) bottom);
                fillDrawable.draw(canvas);
                canvas.restore();
            } else {
                paint.setColor(fillColor);
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(lineWidth * density);
        paint.setPathEffect(dashPathEffect);
        canvas.drawPath(line, paint);
        if (drawCircles) {
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < points.length; i += 2) {
                paint.setColor(circleColor);
                canvas.drawCircle(points[i], points[i + 1], circleRadius * density, paint);
                if (drawCircleHole && circleHoleRadius < circleRadius) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(points[i], points[i + 1], circleHoleRadius * density, paint);
                }
            }
        }
    }
}
