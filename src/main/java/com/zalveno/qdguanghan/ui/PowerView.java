/*
 * Draws an on/off switch as a track image that slides behind a mask. onSizeChanged scales the
 * three decoded drawables to the largest size with the mask's aspect ratio that fits the view.
 * Each onDraw composes the track at its current offset into an offscreen bitmap and clips it to
 * the mask. setChecked and toggle start a 200 ms linear slide, and getOffsetX, called while
 * drawing, derives the position from elapsed time and keeps invalidating until the slide ends.
 * Nothing is drawn until a size has been set, because the composite bitmap and scaled images are
 * created only in onSizeChanged.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.zalveno.bylapps.R;

public class PowerView extends View {
	private Bitmap onBitmap = null;
	private Bitmap offBitmap = null;
	private Bitmap maskBitmap = null;
	private Bitmap scaledOnBitmap = null;
	private Bitmap scaledOffBitmap = null;
	private Bitmap scaledMaskBitmap = null;
	private Paint clearPaint = null;
	private Paint overPaint = null;
	private Paint bitmapPaint = null;
	private Bitmap compositeBitmap = null;
	private Canvas compositeCanvas = null;
	/**
	 * Set in onSizeChanged as mask width minus scaled on-image width, so it is negative when the
	 * image is wider than the mask and the slide moves it left.
	 */
	private float travelDistance = 0f;
	private Interpolator interpolator = null;
	private boolean checked = false;
	/**
	 * Starts at 0, so the first draw sees a huge elapsed ratio, clamps it to 1 and shows the end
	 * position with no slide.
	 */
	private long animationStartTime = 0;
	private boolean animating = false;
	
	public PowerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	// Draws the sliding switch into an offscreen bitmap and clips it with the mask.
	private void drawSwitch(Canvas canvas) {
		// Null until the first onSizeChanged, so draws before layout are skipped.
		if(null == compositeBitmap) return;
		compositeBitmap.eraseColor(Color.TRANSPARENT);
		bitmapPaint.setFilterBitmap(false);
		
		compositeCanvas.drawBitmap(checked?scaledOnBitmap:scaledOffBitmap, getOffsetX(), 0, bitmapPaint);
		// DST_IN keeps the track pixels only where the mask has alpha, cutting the track to the
		// mask's shape.
		bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		compositeCanvas.drawBitmap(scaledMaskBitmap, 0, 0, bitmapPaint);
		// Cleared so the final draw onto the view canvas composites normally.
		bitmapPaint.setXfermode(null);
		
		// Centres the mask-sized result: a 300x100 view with a 200x100 mask draws at x 50, y 0.
		canvas.drawBitmap(compositeBitmap, (getWidth()-scaledMaskBitmap.getWidth())/2, (getHeight()-scaledMaskBitmap.getHeight())/2, bitmapPaint);
	}

	private void initPaints(Context context) {
		clearPaint = new Paint();
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		clearPaint.setAntiAlias(true);

		overPaint = new Paint();
		overPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		overPaint.setAntiAlias(true);

		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		bitmapPaint.setAntiAlias(true);

		onBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switch_on);
		offBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switch_off);
		maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switch_mask);
		
		interpolator = new LinearInterpolator();
	}
	
	private void recycleBitmap(Bitmap bitmap) {
		if(null != bitmap) {
			bitmap.recycle();
		}
	}
	
	private float getOffsetX() {
		// Elapsed time over the 200 ms slide; 100 ms after setChecked gives 0.5.
		float ratio = (System.currentTimeMillis()-animationStartTime)/200f;
		if(1f < ratio) {
			ratio = 1f;
			animating = false;
		}
		float fraction = interpolator.getInterpolation(ratio);
		// Invalidating from inside onDraw schedules the next frame, which drives the slide until
		// the ratio reaches 1.
		if(animating) invalidate();
		// Checked slides the offset from travelDistance to 0, unchecked from 0 to travelDistance;
		// with travelDistance -100 and fraction 0.5 either gives -50.
		return checked?travelDistance*(1f-fraction):travelDistance*(fraction);
	}
	
	public void setChecked(boolean checked) {
		// Setting the same state returns early, so a running slide is not restarted.
		if(this.checked == checked) return;
		this.checked = checked;
		animationStartTime = System.currentTimeMillis();
		animating = true;
		invalidate();
	}
	
	public boolean toggle() {
		setChecked(!checked);
		return checked;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawSwitch(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int realWidth = w, realHeight = h;
		// Fits the mask's aspect into the view: a 400x100 view with a 2:1 mask has w/h 4 above 2,
		// so it becomes 200x100, while a 100x100 view becomes 100x50.
		float ratio = (float)maskBitmap.getWidth()/maskBitmap.getHeight();
		if((float)w/h>ratio) {
			realWidth = (int)(h*ratio);
		} else {
			realHeight = (int)(w/ratio);
		}
		if (null != compositeBitmap) {
			compositeBitmap.recycle();
		}
		compositeBitmap = Bitmap.createBitmap(realWidth, realHeight, Bitmap.Config.ARGB_8888);
		compositeCanvas = new Canvas(compositeBitmap);
		
		// The scaled copies are rebuilt on every size change, while the decoded originals are kept
		// as the source for rescaling.
		recycleBitmap(scaledOnBitmap);
		recycleBitmap(scaledOffBitmap);
		recycleBitmap(scaledMaskBitmap);

		scaledMaskBitmap = Bitmap.createScaledBitmap(maskBitmap, realWidth, realHeight, true);

		// Both track images keep their own aspect ratio at the fitted height, so their widths may
		// differ from the mask's.
		int scaledWidth = (int) (offBitmap.getWidth() * (float) realHeight / offBitmap.getHeight());
		scaledOffBitmap = Bitmap.createScaledBitmap(offBitmap, scaledWidth, realHeight, true);
		int scaledWidthOn = (int) ((float) realHeight * onBitmap.getWidth() / onBitmap.getHeight());
		scaledOnBitmap = Bitmap.createScaledBitmap(onBitmap, scaledWidthOn, realHeight,true);
		
		travelDistance = scaledMaskBitmap.getWidth() - scaledOnBitmap.getWidth();
	}
}
