// Stand-in server's programme and play APIs (see StubServer): a programme's detail with its
// prices, rates, channel lines and recommendations (GetSeriesDetail, which the video detail page
// and the player both read), and the play URL of one episode at one rate (GetPlayInfo). Computed
// from stubs/data/contents.json, stubs/data/series.json (prices and recommendations),
// stubs/data/player.json (the rates and their clarity names) and the clips in stubs/www/media,
// named <contentId>-<episode or line>-<rate>.mp4: minimal MP4 files that hold only a movie header
// with the clip's duration.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.TreeMap;
import java.util.TreeSet;

final class PlayerApis {
    private PlayerApis() {
    }

    static void register(StubServer s) {
        s.register("GetSeriesDetail", q -> seriesDetail(s, q));
        s.register("GetPlayInfo", q -> playInfo(s, q));
    }

    /** The clips of a content: episode (or line) -> its rates, from the files in www/media. */
    static TreeMap<Integer, TreeSet<Integer>> clips(String contentId) {
        TreeMap<Integer, TreeSet<Integer>> clips = new TreeMap<>();
        String[] names = new File(StubServer.findDir(), "www/media").list();
        for (String name : names == null ? new String[0] : names) {
            String[] parts = name.replace(".mp4", "").split("-");
            if (parts.length == 3 && parts[0].equals(contentId)) {
                clips.computeIfAbsent(Integer.valueOf(parts[1]), k -> new TreeSet<>()).add(Integer.valueOf(parts[2]));
            }
        }
        return clips;
    }

    private static String clarity(StubServer s, int rate) throws Exception {
        JSONArray rates = s.object("player").getJSONArray("rates");
        for (int i = 0; i < rates.length(); i++) {
            if (rates.getJSONObject(i).getInt("rate") == rate) {
                return rates.getJSONObject(i).getString("clarity");
            }
        }
        return String.valueOf(rate);
    }

    private static int rate(StubServer s, String clarity) throws Exception {
        JSONArray rates = s.object("player").getJSONArray("rates");
        for (int i = 0; i < rates.length(); i++) {
            if (rates.getJSONObject(i).getString("clarity").equals(clarity)) {
                return rates.getJSONObject(i).getInt("rate");
            }
        }
        return -1;
    }

    private static JSONObject content(StubServer s, StubServer.Query q) throws Exception {
        JSONObject c = ContentApis.content(s, q.get("contentid"));
        if (c == null) {
            throw new StubServer.Status(404, "no content " + q.get("contentid"));
        }
        return c;
    }

    /**
     * GetSeriesDetail(contentid): "seriesItems" holds the programme: its fields, its episode count
     * (episodeSum, and episodeIndex the latest), its prices by clarity (those series.json gives for
     * this content, else those for its type, else the rates it has free), each with the rate that
     * plays it as its contentId; the rates it has clips for as "episodes" (index = rate, the
     * player's quality choices); for a live channel, per rate its lines ("galleryList").
     * "recommendations" holds up to 8 other contents: those series.json names for it, else others
     * of the same type.
     */
    private static JSONObject seriesDetail(StubServer s, StubServer.Query q) throws Exception {
        JSONObject c = content(s, q);
        String id = c.getString("contentId");
        JSONObject data = s.object("series");
        TreeMap<Integer, TreeSet<Integer>> clips = clips(id);
        TreeSet<Integer> rates = new TreeSet<>();
        for (TreeSet<Integer> lineRates : clips.values()) {
            rates.addAll(lineRates);
        }

        JSONObject prices = data.getJSONObject("prices");
        JSONArray listed = prices.has(id) ? prices.getJSONArray(id) : prices.optJSONArray(c.getString("type"));
        JSONArray priceItems = new JSONArray();
        for (int i = 0; listed != null && i < listed.length(); i++) {
            String clarity = listed.getJSONObject(i).getString("clarity");
            priceItems.put(new JSONObject().put("clarity", clarity).put("price", listed.getJSONObject(i).getString("price"))
                    .put("contentId", String.valueOf(rate(s, clarity))));
        }
        JSONArray episodes = new JSONArray();
        JSONArray groups = new JSONArray();
        for (int rate : rates) {
            if (listed == null) {
                priceItems.put(new JSONObject().put("clarity", clarity(s, rate)).put("price", "免费").put("contentId", String.valueOf(rate)));
            }
            episodes.put(new JSONObject().put("id", id + "-" + rate).put("index", String.valueOf(rate)).put("name", clarity(s, rate)));
            JSONArray lines = new JSONArray();
            for (int line : clips.keySet()) {
                if (clips.get(line).contains(rate)) {
                    lines.put(new JSONObject().put("index", line).put("title", "{base}media/" + id + "-" + line + "-" + rate + ".mp4"));
                }
            }
            groups.put(new JSONObject().put("index", rate).put("name", clarity(s, rate)).put("episodes", lines));
        }
        int count = c.optInt("episodeCount");
        JSONObject item = new JSONObject().put("id", id).put("title", c.optString("title"))
                .put("name", c.optString("name")).put("description", c.optString("description"))
                .put("director", c.optString("director")).put("actor", c.optString("actors"))
                .put("score", c.optString("score")).put("imageUrl", c.optString("imageUrl"))
                .put("contentType", c.getString("type")).put("episodeIndex", count)
                .put("episodeSum", count).put("episodes", episodes).put("priceItems", priceItems);
        if ("6".equals(c.getString("type"))) {
            item.put("galleryList", new JSONObject().put("groups", groups));
        }
        return new JSONObject().put("seriesItems", new JSONArray().put(item))
                .put("recommendations", recommendations(s, c, data.getJSONObject("recommendations")));
    }

    private static JSONArray recommendations(StubServer s, JSONObject c, JSONObject named) throws Exception {
        String id = c.getString("contentId");
        if (named.has(id)) {
            return ContentApis.contents(s, named.getJSONArray(id));
        }
        JSONArray out = new JSONArray();
        JSONArray all = s.array("contents");
        for (int i = 0; i < all.length() && out.length() < 8; i++) {
            JSONObject other = all.getJSONObject(i);
            if (!other.getString("contentId").equals(id) && other.getString("type").equals(c.getString("type"))) {
                out.put(other);
            }
        }
        return out;
    }

    /**
     * GetPlayInfo(contentid, sourceindex, episodeid, episodeindex): the URL of episode
     * `sourceindex` (from 1) at rate `episodeindex` (else the episode's first rate), whether or
     * not that clip exists.
     */
    private static JSONObject playInfo(StubServer s, StubServer.Query q) throws Exception {
        JSONObject c = content(s, q);
        String id = c.getString("contentId");
        int episode = Math.max(1, q.getInt("sourceindex", 1));
        TreeSet<Integer> rates = clips(id).getOrDefault(episode, new TreeSet<>());
        int rate = q.getInt("episodeindex", rates.isEmpty() ? 0 : rates.first());
        String url = "{base}media/" + id + "-" + episode + "-" + rate + ".mp4";
        return new JSONObject().put("playInfo", new JSONObject().put("playUrl", url));
    }
}
