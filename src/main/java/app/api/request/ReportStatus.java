/*
 * Reports an install-related operation for one content id. setReport sets both values together,
 * and addParams sends them as contentid and oper_type.
 */
package app.api.request;

import android.content.Context;

import java.util.Map;

import app.store.core.net.api.response.InstallStatus;

public class ReportStatus extends BaseRequest {

    private String contentId;
    /**
     * Starts as Unknown, so oper_type has a value even if setReport was never called.
     */
    private InstallStatus.OperType operType = InstallStatus.OperType.Unknown;
    private InstallStatus reportStatusResult = new InstallStatus();

    public ReportStatus(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    @Override
    protected String getApiName() {
        return "ReportStatus";
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("contentid", contentId);
        // The text from the enum's toString is the value that is sent.
        params.put("oper_type", operType.toString());
    }

    public ReportStatus setReport(String contentId, InstallStatus.OperType operType) {
        this.contentId = contentId;
        this.operType = operType;
        return this;
    }

    @Override
    public InstallStatus getResult() {
        return reportStatusResult;
    }
}
