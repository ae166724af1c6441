/*
 * Turns one content object of the server's JSON into fields with readJson, and moves a subset of
 * them to and from a database row through appendColumns, putValues and readCursor, which must name
 * the same columns in step. Nested JSON objects become small BaseModel subclasses, each kept only
 * when its own readJson succeeds, so each can be null. The type is read two ways: readJson maps an
 * unknown code to Unknown, readCursor to null. Fields without a column, such as title, the extra
 * image URLs, label and the nested objects, are lost when an item goes through the table.
 */
package app.core.data.net.api.model.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.intent.IntentLauncher;
import d.b.a.request.BaseModel;
import sdk.common.net.protocol.api.model.CategoryModel;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One piece of content of the server's lists (JSON object with the keys below), also kept as a row
 * of the "ContentOnDesk" and "HFRecordContent" tables. The content type travels as its code string
 * (ContentType.toString()).
 */
public class ContentItem extends BaseModel {

    /**
     * The string form (toString, and what fromCode, fromValue and fromName read) is the numeric
     * code. "222" and "333" are used by callers for their own "all" and "local app" groups and are
     * no type.
     */
    public enum ContentType {
        /**
         * Codes are compared as exact strings, so "01" or " 1" match no type. The stored type
         * column holds these same code strings.
         */
        Unknown("0"), MOVIE("1"), TV("2"), VIDEO("3"), SHOW("4"), NEWS("5"), LIVE("6"), APP("7"),
        SHOP("8"), SUBMENU("9"), URL("10"), MUSIC("11"), AD("12");

        private final String code;

        ContentType(String code) {
            this.code = code;
        }

        /**
         * Null when no type has this code.
         */
        public static ContentType fromCode(String code) {
            // A linear scan over all constants. equals is called on each constant's code and never
            // on the argument, so fromCode(null) returns null without throwing.
            for (ContentType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Unknown when no type has this code.
         */
        public static ContentType fromValue(String value) {
            // readJson goes through here, so a missing or unmatched JSON type never leaves the
            // field null; for example "99" gives Unknown.
            ContentType type = fromCode(value);
            return type == null ? Unknown : type;
        }

        /**
         * Same as fromValue.
         */
        public static ContentType fromName(String name) {
            // It reads codes, not constant names: fromName("1") gives MOVIE, while
            // fromName("MOVIE") gives Unknown.
            return fromValue(name);
        }

        @Override
        public String toString() {
            // Because toString is the code, string concatenation and putValues write "7" for APP;
            // use name() where the constant's name is wanted.
            return code;
        }
    }

    /**
     * The provider of a shop item: {"iconUrl", "name"}.
     */
    public static class PlayInfo extends BaseModel {
        private String iconUrl;
        private String name;

        @Override
        public boolean readJson(JSONObject json) {
            // Each nested model follows this pattern. When the base readJson refuses the object,
            // nothing is set and false is returned, and ContentItem.readJson then keeps null
            // instead of this object.
            if (!super.readJson(json)) {
                return false;
            }
            // A missing key gives null, not an empty string, so getIconUrl and getName must be
            // null-checked.
            iconUrl = json.optString("iconUrl", null);
            name = json.optString("name", null);
            return true;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * A price tag icon: {"show", "imageUrl"}.
     */
    public static class ContentTag extends BaseModel {
        private boolean show;
        private String imageUrl;

        @Override
        public boolean readJson(JSONObject json) {
            if (!super.readJson(json)) {
                return false;
            }
            // A missing show reads as false, so the tag is hidden unless the JSON says otherwise.
            show = json.optBoolean("show");
            imageUrl = json.optString("imageUrl", null);
            return true;
        }

        public boolean isShow() {
            return show;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /**
     * The list the content comes from: {"sourceId"}.
     */
    public static class Source extends BaseModel {
        private String sourceId;

        @Override
        public boolean readJson(JSONObject json) {
            if (!super.readJson(json)) {
                return false;
            }
            sourceId = json.optString("sourceId", null);
            return true;
        }

        public String getSourceId() {
            return sourceId;
        }
    }

    /**
     * What opening the content does: an intent described as IntentLauncher reads it
     * ({"start_type", "action_name", "package_name", "class_name", "extras", "flags"}).
     */
    public static class Action extends BaseModel {
        /**
         * False when the description starts nothing.
         */
        public boolean perform(Context context) {
            // The JSON this Action read is serialized again and passed whole to IntentLauncher, so
            // every key of the action object reaches it, not only those listed above.
            return IntentLauncher.startFromJson(context, getJson().toString());
        }
    }

    private String contentId;
    private String name;
    private String title;
    /**
     * This is Unknown after readJson when the type is missing or unknown, but null after
     * readCursor for an unmatched stored code. Code reading the type of a stored item must allow
     * null.
     */
    private ContentType type;
    private String description;
    private String director;
    private String actors;
    private String score;
    private String category;
    private int playCount;
    private int episodeCount;
    private int currentEpisode;
    /**
     * Held as a float. readJson narrows the JSON double, and the row stores it in a REAL column.
     */
    private float rating;
    private String packageName;
    private String imageUrl;
    private String pageImageUrl;
    private String secondaryImageUrl;
    private String squareImageUrl;
    private String wideImageUrl;
    private String thumbnailUrl;
    private String posterUrl;
    private String superScriptUrl;
    private String videoUrl;
    private String playUrl;
    private String detailUrl;
    private String linkUrl;
    private String mediaUrl;
    private String image;
    private String extraData;
    private String label;
    private String status;
    private String playContentId;
    private double price;
    private double extraPrice;
    private double extraCharge;
    private int salesCount;
    private int stockCount;
    private boolean isNew;
    private boolean autoPlay;
    private boolean product;
    private Action action;
    private ContentTag contentTag;
    private PlayInfo playInfo;
    private Source source;
    private CategoryModel.ContentProvider menu;

    public ContentItem() {
    }

    /**
     * Shares the nested objects of the source; the row id and dates are copied as BaseModel does.
     */
    public ContentItem(ContentItem base) {
        super(base);
        // Every field is copied, including those with no column, so a copy of a JSON-read item
        // keeps its title, image variants and flags, which a round trip through the row would
        // drop.
        contentId = base.contentId;
        name = base.name;
        title = base.title;
        type = base.type;
        description = base.description;
        director = base.director;
        actors = base.actors;
        score = base.score;
        category = base.category;
        playCount = base.playCount;
        episodeCount = base.episodeCount;
        currentEpisode = base.currentEpisode;
        rating = base.rating;
        packageName = base.packageName;
        imageUrl = base.imageUrl;
        pageImageUrl = base.pageImageUrl;
        secondaryImageUrl = base.secondaryImageUrl;
        squareImageUrl = base.squareImageUrl;
        wideImageUrl = base.wideImageUrl;
        thumbnailUrl = base.thumbnailUrl;
        posterUrl = base.posterUrl;
        superScriptUrl = base.superScriptUrl;
        videoUrl = base.videoUrl;
        playUrl = base.playUrl;
        detailUrl = base.detailUrl;
        linkUrl = base.linkUrl;
        mediaUrl = base.mediaUrl;
        image = base.image;
        extraData = base.extraData;
        label = base.label;
        status = base.status;
        playContentId = base.playContentId;
        price = base.price;
        extraPrice = base.extraPrice;
        extraCharge = base.extraCharge;
        salesCount = base.salesCount;
        stockCount = base.stockCount;
        isNew = base.isNew;
        autoPlay = base.autoPlay;
        product = base.product;
        action = base.action;
        contentTag = base.contentTag;
        playInfo = base.playInfo;
        source = base.source;
        menu = base.menu;
    }

    @Override
    public boolean readJson(JSONObject json) {
        if (!super.readJson(json)) {
            return false;
        }
        // optString with a null fallback keeps absent keys null, so callers can tell a missing
        // value from an empty one.
        contentId = json.optString("contentId", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        // optString without a fallback gives "" for a missing key, and fromValue turns that into
        // Unknown. A numeric JSON value is read as its string, so "type": 7 and "type": "7" both
        // give APP.
        type = ContentType.fromValue(json.optString("type"));
        description = json.optString("description", null);
        director = json.optString("director", null);
        actors = json.optString("actors", null);
        score = json.optString("score", null);
        category = json.optString("category", null);
        // optInt gives 0 for a missing or unparseable value and parses numeric strings, so
        // "playCount": "12" reads 12.
        playCount = json.optInt("playCount");
        episodeCount = json.optInt("episodeCount");
        currentEpisode = json.optInt("currentEpisode");
        rating = (float) json.optDouble("rating", 0);
        packageName = json.optString("packageName", null);
        imageUrl = json.optString("imageUrl", null);
        pageImageUrl = json.optString("pageImageUrl", null);
        secondaryImageUrl = json.optString("secondaryImageUrl", null);
        squareImageUrl = json.optString("squareImageUrl", null);
        wideImageUrl = json.optString("wideImageUrl", null);
        thumbnailUrl = json.optString("thumbnailUrl", null);
        posterUrl = json.optString("posterUrl", null);
        superScriptUrl = json.optString("superScriptUrl", null);
        videoUrl = json.optString("videoUrl", null);
        playUrl = json.optString("playUrl", null);
        detailUrl = json.optString("detailUrl", null);
        linkUrl = json.optString("linkUrl", null);
        mediaUrl = json.optString("mediaUrl", null);
        image = json.optString("image", null);
        extraData = json.optString("extraData", null);
        label = json.optString("label", null);
        status = json.optString("status", null);
        playContentId = json.optString("playContentId", null);
        price = json.optDouble("price", 0);
        extraPrice = json.optDouble("extraPrice", 0);
        extraCharge = json.optDouble("extraCharge", 0);
        salesCount = json.optInt("salesCount");
        stockCount = json.optInt("stockCount");
        // The JSON key is "new"; the field is named isNew because new is a Java keyword.
        isNew = json.optBoolean("new");
        autoPlay = json.optBoolean("autoPlay");
        product = json.optBoolean("product");
        // Each nested field is built, asked to read its sub-object, and kept only if readJson
        // returns true. optJSONObject gives null for a missing key or a non-object value, and a
        // refused object leaves the field null, so getAction and the other nested getters may
        // return null.
        action = new Action();
        action = action.readJson(json.optJSONObject("action")) ? action : null;
        contentTag = new ContentTag();
        contentTag = contentTag.readJson(json.optJSONObject("contentTag")) ? contentTag : null;
        playInfo = new PlayInfo();
        playInfo = playInfo.readJson(json.optJSONObject("playInfo")) ? playInfo : null;
        source = new Source();
        source = source.readJson(json.optJSONObject("source")) ? source : null;
        menu = new CategoryModel.ContentProvider();
        menu = menu.readJson(json.optJSONObject("menu")) ? menu : null;
        // Returns true as soon as the base accepted the object; a nested object that failed does
        // not make the whole item fail.
        return true;
    }

    @Override
    public void appendColumns(ArrayList<String> columns) {
        // Names here must match putValues and readCursor; a field added to the row needs all
        // three. Only these columns exist, so title, the page, secondary, square, wide, thumbnail,
        // superscript and video URLs, label, playContentId, the extra prices, the three flags and
        // the nested objects are not stored.
        super.appendColumns(columns);
        columns.add("contentid TEXT");
        columns.add("name TEXT");
        columns.add("type TEXT");
        columns.add("description TEXT");
        columns.add("director TEXT");
        columns.add("actors TEXT");
        columns.add("score TEXT");
        columns.add("category TEXT");
        columns.add("play_count INTEGER");
        columns.add("episode_count INTEGER");
        columns.add("current_episode INTEGER");
        columns.add("rating REAL");
        columns.add("package_name TEXT");
        columns.add("image_url TEXT");
        columns.add("poster_url TEXT");
        columns.add("play_url TEXT");
        columns.add("detail_url TEXT");
        columns.add("link_url TEXT");
        columns.add("media_url TEXT");
        columns.add("image TEXT");
        columns.add("extra_data TEXT");
        columns.add("status TEXT");
        columns.add("price REAL");
        columns.add("sales_count INTEGER");
        columns.add("stock_count INTEGER");
    }

    @Override
    public void putValues(ContentValues values) {
        super.putValues(values);
        values.put("contentid", contentId);
        values.put("name", name);
        // The enum is stored as its code, e.g. MOVIE as "1"; a null type becomes a SQL NULL rather
        // than throwing.
        values.put("type", type == null ? null : type.toString());
        values.put("description", description);
        values.put("director", director);
        values.put("actors", actors);
        values.put("score", score);
        values.put("category", category);
        values.put("play_count", playCount);
        values.put("episode_count", episodeCount);
        values.put("current_episode", currentEpisode);
        values.put("rating", rating);
        values.put("package_name", packageName);
        values.put("image_url", imageUrl);
        values.put("poster_url", posterUrl);
        values.put("play_url", playUrl);
        values.put("detail_url", detailUrl);
        values.put("link_url", linkUrl);
        values.put("media_url", mediaUrl);
        values.put("image", image);
        values.put("extra_data", extraData);
        values.put("status", status);
        values.put("price", price);
        values.put("sales_count", salesCount);
        values.put("stock_count", stockCount);
    }

    @Override
    public void readCursor(Cursor cursor) {
        // Fields with no column are not touched here, so on a fresh ContentItem they stay null, 0
        // or false after this call.
        super.readCursor(cursor);
        // Every column read here must be in the cursor's projection. getColumnIndex returns -1 for
        // a missing name, and reading index -1 makes the cursor throw.
        contentId = cursor.getString(cursor.getColumnIndex("contentid"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        // This uses fromCode, not fromValue. A stored code that matches no constant, such as the
        // callers' "222" group code, reads back as null instead of Unknown.
        type = ContentType.fromCode(cursor.getString(cursor.getColumnIndex("type")));
        description = cursor.getString(cursor.getColumnIndex("description"));
        director = cursor.getString(cursor.getColumnIndex("director"));
        actors = cursor.getString(cursor.getColumnIndex("actors"));
        score = cursor.getString(cursor.getColumnIndex("score"));
        category = cursor.getString(cursor.getColumnIndex("category"));
        playCount = cursor.getInt(cursor.getColumnIndex("play_count"));
        episodeCount = cursor.getInt(cursor.getColumnIndex("episode_count"));
        currentEpisode = cursor.getInt(cursor.getColumnIndex("current_episode"));
        // Uses getFloat on the REAL column, matching the float field.
        rating = cursor.getFloat(cursor.getColumnIndex("rating"));
        packageName = cursor.getString(cursor.getColumnIndex("package_name"));
        imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        posterUrl = cursor.getString(cursor.getColumnIndex("poster_url"));
        playUrl = cursor.getString(cursor.getColumnIndex("play_url"));
        detailUrl = cursor.getString(cursor.getColumnIndex("detail_url"));
        linkUrl = cursor.getString(cursor.getColumnIndex("link_url"));
        mediaUrl = cursor.getString(cursor.getColumnIndex("media_url"));
        image = cursor.getString(cursor.getColumnIndex("image"));
        extraData = cursor.getString(cursor.getColumnIndex("extra_data"));
        status = cursor.getString(cursor.getColumnIndex("status"));
        price = cursor.getDouble(cursor.getColumnIndex("price"));
        salesCount = cursor.getInt(cursor.getColumnIndex("sales_count"));
        stockCount = cursor.getInt(cursor.getColumnIndex("stock_count"));
    }

    public String getContentId() {
        return contentId;
    }

    /**
     * Same as getContentId.
     */
    public String getId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getName() {
        return name;
    }

    /**
     * Same as getName.
     */
    public String getContentName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Same as setName.
     */
    public void setContentName(String name) {
        this.name = name;
    }

    /**
     * No column holds the title, so it is null on an item read from a row.
     */
    public String getTitle() {
        return title;
    }

    public ContentType getType() {
        return type;
    }

    /**
     * Same as getType.
     */
    public ContentType getContentType() {
        return type;
    }

    public void setType(ContentType type) {
        this.type = type;
    }

    /**
     * Same as setType.
     */
    public void setContentType(ContentType type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDirector() {
        return director;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public String getActors() {
        return actors;
    }

    public void setActors(String actors) {
        this.actors = actors;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getEpisodeCount() {
        return episodeCount;
    }

    public void setEpisodeCount(int episodeCount) {
        this.episodeCount = episodeCount;
    }

    public int getCurrentEpisode() {
        return currentEpisode;
    }

    public void setCurrentEpisode(int currentEpisode) {
        this.currentEpisode = currentEpisode;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Set only by readJson or the copy constructor, so it is null on an item read from a row.
     */
    public String getPageImageUrl() {
        return pageImageUrl;
    }

    public String getSecondaryImageUrl() {
        return secondaryImageUrl;
    }

    public String getSquareImageUrl() {
        return squareImageUrl;
    }

    public String getWideImageUrl() {
        return wideImageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    public String getSuperScriptUrl() {
        return superScriptUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    /**
     * Like the other unstored fields, this is null after readCursor.
     */
    public String getLabel() {
        return label;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Read from the JSON key "playContentId" and not stored, so it is null after readCursor.
     */
    public String getPlayContentId() {
        return playContentId;
    }

    /**
     * 0 when the JSON has no price. Unlike the extra prices it is stored, in a REAL column.
     */
    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Both extras default to 0 when absent from the JSON, and neither is stored in the row.
     */
    public double getExtraPrice() {
        return extraPrice;
    }

    public double getExtraCharge() {
        return extraCharge;
    }

    public int getSalesCount() {
        return salesCount;
    }

    public void setSalesCount(int salesCount) {
        this.salesCount = salesCount;
    }

    public int getStockCount() {
        return stockCount;
    }

    public void setStockCount(int stockCount) {
        this.stockCount = stockCount;
    }

    /**
     * Comes from the JSON key "new"; it is false after readCursor, as the flag has no column.
     */
    public boolean isNew() {
        return isNew;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isProduct() {
        return product;
    }

    /**
     * Null when the JSON had no action object or the Action refused it; readCursor does not
     * restore it.
     */
    public Action getAction() {
        return action;
    }

    public ContentTag getContentTag() {
        return contentTag;
    }

    public PlayInfo getPlayInfo() {
        return playInfo;
    }

    public Source getSource() {
        return source;
    }

    /**
     * The menu a SUBMENU item opens.
     */
    public CategoryModel.ContentProvider getMenu() {
        return menu;
    }

    /**
     * When the item was last stored (ms), e.g. the time of a history record.
     */
    public long getTimestamp() {
        return getDateModified();
    }
}
