/*
 * A player view whose mask shows a loading view and a full-screen still image, and which moves
 * playback in fifths of the running time. The inner mask copies position and duration from
 * seek-range callbacks into the outer fields that seekForward and seekBackward read, and a loading
 * change to not-loading clears them. The still image is shown when the player is prepared and
 * hidden when playback is ready. While the view is attached to a window, a listener reports pause
 * and ready events to TongJi, keyed by the current item's id and name.
 */
package com.zalveno.qdguanghan.player;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.zalveno.appbase.app.AppManager;
import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.player.overlay.BufferLoadingView;
import com.zalveno.tvui.volley.ImageLoaderUtil;
import com.zalveno.tvui.volley.ImageRequestHelper.ImageListener;
import com.zalveno.tvui.volley.ImageRequestHelper.ImageResponse;
import com.zalveno.tvui.widget.mask.MaskAnimDirection;
import com.zalveno.utils.TongJi;

import com.android.volley.VolleyError;

import app.player.PlayItem;
import app.player.PlayMaskAdapter;
import app.player.PlayMaskChild;
import app.player.PlayMaskView;
import app.player.PlayViewBase;
import app.player.PlayerError;
import app.player.PlayerListener;

import java.util.List;

public class PlayView extends PlayViewBase {
	/**
	 * Both stay 0 until the first onSeekRange, and a zero duration makes the seek methods do
	 * nothing.
	 */
	private int duration = 0;
	private int position = 0;

	public PlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onPlayEvent(PlayerError error, int type, String msg) {
		return false;
	}

	@Override
	public boolean canResume() {
		return false;
	}

	@Override
	public PlayMaskView createPlayMask() {
		// Created once and reused, so later calls return the same PlayViewMask and
		// setStillImageUrl can cast to it.
		if (playMask2 == null) {
			playMask2 = new PlayViewMask(getContext());
		}
		return playMask2;
	}

	@Override
	public boolean supportsTextureView() {
		// TextureView is refused when ro.yunos.product.chip contains amlogic; an empty or missing
		// property counts as allowed.
		if (super.supportsTextureView()) {
			String chip = AppManager.getSystemProperty("ro.yunos.product.chip");
			if (TextUtils.isEmpty(chip) || (chip.indexOf("amlogic") < 0)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private PlayViewMask playMask2 = null;

	public class PlayViewMask extends PlayMaskView {

		private CenterStillView centerStill = null;
		private PlayMaskChild videoSurface = null;

		public PlayViewMask(Context context) {
			super(context);
			initChildren(context);
		}

		private void initChildren(Context context) {
			videoSurface = new BufferLoadingView(getContext());
			centerStill = new CenterStillView(getContext());
		}
		
		@Override
		public void onSeekRange(int position, int duration, int percent) {
			super.onSeekRange(position, duration, percent);
			PlayView.this.duration = duration;
			PlayView.this.position = position;
		}
		@Override
		public void onLoadingChanged(MediaPlayer mp, boolean isLoading) {
			super.onLoadingChanged(mp, isLoading);
			// Clearing both fields when loading ends means seeks are ignored until a new seek
			// range arrives.
			if(!isLoading){
				PlayView.this.duration = 0;
				PlayView.this.position = 0;
			}
		}

		public void setStillImage(String url) {
			centerStill.setImageUrl(url);
		}

		@Override
		public void populateCommonChildren(List<PlayMaskChild> children) {
			children.add(videoSurface);
			children.add(centerStill);
			// Posted so the still image starts hidden once the children are in place;
			// CenterStillView.onPrepared2 shows it again.
			post(new Runnable() {
				@Override
				public void run() {
					deactivateChild(centerStill.getId());
				}
			});
		}
	}

	public class CenterStillView extends PlayMaskChild {

		public CenterStillView(Context context) {
			super(context);
			initLayout(context);
		}
		
		@Override
		public void onPrepared2(MediaPlayer mp) {
			// Shows the still from prepare until onReady, which hides it again.
			super.onPrepared2(mp);
			getPlayMask().activateChild(getId());
		}

		private void initLayout(Context context) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			setLayoutParams(lp);
			// The default artwork stays as the background until setImageUrl loads a picture.
			setBackgroundResource(R.drawable.newui_default_square_stereoscopic);
		}

		@Override
		public boolean onMenuKey(KeyEvent event) {
			return false;
		}

		@Override
		public boolean onInteractionKey(KeyEvent event) {
			return false;
		}

		@Override
		public void show2() {
		}

		@Override
		public void hide() {
		}

		@Override
		public boolean isControllerShowing() {
			return false;
		}

		@Override
		public void reset() {
		}

		@Override
		public MaskAnimDirection getMaskAnimDirection() {
			return MaskAnimDirection.CENTER;
		}

		@Override
		public int getMaskGravity() {
			return Gravity.CENTER;
		}
		
		@Override
		public void onReady() {
			super.onReady();
			getPlayMask().deactivateChild(getId());
		}

		public void setImageUrl(String url) {
			// Empty URLs are ignored. A failed load leaves the current background unchanged.
			if (TextUtils.isEmpty(url)) {
				return;
			}
			ImageListener listener = new ImageListener() {
				@Override
				public void onResponse(ImageResponse response, boolean isCache) {
					BitmapDrawable drawable = response.getDrawable();
					if (drawable != null) {
						setBackgroundDrawable(drawable);
					}
				}

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			};
			ImageLoaderUtil.loadImage(getContext(), url, listener);
		}
	}
	
	/**
	 * Starts a playVideo timing event on pause and ends it on ready, each tagged with the current
	 * item when the controller has one.
	 */
	private PlayerListener statsListener = new PlayMaskAdapter() {
		@Override
		public void onPause2(MediaPlayer mp) {
			super.onPause2(mp);
			if (getPlayController() != null) {
				PlayItem item = getPlayController().getCurrentItem();
				if (item != null) {
					TongJi.onEventStart(getContext(), "playVideo", item.getId(), item.getName());
				}
			}
			
		}
		
		@Override
		public void onReady() {
			super.onReady();
			if (getPlayController() != null) {
				PlayItem item = getPlayController().getCurrentItem();
				if (item != null) {
					TongJi.onEventEnd(getContext(), "playVideo", item.getId(), item.getName());
				}
			}
		};
	};
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The listener is registered only while attached and removed on detach, so a detached view
		// reports nothing.
		getPlayController().setListener(statsListener);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getPlayController().removeListener(statsListener);
	}
	
	public void setStillImageUrl(String url) {
		PlayViewMask mask = (PlayViewMask)getPlayMask();
		mask.setStillImage(url);
	}
	
	/**
	 * Splits the duration into five equal segments and jumps to the start of the next one. With
	 * duration 100000 and position 37000, the segment is 20000, n is 1 and the seek goes to 40000;
	 * when n is 5, nothing happens.
	 */
	public void seekForward() {
		if (duration == 0){
			return;
		}
		int n = position/(duration/5);
		if(n < 5){
			getPlayController().seekTo((duration/5)*(n+1));
		}
	}
	
	/**
	 * Jumps to the start of the previous segment. With the same numbers, n is 1 and the seek goes
	 * to 0; inside the first segment, nothing happens.
	 */
	public void seekBackward() {
		if (duration == 0){
			return;
		}
		int n = position/(duration/5);
		if(n > 0){
			getPlayController().seekTo((duration/5)*(n-1));
		}
	}
}
