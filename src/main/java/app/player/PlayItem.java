/*
 * A playable item that can create and attach its MediaPlayer, parse itself from JSON, prepare with
 * a listener for the result, and expose its siblings, index, titles and seek range.
 */
package app.player;

import java.util.List;

import org.json.JSONObject;

public interface PlayItem extends PlayerProvider {

	int getCurrentIndex();

	void setCurrentIndex(int index);

	boolean parseJson(JSONObject json);

	String getUrl();

	String getId();

	PlayItemInfo getInfo();

	void prepare(PlayItemListener listener, boolean instant);

	void reset();

	void stop();

	void setTag(Object tag);

	boolean isItemAt(int index);

	boolean isEmpty();

	List<PlayItem> getSiblings();

	List<PlayItemInfo> getItems();

	boolean isValid();

	boolean isSeekable();

	int getIndex();

	int getCount();

	boolean contains(PlayItemInfo i);

	Object getData();

	String getTitle();

	String getName();

	String getTitleAt(int index);

	void setRange(int duration, int position);

	class PlayItemInfo {
		public int index;
		public String name;

	}

	/**
	 * Reports the outcome of prepare: success, or the error with a message.
	 */
	interface PlayItemListener {
		void onItemChanged(PlayItem item, boolean success, PlayerError error, String message);
	}
}
