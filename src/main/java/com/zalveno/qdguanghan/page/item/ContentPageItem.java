/*
 * Opens a content entry on its detail screen, unless the base class's content action already
 * handled the open.
 */
package com.zalveno.qdguanghan.page.item;

import android.content.Context;
import android.content.Intent;

import com.zalveno.qdguanghan.activity.ContentActivity;

import app.core.data.net.api.model.content.ContentItem;

public class ContentPageItem extends PageItem {
    public ContentPageItem(ContentItem contentItem, Context context) {
        super(contentItem, context);
    }

    @Override
    public boolean open() {
        if (super.open()) return true;
        Intent it = new Intent(context, ContentActivity.class);
        it.putExtra("contentid", content.getContentId());
        it.putExtra("startByRecommend", getByRecommend());
        // The new-task flag lets startActivity run from a context that is not an Activity, such as
        // an application context.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);
        return true;
    }
}
