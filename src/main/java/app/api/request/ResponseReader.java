/*
 * Extends RequestConfig with parsers that turn a response source string into an XmlParser, a
 * JSONObject or a JSONArray.
 */
package app.api.request;

import org.json.JSONArray;
import org.json.JSONObject;

import d.b.a.request.XmlParser;

public interface ResponseReader extends RequestConfig{

    XmlParser getAdResult(String xmlSource);


    JSONObject getJsonObject(String xmlSource);

    JSONArray getJsonArray(String xmlSource);
}
