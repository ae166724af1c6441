/*
 * Shows a dialog with a grid of numbered episode cells whose count is the episode sum of the first
 * series item. Clicking a cell records its position and dismisses the dialog; the close button
 * dismisses without a choice. Callers read getSelectedPosition after dismissal, which stays -1
 * when no cell was clicked.
 */
package com.zalveno.qdguanghan.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.FocusGridView;

import app.config.adapter.CountGridAdapter;
import lib.core.net.request.content.data.SeriesData;

public class SeriesDialog extends Dialog {
	private CountGridAdapter gridAdapter;
	private FocusGridView gridView;
	/**
	 * -1 means no cell was clicked.
	 */
	private int selectedPosition = -1;
	private int initialPosition = 0;
	
	public SeriesDialog(Context context, SeriesData data) {
		super(context, R.style.SeriesDialogStyle);
		int count = 0;
		if(null!=data) {
			// Needs at least one series item; null data gives an empty grid.
			count = data.getSeriesItems().get(0).getEpisodeSum();
		}
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		gridAdapter = new CountGridAdapter();
		gridAdapter.setCount(count);
		gridAdapter.setViewSource(new CountGridAdapter.ViewSource() {
			@Override
			public View getView(final int position, View view, ViewGroup container) {
				ViewHolder tHolder;
				// A new cell is inflated only when no view is offered for reuse; otherwise its
				// holder is read from the tag.
				if(view == null){
					view = inflater.inflate(R.layout.layout_item_series_dialog_gridview, null);
					tHolder = new ViewHolder();
					tHolder.text = (TextView) view.findViewById(R.id.series_dialog_gv_item_tv);
					view.setTag(tHolder);
				}else{
					tHolder = (ViewHolder) view.getTag();
				}
				// Labels are 1-based: position 0 shows 1.
				tHolder.text.setText(String.valueOf((position+1)));
				tHolder.text.setFocusable(true);
				// A new listener is set on each bind, so a reused cell reports its current
				// position.
				tHolder.text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedPosition = position;
						SeriesDialog.this.dismiss();
					}
				});
				return view;
			}
		});
		initialPosition = 0;
		setupViews();
	}
	
	private void setupViews() {
		setContentView(R.layout.layout_series_dialog);
		if(null != gridAdapter) {
			gridView = (FocusGridView) findViewById(R.id.series_dialog_gridv);
			gridView.setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
			gridView.setFocusShadowDrawable(R.drawable.newui_focus_shadow);
			gridView.setFocusMovingDuration(100L);
			gridView.setAdapter(gridAdapter);
		}
		findViewById(R.id.series_dialog_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SeriesDialog.this.dismiss();
			}
		});
		setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if(null != gridView) {
					// Selects the cell at initialPosition, which the constructor sets to 0, when
					// the dialog appears.
					gridView.setSelection(initialPosition);
				}
			}
		});
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	private final class ViewHolder {
		TextView text;
	}

}
