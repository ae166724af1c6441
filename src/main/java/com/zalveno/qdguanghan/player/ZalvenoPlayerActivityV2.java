/*
 * A full-screen player activity that takes over playback already running in a shared player
 * instead of starting its own. It reuses the global surface texture and play controller held by
 * PlayViewBase, attaches the player view to the current item, and marks every mask child as
 * prepared. Start and pause do nothing here. The activity closes itself when playback completes or
 * the player is stopped, and it listens to the player from loadIntent until onStop.
 */
package com.zalveno.qdguanghan.player;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.zalveno.bylapps.R;
import com.zalveno.utils.TongJi;

import app.net.util.LogUtils;
import app.player.PlayMaskChild;
import app.player.PlayViewBase;
import app.player.PlayerControl;
import app.player.PlayerListener;

public class ZalvenoPlayerActivityV2 extends ZalvenoPlayerActivity implements TextureView.SurfaceTextureListener, PlayerListener {
    private TextureView textureView;
    private FrameLayout rootLayout;
    
	@Override
	protected void setupSurfaceHolder() {
        rootLayout = (FrameLayout) findViewById(R.id.root);
        textureView = (TextureView) findViewById(R.id.surfaceView);
		// TextureView.setSurfaceTexture needs API 16, so older releases only log. On newer ones
		// the shared texture is attached only if one exists.
		if (Build.VERSION.SDK_INT < 16) {
		    LogUtils.d("DuoleboPlayerActivityV2", "Minimum Version to support TextureView is JELLY BEAN(16). Current is " + Build.VERSION.SDK_INT);
		} else {
	        if (PlayViewBase.getGlobalSurfaceTexture() != null) {
	            textureView.setSurfaceTextureListener(this);
	            textureView.setSurfaceTexture(PlayViewBase.getGlobalSurfaceTexture());
	        }
        }
	}
	
	@Override
	protected void loadIntent(Intent intent) {
        // The intent's extras are not read; the player's current item is attached as it is.
        getPlayer().setListener(this);
        getPlayerView().attachTo(getPlayer(), getPlayer().getCurrentItem());
        // onPrepared2(null) is sent to every common and particular child so the overlays enter
        // their prepared state, even though this activity never prepares the player itself.
        for (PlayMaskChild child : getPlayerView().getMaskChildrenCommon()) {
            child.onPrepared2(null);
        }
        for (PlayMaskChild child : getPlayerView().getMaskChildrenParticular()) {
            child.onPrepared2(null);
        }
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_player_v2;
	}
	
	@Override
	protected void startPlayer() {
	}
	
	@Override
	protected void pausePlayer() {
	}
	
	@Override
    protected void stopPlayer() {
	    // The texture view is removed from the layout before finishing, and finish is skipped if
	    // the activity is already finishing.
	    rootLayout.removeView(textureView);
	    if (!isFinishing()) {
	        finish();
	    }
	}

	@Override
	public PlayerControl getPlayer() {
	    // The shared controller takes priority, and the parent's player is used only when there is
	    // none.
	    if (PlayViewBase.getGlobalPlayController() != null) {
	        return PlayViewBase.getGlobalPlayController();
	    }
	    return super.getPlayer();
	}
	
	@Override
	public void onPrepared2(MediaPlayer mp) {
	}
	@Override
	public void onStart2(MediaPlayer mp) {
	}
	@Override
	public void onStop2(MediaPlayer mp) {
	}
	@Override
	public void onPause2(MediaPlayer mp) {
	}
	@Override
	public void onReady() {}
	@Override
	public void onAudioFocusChanged(MediaPlayer mp, int focusChange) {
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}
	@Override
	public void onLoadingChanged(MediaPlayer mp, boolean isLoading) {
	}
	@Override
	public void onSeekRange(int position, int min, int max) {
	}
	@Override
	public void onProgress(MediaPlayer mp, int progress) {
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
	    // The end of playback closes the activity.
	    if (!isFinishing()) {
	        finish();
	    }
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
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}
	@Override
	public void onMessage(String msg) {
	}
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
	}
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		return false;
	}
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TongJi.onPause(this, "DuoleboPlayerActivityV2");
	}
	@Override
	protected void onResume() {
		super.onResume();
		TongJi.onResume(this, "DuoleboPlayerActivityV2");
	}
    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with setListener in loadIntent, so the shared player stops calling this activity
        // once it is stopped.
        getPlayer().removeListener(this);
    }
}
