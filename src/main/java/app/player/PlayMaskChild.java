/*
 * A base view for one item inside the playback mask: it receives player callbacks as empty hooks,
 * learns its mask when attached, and can arrange a delayed request for the mask to hide children
 * by id. `onAttach` links the child to its parent mask and runs `show2`, and `onDetach` runs
 * `hide` and clears the shown flag. Delayed actions go through one `Timer` per child, whose task
 * posts the work back onto the view's thread. `PlayMaskView` sets the mask and controller
 * references when it builds its children, and `reset` cancels any pending delayed action.
 */
package app.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.FrameLayout;

import com.zalveno.tvui.widget.MaskLayout;
import com.zalveno.tvui.widget.mask.MaskAnimDirection;

import java.util.Timer;
import java.util.TimerTask;

public abstract class PlayMaskChild extends FrameLayout implements KeyController.KeyHost, MaskLayout.MaskItem {
	private Timer hideTimer;
	/**
	 * Counter shared by all children and never reset, so the first child created gets id 10001 and
	 * each later one the next integer.
	 */
	private static int lastId = 10000;
	/**
	 * The parent mask, set in `onAttach` or by `setPlayMask`; it stays null until one of them
	 * runs.
	 */
	private KeyController playMask;
	private PlayerControl playController;
	/**
	 * Backs the `isShown` override below rather than the view's real visibility.
	 */
	private boolean shown = false;

	public PlayMaskChild(Context context) {
		super(context);
		assignId();
	}

	// Every child gets its own id so the mask can show or hide it by id.
	private void assignId() {
		int id = ++lastId;
		setId(id);
	}

	@Override
	public void onAttach(MaskLayout parent) {
		// The parent must also implement `KeyController`, or this cast throws a
		// `ClassCastException`.
		playMask = (KeyController) parent;
		show2();
		// Set after show2, so isShown() is still false while show2 runs.
		shown = true;
	}

	@Override
	public void onDetach(MaskLayout parent) {
		hide();
		shown = false;
	}

	protected void cancelHideTimer() {
		if (null != hideTimer) {
			hideTimer.cancel();
			hideTimer = null;
		}
	}

	@Override
	public void onReady() {
	}

	@Override
	public void onPrepared2(MediaPlayer mp) {
	}

	@Override
	public void onMessage(String message) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	@Override
	public void onSeekRange(int bytesPerSecond, int currentPosition,
			int duration) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	@Override
	public void onAudioFocusChanged(MediaPlayer mp, int focusChange) {
	}

	@Override
	public void onStart2(MediaPlayer mp) {
	}

	@Override
	public void onStop2(MediaPlayer mp) {
	}

	@Override
	public void onLoadingChanged(MediaPlayer mp, boolean loadingInProgress) {
	}

	@Override
	public void onPause2(MediaPlayer mp) {
	}

	public abstract int getMaskGravity();

	public abstract MaskAnimDirection getMaskAnimDirection();

	/**
	 * The check runs when the delay ends, not now, so nothing happens if by then this view is no
	 * longer `VISIBLE` or has no mask. The given ids are passed on unchanged to the mask's
	 * `hideChildren`.
	 */
	protected void scheduleMaskAction(long delay, final int... excludedIds) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (getVisibility() == VISIBLE && getPlayMask() != null) {
					getPlayMask().hideChildren(excludedIds);
				}
			}
		};
		scheduleRunnable(r, delay);
	}

	protected void scheduleRunnable(final Runnable r, long delay) {
		// Cancelling first keeps at most one pending action per child; a new schedule replaces the
		// old one.
		cancelHideTimer();
		hideTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The `Timer` task runs on the timer's own thread, so `post` moves `r` onto this
				// view's message queue before it touches views.
				post(r);
			}
		};
		hideTimer.schedule(task, delay);
	}

	protected void scheduleHide() {
		// Waits 5000 ms, that is five seconds, before acting on this child's own id.
		setHideMeTimer(5000L);
	}

	protected void setHideMeTimer(long delay) {
		int id = getId();
		scheduleMaskAction(delay, id);
	}

	/**
	 * Uses the same five-second delay as `scheduleHide`, but acts on the given ids instead of this
	 * child's id.
	 */
	protected void setHideMeTimer(int... ids) {
		final long DEFAULT_DELAY = 5000l;
		scheduleMaskAction(DEFAULT_DELAY, ids);
	}

	@Override
	public boolean isShown() {
		return shown;
	}

	protected KeyController getPlayMask() {
		return playMask;
	}

	protected PlayerControl getPlayController() {
		return playController;
	}

	@Override
	public void onProgress(MediaPlayer mp, int progress) {

	}

	public void setPlayController(PlayerControl con) {
		playController = con;
	}

	public void setPlayMask(KeyController playMask2) {
		playMask = playMask2;
	}

	/**
	 * Only stops a pending delayed action; the mask and controller references are kept.
	 */
	public void reset() {
		cancelHideTimer();
	}

}
