/*
 * Shows a vertical list of category titles and forwards the list's selection events to an optional
 * outer listener. When a row is selected, its title scales up by 10% and the previously selected
 * title scales back down, so only one title looks enlarged. setData passes a string list to the
 * inner adapter, which recycles row views through a ViewHolder tag. The focus listener uses
 * selectedIndex to colour the selected title white while the list has focus and another fixed
 * colour when it loses focus.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.bylapps.R;

import java.util.List;

import common.app.util.AnimationFactory;

/**
 * 全部分类左侧的列表
 * 
 */
public class LeftCatalog extends LinearLayout {

	private ListView listView;

	/**
	 * 当前选中的Item
	 */
	private View selectedItemView = null;
	/**
	 * Holds an adapter position and starts at 0, so a focus change before any selection recolours
	 * the first row if it is laid out.
	 */
	private int selectedIndex = 0;
	/**
	 * focusInAnimation holds the shrink from 1.1 back to 1 and focusOutAnimation the enlarge from
	 * 1 to 1.1. Each is built on first use and then reused, and fill-after keeps the final scale
	 * once the 200 ms run ends.
	 */
	private Animation focusInAnimation;
	private Animation focusOutAnimation;
	private OnItemSelectedListener itemSelectedListener = null;
	private CatalogAdapter adapter;

	public LeftCatalog(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		setOrientation(VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.layout_left_catalog,
				this, true);
		adapter = new CatalogAdapter();
		listView = (ListView) findViewById(R.id.left_catalog_listV);
		listView.setAdapter(adapter);
		listView.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// On the first selection selectedItemView is null and shrinkView returns at once.
				clearSelection(selectedItemView);

				// The animation targets the title TextView inside the row, and that same view is
				// stored so the next selection can shrink it.
				View itemView = view.findViewById(R.id.left_catalog_item_tv);
				enlargeView(itemView);

				selectedItemView = itemView;
				// This is the adapter position; updateSelectedTextColor converts it to an index among
				// the ListView's current children.
				selectedIndex = position;

				if (null != itemSelectedListener) {
					itemSelectedListener.onItemSelected(parent, view, position,
							id);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// selectedIndex is left unchanged here, so a later focus change still recolours
				// the last selected position.
				clearSelection(selectedItemView);
				selectedItemView = null;

				if (null != itemSelectedListener) {
					itemSelectedListener.onNothingSelected(parent);
				}
			}
		});

		listView.setOnFocusChangeListener((View v, boolean hasFocus) -> updateSelectedTextColor(v, hasFocus)
		);
	}

	private void updateSelectedTextColor(View v, boolean hasFocus) {
		int childCount = listView.getChildCount();
		// getChildAt only covers children currently laid out, so any index outside the visible
		// children is skipped.
		int childIndex = selectedIndex - listView.getFirstVisiblePosition();
		if (childIndex >= 0 && childIndex < childCount) {
			View selectedView = listView.getChildAt(childIndex);
			if (null != selectedView) {
				TextView tv = (TextView) selectedView
						.findViewById(R.id.left_catalog_item_tv);
				tv.setTextColor(hasFocus ? Color.WHITE : Color.rgb(5, 170, 255));
			}
		}
	}

	/**
	 * Only plays the shrink animation; the text colour is not reset here.
	 */
	private void clearSelection(View selectedItemView2) {
		shrinkView(selectedItemView2);
	}

	private void shrinkView(View selectedItemView2) {
		if (null == selectedItemView2) {
			return;
		}

		if (null == focusInAnimation) {
			focusInAnimation = AnimationFactory.createScaleAnimation(1.1f, 1f, 1.1f, 1f,
					200);
			focusInAnimation.setFillAfter(true);
		}

		selectedItemView2.startAnimation(focusInAnimation);
	}

	private void enlargeView(View itemView) {
		if (null == itemView) {
			return;
		}

		if (null == focusOutAnimation) {
			focusOutAnimation = AnimationFactory.createScaleAnimation(1f, 1.1f, 1f, 1.1f,
					200);
			focusOutAnimation.setFillAfter(true);
		}

		itemView.startAnimation(focusOutAnimation);

	}

	public void setData(List<String> items) {
		adapter.setItems(items);
	}

	class CatalogAdapter extends BaseAdapter {

		private List<String> items;

		public void setItems(List<String> items) {
			this.items = items;
			// The list is kept by reference, and notifyDataSetChanged makes the ListView rebuild
			// its rows from it.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Before setData the adapter reports zero rows, so the ListView asks for no items from
			// the null list.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// A fresh row gets its ViewHolder attached as a tag, and recycled rows read it back,
			// so findViewById runs once per row view.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.layout_left_catalog_item, null);
				viewHolder = new ViewHolder();

				viewHolder.titleText = (TextView) convertView
						.findViewById(R.id.left_catalog_item_tv);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.titleText.setText(items.get(position));
			return convertView;
		}

	}

	static class ViewHolder {
		public TextView titleText;
	}

	public void setOnItemSelectedListener(
			OnItemSelectedListener itemSelectedListener) {
		this.itemSelectedListener = itemSelectedListener;
	}

	public void setSelectedIndex(int selectedIndex) {
		// Delegates to ListView.setSelection. The selectedIndex field changes only when the
		// ListView reports a selection.
		listView.setSelection(selectedIndex);
	}
}
