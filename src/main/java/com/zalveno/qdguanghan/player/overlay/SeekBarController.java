/*
 * Shows a playback position bar in the player overlay and turns directional and media keys into
 * seeks. Each key press moves the bar at once by a fixed step, but the seek itself goes to the
 * play controller through a delayed handler message, so presses less than a second apart end in
 * one seek. The `seeking` flag is set on a key press and cleared when the message runs; in between
 * it stops onSeekRange from overwriting the bar with the player's position. Every bar update also
 * refreshes the two time labels.
 */
package com.zalveno.qdguanghan.player.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.player.PlayMaskV2;
import com.zalveno.tvui.widget.mask.MaskAnimDirection;

import java.util.Formatter;
import java.util.Locale;

public class SeekBarController extends WebFooterView {
	private SeekBar seekBar = null;
	private TextView currentTimeView = null;
	private TextView durationView = null;
	private boolean seeking = false;
	private int duration = 0;
	private int progress = 0;

	public SeekBarController(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		seekBar = (SeekBar) findViewById(R.id.progress_seekbar);
		currentTimeView = (TextView) findViewById(R.id.current_time);
		durationView = (TextView) findViewById(R.id.duration_time);
		setFocusable(true);
	}

	private void updateProgress(int progress, int duration) {
		// Clamps into [0, duration]: with duration 60000, -30000 becomes 0 and 90000 becomes
		// 60000. The stored `progress` field is what the delayed seek message carries.
		progress = Math.min(duration, Math.max(0, progress));
		this.duration = duration;
		this.progress = progress;
		seekBar.setMax(duration);
		seekBar.setProgress(progress);
		updateTimeText(progress, duration);
	}

	private void updateTimeText(int currentPosition, int duration) {
		// Checks the field, not the argument; updateProgress sets the field first, so a zero or
		// negative duration leaves both labels unchanged.
		if (this.duration <= 0)
			return;
		currentTimeView.setText(formatTime(currentPosition));
		durationView.setText(formatTime(duration));
	}

	// Message 1 carries the target position; the seek is sent once key presses settle
	private Handler handler = new Handler() {
		// With no play controller attached the message is dropped and `seeking` stays true, so
		// onSeekRange keeps skipping bar updates until a later message gets through.
		public void handleMessage(Message msg) {
			if (getPlayController() == null)
				return;
			int what = msg.what;
			switch (what) {
			case 1: {
				// The object is the Integer boxed in onKeyDown; the cast unboxes it.
				int position = (int) msg.obj;
				getPlayController().seekTo(position);
				seeking = false;
			}
				break;
			}
		}
	};

	private String formatTime(int timeMs) {
		// Example: 3725000 ms gives t 3725, seconds 5, minutes 2, hours 1, printed "1:02:05";
		// 125000 ms has no hours and prints "02:05". The int casts truncate the float divisions.
		int t = (int) (timeMs / 1000F);
		int seconds = (int) (t % 60F);
		int minutes = (int) ((t / 60F) % 60F);
		int hours = (int) (t / 3600F);
		StringBuilder formatBuilder = new StringBuilder();
		Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
		formatBuilder.setLength(0);
		return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes,
				seconds).toString() : formatter.format("%02d:%02d", minutes,
				seconds).toString();
	}

	@Override
	public MaskAnimDirection getMaskAnimDirection() {
		return MaskAnimDirection.UP;
	}

	@Override
	public int getMaskGravity() {
		return Gravity.BOTTOM;
	}

	@Override
	public int getViewStubResId() {
		return R.layout.viewstub_controller_seekbar;
	}

	@Override
	public boolean isControllerShowing() {
		return true;
	}

	@Override
	public void hide() {
		clearFocus();
	}

	/**
	 * Shows minSeekable, floored at zero, as the position. It is skipped while a key-driven seek
	 * is pending, so the user's target stays on the bar, and also when duration is not positive.
	 */
	@Override
	public void onSeekRange(int minSeekable, int duration, int maxSeekable) {
		int progress = Math.max(0, minSeekable);
		if (duration > 0 && !seeking)
			updateProgress(progress, duration);
	}

	@Override
	public boolean onInteractionKey(KeyEvent event) {
		// Returns true for back and the seek keys, false for any other key.
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_MEDIA_NEXT:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			return true;
		}
		return false;
	}

	@Override
	public boolean onMenuKey(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// Left and right go straight to true; next, rewind, previous and fast-forward also reach
		// true; every other key returns false.
		if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				break;
			default:
				return false;
			}
		}
		return true;
	}

	@Override
	public void show2() {
		super.show2();
		requestFocus();
		// Restarts the hide timer for this view and the prompt header, then shows the header
		// alongside.
		setHideMeTimer(getId(), PlayMaskV2.getPromptHeaderId());
		getPlayMask().showChild(PlayMaskV2.getPromptHeaderId());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// MEDIA_NEXT matches neither case and keeps direction 1, so it steps forward like
		// DPAD_RIGHT.
		int direction = 1;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			direction = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			direction = 1;
			break;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			cancelHideTimer();
			getPlayMask().hideChildren(getId(), PlayMaskV2.getPromptHeaderId());
			return true;

		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_MEDIA_NEXT:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			// With no known duration the key is consumed but nothing moves.
			if (this.duration == 0)
				return true;
			setHideMeTimer(getId(), PlayMaskV2.getPromptHeaderId());
			seeking = true;
			// Drops any pending seek so only the latest target is sent. Example: at 60000 ms,
			// three right presses within a second move the bar to 150000, and one seek to 150000
			// is sent a second after the last press.
			handler.removeMessages(1);
			// each press moves the bar by 30 seconds
			updateProgress(seekBar.getProgress() + (direction * 30000),
					seekBar.getMax());
			// Sends the clamped field set by updateProgress, not the raw sum.
			handler.sendMessageDelayed(
					handler.obtainMessage(1, Integer.valueOf(progress)), 1000);
			return true;
		}
		return false;
	}

}
