/*
 * A page tile for a ContentItem that describes an app: it marks the app as installed and launches
 * either the app or its detail page. For type 0, getView registers the item with AppManager. After
 * that, onAppInstalled and onAppRemoved show or hide the tag on the stored poster view by
 * comparing package names case-insensitively. open first lets PageItem handle the click, and
 * otherwise picks among the launcher activity, a recommend-flagged detail page and a plain detail
 * page.
 */
package com.zalveno.qdguanghan.page.item;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.zalveno.appbase.app.AppManager;
import com.zalveno.appbase.app.OnAppChangedListener;
import com.zalveno.qdguanghan.activity.AppDetailActivity;
import com.zalveno.qdguanghan.activity.FallActivity;
import com.zalveno.qdguanghan.ui.DetailItemView;
import com.zalveno.qdguanghan.ui.PosterItemView2;
import com.zalveno.utils.TongJi;

import app.core.data.net.api.model.content.ContentItem;
import common.app.util.AnimationFactory;

public class InstalledAppItem extends PageItem implements OnAppChangedListener {
    /**
     * Only getView sets this, and only for type 0, so install and remove callbacks do nothing
     * until such a view has been built.
     */
    PosterItemView2 appTagView = null;

    public InstalledAppItem(ContentItem contentItem, Context context) {
        super(contentItem, context);
    }

    @Override
    public void onAppInstalled(Intent intent,String pkg) {
        if("com.fanshi.tvbrowser".equalsIgnoreCase(pkg)){
           System.out.println("1");
        }
        if("com.fanshi.tvbrowser".equalsIgnoreCase(this.content.getPackageName())){
            System.out.println("1");
        }
        if(appTagView!=null && content.getPackageName()!=null && (content.getPackageName().equalsIgnoreCase(pkg))){
            appTagView.setAppTag("已安装");
        }
    }

    @Override
    public View getView(int type,View convertView) {
        View result;
        if (type == 0) {
            // Registration happens here rather than in the constructor, so items never bound as
            // type 0 receive no install callbacks.
            AppManager.addListener(this);
            appTagView = (PosterItemView2) super.getView(type, convertView);
            if (AnimationFactory.isAppInstalled(this.context, this.content.getPackageName())) {
                appTagView.setAppTag("已安装");
            }
            result = appTagView;
        } else {
            if(1 == type){
                // The cast requires the parent to return a DetailItemView for type 1. Any other
                // type gets the parent's view unchanged.
                DetailItemView view = (DetailItemView)super.getView(type, convertView);

                if (AnimationFactory.isAppInstalled(this.context, this.content.getPackageName())) {
                    view.setAppTag("已安装");
                }
                result = view;
            }else {
                result = super.getView(type, convertView);
            }

        }

        return result;
    }

    @Override
    public boolean open() {
        // A true from PageItem.open means the click was already handled. Every path below also
        // returns true.
        if (super.open()) {
            return true;
        } else {
            if (! TextUtils.isEmpty(this.content.getPackageName()) && AnimationFactory.isAppInstalled(this.context, this.content.getPackageName())) {
                Intent intent = new Intent(this.context, FallActivity.class);
                intent.putExtra("pkgName", this.content.getPackageName());
                // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context
                // that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intent);
                TongJi.onEvent(this.context, "startApp", content.getTitle(),content.getId());
            } else if(getByRecommend()){
                AppDetailActivity.startWithFlags(this.context, content.getId(), Intent.FLAG_ACTIVITY_NEW_TASK,true);
            } else {
                AppDetailActivity.start(this.context,content.getId(),-1);
            }
        }

        return true;
    }

    @Override
    public void onAppRemoved(Intent intent,String pkg) {
        if(appTagView!=null && content.getPackageName()!=null &&  (content.getPackageName().equalsIgnoreCase(pkg))){
            appTagView.getAppTag().setVisibility(View.GONE);
        }
    }

    @Override
    public void onAppChanged(Intent intent,String pkg) {

    }
}
