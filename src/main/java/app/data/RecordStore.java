/*
 * Stores RecordItem rows in the "HFRecordContent" table of a DlbDatabase, opening and closing a
 * database for each call. addRecord upserts: it looks up an existing row of the same record type
 * and either inserts the record or merges it into that row, while the remove, delete and query
 * helpers match rows on column values.
 */
package app.data;

import android.content.Context;
import android.text.TextUtils;

import com.zalveno.utils.TongJi;

import java.util.HashMap;
import java.util.List;

import app.storage.DlbDatabase;

import app.core.framework.db.BaseDatabase;
import app.core.framework.db.ContentTable;
import app.core.framework.db.DatabaseRecord;

public class RecordStore {

    public static void addRecord(Context context,
                                 RecordItem record) {
        HashMap<String, String> matches = new HashMap<String, String>();
        // Records with a package name are keyed by package, others by content ID, so one app keeps
        // a single row per record type even if its content ID differs.
        if (TextUtils.isEmpty(record.getPackageName()))
            matches.put("contentid",
                    record.getContentId());
        else
            matches.put("package_name",
                    record.getPackageName());

        matches.put("record_type",
                record.getRecordType());

        BaseDatabase db = new DlbDatabase(context);
        ContentTable t = db.getTable("HFRecordContent");
        List<? extends DatabaseRecord> matched = t.query(matches);
        if (matched.isEmpty())
            t.insert(record);
        else {
            // The first match is taken as the stored row; the new record is merged into it so
            // empty incoming fields keep stored values, and the update uses the same match keys.
            RecordItem prev = (RecordItem) matched.get(0);
            prev.mergeFrom(record);
            t.update(prev, matches);
        }
        db.close();

        // Adding a favorite, in any letter case, also sends an "addFavorite" statistics event with
        // the name and content ID.
        if ("favorite".equalsIgnoreCase(record.getRecordType())) {
            TongJi.onEvent(context, "addFavorite", record.getName(), record.getContentId());
        }

    }

    public static void removeRecord(Context context, RecordItem record) {
        HashMap<String, String> matches = new HashMap<String, String>();
        // Matches on content ID only, so a row stored under its package name is removed only if
        // its content ID column also matches.
        matches.put("contentid",
                record.getContentId());
        matches.put("record_type",
                record.getRecordType());
        BaseDatabase db = new DlbDatabase(context);
        ContentTable t = db.getTable("HFRecordContent");
        t.deleteWhere(matches);
        db.close();

    }

    public static void deleteByType(Context context, String type) {
        HashMap<String, String> matches = new HashMap<String, String>();
        matches.put("record_type", type);
        BaseDatabase db = new DlbDatabase(context);
        ContentTable t = db.getTable("HFRecordContent");
        t.deleteWhere(matches);
        db.close();
    }

    public static boolean hasRecord(Context context, String recordType, String id) {
        HashMap<String, String> matches = new HashMap<String, String>();
        matches.put("record_type",
                recordType);
        matches.put("contentid", id);
        BaseDatabase db = new DlbDatabase(context);
        ContentTable t = db.getTable("HFRecordContent");
        List<? extends DatabaseRecord> matched = t.query(matches);
        db.close();
        return !matched.isEmpty();
    }

    public static List<RecordItem> getAllRecords(Context context) {
        BaseDatabase db = new DlbDatabase(context);
        ContentTable t = db.getTable("HFRecordContent");
        // Newest modification comes first; the raw list is returned as RecordItem items, relying
        // on the table producing RecordItem rows.
        List result = t.queryAll("date_modified"
                + " DESC");
        db.close();
        return result;
    }

}
