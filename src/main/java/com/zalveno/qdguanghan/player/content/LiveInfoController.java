/*
 * Plays a live series entry by loading series data on every prepare and selecting a gallery group
 * and then an episode option from it. prepare sends a SeriesRequest, and onDataLoaded keeps the
 * first series item and turns the recommendations into sibling play items. It then selects the
 * group matching tag through contains and the option matching sourceIndex through isItemAt, and
 * reports success through the callback. The getters fall back to contentId, contentName or the
 * superclass until an item is loaded. onStart removes a favorite record for the resolved id,
 * onStop saves a "favorite" record and stop saves a "history" record.
 */
package com.zalveno.qdguanghan.player.content;

import android.content.Context;
import android.text.TextUtils;

import app.config.AppConfig;
import app.data.RecordItem;
import app.data.RecordListener;
import app.data.RecordStore;
import lib.core.protocol.Request;
import lib.core.net.request.content.api.SeriesRequest;
import app.data.request.shop.model.SaleDetailResult.GalleryInfo.GroupList;
import app.data.request.shop.model.SaleDetailResult.GalleryInfo.GroupList.Group;
import app.data.request.shop.model.SaleDetailResult.GalleryInfo.GroupList.Group.Episode;
import lib.core.net.request.content.data.SeriesData;
import lib.core.net.request.content.data.SeriesData.SeriesItem;
import app.player.PlayItem;
import app.player.PlayItem.PlayItemInfo;
import app.player.PlayItem.PlayItemListener;
import app.player.PlayerError;

import java.util.ArrayList;
import java.util.List;

public class LiveInfoController extends ParsedContent implements RecordListener {
	private SeriesData response = null;
	private SeriesItem currentVideo = null;
	private List<PlayItem> episodes;
	private Group currentEpisode = null;
	private Episode currentQuality = null;

	public LiveInfoController(Context context) {
		super(context);
	}

	/**
	 * Uses the loaded series item when there is one, otherwise the plain content fields. It then
	 * stamps status "1", the three extras and the position and duration as strings before adding
	 * the record to RecordStore.
	 */
	private void saveRecord(String type) {
		RecordItem record = null;
		if (currentVideo != null) {
			record = RecordItem.fromAppInfo(type, currentVideo);
		} else {
			record = new RecordItem();
			record.setRecordType(type);
			record.setContentId(contentId);
			record.setContentName(contentName);
			record.setContentType(contentType);
		}
		if (record != null) {
			record.setStatus("1");
			record.setExtra1(extra1);
			record.setExtra2(extra2);
			record.setExtra3(extra3);
			record.setPosition(String.valueOf(position));
			record.setDuration(String.valueOf(duration));
			RecordStore.addRecord(getContext(), record);
		}
	}

	@Override
	public String getTitleAt(int index) {
		// The index is ignored; the title comes from the option picked by the last successful
		// isItemAt, and it is an empty string before any pick.
		if (currentQuality != null) {
			return currentQuality.getTitle();
		}
		return "";
	}

	@Override
	public String getName() {
		if (currentVideo != null) {
			return currentVideo.getName();
		}
		return contentName;
	}

	@Override
	public void onProtocolFailed(Request request) {
		onHttpFailed(request);
	}

	@Override
	public String getId() {
		if (currentVideo != null) {
			return currentVideo.getId();
		}
		return contentId;
	}

	@Override
	public void onStart() {
		// The loaded item's id wins over contentId; with an empty id the store is not touched.
		String id = contentId;
		if (currentVideo != null)
			id = currentVideo.getId();
		if (!TextUtils.isEmpty(id)) {
			RecordItem item = new RecordItem();
			item.setRecordType("favorite");
			item.setContentId(id);
			RecordStore.removeRecord(getContext(), item);
		}
	}

	@Override
	public void prepare(PlayItemListener callback, boolean forceRefresh) {
		setCallback(callback);

		// forceRefresh is not consulted, so every prepare refetches the series; the result arrives
		// in onDataLoaded and failures arrive in onHttpFailed or onProtocolFailed.
		SeriesRequest request = new SeriesRequest(getContext(), AppConfig.getInstance());
		request.setContentId(contentId);
		request.execute(getLoader());

	}

	@Override
	public void reset() {
		super.reset();
	}

	@Override
	public List<PlayItemInfo> getItems() {
		// Each gallery group becomes one entry with its index and name. Without a loaded item or a
		// gallery list, the superclass list is returned instead.
		if (currentVideo != null) {
			GroupList list = currentVideo.getGalleryList();
			List<PlayItemInfo> items = null;
			if (list != null) {
				items = new ArrayList<PlayItem.PlayItemInfo>();
				for (Group episode : list.getGroups()) {
					PlayItemInfo item = new PlayItemInfo();
					item.index = episode.getIndex();
					item.name = episode.getName();
					items.add(item);
				}
			} else {
				return super.getItems();
			}
			return items;
		} else {
			return super.getItems();
		}
	}

	@Override
	public boolean isActive() {
		// Uses the same id resolution as onStart, so the answer is true only when a favorite
		// record exists for that id.
		String id = contentId;
		if (currentVideo != null)
			id = currentVideo.getId();
		if (!TextUtils.isEmpty(id)) {
			return RecordStore.hasRecord(getContext(), "favorite", id);
		} else {
			return false;
		}
	}

	@Override
	public String getUrl() {
		if (currentVideo != null) {
			return currentVideo.getUrl();
		}
		return super.getUrl();
	}

	@Override
	public void onStop() {
		saveRecord("favorite");
	}

	@Override
	public void onDataLoaded(Request request) {
		// Results of any other request type are ignored here.
		if (request instanceof SeriesRequest) {
			response = (SeriesData) request.getResult();
			List<SeriesItem> list = response.getSeriesItems();

			// A null or empty list reports failure with the no-content message and leaves the
			// previous item and siblings in place; only response has been replaced.
			if (list == null || list.size() == 0) {
				notifyCallback(false, PlayerError.UNKOWN_ERROR, "空内容！该视频可能已下架。");
				return;
			}
			episodes = convertItems(response.getRecommendations());
			// The order matters: contains needs currentVideo to find the group, and isItemAt needs
			// the currentEpisode that contains sets.
			currentVideo = list.get(0);
			contains(tag);
			isItemAt(sourceIndex);
			// Success is carried by the boolean; the error code passed here is a placeholder with
			// an empty message.
			notifyCallback(true, PlayerError.UNKOWN_ERROR, "");
		}
	}

	@Override
	public void stop() {
		saveRecord("history");
	}

	@Override
	public boolean isItemAt(int index) {
		// The first option whose index equals the argument becomes currentQuality. For example,
		// index 2 against options indexed 1 and 2 picks the second one. With no group or no match,
		// nothing changes and the result is false.
		if (currentEpisode != null) {
			for (Episode option : currentEpisode.getEpisodes()) {
				if (option.getIndex() == index) {
					currentQuality = option;
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public List<PlayItem> getSiblings() {
		// This is null until the first non-empty series result arrives.
		return episodes;
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public void onHttpFailed(Request request) {
		// Protocol failures are routed here too, so both kinds of failure report NETWORK_ERROR
		// with the same message.
		notifyCallback(false, PlayerError.NETWORK_ERROR, "网络请求失败，请检测网络！");
	}

	/**
	 * Without a loaded item or its gallery list, nothing is picked. A found item's index and name
	 * are written back into tag. The method always returns false.
	 */
	@Override
	public boolean contains(PlayItemInfo info) {
		if (currentVideo != null && currentVideo.getGalleryList() != null) {
			Group item = currentVideo.getGalleryList().findGroup(info.index);
			if (item != null) {
				currentEpisode = item;
				tag.index = currentEpisode.getIndex();
				tag.name = currentEpisode.getName();
			}
		}
		return false;
	}

}
