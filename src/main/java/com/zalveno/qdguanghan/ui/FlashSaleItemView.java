/*
 * Shows one flash-sale product card with an image, a title, a price and a play badge for items
 * that have a video. setContent stores the item, bindInfo writes the text, and loadImage starts
 * the image load once per item. clear resets all of these so the view can be reused for another
 * item. getFocusPosView exposes the back image as the view to use for focus position.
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

/**
 * 限时抢购条目视图
 *
 */
public class FlashSaleItemView extends RelativeLayout implements FlashSaleBindable, FocusPosViewProvider {
    private ImageView backView;
    private ImageView imageView;
    private ImageView playView;
    private TextView promptBuyView;
    private TextView titleView;
    private TextView priceView;
    private View maskView;
    private ContentItem flashSale;
    private boolean loaded = false;

    public FlashSaleItemView(Context context) {
        super(context);
        initViews();
    }


    @Override
    public void bindInfo() {
        if (flashSale == null) {
            return;
        }
        titleView.setText(flashSale.getTitle());
        // The price is shown with two decimals, so 12.5 becomes ¥12.50.
        priceView.setText(String.format("¥%.2f", flashSale.getPrice()));
    }

    @Override
    public void loadImage() {
        if (flashSale == null) {
            return;
        }
        // The flag is reset only in clear, so clear must run before a different item's image can
        // load.
        if (loaded) {
            return;
        }
        loaded = true;
        String imageUrl = pickTitle(flashSale);
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(getContext()).load(imageUrl).into(imageView);
        }
    }

    /**
     * 载入标题布局
     */
    protected void inflateTitle() {
        // Subclasses may inflate another layout here. initViews looks up every flash_sale id right
        // after this call, so that layout must contain all of them.
        inflate(getContext(), R.layout.viewstub_flashsale_title, this);
    }

    /**
     * 清空图片和信息
     */
    @Override
    public void clear() {
        flashSale = null;
        loaded = false;
        promptBuyView.setVisibility(View.GONE);
        imageView.setImageDrawable(null);
        playView.setVisibility(View.GONE);
        titleView.setText("");
        priceView.setText("");
    }

    /**
     * This returns an image URL, trying the image first, then the poster, then the thumbnail. The
     * result can still be empty, and loadImage then skips the load.
     */
    protected String pickTitle(ContentItem programItem) {
        String title = programItem.getImageUrl();
        if (TextUtils.isEmpty(title)) {
            title = programItem.getPosterUrl();
            if (TextUtils.isEmpty(title)) {
                title = programItem.getThumbnailUrl();
            }
        }
        return title;
    }


    protected void initViews() {
        setFocusable(true);
        setLayoutParams(new LayoutParams(CategoryRecyclerView.itemHeight,
                CategoryRecyclerView.itemWidth));
        // Top and bottom padding are twice the shared item spacing; left and right padding are the
        // spacing once.
        setPadding(
                CategoryRecyclerView.itemSpacing,
                CategoryRecyclerView.itemSpacing * 2,
                CategoryRecyclerView.itemSpacing,
                CategoryRecyclerView.itemSpacing * 2);
        inflateTitle();
        backView = (ImageView) findViewById(R.id.flash_sale_back);
        imageView = (ImageView) findViewById(R.id.flash_sale_image);
        playView = (ImageView) findViewById(R.id.flash_sale_play);
        promptBuyView = (TextView) findViewById(R.id.flash_sale_prompt_buy);
        titleView = (TextView) findViewById(R.id.flash_sale_title);
        priceView = (TextView) findViewById(R.id.flash_sale_price);
        maskView = findViewById(R.id.flash_sale_mask);
        // The mask and the buy prompt start hidden. clear hides the prompt again.
        maskView.setVisibility(View.GONE);
        promptBuyView.setVisibility(View.GONE);
    }

    /**
     * 获取焦点背景视图
     */
    @Override
    public View getFocusPosView() {
        return backView;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    public void setContent(ContentItem content) {
        this.flashSale = content;
        // This is the only place the badge is turned on. Reusing the view for an item without a
        // video relies on clear having hidden it first.
        if (!TextUtils.isEmpty(content.getVideoUrl())) {
            playView.setVisibility(VISIBLE);
        }
    }

    @Override
    public String toString() {
        // Includes the title so log output shows which card this is; a view with no item prints
        // only the default description.
        return (flashSale == null ? "" : flashSale.getTitle()) + "  " + super.toString();
    }
}
