/*
 * Adds a sales info overlay and a banner to whatever overlays LiveInfoController supplies, and
 * reports itself as never seekable.
 */
package com.zalveno.qdguanghan.player.content;

import android.content.Context;

import app.player.PlayMaskChild;

import com.zalveno.qdguanghan.player.overlay.SalesInfoOverlay;
import com.zalveno.qdguanghan.player.ui.widget.BannerView;

import java.util.List;

/**
 * 在父类界面的基础上额外加入信息浮层和横幅
 */
public class WidgetContent extends LiveInfoController {

	public WidgetContent(Context context) {
		super(context);
	}

	@Override
	public boolean isSeekable() {
		return false;
	}

	@Override
	public void loadItems(List<PlayMaskChild> list) {
		// Parent overlays go in first, so these two follow them in the list.
		super.loadItems(list);
		list.add(new SalesInfoOverlay(getContext()));
		list.add(new BannerView(getContext()));
	}
}
