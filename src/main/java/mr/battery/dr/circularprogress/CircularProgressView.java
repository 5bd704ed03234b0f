package mr.battery.dr.circularprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * An indeterminate loading spinner: an arc that turns round the centre. Each draw asks for the
 * next frame, so it turns only while it is attached and shown, and stops when it is gone.
 */
public class CircularProgressView extends View
{
	private static final int ARC = 270;
	private static final long TURN_MS = 1000;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public CircularProgressView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.parseColor("#E35E00"));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setColor(final int color) {
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		final float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		final float stroke = size / 10f;
		paint.setStrokeWidth(stroke);
		final float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f + stroke / 2f;
		final float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f + stroke / 2f;
		bounds.set(left, top, left + size - stroke, top + size - stroke);
		final float angle = SystemClock.uptimeMillis() % TURN_MS * 360f / TURN_MS;
		canvas.drawArc(bounds, angle, ARC, false, paint);
		postInvalidateOnAnimation();
	}
}
