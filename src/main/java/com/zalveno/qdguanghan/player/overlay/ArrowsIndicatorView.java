/*
 * Centered player overlay showing a blinking up or down arrow. After the player is prepared, it
 * asks the play mask to show it five seconds later, unless the last loading change passed true.
 * show2 starts the blink and arms a 90-second hide timer, while hide only cancels that timer.
 * showUpArrow and showDownArrow swap the arrow image and return the view for chaining.
 */
package com.zalveno.qdguanghan.player.overlay;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.mask.MaskAnimDirection;

import app.player.PlayMaskChild;

public class ArrowsIndicatorView extends PlayMaskChild {
	private Animation blinkAnimation;
	private ImageView upArrow;
	/**
	 * Mirrors the last onLoadingChanged value and is cleared after each onPrepared2, so a flag
	 * affects at most one prepare.
	 */
	private boolean keepVisible = false;

	public ArrowsIndicatorView(Context context) {
		super(context);
		assignId();
	}

	/**
	 * Must run in the constructor, because upArrow and blinkAnimation are used by show2, the arrow
	 * setters and updateIndicator.
	 */
	private void assignId() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(lp);
		LayoutInflater.from(getContext()).inflate(R.layout.view_arrows_indicator, this);
		upArrow = (ImageView) findViewById(R.id.upArrow);
		blinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
	}

	@Override
	public void onPrepared2(MediaPlayer mp) {
		super.onPrepared2(mp);
		// show the arrows a few seconds after playback starts, unless the last loading change was flagged
		if (!keepVisible) {
			postDelayed(new Runnable() {

				@Override
				public void run() {
					// The mask is looked up when the runnable fires, 5000 ms after preparation,
					// and is asked to show this view by its id.
					getPlayMask().show(getId());
				}
			}, 5000);
		}
		keepVisible = false;
	}

	@Override
	public void hide() {
		// Only the pending hide timer is cancelled; the blink animation keeps running.
		cancelHideTimer();
	}

	@Override
	public boolean onInteractionKey(KeyEvent event) {
		return false;
	}

	@Override
	public boolean onMenuKey(KeyEvent event) {
		return false;
	}

	@Override
	public void onLoadingChanged(MediaPlayer mp, boolean loading) {
		super.onLoadingChanged(mp, loading);
		this.keepVisible = loading;
	}

	@Override
	public void show2() {
		upArrow.startAnimation(blinkAnimation);
		// The timer is 90 × 1000 = 90000 ms.
		setHideMeTimer(90 * 1000);
	}

	@Override
	public boolean isControllerShowing() {
		return false;
	}

	@Override
	public MaskAnimDirection getMaskAnimDirection() {
		return MaskAnimDirection.CENTER;
	}

	@Override
	public int getMaskGravity() {
		return Gravity.CENTER;
	}

	public ArrowsIndicatorView showDownArrow() {
		upArrow.setImageResource(R.drawable.newui_down_arrow);
		return this;
	}

	public ArrowsIndicatorView showUpArrow() {
		upArrow.setImageResource(R.drawable.newui_up_arrow);
		return this;
	}

	/**
	 * Blinks the arrow while this view is visible and stops it otherwise.
	 */
	public void updateIndicator() {
		if (getVisibility() == VISIBLE) {
			upArrow.startAnimation(blinkAnimation);
		} else {
			upArrow.clearAnimation();
		}
	}

}
