/*
 * Renders one square launcher tile for an installed app, with its icon, its label and a new-app
 * marker that can be shown or hidden, and launches the app on click. setAppItem fills the tile
 * from an AppInfo and sets a click handler that goes through startAppSafely. startAppSafely wraps
 * startActivitySafely, so a missing activity and a permission refusal both end in a short toast
 * and a false result. Only a launch that returns true writes a history record to RecordStore and
 * reports a startApp event with the label and package name.
 */
package com.zalveno.qdguanghan.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalveno.bylapps.R;
import com.zalveno.utils.TongJi;

import app.data.RecordItem;
import app.data.RecordStore;
import app.core.data.net.api.model.content.ContentItem;
import app.core.dialog.widget.PageTitles;

import net.wellenia.ui.app.AppInfo;

/**
 * 应用图标条目视图，点击启动应用
 */
public class AppGridItemView extends PageTitles {
    private AppInfo appInfo;


    public AppGridItemView(Context context) {
        super(context);
        setup(context);
    }

    private void setup(Context context) {
        // The icon area is a 96dp square and the whole cell is a 156dp square.
        // AbsListView.LayoutParams lets the tile be used directly as an adapter view in a grid or
        // list.
        int size = getResources().getDimensionPixelSize(R.dimen.d_96dp);
        setForegroundViewSizeInPixel(size, size);
        size = getResources().getDimensionPixelSize(R.dimen.d_156dp);
        setLayoutParams(new AbsListView.LayoutParams(size, size));
        //显示应用小红点
        getViewStub().setLayoutResource(R.layout.layout_app_new_mask);
        // The stub is inflated once here and then hidden. After inflation, setVisibility on a
        // ViewStub acts on the inflated layout, and setIsNew relies on this to toggle the marker.
        getViewStub().inflate();
        getViewStub().setVisibility(View.GONE);
    }

    /**
     * 可安全的启动应用
     */
    private boolean startAppSafely(Context context, View source, Intent intent) {
        try {
            return startActivitySafely(context, source, intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "未安装该应用。", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void setIsNew(boolean isNew) {
        if (isNew) {
            getViewStub().setVisibility(View.VISIBLE);
        } else {
            getViewStub().setVisibility(View.GONE);
        }
    }

    @SuppressLint("NewApi")
    boolean startActivitySafely(Context context, View v, Intent intent) {
        // NEW_TASK is added because the context passed in need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (SecurityException e) {
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    public void setAppItem(AppInfo appInfo) {
        // A null item is ignored, and the tile keeps whatever it showed before.
        if (appInfo == null) {
            return;
        }
        this.appInfo = appInfo;
        getForegroundView().setScaleType(ImageView.ScaleType.FIT_CENTER);
        getForegroundView().setImageBitmap(appInfo.icon);
        getTitleView().setText(appInfo.label.toString());
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // History and the click event are recorded only when the launch returned true. A
                // failed launch only produces the toast.
                if (startAppSafely(getContext(), getFocusPosView(), appInfo.intent)) {
                    //到历史记录表
                    RecordItem history = RecordItem.create("history", ContentItem.ContentType.APP);
                    history.setExtra2("-1");
                    history.setTitle(appInfo.label.toString());
                    history.setPackageName(appInfo.component.getPackageName());
                    RecordStore.addRecord(getContext(), history);
                    //记录点击
                    TongJi.onEvent(getContext(), "startApp", appInfo.label.toString(), appInfo.component.getPackageName());
                }
            }
        });
        setIsNew(appInfo.isNew());
    }

}
