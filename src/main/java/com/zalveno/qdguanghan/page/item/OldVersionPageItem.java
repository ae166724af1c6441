/*
 * Item for content types the factory does not list. Unless PageItem.open handles it, opening shows
 * an upgrade toast and still returns true.
 */
package com.zalveno.qdguanghan.page.item;

import android.content.Context;
import android.widget.Toast;

import app.core.data.net.api.model.content.ContentItem;

public class OldVersionPageItem extends PageItem
{

	public OldVersionPageItem(ContentItem content, Context context)
	{
		super(content, context);
	}
	
	@Override
	public boolean open()
	{	
		if(super.open()) return true;
		Toast.makeText(context, "抱歉，您的版本过低，请升级客户端来查看详情。", Toast.LENGTH_SHORT).show();
		return true;
	}

}
