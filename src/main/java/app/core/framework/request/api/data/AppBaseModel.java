package app.core.framework.request.api.data;

import d.b.a.request.BaseModel;

/**
 * Base of the app records kept in tables (LocalApp); the row id and dates come from BaseModel.
 */
public abstract class AppBaseModel extends BaseModel {
}
