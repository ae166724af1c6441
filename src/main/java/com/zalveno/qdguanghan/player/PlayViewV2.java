/*
 * A resumable player view that shows a still image until playback is ready, and turns off
 * TextureView and screen-off support on a list of devices. The still URL can be set before or
 * after the mask exists: setImageStill stores it, and createPlayMask applies it when the mask is
 * built. The inner mask shows the still on prepare and hides it when playback is ready or loading
 * stops. It also records position and duration from seek ranges and sets the maskShown flag that
 * isStillShowing returns.
 */
package com.zalveno.qdguanghan.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.zalveno.appbase.app.AppManager;
import com.zalveno.qdguanghan.player.overlay.BufferLoadingView;
import com.zalveno.qdguanghan.player.ui.widget.StillImageView;
import com.zalveno.utils.TongJi;

import app.player.PlayItem;
import app.player.PlayMaskChild;
import app.player.PlayMaskView;
import app.player.PlayViewBase;
import app.player.PlayerError;

import java.util.List;

public class PlayViewV2 extends PlayViewBase {

	public PlayViewV2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onPlayEvent(PlayerError error, int type, String msg) {
		return false;
	}

	@Override
	public boolean canResume() {
		return true;
	}	

	private int duration = 0;
	private int position = 0;
	
	public int getDuration() {
		return duration;
	}
	
	public int getPosition() {
		return position;
	}	
	
	// Returns false for the devices matched by the system properties below
	public static boolean isDeviceSupported() {
		String letvName = AppManager.getSystemProperty("ro.letv.product.name");
		if (!TextUtils.isEmpty(letvName) && letvName.indexOf("C1S") >= 0) {
			return false;
		}
		String chip = AppManager.getSystemProperty("ro.yunos.product.chip");
		if (!TextUtils.isEmpty(chip) && chip.indexOf("amlogic") >= 0) {
			return false;
		}
		String deviceMode = AppManager.getSystemProperty("ro.build.devicemode");
		if (!TextUtils.isEmpty(deviceMode) && deviceMode.indexOf("S-BoxR140A") >= 0) {
			return false;
		}
		String board = AppManager.getSystemProperty("ro.product.board");
		String product = AppManager.getSystemProperty("ro.build.product");
		// A listed substring anywhere in the build product excludes the device.
		if (!TextUtils.isEmpty(product)) {
			if (product.indexOf("tclm6") >= 0) {
				return false;
			}
			if (product.indexOf("mt5882") >= 0) {
				return false;
			}
			if (product.indexOf("tcla3") >= 0) {
				return false;
			}
			if (product.indexOf("tcl_901") >= 0) {
				return false;
			}
			if (product.indexOf("rtd299x_tv030") >= 0) {
				return false;
			}			
		}
		// The board is checked only for products containing ChangHong, and such a product is also
		// excluded when its board contains mt5399.
		if (!TextUtils.isEmpty(product) && product.indexOf("ChangHong") >= 0) {
			if (board.indexOf("mt5399") >= 0) {
				return false;
			}			
		}
		return true;
	}

	@Override
	public PlayMaskView createPlayMask() {
		// Built lazily once, and the stored URL is applied at creation so a URL set earlier is not
		// lost.
		if (mask == null){
			mask = new PlayViewV2Mask(getContext());
			((PlayViewV2Mask)mask).setStillImageUrl(stillImageUrl);
		}
		return mask;
	}

	@Override
	public boolean supportsTextureView() {
		// Both capabilities need the device check and the base class to agree.
		return isDeviceSupported() && super.supportsTextureView();
	}
	
	@Override
	public boolean supportsScreenOff() {
		return isDeviceSupported() && super.supportsScreenOff();
	}

	/**
	 * Set to true in onReady and reset to false on every loading change, including the one that
	 * starts loading.
	 */
	private boolean maskShown = false;
	private PlayViewV2Mask mask = null;
	private String stillImageUrl = null;
	public class PlayViewV2Mask extends PlayMaskView {

		private PlayMaskChild childView = null;
		private StillImageView windowView = null;

		public PlayViewV2Mask(Context context) {
			super(context);
			initChildren(context);
		}

		private void initChildren(Context context) {
			childView = new BufferLoadingView(getContext());
			windowView = new StillImageView(getContext());
		}

		@Override
		public void onPrepared2(MediaPlayer mp) {
			super.onPrepared2(mp);
			// The still is shown as soon as the player is prepared, and a playAtWindow event is
			// logged for the current item.
			activateChild(windowView.getId());
			PlayItem item = PlayViewV2.this.getPlayController().getCurrentItem();
			TongJi.onEvent(getContext(), "playAtWindow", item.getId(), item.getName());
		}
		
		@Override
		public void onSeekRange(int position, int duration, int percent) {
			super.onSeekRange(position, duration, percent);
			PlayViewV2.this.duration = duration;
			PlayViewV2.this.position = position;
		}
		
		@Override
		public void onLoadingChanged(MediaPlayer mp, boolean isLoading) {
			// Cleared before the base call, so it is already false while the base class handles
			// the change.
			maskShown = false;
			super.onLoadingChanged(mp, isLoading);
			if(!isLoading){
				deactivateChild(windowView.getId());
				duration = 0;
				PlayViewV2.this.position = 0;
			}
		}
		
		@Override
		public void onReady() {
			super.onReady();
			deactivateChild(windowView.getId());
			maskShown = true;
			duration = 0;
			PlayViewV2.this.position = 0;
		}

		public void setStillImageUrl(String url) {
			windowView.setStillImageUrl(url);
		}

		@Override
		public void populateCommonChildren(List<PlayMaskChild> children) {
			children.add(childView);
			children.add(windowView);
		}
	}
	
	public boolean isStillShowing() {
		return maskShown;
	}
	
	public void setImageStill(String url) {
		// Empty URLs are ignored and leave any earlier URL in place.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		stillImageUrl = url;
		if (mask != null) {
			mask.setStillImageUrl(stillImageUrl);
		}
	}
}
