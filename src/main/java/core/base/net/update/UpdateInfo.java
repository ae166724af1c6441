package core.base.net.update;

import d.b.a.request.BaseModel;

import org.json.JSONObject;

/**
 * The newest version of the app: {"versionCode", "versionName", "message", "force"}; message
 * may hold literal "\n" pairs for line breaks.
 */
public class UpdateInfo extends BaseModel {
    private int versionCode;
    private String versionName;
    private String message;
    private boolean force;

    @Override
    public boolean readJson(JSONObject json) {
        if (!super.readJson(json)) {
            return false;
        }
        versionCode = json.optInt("versionCode");
        versionName = json.optString("versionName");
        message = json.optString("message");
        force = json.optBoolean("force");
        return true;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getMessage() {
        return message;
    }

    /**
     * A forced update may not be declined: declining leaves the app.
     */
    public boolean isForce() {
        return force;
    }
}
