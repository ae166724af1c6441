/*
 * Centered overlay with a spinning image and a loading message, shown and hidden through the play
 * mask in response to player callbacks. Buffering-start and buffering-end info events toggle it,
 * and a progress report shows it and marks a seek as pending. Seek completion clears that mark and
 * hides it unless buffering is still in progress. onSeekRange hides it once playback advances past
 * a position not recorded as a buffer point, and a loading change resets all tracking and shows
 * it. hide and show2 are empty, so visibility changes only through showMessage.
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
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.mask.MaskAnimDirection;

import app.player.PlayMaskChild;

public class BufferLoadingView extends PlayMaskChild {

	private TextView messageText = null;
	private boolean buffering = false;
	private boolean seekPending = false;
	/**
	 * The last position seen by onSeekRange; -1 means none since the last loading change.
	 */
	private int lastPosition = -1;
	/**
	 * The last percent reported by onProgress; it is compared with positions in onSeekRange.
	 */
	private int bufferedPosition = -1;
	/**
	 * The value of lastPosition at the most recent BUFFERING_START.
	 */
	private int bufferStartPosition = -1;

	public BufferLoadingView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(lp);

		LayoutInflater.from(context).inflate(R.layout.buffer_center, this, true);
		ImageView loadingImage = (ImageView) findViewById(R.id.loading);
		Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.clockwise_rotation);
		// The spin repeats indefinitely and is started once, at construction.
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		loadingImage.startAnimation(rotateAnimation);
		messageText = (TextView) findViewById(R.id.text);
	}

	@Override
	public boolean onInteractionKey(KeyEvent event) {
		return false;
	}

	@Override
	public void hide() {
	}

	@Override
	public void onSeekRange(int currentPos, int seekTime, int seekPercent) {
		super.onSeekRange(currentPos, seekTime, seekPercent);

		// playback has moved on from a position that was not a buffering or seek point: hide the indicator
		if (seekPending == false) {
			// For example, with lastPosition 1000, currentPos 1500, no pending seek, a buffer
			// start of 400 and bufferedPosition 30, the indicator hides. A lastPosition of -1, as
			// after a reset, never hides it.
			if (lastPosition > 0 && lastPosition < currentPos) {
				if (lastPosition != bufferStartPosition) {
					if (lastPosition != bufferedPosition) {
						showBuffering(false);
					}
				}
			}
		}
		// Updated on every call, even while a seek is pending, so the next comparison uses this
		// position.
		lastPosition = currentPos;
	}

	@Override
	public boolean onMenuKey(KeyEvent event) {
		return false;
	}

	@Override
	public void onLoadingChanged(MediaPlayer mp, boolean loading) {
		super.onLoadingChanged(mp, loading);
		// The indicator is shown and all tracking is reset for either value of loading.
		lastPosition = -1;
		bufferedPosition = -1;
		bufferStartPosition = -1;
		seekPending = false;
		buffering = false;
		showBuffering(true);
	}

	@Override
	public void show2() {
	}

	@Override
	public boolean isControllerShowing() {
		return false;
	}

	@Override
	public void onPause2(MediaPlayer mp) {
		super.onPause2(mp);
		showBuffering(false);
	}

	@Override
	public MaskAnimDirection getMaskAnimDirection() {
		return MaskAnimDirection.CENTER;
	}

	@Override
	public int getMaskGravity() {
		return Gravity.CENTER;
	}

	public void showBuffering(boolean show) {
		showMessage(show, R.string.player_mask_buffer_loading);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		super.onInfo(mp, what, extra);
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			bufferStartPosition = lastPosition;
			showBuffering(true);
			buffering = true;
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			showBuffering(false);
			buffering = false;
		}
		// Returns false whatever the event.
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		super.onSeekComplete(mp);
		seekPending = false;
		if (buffering == false) {
			showBuffering(false);
		}
	}

	public void showMessage(boolean show, int messageId) {
		// Showing sets the text before asking the mask; hiding ignores messageId.
		if (show) {
			setText(messageId);
			getPlayMask().show(getId());
		} else {
			getPlayMask().hide(getId());
		}
	}

	@Override
	public void onProgress(MediaPlayer mediaPlayer, int percent) {
		super.onProgress(mediaPlayer, percent);
		bufferedPosition = percent;
		// Marking a seek as pending stops onSeekRange from hiding the indicator until
		// onSeekComplete clears the mark.
		seekPending = true;
		showBuffering(true);
	}

	public void setText(int messageId) {
		messageText.setText(messageId);
	}

	public void setText(String text) {
		messageText.setText(text);
	}
}
