package core.base.net.protocol.upgrade.request;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

import app.api.request.BaseRequest;
import app.config.AppConfig;
import core.base.net.update.UpdateInfo;

/**
 * Asks the update server of the config for the newest version of this app (appid, versiontag,
 * type); the device's common parameters come from AppConfig.
 */
public class UpdateRequest extends BaseRequest {

    private final UpdateConfig updateConfig;
    private String appId = "";
    private String versionTag = "";
    private UpdateInfo updateInfo = new UpdateInfo();

    public UpdateRequest(Context context, UpdateConfig updateConfig) {
        super(context, AppConfig.getInstance());
        this.updateConfig = updateConfig;
    }

    @Override
    protected String getApiName() {
        return "CheckUpdate";
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("appid", appId);
        params.put("versiontag", versionTag);
        params.put("type", String.valueOf(updateConfig.getType()));
    }

    /**
     * The config's server, not the content server, though they are the same as configured.
     */
    @Override
    public String getUrl() {
        Uri.Builder builder = Uri.parse(updateConfig.getServerUrl() + getApiPath()).buildUpon();
        for (Map.Entry<String, String> param : getRequestParams().entrySet()) {
            if (param.getValue() != null) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        return builder.build().toString();
    }

    public UpdateRequest setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    /**
     * productId_package[_subChannel]: which build of the app this is.
     */
    public UpdateRequest setVersionTag(String versionTag) {
        this.versionTag = versionTag;
        return this;
    }

    @Override
    public UpdateInfo getResult() {
        return updateInfo;
    }
}
