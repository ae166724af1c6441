/*
 * Maps a ContentItem to the Item subclass that shows and opens it, mostly by switching on
 * ContentType. The class is a process-wide singleton, and its menuShown flag makes auto-play
 * content become a PlayUrlItem only once. After that, auto-play content goes through the normal
 * type switch. createChannelPage covers the separate ContentProvider path and always yields a
 * MenuItem.
 */
package com.zalveno.qdguanghan.page.item;

import android.content.Context;
import android.util.Log;

import app.core.data.net.api.model.content.ContentItem;
import app.core.data.net.api.model.content.ContentItem.ContentType;
import sdk.common.net.protocol.api.model.CategoryModel.ContentProvider;

public class PageFactory
{
	private static PageFactory instance = new PageFactory();
	/**
	 * Set by the first auto-play content. Nothing in this class clears it, and the instance lives
	 * for the whole process.
	 */
	private boolean menuShown = false;
	private PageFactory(){}

	public static PageFactory getInstance(){return instance;}
	
	public Item createPage(ContentItem content, Context context)
	{
		// Callers such as CatalogPageItem treat this null as "no nested item".
		if ( content == null ) return null;
		
		// Only the first auto play content is turned into a PlayUrlItem
		if ( content.isAutoPlay() && !menuShown)
		{
			menuShown = true;
			return new PlayUrlItem(content, context);
		}
		
		Item item = null;
		ContentType type = content.getType();
		switch ( type )
		{
		case LIVE:
			item = new PlayerItem(content, context);
			break;
		case MOVIE:
		case TV:
			item = new ContentPageItem(content, context);
			break;
		case SUBMENU:
			item = new CatalogPageItem(content, context);
			break;
		case SHOW:
		case NEWS:
		case VIDEO:
			item = new VideoPageItem(content, context);
			break;
		case APP:
			item = new InstalledAppItem(content, context);
			break;
		case SHOP:
			// SHOP content is split on isProduct: products become ProductItem, everything else
			// becomes ShopPageItem.
			if ( !content.isProduct() )
				item = new ShopPageItem(content, context);
			else
				item = new ProductItem(content, context);
			break;
		case URL:
			item = new LinkItem(content, context);
			break;
		// Any type not listed above, including types added later, falls back to
		// OldVersionPageItem.
		default:
			item = new OldVersionPageItem(content, context);
		}
		
		return item;
	}
	
	/**
	 * Returns a MenuItem for any non-null provider. menuShown is read here but never changed.
	 */
	public Item createChannelPage(ContentProvider provider, Context context)
	{
		if ( provider == null ) return null;
		
		if ( provider.isPlayable() && !menuShown)
		{
			Log.i("test", "test");
		}
		
		return new MenuItem(provider, context);
	}

}
