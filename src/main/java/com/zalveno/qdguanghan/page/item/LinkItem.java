/*
 * Opens a link entry. The base class's content action gets the first chance. If that does not
 * handle it, a link screen is started in a new task, with the content's URL, id, title and
 * recommend flag as extras.
 */
package com.zalveno.qdguanghan.page.item;

import android.content.Context;
import android.content.Intent;

import app.core.data.net.api.model.content.ContentItem;

import com.zalveno.qdguanghan.activity.LinkActivity;

public class LinkItem extends PageItem {
    public LinkItem(ContentItem contentItem, Context context) {
        super(contentItem, context);
    }

    @Override
    public boolean open() {
        if (super.open()) return true;

        Intent it = new Intent(context, LinkActivity.class);
        it.putExtra("linkUrl", content.getLinkUrl());
        it.putExtra("contentID", content.getContentId());
        it.putExtra("contentName", content.getTitle());
        it.putExtra("startByRecommend", getByRecommend());
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);

        return true;
    }
}
