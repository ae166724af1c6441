/*
 * Runs a two-stage search. An AsyncTask first looks up matching ResultContent records on a
 * background thread. Then, on the main thread, it resets the result buckets, stores the local
 * matches under "333", builds the combined "222" list and sends a SearchContentRequest. Server
 * items passed later to addResponse are turned into ResultContent, sorted into per-category
 * buckets keyed by String.valueOf of a ContentType constant, and merged again into "222". The
 * results map is the state that both stages write and that getResultsByType reads.
 */
package app.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.config.AppConfig;
import app.storage.ResultContent;
import lib.core.protocol.ApiRequest;
import app.core.data.net.api.model.content.ContentItem.ContentType;
import app.core.framework.request.api.data.SearchResultData;
import app.core.framework.request.api.data.SearchResultData.Item;
import app.api.request.SearchContentRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchDataManager {
    /**
     * Created on the first logged-in search and reused afterwards, because nothing sets it back to
     * null; initIfNeeded therefore runs at most once per manager.
     */
    private LocalAppManager appCache;
    /**
     * Written from the AsyncTask onPostExecute and from parseResponse. Buckets stay until the
     * next searchAsync clears them.
     */
    private Map<String, List<ResultContent>> results;
    /**
     * Hands the local matches from doInBackground to onPostExecute. It is reset to null at the
     * start of each search and stays null when the user is not logged in.
     */
    private List<ResultContent> searchResults;

    public SearchDataManager() {
        this.results = new HashMap();
    }

    /**
     * Puts an item into the bucket for its type, creating the bucket on first use, and sets a
     * display label. VIDEO, SHOW and NEWS share the VIDEO bucket, and APP picks one of two labels
     * by whether the package is installed. A type that matches none of these is logged and dropped
     * without touching the map.
     */
    private void classifySearchResult(ResultContent item) {
        String value = item.getType();
        ContentType key;
        List<ResultContent> list = null;
        if (String.valueOf(ContentType.MOVIE).equals(value)) {
            key = ContentType.MOVIE;
            list = this.results.get(String.valueOf(ContentType.MOVIE));
            if (list == null) {
                list = new ArrayList();
            }
            item.setShowType("电影");
        } else if (String.valueOf(ContentType.TV).equals(value)) {
            key = ContentType.TV;
            list = this.results.get(String.valueOf(ContentType.TV));
            if (list == null) {
                list = new ArrayList();
            }
            item.setShowType("电视剧");
        } else if (String.valueOf(ContentType.VIDEO).equals(value) || String.valueOf(ContentType.SHOW).equals(value) || String.valueOf(ContentType.NEWS).equals(value)) {
            // Shows and news are grouped together with videos
            key = ContentType.VIDEO;
            list = this.results.get(String.valueOf(ContentType.VIDEO));
            if (list == null) {
                list = new ArrayList();
            }
            item.setShowType("视频");
        } else if (String.valueOf(ContentType.SHOP).equals(value)) {
            key = ContentType.SHOP;
            list = this.results.get(String.valueOf(ContentType.SHOP));
            if (list == null) {
                list = new ArrayList();
            }
            item.setShowType("购物");
        } else if (String.valueOf(ContentType.APP).equals(value)) {
            key = ContentType.APP;
            list = this.results.get(String.valueOf(ContentType.APP));
            if (list == null) {
                list = new ArrayList();
            }
            if (item.isCached()) {
                item.setShowType("已安装");
            } else {
                item.setShowType("在线应用");
            }
        } else {
            Log.w("SearchDataaManager", "classifySearchResults() unknow type: " + value);
            return;
        }
        // The put is needed because a newly created bucket is not in the map yet; for an existing
        // bucket it stores the same list again.
        list.add(item);
        this.results.put(String.valueOf(key), list);
    }

    private void clearResults() {
        this.results.clear();
    }

    // Collects every category in display order under "222"; "333" holds the local matches.
    private void mergeResults() {
        // "222" is rebuilt from scratch rather than appended to, so repeated calls do not
        // duplicate items. The order is movie, TV, video, shop, local matches, then apps. Example:
        // one movie and two local matches give a three-item list with the movie first.
        List<ResultContent> list = new ArrayList();
        List temp = this.results.get(String.valueOf(ContentType.MOVIE));
        if (temp != null && !temp.isEmpty()) {
            list.addAll(temp);
        }
        temp = this.results.get(String.valueOf(ContentType.TV));
        if (temp != null && !temp.isEmpty()) {
            list.addAll(temp);
        }
        temp = this.results.get(String.valueOf(ContentType.VIDEO));
        if (temp != null && !temp.isEmpty()) {
            list.addAll(temp);
        }
        temp = this.results.get(String.valueOf(ContentType.SHOP));
        if (temp != null && !temp.isEmpty()) {
            list.addAll(temp);
        }
        temp = this.results.get("333");
        if (temp != null && !temp.isEmpty()) {
            list.addAll(temp);
        }
        temp = this.results.get(String.valueOf(ContentType.APP));
        if (temp != null && !temp.isEmpty()) {
            list.addAll(temp);
        }
        this.results.put("222", list);
    }

    /**
     * A null response or an empty item list changes nothing, so "222" keeps whatever onPostExecute
     * put there. Only contentId, name, type, packName and sortOrder are copied from each item, and
     * the merge runs once after every item is classified.
     */
    private void parseResponse(SearchResultData response) {
        if (response != null) {
            ArrayList<Item> items = response.getItems();
            if (items != null && !items.isEmpty()) {
                Iterator it = items.iterator();
                while (it.hasNext()) {
                    Item item = (Item) it.next();
                    ResultContent result = new ResultContent();
                    result.setContentId(item.getContentId());
                    result.setName(item.getName());
                    result.setType(item.getType());
                    result.setPackName(item.getPackName());
                    result.setSortOrder(item.getSortOrder());
                    classifySearchResult(result);
                }
                mergeResults();
            }
        }
    }

    /**
     * Queries the ResultContent table with a raw where clause and returns the rows newest
     * lastUpdateTime first.
     */
    private List<ResultContent> queryLocalApps(String where, String[] args) {
        return ResultContent.queryRecords(where, args);
    }

    private void openResultPage(Context context, ApiRequest listener, String keywords, int type) {
        SearchContentRequest request = new SearchContentRequest(context, AppConfig.getInstance());
        request.setKeyword(keywords);
        request.setSearchType(type);
        request.setPageSize(50);
        request.execute(listener);
    }

    /**
     * Returns the live list held in the map, or null when no bucket exists for that key, for
     * example "222" before any search has finished.
     */
    public List<ResultContent> getResultsByType(String type) {
        return this.results.get(type);
    }

    /**
     * Order matters. Local matches are queried on the background thread; buckets are cleared and
     * "333" stored in onPostExecute before the network request is sent, so "333" is in place
     * before any response can be merged.
     */
    public void searchAsync(final Context context, final ApiRequest listener, final String keywords, final int type) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Cleared first so that a logged-out search does not reuse the previous search's
                // local matches.
                SearchDataManager.this.searchResults = null;
                if (AppConfig.getInstance().isLoggedIn()) {
                    if (SearchDataManager.this.appCache == null) {
                        SearchDataManager.this.appCache = new LocalAppManager();
                        SearchDataManager.this.appCache.initIfNeeded(context);
                    }
                    // Type 0 needs an exact name match. Any other type does a substring match on
                    // pinyin; for example, the keywords "ab" become the pattern "%ab%".
                    if (type == 0) {
                        SearchDataManager.this.searchResults = SearchDataManager.this.queryLocalApps("name = ?", new String[]{keywords});
                    } else {
                        SearchDataManager.this.searchResults = SearchDataManager.this.queryLocalApps("pinyin like ?", new String[]{"%" + keywords + "%"});
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                // Runs on the main thread and empties every bucket, even when there are no local
                // matches, so results from an earlier search never mix with this one.
                SearchDataManager.this.clearResults();
                if (SearchDataManager.this.searchResults != null) {
                    SearchDataManager.this.results.put("333", SearchDataManager.this.searchResults);
                    // "222" holds the local matches even when the server answers nothing or fails.
                    SearchDataManager.this.mergeResults();
                }
                // The server request is sent whether or not any local matches were found.
                SearchDataManager.this.openResultPage(context, listener, keywords, type);
            }
        }.execute(new Void[0]);
    }

    /**
     * Entry point for server results: it classifies the items into the current buckets and
     * rebuilds "222".
     */
    public void addResponse(SearchResultData response) {
        parseResponse(response);
    }
}
