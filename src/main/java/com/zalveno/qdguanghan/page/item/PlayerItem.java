/*
 * Opens a content in the player. The player factory builds the intent from the content's id, title
 * and type and the stored tag rate, with zero or empty values for the other arguments.
 */
package com.zalveno.qdguanghan.page.item;

import android.content.Context;
import android.content.Intent;

import app.core.data.net.api.model.content.ContentItem;

import com.zalveno.qdguanghan.player.PlayInfoFactory;

public class PlayerItem extends PageItem {
    public PlayerItem(ContentItem contentItem, Context context) {
        super(contentItem, context);
    }

    @Override
    public boolean open() {
        Intent playIntent = PlayInfoFactory.getInstance().buildIntent(
            this.context,
            this.content.getContentId(),
            this.content.getTitle(),
            this.content.getType(),
            0,
            this.getPageCache().getTagRate(),
            0,
            "",
            "",
            ""
        );
        playIntent.putExtra("startByRecommend", getByRecommend());
        playIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(playIntent);
        return true;
    }
}
