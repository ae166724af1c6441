/*
 * Opens "areas_v1.db" at schema version 107 with a single registered table, "areas", which holds
 * AreasModel rows.
 */
package app.storage;

import android.content.Context;

import app.core.framework.db.BaseDatabase;
import app.core.framework.db.ContentTable;
import app.core.framework.request.api.data.AreasModel;

public class AreasDatabase extends BaseDatabase {
    public AreasDatabase(Context context) {
        super(context, "areas_v1.db", 107);
        addTable("areas", new ContentTable("areas", AreasModel.class, this));
    }
}
