/*
 * An embedded player view that owns a video surface, a lazily built `BasePlayer` and an optional
 * mask layer created by the subclass. On API 14 and newer it draws through a `TextureView`,
 * otherwise through a `SurfaceView`, and either way the surface callbacks hand the surface to the
 * player. Activity pause and resume either stop and reload playback or, on API 16 and newer,
 * detach and reattach the `TextureView` while static fields keep the controller and
 * `SurfaceTexture` alive across that gap. Pressing Home stops playback through
 * `WindowEventHelper`.
 */
package app.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.FrameLayout;

import app.media.common.watcher.WindowEventHelper;
import app.util.Log2;

/**
 * This is a base class for an Embed Player View. It inherits from FrameLayout,
 * so we can put it in any layout.
 *
 * The Embed Player releases the player when the user presses HOME. On API 16
 * and newer, pausing the activity only removes the TextureView and keeps its
 * SurfaceTexture, and resuming the activity attaches it again.
 */
@TargetApi(14)
public abstract class PlayViewBase extends FrameLayout implements
		TextureView.SurfaceTextureListener, SurfaceHolder.Callback,
		WindowEventHelper.HomeKeyListener {
	private TextureView textureView;
	private SurfaceView surfaceView;
	private BasePlayer playController;
	private PlayMaskView playMask;
	/**
	 * These statics are shared by every instance, so screen-off state set by one view can be read
	 * through the static getters and is cleared by any instance's `stopPlayback`.
	 */
	private static PlayerControl globalPlayController = null;
	private static SurfaceTexture globalSurfaceTexture = null;
	/**
	 * Set by `startPlayback` and cleared by `stopPlayback` or by either player callback below;
	 * screen-off and screen-on do nothing while it is false.
	 */
	private static boolean turnedOn = false;
	private WindowEventHelper windowHelper;

	/**
	 * Constructor from xml config, called by LayoutInflater.
	 *
	 * @param context
	 *            Application or Activity context for retrieving resources.
	 */
	public PlayViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSurface(context);
	}

	private boolean isTextureInWindow() {
		// Compares the parent by identity, so it is false both before creation and after
		// `enterScreenOff` has removed the texture view.
		return textureView != null && this == textureView.getParent();
	}

	@TargetApi(14)
	private void initSurface(final Context context) {
		windowHelper = new WindowEventHelper(context);
		windowHelper.setHomeKeyListener(this);
		if (supportsTextureView()) {
			Log2.log("PlayViewBase", "init(). We are using TextureView.");
			textureView = new TextureView(context);
			textureView.setSurfaceTextureListener(this);
			// Index 0 puts the video surface below every view added later, such as the mask.
			addView(textureView,0,new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
		} else {
			Log2.log("PlayViewBase", "init(). We are using SurfaceView.");
			surfaceView = new SurfaceView(context);
			surfaceView.getHolder().addCallback(this);
			surfaceView.getHolder().setKeepScreenOn(true);
			surfaceView.getHolder().setSizeFromLayout();
			addView(surfaceView,0, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}

	public static PlayerControl getGlobalPlayController() {
		return globalPlayController;
	}

	public static SurfaceTexture getGlobalSurfaceTexture() {
		return globalSurfaceTexture;
	}

	@Override
	public void handleHomePressed() {
		Log2.log("PlayViewBase", "onHomePressed");
		stopPlayback();
	}

	@Override
	public void handleHomeLongPressed() {
		Log2.log("PlayViewBase", "onHomeLongPressed");
	}

	public abstract boolean onPlayEvent(PlayerError error, int what,
			final String extra);

	/**
	 * Get the controller which is used to bind the surface and control
	 * MediaPlayer.
	 *
	 * @return PlayController instance;
	 */
	public BasePlayer getPlayController() {
		// Created on first use and then reused, so the surface callbacks, the playback methods and
		// the mask all share one controller.
		if (playController == null) {
			playController = new BasePlayer(getContext()) {
				@Override
				public boolean onSourceError(PlayerError error, int what,
						String message) {
					// A source error or an end of source marks playback as off, so a later pause
					// no longer takes the screen-off path.
					turnedOn = false;
					return (PlayViewBase.this.onPlayEvent(error, what, message));
				}

				@Override
				public boolean playNextSource() {
					turnedOn = false;
					return PlayViewBase.this.canResume();
				}
			};
			playController.setListener(new PlayLogger("EmbededPlayLog"));
		}
		return playController;
	}

	public PlayMaskView getPlayMask() {
		return playMask;

	}

	public void onActivityPaused(Activity activity) {
		// A finishing activity always stops playback; otherwise the path depends on whether
		// screen-off is supported.
		if (activity.isFinishing()) {
			Log2.log("PlayViewBase", "turnOff "
					+ "onActivityPause isFinishing==true");
			stopPlayback();
		} else {
			if (supportsScreenOff()) {
				Log2.log("PlayViewBase", "turnScreenOff "
						+ "onActivityPause");
				enterScreenOff();
			} else {
				Log2.log("PlayViewBase", "turnOff "
						+ "onActivityPause");
				stopPlayback();
			}

		}
	}

	public void onActivityResumed(Activity activity, final PlayItem item) {
		if (!supportsScreenOff()) {
			// Playback cannot start until a surface exists, so the runnable reposts itself every
			// 100 ms until `startPlayback` succeeds, with no limit on attempts.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					boolean started = startPlayback(item);
					if (!started) {
						postDelayed(this, 100);
					}
				}
			};
			Log2.log("PlayViewBase", "turnOn "
					+ "onActivityResume");
			post(r);
		} else {
			Log2.log("PlayViewBase", "turnScreenOn "
					+ "onActivityResume");
			exitScreenOff();
		}
	}

	public abstract boolean canResume();

	public abstract PlayMaskView createPlayMask();


	public boolean supportsTextureView() {
		return 14 <= Build.VERSION.SDK_INT;
	}

	public boolean supportsScreenOff() {
		return 16 <= Build.VERSION.SDK_INT;
	}

	/**
	 * Releases the player and clears the static screen-off state, so a later
	 * `onSurfaceTextureDestroyed` returns true and lets the texture go.
	 */
	public void stopPlayback() {
		Log2.log("PlayViewBase", "turnOff()");
		getPlayController().release();
		globalPlayController = null;
		globalSurfaceTexture = null;
		turnedOn = false;
	}

	public boolean startPlayback(PlayItem item) {
		// Refuses to start without a surface and returns false, which drives the 100 ms retry in
		// `onActivityResumed`.
		if (getPlayController() == null
				|| getPlayController().getSurface() == null) {
			return false;
		}
		getPlayController().load(item, false);
		turnedOn = true;
		Log2.log("PlayViewBase", "turnOn()");
		return true;
	}

	public void pausePlayback() {
		getPlayController().pause();
	}

	@Override
	protected void onAttachedToWindow() {
		Log2.log("PlayViewBase", "onAttachedToWindow()");
		windowHelper.startWatch();
		super.onAttachedToWindow();
		// A new mask is created on each attach, and `onDetachedFromWindow` removes it and releases
		// its children.
		PlayMaskView pm = createPlayMask();
		playMask = pm;
		if (pm != null) {
			playMask.attachTo(getPlayController(), null);
			addView(pm, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		Log2.log("PlayViewBase", "onDetachedFromWindow()");
		windowHelper.stopWatch();
		super.onDetachedFromWindow();
		if (null != playMask) {
			removeView(playMask);
			playMask.releaseChildren();
		}
	}

	@TargetApi(14)
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		Log2.log("PlayViewBase", "onSurfaceTextureAvailable");
		// Wraps the texture in a `Surface` for the player and records the texture statically so it
		// can be reattached after screen-off.
		Surface s = new Surface(surface);
		getPlayController().setSurface(s);
		globalSurfaceTexture = surface;
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log2.log("PlayViewBase",
				"onSurfaceTextureDestroyed, "
						+ (globalSurfaceTexture == null));
		// false is needed to handle screen off
		if (globalSurfaceTexture == null) {
			// Returning true lets the `TextureView` release the texture; returning false keeps it
			// alive for `exitScreenOff` to put back.
			return true;
		}

		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		Log2.log("PlayViewBase", "onSurfaceTextureSizeChanged");
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	public void resumePlayback() {
		getPlayController().start();
	}

	/**
	 * Removing the `TextureView` triggers `onSurfaceTextureDestroyed`, which keeps the texture
	 * because `globalSurfaceTexture` is still set; the controller is published through the static
	 * getter meanwhile.
	 */
	public void enterScreenOff() {
		if (turnedOn && supportsScreenOff()) {
			Log2.log("PlayViewBase", "turnScreenOff()");
			if (isTextureInWindow()) {
				removeView(textureView);
			}
			globalPlayController = this.getPlayController();
		}
	}

	@TargetApi(16)
	public void exitScreenOff() {
		if (turnedOn && supportsScreenOff()) {
			Log2.log("PlayViewBase", "turnScreenOn()");
			if (!isTextureInWindow()) {
				// Reinserted at index 0, so the video stays beneath the mask as it did at first.
				addView(textureView, 0);
				requestLayout();
			}
			// Restores the saved texture, so the player keeps drawing into the same surface it had
			// before screen-off.
			textureView.setSurfaceTexture(globalSurfaceTexture);
			globalPlayController = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log2.log("PlayViewBase", "surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log2.log("PlayViewBase", "surfaceCreated");
		// On the `SurfaceView` path this is where the player first gets a surface, which lets
		// `startPlayback` succeed.
		getPlayController().setSurface(holder.getSurface());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log2.log("PlayViewBase", "surfaceDestroyed");
		// Clears the player's surface, so `startPlayback` returns false until `surfaceCreated`
		// runs again.
		getPlayController().setSurface(null);
	}
}
