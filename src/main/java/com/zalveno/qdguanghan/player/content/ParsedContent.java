/*
 * Base for content sources described by JSON: parseJson fills protected fields that subclasses
 * read, and setRange records playback duration and position for them. getInfo hands out the parsed
 * tag, getIndex the source index, and getCount the start position, which setCurrentIndex
 * overwrites.
 */
package com.zalveno.qdguanghan.player.content;

import android.content.Context;

import app.core.data.net.api.model.content.ContentItem;
import app.player.PlayItem.PlayItemInfo;

import org.json.JSONObject;

public abstract class ParsedContent extends BaseContent {

	/**
	 * 内容的ID
	 */
	protected String contentId = "";
	/**
	 * 该内容的名称
	 */
	protected String contentName = "";

	/**
	 * 该内容的类型
	 */
	protected ContentItem.ContentType contentType = ContentItem.ContentType.Unknown;

	protected int sourceIndex = 0;

	protected PlayItemInfo tag = null;
	/**
	 * 对该内容进行初始化操作所希望的起始位置
	 */
	protected int startPosition = 0;

	protected String extra1 = "";

	protected String extra2 = "";

	protected String extra3 = "";

	protected int duration = 0;

	protected int position = 0;

	public ParsedContent(Context context) {
		super(context);
	}

	@Override
	public int getCount() {
		return startPosition;
	}

	@Override
	public int getIndex() {
		return sourceIndex;
	}

	@Override
	public void reset() {
		super.reset();
	}	

	@Override
	public void setCurrentIndex(int position) {
		// Reuses the start-position field, so getCount then returns this value.
		startPosition = position;
	}

	@Override
	public boolean parseJson(JSONObject json) {
		// BaseContent only checks for null, so any non-null object is accepted and missing keys
		// take the defaults below; optString gives an empty string for a missing key.
		if (super.parseJson(json)) {
			contentId = json.optString("contentId");

			contentName = json.optString("contentName");

			contentType = ContentItem.ContentType.fromValue(json

			.optString("contentType"));

			sourceIndex = json.optInt("sourceIndex", 1);

			// Clamped to at least 1: a value of 0 or -3 becomes 1.
			sourceIndex = Math.max(sourceIndex, 1);

			tag = new PlayItemInfo();

			// The tag's index is read from the tagRate key; its name is not set here.
			tag.index = json.optInt("tagRate", 0);

			startPosition = json.optInt("startPosition", 0);

			// Negative start positions become 0.
			startPosition = Math.max(startPosition, 0);

			extra1 = json.optString("extra1");
			extra2 = json.optString("extra2");
			extra3 = json.optString("extra3");
			return true;
		}
		return false;
	}

	
	@Override
	public PlayItemInfo getInfo() {
		return tag;
	}

	@Override
	public void setRange(int duration, int position) {
		this.duration = duration;
		this.position = position;
	}

}
