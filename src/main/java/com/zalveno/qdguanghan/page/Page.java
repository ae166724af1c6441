/*
 * Defines the page contract: set up with a provider and layout config, notified of visibility,
 * released, and exposing its view and indicator item.
 */
package com.zalveno.qdguanghan.page;

import android.view.View;

import com.zalveno.qdguanghan.page.item.Item;

import sdk.common.net.protocol.api.model.CategoryModel;

import org.json.JSONObject;

public interface Page {
	public void init(CategoryModel.ContentProvider dp,
			JSONObject jsonConfig);
	public void onPageShow(boolean show);
	public void release();
	View getPageView();
	Item getPageIndicatorItem();
}
