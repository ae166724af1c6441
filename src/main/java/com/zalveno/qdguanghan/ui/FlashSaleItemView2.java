/*
 * Flash-sale tile that shows a content item's image, title and price, plus a buy prompt while
 * selected and an optional mask overlay. A caller sets the item with setContent, then calls
 * bindInfo and loadImage. clear empties the views and resets the load flag so the tile can be
 * reused for another item. Subclasses swap the layout by overriding inflateTitle and the image
 * choice by overriding getImageUrl.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.FocusPosViewProvider;

import app.core.data.net.api.model.content.ContentItem;

public class FlashSaleItemView2 extends RelativeLayout implements FlashSaleBindable, FocusPosViewProvider {

	private ImageView backView;
	private ImageView imageView;
	private TextView promptBuyView;
	private TextView titleView;
	private TextView priceView;
	private View maskView;

	private ContentItem content = null;
	/**
	 * Set once loadImage starts, so later calls do nothing until clear resets it.
	 */
	private boolean imageLoaded = false;
	private boolean promptEnabled = true;

	public FlashSaleItemView2(Context context) {
		super(context);
		initViews();
	}

	@Override
	public void bindInfo() {
		if(null == content){
			return;
		}
		titleView.setText(content.getTitle());
		// Two decimals after the ¥ sign, e.g. a price of 12.5 becomes "¥12.50".
		priceView.setText(String.format("¥%.2f",content.getPrice()));
	}

	@Override
	public void loadImage() {
		if(null == content || imageLoaded){
			return;
		}
		// The flag is set before the URL check, so an item with no usable URL is not retried
		// either.
		imageLoaded = true;
		String imageUrl = getImageUrl(content);
		if( !TextUtils.isEmpty(imageUrl) ){
			Glide.with(getContext()).load(imageUrl).into(imageView);
		}
	}

	@Override
	public void clear() {
		this.content = null;
		this.imageLoaded = false;
		promptBuyView.setVisibility(View.GONE);
		imageView.setImageDrawable(null);
		titleView.setText("");
		priceView.setText("");
	}

	/**
	 * Fallback order is main image, then thumbnail, then wide image; if all are empty, the
	 * wide-image value is returned as is.
	 */
	protected String getImageUrl(ContentItem content){
		String result = content.getImageUrl();
		if( TextUtils.isEmpty(result)){
			result = content.getThumbnailUrl();
			if(TextUtils.isEmpty(result)){
				result = content.getWideImageUrl();
			}
		}
		return result;
	}

	/**
	 * Runs from the constructor, so an override executes before subclass field initializers. Every
	 * ID looked up below must exist in the layout that inflateTitle inflates.
	 */
	protected void initViews(){
		setFocusable(true);
		LayoutParams lp = new LayoutParams(LimitedShoppingRecyclerView.itemHeight, LimitedShoppingRecyclerView.itemWidth);
		setLayoutParams(lp);
		int padding = LimitedShoppingRecyclerView.itemSpacing;
		setPadding(padding, padding * 2, padding, padding * 2);

		inflateTitle();

		backView = (ImageView)findViewById(R.id.flash_sale_back);
		imageView = (ImageView)findViewById(R.id.flash_sale_image);
		promptBuyView = (TextView)findViewById(R.id.flash_sale_prompt_buy);
		titleView = (TextView)findViewById(R.id.flash_sale_title);
		priceView = (TextView)findViewById(R.id.flash_sale_price);
		maskView = findViewById(R.id.flash_sale_mask);
	}

	/**
	 * 子类填充主要框架
	 */
	protected void inflateTitle(){
		inflate(getContext(), R.layout.viewstub_flashsale_title, this);
	}

	@Override
    public View getFocusPosView(){
		return backView;
	}

	public void setMaskVisible(boolean visible){
		// INVISIBLE keeps the mask's layout space while it is hidden.
		maskView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPromptEnabled(boolean enabled){
		this.promptEnabled = enabled;
	}

	public void setContent(ContentItem content) {
		this.content = content;
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// With the prompt disabled, selection leaves the prompt's visibility unchanged.
		if(promptEnabled){
			promptBuyView.setVisibility(selected ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( null == content ? "" : content.getTitle()).append("  ").append(super.toString());
		return sb.toString();
	}
}
