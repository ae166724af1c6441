// Stand-in server's shopping API (see StubServer): a product's sale detail, from
// stubs/data/sales.json, with the sale window of the flash-sale session that sells it.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

final class ShopApis {
    private ShopApis() {
    }

    static void register(StubServer s) {
        s.register("GetSaleDetail", q -> saleDetail(s, q.get("contentid")));
    }

    /**
     * GetSaleDetail(contentid): the product ("gallery") built from its content entry (name, price,
     * list price, image) and its sale entry, with the window of the flash-sale session (a menu
     * with startOffset/endOffset) that lists it, and its related items.
     */
    private static JSONObject saleDetail(StubServer s, String id) throws Exception {
        JSONObject sale = s.object("sales").optJSONObject(id);
        JSONObject content = ContentApis.content(s, id);
        if (sale == null || content == null) {
            throw new StubServer.Status(404, "no sale detail for " + id);
        }
        JSONObject gallery = new JSONObject().put("id", id).put("name", content.optString("title"))
                .put("imageUrl", content.optString("imageUrl")).put("price", content.optDouble("price", 0))
                .put("originalPrice", content.optDouble("extraPrice", 0));
        for (Iterator<String> keys = sale.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("related")) {
                gallery.put(key, sale.get(key));
            }
        }
        JSONObject session = sessionOf(s, id);
        if (session != null) {
            gallery.put("timeLimited", true).put("beginTime", session.getLong("startTime"))
                    .put("endTime", session.getLong("endTime"));
        }
        JSONArray related = ContentApis.contents(s, sale.optJSONArray("related"));
        return new JSONObject().put("gallery", gallery).put("relatedItems", related);
    }

    /** The flash-sale session (a menu with a time window) that lists this content, or null. */
    private static JSONObject sessionOf(StubServer s, String contentId) throws Exception {
        JSONArray menus = s.array("menus");
        for (int i = 0; i < menus.length(); i++) {
            JSONObject m = menus.getJSONObject(i);
            JSONArray items = m.optJSONArray("items");
            for (int j = 0; m.has("startOffset") && items != null && j < items.length(); j++) {
                if (items.getString(j).equals(contentId)) {
                    return ContentApis.timed(new JSONObject(m.toString()));
                }
            }
        }
        return null;
    }
}
