/*
 * Builds the SearchContent API call. BaseRequest puts the api name and device ids in the query,
 * then addParams appends keyword, searchtype and pagesize, and the answer is held in one
 * SearchResultData. The setters return this so a caller can chain them before sending.
 */
package app.api.request;

import android.content.Context;

import java.util.Map;

import app.core.framework.request.api.data.SearchResultData;

//搜索内容
public class SearchContentRequest extends BaseRequest {

    /**
     * Starts empty rather than null, so a keyword parameter is always in the URL. setKeyword(null)
     * drops it, because getUrl skips null values.
     */
    private String keyword = "";
    /**
     * 0 matches names, 1 matches pinyin initials.
     */
    private int searchType = 0;
    private int pageSize = 20;
    private SearchResultData searchResultData = new SearchResultData();

    public SearchContentRequest(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    @Override
    protected String getApiName() {
        return "SearchContent";
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("keyword", keyword);
        // Both numbers always go out as decimal strings, e.g. searchtype=1&pagesize=20.
        params.put("searchtype", String.valueOf(searchType));
        params.put("pagesize", String.valueOf(pageSize));
    }

    public SearchContentRequest setKeyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    /**
     * The keyword this request searched for, to tell its answer from that of a later search.
     */
    public String getKeyword() {
        return keyword;
    }

    public SearchContentRequest setSearchType(int searchType) {
        this.searchType = searchType;
        return this;
    }

    public SearchContentRequest setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    @Override
    public SearchResultData getResult() {
        return searchResultData;
    }
}
