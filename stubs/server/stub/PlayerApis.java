// Stand-in server's programme and play APIs (see StubServer): a programme's detail with its
// rates, channel lines and recommendations (GetSeriesDetail), and the play URL of one episode at
// one rate (GetPlayInfo). Computed from stubs/data/contents.json, stubs/data/player.json (the
// rates' names) and the clips in stubs/www/media, named <contentId>-<episode or line>-<rate>.mp4:
// minimal MP4 files that hold only a movie header with the clip's duration.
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

    private static JSONObject content(StubServer s, StubServer.Query q) throws Exception {
        JSONObject c = ContentApis.content(s, q.get("contentid"));
        if (c == null) {
            throw new StubServer.Status(404, "no content " + q.get("contentid"));
        }
        return c;
    }

    /**
     * GetSeriesDetail(contentid): the programme as seriesItems[0] with its rates (priceItems by
     * clarity, episodes = the rates the player picks from), for a live channel its lines per rate
     * (galleryList), and up to 6 recommendations of the same type first, then other programmes.
     */
    private static JSONObject seriesDetail(StubServer s, StubServer.Query q) throws Exception {
        JSONObject c = content(s, q);
        String id = c.getString("contentId");
        TreeMap<Integer, TreeSet<Integer>> clips = clips(id);
        TreeSet<Integer> rates = new TreeSet<>();
        clips.values().forEach(rates::addAll);

        JSONArray prices = new JSONArray();
        JSONArray episodes = new JSONArray();
        JSONArray groups = new JSONArray();
        for (int rate : rates) {
            prices.put(new JSONObject().put("contentId", String.valueOf(rate)).put("clarity", clarity(s, rate)).put("price", "免费"));
            episodes.put(new JSONObject().put("id", id + "-" + rate).put("index", String.valueOf(rate)).put("name", clarity(s, rate)));
            JSONArray lines = new JSONArray();
            for (int line : clips.keySet()) {
                if (clips.get(line).contains(rate)) {
                    lines.put(new JSONObject().put("index", line).put("title", "{base}media/" + id + "-" + line + "-" + rate + ".mp4"));
                }
            }
            groups.put(new JSONObject().put("index", rate).put("name", clarity(s, rate)).put("episodes", lines));
        }
        JSONObject item = new JSONObject().put("id", id).put("title", c.optString("title")).put("name", c.optString("name"))
                .put("description", c.optString("description")).put("director", c.optString("director"))
                .put("actor", c.optString("actors")).put("score", c.optString("score"))
                .put("imageUrl", c.optString("imageUrl")).put("url", c.optString("linkUrl"))
                .put("contentType", c.getString("type")).put("episodeIndex", 1)
                .put("episodeSum", c.optInt("episodeCount", 1))
                .put("priceItems", prices).put("episodes", episodes);
        if ("6".equals(c.getString("type"))) {
            item.put("galleryList", new JSONObject().put("groups", groups));
        }
        return new JSONObject().put("seriesItems", new JSONArray().put(item)).put("recommendations", recommendations(s, c));
    }

    private static JSONArray recommendations(StubServer s, JSONObject c) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray all = s.array("contents");
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < all.length() && out.length() < 6; i++) {
                JSONObject o = all.getJSONObject(i);
                boolean sameType = o.getString("type").equals(c.getString("type"));
                boolean programme = "1 2 3 4 5 6".contains(o.getString("type")) && !o.optBoolean("autoPlay");
                if (!o.getString("contentId").equals(c.getString("contentId")) && programme && sameType == (pass == 0)) {
                    out.put(o);
                }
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
