/*
 * Draws a ring of tick marks in a unit square centred in the view, colouring each tick with either
 * a progress colour or a dim colour. Range, angles, tick counts and flags come from XML attributes
 * in readAttributes; computeAngles then derives sectionValue and tickAngle, which drawTicks uses.
 * setTargetValue stores a value, clamped to the range when the gauge is animated or inverted, and
 * invalidates, so onDraw repaints the ticks straight onto the view's canvas. targetValue and
 * currentValue are carried across state save and restore in a Bundle.
 */
package mr.battery.dr.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import mr.battery.dr.R;

public class GaugeView extends View
{
	/**
	 * Both colours are static, so setting either one changes it for every GaugeView, including
	 * ones already on screen at their next redraw.
	 */
	public static int scaleProgressColor = Color.parseColor("#E35E00");
	public static int scaleDimColor = Color.parseColor("#3C3C3C");
	private boolean inverted;
	private boolean animated;
	private float minValue;
	private float maxValue;
	private int sectionCount;
	private int subdivisionCount;
	private float startAngle;
	private float endAngle;
	private float currentValue;
	private float targetValue;
	private Bitmap bitmap;
	private float startRotation;
	private float sectionValue;
	private float tickAngle;
	long timestamp = 0L;

	public GaugeView(final Context context) {
		this(context, null, 0);
	}

	public GaugeView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressWarnings("deprecation")
	public GaugeView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
		initView();
	}


	/**
	 * Returns the value represented by the tick at index.
	 *
	 * @param index the tick index
	 * @return the tick value
	 */
	private float valueAt(final int index) {
		// Worked case with the defaults (range 0 to 100, 10 sections of 10 subdivisions):
		// sectionValue is 10, each step is 1, so index 35 gives 35. sectionValue comes from
		// computeAngles.
		return minValue + index * (sectionValue / subdivisionCount);
	}

	/**
	 * AT_MOST is treated like EXACTLY and takes the whole size offered; UNSPECIFIED falls back to
	 * 300 pixels.
	 */
	private int resolveDimension(int spec, int size) {
		switch (spec) {
			case MeasureSpec.AT_MOST:
			case MeasureSpec.EXACTLY:
				return size;
			case MeasureSpec.UNSPECIFIED:
			default:
				return getDefaultDimension();
		}
	}

	/**
	 * The stroke width is in unit-square coordinates because the canvas is scaled by the gauge's
	 * side length; on a 300 px gauge, 0.007 is about 2.1 px. A new Paint is built for each tick on
	 * each draw.
	 */
	private Paint createPaint(boolean inProgress){
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

		if(inProgress)
			paint.setColor(scaleProgressColor);
		else
			paint.setColor(scaleDimColor);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0.007f);

		return paint;
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initView() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Below API 11 there is no setLayerType, so the view keeps its default layer there.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
		}

		// Angles are computed only when animated, and drawTicks likewise runs only when animated,
		// so ticks are never drawn with uncomputed angles.
		if (animated) {
			computeAngles();
		}
	}

	private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
		// attrs may be null (the one-argument constructor passes null); every value then takes the
		// default given below. The TypedArray must be recycled once read.
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GaugeView, defStyle, 0);
		inverted = array.getBoolean(R.styleable.GaugeView_inverted, false);
		animated = array.getBoolean(R.styleable.GaugeView_animated, true);
		minValue = array.getFloat(R.styleable.GaugeView_minValue, 0);
		maxValue = array.getFloat(R.styleable.GaugeView_maxValue, 100);
		startAngle = array.getFloat(R.styleable.GaugeView_startAngle, 0);
		// The endAngle default depends on the startAngle read just before it: a start of 30 gives
		// an end of 330.
		endAngle = array.getFloat(R.styleable.GaugeView_endAngle, 360 - startAngle);
		sectionCount = array.getInteger(R.styleable.GaugeView_sectionCount, 10);
		subdivisionCount = array.getInteger(R.styleable.GaugeView_subdivisionCount, 10);

		array.recycle();
	}

	private void drawTicks(final Canvas canvas) {
		// Each tick is a short line down from the top centre of the unit square; the canvas is
		// then rotated by tickAngle around the centre (0.5, 0.5), and the rotations add up. With
		// start 0 and end 360, 100 ticks step 3.6 degrees each around a full circle.
		final int tickCount = sectionCount * subdivisionCount;
		for (int i = 0; i < tickCount; i++) {
			final float tickValue = valueAt(i);
			// The tick index i is compared with targetValue. With the defaults, index and tick
			// value coincide, so a target of 42.5 lights ticks 0 to 42 in the progress colour and
			// dims the rest.
			final Paint paint = createPaint(i <= targetValue );
			final float tickOffset = 0.01f;
			final float tickLength = 0.06f;
			// The float remainder is tested against both 0 and sectionValue with a 0.001
			// tolerance, because rounding can leave a section boundary just below sectionValue
			// instead of at 0.
			final float offsetFromValue = tickValue % sectionValue;

			if (Math.abs(offsetFromValue - 0) < 0.001 || Math.abs(offsetFromValue - sectionValue) < 0.001) {
				canvas.drawLine(0.5f, tickOffset, 0.5f, tickOffset + tickLength, paint);
			} else {
				canvas.drawLine(0.5f, tickOffset, 0.5f, tickOffset + tickLength, paint);
			}



			canvas.rotate(tickAngle, 0.5f, 0.5f);
		}
	}

	private void computeAngles() {
		// For example, a startAngle of 30 gives (30 + 180) % 360 = 210.
		startRotation = (startAngle + 180) % 360;
		sectionValue = (maxValue - minValue) / sectionCount;
		// The tick count is an int product; if it is 0, the float division gives infinity or NaN,
		// and drawTicks draws nothing because its loop has no iterations.
		tickAngle = (endAngle - startAngle) / (sectionCount * subdivisionCount);
	}

	private void rebuildBitmap() 
	{
		try
		{
		if (bitmap != null) {
			bitmap.recycle();
		}
		// Bitmap.createBitmap throws when the width or height is 0; the surrounding catch absorbs
		// that, like any other exception raised here.
		bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		
		// Worked case: a 400 x 300 view gives canvasSize 300 and, after scaling, a left shift of
		// (400 - 300) / 2 / 300 ≈ 0.167 units with no top shift, which centres the unit square
		// horizontally.
		final float canvasSize = Math.min(getWidth(), getHeight());
		canvas.scale(canvasSize, canvasSize);
		final float left = (canvasSize == getHeight()) ? (getWidth() - canvasSize) / 2f / canvasSize : 0f;
		final float top = (canvasSize == getWidth()) ? (getHeight() - canvasSize) / 2f / canvasSize : 0f;
		canvas.translate(left, top);

		if (animated) {
			drawTicks(canvas);
		}
		}catch(Exception e)
		{
			// ignored
		}
	}

	/**
	 * Size used in pixels when the parent leaves a dimension unspecified.
	 */
	private int getDefaultDimension() {
		return 300;
	}

	@Override
	protected void onDraw(final Canvas canvas) 
	{
		// Same centring as in rebuildBitmap, so ticks land in the same place in both. As there,
		// ticks are drawn only when animated, the only case in which their angles are computed.
		final float canvasSize = Math.min(getWidth(), getHeight());
		canvas.scale(canvasSize, canvasSize);
		final float left = (canvasSize == getHeight()) ? (getWidth() - canvasSize) / 2f / canvasSize : 0f;
		final float top = (canvasSize == getWidth()) ? (getHeight() - canvasSize) / 2f / canvasSize : 0f;
		canvas.translate(left, top);
		if (animated) {
			drawTicks(canvas);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int chosenWidth = resolveDimension(widthMode, widthSize);
		int chosenHeight = resolveDimension(heightMode, heightSize);
		// Width and height are resolved separately, so the view may be non-square; the drawing
		// code centres the largest square inside it.
		setMeasuredDimension(chosenWidth, chosenHeight);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
	 */
	@Override
	protected void onRestoreInstanceState(final Parcelable state) {
		// The cast and the "superState" key match the Bundle built in onSaveInstanceState; a state
		// object of another type would throw ClassCastException.
		final Bundle bundle = (Bundle) state;
		final Parcelable superState = bundle.getParcelable("superState");
		super.onRestoreInstanceState(superState);

		currentValue = bundle.getFloat("currentValue");
		targetValue = bundle.getFloat("targetValue");
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onSaveInstanceState()
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		final Bundle state = new Bundle();
		state.putParcelable("superState", superState);
		state.putFloat("currentValue", currentValue);
		state.putFloat("targetValue", targetValue);

		return state;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		// Only the bitmap is rebuilt on resize; the angles stay as computed at construction, since
		// they do not depend on the view's size.
		rebuildBitmap();
	}
	
	public void setScaleProgressColor(final int color) 
	{
		scaleProgressColor = color;
	}
	
	public void setScaleProgressDimColor(final int color) 
	{
		scaleDimColor = color;
	}

	/**
	 * Clamping applies only when the gauge is inverted or animated; otherwise any value is stored.
	 * Example for range 0 to 100: 120 is stored as 100, and a second call with 120 clamps to 100
	 * again, finds it unchanged and skips invalidate.
	 */
	public void setTargetValue(float targetValue) {
		if (inverted || animated) {
			if (targetValue < minValue) {
				targetValue = minValue;
				if (this.targetValue != targetValue) {
					this.targetValue = targetValue;
					invalidate();
				}
				return;
			} else if (targetValue > maxValue) {
				targetValue = maxValue;
				if (this.targetValue != targetValue) {
					this.targetValue = targetValue;
					invalidate();
				}
				return;
			}
		}
		if (this.targetValue != targetValue) {
			this.targetValue = targetValue;
			invalidate();
		}
	}
}
