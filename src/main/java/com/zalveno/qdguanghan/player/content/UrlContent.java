/*
 * Plays a stream named directly by a URL in its JSON, with no network lookup: parseJson stores the
 * type, title and address, and prepare reports success after a short delay. Nearly every other
 * query answers null, false, 0 or a fixed value, and reset, stop, setRange and loadItems do
 * nothing.
 */
package com.zalveno.qdguanghan.player.content;

import android.content.Context;

import app.core.data.net.api.model.content.ContentItem.ContentType;
import app.player.BaseSource;
import app.player.PlayItem;
import app.player.PlayItem.PlayItemInfo;
import app.player.PlayItem.PlayItemListener;
import app.player.PlayMaskChild;
import app.player.PlayerError;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UrlContent extends BaseSource {

	/**
	 * 内容类型
	 */
	private ContentType contentType;

	/**
	 * 内容标题
	 */
	private String contentTitle;

	/**
	 * 播放地址
	 */
	private String playUrl;

	public UrlContent(Context context) {
		super(context);
	}

	@Override
	public boolean isSeekable() {
		// Only LIVE is unseekable; before parseJson the type is null, so the source counts as
		// seekable.
		return contentType != ContentType.LIVE;
	}

	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public String getName() {
		return contentTitle;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public PlayItemInfo getInfo() {
		return null;
	}

	@Override
	public List<PlayItemInfo> getItems() {
		return null;
	}

	@Override
	public String getUrl() {
		return null;
	}

	@Override
	public void loadItems(List<PlayMaskChild> items) {

	}

	@Override
	public String getTitleAt(int index) {
		// Ignores the index and hands back the play address.
		return playUrl;
	}

	@Override
	public boolean contains(PlayItemInfo tag) {
		return false;
	}

	@Override
	public boolean isItemAt(int index) {
		return false;
	}

	@Override
	public List<PlayItem> getSiblings() {
		return null;
	}

	@Override
	public void prepare(final PlayItemListener callback, boolean active) {
		setCallback(callback);
		// The success notice is sent 500 ms later from the Timer's thread, not the caller's; the
		// task cancels the timer so its thread ends after this single run.
		final Timer timer = new Timer();
		timer.schedule(
			new TimerTask() {
				@Override
				public void run() {
					notifyCallback(true, PlayerError.UNKOWN_ERROR, "");
					timer.cancel();
				}
			}, 500);
	}

	@Override
	public void reset() {

	}

	@Override
	public int getCurrentIndex() {
		return 1;
	}

	@Override
	public void setCurrentIndex(int position) {

	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public int getIndex() {
		return 0;
	}

	@Override
	public void setRange(int duration, int position) {
		
	}

	@Override
	public boolean parseJson(JSONObject json) {
		if (null != json) {
			// Missing keys yield empty strings rather than null, so an absent type goes to
			// fromValue as an empty string.
			contentType = ContentType.fromValue(json.optString("contentType"));
			json.optString("contentId");
			contentTitle = json.optString("contentTitle");
			playUrl = json.optString("playUrl");
			return true;
		}
		return false;
	}

	@Override
	public void stop() {
		
	}

}
