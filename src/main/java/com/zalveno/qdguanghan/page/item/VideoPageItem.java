/*
 * Item for show, news and video content. Opening, when PageItem.open declines, starts the
 * PlayInfoFactory player intent with the page cache's tag rate and the recommend flag. As an
 * AppInstallCallback it also handles PlayRequest results. The play-info JSON goes to
 * IntentLauncher first, and to AnimationFactory.play when that does not start anything. HTTP and
 * protocol failures show the same toast.
 */
package com.zalveno.qdguanghan.page.item;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zalveno.qdguanghan.player.PlayInfoFactory;

import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import app.core.data.net.api.model.PlayInfoResponse;
import app.core.data.net.api.model.content.ContentItem;
import app.api.request.PlayRequest;
import app.intent.IntentLauncher;
import common.app.util.AnimationFactory;

public class VideoPageItem extends PageItem implements AppInstallCallback
{
	public VideoPageItem(final ContentItem content, Context context)
	{
		super(content, context);
		new ApiRequest(this);
	}

	@Override
	public void onHttpFailed(Request request)
	{
		Toast.makeText(context, "获取播放链接失败！", Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean open()
	{
		if(super.open()) return true;
		
		Intent intent = PlayInfoFactory.getInstance().buildIntent(context, content.getId(), content.getName(), 
				content.getType(), 0, getPageCache().getTagRate(), 0, "", "", "");
		intent.putExtra("startByRecommend", getByRecommend());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}

	@Override
	public void onDataLoaded(Request request)
	{
		// Results from any other request type are ignored.
		if(request instanceof PlayRequest)
		{
			final PlayInfoResponse playInfo = ((PlayRequest)request).getResult();
			// When startFromJson returns false, the same JSON goes to AnimationFactory.play
			// together with the content id, the type as text and the name.
			if(!IntentLauncher.startFromJson(context, playInfo.getPlayInfo().getJson().toString()))
			{
				AnimationFactory.play(context, content.getId(), String.valueOf(content.getType()), content.getName(), playInfo.getPlayInfo().getJson().toString());
			}
		}
		
	}

	@Override
	public void onProtocolFailed(Request request)
	{
		Toast.makeText(context, "获取播放链接失败！", Toast.LENGTH_SHORT).show();		
	}
}
