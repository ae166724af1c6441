package app.storage;

import android.content.Context;

import app.core.framework.db.BaseDatabase;
import app.core.framework.db.ContentTable;

/**
 * Opens "Wellenia_v1.db" at version 7. It holds the AppItem and ResultContent tables, and upgrades
 * are left to BaseDatabase.
 */
public class WelleniaDatabase extends BaseDatabase {
    public WelleniaDatabase(Context context) {
        super(context, "Wellenia_v1.db", 7);
        addTable("AppItem", new ContentTable("AppItem", AppItem.class, this));
        addTable("ResultContent", new ContentTable("ResultContent", ResultContent.class, this));
    }
}
