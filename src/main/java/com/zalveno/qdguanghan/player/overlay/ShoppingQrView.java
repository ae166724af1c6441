/*
 * Shows a top panel with a product's QR code image, loaded over the network each time the panel is
 * shown. setContent picks the first pay type with a positive QR flag. That choice drives
 * isControllerShowing, the linked banner's QR hint and the menu's up-key switch. show2 and hide
 * keep the up-key, the hint and focus in step, and the `visible` flag makes a repeated show or
 * hide do nothing.
 */
package com.zalveno.qdguanghan.player.overlay;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.player.PlayMaskV2;
import com.zalveno.tvui.volley.ImageLoaderUtil;
import com.zalveno.tvui.volley.ImageRequestHelper;
import com.zalveno.tvui.widget.mask.MaskAnimDirection;
import com.zalveno.utils.TongJi;

import app.data.request.shop.model.SaleDetailResult;
import app.player.KeyController;
import app.player.PlayMaskChild;
import com.android.volley.VolleyError;

public class ShoppingQrView extends PlayMaskChild {
	private ImageView qrImage;
	private View progressView;
	private SaleDetailResult.GalleryInfo product;
	private ShoppingBannerView bannerView;
	private SaleDetailResult.GalleryInfo.PayType selectedItem;
	private boolean visible = false;

	public ShoppingQrView(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_tv_shopping_qr,
				this);
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		qrImage = (ImageView) findViewById(R.id.shop_detail_play_img);
		FrameLayout qrImageFL = (FrameLayout) findViewById(R.id.shop_detail_play);
		progressView = findViewById(R.id.shop_detail_play_progress);
		setFocusable(true);
	}

	@Override
	public void hide() {
		// Repeated hide calls do nothing until show2 runs again.
		if (!visible)
			return;
		visible = false;

		KeyController controller = getPlayMask();
		if (controller instanceof PlayMaskV2) {
			PlayMaskV2 c = (PlayMaskV2) controller;
			c.getMenuView().setEnableUpKey(false);
		}

		// The QR drawable is cleared only inside this branch, that is, only when a banner is
		// linked.
		if (bannerView != null) {
			bannerView.setQrTipVisible(true);
			qrImage.setImageDrawable(null);
		}

		clearFocus();
	}

	@Override
	public boolean onMenuKey(KeyEvent event) {
		// Claims DPAD_UP from the menu only while the panel is hidden.
		return !visible && KeyEvent.KEYCODE_DPAD_UP == event.getKeyCode();
	}

	@Override
	public void show2() {
		if (visible)
			return;
		visible = true;

		KeyController controller = getPlayMask();
		if (controller instanceof PlayMaskV2) {
			PlayMaskV2 c = (PlayMaskV2) controller;
			c.getMenuView().setEnableUpKey(true);
		}

		if (bannerView != null) {
			bannerView.setQrTipVisible(false);
		}

		requestFocus();
		// Needs a product from setContent. The progress view is hidden only once a drawable
		// arrives; an error leaves it showing.
		ImageLoaderUtil.loadImage(getContext(), product.getQrCodeUrl(),
				new ImageRequestHelper.ImageListener() {
					@Override
					public void onResponse(ImageRequestHelper.ImageResponse response,
								  boolean immediate) {
						if (response != null && response.getDrawable() != null) {
							qrImage.setImageDrawable(response.getDrawable());
							progressView.setVisibility(View.GONE);
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});

		// Records an analytics event with the product's name and id each time the panel actually
		// opens.
		TongJi.onEvent(getContext(), "displayQRCodeAtPlaying",
				product.getName(), product.getId());
	}

	@Override
	public boolean isControllerShowing() {
		// True only when setContent found a pay type with a positive QR flag.
		return selectedItem != null;
	}

	@Override
	public MaskAnimDirection getMaskAnimDirection() {
		return MaskAnimDirection.DOWN;
	}

	@Override
	public int getMaskGravity() {
		return Gravity.TOP;
	}

	public void setContent(SaleDetailResult.GalleryInfo galleryInfo) {
		if (galleryInfo == null) {
			return;
		}
		product = galleryInfo;

		// Reset first, so a product without QR pay types clears an earlier pick.
		selectedItem = null;
		for (SaleDetailResult.GalleryInfo.PayType i : product.getPayTypes()) {
			if (i.getQrCodeFlag() > 0) {
				selectedItem = i;
				break;
			}
		}

		if (bannerView != null) {
			bannerView.setQrTipVisible(selectedItem != null);
		}
		KeyController controller = getPlayMask();
		if (controller instanceof PlayMaskV2) {
			PlayMaskV2 c = (PlayMaskV2) controller;
			// The up-key is on only when there is no QR option; show2 later turns it on and hide
			// turns it off.
			c.getMenuView().setEnableUpKey(selectedItem == null);
		}
	}

	public void setTvShoppingSimpleBanner(ShoppingBannerView bannerView) {
		this.bannerView = bannerView;
		// Pushes the current hint state at once, so the hint ends up right whichever of this and
		// setContent runs first.
		bannerView.setQrTipVisible(selectedItem != null);
	}

	@Override
	public boolean onInteractionKey(KeyEvent event) {
		switch (event.getKeyCode()) {
			// Back hides only this panel through the mask and consumes the key.
			case KeyEvent.KEYCODE_BACK:
				getPlayMask().hideChild(getId());
				return true;
		}
		return false;
	}


}
