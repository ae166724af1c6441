/*
 * Turns the JSON of a sale detail response into a tree of models: the result holds a GalleryInfo
 * and a list of related ContentItems, and GalleryInfo in turn holds pay types, a MediaInfo of
 * rates and their URLs, pictures and a GroupList of episode groups. Each readJson first defers to
 * the base reading and returns false when that fails; the caller then keeps null in its place or
 * leaves it out of a list, except for mediaInfo, which is kept even when its read fails. Lists
 * held directly by an object are cleared and refilled on every read, so a list handed out by a
 * getter earlier changes with the next read. Missing keys read as defaults: empty strings, 0,
 * false, or the stated fallbacks.
 */
package app.data.request.shop.model;

import app.core.data.net.api.model.content.ContentItem;
import d.b.a.request.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GetSaleDetail: one product ("gallery") and the items related to it ("relatedItems").
 */
public class SaleDetailResult extends BaseModel {
    /**
     * Stays null when the response has no readable gallery.
     */
    private GalleryInfo gallery = null;
    private List<ContentItem> relatedItems = new ArrayList<ContentItem>();

    @Override
    public boolean readJson(JSONObject json) {
        if (!super.readJson(json)) {
            return false;
        }
        // The gallery is read into a fresh object and kept only when its read succeeds; otherwise
        // the field becomes null, dropping any gallery from an earlier read.
        GalleryInfo info = new GalleryInfo();
        gallery = info.readJson(json.optJSONObject("gallery")) ? info : null;
        // Cleared, not replaced: a list taken from getRelatedItems before this read now holds the
        // new items.
        relatedItems.clear();
        JSONArray array = json.optJSONArray("relatedItems");
        // The null check in the loop condition makes a missing or non-array "relatedItems" give an
        // empty list; elements whose read fails are skipped, so list positions need not match
        // array positions.
        for (int i = 0; array != null && i < array.length(); i++) {
            ContentItem item = new ContentItem();
            if (item.readJson(array.optJSONObject(i))) {
                relatedItems.add(item);
            }
        }
        // Returns true even when gallery is null, so success says only that the base reading
        // passed.
        return true;
    }

    public GalleryInfo getGallery() {
        return gallery;
    }

    public List<ContentItem> getRelatedItems() {
        return relatedItems;
    }

    /**
     * The product: texts, prices, ways to pay, its video by rate, pictures, chapter text and
     * episode groups.
     */
    public static class GalleryInfo extends BaseModel {
        private String id;
        private String name;
        private String brand;
        private String productNumber;
        private String description;
        private String imageUrl;
        private String qrCodeUrl;
        private String detailUrl;
        private String bannerText;
        private String cpName;
        private String cpSubName;
        private String providerId;
        private String providerNo;
        private String otherInfo;
        private String discount;
        private String segmentData;
        private float price;
        private float salePrice;
        private float originalPrice;
        private float postPrice;
        /**
         * Counts are 0 when their keys are missing.
         */
        private int salesCount;
        private int stockCount;
        private boolean timeLimited;
        private long beginTime;
        private long endTime;
        /**
         * Null when the response has no readable object for it, unlike mediaInfo below.
         */
        private ContentItem.PlayInfo providerInfo = null;
        private ContentItem.ContentTag priceTag = null;
        /**
         * Never null: a new MediaInfo is assigned on every read, whether or not its own read
         * succeeds.
         */
        private MediaInfo mediaInfo = new MediaInfo();
        /**
         * Null until a read finds a readable "groupList".
         */
        private GroupList groupList = null;
        private List<PayType> payTypes = new ArrayList<PayType>();
        private List<GalleryImage> pictures = new ArrayList<GalleryImage>();

        @Override
        public boolean readJson(JSONObject json) {
            if (!super.readJson(json)) {
                return false;
            }
            // optString without a fallback gives "" for a missing key, so these text fields are
            // empty rather than null after a successful read.
            id = json.optString("id");
            name = json.optString("name");
            brand = json.optString("brand");
            productNumber = json.optString("productNumber");
            description = json.optString("description");
            imageUrl = json.optString("imageUrl");
            qrCodeUrl = json.optString("qrCodeUrl");
            detailUrl = json.optString("detailUrl");
            bannerText = json.optString("bannerText");
            cpName = json.optString("cpName");
            cpSubName = json.optString("cpSubName");
            providerId = json.optString("providerId");
            providerNo = json.optString("providerNo");
            otherInfo = json.optString("otherInfo");
            discount = json.optString("discount");
            segmentData = json.optString("segmentData");
            // Prices are read as doubles with 0 as fallback and narrowed to float, so a missing or
            // unconvertible price reads as 0.
            price = (float) json.optDouble("price", 0);
            salePrice = (float) json.optDouble("salePrice", 0);
            originalPrice = (float) json.optDouble("originalPrice", 0);
            postPrice = (float) json.optDouble("postPrice", 0);
            salesCount = json.optInt("salesCount");
            stockCount = json.optInt("stockCount");
            timeLimited = json.optBoolean("timeLimited");
            beginTime = json.optLong("beginTime");
            endTime = json.optLong("endTime");

            // Each optional object is read into a fresh instance and kept only if its readJson
            // returns true; a failed read leaves the field null rather than a half-filled object.
            ContentItem.PlayInfo provider = new ContentItem.PlayInfo();
            providerInfo = provider.readJson(json.optJSONObject("providerInfo")) ? provider : null;
            ContentItem.ContentTag tag = new ContentItem.ContentTag();
            priceTag = tag.readJson(json.optJSONObject("priceTag")) ? tag : null;

            // The MediaInfo's result is ignored: when its read fails it stays an empty MediaInfo
            // with no rates, so callers can call getRateInfo without a null check and simply get
            // null.
            mediaInfo = new MediaInfo();
            mediaInfo.readJson(json.optJSONObject("mediaInfo"));
            GroupList groups = new GroupList();
            groupList = groups.readJson(json.optJSONObject("groupList")) ? groups : null;

            // payTypes and pictures are cleared and refilled in place; unreadable elements are
            // skipped.
            payTypes.clear();
            JSONArray array = json.optJSONArray("payTypes");
            for (int i = 0; array != null && i < array.length(); i++) {
                PayType payType = new PayType();
                if (payType.readJson(array.optJSONObject(i))) {
                    payTypes.add(payType);
                }
            }
            pictures.clear();
            // array is reused for the second list; the null check in each loop covers a missing
            // key.
            array = json.optJSONArray("pictures");
            for (int i = 0; array != null && i < array.length(); i++) {
                GalleryImage picture = new GalleryImage();
                if (picture.readJson(array.optJSONObject(i))) {
                    pictures.add(picture);
                }
            }
            return true;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getBrand() {
            return brand;
        }

        public String getProductNumber() {
            return productNumber;
        }

        public String getDescription() {
            return description;
        }

        /**
         * The still image shown where the video would play.
         */
        public String getImageUrl() {
            return imageUrl;
        }

        public String getQrCodeUrl() {
            return qrCodeUrl;
        }

        public String getDetailUrl() {
            return detailUrl;
        }

        public String getBannerText() {
            return bannerText;
        }

        public String getCpName() {
            return cpName;
        }

        public String getCpSubName() {
            return cpSubName;
        }

        public String getProviderId() {
            return providerId;
        }

        public String getProviderNo() {
            return providerNo;
        }

        public String getOtherInfo() {
            return otherInfo;
        }

        public String getDiscount() {
            return discount;
        }

        /**
         * The video's chapters as text, for SegmentParser.
         */
        public String getSegmentData() {
            return segmentData;
        }

        public float getPrice() {
            return price;
        }

        public float getSalePrice() {
            return salePrice;
        }

        public float getOriginalPrice() {
            return originalPrice;
        }

        /**
         * The shipping fee.
         */
        public float getPostPrice() {
            return postPrice;
        }

        public int getSalesCount() {
            return salesCount;
        }

        public int getStockCount() {
            return stockCount;
        }

        public boolean isTimeLimited() {
            return timeLimited;
        }

        public long getBeginTime() {
            return beginTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public ContentItem.PlayInfo getProviderInfo() {
            return providerInfo;
        }

        public ContentItem.ContentTag getPriceTag() {
            return priceTag;
        }

        /**
         * Never null after construction or any read, though it may hold no rates.
         */
        public MediaInfo getMediaInfo() {
            return mediaInfo;
        }

        /**
         * Null when the response has no readable episode groups; check before calling findGroup.
         */
        public GroupList getGroupList() {
            return groupList;
        }

        public List<PayType> getPayTypes() {
            return payTypes;
        }

        public List<GalleryImage> getPictures() {
            return pictures;
        }

        /**
         * One way to buy: by phone (payMode 0) and/or by scanning a QR code (qrCodeFlag above 0).
         */
        public static class PayType extends BaseModel {
            private int payMode;
            private int qrCodeFlag;
            private String qrCodeUrl;
            private String text;

            @Override
            public boolean readJson(JSONObject json) {
                if (!super.readJson(json)) {
                    return false;
                }
                // Read with -1 as fallback, so a missing payMode is -1 and cannot be mistaken for
                // the phone mode 0.
                payMode = json.optInt("payMode", -1);
                // 0 when missing; the class comment counts a QR code as offered only when this is
                // above 0.
                qrCodeFlag = json.optInt("qrCodeFlag");
                // This pay type's own QR code URL, separate from the gallery's qrCodeUrl; "" when
                // missing.
                qrCodeUrl = json.optString("qrCodeUrl");
                text = json.optString("text");
                return true;
            }

            public int getPayMode() {
                return payMode;
            }

            public int getQrCodeFlag() {
                return qrCodeFlag;
            }

            public String getQrCodeUrl() {
                return qrCodeUrl;
            }

            public String getText() {
                return text;
            }
        }

        /**
         * The product's video, one RateInfo per rate (quality) it is offered in.
         */
        public static class MediaInfo extends BaseModel {
            private List<RateInfo> rateInfos = new ArrayList<RateInfo>();

            @Override
            public boolean readJson(JSONObject json) {
                if (!super.readJson(json)) {
                    return false;
                }
                // Cleared before refilling; only rate entries whose read succeeds are kept, in
                // array order, which decides what getRateInfo(-1) returns.
                rateInfos.clear();
                JSONArray array = json.optJSONArray("rateInfos");
                for (int i = 0; array != null && i < array.length(); i++) {
                    RateInfo info = new RateInfo();
                    if (info.readJson(array.optJSONObject(i))) {
                        rateInfos.add(info);
                    }
                }
                return true;
            }

            public List<RateInfo> getRateInfos() {
                return rateInfos;
            }

            /**
             * The entry of the given rate, or null when there is none; a negative rate asks for
             * the first entry.
             */
            public RateInfo getRateInfo(int rate) {
                // Example with entries of rates 2 then 4: getRateInfo(4) returns the second,
                // getRateInfo(3) returns null, getRateInfo(-1) returns the rate-2 entry, and any
                // negative rate on an empty list returns null.
                if (rate < 0) {
                    return rateInfos.isEmpty() ? null : rateInfos.get(0);
                }
                // A linear scan returning the first match, so with duplicate rates the earlier
                // entry wins; rate 0 matches entries whose rate was missing from the JSON.
                for (RateInfo info : rateInfos) {
                    if (info.getRate() == rate) {
                        return info;
                    }
                }
                return null;
            }

            /**
             * One rate of the video with its list of URLs, kept in array order.
             */
            public static class RateInfo extends BaseModel {
                private int rate;
                private List<UrlInfo> urlInfos = new ArrayList<UrlInfo>();

                @Override
                public boolean readJson(JSONObject json) {
                    if (!super.readJson(json)) {
                        return false;
                    }
                    rate = json.optInt("rate");
                    urlInfos.clear();
                    JSONArray array = json.optJSONArray("urlInfos");
                    for (int i = 0; array != null && i < array.length(); i++) {
                        UrlInfo info = new UrlInfo();
                        if (info.readJson(array.optJSONObject(i))) {
                            urlInfos.add(info);
                        }
                    }
                    return true;
                }

                public int getRate() {
                    return rate;
                }

                /**
                 * Cleared and refilled in place by each read of this RateInfo; entries that fail
                 * to read are skipped.
                 */
                public List<UrlInfo> getUrlInfos() {
                    return urlInfos;
                }

                /**
                 * A single playable URL; "" when the key is missing.
                 */
                public static class UrlInfo extends BaseModel {
                    private String url;

                    @Override
                    public boolean readJson(JSONObject json) {
                        if (!super.readJson(json)) {
                            return false;
                        }
                        url = json.optString("url");
                        return true;
                    }

                    public String getUrl() {
                        return url;
                    }
                }
            }
        }

        /**
         * One picture of the product; its url is "" when the key is missing.
         */
        public static class GalleryImage extends BaseModel {
            private String url;

            @Override
            public boolean readJson(JSONObject json) {
                if (!super.readJson(json)) {
                    return false;
                }
                url = json.optString("url");
                return true;
            }

            public String getUrl() {
                return url;
            }
        }

        /**
         * Episodes in numbered groups; the player picks a group by index, then an episode in it.
         */
        public static class GroupList extends BaseModel {
            private List<Group> groups = new ArrayList<Group>();

            @Override
            public boolean readJson(JSONObject json) {
                if (!super.readJson(json)) {
                    return false;
                }
                // Groups stay in array order; the list is cleared, so groups from an earlier read
                // do not linger.
                groups.clear();
                JSONArray array = json.optJSONArray("groups");
                for (int i = 0; array != null && i < array.length(); i++) {
                    Group group = new Group();
                    if (group.readJson(array.optJSONObject(i))) {
                        groups.add(group);
                    }
                }
                return true;
            }

            public List<Group> getGroups() {
                return groups;
            }

            /**
             * The group with this index, or null.
             */
            public Group findGroup(int index) {
                // Matches on the group's own index field, not its list position: with groups
                // indexed 1 and 2 stored in that order, findGroup(1) returns the first and
                // findGroup(0) returns null; duplicate indexes resolve to the first.
                for (Group group : groups) {
                    if (group.getIndex() == index) {
                        return group;
                    }
                }
                return null;
            }

            /**
             * A numbered group of episodes with a display name.
             */
            public static class Group extends BaseModel {
                private int index;
                private String name;
                private List<Episode> episodes = new ArrayList<Episode>();

                @Override
                public boolean readJson(JSONObject json) {
                    if (!super.readJson(json)) {
                        return false;
                    }
                    // A missing index reads as 0, so such a group can be found by findGroup(0).
                    index = json.optInt("index");
                    name = json.optString("name");
                    episodes.clear();
                    JSONArray array = json.optJSONArray("episodes");
                    for (int i = 0; array != null && i < array.length(); i++) {
                        Episode episode = new Episode();
                        // Episodes whose read fails are left out, so list position and index can
                        // differ.
                        if (episode.readJson(array.optJSONObject(i))) {
                            episodes.add(episode);
                        }
                    }
                    return true;
                }

                public int getIndex() {
                    return index;
                }

                public String getName() {
                    return name;
                }

                /**
                 * Same list instance across reads, cleared and refilled each time.
                 */
                public List<Episode> getEpisodes() {
                    return episodes;
                }

                /**
                 * One episode of a group, with its own index and a title; they default to 0 and ""
                 * when missing.
                 */
                public static class Episode extends BaseModel {
                    private int index;
                    private String title;

                    @Override
                    public boolean readJson(JSONObject json) {
                        if (!super.readJson(json)) {
                            return false;
                        }
                        index = json.optInt("index");
                        title = json.optString("title");
                        return true;
                    }

                    public int getIndex() {
                        return index;
                    }

                    public String getTitle() {
                        return title;
                    }
                }
            }
        }
    }
}
