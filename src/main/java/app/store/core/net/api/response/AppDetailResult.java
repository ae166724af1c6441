/*
 * Parses the detail response into one main app and a list of recommended apps, each read by
 * Content.readJson, with each app's screenshots read the same way by ScreenShot. Entries whose
 * readJson returns false are left out, and both lists are cleared before each read, so reading
 * again into the same object replaces rather than appends.
 */
package app.store.core.net.api.response;

import d.b.a.request.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GetAppDetail: the app ("content") and apps recommended with it ("recommends").
 */
public class AppDetailResult extends BaseModel {
    private Content content = null;
    private List<Content> recommends = new ArrayList<Content>();

    @Override
    public boolean readJson(JSONObject json) {
        if (!super.readJson(json)) {
            return false;
        }
        Content app = new Content();
        // content becomes null whenever Content.readJson returns false, so callers of getContent
        // must check for null.
        content = app.readJson(json.optJSONObject("content")) ? app : null;
        recommends.clear();
        JSONArray array = json.optJSONArray("recommends");
        for (int i = 0; array != null && i < array.length(); i++) {
            Content item = new Content();
            // Rejected items are skipped, so positions shift: of three entries with the middle one
            // rejected, the list holds two, the third at index 1.
            if (item.readJson(array.optJSONObject(i))) {
                recommends.add(item);
            }
        }
        return true;
    }

    public Content getContent() {
        return content;
    }

    public List<Content> getRecommends() {
        // The live list is returned; the next readJson clears and refills it.
        return recommends;
    }

    public static class Content extends BaseModel {
        private String contentId;
        private String title;
        private String description;
        private String developer;
        private String iconUrl;
        private String packageName;
        private String property;
        private String score;
        private String size;
        private String updateTime;
        private String version;
        private ArrayList<ScreenShot> screenShots = new ArrayList<ScreenShot>();

        @Override
        public boolean readJson(JSONObject json) {
            if (!super.readJson(json)) {
                return false;
            }
            // optString without a fallback gives an empty string for a missing key, so these
            // fields are empty rather than null, unlike AboutHtmlResult's url.
            contentId = json.optString("contentId");
            title = json.optString("title");
            description = json.optString("description");
            developer = json.optString("developer");
            iconUrl = json.optString("iconUrl");
            packageName = json.optString("packageName");
            property = json.optString("property");
            // optString returns the text form of a number, so numeric values such as a score
            // arrive as strings.
            score = json.optString("score");
            size = json.optString("size");
            updateTime = json.optString("updateTime");
            version = json.optString("version");
            // Cleared for the same reason as recommends: a repeated read replaces the screenshots.
            screenShots.clear();
            JSONArray array = json.optJSONArray("screenShots");
            for (int i = 0; array != null && i < array.length(); i++) {
                ScreenShot shot = new ScreenShot();
                if (shot.readJson(array.optJSONObject(i))) {
                    screenShots.add(shot);
                }
            }
            return true;
        }

        public String getContentId() {
            return contentId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getDeveloper() {
            return developer;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getPackageName() {
            return packageName;
        }

        /**
         * The app's tags, as one text.
         */
        public String getProperty() {
            return property;
        }

        public String getScore() {
            return score;
        }

        public String getSize() {
            return size;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public String getVersion() {
            return version;
        }

        public ArrayList<ScreenShot> getScreenShots() {
            return screenShots;
        }
    }

    /**
     * One screenshot; imageUrl is empty when the key is missing.
     */
    public static class ScreenShot extends BaseModel {
        private String imageUrl;

        @Override
        public boolean readJson(JSONObject json) {
            if (!super.readJson(json)) {
                return false;
            }
            imageUrl = json.optString("imageUrl");
            return true;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
