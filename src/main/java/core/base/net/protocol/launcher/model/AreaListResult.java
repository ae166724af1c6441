package core.base.net.protocol.launcher.model;

import d.b.a.request.BaseModel;

/**
 * GetAreaList's answer; callers read nothing from it beyond its success.
 */
public class AreaListResult extends BaseModel {
}
