/*
 * Parses a series detail answer into two lists: the programme entries and the recommended
 * contents. Each list is cleared and refilled in place on every read, so the lists the getters
 * hand out change with it. SeriesItem fills its own price and episode lists the same way and keeps
 * an optional gallery of groups. PriceItem and EpisodeItem only copy strings.
 */
package lib.core.net.request.content.data;

import app.core.data.net.api.model.content.ContentItem;
import app.data.request.shop.model.SaleDetailResult;
import d.b.a.request.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SeriesRequest: a programme ("seriesItems", the first is the one asked for) and the contents
 * recommended with it ("recommendations").
 */
public class SeriesData extends BaseModel {
    private List<SeriesItem> seriesItems = new ArrayList<SeriesItem>();
    private List<ContentItem> recommendations = new ArrayList<ContentItem>();

    @Override
    public boolean readJson(JSONObject json) {
        if (!super.readJson(json)) {
            return false;
        }
        // Cleared rather than replaced, so a caller holding the list sees the new entries; a
        // missing array leaves it empty because the loop test checks for null first.
        seriesItems.clear();
        JSONArray array = json.optJSONArray("seriesItems");
        for (int i = 0; array != null && i < array.length(); i++) {
            SeriesItem item = new SeriesItem();
            // An entry whose readJson returns false is skipped, so positions here can differ from
            // those in the server's array.
            if (item.readJson(array.optJSONObject(i))) {
                seriesItems.add(item);
            }
        }
        recommendations.clear();
        array = json.optJSONArray("recommendations");
        for (int i = 0; array != null && i < array.length(); i++) {
            ContentItem item = new ContentItem();
            // ContentItem parses each recommendation by its own rules; failed ones are left out in
            // the same way.
            if (item.readJson(array.optJSONObject(i))) {
                recommendations.add(item);
            }
        }
        return true;
    }

    /**
     * The list is empty when the answer had no entries, so check its size before taking index 0.
     */
    public List<SeriesItem> getSeriesItems() {
        return seriesItems;
    }

    public List<ContentItem> getRecommendations() {
        return recommendations;
    }

    /**
     * One programme entry: its text fields, type, episode position and count, its prices per
     * clarity, its episodes and an optional gallery.
     */
    public static class SeriesItem extends BaseModel {
        private String id;
        private String title;
        private String name;
        private String description;
        private String director;
        private String actor;
        private String score;
        private String imageUrl;
        private String url;
        private ContentItem.ContentType contentType;
        private int episodeIndex;
        private int episodeSum;
        /**
         * Both lists are made once and reused across reads.
         */
        private List<PriceItem> priceItems = new ArrayList<PriceItem>();
        private List<EpisodeItem> episodes = new ArrayList<EpisodeItem>();
        private SaleDetailResult.GalleryInfo.GroupList galleryList = null;

        @Override
        public boolean readJson(JSONObject json) {
            if (!super.readJson(json)) {
                return false;
            }
            // optString gives an empty string, not null, for a missing key, so after a successful
            // read these strings are never null.
            id = json.optString("id");
            title = json.optString("title");
            name = json.optString("name");
            description = json.optString("description");
            director = json.optString("director");
            actor = json.optString("actor");
            score = json.optString("score");
            imageUrl = json.optString("imageUrl");
            url = json.optString("url");
            contentType = ContentItem.ContentType.fromCode(json.optString("contentType"));
            // A missing or non-numeric value becomes 0.
            episodeIndex = json.optInt("episodeIndex");
            episodeSum = json.optInt("episodeSum");
            // Both lists are cleared before refilling, so reading the same item twice does not
            // double its prices or episodes.
            priceItems.clear();
            JSONArray array = json.optJSONArray("priceItems");
            for (int i = 0; array != null && i < array.length(); i++) {
                PriceItem item = new PriceItem();
                if (item.readJson(array.optJSONObject(i))) {
                    priceItems.add(item);
                }
            }
            episodes.clear();
            array = json.optJSONArray("episodes");
            for (int i = 0; array != null && i < array.length(); i++) {
                EpisodeItem item = new EpisodeItem();
                if (item.readJson(array.optJSONObject(i))) {
                    episodes.add(item);
                }
            }
            // A new GroupList on each read; it is kept only when its readJson returns true, so a
            // failed gallery replaces any earlier one with null.
            SaleDetailResult.GalleryInfo.GroupList groups = new SaleDetailResult.GalleryInfo.GroupList();
            galleryList = groups.readJson(json.optJSONObject("galleryList")) ? groups : null;
            return true;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getDirector() {
            return director;
        }

        public String getActor() {
            return actor;
        }

        public String getScore() {
            return score;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Null when the server's type code is not one the app knows.
         */
        public ContentItem.ContentType getContentType() {
            return contentType;
        }

        public int getEpisodeIndex() {
            return episodeIndex;
        }

        /**
         * How many episodes the programme has.
         */
        public int getEpisodeSum() {
            return episodeSum;
        }

        /**
         * The live list, which the next readJson changes.
         */
        public List<PriceItem> getPriceItems() {
            return priceItems;
        }

        public List<EpisodeItem> getEpisodes() {
            return episodes;
        }

        /**
         * For live channels: numbered groups of programmes; null when the item has none.
         */
        public SaleDetailResult.GalleryInfo.GroupList getGalleryList() {
            return galleryList;
        }

        /**
         * The price of one clarity (流畅, 清晰, 高清, 超清) and the content id that plays it.
         */
        public static class PriceItem extends BaseModel {
            /**
             * All three are kept as the strings sent, so price is not parsed here.
             */
            private String contentId;
            private String clarity;
            private String price;

            @Override
            public boolean readJson(JSONObject json) {
                if (!super.readJson(json)) {
                    return false;
                }
                // A missing price reads as the empty string, which getPrice's rule counts as free.
                contentId = json.optString("contentId");
                clarity = json.optString("clarity");
                price = json.optString("price");
                return true;
            }

            public String getContentId() {
                return contentId;
            }

            public String getClarity() {
                return clarity;
            }

            /**
             * Empty or "免费" when free, else a decimal number.
             */
            public String getPrice() {
                return price;
            }
        }

        /**
         * One episode of the programme; its index is kept as the server's string and not parsed to
         * a number.
         */
        public static class EpisodeItem extends BaseModel {
            private String id;
            private String index;
            private String name;

            @Override
            public boolean readJson(JSONObject json) {
                if (!super.readJson(json)) {
                    return false;
                }
                id = json.optString("id");
                index = json.optString("index");
                name = json.optString("name");
                return true;
            }

            public String getId() {
                return id;
            }

            public String getIndex() {
                return index;
            }

            public String getName() {
                return name;
            }
        }
    }
}
