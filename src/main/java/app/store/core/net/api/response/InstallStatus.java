package app.store.core.net.api.response;

import d.b.a.request.BaseModel;

/**
 * ReportStatus's answer; callers read nothing from it. OperType is the reported operation, sent
 * by its name.
 */
public class InstallStatus extends BaseModel {

    public enum OperType {
        Unknown, InstallSucc
    }
}
