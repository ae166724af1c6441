/*
 * Base activity for a full-screen video player. onCreate sets the layout, builds the subclass's
 * overlay view and attaches it to a lazily created player, registers connectivity and screen-off
 * receivers, then loads a PlayItem made from the intent. The player is an anonymous BasePlayer
 * whose release also finishes the activity, so release is how BACK, screen off, shutdown, leaving
 * the app and unhandled source errors close this screen. The connectivity receiver keeps
 * networkAvailable up to date, and the player reads it to report failures as network or media
 * errors. Subclasses decide back handling, error handling, control locking and replay.
 */
package app.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.net.activity.BaseActivity;
import app.util.Log2;

public abstract class PlayActivityBase extends BaseActivity implements SurfaceHolder.Callback {
	private PlayMaskView playerView;
	private BasePlayer player;

	/**
	 * Starts true until the first connectivity broadcast arrives; read by the player's onError and
	 * onInfo.
	 */
	boolean networkAvailable = true;
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cleared first and set again only if some network is CONNECTED, so a missing manager
			// or network list counts as no network.
			networkAvailable = false;
			ConnectivityManager connecMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connecMgr != null) {
				NetworkInfo[] info = connecMgr.getAllNetworkInfo();
				if (info != null) {
					for (int i = 0; i < info.length; i++) {
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							networkAvailable = true;
						}
					}
				}
			}
		}
	};
	private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Releasing the player also finishes the activity.
			getPlayer().release();
		}
	};

	private void unregisterScreenOffReceiver() {
		unregisterReceiver(screenOffReceiver);
	}

	private void unregisterConnectivityReceiver() {
		unregisterReceiver(connectivityReceiver);
	}

	private void releasePlayerView() {
		playerView.releaseChildren();
	}

	private void setupPlayerView() {
		// The container must be a FrameLayout; its id comes from the PlayDimens constant.
		FrameLayout container = (FrameLayout) this.findViewById(PlayDimens.dimenMaskPadding);
		playerView = this.createPlayerView();
		// Attached with no item at first; startItem reattaches it with the current item.
		playerView.attachTo(getPlayer(), null);
		container.addView(this.playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Registers this activity for surface callbacks, so surfaceCreated can hand the surface to
		// the player.
		this.setupSurfaceHolder();
	}

	private void registerConnectivityReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);
	}

	private void registerScreenOffReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Screen off and device shutdown both release the player, which closes the screen.
		filter.addAction(Intent.ACTION_SHUTDOWN);
		registerReceiver(screenOffReceiver, filter);
	}

	/**
	 * Subclasses return false to keep the player running when the activity is destroyed.
	 */
	protected boolean shouldStopOnDestroy() {
		return true;
	}

	protected void updateVideoLayout() {
		if (getPlayer() != null) {
			int ratio = getPlayer().getDisplayRatio();
			float videoWidth = (1.0f) * getPlayer().getVideoWidth();
			float videoHeight = (1.0f) * getPlayer().getVideoHeight();
			SurfaceView surfaceView = (SurfaceView) this.findViewById(PlayDimens.dimenMaskSize);
			ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
			int surfaceWidth = this.getWindowManager().getDefaultDisplay().getWidth();
			int surfaceHeight = this.getWindowManager().getDefaultDisplay().getHeight();

			// The display ratio selects the shape. With a display height of 1080, ratio 2 gives a
			// 1920-wide surface (16:9) and any other nonzero ratio gives 1440 (4:3). Ratio 0
			// scales from the player's sizes when both are nonzero, and otherwise keeps the
			// display width.
			if (0 == ratio) {
				if (0 != videoWidth && 0 != videoHeight) {
					// E.g. display height 1080 and a 1280x720 video: 1080 / 720 * 1280 = 1920
					// wide.
					surfaceWidth = (int) (surfaceHeight / videoHeight * videoWidth);
				}
			} else {
				float factor = 3.0f;
				if (2 == ratio) {
					factor = 9.0f;
					surfaceWidth = (int) (16f * (surfaceHeight / factor));
				} else {
					surfaceWidth = (int) (4f * (surfaceHeight / factor));
				}
			}
			// Height is always the full display height; only the width depends on the ratio.
			lp.height = surfaceHeight;
			lp.width = surfaceWidth;
			surfaceView.setLayoutParams(lp);
		}
	}

	protected int getLayoutId() {
		return PlayIds.maskViewId;
	}

	public PlayerControl getPlayer() {
		if (null == player) {
			(player = new BasePlayer(this) {
				// Starts at 0, so the layout follows the video's own size until setDisplayRatio is
				// called.
				int displayRatio = 0;

				@Override
				public void release() {
					super.release();
					// Finishes without a transition animation.
					PlayActivityBase.this.finish();
					PlayActivityBase.this.overridePendingTransition(0, 0);
				}

				@Override
				public int getDisplayRatio() {
					// Holds the value last passed to setDisplayRatio, which updateVideoLayout
					// reads as its layout mode.
					return displayRatio;
				}

				@Override
				public void setDisplayRatio(int ratio) {
					this.displayRatio = ratio;
					PlayActivityBase.this.updateVideoLayout();
				}

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (super.onError(mp, what, extra)) {
						return true;
					}
					// what 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN; with no connected network it is
					// reported as NETWORK_ERROR. If the subclass does not handle it, the player is
					// released and the screen closes.
					if (1 == what) {
						PlayerError error = networkAvailable ? PlayerError.MEDIA_ERROR : PlayerError.NETWORK_ERROR;
						if (!onSourceError(error, what, "")) {
							release();
							return true;
						}
					}
					return false;
				}

				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					if (super.onInfo(mp, what, extra)) {
						return true;
					}
					// 701 is MediaPlayer.MEDIA_INFO_BUFFERING_START; buffering while offline is
					// treated as a network error.
					if (701 == what) {
						if (!networkAvailable) {
							if (!onSourceError(PlayerError.NETWORK_ERROR, what, ""))
							{
								release();
								return true;
							}
						}
					}
					return false;
				}

				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					super.onVideoSizeChanged(mp, width, height);
					PlayActivityBase.this.updateVideoLayout();
				}

				@Override
				public boolean onSourceError(PlayerError error, int what, String message) {
					return PlayActivityBase.this.onPlayerError(error, what, message);
				}

				@Override
				public boolean playNextSource() {
					// The subclass's canReplay decides whether the player moves on to another
					// source.
					return PlayActivityBase.this.canReplay();
				}

				@Override
				public void startItem(boolean instant) {
					// Before a non-instant start the overlay is reattached to the current item so
					// it shows that item.
					if (!instant) {
						if (this.getCurrentItem() != null) {
							playerView.attachTo(this, this.getCurrentItem());
						}
					}
					super.startItem(instant);
				}
			}).setListener(new PlayLogger("PlayLog"));
		}
		return player;
	}

	public PlayMaskView getPlayerView(){
		return playerView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(this.getLayoutId());
		this.setupPlayerView();
		this.registerConnectivityReceiver();
		this.registerScreenOffReceiver();
		this.loadIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		if (this.shouldStopOnDestroy()) {
			this.getPlayer().release();
		}
		this.unregisterScreenOffReceiver();
		this.unregisterConnectivityReceiver();
		this.releasePlayerView();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		PlayItem item = this.getPlayer().getCurrentItem();
		// For items that cannot seek these keys go straight to the base handling and skip the
		// overlay view.
		if (null != item && !item.isSeekable()) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_BUTTON_A:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_NEXT:
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					return super.onKeyDown(keyCode, event);
			}
		}
		// Volume keys always reach the overlay; other keys do so only while playing.
		if (KeyEvent.KEYCODE_VOLUME_UP == keyCode
				|| KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| this.getPlayer().isPlaying()) {
			if (null != playerView && playerView.handleKeyEvent(event)) {
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_ENTER) {
				// When controls are locked the key is still consumed, but playback does not
				// toggle.
				if (!this.isControlsLocked()) {
					if (this.getPlayer().isPaused()) {
						this.getPlayer().start();
					} else {
						this.getPlayer().pause();
					}
				}
				return true;
			}
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// If the subclass does not handle BACK, releasing the player finishes the activity.
			if (!this.handleBackKey()) {
				this.getPlayer().release();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.loadIntent(intent);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving through Home or a similar action releases the player and so closes the screen.
		this.getPlayer().release();
	}

	/** Handles BACK for the screen; false leaves it to release the player, which closes it. */
	public abstract boolean handleBackKey();

	/**
	 * Returning false makes the player release and close the screen; true keeps playback going.
	 */
	public abstract boolean onPlayerError(PlayerError error, int what, String message);

	/**
	 * While true, the play/pause keys are consumed without effect.
	 */
	public abstract boolean isControlsLocked();

	public abstract boolean canReplay();

	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		Log2.log("PlayActivityBase","surfaceChanged");
	}

	public void surfaceCreated(SurfaceHolder surfaceholder) {
		Log2.log("PlayActivityBase","surfaceCreated");
		// Each new surface goes to the player, since the old one is gone after surfaceDestroyed.
		this.getPlayer().setSurface(surfaceholder.getSurface());
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log2.log("PlayActivityBase","surfaceDestroyed");
	}

	protected void loadIntent(Intent intent) {
		PlayItem item = this.getItemFactory().create(this, intent);
		// Loads without auto-start; the same path serves onNewIntent, replacing the current item.
		this.getPlayer().load(item, false);
	}

	public abstract AbstractPlaybackHost getItemFactory();

	public abstract PlayMaskView createPlayerView();

	protected void setupSurfaceHolder() {
		SurfaceView surfaceView = (SurfaceView) this.findViewById(PlayDimens.dimenMaskSize);
		surfaceView.getHolder().setKeepScreenOn(true);
		// The surface size follows the layout params set by updateVideoLayout.
		surfaceView.getHolder().setSizeFromLayout();
		surfaceView.getHolder().addCallback(this);
	}
}
