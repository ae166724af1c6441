/*
 * Fills and shows a bottom panel with a product's seller names, number, name, total price,
 * discount, payment option and postage. It asks the play mask to show it a second after playback
 * is prepared, and hides it when playback completes. setContent fills the views only once and
 * ignores later calls, because the payment option area comes from a ViewStub, which can be
 * inflated only once.
 */
package com.zalveno.qdguanghan.player.overlay;

import android.content.Context;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.mask.MaskAnimDirection;

import app.data.request.shop.model.SaleDetailResult;
import app.player.PlayMaskChild;

public class ShoppingInfoView extends PlayMaskChild {
	private TextView cpNameView;
	private TextView cpSubNameView;
	private TextView salesNoView;
	private TextView nameView;
	private TextView salePrice1View;
	private TextView salePrice2View;
	private View discountLayout;
	private TextView discountView;
	private TextView fakePriceView;
	private TextView postPriceView;

	private ViewStub viewStub;
	private boolean contentSet = false;

	public ShoppingInfoView(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_tv_shopping, this);
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));

		cpNameView = (TextView) findViewById(R.id.cpName);
		cpSubNameView = (TextView) findViewById(R.id.cpSubName);
		// The sub-name stays hidden even though setContent gives it text.
		cpSubNameView.setVisibility(GONE);
		salesNoView = (TextView) findViewById(R.id.salesNo);
		nameView = (TextView) findViewById(R.id.name);
		salePrice1View = (TextView) findViewById(R.id.salePrice1);
		salePrice2View = (TextView) findViewById(R.id.salePrice2);
		discountLayout = findViewById(R.id.discountLayout);
		discountView = (TextView) findViewById(R.id.discount);
		fakePriceView = (TextView) findViewById(R.id.fakePrice);
		// Strike-through marks the pre-discount price shown in the discount block.
		fakePriceView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		postPriceView = (TextView) findViewById(R.id.postPrice);
		viewStub = (ViewStub) findViewById(R.id.viewStub);
	}

	@Override
	public void onPrepared2(MediaPlayer mp) {
		super.onPrepared2(mp);
		scheduleRunnable(new Runnable() {
			@Override
			public void run() {
				getPlayMask().showChild(getId());
			}
		}, 1000);
	}

	@Override
	public void hide() {

	}

	@Override
	public boolean onMenuKey(KeyEvent event) {
		return false;
	}

	@Override
	public void show2() {

	}

	@Override
	public boolean isControllerShowing() {
		return false;
	}

	@Override
	public MaskAnimDirection getMaskAnimDirection() {
		return MaskAnimDirection.UP;
	}

	@Override
	public int getMaskGravity() {
		return Gravity.BOTTOM;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		super.onCompletion(mp);
		getPlayMask().hideChild(getId());
	}

	public void setContent(SaleDetailResult.GalleryInfo galleryInfo) {
		// `contentSet` keeps this to one run; a second ViewStub.inflate would throw, because the
		// stub leaves the view hierarchy on its first inflate.
		if (galleryInfo == null || contentSet) {
			return;
		}
		contentSet = true;

		cpNameView.setText(galleryInfo.getCpName());
		cpSubNameView.setText(galleryInfo.getCpSubName());
		salesNoView.setText("商品编号：" + galleryInfo.getProductNumber());
		nameView.setText(galleryInfo.getName());
		// The shown price is sale plus postage, split into whole and cents: 12.5 + 6 = 18.5,
		// rounded to 1850, gives "18" and ".50".
		salePrice1View.setText(String
				.format("%d", Math.round((galleryInfo.getSalePrice() + galleryInfo.getPostPrice()) * 100) / 100));
		salePrice2View.setText(String.format(".%02d",
				Math.round((galleryInfo.getSalePrice() + galleryInfo.getPostPrice()) * 100) % 100));
		// Discount strings "10" and "0" hide the discount block; any other value shows it together
		// with the original price.
		if ("10".equals(galleryInfo.getDiscount()) || "0".equals(galleryInfo.getDiscount())) {
			discountLayout.setVisibility(View.GONE);
		} else {
			discountLayout.setVisibility(View.VISIBLE);
			discountView.setText(galleryInfo.getDiscount());
			fakePriceView.setText(String.format("￥%.2f元", galleryInfo.getOriginalPrice()));
		}

		// the first option of type 0 is shown as the phone order option
		boolean isSpecial = false;
		// The first pay type with mode 0 selects the phone layout, and its text goes into the
		// freshly inflated text view. If there is none, the not-supported layout is inflated, so
		// each call inflates exactly one layout.
		for (SaleDetailResult.GalleryInfo.PayType item : galleryInfo.getPayTypes()) {
			if (item.getPayMode() == 0) {
				isSpecial = true;
				viewStub.setLayoutResource(R.layout.view_tv_shopping_option_item_phone);
				viewStub.inflate();
				((TextView) findViewById(R.id.text)).setText(item.getText());
				break;
			}
		}
		if (!isSpecial) {
			viewStub.setLayoutResource(R.layout.view_tv_shopping_option_item_phone_not_supported);
			viewStub.inflate();
		}

		// Positive postage shows the amount included; zero or less shows free postage.
		if (0F < galleryInfo.getPostPrice()) {
			postPriceView.setText(String.format("（含运费：%.2f元）",
					galleryInfo.getPostPrice()));
		} else {
			postPriceView.setText("（免运费）");
		}
	}

	@Override
	public boolean onInteractionKey(KeyEvent event) {
		return false;
	}
}
