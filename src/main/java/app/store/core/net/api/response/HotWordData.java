/*
 * Parses a hot-word answer into a word array and a list of ContentItem recommendations. Each is
 * left null when its JSON array is absent, so callers can tell an absent array from an empty one.
 */
package app.store.core.net.api.response;

import app.core.data.net.api.model.content.ContentItem;
import d.b.a.request.BaseModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GetHotWords result: {"hotWords": [word...], "recommends": [ContentItem...]}.
 */
public class HotWordData extends BaseModel {
    private String[] hotWords;
    private ArrayList<ContentItem> recommends;

    @Override
    public boolean readJson(JSONObject json) {
        if (!super.readJson(json)) {
            return false;
        }
        JSONArray array = json.optJSONArray("hotWords");
        // Reset first so that reading a second answer into the same object never keeps words from
        // the earlier one.
        hotWords = null;
        if (array != null) {
            hotWords = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                hotWords[i] = array.optString(i);
            }
        }
        array = json.optJSONArray("recommends");
        recommends = null;
        if (array != null) {
            recommends = new ArrayList<ContentItem>();
            for (int i = 0; i < array.length(); i++) {
                ContentItem item = new ContentItem();
                // Entries whose ContentItem.readJson fails are dropped, so the list can be shorter
                // than the JSON array: 5 entries with one bad give 4.
                if (item.readJson(array.optJSONObject(i))) {
                    recommends.add(item);
                }
            }
        }
        return true;
    }

    public String[] getHotWords() {
        return hotWords;
    }

    public ArrayList<ContentItem> getRecommends() {
        return recommends;
    }
}
