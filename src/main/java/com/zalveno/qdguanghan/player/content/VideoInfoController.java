/*
 * Plays a series entry in two network steps: first the series data, then the play info for the
 * chosen episode. prepare sends a SeriesRequest only while nothing is loaded, and onDataLoaded
 * keeps the first series item and the recommendation siblings before chaining to requestPlayInfo.
 * When the PlayRequest result arrives, the callback gets success, and getTitleAt reads the play
 * URL from that result. contains stores the chosen item in tag, which requestPlayInfo matches
 * against the episode list on the next prepare. The record and favorite handling is the same as
 * for the live controller.
 */
package com.zalveno.qdguanghan.player.content;

import android.content.Context;
import android.text.TextUtils;

import app.config.AppConfig;
import app.data.RecordItem;
import app.data.RecordListener;
import app.data.RecordStore;
import lib.core.protocol.Request;
import app.api.request.PlayRequest;
import lib.core.net.request.content.api.SeriesRequest;
import app.core.data.net.api.model.PlayInfoResponse.PlayInfo;
import app.core.data.net.api.model.content.ContentItem.ContentType;
import app.core.data.net.api.model.PlayInfoResponse;
import lib.core.net.request.content.data.SeriesData;
import lib.core.net.request.content.data.SeriesData.SeriesItem;
import lib.core.net.request.content.data.SeriesData.SeriesItem.EpisodeItem;
import app.player.PlayItem;
import app.player.PlayItem.PlayItemInfo;
import app.player.PlayItem.PlayItemListener;
import app.player.PlayerError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoInfoController extends ParsedContent implements RecordListener {
	private SeriesData response = null;
	private PlayInfoResponse playInfo = null;
	private SeriesItem currentVideo = null;
	private List<PlayItem> episodes;
	private EpisodeItem currentEpisode = null;

	public VideoInfoController(Context context) {
		super(context);
	}

	/**
	 * The type is "favorite" from onStop and "history" from stop; a loaded item supplies the
	 * record, otherwise the bare content fields do.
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

	private void requestPlayInfo() {
		// Needs currentVideo to be set, which holds after a non-empty series result. tag.index is
		// compared as text, so 3 matches "3" but not "03". A missing tag or a miss leaves any
		// earlier currentEpisode in place.
		List<EpisodeItem> episodeList = currentVideo.getEpisodes();
		// pick the episode matching the selected item, if any
		if (tag != null) {
			for (EpisodeItem item : episodeList) {
				if (item.getIndex().equalsIgnoreCase(String.valueOf(tag.index))) {
					currentEpisode = item;
					break;
				}
			}
		}
		PlayRequest request;
		// Without an episode, the request carries only the content id and source index; with one,
		// it also sends the episode id and index.
		if (currentEpisode == null) {
			request = new PlayRequest(getContext(), AppConfig.getInstance());
			request.setContentId(contentId);
			request.setSourceIndex(String.valueOf(sourceIndex));
		} else {
			request = new PlayRequest(getContext(), AppConfig.getInstance());
			request.setContentId(contentId);
			request.setSourceIndex(String.valueOf(sourceIndex));
			request.setEpisodeId(currentEpisode.getId());
			request.setEpisodeIndex(currentEpisode.getIndex());
		}
		request.execute(getLoader());
	}

	@Override
	public String getTitleAt(int index) {
		// The index is ignored. The play info JSON is re-parsed and its "playUrl" field is
		// returned, which is empty when absent. The result is null when no play info exists or
		// parsing fails.
		if (playInfo != null) {
			PlayInfo data = playInfo.getPlayInfo();
			if (data != null) {
				String playInfoStr = data.getJson().toString();
				if (!TextUtils.isEmpty(playInfoStr)) {
					try {
						JSONObject info = new JSONObject(playInfoStr);
						return info.optString("playUrl");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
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
	public boolean isSeekable() {
		// Only LIVE content disables seeking; every other content type, including a null one, is
		// seekable.
		return (ContentType.LIVE != contentType);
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

		// The series is fetched once; later prepare calls, such as after contains changed tag, go
		// straight to the play request.
		if (response == null || currentVideo == null) {
			SeriesRequest request = new SeriesRequest(getContext(), AppConfig.getInstance());
			request.setContentId(contentId);
			request.execute(getLoader());

		} else {
			requestPlayInfo();
		}
	}

	@Override
	public void reset() {
		super.reset();
	}

	@Override
	public List<PlayItemInfo> getItems() {
		// Episodes whose index text is not an integer are skipped, so "5" becomes 5 while a
		// non-numeric index drops that episode.
		List<EpisodeItem> list = currentVideo.getEpisodes();
		List<PlayItemInfo> items = new ArrayList<PlayItem.PlayItemInfo>();
		for (EpisodeItem episode : list) {
			PlayItemInfo item = new PlayItemInfo();
			try {
				item.index = Integer.valueOf(episode.getIndex());
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			item.name = episode.getName();
			items.add(item);
		}
		return items;
	}

	@Override
	public boolean isActive() {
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
		if (request instanceof SeriesRequest) {
			response = (SeriesData) request.getResult();
			List<SeriesItem> list = response.getSeriesItems();

			if (list == null || list.size() == 0) {
				notifyCallback(false, PlayerError.UNKOWN_ERROR, "空内容！该视频可能已下架。");
				return;
			}
			episodes = convertItems(response.getRecommendations());
			currentVideo = list.get(0);
			// Success is reported only after the chained PlayRequest returns, not here.
			requestPlayInfo();
		} else if (request instanceof PlayRequest) {
			playInfo = (PlayInfoResponse) request.getResult();
			notifyCallback(true, PlayerError.UNKOWN_ERROR, "");
		}
	}

	@Override
	public void stop() {
		saveRecord("history");
	}

	@Override
	public boolean isItemAt(int index) {
		// No episode selection is kept by index; selection goes through contains and tag instead.
		return false;
	}

	@Override
	public List<PlayItem> getSiblings() {
		return episodes;
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public void onHttpFailed(Request request) {
		notifyCallback(false, PlayerError.NETWORK_ERROR, "网络请求失败，请检测网络！");
	}

	@Override
	public boolean contains(PlayItemInfo info) {
		// Any item is accepted; it takes effect when the next prepare runs requestPlayInfo.
		tag = info;
		return true;
	}

}
