package app.api.request;

import android.content.Context;

import java.util.Map;

import app.core.data.net.api.model.PlayInfoResponse;
import app.core.data.net.api.model.content.ContentItem;

//获取播放信息
public class PlayRequest extends BaseRequest {

    private String contentId = "";
    private String sourceIndex = null;
    private String episodeId = null;
    private String episodeIndex = null;
    /**
     * The content the play info is asked for, kept for the callback; it is not sent.
     */
    private ContentItem item = null;
    private PlayInfoResponse playInfoResponse = new PlayInfoResponse();

    public PlayRequest(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    /**
     * A play address is asked anew each time (a reload must reach the server).
     */
    @Override
    public long getCacheExpiry() {
        return -1;
    }

    @Override
    protected String getApiName() {
        return "GetPlayInfo";
    }

    /**
     * Unset parameters are left out.
     */
    @Override
    protected void addParams(Map<String, String> params) {
        params.put("contentid", contentId);
        params.put("sourceindex", sourceIndex);
        params.put("episodeid", episodeId);
        params.put("episodeindex", episodeIndex);
    }

    public PlayRequest setContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    public PlayRequest setSourceIndex(String sourceIndex) {
        this.sourceIndex = sourceIndex;
        return this;
    }

    public PlayRequest setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
        return this;
    }

    public PlayRequest setEpisodeIndex(String episodeIndex) {
        this.episodeIndex = episodeIndex;
        return this;
    }

    public ContentItem getItem() {
        return item;
    }

    @Override
    public PlayInfoResponse getResult() {
        return playInfoResponse;
    }
}
