/*
 * Volume overlay that maps a 20-step bar onto the system music stream and keeps a mute flag and
 * the pre-mute level in shared preferences. Volume keys step the bar, with stepping rate-limited
 * while a key is held. Mute keys toggle mute, saving the level when muting and restoring it when
 * unmuting. Back hides the overlay with the prompt header. Volume and mute keys restart the hide
 * timer. `volume` holds the bar step, and every change writes it to the stream.
 */
package com.zalveno.qdguanghan.player.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.player.PlayMaskV2;
import com.zalveno.tvui.widget.mask.MaskAnimDirection;

public class VolumeController extends WebFooterView {
	private SeekBar volumeSeekBar = null;
	private int volume = 0;
	private AudioManager audioManager = null;
	private float maxVolume;
	private boolean keyHeld = false;
	private long lastKeyTime = 0;

	public VolumeController(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		volumeSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);
		volumeSeekBar.setMax(20);
		volumeSeekBar.setKeyProgressIncrement(1);
		setFocusable(true);

		// Makes the hardware volume keys act on the music stream while this activity is in front.
		Activity activity = (Activity) context;
		if (activity != null)
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		// the bar works in 20 steps, scaled to the stream's own range
		maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Converts stream units to bar steps: stream max 15 and current 9 give 9 / 15 * 20 = 12.
		volume = (int) ((volume / maxVolume) * 20);

		boolean isMuted = getContext().getSharedPreferences("volume_pref", 0)
				.getBoolean("volume_pref_mute", false);
		// Applies the stored mute flag at startup without touching the saved level. Muted sets the
		// step and the stream to 0; unmuted writes the computed step back to the stream.
		setMuted(isMuted, false);
	}

	private void setVolume(int volume) {
		volumeSeekBar.setProgress(volume);
		// Converts a step back to stream units, truncated: step 12 with max 15 gives 9, and step 1
		// gives 0.75, written as 0.
		float v = ((float) volume / 20F) * maxVolume;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) v, 0);
	}

	private void applyMute(boolean mute, boolean saveVolume) {
		setMuted(mute, saveVolume);
	}

	private void setMuted(boolean mute, boolean saveVolume) {
		SharedPreferences settings = getContext().getSharedPreferences(
				"volume_pref", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("volume_pref_mute", mute);
		if (mute) {
			if (saveVolume) {
				// The level is saved only when saveVolume is true, as from toggleMute. Likewise,
				// the restore below reads it only then, defaulting to the current step.
				editor.putInt("volume_pref_value", volume);
			}
			volume = 0;
			updateSeekBarStyle(false);
		} else {
			if (saveVolume) {
				volume = settings.getInt("volume_pref_value", volume);
			}
			updateSeekBarStyle(true);
		}
		setVolume(volume);
		// commit writes the preferences synchronously before returning.
		editor.commit();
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
		return R.layout.viewstub_controller_volume;
	}

	@Override
	public boolean isControllerShowing() {
		return true;
	}

	@Override
	public void hide() {
		clearFocus();
	}

	@Override
	public void reset() {

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Clears keyHeld so the next press steps at once; other keys go to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			keyHeld = false;
			break;
		default:
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			// Consumes back: cancels the hide timer and hides this overlay and the prompt header.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				cancelHideTimer();
				getPlayMask().hideChildren(getId(), PlayMaskV2.getPromptHeaderId());
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
					|| keyCode == KeyEvent.KEYCODE_MUTE) {
				toggleMute();
				setHideMeTimer(this.getId(), PlayMaskV2.getPromptHeaderId());
				return true;
			}
			boolean doVolume = true;
			int dir = 0;
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				dir = 1;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				dir = -1;
			}
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				setHideMeTimer(this.getId(), PlayMaskV2.getPromptHeaderId());
				SharedPreferences settings = getContext()
						.getSharedPreferences("volume_pref", 0);
				boolean isMuted = settings.getBoolean("volume_pref_mute",
						false);
				// A volume key clears mute without restoring the saved level, so stepping
				// continues from 0.
				if (isMuted)
					applyMute(false, false);
				// keyHeld stays true from the first key down until onKeyUp. While it is true,
				// downs within 200 ms of the last step are ignored. With auto-repeat every 50 ms,
				// that gives one step per 250 ms.
				if (doVolume) {
					// while the key is held, step at most once every 200 ms
					if (keyHeld
							&& 200 >= System.currentTimeMillis()
									- lastKeyTime) {
						doVolume = false;
					} else {
						lastKeyTime = System.currentTimeMillis();
						doVolume = true;
					}
					if (doVolume) {
						int v = volume;
						if (0 <= v && 20 >= v) {
							// Clamped to 0..20; at 20 an up press leaves v unchanged and skips the
							// stream write.
							v = Math.max(0, Math.min(20, v + dir * 1));
							if (volume != v) {
								volume = v;
								setVolume(v);
							}
						}
					}
				}
				// Set after every volume key down, including the first, so only repeats are
				// throttled.
				keyHeld = true;
				return true;
			}

		}
		// Other key-down events and all key-up events use the default dispatch.
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void show2() {
		super.show2();
		requestFocus();
		setHideMeTimer(this.getId(), PlayMaskV2.getPromptHeaderId());
		getPlayMask().showChild(PlayMaskV2.getPromptHeaderId());
	}

	@Override
	public boolean onMenuKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
		// Claims only volume and mute keys from the menu.
		return keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_MUTE
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE;
	}

	@Override
	public boolean onInteractionKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
		return keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MUTE
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
	}

	public void updateSeekBarStyle(boolean unMuted) {
		Drawable bar = unMuted ? getResources().getDrawable(
				R.drawable.volume_seekbar) : getResources().getDrawable(
				R.drawable.volume_seekbar_gray);
		Drawable thumb = unMuted ? getResources().getDrawable(
				R.drawable.volume_thumb) : getResources().getDrawable(
				R.drawable.volume_thumb_gray);
		volumeSeekBar.setProgressDrawable(bar);
		volumeSeekBar.setThumb(thumb);
		volumeSeekBar.setThumbOffset(0);
		// Swapping drawables is followed by reapplying max and increment; secondary progress fills
		// the whole 20-step track.
		volumeSeekBar.setSecondaryProgress(20);
		volumeSeekBar.setMax(20);
		volumeSeekBar.setKeyProgressIncrement(1);
		volumeSeekBar.requestLayout();
	}

	public void toggleMute() {
		SharedPreferences settings = getContext().getSharedPreferences(
				"volume_pref", 0);
		boolean isMuted = settings.getBoolean("volume_pref_mute", false);
		// Saves the current level when muting and restores it when unmuting.
		applyMute(!isMuted, true);
	}

}
