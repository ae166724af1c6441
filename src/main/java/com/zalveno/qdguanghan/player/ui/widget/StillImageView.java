/*
 * A centred overlay child that shows one network image given through setStillImageUrl. Apart from
 * that it reports no controller, consumes no keys and has empty show and hide hooks.
 */
package com.zalveno.qdguanghan.player.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.mask.MaskAnimDirection;
import com.zalveno.tvui.widget.RecyclingNetworkImageView;

import app.player.PlayMaskChild;

public class StillImageView extends PlayMaskChild {

    private String stillImageUrl;
    private RecyclingNetworkImageView stillImage;

    public StillImageView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Inflated with attach set to true, so the layout's views become children of this view and
        // findViewById below can reach stillImage.
        LayoutInflater.from(getContext()).inflate(R.layout.view_image_still, this, true);
        stillImage = (RecyclingNetworkImageView) findViewById(R.id.stillImage);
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
        return Gravity.CENTER;
    }

    @Override
    public MaskAnimDirection getMaskAnimDirection() {
        return MaskAnimDirection.CENTER;
    }

    /**
     * Keeps the URL in a field and hands it to RecyclingNetworkImageView to load.
     */
    public void setStillImageUrl(String url) {
        stillImageUrl = url;
        stillImage.setImageUrl(url);
    }

}
