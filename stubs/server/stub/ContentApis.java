// Stand-in server's content APIs (see StubServer): menus, content lists with paging, ads, the app
// black/white list, app updates, hot words and search, all computed from stubs/data.
package stub;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ContentApis {
    private ContentApis() {
    }

    static void register(StubServer s) {
        s.register("GetMenu", q -> menu(s, q));
        s.register("GetContentList", q -> contentList(s, q));
        s.register("GetADs", q -> new JSONObject().put("adItems", s.array("ads")));
        s.register("GetAppBlackWhiteList", q -> s.object("applists"));
        s.register("GetBatchCheckUpdate", q -> batchCheckUpdate(s, q));
        s.register("GetHotWords", q -> hotWords(s));
        s.register("SearchContent", q -> search(s, q));
        s.register("ReportStatus", q -> {
            s.report(q.get("api") + " " + q.get("contentid") + " " + q.get("oper_type"));
            return new JSONObject();
        });
    }

    /** The content item with this id, or null. */
    static JSONObject content(StubServer s, String id) throws Exception {
        JSONArray all = s.array("contents");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("contentId").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    static JSONArray contents(StubServer s, JSONArray ids) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject c = content(s, ids.getString(i));
            if (c != null) {
                out.put(c);
            }
        }
        return out;
    }

    private static JSONObject findMenu(StubServer s, String id) throws Exception {
        JSONArray menus = s.array("menus");
        for (int i = 0; i < menus.length(); i++) {
            if (menus.getJSONObject(i).getString("id").equals(id)) {
                return menus.getJSONObject(i);
            }
        }
        return null;
    }

    /** A menu as a provider: its fields and its children, without its items and layout. */
    private static JSONObject provider(StubServer s, JSONObject menu) throws Exception {
        JSONObject p = new JSONObject(menu.toString());
        p.remove("items");
        p.remove("layout");
        timed(p);
        JSONArray children = children(s, menu.getString("id"));
        if (children.length() > 0) {
            p.put("children", children);
        }
        return p;
    }

    /**
     * A flash-sale session's window is kept as offsets in seconds from the time of the answer
     * (startOffset, endOffset); the answer carries startTime and endTime in milliseconds.
     */
    static JSONObject timed(JSONObject menu) throws Exception {
        if (menu.has("startOffset")) {
            long now = System.currentTimeMillis();
            menu.put("startTime", now + menu.getLong("startOffset") * 1000)
                    .put("endTime", now + menu.getLong("endOffset") * 1000);
            menu.remove("startOffset");
            menu.remove("endOffset");
        }
        return menu;
    }

    private static JSONArray children(StubServer s, String parentId) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray menus = s.array("menus");
        for (int i = 0; i < menus.length(); i++) {
            JSONObject m = menus.getJSONObject(i);
            if (m.getString("parentId").equals(parentId)) {
                out.put(provider(s, m));
            }
        }
        return out;
    }

    /** GetMenu(menuid): the menu's children, with their own children, and the menu's layout. */
    private static JSONObject menu(StubServer s, StubServer.Query q) throws Exception {
        String id = q.get("menuid");
        JSONObject menu = findMenu(s, id);
        if (menu == null && !"0".equals(id)) {
            throw new StubServer.Status(404, "no menu " + id);
        }
        JSONObject answer = new JSONObject().put("providers", children(s, id));
        if (menu != null && menu.has("layout")) {
            answer.put("layout", menu.getJSONObject("layout"));
        }
        return answer;
    }

    /**
     * GetContentList: the items of menu `menuid` (or the one item `contentid`), page `pageno`
     * (from 1) of `pagesize`, all of them with fetchall=1; totalCount counts them all.
     */
    private static JSONObject contentList(StubServer s, StubServer.Query q) throws Exception {
        JSONArray items;
        JSONObject layout = null;
        if (!q.get("contentid").isEmpty()) {
            JSONObject c = content(s, q.get("contentid"));
            if (c == null) {
                throw new StubServer.Status(404, "no content " + q.get("contentid"));
            }
            items = new JSONArray().put(c);
        } else {
            JSONObject menu = findMenu(s, q.get("menuid"));
            if (menu == null) {
                throw new StubServer.Status(404, "no menu " + q.get("menuid"));
            }
            items = contents(s, menu.optJSONArray("items"));
            layout = menu.optJSONObject("layout");
        }
        JSONArray page = items;
        if (!"1".equals(q.get("fetchall"))) {
            int size = Math.max(1, q.getInt("pagesize", 20));
            int from = (Math.max(1, q.getInt("pageno", 1)) - 1) * size;
            page = new JSONArray();
            for (int i = from; i < Math.min(items.length(), from + size); i++) {
                page.put(items.get(i));
            }
        }
        JSONObject answer = new JSONObject().put("items", page).put("totalCount", items.length());
        if (layout != null) {
            answer.put("layout", layout);
        }
        return answer;
    }

    /** GetBatchCheckUpdate(packages="pkg:versionCode,..."): the apps the server has newer. */
    private static JSONObject batchCheckUpdate(StubServer s, StubServer.Query q) throws Exception {
        Map<String, Integer> installed = new HashMap<>();
        for (String entry : q.get("packages").split(",")) {
            int colon = entry.lastIndexOf(':');
            if (colon > 0) {
                installed.put(entry.substring(0, colon), Integer.parseInt(entry.substring(colon + 1)));
            }
        }
        JSONArray updates = new JSONArray();
        JSONArray apps = s.array("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            Integer have = installed.get(app.getString("packageName"));
            if (have != null && have < app.getInt("versionCode")) {
                updates.put(new JSONObject().put("packageName", app.getString("packageName"))
                        .put("versionCode", app.getInt("versionCode"))
                        .put("downloadUrl", "{base}apk/" + app.getString("packageName") + ".apk")
                        .put("updateState", 1));
            }
        }
        return new JSONObject().put("updates", updates);
    }

    private static JSONObject hotWords(StubServer s) throws Exception {
        JSONObject data = s.object("search");
        return new JSONObject().put("hotWords", data.getJSONArray("hotWords"))
                .put("recommends", contents(s, data.getJSONArray("recommends")));
    }

    /**
     * SearchContent(keyword, searchtype, pagesize): items whose name contains the keyword
     * (searchtype 0), or whose pinyin initials contain it (any other searchtype).
     */
    private static JSONObject search(StubServer s, StubServer.Query q) throws Exception {
        String keyword = q.get("keyword").toLowerCase();
        boolean byName = "0".equals(q.get("searchtype"));
        int size = q.getInt("pagesize", 50);
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = s.array("contents");
        for (int i = 0; i < all.length() && found.size() < size && !keyword.isEmpty(); i++) {
            JSONObject c = all.getJSONObject(i);
            String name = c.getString("name");
            if (byName ? name.toLowerCase().contains(keyword) : initials(name).contains(keyword)) {
                found.add(new JSONObject().put("contentId", c.getString("contentId")).put("name", name)
                        .put("type", c.getString("type")).put("packName", c.optString("packageName"))
                        .put("sortOrder", found.size()));
            }
        }
        return new JSONObject().put("items", new JSONArray(found));
    }

    /** The first letter of each character's pinyin (letters and digits stay as they are). */
    static String initials(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (char ch : text.toCharArray()) {
            String[] py = PinyinHelper.toHanyuPinyinStringArray(ch);
            if (py != null && py.length > 0) {
                sb.append(py[0].charAt(0));
            } else if (Character.isLetterOrDigit(ch)) {
                sb.append(Character.toLowerCase(ch));
            }
        }
        return sb.toString();
    }
}
