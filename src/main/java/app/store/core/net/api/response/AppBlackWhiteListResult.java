/*
 * Parses the allowed and barred package lists into sets and judges packages against them. For
 * storage it adds one text column holding getJson's text, and readCursor feeds that text back
 * through readJson, so a loaded row rebuilds both sets as a fresh parse would.
 */
package app.store.core.net.api.response;

import android.content.ContentValues;
import android.database.Cursor;

import d.b.a.request.BaseModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GetAppBlackWhiteList result: {"whiteList": [package...], "blackList": [package...]}. Kept as the
 * one row of the "AppWhiteBlackList" table, which stores the response as it came.
 */
public class AppBlackWhiteListResult extends BaseModel {
    private Set<String> whiteList = new HashSet<String>();
    private Set<String> blackList = new HashSet<String>();

    /**
     * A missing array gives an empty set; repeated packages collapse into one entry.
     */
    private static Set<String> readSet(JSONArray array) {
        Set<String> set = new HashSet<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                set.add(array.optString(i));
            }
        }
        return set;
    }

    @Override
    public boolean readJson(JSONObject json) {
        if (!super.readJson(json)) {
            return false;
        }
        // Both sets are replaced, not merged, so a later read drops packages from an earlier one.
        whiteList = readSet(json.optJSONArray("whiteList"));
        blackList = readSet(json.optJSONArray("blackList"));
        return true;
    }

    /**
     * A black-listed package never is; with a non-empty white list only its packages are.
     */
    public boolean isAllowed(String packageName) {
        // The black list wins: with white {a} and black {a}, a is refused; with white empty and
        // black {b}, any other package is allowed.
        if (blackList.contains(packageName)) {
            return false;
        }
        return whiteList.isEmpty() || whiteList.contains(packageName);
    }

    @Override
    public void appendColumns(ArrayList<String> columns) {
        super.appendColumns(columns);
        columns.add("json TEXT");
    }

    @Override
    public void putValues(ContentValues values) {
        super.putValues(values);
        values.put("json", getJson() == null ? null : getJson().toString());
    }

    @Override
    public void readCursor(Cursor cursor) {
        super.readCursor(cursor);
        String text = cursor.getString(cursor.getColumnIndex("json"));
        if (text != null) {
            try {
                // If the stored text does not parse, the error is only printed and the sets keep
                // their earlier contents.
                readJson(new JSONObject(text));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
