/*
 * Holds the two fields of a download-URL answer once readJson has parsed them. Both come from
 * optString without a default, so a missing key reads as an empty string, not null.
 */
package app.store.core.net.api.response;

import d.b.a.request.BaseModel;

import org.json.JSONObject;

/**
 * GetAppDownloadUrl: {"downloadUrl": "...", "md5": "..."}, where the APK is and its checksum.
 */
public class AppDownloadUrlResult extends BaseModel {
    private String downloadUrl;
    private String md5;

    @Override
    public boolean readJson(JSONObject json) {
        if (!super.readJson(json)) {
            return false;
        }
        downloadUrl = json.optString("downloadUrl");
        md5 = json.optString("md5");
        return true;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getMd5() {
        return md5;
    }
}
