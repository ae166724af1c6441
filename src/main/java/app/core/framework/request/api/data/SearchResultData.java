/*
 * Parses a search response into a list of Items, each read from one element of the "items" array.
 * The outer readJson builds a fresh list on each call, reads every element through Item.readJson
 * and keeps only those whose read succeeds, in array order. Both levels first defer to the base
 * reading and give up when it returns false.
 */
package app.core.framework.request.api.data;

import d.b.a.request.BaseModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search result: {"items": [Item...]}.
 */
public class SearchResultData extends BaseModel {

    /**
     * {"contentId", "name", "type" (a ContentType code), "packName", "sortOrder"}
     */
    public static class Item extends BaseModel {
        private String contentId;
        private String name;
        private String type;
        private String packName;
        private int sortOrder;

        @Override
        public boolean readJson(JSONObject json) {
            if (!super.readJson(json)) {
                return false;
            }
            // Passing null as the fallback leaves a missing key as null rather than the empty
            // string; a missing sortOrder reads as 0.
            contentId = json.optString("contentId", null);
            name = json.optString("name", null);
            type = json.optString("type", null);
            packName = json.optString("packName", null);
            sortOrder = json.optInt("sortOrder");
            return true;
        }

        public String getContentId() {
            return contentId;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getPackName() {
            return packName;
        }

        public int getSortOrder() {
            return sortOrder;
        }
    }

    private ArrayList<Item> items = new ArrayList<Item>();

    @Override
    public boolean readJson(JSONObject json) {
        if (!super.readJson(json)) {
            return false;
        }
        // A new list, not a cleared one, so a list handed out earlier by getItems keeps its old
        // items.
        items = new ArrayList<Item>();
        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Item item = new Item();
                if (item.readJson(array.optJSONObject(i))) {
                    items.add(item);
                }
            }
        }
        return true;
    }

    public ArrayList<Item> getItems() {
        return items;
    }
}
