package lib.core.protocol.request.service.model;

import d.b.a.request.BaseModel;

/**
 * GetUserInfo's answer; callers read nothing from it beyond its success.
 */
public class UserInfoResult extends BaseModel {
}
