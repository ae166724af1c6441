/*
 * Turns a menu entry into a playable child source. parseJson reads the entry's id, name, type and
 * source index; prepare requests its content list, and onDataLoaded either follows the first
 * item's source with a second request or, for a list reply, drops unsupported types, keeps the
 * rest as siblings and plays the item at the source index. Playing builds a child through
 * PlayInfoFactory and prepares it with this source's callback. Most queries are then forwarded to
 * that child and answer null or a default while there is none. Position and tag are kept here so
 * each new child starts from them.
 */
package com.zalveno.qdguanghan.player.content;

import android.content.Context;
import android.text.TextUtils;

import com.zalveno.qdguanghan.player.PlayInfoFactory;

import app.config.AppConfig;
import app.data.RecordItem;
import app.data.RecordListener;
import app.data.RecordStore;
import lib.core.protocol.Request;
import app.api.request.ContentSource;
import sdk.common.net.protocol.api.model.ContentResult;
import app.core.data.net.api.model.content.ContentItem;
import app.core.data.net.api.model.content.ContentItem.ContentType;
import app.player.BaseSource;
import app.player.PlayItem;
import app.player.PlayItem.PlayItemInfo;
import app.player.PlayItem.PlayItemListener;
import app.player.PlayMaskChild;
import app.player.PlayerError;
import lib.core.protocol.AppInstallCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 影片菜单内容
 */
public class MenuContent extends BaseContent implements AppInstallCallback,
		RecordListener {

	/**
	 * Set by parseJson; null until then.
	 */
	private String contentId = null;

	private List<PlayItem> relatedContents;

	/**
	 * 该内容的名称
	 */
	protected String contentName = "";

	/**
	 * 该内容的类型
	 */
	protected ContentItem.ContentType contentType = ContentItem.ContentType.Unknown;

	/**
	 * Filtered list of playable items; null until a list reply arrives, after which prepare uses
	 * it instead of sending a request.
	 */
	private ContentResult sourceList = null;

	/**
	 * The child source now playing; each playItem call resets it and puts a new one in its place.
	 */
	private PlayItem currentContent = null;

	/**
	 * 当前播放的内容所对应的index，不是当前的position
	 */
	private int index = 0;

	private PlayItemInfo currentTag = null;

	/**
	 * 当前的position
	 */
	private int position = 0;

	public MenuContent(Context context) {
		super(context);
	}

	/**
	 * 保存播放记录
	 */

	private void saveRecord(String recordType) {
		// The record always carries zero position and duration and empty extras.
		RecordItem record = new RecordItem();
		record.setRecordType(recordType);
		record.setContentId(contentId);
		record.setContentName(contentName);
		record.setContentType(contentType);
		record.setStatus("1");
		record.setExtra1("");
		record.setExtra2("");
		record.setExtra3("");
		record.setPosition("0");
		record.setDuration("0");
		RecordStore.addRecord(getContext(), record);
	}

	/**
	 * 播放该内容
	 */
	private void playItem(ContentItem item) {
		PlayInfoFactory factory = PlayInfoFactory.getInstance();
		String contentId = item.getId();
		String contentName = item.getName();
		ContentType contentType = item.getType();
		// The child JSON carries the remembered position and the current tag's index, or 0 when no
		// tag is set.
		JSONObject json = factory.buildContentJson(contentId, contentName,
				contentType, 0, currentTag != null ? currentTag.index : 0,
				position, "", "", "");
		// The previous child is reset before its reference is overwritten.
		if (currentContent != null) {
			currentContent.reset();
		}
		currentContent = PlayInfoFactory.getInstance().createFromAction(
				getContext(), "com.zalveno.action.content", json.toString());
		if (currentContent != null) {
			// The child gets the remembered position and tag before prepare, so it starts where
			// this source was told to.
			currentContent.setCurrentIndex(position);
			currentContent.contains(currentTag);
			currentContent.prepare(getCallback(), true);
		} else {
			// A null child means the factory could not build one, and the callback hears a
			// failure.
			notifyCallback(false, PlayerError.UNKOWN_ERROR, "");
		}
	}

	/**
	 * 过滤无效播放节目，只保留支持播放的内容
	 */
	private void filterItems(ArrayList<ContentItem> items) {
		for (Iterator<ContentItem> it = items.iterator(); it.hasNext();) {
			ContentItem item = it.next();
			// Only the listed types survive; any other type is removed in place through the
			// iterator, which avoids a ConcurrentModificationException during the loop.
			switch (item.getType()) {
			case TV:
			case MUSIC:
			case VIDEO:
			case MOVIE:
			case SHOW:
			case SHOP:
			case AD:
			case NEWS:
			case LIVE:
				break;
			default:
				it.remove();
				break;
			}
		}
	}

	@Override
	public String getTitleAt(int index) {
		if (null != currentContent) {
			return currentContent.getTitleAt(index);
		}
		return null;
	}

	@Override
	public int getCount() {
		// Returns the last position passed to setCurrentIndex.
		return position;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public String getName() {
		if (null != currentContent) {
			return currentContent.getName();
		}
		return null;
	}

	@Override
	public void loadItems(List<PlayMaskChild> items) {
		super.loadItems(items);
		if (currentContent != null) {
			// BaseContent adds no overlays, so the list gets the child's overlays, and only when
			// the child is a BaseSource.
			if (currentContent instanceof BaseSource) {
				((BaseSource) currentContent).loadItems(items);
			}
		}
	}

	@Override
	public void onProtocolFailed(Request request) {
		notifyCallback(false, PlayerError.UNKOWN_ERROR, "");
	}

	public List<PlayItem> getRelatedContents() {
		return relatedContents;
	}

	@Override
	public boolean isSeekable() {
		return false;
	}

	@Override
	public String getId() {
		if (null != currentContent) {
			return currentContent.getId();
		}
		return null;
	}

	@Override
	public void onStart() {
		String contentId = this.contentId;
		if (!TextUtils.isEmpty(contentId)) {
			RecordItem record = new RecordItem();
			record.setRecordType("favorite");
			record.setContentId(contentId);
			RecordStore.removeRecord(getContext(), record);
		}
	}

	@Override
	public void prepare(PlayItemListener callback, boolean active) {
		setCallback(callback);
		// The first call fetches one item for the content id; once the list exists, prepare
		// replays the item at index without a request.
		if (sourceList == null) {
			ContentSource request = new ContentSource(getContext(), AppConfig.getInstance());
			request.setCacheEnabled(false);
			request.setContentId(contentId);
			request.setPageSize(1);
			request.setPageNo(1);
			request.execute(getLoader());
		} else {
			// index was wrapped into range by isItemAt when the list arrived.
			playItem(sourceList.getItems().get(index));
		}

	}

	@Override
	public void reset() {
		super.reset();
		if (currentContent != null) {
			currentContent.reset();
		}
	}

	@Override
	public List<PlayItemInfo> getItems() {
		if (currentContent != null) {
			return currentContent.getItems();
		}
		return super.getItems();
	}

	@Override
	public boolean isActive() {
		String contentId = this.contentId;
		if (!TextUtils.isEmpty(contentId)) {
			return RecordStore.hasRecord(getContext(), "favorite", contentId);
		}
		return false;
	}

	/**
	 * 保存当前的position
	 */
	@Override
	public void setCurrentIndex(int position) {
		// Kept even without a child so playItem can hand it to the next one.
		this.position = position;
		if (currentContent != null) {
			currentContent.setCurrentIndex(position);
		} else {
			super.setCurrentIndex(position);
		}
	}

	@Override
	public boolean parseJson(JSONObject json) {
		if (super.parseJson(json)) {
			json.optInt("menuId");
			contentId = json.optString("contentId");
			contentName = json.optString("contentName");
			// Defaults to 0 and is not clamped here, unlike the source index in ParsedContent.
			index = json.optInt("sourceIndex", 0);
			contentType = ContentItem.ContentType.fromValue(json
					.optString("contentType"));
			return true;
		}
		return false;
	}

	@Override
	public PlayItemInfo getInfo() {
		if (currentContent != null) {
			return currentContent.getInfo();
		}
		return null;
	}

	@Override
	public void onStop() {
		saveRecord("favorite");
	}

	@Override
	public void onDataLoaded(Request request) {
		if (request instanceof ContentSource) {
			ContentSource saleRequest = (ContentSource) request;
			// A reply counts as the list when its request's content id is empty; otherwise the
			// first item's source id drives a second request for up to 100 items.
			boolean isFirst = TextUtils.isEmpty(saleRequest.getContentId());
			ContentResult contentList = (ContentResult) request.getResult();
			if (isFirst) {
				sourceList = contentList;
				filterItems(sourceList.getItems());
				relatedContents = convertItems(sourceList.getItems());
			} else {
				if (0 < contentList.getItems().size()) {
					ContentItem subItem = contentList.getItems().get(0);
					if (null != subItem.getSource()) {
						ContentSource subSaleRequest = new ContentSource(
								getContext(), AppConfig.getInstance());
						subSaleRequest.setCacheEnabled(false);
						subSaleRequest.setSourceId(subItem.getSource()
								.getSourceId());
						subSaleRequest.setPageSize(100);
						subSaleRequest.setPageNo(1);
						subSaleRequest.execute(getLoader());
						return;
					}
				}
				// No items, or no source on the first item, ends in a failure.
				notifyCallback(false, PlayerError.UNKOWN_ERROR, "");
				return;
			}
			if (0 < sourceList.getItems().size()) {
				// isItemAt wraps index into range before it is used to pick the item.
				if (isItemAt(index)) {
					playItem(sourceList.getItems().get(index));
					return;
				}
			}
			notifyCallback(false, PlayerError.UNKOWN_ERROR, "");
		}

	}

	@Override
	public void stop() {
		saveRecord("history");
	}

	@Override
	public boolean isItemAt(int index) {
		if (null != sourceList) {
			if (0 < sourceList.getItems().size()) {
				if (-1 < index) {
					// Wraps the index: with 5 items, 7 becomes 2 and 5 becomes 0. A negative
					// index, an empty list or no list gives false and leaves index as it was.
					this.index = index % sourceList.getItems().size();
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public List<PlayItem> getSiblings() {
		return getRelatedContents();
	}

	@Override
	public void onHttpFailed(Request request) {
		notifyCallback(false, PlayerError.NETWORK_ERROR, "");

	}

	@Override
	public boolean contains(PlayItemInfo tag) {
		// The tag is stored first so a child created later still receives it.
		currentTag = tag;
		if (currentContent != null) {
			return currentContent.contains(currentTag);
		}
		return super.contains(tag);
	}

	@Override
	public String getTitle() {
		if (currentContent != null) {
			return currentContent.getTitle();
		}
		return null;
	}

	@Override
	public void setRange(int duration, int position) {
		// Without a child the range is dropped.
		if (currentContent != null) {
			currentContent.setRange(duration, position);
		}
	}


}
