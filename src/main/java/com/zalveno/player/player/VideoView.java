/*
 * Wraps a MediaPlayer in a SurfaceView so a URI can be played once both the URI and the surface
 * holder exist. setVideoURI stores the URI and calls openVideo, which builds a new player, wires
 * in the listener objects created in the constructors and starts asynchronous preparation. start,
 * pause and seekTo act on the player only when isInPlaybackState2 holds; otherwise they only
 * record mTargetState or mSeekWhenPrepared. Every seek is shifted by seekOffset, which
 * setSeekWindow sets. Registered PlaybackListeners get buffering percentages and stall reports
 * through the dispatch methods, and stopPlayback2 clears the counters and releases the player.
 */
package com.zalveno.player.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.zalveno.player.log.PlayerLog;

import java.io.IOException;
import java.util.ArrayList;

public class VideoView extends SurfaceView {

	private Context context = null;
	
	private Uri mUri;
	/**
	 * Player state as a plain int. openVideo sets 1 before preparing, start sets 3, pause sets 4,
	 * errors set -1 and a release sets 0; isInPlaybackState2 treats -1, 0 and 1 as not ready.
	 */
	int mCurrentState = 0;
	/**
	 * The state that start or pause asked for, kept even when the player could not act on it yet;
	 * releaseMediaPlayer(false) leaves it untouched.
	 */
	int mTargetState = 0;
	
	SurfaceHolder mSurfaceHolder = null;
	MediaPlayer mMediaPlayer = null;
	private int mVideoWidth;
	private int mVideoHeight;

	/**
	 * Seek position in milliseconds, relative to seekOffset, that seekTo saves when the player is
	 * not ready; applyPendingSeek replays it.
	 */
	int mSeekWhenPrepared;
	int mSeekOA;
	
	/**
	 * addListener keeps this free of duplicates by comparing with equals.
	 */
	ArrayList<PlaybackListener> listeners = new ArrayList<PlaybackListener>();
	
	PlayType playType = PlayType.VIDEO;
	
	/**
	 * dispatchSeekCheck counts a position repeated more than this many times in a row as a stall.
	 */
	private final int maxSameSeeks = 5;
	int lastPosition = 0;
	/**
	 * Cached result of getDuration; 0 or less means the next call asks the player again.
	 */
	int duration = 0;
	private int sameSeekCount = 0;
	
	/**
	 * seekOffset is added to every position passed to the player; seekSpan is the window length
	 * computed by setSeekWindow.
	 */
	int seekOffset = 0;
	int seekSpan = 0;
	
	PlaybackHandler playbackHandler = null;
	
    public VideoView(Context context) {
		super(context);
		
		/**
		 * Listeners
		 * **/
		mOnSeekCompleteListener = new SeekCompleteListener(this);
		mOnPreparedListener = new PreparedListener(this);
		mOnCompletionListener = new CompletionListener(this);
		mOnErrorListener = new ErrorListener(this);
		mOnBufferingUpdateListener = new BufferingUpdateListener(this);
		mSHCallback = new SurfaceCallback(this);
		mOninfoListener = new InfoListener(this);
		
		// init runs last because it registers mSHCallback on the holder, so the callback must
		// already have been created above.
		this.init();
	}

    public VideoView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

		mOnSeekCompleteListener = new SeekCompleteListener(this);
		mOnPreparedListener = new PreparedListener(this);
		mOnCompletionListener = new CompletionListener(this);
		mOnErrorListener = new ErrorListener(this);
		mOnBufferingUpdateListener = new BufferingUpdateListener(this);
		mSHCallback = new SurfaceCallback(this);
		mOninfoListener = new InfoListener(this);

        // Same order as the one-argument constructor: listeners first, then init.
        this.init();
    }
	
    private void init(){
    	
		this.context = this.getContext();
		
    	playbackHandler = new PlaybackHandler(this);
    	
        mVideoWidth = 0;
        mVideoHeight = 0;
        
        // The holder's size follows the layout until onMeasure fixes it, and the screen stays on
        // while the surface is shown.
        getHolder().setKeepScreenOn(true);
        getHolder().setSizeFromLayout();
        getHolder().addCallback(mSHCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mCurrentState = 0;
        mTargetState  = 0;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both spec sizes are used as given, whatever the measure mode. They overwrite mVideoWidth
        // and mVideoHeight and become the surface's fixed size.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        mVideoWidth = width;
        mVideoHeight = height;
        setMeasuredDimension(width, height);
        PlayerLog.debug("WasuAliPlayer", "VideoView onMeasure mVideoWidth: " + mVideoWidth + " mVideoHeight: " + mVideoHeight);
        if(mSurfaceHolder != null){
        	mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        }
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        // A new source drops any pending seek, so a seek requested for the previous URI is not
        // applied to this one.
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void stopPlayback2() {
    	PlayerLog.debug("WasuAliPlayer", "VideoView stopPlayback()");
    	// Clears the duration cache, the stall counter and the seek window so the next source
    	// starts from zero; the release also clears mTargetState.
    	this.lastPosition = 0;
    	this.duration = 0;
    	this.sameSeekCount = 0;
    	this.seekOffset = 0;
    	this.seekSpan = 0;
        releaseMediaPlayer(true);
    }

    /**
     * Does nothing when there is no player, so repeated calls are harmless. The field is nulled
     * after release, which makes isInPlaybackState2 return false.
     */
    private void releaseMediaPlayer(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = 0;
            if (clearTargetState) {
                mTargetState  = 0;
            }
        }
    }
    
    public void setSeekWindow(int offset, int span){
    	this.seekOffset = offset;
    	// The span is stored as a length: offset 10000 and span 70000 give seekSpan 60000.
    	this.seekSpan = span - offset;
    }
    
    public int getDuration() {
        // A positive duration is cached once it has been read. Outside a playback state the cache
        // is set to -1, so the next ready state asks the player again.
        if (isInPlaybackState2()) {
    		if( this.duration > 0 )
    			return this.duration;
    		
            this.duration = mMediaPlayer.getDuration();
            return this.duration;
        }
        
        this.duration = -1;
        return this.duration;
    }
    
    public void setPlayType(PlayType _playType){
    	
    	playType = _playType;
    }
    
    public void setVideoPath(String path) {
        if (path != null) {
        	setVideoURI(Uri.parse(path));
        }
    }
    
    /**
     * True only with a player whose state is anything other than -1, 0 or 1.
     */
    final boolean isInPlaybackState2() {
        return (mMediaPlayer != null && mCurrentState != -1 && mCurrentState != 0 && mCurrentState != 1);
    }
    
    public void start() {
    	PlayerLog.debug("WasuAliPlayer", "VideoView start isInPlaybackState(): " + isInPlaybackState2());
        // When the player is not ready, only mTargetState records the request; message 1 goes to
        // playbackHandler only after the player really starts.
        if (isInPlaybackState2()) {
            mMediaPlayer.start();
            this.playbackHandler.sendEmptyMessage(1);
            mCurrentState = 3;
        }
        mTargetState = 3; 
    }
    
    final void openVideo() {
    	PlayerLog.debug("WasuAliPlayer", "VideoView openVideo mUri: " + mUri + " mSurfaceHolder: " + mSurfaceHolder);
    	
        // Both the URI and the surface are needed. If either is missing, this returns quietly and
        // must be called again once both are set, as setVideoURI does.
        if (mUri == null || mSurfaceHolder == null) {
            return;
        }

	    // Broadcasts a pause command to the music service action before this player takes the
	    // audio.
	    Intent i = new Intent("com.android.music.musicservicecommand");
	    i.putExtra("command", "pause");
	    getContext().sendBroadcast(i); 
	    
        // Keeps mTargetState, so a start() requested before the player was rebuilt still stands.
        releaseMediaPlayer(false);
        try {
            
            // The new player starts in state 1, so isInPlaybackState2 reports false until the
            // state changes from 1.
            mSeekOA = 0;
            mCurrentState = 1;
            mMediaPlayer = new MediaPlayer();
            
            //添加播放监听器
            mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
            mMediaPlayer.setOnSeekCompleteListener(this.mOnSeekCompleteListener);
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mMediaPlayer.setOnErrorListener(mOnErrorListener);
            mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
            mMediaPlayer.setOnInfoListener(this.mOninfoListener);
            
            mMediaPlayer.setDataSource(context, mUri);
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();
        } 
        catch (IOException ex) 
        {

			// A failed data source sets both states to -1 and reports MEDIA_ERROR_UNKNOWN through
			// the same error listener the player uses.
			Log.w("WasuAliPlayer", "VideoView setDataSource exception " + ex);
            mCurrentState = -1;
            mTargetState = -1;
            mOnErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } 
        catch (IllegalArgumentException ex) 
        {

			Log.w("WasuAliPlayer", "VideoView setDataSource exception " + ex);
            mCurrentState = -1;
            mTargetState = -1;
            mOnErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
    }
    
    /*
     *  Listeners
     * */
	private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;

	private MediaPlayer.OnPreparedListener mOnPreparedListener;

    private MediaPlayer.OnCompletionListener mOnCompletionListener;

    private MediaPlayer.OnErrorListener mOnErrorListener;
    
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    
    private SurfaceHolder.Callback mSHCallback;
    
    private MediaPlayer.OnInfoListener mOninfoListener;

    void applyPendingSeek(){
    	
        // A zero pending seek still seeks when a window offset is set, so playback begins at
        // seekOffset; for example, offset 10000 with no pending seek gives a seek to 10000.
        if(mSeekWhenPrepared != 0 || this.seekOffset != 0){
        	PlayerLog.debug("WasuAliPlayer", "VideoView initSeek mSeekWhenPrepared: " + mSeekWhenPrepared);
        	this.seekTo(mSeekWhenPrepared);
        } 
    }
    
    public void seekTo(int msec) {
    	PlayerLog.debug("WasuAliPlayer", "VideoView seekTo isInPlaybackState(): " + isInPlaybackState2()+" msec: "+(this.seekOffset + msec)+" mCurrentState: " + this.mCurrentState);
    	if (isInPlaybackState2()) {
    		// The player gets the absolute position: msec 5000 with seekOffset 10000 seeks to
    		// 15000. Message 1 is then withdrawn from playbackHandler.
    		mMediaPlayer.seekTo(this.seekOffset + msec);
    		this.playbackHandler.removeMessages(1);
        	mSeekWhenPrepared = 0;
        } else {
            // Saved without the offset; seekTo adds it when applyPendingSeek replays the value.
            mSeekWhenPrepared = msec;
        }
    }
    
    public void addListener(PlaybackListener listener){
    	
    	if( listeners.indexOf( listener ) < 0 ){
    		
    		listeners.add(listener);
    	}
    }
    
    public void pause() {
    	
        if (isPlaying()) {
            // Only a playing player is paused. Message 1 is removed from playbackHandler, the
            // reverse of what start posts.
            mMediaPlayer.pause();
            this.playbackHandler.removeMessages(1);
            mCurrentState = 4;
        }
        mTargetState = 4;
    }
    
    public boolean isPlaying() {
        
    	return (mMediaPlayer != null && isInPlaybackState2() && mMediaPlayer.isPlaying());
    }
    
	// Tells listeners when the reported position keeps repeating and when it moves again
	final void dispatchSeekCheck(int position){
			
		// With no listeners, the repeat counter is not updated at all.
		if( listeners.size() == 0 )
			return;
		
		// Six calls in a row with a position equal to lastPosition bring the count to 6, past
		// maxSameSeeks, so listeners get onPlaybackStalled(true) then and on every further repeat.
		// The first differing position reports false once and resets the count.
		if( position == this.lastPosition){
			
			this.sameSeekCount ++;
			
			if(this.sameSeekCount > maxSameSeeks){
				
				for(PlaybackListener listener :listeners)
		    	{
		    		listener.onPlaybackStalled(true);
		    	}
			}
		}else{
			
			if(this.sameSeekCount > maxSameSeeks){
				
				for(PlaybackListener listener :listeners)
		    	{
		    		listener.onPlaybackStalled(false);
		    	}
			}

			this.sameSeekCount = 0;
		}
	}
	
	final void dispatchBufferingUpdate(int percent){
		
		for(PlaybackListener listener :listeners)
    	{
    		listener.onBufferingUpdate(percent);
    	}
	}
}
