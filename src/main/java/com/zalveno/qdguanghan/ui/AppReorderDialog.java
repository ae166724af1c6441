/*
 * Shows a dialog grid of the page's added apps, which the user reorders in two steps: select, then
 * move. Clicking a tile enters move mode and records the start index and view on the
 * FocusDraggableGridView. A second click, or Back while moving, hands the adapter's list to
 * AppPageEx.reorderAddedApps and leaves move mode. The selection listener and the click handler
 * both read the grid's ready-to-move flag to decide whether the focused tile shows the OK button
 * or the animated move icon. showForApps must run before any interaction, because both commit
 * paths use the stored page.
 */
package com.zalveno.qdguanghan.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.AppPageEx;
import com.zalveno.qdguanghan.page.grid.drag.DragGridAdapter;
import com.zalveno.qdguanghan.page.item.ResolveInfoItem;

import app.dialog.ChildSelectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppReorderDialog extends Dialog {
    private FocusDraggableGridView gridView;
    private TextView titleView, hintView;
    private AppPageEx page;

    public AppReorderDialog(Context context, int theme) {
        super(context, theme);
        new HashMap<>();
        initContent(context);
    }

    private void initContent(Context context) {
        // The no-title feature has to be requested before setContentView. The transparent
        // background leaves the whole look to the dialog layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.dialog_app_reorder);
        titleView = (TextView) findViewById(R.id.dialog_app_choose_title_welcome_tv);
        hintView = (TextView) findViewById(R.id.dialog_app_choose_title_hint_tv);
        gridView = (FocusDraggableGridView) findViewById(R.id.grid);
        gridView.setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
        gridView.setFocusShadowDrawable(R.drawable.newui_focus_shadow);
        // Focused tiles are drawn 10% larger in both directions, with the highlight and shadow
        // drawables behind them.
        gridView.setFocusScale(1.1f, 1.1f);
        gridView.setOnChildViewSelectedListener(new ChildSelectListener() {
            @Override
            public void onChildViewSelected(View view, boolean hasFocused) {
                if(!(view instanceof ResolveInfoItem.SelectItemView)) {
                    return;
                }
                ResolveInfoItem.SelectItemView itemView = (ResolveInfoItem.SelectItemView) view;
                itemView.setHighlighted(false);
                //首先隐藏ok按钮和移动图标，然后根据需要显示出来
                itemView.setOkButtonVisible(false);
                itemView.setMoveImageVisible(false);
                itemView.animateMoveImage(false);
                // Only the focused tile gets the grey background, plus either the move decorations
                // (when the grid is in move mode) or the OK button. An unfocused tile turns
                // transparent with nothing shown.
                if (hasFocused) {
                    itemView.getBackgroundView().setBackgroundColor(Color.argb(0xFF, 0x7D, 0x7F, 0x85));
                    if (gridView.isReadyMove()) {
                        itemView.setHighlighted(true);
                        itemView.setMoveImageVisible(true);
                        itemView.animateMoveImage(true);
                    } else {
                        itemView.setOkButtonVisible(true);
                    }
                } else {
                    itemView.getBackgroundView().setBackgroundColor(Color.argb(0x00, 0xFF, 0xFF, 0xFF));
                }
            }
        });
    }

    public void setHint(int titleResId, int hintResId) {
        titleView.setText(titleResId);
        hintView.setText(hintResId);
    }

    public class AppReorderAdapter extends ArrayAdapter<ResolveInfo> implements DragGridAdapter {
        /**
         * apps is the same list object handed to ArrayAdapter. getItems therefore returns the list
         * the adapter displays, and that is the list reorderAddedApps receives.
         */
        private List<ResolveInfo> apps = new ArrayList<>();

        public AppReorderAdapter(Context context, List<ResolveInfo> styles) {
            super(context, 0, styles);
            apps = styles;
        }

        public List<ResolveInfo> getItems() {
            return apps;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ResolveInfo resolveInfo = getItem(position);
            // Each call wraps the row in a new ResolveInfoItem. The view it returns is cast to
            // SelectItemView below, so it must be that type.
            ResolveInfoItem resolveInfoItem = new ResolveInfoItem(resolveInfo, getContext());
            convertView = resolveInfoItem.getView(1, convertView);
            // The row at the grid's selected position is drawn highlighted, so rebinding keeps the
            // current selection visible.
            if (gridView.getSelectedItemPosition() == position) {
                ((ResolveInfoItem.SelectItemView) convertView).setHighlighted(true);
            } else {
                ((ResolveInfoItem.SelectItemView) convertView).setHighlighted(false);
            }
            convertView.setLongClickable(false);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ResolveInfoItem.SelectItemView itemView = (ResolveInfoItem.SelectItemView) view;
                    // A click while in move mode commits the order through the page and clears the
                    // flag. The tile then goes back to showing the OK button, with the
                    // confirmation hint.
                    if (gridView.isReadyMove()) {
                        page.reorderAddedApps(apps);
                        gridView.setReadyMove(false);
                        itemView.setHighlighted(false);
                        itemView.setMoveImageVisible(false);
                        itemView.animateMoveImage(false);
                        itemView.setOkButtonVisible(true);
                        hintView.setText(R.string.dialog_app_reorder_ok);
                    } else {
                        // A click outside move mode highlights the tile and animates the move
                        // icon. The grid then records where the move starts.
                        itemView.setHighlighted(true);
                        itemView.setOkButtonVisible(false);
                        itemView.setMoveImageVisible(true);
                        itemView.animateMoveImage(true);
                        hintView.setText(R.string.dialog_app_reorder_move);
                        //准备移动
                        gridView.setFromIndex(position);
                        gridView.setFromView(view);
                    }
                }
            });
            return convertView;
        }
    }

    public void showForApps(AppPageEx page, boolean isOldStyle) {
        this.page = page;
        // The adapter is built over the page's own added-apps list, and focus starts on the first
        // tile.
        AppReorderAdapter adapter = new AppReorderAdapter(getContext(), page.getAddedApps());
        gridView.setAdapter(adapter);
        gridView.setSelectedViewIndex(0);
        gridView.refreshFocus();
        show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //如果当前在移动状态，则防止返回键关闭该选择框
        if (keyCode == KeyEvent.KEYCODE_BACK && gridView.isReadyMove()) {
            // Back in move mode commits the order the same way a second click does, taking the
            // list from the grid's adapter.
            page.reorderAddedApps(((AppReorderAdapter) gridView.getAdapter()).getItems());
            gridView.setReadyMove(false);
            // getSelectedView can return null, so the decorations are reset only when a view is
            // present.
            ResolveInfoItem.SelectItemView itemView = (ResolveInfoItem.SelectItemView) gridView.getSelectedView();
            if (itemView != null) {
                itemView.setHighlighted(false);
                itemView.setMoveImageVisible(false);
                itemView.animateMoveImage(false);
                itemView.setOkButtonVisible(true);
            }
            hintView.setText(R.string.dialog_app_reorder_ok);
            return false;
        }
        // Any other key, and Back outside move mode, falls through to the default Dialog handling.
        return super.onKeyDown(keyCode, event);
    }
}
