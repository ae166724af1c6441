/*
 * Player screen on top of PlayActivityBase that adds a PlayMaskV2 controller, TongJi events and a
 * set of AdDialogs. The error, exit, pause and network dialogs are kept in fields; the replay
 * dialog is built fresh on each call. onCreate registers playerListener, reads the exit flags and
 * checks the network. onDestroy unregisters the listener and dismisses and drops the four cached
 * dialogs. Base-class callbacks for the back key, errors, pause and replay lead into the show
 * methods. Each of those returns early while another cached dialog is open, so those four never
 * stack.
 */
package com.zalveno.qdguanghan.player;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.utils.TongJi;

import app.config.AppConfig;
import app.data.RecordListener;
import lib.core.protocol.util.NetworkUtils;
import app.player.AbstractPlaybackHost;
import app.player.PlayActivityBase;
import app.player.PlayItem;
import app.player.PlayMaskAdapter;
import app.player.PlayMaskView;
import app.player.PlayerError;
import app.player.PlayerListener;
import app.ui.popup.AdDialog;
import app.ui.popup.MessageToast;

import java.util.Timer;
import java.util.TimerTask;

public class ZalvenoPlayerActivity extends PlayActivityBase
{
	/**
	 * Run by the error dialog's reload button, but only when the dialog was shown with its button
	 * enabled.
	 */
	interface RetryCallback
	{
		public void onRetry();
	};

	private PlayMaskV2 playerController = null;
	private AdDialog networkErrorDialog = null;
	private AdDialog exitDialog = null;
	private AdDialog pauseDialog = null;
	private AdDialog errorDialog = null;
	/**
	 * One instance is kept so that unregisterPlayerListener removes exactly what was registered.
	 * onPause2 starts the current item's playVideo event, and onReady ends it.
	 */
	private PlayerListener playerListener = new PlayMaskAdapter()
	{
		@Override
		public void onPause2(MediaPlayer mp)
		{
			super.onPause2(mp);
			if(getPlayer() != null)
			{
				PlayItem playItem = getPlayer().getCurrentItem();
				if(playItem != null)
				{
					TongJi.onEventStart(ZalvenoPlayerActivity.this, "playVideo", playItem.getId(), playItem.getName());
				}
			}
		}
		@Override
		public void onReady()
		{
			super.onReady();
			if(getPlayer() != null)
			{
				PlayItem playItem = getPlayer().getCurrentItem();
				if(playItem != null)
				{
					TongJi.onEventEnd(ZalvenoPlayerActivity.this, "playVideo", playItem.getId(), playItem.getName());
				}
			}		
		}	
	};
	/**
	 * Read from the intent. True selects the press-twice exit; false selects the exit dialog.
	 */
	private boolean showToastOnExit = false;
	/**
	 * Only changes the wording of the exit toast.
	 */
	private boolean smallToLarge = false;
	/**
	 * True for the 2000 ms after a first back press; it is written on the main thread.
	 */
	private  boolean exitPending = false;

	protected void registerPlayerListener()
	{
		getPlayer().setListener(playerListener);
	}

	protected void unregisterPlayerListener()
	{
		getPlayer().removeListener(playerListener);
	}

	/**
	 * Checks only the four cached dialogs; the replay dialog is not counted.
	 */
	private boolean isDialogShowing()
	{
		return (null != exitDialog && exitDialog.isShowing())
				|| (null != pauseDialog && pauseDialog.isShowing())
				|| (null != networkErrorDialog && networkErrorDialog.isShowing())
				|| (null != errorDialog && errorDialog.isShowing());
	}

	/**
	 * The exit buttons of the error, exit, pause and network dialogs all end up here.
	 */
	protected void stopPlayer()
	{
		getPlayer().release();
	}

	protected void startPlayer()
	{
		getPlayer().start();
	}

	protected void pausePlayer()
	{
		getPlayer().pause();
	}

	/**
	 * The dialog is created once, but its button visibility, text and listeners are reset on every
	 * call, so the latest retryCallback and showButton apply.
	 */
	private void showErrorDialog(String text, final boolean showButton,
			final RetryCallback retryCallback)
	{
		if (isDialogShowing()) return;

		if (null == errorDialog)
		{
			errorDialog = new AdDialog(this);
			errorDialog.inflateViewStub(R.layout.viewstub_dialog_error);
		}
				
		errorDialog.getOkButton().setVisibility(showButton ? View.VISIBLE: View.GONE);
		errorDialog.getOkButton().setText("重新加载");
		errorDialog.getOkButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The retry runs only when the button was enabled for this message; the dialog
				// closes either way.
				if (showButton && null != retryCallback)
				 retryCallback.onRetry();

				errorDialog.dismiss();
			}
		});

		errorDialog.getCancelButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				errorDialog.dismiss();
				stopPlayer();
			}
		});
		errorDialog.getCancelButton().setText("取消");
		errorDialog.setCancelTargetView(errorDialog.getCancelButton());
		TextView label = (TextView) errorDialog.findViewById(R.id.textView);
		label.setText(text);
		// A finishing activity gets no dialog.
		if (!isFinishing()) errorDialog.show();
	}

	private void showExitDialog()
	{
		if (isDialogShowing()) return;

		// The exit dialog is rebuilt every time it is shown
		exitDialog = null;
		if (null == exitDialog)
		{
			exitDialog = new AdDialog(this);
			// The favourite label reflects the current item at the moment the dialog is built.
			setFavoriteButton(exitDialog);
			exitDialog.getOkButton().setText("取消");
			exitDialog.getOkButton().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					exitDialog.dismiss();
				}
			});
			exitDialog.getCancelButton().setText("退出");
			exitDialog.getCancelButton().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					exitDialog.dismiss();
					stopPlayer();
				}
			});
			exitDialog.inflateViewStub(R.layout.viewstub_dialog_exit);
			exitDialog.setCancelTargetView(exitDialog.getOkButton());
		}
		exitDialog.focusFavoriteButton();
		if (!isFinishing()) exitDialog.show();
	}

	/**
	 * Built fresh on each call and never stored, so isDialogShowing and onDestroy do not see it.
	 * Replay sets the current item's index to 0 and loads it again; exit releases the player and
	 * finishes the activity.
	 */
	public void showReplayDialog()
	{
		final AdDialog dialog = new AdDialog(this);
		setFavoriteButton(dialog);
		dialog.getOkButton().setText("重播");
		dialog.getOkButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				PlayItem playItem = getPlayer().getCurrentItem();
				playItem.setCurrentIndex(0);
				getPlayer().load(playItem, false);
			}
		});
		dialog.getCancelButton().setText("退出");
		dialog.getCancelButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				getPlayer().release();
				if (!isFinishing()) finish();
			}
		});
		dialog.setCancelTargetView(dialog.getCancelButton());
		if (!isFinishing()) dialog.show();
	}

	/**
	 * Only a current item that implements RecordListener gets a visible favourite button; the
	 * labels come from string resources.
	 */
	private void setFavoriteButton(final AdDialog dialog)
	{
		if (null == dialog) return;
		PlayItem playItem = getPlayer().getCurrentItem();
		if(playItem instanceof RecordListener)
		{
			final RecordListener record = (RecordListener)playItem;
			final String favoriteText = getResources().getString(R.string.hf_button_favorite);
			final String hasFavoriteText = getResources().getString(R.string.hf_button_has_favorite);
			dialog.getFavoriteButton().setVisibility(View.VISIBLE);
			dialog.getFavoriteButton().setText(record.isActive() ? hasFavoriteText : favoriteText);
			dialog.getFavoriteButton().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String text;
					// Tapping while isActive is true calls onStart and shows the favourite label.
					// Otherwise it calls onStop and shows the has-favourite label.
					if (record.isActive())
					{
						record.onStart();
						text = favoriteText;
					} else
					{
						record.onStop();
						text = hasFavoriteText;
					}
					dialog.getFavoriteButton().setText(text);
				}
			});
		}
	}

	/**
	 * Created once. Settings opens the network settings through AppConfig, and both buttons then
	 * release the player.
	 */
	private void showNetworkErrorDialog()
	{
		if (isDialogShowing()) return;

		if (null == networkErrorDialog)
		{
			networkErrorDialog = new AdDialog(this);
			networkErrorDialog.getOkButton().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					networkErrorDialog.dismiss();
					AppConfig.getInstance().openNetworkSettings(ZalvenoPlayerActivity.this);
					stopPlayer();
				}
			});
			networkErrorDialog.getOkButton().setText("设置");
			networkErrorDialog.getCancelButton().setText("退出");
			networkErrorDialog.getCancelButton().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					networkErrorDialog.dismiss();
					stopPlayer();
				}
			});
			networkErrorDialog.setCancelTargetView(networkErrorDialog.getCancelButton());
			networkErrorDialog.inflateViewStub(R.layout.viewstub_dialog_network_error);
		}
		if (!isFinishing()) networkErrorDialog.show();
	}

	/**
	 * Created once. Continue resumes playback and exit releases the player; the favourite state is
	 * captured only at creation.
	 */
	private void showPauseDialog()
	{
		if (isDialogShowing()) return;

		if (null == pauseDialog)
		{
			pauseDialog = new AdDialog(this);
			setFavoriteButton(pauseDialog);
			pauseDialog.getOkButton().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					pauseDialog.dismiss();
					startPlayer();
				}
			});
			pauseDialog.getOkButton().setText("继续");
			pauseDialog.getCancelButton().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					pauseDialog.dismiss();
					stopPlayer();
				}
			});
			pauseDialog.getCancelButton().setText("退出");
			pauseDialog.inflateViewStub(R.layout.viewstub_dialog_pause);
			pauseDialog.setCancelTargetView(pauseDialog.getOkButton());
		}
		// Default focus is reapplied on every show, including for the reused dialog.
		pauseDialog.focusDefaultButton();
		if (!isFinishing()) pauseDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		registerPlayerListener();

		Intent intent = getIntent();
		showToastOnExit = intent.getBooleanExtra("showToastOnExit", false);
		smallToLarge = intent.getBooleanExtra("smallToLarge", false);
		// Without a network the dialog appears at once, after the listener is already registered.
		if (!NetworkUtils.isNetworkAvailable(this))
		{
			showNetworkErrorDialog();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Each cached dialog is dismissed and nulled, so no window outlives the activity.
		unregisterPlayerListener();
		if (null != networkErrorDialog)
		{
			networkErrorDialog.dismiss();
			networkErrorDialog = null;
		}
		if (null != exitDialog)
		{
			exitDialog.dismiss();
			exitDialog = null;
		}
		if (null != pauseDialog)
		{
			pauseDialog.dismiss();
			pauseDialog = null;
		}
		if (null != errorDialog)
		{
			errorDialog.dismiss();
			errorDialog = null;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		TongJi.onPause(this, "ZalvenoPlayerActivity");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		TongJi.onResume(this, "ZalvenoPlayerActivity");
	}

	@Override
	public boolean handleBackKey()
	{
		if (showToastOnExit)
		{
			// A second back press within two seconds stops playback
			if (exitPending)
			{
				stopPlayer();
			} else {
				String text = "再按一次退出播放";
				if(smallToLarge)
				{
					text = "再按一次退出全屏播放";
				}
				MessageToast toast = new MessageToast(this);
				toast.showBottomToast(text);
				exitPending = true;
				// Each first press starts a new Timer. After 2000 ms it clears exitPending on the
				// main thread and ends.
				final Timer t = new Timer();
				t.schedule(new TimerTask() {	
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								exitPending = false;
							}
						});
						t.cancel();
					}
				}, 2000);
			}
		} else
		{
			showExitDialog();
		}
		return true;
	}

	@Override
	public boolean onPlayerError(PlayerError errorType, int errorCode,
			final String errorMsg)
	{
		// PLAYINFO_ERROR shows a fixed message with no reload button, and NETWORK_ERROR reuses the
		// network dialog. Any other error shows errorMsg, or a fixed text when errorMsg is empty,
		// with a reload that loads the current item again with true. Every case returns true.
		switch (errorType)
		{
		case PLAYINFO_ERROR:
			showErrorDialog("播放信息出错", false, null);
			break;
		case NETWORK_ERROR:
			showNetworkErrorDialog();
			break;
		default:
			showErrorDialog(TextUtils.isEmpty(errorMsg) ? "播放加载失败" : errorMsg, true,
					new RetryCallback()
					{
						@Override
						public void onRetry()
						{
							PlayItem item = getPlayer().getCurrentItem();
							getPlayer().load(item, true);
						}
					});
		}
		return true;
	}

	/**
	 * Pauses playback and opens the pause dialog, and always returns true.
	 */
	@Override
	public boolean isControlsLocked()
	{
		pausePlayer();
		showPauseDialog();
		return true;
	}

	@Override
	public boolean canReplay()
	{
		// Every replay request opens a new replay dialog and returns true.
		showReplayDialog();
		return true;
	}

	@Override
	public AbstractPlaybackHost getItemFactory()
	{
		// Play items come from the same PlayInfoFactory singleton that the page items use to build
		// intents.
		return PlayInfoFactory.getInstance();
	}

	@Override
	public PlayMaskView createPlayerView()
	{
		// Created on the first request and returned on every later one.
		if (null == playerController)
			playerController = new PlayMaskV2(this);
		return playerController;
	}

}
