/*
 * Turns play requests into PlayItem objects for the player. A request is an action string plus a
 * JSON play-info string. create reads both from an Intent, and createFromContent builds them from
 * a ContentItem. Both lead into createFromAction, which saves the JSON to a private file, picks a
 * PlayItem subclass by action and content type, and lets that item parse the JSON.
 * buildContentJson defines the JSON keys, buildIntent wraps that JSON in an Intent that create can
 * read back, and one shared instance is reached through getInstance because the constructor is
 * private.
 */
package com.zalveno.qdguanghan.player;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zalveno.qdguanghan.player.content.FavoriteContent;
import com.zalveno.qdguanghan.player.content.MenuContent;
import com.zalveno.qdguanghan.player.content.NullContent;
import com.zalveno.qdguanghan.player.content.UrlContent;
import com.zalveno.qdguanghan.player.content.VideoInfoController;
import com.zalveno.qdguanghan.player.content.WidgetContent;

import app.core.data.net.api.model.content.ContentItem;
import app.core.data.net.api.model.content.ContentItem.ContentType;

import app.player.AbstractPlaybackHost;
import app.player.PlayItem;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayInfoFactory extends AbstractPlaybackHost {
	private static PlayInfoFactory INSTANCE = new PlayInfoFactory();

	public static PlayInfoFactory getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Saves the latest play-info JSON to playInfo.json in the app's private storage. MODE_PRIVATE
	 * replaces any earlier contents, so only the most recent request is kept. A null context skips
	 * the write, and I/O errors are printed and swallowed so they never stop item creation.
	 */
	private void writePlayInfo(Context context, String json) {
		if (context == null) {
			return;
		}
		FileOutputStream fos;
		try {
			fos = context.openFileOutput("playInfo.json", Context.MODE_PRIVATE);
			OutputStreamWriter w = new OutputStreamWriter(fos);
			w.write(json);
			w.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null unless a non-empty playInfo extra is present. The intent's own action wins;
	 * when it is empty, the action extra is used, which is where buildIntent stores it.
	 */
	@Override
	public PlayItem create(Context context, Intent intent) {
		String action = intent.getAction();
		String playInfo = intent.getStringExtra("playInfo");
		if (TextUtils.isEmpty(playInfo)) {
			return null;
		}
		if (null == action || TextUtils.isEmpty(action)) {
			action = intent.getStringExtra("action");
		}
		return createFromAction(context, action, playInfo);
	}
	
	/**
	 * Only the listed content types produce an item, and any other type returns null. The
	 * ContentItem is set as the item's tag so callers can get back to the source.
	 */
	public PlayItem createFromContent(Context context, ContentItem content) {
		if (content == null) {
			return null;
		}
		String action = "com.zalveno.action.content";
		JSONObject playInfo = null;
		PlayItem item = null;
		switch (content.getContentType()) {
		case SHOP:
		case LIVE:
		case VIDEO:
		case SHOW:
		case NEWS:
		case MUSIC:
		case MOVIE:
		case TV:
		case AD:
		case SUBMENU:
			// Source index, tag rate and start position are zero and the extras are empty, so the
			// request carries only id, name and type.
			playInfo = buildContentJson(content.getContentId(), content.getContentName(), content.getContentType(), 0, 0, 0, "", "", "");
			if (playInfo == null) {
				return null;
			}
			item = createFromAction(context, action, playInfo.toString());
			if (item == null) {
				return null;
			}
			item.setTag(content);
			break;
		default:
			break;
		}
		
		return item;		
	}
	
	/**
	 * Returns null if the JSON fails to parse, if the action or content type matches no case, or
	 * if the chosen item's parseJson rejects the data. The JSON is written to disk and logged
	 * before any of these checks, so even rejected requests are saved.
	 */
	public PlayItem createFromAction(Context context, String action, String playInfo) {
		
		writePlayInfo(context, playInfo.toString());
		
		Log.d("PlayInfoFactory", "action: " + action);
		Log.d("PlayInfoFactory", "playInfo: " + playInfo.toString());
		
		PlayItem item = null;
		JSONObject json = null;
		try {
			json = new JSONObject(playInfo);
			// The content and channels actions match ignoring case, while the player action below
			// must match exactly.
			if ("com.zalveno.action.content".equalsIgnoreCase(action)) {
				ContentType contentType = ContentType.fromName(json.optString("contentType"));
				switch (contentType) {
				case SHOP:
					item = new FavoriteContent(context);
					break;
				case LIVE:
					item = new WidgetContent(context);
					break;
				case VIDEO:
				case SHOW:
				case NEWS:
				case MUSIC:
				case MOVIE:
				case TV:
				case AD:
					item = new VideoInfoController(context);
					break;
				case SUBMENU:
					item = new MenuContent(context);
					break;

				default:
					break;
				}
			} else if ("com.zalveno.action.channels".equalsIgnoreCase(action)) {
				item = new NullContent(context);
			} else if ("com.zalveno.action.player".equals(action)) {
				item = new UrlContent(context);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (item == null || !item.parseJson(json)) {
			return null;
		}
		
		return item;
	}

	/**
	 * The action goes in as an extra rather than through Intent.setAction, so create relies on its
	 * fallback to read it. showToastOnExit is always set to true.
	 */
	public Intent buildIntent(Context context,
			String contentId,
			String contentName,
			ContentType contentType,
			int sourceIndex,
			int tagRate,
			int startPosition,
			String extra1,
			String extra2,
			String extra3) {
		Intent intent = new Intent(context, ZalvenoPlayerActivity.class);
		JSONObject playInfo = buildContentJson(contentId, contentName, contentType, sourceIndex, tagRate, startPosition, extra1, extra2, extra3);

		intent.putExtra("action", "com.zalveno.action.content");
		intent.putExtra("showToastOnExit", true);
		intent.putExtra("playInfo", playInfo.toString());
		return intent;
	}

	/**
	 * All nine keys are always written. contentType is stored in its toString form, which
	 * createFromAction reads back through ContentType.fromName.
	 */
	public JSONObject buildContentJson(String contentId ,
            String contentName ,
            ContentType contentType,
            int sourceIndex ,
            int tagRate ,
            int startPosition ,
            String extra1 ,
            String extra2 ,
            String extra3) {
		JSONObject playInfo = new JSONObject();
		try {
			playInfo.put("contentId", contentId);
			playInfo.put("contentName", contentName);
			playInfo.put("contentType", contentType.toString());
			playInfo.put("sourceIndex", sourceIndex);
			playInfo.put("tagRate", tagRate);
			playInfo.put("startPosition", startPosition);
			playInfo.put("extra1", extra1);
			playInfo.put("extra2", extra2);
			playInfo.put("extra3", extra3);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return playInfo;
	}
	
	private PlayInfoFactory() {
		super();
	}
}
