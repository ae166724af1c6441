package app.store.core.net.api.response;

import d.b.a.request.BaseModel;

/**
 * TVRegistration's answer; callers read nothing from it beyond its success.
 */
public class TvRegistrationResult extends BaseModel {
}
