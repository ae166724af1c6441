/*
 * Shows a top banner with flipping text for a product and an optional QR hint image. Once the
 * player is prepared, it asks the play mask to show it a second later, but only if a product is
 * set and the last loading state was not loading. show2 then fills the text, and onReady hides the
 * banner again. setContent only stores the product that show2 reads.
 */
package com.zalveno.qdguanghan.player.overlay;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.player.ui.widget.TextFlipView;
import com.zalveno.tvui.widget.mask.MaskAnimDirection;

import app.data.request.shop.model.SaleDetailResult;
import app.player.PlayMaskChild;

public class ShoppingBannerView extends PlayMaskChild {
	private FrameLayout bannerLayout;
	private TextFlipView textFlipView;
	private ImageView qrTipView;

	private SaleDetailResult.GalleryInfo product;
	private boolean dismissed = false;

	public ShoppingBannerView(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_tv_shopping_simple_banner, this);
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		bannerLayout = (FrameLayout) findViewById(R.id.bannerLayout);
		textFlipView = (TextFlipView) findViewById(R.id.textFlipView);
		qrTipView = (ImageView)findViewById(R.id.qrTip);
	}

	@Override
	public void onPrepared2(MediaPlayer mp) {
		super.onPrepared2(mp);
		// `dismissed` mirrors the latest value from onLoadingChanged, so a prepare that arrives
		// during loading schedules nothing.
		if (dismissed)
			return;
		if (product != null)
			postDelayed(new Runnable() {
				@Override
				public void run() {
					getPlayMask().showChild(getId());
				}
			}, 1000);
	}

	@Override
	public void hide() {
		textFlipView.stopFlipping();
	}

	@Override
	public boolean onMenuKey(KeyEvent event) {
		return false;
	}

	@Override
	public void onLoadingChanged(MediaPlayer mp, boolean isLoading) {
		super.onLoadingChanged(mp, isLoading);
		dismissed = isLoading;
	}

	@Override
	public void show2() {
		// Relies on a product being set; onPrepared2 schedules showing only in that case. Text
		// that is empty after trimming hides the banner layout instead of flipping.
		String text = product.getBannerText();
		if (TextUtils.isEmpty(text.trim())) {
			bannerLayout.setVisibility(View.GONE);
		} else {
			bannerLayout.setVisibility(View.VISIBLE);
			textFlipView.setText(text);
			textFlipView.startFlipping(-1, null);
		}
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
		return MaskAnimDirection.DOWN;
	}

	@Override
	public int getMaskGravity() {
		return Gravity.TOP;
	}

	@Override
	public void onReady() {
		super.onReady();
		// Posted, so the hide runs on a later pass of the view's message queue rather than inside
		// onReady.
		post(new Runnable() {
			@Override
			public void run() {
				getPlayMask().hideChild(getId());
			}
		});
	}

	public void setQrTipVisible(boolean visible) {
		// If the qrTip view is absent from the inflated layout, the call does nothing.
		if (qrTipView != null) {
			qrTipView.setVisibility(visible ? VISIBLE : GONE);
		}
	}

	public void setContent(SaleDetailResult.GalleryInfo galleryInfo) {
		// A null argument keeps any earlier product.
		if (galleryInfo == null) {
			return;
		}
		product = galleryInfo;
	}

	@Override
	public boolean onInteractionKey(KeyEvent event) {
		return false;
	}
}
