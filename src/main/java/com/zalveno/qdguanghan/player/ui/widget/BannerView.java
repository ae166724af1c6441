/*
 * A bottom-anchored, non-focusable overlay child that shows one line of text and ignores menu and
 * interaction keys. When loading ends and the controller's current item has a non-empty URL,
 * onLoadingChanged writes that URL into the text view and asks the play mask to show this child.
 * Nothing in this class hides it again.
 */
package com.zalveno.qdguanghan.player.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.mask.MaskAnimDirection;

import app.player.PlayItem;
import app.player.PlayMaskChild;

public class BannerView extends PlayMaskChild {

    private TextView contentView;

    public BannerView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_video_banner, this);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Not focusable, so it does not draw key focus away from other overlay children.
        setFocusable(false);
        contentView = (TextView) findViewById(R.id.textView);
    }

    @Override
    public void show2() {

    }

    @Override
    public boolean isControllerShowing() {
        return false;
    }

    @Override
    public void hide() {

    }

    @Override
    public boolean onMenuKey(KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean onInteractionKey(KeyEvent keyEvent) {
        return false;
    }

    @Override
    public int getMaskGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public MaskAnimDirection getMaskAnimDirection() {
        return MaskAnimDirection.UP;
    }

    public void setContent(String content) {
        this.contentView.setText(content);
    }

    @Override
    public void onLoadingChanged(MediaPlayer player, boolean isLoading) {
        super.onLoadingChanged(player, isLoading);
        // getPlayController() is called without a null check, so a controller must be set before
        // loading events arrive.
        PlayItem playItem = getPlayController().getCurrentItem();
        // Only the end of loading triggers display, and an empty or null URL leaves the banner as
        // it was.
        if(!isLoading && playItem != null && !TextUtils.isEmpty(playItem.getUrl())){
            setContent(playItem.getUrl());
            getPlayMask().showChild(getId());
        }
    }
}
