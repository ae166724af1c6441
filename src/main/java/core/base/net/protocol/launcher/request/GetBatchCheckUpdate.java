/*
 * Names the GetBatchCheckUpdate API; addParams sends each installed app that is not a system app,
 * with its version code, under "packages", and getResult hands out the BatchCheckUpdateResult made
 * with the request.
 */
package core.base.net.protocol.launcher.request;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.Map;

import app.api.request.BaseRequest;
import app.api.request.RequestConfig;
import lib.base.data.request.market.app.BatchCheckUpdateResult;

//批量检查已安装应用的更新
public class GetBatchCheckUpdate extends BaseRequest {

    private BatchCheckUpdateResult batchCheckUpdateResult = new BatchCheckUpdateResult();

    public GetBatchCheckUpdate(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    @Override
    protected String getApiName() {
        return "GetBatchCheckUpdate";
    }

    /**
     * packages: the installed apps that are not part of the system, as
     * "package:versionCode,package:versionCode".
     */
    @Override
    protected void addParams(Map<String, String> params) {
        StringBuilder packages = new StringBuilder();
        for (PackageInfo info : getContext().getPackageManager().getInstalledPackages(0)) {
            // An updated system app still has FLAG_SYSTEM set, so it is left out as well.
            if (info.applicationInfo == null
                    || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            // A comma goes only between entries; e.g. apps a (version 3) and b (version 12) give
            // "a:3,b:12".
            if (packages.length() > 0) {
                packages.append(',');
            }
            packages.append(info.packageName).append(':').append(info.versionCode);
        }
        params.put("packages", packages.toString());
    }

    @Override
    public BatchCheckUpdateResult getResult() {
        return batchCheckUpdateResult;
    }
}
