/*
 * Builds one row of an app management list: an info view with icon, label and size, followed by an
 * update button and an uninstall button. setAppInfo fills the row. The update button is given app
 * info and update content only when the update result cached in MemoryStore has an entry for the
 * package, and among several matching entries it keeps the newest. The action buttons are toggled
 * with row selection, but only for apps that have neither system flag. The update button registers
 * itself as the callback of a download task keyed by the update's download URL, and it shows
 * progress as a whole-number percentage.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.zalveno.appbase.app.AppManager;
import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.AppManagerActivity.ApkDownloader;
import com.zalveno.qdguanghan.activity.AppManagerActivity.DownloadTask;
import com.zalveno.utils.TongJi;

import d.b.a.http.ResponseListener;
import lib.base.data.request.market.app.BatchCheckUpdateResult;
import app.data.MemoryStore;
import app.dialog.ChildSelectListener;

import java.text.DecimalFormat;

public class AppManageItemView extends ActionBarView implements ChildSelectListener
{
    public static class AppInfoItemView extends com.zalveno.qdguanghan.ui.ActionBarView.AppActionView
    {
        public AppInfoItemView(Context context)
        {
            super(context);

            // The icon is fixed at a square of d_100dp, with d_10dp padding on every side.
            int dimens = this.getResources().getDimensionPixelSize(R.dimen.d_100dp);
            this.getIconView().setLayoutParams(new LinearLayout.LayoutParams(dimens, dimens));
            int padding = this.getResources().getDimensionPixelSize(R.dimen.d_10dp);
            this.getIconView().setPadding(padding, padding, padding, padding);
        }

        @Override
        public void setAppInfo(final ApplicationInfo info)
        {
            super.setAppInfo(info);

            Drawable icon = info.loadIcon(getContext().getPackageManager());
            this.getIconView().setImageDrawable(icon);
            CharSequence label = info.loadLabel(getContext().getPackageManager());
            this.getTextView().setText(label);

            // The value is divided by 1024 twice and formatted with two decimals, so 5,242,880
            // becomes "5.00M" and 524,288 becomes "0.50M". The pattern always keeps at least one
            // integer digit.
            long size = AppManager.getAppSize(getContext(), info);

            DecimalFormat df = new DecimalFormat("######0.00");
            String sizeText = df.format((double)size / 1024 / 1024) + "M";
            this.getTextExView().setText(sizeText);
            
            this.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The click launches the app and logs an event carrying the app's label and
                    // package name.
                    AppManager.startApp(getContext(), info);
                    TongJi.onEvent(getContext(), "startApp", 
                    		info.loadLabel(getContext().getPackageManager()).toString(), info.packageName);
                }
            });
        }
    }

    public static class UninstallButtonView extends com.zalveno.qdguanghan.ui.ActionBarView.AppActionView
    {
        public UninstallButtonView(Context context)
        {
            super(context);
            int padding = this.getResources().getDimensionPixelSize(R.dimen.d_10dp);
            this.getIconView().setImageResource(R.drawable.package_list_remove);
            // Right padding is 0 so that the icon sits close to its text.
            this.getIconView().setPadding(padding, padding, 0, padding);
        }
        @Override
        public void setAppInfo(final ApplicationInfo info)
        {
            super.setAppInfo(info);
            this.getTextExView().setText("卸载");
            this.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppManager.uninstallApp(getContext(), info);
                }
            });
        }
    }

    /**
     * Besides acting as a button, this view serves as the download task's ResponseListener. Each
     * UI change is wrapped in post(), so it runs on the view's UI thread whichever thread delivers
     * the callback.
     */
    public static class UpdateButtonView extends com.zalveno.qdguanghan.ui.ActionBarView.AppActionView implements ResponseListener
    {
        private BatchCheckUpdateResult.BatchCheckUpdateModel updateContent = null;

        private ApplicationInfo appInfo2 = null;
        /**
         * Starts at -1 so that the first progress report, even 0%, never matches it and always
         * updates the label.
         */
        private long lastPercent = -1;

        public UpdateButtonView(Context context)
        {
            super(context);
            int padding = this.getResources().getDimensionPixelSize(R.dimen.d_10dp);
            this.getIconView().setImageResource(R.drawable.package_list_update);
            this.getIconView().setPadding(padding, padding, 0, padding);
        }

        private boolean canUpdate()
        {
            if(updateContent == null) return false;
            // appInfo2 is set in setAppInfo. Without update content the answer is false, whatever
            // the app info.
            return updateContent.needsUpdate(getContext(), appInfo2);
        }
        @Override
        public void onStatus(int code, String msg)
        {
            this.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A status callback resets the label to the update text and keeps the button
                    // visible.
                    getTextExView().setText("更新");
                    setVisibility(View.VISIBLE);
                }
            });
        }
        @Override
        public void onBody(String text)
        {
            
            this.post(new Runnable()
            {
                @Override
                public void run()
                {
                    getTextExView().setText("更新");
                    // A body callback resets the label and hides the button.
                    setVisibility(View.GONE);
                }
            });
        }
        @Override
        public void onProgress(long max, long progress)
        {

            // Integer percentage: max 2000 and progress 500 give 25. Reports that round to the
            // same percentage return early, so nothing is posted per chunk.
            long p = progress * 100 / max;
            if(lastPercent == p)
            {
                return;
            }
            
            lastPercent = p;
            
            this.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The Runnable reads lastPercent when it runs rather than when it was posted,
                    // so it shows the latest value. Math.max clamps negative values to 0.
                    getTextExView().setText(String.valueOf(Math.max(0, lastPercent))+"%");
                }
            });
        }

        @Override
        public void setActionVisible(boolean selected)
        {
            final ApkDownloader downloader = ApkDownloader.getInstance(getContext());
            // Looks up any running task for this update's URL. With no update content there is no
            // task to look up.
            final DownloadTask task = updateContent == null ? null : downloader.findTask(updateContent
                    .getDownloadUrl());
            // When the row becomes selected and an update applies, the button shows and attaches
            // itself to a download already in progress, so its percentage appears again.
            if (selected && canUpdate())
            {
                setVisibility(View.VISIBLE);
                if (task != null)
                {
                    task.addCallback(this);
                }
            }
            else
            {
                setVisibility(GONE);
            }
        }
        
        public BatchCheckUpdateResult.BatchCheckUpdateModel getUpdateContent()
        {
            return updateContent;
        }

        @Override
        public void setAppInfo(final ApplicationInfo info)
        {
            super.setAppInfo(info);
            appInfo2 = info;
            // A fixed width keeps the button from resizing as the label switches between text and
            // percentages.
            getTextExView().setWidth(getResources().getDimensionPixelSize(R.dimen.d_80dp));
            getTextExView().setText("更新");
            this.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final ApkDownloader downloader = ApkDownloader.getInstance(getContext());
                    // If a task for this URL already exists, the click does nothing. Otherwise a
                    // new task is created, given this view as its callback, and only then started,
                    // so no early progress report is missed.
                    DownloadTask task = downloader.findTask(updateContent.getDownloadUrl());
                    if (task == null)
                    {
                        task = new DownloadTask(getContext(), updateContent
                                .getDownloadUrl());
                        task.addCallback(UpdateButtonView.this);
                        downloader.startDownload(task);
                    }
                }
            });
        }

        public void setUpdateContent(BatchCheckUpdateResult.BatchCheckUpdateModel content)
        {
            this.updateContent = content;
        }
    }

    protected AppInfoItemView appView;
    private UninstallButtonView uninstallView;
    private UpdateButtonView updateView;
    public ApplicationInfo appInfo;

    public AppManageItemView(Context context)
    {
        super(context);
        initView(context);
    }

    @Override
    public void onChildViewSelected(View selectedView, boolean selected)
    {
        // Row actions are toggled only when both FLAG_SYSTEM and FLAG_UPDATED_SYSTEM_APP are
        // clear, so system apps never show the update or uninstall buttons through selection.
        if((appInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0)
            this.setActionsVisibility(selected);
    }
    
    public AppInfoItemView getAppView()
    {
        return appView;
    }

    public UpdateButtonView getUpdateView()
    {
        return updateView;
    }

    private void initView(Context context)
    {
        appView = new AppInfoItemView(context);
        this.setInfoView(appView);
        // The update button is added before the uninstall button, which fixes their order in the
        // action bar.
        updateView = new UpdateButtonView(context);
        this.addActionView(updateView);
        uninstallView = new UninstallButtonView(context);
        this.addActionView(uninstallView);

        int height = getResources().getDimensionPixelSize(R.dimen.d_140dp);
        // AbsListView layout params are used because the row lives inside a list-type container.
        // The height is fixed at d_140dp.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
        int paddingRight = getResources().getDimensionPixelSize(R.dimen.d_20dp);
        setPadding(0, 0, paddingRight, 0);
    }

    public void setAppInfo(ApplicationInfo info)
    {
        this.appInfo = info;
        this.appView.setAppInfo(info);
        // Update content is cleared first so that a reused row does not keep the previous app's
        // update.
        this.updateView.setUpdateContent(null);
        // The batch update result is looked up in MemoryStore under its class name. A missing
        // entry skips all update handling.
        BatchCheckUpdateResult apupdate = (BatchCheckUpdateResult)MemoryStore.getInstance().get(BatchCheckUpdateResult.class.getName());
        BatchCheckUpdateResult.BatchCheckUpdateModel content = null;
        if(apupdate != null)
        {
            for(BatchCheckUpdateResult.BatchCheckUpdateModel item : apupdate.getUpdates())
            {
                // Package names are compared case-insensitively. When several entries match,
                // isNewerThan decides: entries A then a newer B leave B as content.
                if(item.getPackageName().equalsIgnoreCase(info.packageName))
                {
                    if(content == null) content = item;
                    else if(item.isNewerThan(content)) content = item;
                }
            }
            if(content != null)
            {
                // The update button gets its app info only when a matching update exists.
                this.updateView.setAppInfo(info);
                this.updateView.setUpdateContent(content);
            }
        }
        this.uninstallView.setAppInfo(info);
    }

    public void setAppView(AppInfoItemView appView)
    {
        this.appView = appView;
    }
}
