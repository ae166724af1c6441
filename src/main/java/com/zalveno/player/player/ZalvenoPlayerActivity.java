/*
 * Full-screen video player that serves both as the VideoView's listener and as the PlayerControl
 * given to the overlay panels. onCreate wires the views, registers its receivers, builds a
 * PlayInfo from the intent and loads it through a PlayerHandler; a new intent replaces the
 * PlayInfo the same way after saving the old position. Playback callbacks drive the loading prompt
 * and dialogs, and completion steps through segments, then episodes, then a replay dialog.
 * releasePlayer undoes receivers, dialogs and the PlayInfo, on destroy and on exit.
 */
package com.zalveno.player.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zalveno.player.playinfo.PlayInfo;
import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.BaseActivity;

import net.wellenia.ui.PromptDialog;

public class ZalvenoPlayerActivity extends BaseActivity
	implements VideoViewListener, PlayerControl
{
	private VideoView videoView = null;
	PlayMaskEx playMask = null;
    PromptDialog playbackDialog = null;
    PromptDialog exitDialog = null;
    PromptDialog pauseDialog = null;
    PromptDialog errorDialog = null;
    private PromptDialog replayDialog = null;
    private boolean buffering = false;
    PlayerHandler handler = null;
    private BroadcastReceiver downloadReceiver = null;
    
    /**
     * Segment index within the current PlayInfo, passed to getUrl. onPlaybackCompleted advances it
     * and compares it with getSegmentCount.
     */
    int episodeIndex = 0;
    private int duration = 0;
    /**
     * Last playback time taken from onProgressUpdate or startPlayback; this is the value
     * savePosition receives when the PlayInfo is released.
     */
    int position = 0;
    boolean paused = false;
    int pendingIndex = -1;

    private PlayInfo playInfo;
	
    private BroadcastReceiver screenOffReceiver;
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wasu_ali_player_activity);
        initViews();
        registerConnectivityReceiver();
        registerScreenOffReceiver();
        registerDownloadReceiver();
        // The handler is created before it is handed to playInfo.load below. initViews has already
        // run, so playMask is ready for showLoading.
        handler = new PlayerHandler(this);
        playInfo = PlayInfoFactory.getInstance().create(this, getIntent());
        if (playInfo == null)
        {
            // With no PlayInfo, playVide is false, so the error dialog hides its reload button and
            // leaves cancel as the only choice.
            showErrorDialog("调用信息为空", false, null);
        }
        else
        {
        	playInfo.load(handler);
        	playMask.getLeftSidePanelController().setPlayInfo(playInfo);
        	playMask.showLoading();
        }
    }

	public void remove(View view)
	{
		// Shows the loading prompt only while the video is not playing.
		if(videoView != null && !videoView.isPlaying())
		{
			playMask.showLoading();
		}
	}

    @Override
	protected void onNewIntent(Intent intent)
    {
        // The old PlayInfo is closed first: its analytics event ends, playback stops and the last
        // position is saved before release. Only then is the new intent read.
        if (playInfo != null)
        {
            if (!TextUtils.isEmpty(playInfo.getVideoId()))
            {
                com.analytics.event.EventTracker.endEvent(this, "playVideo", playInfo.getTitle() + "_" + playInfo.getVideoId());
            }
            videoView.stopPlayback2();
            playInfo.savePosition(position);
            playInfo.release();
        }
        playInfo = PlayInfoFactory.getInstance().create(this, intent);
        if (playInfo == null)
        {
            showErrorDialog("调用信息为空", false, null);
        }
        else
        {
        	playInfo.load(handler);
        	playMask.getLeftSidePanelController().setPlayInfo(playInfo);
        	playMask.showLoading();
        	super.onNewIntent(intent);
        }
    }

    @Override
	protected void onDestroy()
    {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Live streams send seek and play/pause keys straight to the default handling. Otherwise
        // the mask sees keys only while the video plays, or volume and mute keys at any time. For
        // example, DPAD_LEFT on a playing video shows the seek bar, and the mask returns false
        // unless a panel consumed the key, so it ends in super.onKeyDown.
        boolean handled = true;
        // Live streams leave seek and play/pause keys to the default handling
        if (playInfo != null && playInfo.isLive())
        {
            switch (keyCode)
            {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return super.onKeyDown(keyCode, event);
            default:
                break;
            }
        }
        if ((videoView != null && videoView.isPlaying())
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                || keyCode == KeyEvent.KEYCODE_MUTE)
        {
            if (playMask.handleKeyEvent(event))
            {
                return handled;
            }
            // If no panel took the key, select and play/pause pause the video and open the pause
            // dialog. The dialog is skipped when another tracked dialog is already up.
            switch (keyCode)
            {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                pauseVideoView();
                showPauseDialog();
                return handled;
            default:
                break;
            }
        }
        // A BACK that no panel took always opens the exit dialog and is reported as handled, so it
        // never reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            showExitDialog();
        }
        else
        {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    /**
     * Same steps as playCurrentEpisode, except that it seeks to the given position instead of the
     * saved one and shows controls only on request. The path is set before seekTo and start.
     */
    private void startPlayback(int position, boolean showControls)
    {
        buffering = false;
        duration = 0;
        this.position = position;        
        videoView.setSeekWindow((int)playInfo.getSeekStart(), (int)playInfo.getSeekEnd());
        videoView.setPlayType(playInfo.isLive() ? PlayType.LIVE : PlayType.VIDEO);
        videoView.addListener(this);
        videoView.setVideoPath(playInfo.getUrl(episodeIndex));
        videoView.seekTo(position);
        videoView.start();
        playMask.showLoading();
		playMask.scheduleHide(5000);
		if (showControls)
		{
			playMask.showControls();
		}
        if (playInfo != null && !TextUtils.isEmpty(playInfo.getVideoId()))
        {
            com.analytics.event.EventTracker.beginEvent(this, "playVideo", playInfo.getTitle() + "_" + playInfo.getVideoId());
        }
    }
    
    private void scheduleControlsHide(long ms)
    {
        handler.postDelayed(new HideControlsTask(this), ms);
    }

    private void showUpdateDialog(final String downloadApkUrl, final int type)
	{
		// The dialog is not cancelable, so it closes only through its confirm or cancel listener,
		// and both receive the update type.
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.is_update))
			.setPositiveButton(getString(R.string.ok), new UpdateConfirmListener(this, downloadApkUrl, type))
			.setNegativeButton(getString(R.string.cancel), new UpdateCancelListener(this, type))
			.setCancelable(false)
			.show();
	}
    private void showErrorDialog(String message, boolean playVide, final OnReloadListener listener)
	{
		// Skipped while an exit, pause, playback or error dialog is showing, so a second error
		// leaves the first message in place. The dialog is built once; its buttons and text are
		// refreshed on each call, and focus goes to cancel.
		if(!isAnyDialogShowing())
		{
            if (errorDialog == null)
            {
                errorDialog = new PromptDialog(this);
        		errorDialog.setContentLayout(R.layout.viewstub_dialog_error);
            }
            errorDialog.getFirstButton().setVisibility(playVide ? View.VISIBLE : View.GONE);
            errorDialog.getFirstButton().setText("重新加载");
            errorDialog.getFirstButton().setOnClickListener(new ErrorReloadListener(this, playVide, listener));
            errorDialog.getSecondButton().setOnClickListener(new ErrorCancelListener(this));
            errorDialog.getSecondButton().setText("取消");
            errorDialog.setFocusButton(errorDialog.getSecondButton());
        	((TextView)errorDialog.findViewById(R.id.textView)).setText(message);
    		errorDialog.show();
		}
	}
    
    private void releasePlayer()
    {
        // Runs from both onDestroy and exitPlayer, and the finish in exitPlayer leads to
        // onDestroy, so it runs twice. On the second pass, the registration flags, the null dialog
        // fields and the cleared playInfo make those steps no-ops.
        if (playInfo != null && !TextUtils.isEmpty(playInfo.getVideoId()))
        {
            com.analytics.event.EventTracker.endEvent(this, "playVideo", playInfo.getTitle() + "_" + playInfo.getVideoId());
        }
    	playMask.hideLoading();
    	videoView.stopPlayback2();
    	unregisterConnectivityReceiver();
        unregisterScreenOffReceiver();
    	unregisterDownloadReceiver();
        if (playbackDialog != null)
        {
            playbackDialog.dismiss();
            playbackDialog = null;
        }
        if (exitDialog != null)
        {
            exitDialog.dismiss();
            exitDialog = null;
        }
        if (pauseDialog != null)
        {
            pauseDialog.dismiss();
            pauseDialog = null;
        }
        if (errorDialog != null)
        {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (replayDialog != null)
        {
            replayDialog.dismiss();
            replayDialog = null;
        }
        if (playInfo != null)
        {
        	playInfo.savePosition(position);
            playInfo.release();
            playInfo = null;
        }
    }
    
    private void registerDownloadReceiver()
	{
    	 // The null check means repeated calls register only one receiver;
    	 // unregisterDownloadReceiver clears the field again.
    	 if (downloadReceiver == null)
         {
    		 downloadReceiver = new DownloadReportReceiver(this);
             IntentFilter filter = new IntentFilter();
             filter.addAction("ZALVENO_PLAYER_DOWNLOAD_REPORT");
             registerReceiver(downloadReceiver, filter);
         }
	}
    
    private void unregisterDownloadReceiver()
	{
    	 if (downloadReceiver != null)
         {
    		 unregisterReceiver(downloadReceiver);
    		 downloadReceiver = null;
         }
	}

    private void initViews()
    {
        videoView = (VideoView) findViewById(R.id.player_activity_videoView);
        videoView.setOnKeyListener(new VideoKeyListener(this));
        playMask = (PlayMaskEx) findViewById(R.id.player_activity_playMaskEx);
        playMask.setPlayer(this);
        // The seek bar and left side controllers are added as video view listeners here, once. The
        // activity adds itself only when playback starts.
        videoView.addListener(playMask.getSeekbarController());
        videoView.addListener(playMask.getLeftSidePanelController());
    }

    /**
     * Start playing current episode
     */
    final void playCurrentEpisode()
    {
        // Plays segment episodeIndex from the PlayInfo's last saved position, while position
        // restarts at 0 until progress reports arrive. Controls are shown, then a hide is
        // scheduled after 5000 ms when the play info has extra content.
        buffering = false;
        position = 0;
        duration = 0;
        videoView.setSeekWindow((int)playInfo.getSeekStart(), (int)playInfo.getSeekEnd());
        videoView.setPlayType(playInfo.isLive() ? PlayType.LIVE : PlayType.VIDEO);
        videoView.addListener(this);
        videoView.setVideoPath(playInfo.getUrl(episodeIndex));
        
        //播放上次的位置
        videoView.seekTo((int)playInfo.getLastPosition());
        
        videoView.start();
        playMask.showLoading();
		playMask.showControls();
		playMask.scheduleHide(5000);
        if (playInfo != null && !TextUtils.isEmpty(playInfo.getVideoId()))
        {
            com.analytics.event.EventTracker.beginEvent(this, "playVideo", playInfo.getTitle() + "_" + playInfo.getVideoId());
        }
    }

    
    final boolean isAnyDialogShowing()
    {
        // Counts the exit, pause, playback and error dialogs; the replay dialog is not counted.
        return isExitOrPauseShowing() || isPlayDialogShowing();
    }
    
    /**
     * 是否显示播放对话框或错误对话框
     */
    private boolean isPlayDialogShowing()
    {
    	return (playbackDialog != null && playbackDialog.isShowing())
    			|| (errorDialog != null && errorDialog.isShowing());
    }
    
    /**
     * 是否显示退出或暂停对话框
     * @return boolean
     */
	final boolean isExitOrPauseShowing()
	{
		return (exitDialog != null && exitDialog.isShowing())
				|| (pauseDialog != null && pauseDialog.isShowing());
	}

    /**
     * Dismiss all opened dialogs.
     */
    final void dismissAllDialogs()
    {
        // Dialogs are dismissed but their fields are kept, so pause and error dialogs are reused
        // on the next show. The replay dialog is not in this list.
        Dialog[] dialogs = {exitDialog, pauseDialog, playbackDialog, errorDialog};
        for (int i = 0 ; i < dialogs.length; i++)
        {
            Dialog dialog = dialogs[i];
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
            }
        }
    }
    
    /**
	 * 显示退出对话框
	 */
	private void showExitDialog()
	{
		if(!isAnyDialogShowing())
		{
			// Clearing the field makes the null check below always pass, so every call builds a
			// new exit dialog with focus on cancel.
			exitDialog = null;
			if(exitDialog == null)
			{
				exitDialog = new PromptDialog(this);
				exitDialog.getFirstButton().setText("取消");
				exitDialog.getFirstButton().setOnClickListener(new ExitCancelListener(this));
				
				exitDialog.getSecondButton().setText("退出");
				exitDialog.getSecondButton().setOnClickListener(new ExitConfirmListener(this));
				exitDialog.setContentLayout(R.layout.viewstub_dialog_exit);
				exitDialog.setFocusButton(exitDialog.getFirstButton());
			}
			exitDialog.showExitStyle();
			exitDialog.show();
		}
	}
	
	/**
	 * 显示暂停对话框
	 */
	private void showPauseDialog()
	{
		if(!isAnyDialogShowing())
		{
			if(pauseDialog == null)
			{
				pauseDialog = new PromptDialog(this);
				pauseDialog.getFirstButton().setOnClickListener(new PauseContinueListener(this));
				pauseDialog.getFirstButton().setText("继续");
				pauseDialog.getSecondButton().setOnClickListener(new PauseExitListener(this));
				pauseDialog.getSecondButton().setText("退出");
				pauseDialog.setContentLayout(R.layout.viewstub_dialog_pause);
				pauseDialog.setFocusButton(pauseDialog.getFirstButton());
			}
			pauseDialog.showPauseStyle();
			pauseDialog.show();
		}
	}
	
	final void showControlsDelayed()
	{
		// Shows nothing itself: it only schedules HideControlsTask 5000 ms later through the
		// handler.
		scheduleControlsHide(5000);
	}
    
    /**
     * Tracks whether connectivityReceiver is registered, so register and unregister each act once
     * per pairing.
     */
    private boolean connectivityRegistered = false;
    
	private void registerConnectivityReceiver()
	{
		if (!connectivityRegistered)
		{
			connectivityRegistered = true;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(connectivityReceiver, intentFilter);
		}
	}
	private void unregisterConnectivityReceiver()
	{
		if (connectivityRegistered)
		{
			unregisterReceiver(connectivityReceiver);
			connectivityRegistered = false;
		}
	}
	private boolean screenOffRegistered = false;
	private void registerScreenOffReceiver()
	{
		if (!screenOffRegistered)
		{
			screenOffRegistered = true;
			screenOffReceiver = new ScreenOffReceiver(this);
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);  
			registerReceiver(screenOffReceiver, filter);  
		}
	}
	private void unregisterScreenOffReceiver()
	{
		// Any exception from unregisterReceiver is swallowed, and the flag is cleared either way.
		if (screenOffRegistered)
		{
            if (screenOffReceiver != null)
            {
                try
                {
                    unregisterReceiver(screenOffReceiver);
                }
                catch (Exception e)
                {
                }
            }
			screenOffRegistered = false;
		}
	}
	/*
	 * 网络变化监听器
	 */
	private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
	//■■■■■■■■■■■■■■■■ Media Player Listener■■■■■■■■■■■■■■■■//
    public void playVideoView()
    {
        videoView.start();    	
    }
    
    @Override
    public void seekTo(int pos)
    {
    	// Ignored once the activity is finishing. The loading prompt shown here is cleared by
    	// onStateChanged, onBufferingChanged or onProgressUpdate.
    	if (!isFinishing())
    	{
    		playMask.showLoading();
    		videoView.seekTo(pos);
    	}
    }
    
    public void pauseVideoView()
    {
    	if(videoView!=null){
    		videoView.pause();
    	}
    }
    
	@Override
	public boolean onError(int what, int extra) 
	{
		// Play info that can retry gets message 3 on the handler instead of a dialog; otherwise
		// the error dialog offers a reload through ReloadPlaybackListener. Returning true reports
		// the error as handled.
		if(playInfo!=null && playInfo.canRetry())
		{
			handler.sendEmptyMessage(3);
		}
		else
		{
			showErrorDialog("影片加载失败", true, new ReloadPlaybackListener(this));
		} 
		return true;
	}

	@Override
	public void onStateChanged(int state)
	{
		// States 2 and 6 both hide the loading prompt, and only 2 sets buffering. State 5 runs
		// completion, and all other states are ignored.
		switch (state)
		{
		case 2:
		case 6:
			if (state == 2)
			{
				buffering = true;
			}
			playMask.hideLoading();
			break;
		case 5:
			onPlaybackCompleted();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onPlaybackCompleted() 
	{
		// With 3 segments and episodeIndex 1, the index becomes 2 and segment 2 plays. From 2 it
		// becomes 3, which is not below 3, so the next episode plays if auto-play is on and
		// selectEpisode(i + 1) accepts it; otherwise the replay dialog opens.
		videoView.stopPlayback2();
        playMask.resetPanels();
        buffering = false;
        position = 0;
        if (++episodeIndex < playInfo.getSegmentCount())
        {
            playCurrentEpisode();
        }
        else
        {
        	 int i = playInfo.getCurrentIndex();
             if ((playInfo.isAutoPlayNext()) && (playInfo.selectEpisode(i + 1)))
             {
                 playEpisode(i + 1);
             }
             else
             {
            	 showReplayDialog();
             }
        }
	}

	/**
	 * 重播对话框
	 */
	public void showReplayDialog()
	{
		// A fresh dialog is made each time. Only releasePlayer sees it, through replayDialog, so
		// isAnyDialogShowing and dismissAllDialogs do not see it.
		final PromptDialog dialog = new PromptDialog(this);
		replayDialog = dialog;
		dialog.getFirstButton().setText("重播");
		dialog.getFirstButton().setOnClickListener(new ReplayListener(this, dialog));
		dialog.getSecondButton().setText("退出");
		dialog.getSecondButton().setOnClickListener(new ReplayExitListener(this, dialog));
		dialog.setFocusButton(dialog.getSecondButton());
		dialog.show();
	}
	
	public void exitPlayer()
	{
		releasePlayer();
        this.finish();
	}

    @Override
    public String getVideoTitle()
    {
        return playInfo != null ? playInfo.getTitle() : null;
    }

	@Override
	public int getCurrentIndex()
	{
		// Returns -1 when there is no PlayInfo, and getDurationValue does the same.
		return playInfo != null ? playInfo.getCurrentIndex() : -1;
	}
    
	@Override
	public int getDurationValue()
	{
		return playInfo != null ? playInfo.getDuration() : -1;
	}

    /**
     * Whether we don't have any play info, or we are not handling a live 
     * stream.
     */
	@Override
	public boolean hasNoPlayInfo()
	{
		return playInfo == null || !playInfo.isLive();
	}
	
	@Override
	public PlayInfo getPlayInfo()
	{
		return playInfo;
	}
	
	@Override
	public void playEpisode(int index)
	{
        // Loading shows at once, and the new episode is loaded only if selectEpisode accepts the
        // index. Otherwise the paused video and the loading prompt stay as they are.
        playMask.showLoading();
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
        if (playInfo != null && playInfo.selectEpisode(index)) {
            playInfo.load(handler);
        }
	}
	
	@Override
	public void onBufferingChanged(boolean visible)
	{
		// When buffering starts without a network, no prompt is shown and only a controls hide is
		// scheduled. When buffering ends, the loading prompt hides and any playback dialog is
		// dismissed without clearing its field.
		if (visible)
		{
			if (com.zalveno.player.util.NetworkUtils.isNetworkAvailable(this)) {
				playMask.showLoading();
			}
			else {
				showControlsDelayed();
			}
		}
		else
		{
			playMask.hideLoading();
			if (playbackDialog != null) {
				playbackDialog.dismiss();
			}
		}
	}

	@Override
	public void onProgressUpdate(int time, int duration, int bufferPercentage)
	{
        // 播放进度前进时隐藏加载提示
        if(time>this.position){
        	playMask.hideLoading();
            if(isPlayDialogShowing()){
            	dismissAllDialogs();
            }
        }
        this.duration = duration;
        this.position = time;
	}
}
