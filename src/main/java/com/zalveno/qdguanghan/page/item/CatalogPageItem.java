/*
 * Builds the card for a SUBMENU entry and routes a click to whatever the entry's ContentProvider
 * points at. getView sends index 0 to buildCardView, which picks a reusable MenuPosterView, binds
 * the content to it and wires the click to open. open returns early when PageItem.open handles the
 * launch. Otherwise it tries the branches in a fixed order: the player, then an Item that
 * PageFactory builds from the provider's content, then an activity. Every activity it starts gets
 * FLAG_ACTIVITY_NEW_TASK.
 */
package com.zalveno.qdguanghan.page.item;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.zalveno.qdguanghan.activity.CatalogActivity;
import com.zalveno.qdguanghan.activity.LimitedShoppingActivity;
import com.zalveno.qdguanghan.activity.MainActivity;
import com.zalveno.qdguanghan.activity.Wellenia;
import com.zalveno.qdguanghan.player.PlayInfoFactory;
import com.zalveno.qdguanghan.ui.MenuPosterView;

import app.core.framework.db.ContentTable;
import app.core.data.net.api.model.content.ContentItem;
import sdk.common.net.protocol.api.model.CategoryModel.ContentProvider;

/**
 * Card for SUBMENU content. Launching resolves its ContentProvider to the player, a nested item, the
 * flash-sale screen or the catalog screen.
 */
public class CatalogPageItem extends PageItem
{
	/**
	 * Created on the first call that gets no reusable view, then returned by every later call for
	 * this item.
	 */
	private MenuPosterView catalogView = null;

	public CatalogPageItem(ContentItem content, Context context)
	{
		super(content, context);
		this.content = content;
	}

	/**
	 * Uses child when it is already a MenuPosterView, otherwise catalogView. The chosen view is
	 * rebound on every call, so a recycled card shows this item rather than the previous one.
	 */
	private View buildCardView(View child)
	{
		MenuPosterView cardView = (MenuPosterView) ((null != child && child instanceof MenuPosterView) ? child
				: null);
		if (null == cardView)
		{
			if (null == catalogView)
			{
				catalogView = new MenuPosterView(context)
				{
					@Override
					public void setNewTagVisible(boolean visible, long delay) 
					{	
						// Once the new tag is hidden, the content is stored in the ContentOnDesk
						// table under its id and appended to the list from loadContents().
						super.setNewTagVisible(visible, delay);
						if(!visible)
						{
							ContentTable table = Wellenia.getInstance().getDataHelper().getTable("ContentOnDesk");
						    table.insert(content, "contentid", content.getId());
						    loadContents().add(content);
						}
					}
				};
			}

			cardView = catalogView;
		}

		if (null != content)
		{
			// A reused view may still carry an update tag from its last binding, so the tag is
			// cleared before the new data is set.
			cardView.hideUpdateTag();
			cardView.setData(content);
			cardView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// An exception thrown while launching is caught here and turned into a short
					// toast, so it does not escape the click handler.
					try
					{
						open();
					} catch (Exception e)
					{
						e.printStackTrace();
						Toast.makeText(context,
								"出错啦！！", Toast.LENGTH_SHORT)
								.show();
					}
				}
			});

		}
		// The new tag is shown only when checkInstallOnce returns false and isNewContent is true;
		// this method never hides it.
		if(!MainActivity.checkInstallOnce(context) && isNewContent()){
			cardView.setNewTagVisible(true, 0);
		}
		return cardView;
	}

	@Override
	public View getView(int index, View convertView)
	{
		// Only index 0 is built here; every other index comes from PageItem.
		if (0 == index)
		{
			View view = buildCardView(convertView);
			return view;
		}
		return super.getView(index, convertView);
	}
	
	@Override
	public boolean open()
	{
		// If the base class already launched something, none of the branches below run.
		if(super.open()) return true;
		
		ContentProvider provider = content.getMenu();
		// A false result tells the caller that nothing was started.
		if (provider == null) return false;

		// The name is copied onto the provider before any branch reads from it.
		provider.setContentName(content.getName());
		if (provider.isPlayable())
		{
			// The player gets the content's own id, name and type, with zeros and empty strings
			// for the remaining arguments.
			Intent intent = PlayInfoFactory.getInstance().buildIntent(context, content.getId(), content.getName(),
					content.getType(), 0, 0, 0, "", "", "");
			context.startActivity(intent);
			return true;
		}

		// The nested content goes through PageFactory, so its type chooses the Item. An auto-play
		// content can use up the factory's one-time PlayUrlItem shortcut here. A null content
		// makes createPage return null, and control falls through to the activity branch.
		Item item = PageFactory.getInstance().createPage(provider.getContent(),
				context);
		if (item != null) return item.open();

		Intent intent = null;
		// Only the flash-sale screen receives the parent id and background; the catalog screen
		// receives the recommend flag instead.
		if (provider.getMenuType() == ContentProvider.MenuType.FlashSale)
		{
			intent = new Intent(context, LimitedShoppingActivity.class);
			intent.putExtra("com.zalveno.qdguanghan.activity.MENU.ID", provider.getMenuId());
			intent.putExtra("com.zalveno.qdguanghan.activity.MENU.PARENTID", provider.getParentId());
			intent.putExtra("com.zalveno.qdguanghan.activity.MENU.TITLE", provider.getTitle());
			intent.putExtra("com.zalveno.qdguanghan.activity.MENU.BACKGROUND", provider.getBackground());
		} else
		{
			intent = new Intent(context, CatalogActivity.class);
			intent.putExtra("startByRecommend", getByRecommend());
			intent.putExtra("com.zalveno.qdguanghan.activity.MENU.ID", provider.getMenuId());
			intent.putExtra("com.zalveno.qdguanghan.activity.MENU.PARENTID", provider.getMenuId());
			intent.putExtra("com.zalveno.qdguanghan.activity.MENU.TITLE", provider.getTitle());
		}
		// NEW_TASK lets startActivity succeed when context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}

}
