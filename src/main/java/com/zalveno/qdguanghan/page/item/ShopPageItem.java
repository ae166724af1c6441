/*
 * Card for shop content with two custom views. Index 0 is a PosterItemView built once and cached
 * in shopView. Index 1 takes PageItem's detail view and adds a price strip and selection colours
 * for its children. Opening defers to PageItem.open first, and otherwise starts
 * ShopDetailActivityV2 with the content id. That last step happens only when context is an
 * Activity.
 */
package com.zalveno.qdguanghan.page.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.MainActivity;
import com.zalveno.qdguanghan.activity.ShopDetailActivityV2;
import com.zalveno.qdguanghan.activity.Wellenia;
import com.zalveno.qdguanghan.ui.DetailItemView;
import com.zalveno.qdguanghan.ui.PosterItemView;

import app.core.framework.db.ContentTable;
import app.core.data.net.api.model.content.ContentItem;
import app.core.data.net.api.model.content.ContentItem.ContentType;
import app.dialog.ChildSelectListener;

import java.io.Serializable;

public class ShopPageItem extends PageItem
{
	/**
	 * Built on the first index-0 call that has no convertView, then returned unchanged by later
	 * calls.
	 */
	private PosterItemView shopView = null;

	public ShopPageItem(ContentItem content, Context context)
	{
		super(content, context);
	}

	@Override
	public View getView(int index, View convertView)
	{
		if (0 == index)
		{
			// A non-null convertView at index 0 is not reused here; it falls through to
			// super.getView.
			if (null == convertView)
			{
				if (null == shopView)
				{
					shopView = new PosterItemView(context)
					{
						@Override
						public void setNewTagVisible(boolean visible, long delay) 
						{
							// Hiding the new tag stores the content in ContentOnDesk under its id
							// and appends it to the list from loadContents().
							super.setNewTagVisible(visible, delay);
							if(!visible)
							{
								ContentTable table = Wellenia.getInstance().getDataHelper().getTable("ContentOnDesk");
							    table.insert(content, "contentid", content.getId());
							    loadContents().add(content);
							}
						}
					};
					// Data and the click listener are bound only when the view is created, because
					// later calls return the same already-bound instance.
					shopView.setData(content);
					shopView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							open();
						}
					});
				}
				// The new tag is shown only when checkInstallOnce is false and the content is new.
				if(!MainActivity.checkInstallOnce(context) && isNewContent()){
					shopView.setNewTagVisible(true, 0);
				}
				return shopView;
			}
		} else if (1 == index)
		{
			View view = super.getView(index, convertView);
			View lowerLayout = view.findViewById(R.id.lowerLayout);
			// Views without a lowerLayout skip the price strip but can still get the selection
			// listener below.
			if (null != lowerLayout)
			{
				lowerLayout.setVisibility(View.VISIBLE);
				TextView labelView = (TextView) view.findViewById(R.id.lowerLeftTextView);
				// The label shows price plus extra price to two decimals. For example, 12.5 and 3
				// give "15.50".
				labelView.setText(String.format("%.2f", content.getPrice() + content.getExtraPrice()));
				// Labelled SHOP content gets an opaque white strip; anything else gets white at
				// alpha 178 of 255.
				lowerLayout.setBackgroundColor(
						content.getType() == ContentType.SHOP && !TextUtils.isEmpty(content.getLabel())
						? Color.argb(255, 255, 255, 255)
						: Color.argb(178, 255, 255, 255));

				final ImageView mask = (ImageView) view.findViewById(R.id.mask);
				if(mask != null)
				{
					mask.setImageResource(R.drawable.newui_default_portrait_stereoscopic2_frame);
				}
			}
			if(view instanceof DetailItemView)
			{
				((DetailItemView)view).setOnChildViewSelectedListener(new ChildSelectListener()
				{
					@Override
					public void onChildViewSelected(View v, boolean isChildSelectd)
					{
						// A selected child gets white text, an unselected one black. Children
						// tagged Shop_SquareIcon switch between opaque black and opaque white
						// backgrounds. Other children switch between black at alpha 222 and white
						// at alpha 178.
						final TextView labelView = (TextView) v.findViewById(R.id.upperTextView);
						if (labelView != null)
						{
							labelView.setTextColor(isChildSelectd ? Color.WHITE : Color.BLACK);
							labelView.setBackgroundColor("Shop_SquareIcon".equals(v.getTag(R.id.tag_is_icon))?
									isChildSelectd ? Color.argb(255, 0, 0, 0): Color.argb(255, 255, 255, 255):
										isChildSelectd ? Color.argb(222, 0, 0, 0): Color.argb(178, 255, 255, 255));
						}					
					}
				});
			}
			return view;
		}
		return super.getView(index, convertView);
	}
	
	@Override
	public boolean open()
	{
		if(super.open()) return true;
		
		// The intent carries no NEW_TASK flag, so it is started only from an Activity context. Any
		// other context gets false.
		if (context instanceof Activity)
		{
			Intent intent = new Intent();
			intent.setClass(context, ShopDetailActivityV2.class);
			intent.putExtra("contentid", content.getId());
			context.startActivity(intent);
			return true;
		}
		return false;
	}

	/**
	 * Serializable holder for shop fields, each null until assigned.
	 */
	public static class ShopData implements Serializable
	{
		public String contentId = null;
		public String title = null;
		public String imageUrl = null;
		public String mediaUrl = null;
		public String description = null;
	}
}
