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
    }
}
