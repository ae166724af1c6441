/*
 * Fetches a menu by id. setMenuId stores the id, addParams sends it together with a contents
 * value, and getResult returns the CategoryModel made with the request.
 */
package app.api.request;

import android.content.Context;

import java.util.Map;

import sdk.common.net.protocol.api.model.CategoryModel;

/*
  获取目录
 */
public class GetMenu extends BaseRequest {

    private String menuId = null;
    private String contents = null;
    private CategoryModel menuResult = new CategoryModel();

    public GetMenu(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    @Override
    protected String getApiName() {
        return "GetMenu";
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // Both keys are put every time, so a field that was never set reaches the map as null.
        params.put("menuid", menuId);
        params.put("contents", contents);
    }

    public GetMenu setMenuId(String menuId) {
        this.menuId = menuId;
        return this;
    }

    @Override
    public CategoryModel getResult() {
        return menuResult;
    }

}
