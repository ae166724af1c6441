// Stand-in server's APIs (see StubServer): each computes its answer from the request and the
// data files in stubs/data.
package stub;

import org.json.JSONObject;

final class Apis {
    private Apis() {
    }

    static void register(StubServer s) {
        s.register("TVRegistration", q -> new JSONObject().put("tvid", q.get("tvid")));
        s.register("GetAboutHtml", q -> new JSONObject().put("url", q.base + "about.html?from=api"));
        s.register("CheckUpdate", q -> checkUpdate(s, q));
        StoreApis.register(s);
        ContentApis.register(s);
        PlaceApis.register(s);
        PlayerApis.register(s);
        ShopApis.register(s);
    }

    /** CheckUpdate(versiontag): the newest version the server has for that product tag. */
    private static JSONObject checkUpdate(StubServer s, StubServer.Query q) throws Exception {
        org.json.JSONArray all = s.array("updates");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("versionTag").equals(q.get("versiontag"))) {
                return all.getJSONObject(i);
            }
        }
        throw new StubServer.Status(404, "no version for " + q.get("versiontag"));
    }
}
