/*
 * Displays a ContentItem as a poster tile built on PageTitles: a stub layout is inflated holding
 * an upper title band, a lower price band and a "new" tag. setData stores the item and refills the
 * texts. Every selection change refills them again and swaps the title band between dark-on-light
 * and light-on-dark. The tile also exposes its foreground image as a mirror source and reports
 * whether that image is loaded.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.ContentPage.Playable;
import com.zalveno.tvui.widget.MirrorView;

import app.core.data.net.api.model.content.ContentItem;
import app.dialog.ChildSelectListener;
import app.core.dialog.widget.PageTitles;

public class PosterItemView extends PageTitles implements ChildSelectListener, MirrorView.MirrorSource, Playable {
	private ImageView newTag;
	private View lowerLayout;
	private TextView upperText;
	private TextView lowerLeftText;
	
	// model
	private ContentItem video;

	public PosterItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// The stub's layout is set and inflated before the findViewById lookups below, since those
		// ids exist only in the inflated layout.
		getViewStub().setLayoutResource(R.layout.viewstub_shopcontentposter);
		getViewStub().inflate();

		RelativeLayout title2 = (RelativeLayout) findViewById(R.id.title_big);
		upperText = (TextView) findViewById(R.id.upperTextView);
		lowerLeftText = (TextView) findViewById(R.id.lowerLeftTextView);
		lowerLayout = findViewById(R.id.lowerLayout);
		newTag = (ImageView) findViewById(R.id.new_tag);

		getBackgroundView().setDefaultImageResId(R.drawable.newui_default_square_stereoscopic);

		// 255 * 7 / 10 is 178 in integer arithmetic, which makes a white backing about 70% opaque.
		lowerLayout.setBackgroundColor(Color.argb(255 * 7 / 10, 255, 255, 255));
		upperText.setBackgroundColor(Color.argb(255 * 7 / 10, 255, 255, 255));
	}

	private void refreshData() {
		// Before setData there is no item, so the texts and the lower band keep whatever the
		// layout defines.
		if (video == null) {
			return;
		}
		
		upperText.setText(video.getTitle());
		// The displayed price is the price plus the extra charge, formatted with two decimals
		// using the default locale, e.g. 9.9 + 1 gives "10.90".
		String price = String.format("%.2f", video.getPrice() + video.getExtraCharge());
		lowerLeftText.setText(price);
		lowerLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void setNewTagVisible(final boolean visible, long delayMillis) {
		// Posted with a delay, so the tag changes only after delayMillis. Even a delay of 0
		// applies on a later pass of the message queue.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				newTag.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}, delayMillis);
	}

	// ChildSelectListener
	@Override
	public void onChildViewSelected(View selectedView, boolean selected) {
		refreshData();
		if(selected)
		{
			upperText.setTextColor(Color.WHITE);
			// Selected titles get white text on black at alpha 222. Deselected ones go back to
			// black text on the 70% white backing used in init.
			upperText.setBackgroundColor(Color.argb(222, 0, 0, 0));
		}
		else
		{
			upperText.setTextColor(Color.BLACK);
			upperText.setBackgroundColor(Color.argb(255 * 7 / 10, 255, 255, 255));
		}
	}

	@Override
	public boolean isImageLoaded() {
		// Counts as loaded only once the view has been laid out with a non-zero size and its
		// foreground ImageView holds a drawable.
		return (getWidth() > 0 && getHeight() > 0) && getForegroundView().getDrawable() != null ;
	}

	@Override
	public boolean isNewTagVisible() {
		return newTag.getVisibility() == View.VISIBLE;
	}

	@Override
	public View getMirrorSourceView() {
		return getForegroundView();
	}

	public void setData(ContentItem data) {
        video = data;
        refreshData();
    }
}
