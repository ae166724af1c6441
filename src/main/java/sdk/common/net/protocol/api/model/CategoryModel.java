/*
 * Parses the menu response into a tree of ContentProvider nodes. The model's readJson reads the
 * top-level array through readProviders, and each node's readJson calls readProviders again on its
 * own "children", so the tree is as deep as the JSON nesting. Nodes also map to database rows
 * through appendColumns, putValues and readCursor, which carry only some of the fields.
 * getChildren and findMenu walk the whole tree depth first, each node before its children.
 */
package sdk.common.net.protocol.api.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.api.request.ContentSource;
import app.api.request.RequestConfig;
import app.core.data.net.api.model.content.ContentItem;
import d.b.a.request.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GetMenu result: {"providers": [ContentProvider...], "layout": {...}}. Each provider may hold its
 * sub menus in "children"; the whole tree is searched by id and parent id.
 */
public class CategoryModel extends BaseModel {

    /**
     * One menu entry, also a row of the "Menu" table (keyed by menuid) that remembers the version
     * and timestamp last seen.
     */
    public static class ContentProvider extends BaseModel {
        /**
         * The enum fields are filled by the private valueOf below; a missing or unknown name
         * leaves them null.
         */
        public enum Type {
            SubMenuContentMix, SubMenu, SubContent
        }

        public enum SourceType {
            getMenu
        }

        public enum ActionType {
            Ali, getChannel, getMenu, Search, ShowApps, ShowEntries, LocalApps, MySpace
        }

        public enum MenuType {
            FlashSale
        }

        private String id;
        private String parentId;
        private String title;
        private Type type;
        private SourceType sourceType;
        private ActionType actionType;
        private MenuType menuType;
        private String focusedImageUrl;
        private String nextImageUrl;
        private String previousImageUrl;
        private String background;
        private String categoryId;
        private String categoryType;
        private String contentName;
        /**
         * These four numbers are stored in each row and restored by readCursor; startTime and
         * endTime go to the flashsale columns.
         */
        private int version;
        private int timestamp;
        private long startTime;
        private long endTime;
        private boolean playable;
        /**
         * Null when the "content" object did not read successfully.
         */
        private ContentItem content;
        /**
         * Never null after readJson, since readProviders always returns a list, possibly empty.
         */
        private ArrayList<ContentProvider> children = new ArrayList<ContentProvider>();
        /**
         * Created lazily by getContentSource and then kept for the life of this object.
         */
        private ContentSource contentSource;

        /**
         * A linear scan that compares names exactly. Unlike Enum.valueOf it returns null rather
         * than throwing for an unknown name, and it is case sensitive, so "submenu" does not match
         * SubMenu. A missing key reaches it as "" from optString and also gives null.
         */
        private static <T extends Enum<T>> T valueOf(Class<T> type, String name) {
            for (T value : type.getEnumConstants()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return null;
        }

        @Override
        public boolean readJson(JSONObject json) {
            // The base class must accept the object first; on refusal nothing here is overwritten,
            // and readProviders leaves the node out.
            if (!super.readJson(json)) {
                return false;
            }
            // The null fallback makes an absent key give null rather than "".
            id = json.optString("id", null);
            parentId = json.optString("parentId", null);
            title = json.optString("title", null);
            type = valueOf(Type.class, json.optString("type"));
            sourceType = valueOf(SourceType.class, json.optString("sourceType"));
            actionType = valueOf(ActionType.class, json.optString("actionType"));
            menuType = valueOf(MenuType.class, json.optString("menuType"));
            focusedImageUrl = json.optString("focusedImageUrl", null);
            nextImageUrl = json.optString("nextImageUrl", null);
            previousImageUrl = json.optString("previousImageUrl", null);
            background = json.optString("background", null);
            categoryId = json.optString("categoryId", null);
            categoryType = json.optString("categoryType", null);
            // Absent numbers read as 0, and an absent playable flag reads as false.
            version = json.optInt("version");
            timestamp = json.optInt("timestamp");
            startTime = json.optLong("startTime");
            endTime = json.optLong("endTime");
            playable = json.optBoolean("playable");
            content = new ContentItem();
            // A fresh ContentItem is kept only when its readJson returns true; otherwise content
            // becomes null.
            content = content.readJson(json.optJSONObject("content")) ? content : null;
            // Each child node repeats this same parse on its own "children".
            children = readProviders(json.optJSONArray("children"));
            return true;
        }

        @Override
        public void appendColumns(ArrayList<String> columns) {
            super.appendColumns(columns);
            // Only these eight fields are stored. Type, action, image URLs, category, content and
            // children are not, so a provider rebuilt by readCursor keeps its own values for them:
            // null, or an empty children list, on a new object.
            columns.add("menuid TEXT");
            columns.add("parentid TEXT");
            columns.add("title TEXT");
            columns.add("version INTEGER");
            columns.add("timestamp INTEGER");
            columns.add("flashsale_starttime NUMERIC");
            columns.add("flashsale_endtime NUMERIC");
            columns.add("background TEXT");
        }

        @Override
        public void putValues(ContentValues values) {
            super.putValues(values);
            // The keys must match the column names in appendColumns and readCursor.
            values.put("menuid", id);
            values.put("parentid", parentId);
            values.put("title", title);
            values.put("version", version);
            values.put("timestamp", timestamp);
            values.put("flashsale_starttime", startTime);
            values.put("flashsale_endtime", endTime);
            values.put("background", background);
        }

        @Override
        public void readCursor(Cursor cursor) {
            super.readCursor(cursor);
            // Reads the cursor's current row by column name; the method does not move the cursor,
            // so the caller must position it first.
            id = cursor.getString(cursor.getColumnIndex("menuid"));
            parentId = cursor.getString(cursor.getColumnIndex("parentid"));
            title = cursor.getString(cursor.getColumnIndex("title"));
            version = cursor.getInt(cursor.getColumnIndex("version"));
            timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));
            startTime = cursor.getLong(cursor.getColumnIndex("flashsale_starttime"));
            endTime = cursor.getLong(cursor.getColumnIndex("flashsale_endtime"));
            background = cursor.getString(cursor.getColumnIndex("background"));
        }

        /**
         * The paged content of this menu. One source is made on the first call and kept, so the
         * pages it loads add up there; later calls return it whatever their arguments.
         */
        public ContentSource getContentSource(Context context, RequestConfig config) {
            // The menu id is copied in at creation only, so a later setId does not reach a source
            // that already exists.
            if (contentSource == null) {
                contentSource = new ContentSource(context, config);
                contentSource.setMenuId(id);
            }
            return contentSource;
        }

        public String getId() {
            return id;
        }

        /**
         * Same as getId.
         */
        public String getMenuId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getParentId() {
            return parentId;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Type getType() {
            return type;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public ActionType getActionType() {
            return actionType;
        }

        public MenuType getMenuType() {
            return menuType;
        }

        public String getFocusedImageUrl() {
            return focusedImageUrl;
        }

        public String getNextImageUrl() {
            return nextImageUrl;
        }

        public String getPreviousImageUrl() {
            return previousImageUrl;
        }

        public String getBackground() {
            return background;
        }

        public void setBackground(String background) {
            this.background = background;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public String getCategoryType() {
            return categoryType;
        }

        /**
         * The name of the content that opened this menu.
         */
        public void setContentName(String contentName) {
            this.contentName = contentName;
        }

        public int getVersion() {
            return version;
        }

        public int getTimestamp() {
            return timestamp;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public boolean isPlayable() {
            return playable;
        }

        /**
         * The content this menu opens directly, if any.
         */
        public ContentItem getContent() {
            return content;
        }

        /**
         * The live list, so changes made by a caller affect the tree searches.
         */
        public List<ContentProvider> getChildren() {
            return children;
        }
    }

    /**
     * Empty until readJson has read a "providers" array.
     */
    private ArrayList<ContentProvider> providers = new ArrayList<ContentProvider>();
    private JSONObject layout;

    /**
     * A null array gives an empty list. Element i is kept only when a new ContentProvider's
     * readJson returns true, so rejected elements drop out and later ones move up.
     */
    private static ArrayList<ContentProvider> readProviders(JSONArray array) {
        ArrayList<ContentProvider> list = new ArrayList<ContentProvider>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ContentProvider provider = new ContentProvider();
                if (provider.readJson(array.optJSONObject(i))) {
                    list.add(provider);
                }
            }
        }
        return list;
    }

    @Override
    public boolean readJson(JSONObject json) {
        if (!super.readJson(json)) {
            return false;
        }
        providers = readProviders(json.optJSONArray("providers"));
        // Null when "layout" is missing or is not an object.
        layout = json.optJSONObject("layout");
        return true;
    }

    /**
     * The top level menus; the list itself, so callers may add to it.
     */
    public List<ContentProvider> getProviders() {
        return providers;
    }

    /**
     * Cell layout of the page built from these menus, or null.
     */
    public JSONObject getLayout() {
        return layout;
    }

    /**
     * Every menu of the tree whose parent id is parentId, in tree order.
     */
    public List<ContentProvider> getChildren(String parentId) {
        // A new list on each call; the tree itself is not changed.
        List<ContentProvider> result = new ArrayList<ContentProvider>();
        collectChildren(providers, parentId, result);
        return result;
    }

    private static void collectChildren(List<ContentProvider> list, String parentId,
            List<ContentProvider> result) {
        for (ContentProvider provider : list) {
            // A null parentId matches nothing. The children below every node are searched,
            // matching or not, so a nested menu and a top-level menu with the same parent id are
            // both returned, in depth-first order.
            if (parentId != null && parentId.equals(provider.getParentId())) {
                result.add(provider);
            }
            collectChildren(provider.getChildren(), parentId, result);
        }
    }

    /**
     * The first menu of the tree with this id, or null.
     */
    public ContentProvider findMenu(String id) {
        return findMenu(providers, id);
    }

    private static ContentProvider findMenu(List<ContentProvider> list, String id) {
        for (ContentProvider provider : list) {
            // The first match in depth-first order wins: a node is checked before its children,
            // and the children of the first top-level menu before the second top-level menu. A
            // null id walks the whole tree and returns null.
            if (id != null && id.equals(provider.getId())) {
                return provider;
            }
            ContentProvider found = findMenu(provider.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
