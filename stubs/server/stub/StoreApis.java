// Stand-in server's app store APIs (see StubServer): app detail, the download link with its MD5,
// and the launcher's own update check, computed from stubs/data/apps.json (the store's apps, with
// contents.json for their names and pictures), selfupdate.json and the APKs the build makes.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

final class StoreApis {
    private StoreApis() {
    }

    static void register(StubServer s) {
        s.register("GetAppDetail", q -> detail(s, q));
        s.register("GetAppDownloadUrl", q -> downloadUrl(s, q));
        s.register("TVCheckUpdate", q -> tvCheckUpdate(s, q));
    }

    /** The store's app whose contentId, packageName or download link is the given id, or null. */
    private static JSONObject app(StubServer s, String id) throws Exception {
        JSONArray apps = s.array("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (id.equals(app.getString("contentId")) || id.equals(app.getString("packageName"))
                    || id.equals(link(s, app))) {
                return app;
            }
        }
        return null;
    }

    private static String link(StubServer s, JSONObject app) throws Exception {
        return s.base() + "apk/" + app.getString("packageName") + ".apk";
    }

    private static File apk(StubServer s, JSONObject app) throws Exception {
        File f = s.file("/apk/" + app.getString("packageName") + ".apk");
        if (f == null) {
            throw new StubServer.Status(404, "no apk for " + app.getString("packageName") + " (run the build)");
        }
        return f;
    }

    /** An app as the detail shows it: its content's name and icon, its catalog fields. */
    private static JSONObject content(StubServer s, JSONObject app) throws Exception {
        JSONObject c = ContentApis.content(s, app.getString("contentId"));
        long size = apk(s, app).length();
        return new JSONObject().put("contentId", app.getString("contentId")).put("title", c.getString("title"))
                .put("description", c.optString("description")).put("iconUrl", c.getString("imageUrl"))
                .put("packageName", app.getString("packageName")).put("version", app.getString("versionName"))
                .put("developer", app.optString("developer")).put("score", app.optString("score"))
                .put("updateTime", app.optString("updateTime")).put("property", app.optString("property"))
                .put("size", size < 1024 * 1024 ? String.format(Locale.ROOT, "%.1fK", size / 1024.0)
                        : String.format(Locale.ROOT, "%.1fM", size / 1024.0 / 1024.0))
                .put("screenShots", app.optJSONArray("screenShots") == null ? new JSONArray() : app.getJSONArray("screenShots"));
    }

    /** GetAppDetail(contentid): the app, and the store's other apps as recommendations. */
    private static JSONObject detail(StubServer s, StubServer.Query q) throws Exception {
        JSONObject app = app(s, q.get("contentid"));
        if (app == null) {
            throw new StubServer.Status(404, "no app " + q.get("contentid"));
        }
        JSONArray recommends = new JSONArray();
        JSONArray apps = s.array("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i) != app) {
                recommends.put(content(s, apps.getJSONObject(i)));
            }
        }
        return new JSONObject().put("content", content(s, app)).put("recommends", recommends);
    }

    /**
     * GetAppDownloadUrl(contentid): the APK's link and its MD5, computed from the file unless the
     * catalog records one of its own ("md5", which for a7003 is stale: its download fails the
     * client's check).
     */
    private static JSONObject downloadUrl(StubServer s, StubServer.Query q) throws Exception {
        JSONObject app = app(s, q.get("contentid"));
        if (app == null) {
            throw new StubServer.Status(404, "no app " + q.get("contentid"));
        }
        String md5 = app.has("md5") ? app.getString("md5") : md5(apk(s, app));
        return new JSONObject().put("downloadUrl", link(s, app)).put("md5", md5);
    }

    static String md5(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * TVCheckUpdate(info, mac): info is the client's JSON (packageName, versionCode...); the
     * answer links the newer APK when selfupdate.json has a higher version of that package, and
     * has no link otherwise.
     */
    private static JSONObject tvCheckUpdate(StubServer s, StubServer.Query q) throws Exception {
        JSONObject info = new JSONObject(q.get("info"));
        JSONArray all = s.array("selfupdate");
        for (int i = 0; i < all.length(); i++) {
            JSONObject u = all.getJSONObject(i);
            if (u.getString("packageName").equals(info.optString("packageName"))
                    && u.getInt("versionCode") > info.optInt("versionCode")) {
                apk(s, u);
                return new JSONObject().put("versionCode", u.getInt("versionCode"))
                        .put("versionName", u.getString("versionName")).put("downloadUrl", link(s, u));
            }
        }
        return new JSONObject();
    }
}
