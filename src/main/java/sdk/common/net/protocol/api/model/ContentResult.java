package sdk.common.net.protocol.api.model;

import app.core.data.net.api.model.content.ContentItem;
import d.b.a.request.BaseModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ContentSource result: {"items": [ContentItem...], "layout": {...}, "totalCount": n}. The pages of
 * one source add up here: each response appends its items, except a first page, which replaces
 * them.
 */
public class ContentResult extends BaseModel {
    private ArrayList<ContentItem> items = new ArrayList<ContentItem>();
    private JSONObject layout;
    private int totalCount = -1;
    private boolean firstPage = true;

    /**
     * Whether the next response read is a first page.
     */
    public void setFirstPage(boolean firstPage) {
        this.firstPage = firstPage;
    }

    @Override
    public boolean readJson(JSONObject json) {
        if (!super.readJson(json)) {
            return false;
        }
        if (firstPage) {
            items.clear();
        }
        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ContentItem item = new ContentItem();
                if (item.readJson(array.optJSONObject(i))) {
                    items.add(item);
                }
            }
        }
        layout = json.optJSONObject("layout");
        totalCount = json.optInt("totalCount", items.size());
        return true;
    }

    /**
     * Marks the items loaded so far as all there is.
     */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public ArrayList<ContentItem> getItems() {
        return items;
    }

    /**
     * Cell layout of the page built from these items, or null.
     */
    public JSONObject getLayout() {
        return layout;
    }

    /**
     * -1 until a page has been read.
     */
    public int getTotalCount() {
        return totalCount;
    }
}
