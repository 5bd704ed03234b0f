package mr.battery.dr.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A wheel that draws a rim circle and, over it, an arc of progress degrees (0 to 360) clockwise
 * from the top. While spinning it draws a short arc that turns round the rim instead.
 * The progress methods may be called from background threads: they redraw with postInvalidate.
 */
public class ProgressWheel extends View
{
	private static final int SPIN_ARC = 60;
	private static final int SPIN_STEP = 6;
	private static final long SPIN_DELAY_MS = 16;

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF circleBounds = new RectF();
	private final int barWidth;
	private int wheelPaddingLeft = 5;
	private int wheelPaddingTop = 5;
	private int wheelPaddingRight = 5;
	private int wheelPaddingBottom = 5;
	// Written from the callers' worker threads and read when drawing on the UI thread.
	private volatile int progress;
	private volatile boolean spinning;
	private boolean spinningRight = true;
	private int spinAngle;

	public ProgressWheel(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		barWidth = Math.round(6 * context.getResources().getDisplayMetrics().density);
		barPaint.setColor(Color.parseColor("#E35E00"));
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);
		rimPaint.setColor(Color.parseColor("#3C3C3C"));
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(barWidth);
	}

	/**
	 * Sets up the circle from the view's size and the paddings.
	 */
	public void setupWheel() {
		// The largest square that fits inside the view's own padding and the wheel paddings,
		// centred, less one stroke width (half on each side) so the bar is not cut at the edges.
		final int left = getPaddingLeft() + wheelPaddingLeft;
		final int top = getPaddingTop() + wheelPaddingTop;
		final int width = getWidth() - left - getPaddingRight() - wheelPaddingRight;
		final int height = getHeight() - top - getPaddingBottom() - wheelPaddingBottom;
		final float size = Math.max(0, Math.min(width, height) - barWidth);
		final float x = left + (width - size) / 2f;
		final float y = top + (height - size) / 2f;
		circleBounds.set(x, y, x + size, y + size);
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setupWheel();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawArc(circleBounds, 0, 360, false, rimPaint);
		if (spinning) {
			canvas.drawArc(circleBounds, spinAngle - 90, SPIN_ARC, false, barPaint);
			spinAngle = (spinAngle + (spinningRight ? SPIN_STEP : -SPIN_STEP) + 360) % 360;
			postInvalidateDelayed(SPIN_DELAY_MS);
		} else {
			// Progress is kept as given, past 360 or below 0; the arc shows it within 0 to 360.
			canvas.drawArc(circleBounds, -90, Math.max(0, Math.min(progress, 360)), false, barPaint);
		}
	}

	public void setProgress(final int degrees) {
		progress = degrees;
		postInvalidate();
	}

	/**
	 * Adds one degree. The first increment ends a spin.
	 */
	public void incrementProgress() {
		spinning = false;
		progress++;
		postInvalidate();
	}

	public void decrementProgress() {
		progress--;
		postInvalidate();
	}

	public void resetProgress() {
		progress = 0;
		postInvalidate();
	}

	public void startSpinning() {
		spinning = true;
		postInvalidate();
	}

	/**
	 * Stops the spin; the progress stays as it was.
	 */
	public void stopSpinning() {
		spinning = false;
		postInvalidate();
	}

	/**
	 * @param right true to spin clockwise, false to spin anticlockwise
	 */
	public void setSpinningRight(final boolean right) {
		spinningRight = right;
	}

	public void setBarColor(final int color) {
		barPaint.setColor(color);
		postInvalidate();
	}

	public void setRimColor(final int color) {
		rimPaint.setColor(color);
		postInvalidate();
	}

	public void setWheelPadding(final int left, final int top, final int right, final int bottom) {
		wheelPaddingLeft = left;
		wheelPaddingTop = top;
		wheelPaddingRight = right;
		wheelPaddingBottom = bottom;
		setupWheel();
	}
}
