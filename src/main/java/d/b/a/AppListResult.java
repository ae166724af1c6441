package d.b.a;

import d.b.a.request.XmlParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A parsed API result: ApiRequest hands the response to the reader that matches its response
 * type (0 JSON object, 1 XML, 2 JSON array).
 */
public interface AppListResult {
    boolean readJson(JSONObject json);

    boolean readJsonArray(JSONArray array);

    boolean shouldProcess(XmlParser parser);
}
