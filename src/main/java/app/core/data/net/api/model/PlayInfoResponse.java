package app.core.data.net.api.model;

import d.b.a.request.BaseModel;

import org.json.JSONObject;

/**
 * PlayRequest's answer: {"playInfo": {...}}, the JSON that IntentLauncher.startFromJson starts
 * (start_type, action_name, package_name, class_name, extras, flags), with the stream's
 * "playUrl" when there is one.
 */
public class PlayInfoResponse extends BaseModel {
    private PlayInfo playInfo = null;

    @Override
    public boolean readJson(JSONObject json) {
        if (!super.readJson(json)) {
            return false;
        }
        PlayInfo info = new PlayInfo();
        playInfo = info.readJson(json.optJSONObject("playInfo")) ? info : null;
        return true;
    }

    public PlayInfo getPlayInfo() {
        return playInfo;
    }

    /**
     * The play JSON itself is getJson().
     */
    public static class PlayInfo extends BaseModel {

        public String getPlayUrl() {
            return getJson().optString("playUrl");
        }
    }
}
