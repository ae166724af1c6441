/*
 * Draws a circular progress indicator: a full background ring, an optional centred number with a
 * unit label, and a progress arc or filled wedge whose sweep is progress over max. Colours, text
 * size, stroke width, max, text visibility and style are read from styled attributes at
 * construction and can be changed by setters. Only setProgress triggers a redraw; the other
 * setters take effect on the next draw. max and progress are accessed through synchronized
 * methods, and setProgress uses postInvalidate, so progress may be set from any thread.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import app.config.ResourceIds;

public class RoundProgressBar extends View {
	private Paint paint = new Paint();

	private int circleColor;
	private int circleProgressColor;
	private int textColor;
	private float textSize;
	private float roundProgressWidth;

	private int max;
	private int progress;
	private boolean showText;
	private int progressStyle;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Attributes are read by index from the ResourceIds.menuIcons array, each with a fallback
		// default used when unset.
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, ResourceIds.menuIcons);

		circleColor = mTypedArray.getColor(1, 0xFFFF0000);
		circleProgressColor = mTypedArray.getColor(2, 0xFF00FF00);
		textColor = mTypedArray.getColor(5, 0xFF00FF00);
		textSize = mTypedArray.getDimension(7, 15);
		roundProgressWidth = mTypedArray.getDimension(3, 5);

		max = mTypedArray.getInteger(0, 100);

		showText = mTypedArray.getBoolean(6, true);
		progressStyle = mTypedArray.getInt(4, 0);
		mTypedArray.recycle();
	}

	public int getCricleColor() {
		return circleColor;
	}

	public int getCricleProgressColor() {
		return circleProgressColor;
	}

	public synchronized int getMax() {
		return max;
	}

	public synchronized int getProgress() {
		return progress;
	}

	public float getRoundProgressWidth() {
		return roundProgressWidth;
	}

	public int getTextColor() {
		return textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Only the width is used, so the circle assumes a square view. The radius is inset by half
		// the stroke: a 100-pixel width with a 10-pixel stroke gives centre 50 and radius 45, so
		// the stroke reaches the edge.
		int centre = getWidth() / 2;
		int radius = (int) (centre - roundProgressWidth / 2f);

		paint.setColor(circleColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundProgressWidth);
		paint.setAntiAlias(true);
		canvas.drawCircle(centre, centre, radius, paint);
		Log.e("log", "" + centre);

		paint.setAntiAlias(true);
		paint.setStrokeWidth(0f);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		float textWidth = paint.measureText(String.valueOf(progress));

		// Style 0 draws the number centred with its baseline at the centre, then the unit label 5
		// pixels smaller just below it.
		if (showText && progress >= 0) {
			if (progressStyle == 0) {
				canvas.drawText(String.valueOf(progress), centre - textWidth / 2f, centre, paint);
				paint.setTextSize(textSize - 5f);
				String seconds = "秒";
				float secondsWidth = paint.measureText(seconds);
				canvas.drawText(seconds, centre - secondsWidth / 2f, centre + (textSize - 3f), paint);
			}
		}
		paint.setStrokeWidth(roundProgressWidth);
		paint.setColor(circleProgressColor);
		RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);
		// A max of 0 skips the arc, avoiding a division by zero in the sweep.
		if (max == 0) {
			return;
		}

		switch (progressStyle) {
			case 0:
				paint.setStyle(Paint.Style.STROKE);
				// Integer arithmetic from the top (270 degrees): progress 25 of max 100 sweeps 90
				// degrees, and 1 of 7 truncates to 51.
				canvas.drawArc(oval, 270f, 360 * progress / max, false, paint);
				break;
			case 1:
				// Style 1 fills a wedge from the 3 o'clock position and draws nothing at zero
				// progress.
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				if (progress != 0)
					canvas.drawArc(oval, 0f, 360 * progress / max, true, paint);
				break;
		}

	}

	public void setCricleColor(int cricleColor) {
		this.circleColor = cricleColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.circleProgressColor = cricleProgressColor;
	}

	/**
	 * Does not clamp the current progress to the new max or redraw.
	 */
	public synchronized void setMax(int max) {
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		// Values above max are clamped: with max 100, setting 150 stores 100.
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress;
			postInvalidate();
		}

	}

	public void setRoundProgressWidth(float roundProgressWidth) {
		this.roundProgressWidth = roundProgressWidth;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

}
