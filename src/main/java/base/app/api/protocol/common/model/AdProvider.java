/*
 * Parses an ad answer into AdItem objects and picks one by its placement type. readJson replaces
 * the whole list on each call. getAdItem scans it in answer order, so when several ads share a
 * type, the first one wins.
 */
package base.app.api.protocol.common.model;

import d.b.a.request.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GetADs result: {"adItems": [AdItem...]}. An item's type is the place it is shown ("7", "8",
 * "50"... or a content type code), which getAdItem looks up.
 */
public class AdProvider extends BaseModel {

    /**
     * {"id", "name", "type", "url", "imageUrl", "linkUrl", "contentId", "contentName"}
     */
    public static class AdItem extends BaseModel {
        private String id;
        private String name;
        private String type;
        private String url;
        private String imageUrl;
        private String linkUrl;
        private String contentId;
        private String contentName;

        @Override
        public boolean readJson(JSONObject json) {
            if (!super.readJson(json)) {
                return false;
            }
            // The null default makes a missing key read as null rather than the empty string that
            // plain optString gives, so callers can test for absence.
            id = json.optString("id", null);
            name = json.optString("name", null);
            type = json.optString("type", null);
            url = json.optString("url", null);
            imageUrl = json.optString("imageUrl", null);
            linkUrl = json.optString("linkUrl", null);
            contentId = json.optString("contentId", null);
            contentName = json.optString("contentName", null);
            return true;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getLinkUrl() {
            return linkUrl;
        }

        public String getContentId() {
            return contentId;
        }

        public String getContentName() {
            return contentName;
        }
    }

    /**
     * Starts empty rather than null, so getAdItems and getAdItem work before any answer is read.
     */
    private List<AdItem> adItems = new ArrayList<AdItem>();

    @Override
    public boolean readJson(JSONObject json) {
        if (!super.readJson(json)) {
            return false;
        }
        // A fresh list on each read, so ads from an earlier answer are not mixed in. A missing
        // adItems array leaves the list empty.
        adItems = new ArrayList<AdItem>();
        JSONArray array = json.optJSONArray("adItems");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                AdItem item = new AdItem();
                // Items whose readJson fails are skipped rather than stored half-filled.
                if (item.readJson(array.optJSONObject(i))) {
                    adItems.add(item);
                }
            }
        }
        return true;
    }

    public List<AdItem> getAdItems() {
        return adItems;
    }

    /**
     * The first ad of this type, or null.
     */
    public AdItem getAdItem(String type) {
        // A null type matches nothing, not even items whose own type is null, so getAdItem(null)
        // returns null.
        for (AdItem item : adItems) {
            if (type != null && type.equals(item.getType())) {
                return item;
            }
        }
        return null;
    }
}
