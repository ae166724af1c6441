/*
 * Shows an inline video view instead of opening a screen. The first getView creates the view and
 * sends a play request for the content id. On success, the returned play URL becomes the view's
 * only cache entry; either failure shows a toast. Later getView calls return the same view without
 * a new request. open() always reports the item as not handled.
 */
package com.zalveno.qdguanghan.page.item;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import app.config.AppConfig;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import app.core.data.net.api.model.PlayInfoResponse;
import app.core.data.net.api.model.content.ContentItem;
import app.api.request.PlayRequest;

import com.zalveno.qdguanghan.ui.CachedVideoView;

import java.util.ArrayList;
import java.util.List;

public class PlayUrlItem implements Item, AppInstallCallback {

    private ApiRequest requestCallback;
    protected Context context;
    protected ContentItem content;
    private CachedVideoView listView = null;

    public PlayUrlItem(ContentItem contentItem, Context context) {
        this.context = context;
        this.content = contentItem;

        // Wraps this object as the callback for the play request executed in getView.
        requestCallback = new ApiRequest(this);
    }

    @Override
    public void onHttpFailed(Request request) {
        Toast.makeText(context, "获取播放链接失败！", Toast.LENGTH_SHORT).show();
    }

    @Override
    public View getView(int type, View view) {
        // type and the passed-in view are ignored; the request is sent only once, when the view is
        // first created.
        if (this.listView == null) {
            this.listView = new CachedVideoView(this.context);

            PlayRequest playRequest = new PlayRequest(
                this.context,
                AppConfig.getInstance()
            );

            playRequest.setContentId(content.getContentId());
            playRequest.execute(requestCallback);
        }
        return listView;
    }

    @Override
    public boolean open() {
        return false;
    }

    @Override
    public String getText(int gravity, int focused) {
        // Returns the page image URL for every position; content must be set.
        return content.getPageImageUrl();
    }

    @Override
    public String getId() {
        return content == null ? "0" : content.getContentId();
    }

    @Override
    public void onDataLoaded(Request request) {
        // Other request types are ignored. The video view already exists here, because getView
        // creates it before sending the request.
        if (request instanceof PlayRequest) {
            PlayInfoResponse info = ((PlayRequest) request).getResult();
            List<CachedVideoView.CachedVideoEntry> entryList = new ArrayList<>();
            entryList.add(new CachedVideoView.CachedVideoEntry(info.getPlayInfo().getPlayUrl()));
            listView.setCaches(entryList);
        }
    }

    @Override
    public void onProtocolFailed(Request request) {
        Toast.makeText(context, "获取播放链接失败！", Toast.LENGTH_SHORT).show();
    }
}
