package app.api.request;

import android.content.Context;

import java.util.Map;

import sdk.common.net.protocol.api.model.ContentResult;

/**
 * GetContentList: the content of a menu (menuid), of one content (contentid) or of a source list
 * (sourceid), page by page. The copies made for further pages share one result, so their items
 * add up in it.
 */
public class ContentSource extends PagedRequest {

    private String menuId = null;
    private String contentId = null;
    private String sourceId = null;
    private boolean fetchAll = false;
    private ContentResult result = new ContentResult();

    public ContentSource(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    public ContentSource(ContentSource copyFrom) {
        super(copyFrom);
        menuId = copyFrom.menuId;
        contentId = copyFrom.contentId;
        sourceId = copyFrom.sourceId;
        fetchAll = copyFrom.fetchAll;
        result = copyFrom.result;
    }

    @Override
    protected String getApiName() {
        return "GetContentList";
    }

    /**
     * fetchall=1 asks for every item at once; unset ids are left out.
     */
    @Override
    protected void addParams(Map<String, String> params) {
        super.addParams(params);
        params.put("menuid", menuId);
        params.put("contentid", contentId);
        params.put("sourceid", sourceId);
        if (fetchAll) params.put("fetchall", "1");
    }

    @Override
    public void onResponse(String response) {
        result.setFirstPage(pageNo <= 1);
        super.onResponse(response);
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setFetchAll(boolean fetchAll) {
        this.fetchAll = fetchAll;
    }

    /**
     * Ends paging with what is loaded: hasMore() is false from now on.
     */
    public void finishLoading() {
        result.setTotalCount(result.getItems().size());
    }

    @Override
    public PagedRequest nextPage() {
        return new ContentSource(this);
    }

    @Override
    public int getTotalCount() {
        return result.getTotalCount();
    }

    @Override
    public ContentResult getResult() {
        return result;
    }
}
