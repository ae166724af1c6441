/*
 * Placeholder source that does nothing: each query answers null, false or 0, and each action,
 * prepare included, returns without effect.
 */
package com.zalveno.qdguanghan.player.content;

import android.content.Context;

import app.player.BaseSource;
import app.player.PlayItem;
import app.player.PlayItem.PlayItemInfo;
import app.player.PlayItem.PlayItemListener;
import app.player.PlayMaskChild;

import java.util.List;

import org.json.JSONObject;

public class NullContent extends BaseSource {

	public NullContent(Context context) {
		super(context);
	}

	@Override
	public boolean isSeekable() {
		return false;
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public String getName() {
		return null;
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
		return null;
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

	/**
	 * The callback is neither stored nor called, so a caller waiting on prepare hears neither
	 * success nor failure.
	 */
	@Override
	public void prepare(PlayItemListener callback, boolean autoStart) {

	}

	@Override
	public void reset() {

	}

	@Override
	public int getCurrentIndex() {
		return 0;
	}

	@Override
	public void setCurrentIndex(int position) {

	}

	@Override
	public boolean isEmpty() {
		// Not empty, whereas BaseContent reports true.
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

	/**
	 * Rejects every JSON, null or not.
	 */
	@Override
	public boolean parseJson(JSONObject json) {
		return false;
	}

	@Override
	public boolean isValid() {
		// Reports no remaining tries, unlike the three that BaseContent allows.
		return false;
	}

	@Override
	public void stop() {
		
	}

}
