/*
 * Plays a shop item whose sale detail is fetched by the id that parseJson supplies. prepare issues
 * a GetSaleDetail request, and onDataLoaded stores the result, selects the group and episode named
 * by the parsed tag and source index, builds the sibling list from related items and then reports
 * success. The three banner overlays made in loadItems are filled from the detail at once if it is
 * present, otherwise when it arrives. Until then, name, id and record data come from the parsed
 * fields. onStart drops the favorite record for the id, onStop writes one back, and stop writes a
 * history record.
 */
package com.zalveno.qdguanghan.player.content;

import android.content.Context;
import android.text.TextUtils;

import com.zalveno.qdguanghan.player.overlay.ShoppingBannerView;
import com.zalveno.qdguanghan.player.overlay.ShoppingInfoView;
import com.zalveno.qdguanghan.player.overlay.ShoppingQrView;

import app.config.AppConfig;
import app.data.RecordItem;
import app.data.RecordListener;
import app.data.RecordStore;
import lib.core.protocol.Request;
import app.api.request.GetSaleDetail;
import app.data.request.shop.model.SaleDetailResult;
import app.data.request.shop.model.SaleDetailResult.GalleryInfo.GroupList;
import app.data.request.shop.model.SaleDetailResult.GalleryInfo.GroupList.Group;
import app.data.request.shop.model.SaleDetailResult.GalleryInfo.GroupList.Group.Episode;
import app.player.PlayItem;
import app.player.PlayItem.PlayItemInfo;
import app.player.PlayItem.PlayItemListener;
import app.player.PlayMaskChild;
import app.player.PlayerError;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FavoriteContent extends ParsedContent implements RecordListener {

	private SaleDetailResult detail = null;

	private Group selectedGroup = null;

	private Episode selectedEpisode = null;

	private ShoppingQrView mainBanner;

	private ShoppingInfoView simpleBanner;

	private ShoppingBannerView shoppingBanner;

	/**
	 * Siblings built from the detail's related items; null until onDataLoaded runs.
	 */
	private List<PlayItem> results;

	public FavoriteContent(Context context) {
		super(context);
	}

	/**
	 * 保存播放记录
	 */

	private void saveRecord(String recordType) {
		// Once the detail has loaded, the record comes from its gallery. Before that, it is built
		// from the parsed fields. Position and duration are the ones setRange last gave.
		RecordItem record = null;
		if (detail != null) {
			record = RecordItem.fromShop(recordType, detail.getGallery());
		} else {
			record = new RecordItem();
			record.setRecordType(recordType);
			record.setContentId(contentId);
			record.setContentName(contentName);
			record.setContentType(contentType);
		}
		if (null != record) {
			// Every saved record is marked with status "1", and its extras are the ones parseJson
			// read.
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
	public String getName() {
		if (detail != null) {
			return detail.getGallery().getName();
		}
		return contentName;
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public String getTitleAt(int position) {
		// The position argument is not used; the title is that of the episode isItemAt last chose,
		// or empty before one is chosen.
		if (null != selectedEpisode) {
			return selectedEpisode.getTitle();
		}
		return "";
	}

	@Override
	public void loadItems(List<PlayMaskChild> items) {
		mainBanner = new ShoppingQrView(getContext());
		if (detail != null) {
			mainBanner.setContent(detail.getGallery());
		}
		// Overlays are added in a fixed order: QR view, shopping banner, then info view.
		items.add(mainBanner);

		shoppingBanner = new ShoppingBannerView(getContext());
		if (detail != null) {
			shoppingBanner.setContent(detail.getGallery());
		}
		items.add(shoppingBanner);

		// Links the QR view to the shopping banner, so both must already exist at this point.
		mainBanner.setTvShoppingSimpleBanner(shoppingBanner);

		simpleBanner = new ShoppingInfoView(getContext());
		if (detail != null) {
			simpleBanner.setContent(detail.getGallery());
		}
		items.add(simpleBanner);
	}

	@Override
	public void onProtocolFailed(Request request) {
		notifyCallback(false, PlayerError.NETWORK_ERROR, "网络请求失败，请检测网络！");
	}

	@Override
	public String getId() {
		String contentId = this.contentId;
		// Prefers the loaded gallery's id over the parsed one.
		if (detail != null) {
			contentId = detail.getGallery().getId();
		}
		return contentId;
	}

	@Override
	public void onStart() {
		String contentId = this.contentId;
		if (null != detail) {
			contentId = detail.getGallery().getId();
		}
		// With no id known there is no favorite record to remove.
		if (!TextUtils.isEmpty(contentId)) {
			RecordItem record = new RecordItem();
			record.setRecordType("favorite");
			record.setContentId(contentId);
			RecordStore.removeRecord(getContext(), record);
		}
	}

	@Override
	public void prepare(PlayItemListener callback, boolean active) {
		this.setCallback(callback);
		final GetSaleDetail request = new GetSaleDetail(getContext(),
				AppConfig.getInstance());
		request.setContentId(this.contentId);
		// A cached request runs at once; otherwise it starts 2000 ms later on the Timer's own
		// thread, and the task cancels the timer so that thread ends after this single run.
		if (request.isCached()) {
			request.execute(getLoader());
		} else {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					timer.cancel();
					request.execute(getLoader());
				}

			}, 2000);
		}
	}

	@Override
	public void reset() {
		super.reset();
		// Dropping the views keeps a later onDataLoaded from filling overlays that belong to a
		// discarded layout.
		mainBanner = null;
		shoppingBanner = null;
		simpleBanner = null;
	}

	@Override
	public List<PlayItemInfo> getItems() {
		if (null != detail) {
			// One entry per group, carrying the group's index and name; with no detail or no group
			// list the empty list from BaseContent is returned.
			GroupList groupList = detail.getGallery().getGroupList();
			if (null != groupList) {
				List<PlayItemInfo> items = new ArrayList<PlayItemInfo>();
				for (Group group : groupList.getGroups()) {
					PlayItemInfo item = new PlayItemInfo();
					item.index = group.getIndex();
					item.name = group.getName();
					items.add(item);
				}
				return items;
			}
		}
		return super.getItems();
	}

	@Override
	public boolean isActive() {
		String contentId = this.contentId;
		if (null != detail) {
			contentId = detail.getGallery().getId();
		}
		if (!TextUtils.isEmpty(contentId)) {
			// Active means a favorite record exists for the id.
			return RecordStore.hasRecord(getContext(), "favorite", contentId);
		}
		return false;
	}

	@Override
	public boolean parseJson(JSONObject json) {
		if (super.parseJson(json)) {
			return true;
		}
		return false;
	}

	@Override
	public void onStop() {
		saveRecord("favorite");
	}

	@Override
	public void onDataLoaded(Request request) {
		if (request instanceof GetSaleDetail) {
			detail = (SaleDetailResult) request.getResult();
			// Order matters: contains picks selectedGroup from the parsed tag, and isItemAt then
			// searches only that group for the episode at sourceIndex; reversed, no group would be
			// selected yet on first load.
			this.contains(tag);
			this.isItemAt(sourceIndex);

			results = convertItems(detail.getRelatedItems());
			notifyCallback(true, PlayerError.UNKOWN_ERROR, "");

			// Banners exist here only if loadItems ran before the reply arrived.
			if (null != mainBanner) {
				mainBanner.setContent(detail.getGallery());
			}

			if (null != shoppingBanner) {
				shoppingBanner.setContent(detail.getGallery());
			}

			if (null != simpleBanner) {
				simpleBanner.setContent(detail.getGallery());
			}
		}

	}

	@Override
	public void stop() {
		saveRecord("history");
	}

	/**
	 * 在当前选中的分组中按索引选中剧集
	 */
	@Override
	public boolean isItemAt(int index) {
		if (null != selectedGroup) {
			// The first episode whose index equals the argument wins; with episodes indexed 1, 2,
			// 3 and index 2, the second is chosen. With no group or no match nothing changes.
			for (Episode episode : selectedGroup.getEpisodes()) {
				if (episode.getIndex() == index) {
					selectedEpisode = episode;
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public List<PlayItem> getSiblings() {
		return results;
	}

	@Override
	public void onHttpFailed(Request request) {
		// HTTP failures are reported the same way as protocol failures.
		onProtocolFailed(request);
	}

	@Override
	public boolean contains(PlayItemInfo tag) {
		if (null != detail) {
			GroupList groupList = detail.getGallery().getGroupList();
			// A missing group list or an unknown tag index leaves selectedGroup as it was.
			Group group = null != groupList ? groupList.findGroup(tag.index) : null;
			if (null != group) {
				selectedGroup = group;
				// Copies the found group's index and name into the parsed tag, which getInfo
				// returns.
				this.tag.index = selectedGroup.getIndex();
				this.tag.name = selectedGroup.getName();
			}
		}
		// The result is false whether or not a group was found.
		return false;
	}
}
