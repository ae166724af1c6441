/*
 * Common base for sources that load content through an ApiRequest: the constructor builds one
 * loader bound to this instance, and subclasses run their requests through getLoader so the
 * replies reach their own callback methods. convertItems turns fetched ContentItem lists into
 * PlayItems through PlayInfoFactory. The remaining overrides give fixed defaults that subclasses
 * replace.
 */
package com.zalveno.qdguanghan.player.content;

import android.content.Context;

import com.zalveno.qdguanghan.player.PlayInfoFactory;

import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import app.core.data.net.api.model.content.ContentItem;
import app.player.BaseSource;
import app.player.PlayItem;
import app.player.PlayItem.PlayItemInfo;
import app.player.PlayMaskChild;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public abstract class BaseContent extends BaseSource implements AppInstallCallback {

	private ApiRequest loader = null;

	public BaseContent(Context context) {
		super(context);
		// The loader gets this object as its callback and is built here, so it exists before any
		// subclass can call getLoader.
		loader = new ApiRequest(this);
	}

	/**
	 * 可重试的次数
	 */
	private int retryCount = 3;

	@Override
	public void loadItems(List<PlayMaskChild> items) {
	}

	/**
	 * 转换播放节目
	 * 
	 * @param docs
	 *            节目表
	 * @return 转化为统一格式的播放节目表
	 */
	protected List<PlayItem> convertItems(List<ContentItem> docs) {
		List<PlayItem> result = new ArrayList<PlayItem>();
		// Items the factory cannot build come back null and are skipped, so three docs with one
		// unbuildable give two items; an empty list gives an empty result.
		for (ContentItem item : docs) {
			PlayItem playItem = PlayInfoFactory.getInstance()
					.createFromContent(getContext(), item);
			if (playItem != null) {
				result.add(playItem);
			}
		}
		return result;
	}

	/**
	 * 获取存取器
	 * 
	 * @return 存取器
	 */
	protected ApiRequest getLoader() {
		return loader;
	}

	@Override
	public boolean isSeekable() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public void reset() {
		super.reset();
	}	

	/**
	 * 是否仍有剩余的重试次数，每次调用消耗一次
	 */
	@Override
	public boolean isValid() {
		// Post-decrement: starting from 3 it answers true, true, true, then false on every later
		// call.
		return retryCount-- > 0;
	}

	@Override
	public List<PlayItemInfo> getItems() {
		return Collections.emptyList();
	}

	@Override
	public int getCurrentIndex() {
		return 1;
	}

	@Override
	public void setCurrentIndex(int position) {
	}

	@Override
	public boolean parseJson(JSONObject json) {
		return null != json;
	}


	@Override
	public String getUrl() {
		return "";
	}

	@Override
	public boolean contains(PlayItemInfo tag) {
		return false;
	}
}
