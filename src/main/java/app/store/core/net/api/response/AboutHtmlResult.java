/*
 * Reads the about-page url once BaseModel's own reading succeeds.
 */
package app.store.core.net.api.response;

import d.b.a.request.BaseModel;

import org.json.JSONObject;

/**
 * GetAboutHtml: {"url": "..."}, the about page to show.
 */
public class AboutHtmlResult extends BaseModel {
    private String url;

    @Override
    public boolean readJson(JSONObject json) {
        if (!super.readJson(json)) {
            return false;
        }
        // With a null fallback, a missing url key leaves url null, not empty.
        url = json.optString("url", null);
        return true;
    }

    public String getUrl() {
        return url;
    }
}
