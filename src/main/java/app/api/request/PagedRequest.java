/*
 * Adds a page number and page size to a request. loadPage records the page and runs the request
 * built by the subclass's nextPage. hasMore compares the items covered so far with the total the
 * subclass reports.
 */
package app.api.request;

import android.content.Context;

import java.util.Map;

import lib.core.protocol.ApiRequest;

public abstract class PagedRequest extends BaseRequest {

    protected int pageNo = 1;
    protected int pageSize = 20;

    public PagedRequest(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    public PagedRequest(PagedRequest copyFrom) {
        super(copyFrom);
        pageNo = copyFrom.pageNo;
        pageSize = copyFrom.pageSize;
    }

    public boolean hasMore() {
        //总数未知(负数)时视为还有更多
        if(getTotalCount() < 0) return true;
        // For example, with pageSize 20 and total 45, pageNo 2 gives 40 < 45, so there is more,
        // while pageNo 3 gives 60, so paging is done.
        return pageSize * pageNo < getTotalCount();
    }

    public void loadNextPage(ApiRequest listener) {
        loadPage(listener, pageNo + 1);
    }

    public void loadPage(ApiRequest listener, int page) {
        // Set before nextPage so that nextPage sees the updated number.
        pageNo = page;
        nextPage().execute(listener);
    }

    public void loadFirstPage(ApiRequest listener) {
        loadPage(listener, 1);
    }

    public int getPageNo(){
        return pageNo;
    }

    public int getPageSize(){
        return pageSize;
    }

    public PagedRequest setPageNo(int pageNo) {
        this.pageNo = pageNo;
        return this;
    }

    public PagedRequest setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public abstract PagedRequest nextPage();

    public abstract int getTotalCount();

    @Override
    protected void addParams(Map<String, String> params) {
        // A value of -1 leaves that key out of the request.
        if (-1 != pageNo) params.put("pageno", String.valueOf(pageNo));
        if (-1 != pageSize) params.put("pagesize", String.valueOf(pageSize));    }
}
