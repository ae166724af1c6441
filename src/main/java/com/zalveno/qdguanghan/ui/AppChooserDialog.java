/*
 * Shows a grid dialog of apps taken from an AppPageEx page, letting the user either add apps to
 * the desktop or remove them from it. Each showApps call does three things: it picks one of the
 * page's two app lists, records the page and the mode in fields, and attaches a fresh adapter. The
 * adapter's click handler reads those fields later. A click dismisses the dialog and then calls
 * the page's add or remove method. The grid's selection listener recolours the background of any
 * PageTitles cell as focus moves.
 */
package com.zalveno.qdguanghan.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.AppPageEx;
import com.zalveno.qdguanghan.page.item.ResolveInfoItem;
import com.zalveno.tvui.widget.FocusGridView;

import app.core.dialog.widget.PageTitles;

import java.util.HashMap;
import java.util.List;

public class AppChooserDialog extends Dialog
{
    /**
     * Builds every cell from a new ResolveInfoItem, and wires its click back to the enclosing
     * dialog's page and mode fields.
     */
    public class AppChooserAdapter extends ArrayAdapter<ResolveInfo>
    {
        public AppChooserAdapter(Context context, List<ResolveInfo> data)
        {
            // The resource id is 0 because getView overrides view creation, so the ArrayAdapter's
            // own inflation is never reached.
            super(context, 0, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ResolveInfo resolveInfo = getItem(position);
            ResolveInfoItem item = new ResolveInfoItem(resolveInfo, getContext());
            // The recycled convertView is handed to the item, which returns the view that is
            // actually shown.
            View view = item.getView(1, convertView);

            // The listener is set again on every call, replacing any listener a recycled view
            // still carries, so a click always acts on this position's ResolveInfo.
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onAppClicked(resolveInfo, v);
                }
            });

            return view;
        }
        
        private void onAppClicked(ResolveInfo resolveInfo, View v)
        {
            dismiss();
            
            // showNotAdded mirrors the list chosen in showApps: true means the grid listed apps
            // not yet on the desktop, so a click adds one; false means the grid listed added apps,
            // so a click removes one.
            if (showNotAdded)
            {
                page.addAppToDesktop(resolveInfo);
            }
            else
            {
                page.removeAppFromDesktop(resolveInfo);
            }
        }
    }

    private FocusGridView gridView;
    private TextView titleText;
    private TextView hintText;
    private AppPageEx page;
    private boolean showNotAdded;

    public AppChooserDialog(Context context, int theme)
    {
        super(context, theme);
        new HashMap<>();
        initViews(context);
    }

    private void initViews(Context context)
    {
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_app_chooser);

        titleText = (TextView) findViewById(R.id.dialog_app_choose_title_welcome_tv);
        hintText = (TextView) findViewById(R.id.dialog_app_choose_title_hint_tv);
        gridView = (FocusGridView) findViewById(R.id.grid);
        gridView.setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
        gridView.setFocusShadowDrawable(R.drawable.newui_focus_shadow);
        // A factor of 1.1 draws the focused cell 10% larger on both axes.
        gridView.setFocusScale(1.1f, 1.1f);
        
        gridView.setOnChildViewSelectedListener((selectedView, selected) ->
        {
            // Only PageTitles cells react. A selected cell gets an opaque grey background
            // (125,127,133), and a deselected one gets alpha 0, which makes it fully transparent.
            if (selectedView instanceof PageTitles)
            {
                View backgroundView = ((PageTitles)selectedView).getBackgroundView();
                backgroundView.setBackgroundColor(selected ? Color.argb(255, 125, 127, 133) : Color.argb(0, 255, 255, 255));
            }
        });
    }

    /**
     * Takes string resource ids. The views exist once the constructor has run initViews, so this
     * can be called at any time afterwards.
     */
    public void setTitles(int title, int hint)
    {
        titleText.setText(title);
        hintText.setText(hint);
    }

    public void showApps(AppPageEx page, boolean addNotAdded)
    {
        // The dialog is shown first. The page, the mode and the grid contents are then set, and no
        // cell exists to click until the adapter is attached below.
        show();

        this.page = page;
        this.showNotAdded = addNotAdded;
        List<ResolveInfo> infos = addNotAdded ? page.getAppsHaveNotAdded() : page.getAddedApps();
        AppChooserAdapter adapter = new AppChooserAdapter(getContext(), infos);
        gridView.setAdapter(adapter);
        // Selection is reset to the first cell and focus redrawn, so each showing starts at index
        // 0 whatever was selected before.
        gridView.setSelectedViewIndex(0);
        gridView.refreshFocus();
    }
}
