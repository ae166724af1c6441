/*
 * Shows the current item's id and title in a header at the top of the play mask. When
 * onLoadingChanged reports that loading has finished, the overlay asks the mask to show it. show2
 * then fills both text views from the controller's current item, and hide empties them.
 * onPrepared2 sets a 3000 ms self-hide, and the overlay consumes no keys.
 */
package com.zalveno.qdguanghan.player.overlay;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalveno.tvui.widget.mask.MaskAnimDirection;

import app.player.PlayItem;
import app.player.PlayMaskChild;

/**
 * 节目信息提示
 * 
 *
 */
public class PromptHeaderOverlay extends PlayMaskChild {
    private TextView titleText;
    private TextView subtitleText;// 节目名
    
    public PromptHeaderOverlay(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        this.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(com.zalveno.bylapps.R.layout.view_prompt_header, this, true);
        // The d_20dp padding applies only to the left and top edges, which offsets the header from
        // the corner.
        int p = getResources().getDimensionPixelSize(com.zalveno.bylapps.R.dimen.d_20dp);
        setPadding(p, p, 0, 0);
        titleText = (TextView)findViewById(com.zalveno.bylapps.R.id.promptTitle1);
        subtitleText = (TextView)findViewById(com.zalveno.bylapps.R.id.promptTitle2);
    }
    
    @Override
    public void onPrepared2(MediaPlayer mp) {
        super.onPrepared2(mp);
        // The header hides itself 3000 ms after the media is prepared. No key handling here keeps
        // it up.
        setHideMeTimer(3000);
    }
    
    /**
     * 隐藏自身
     */
    @Override
    public void hide() {
        titleText.setText("");
        subtitleText.setText("");
    }

    @Override
    public boolean onMenuKey(KeyEvent event) {
        return false;
    }

    @Override
    public void onLoadingChanged(MediaPlayer mp, boolean isLoading) {
        super.onLoadingChanged(mp, isLoading);
        if (!isLoading) {
            getPlayMask().showChild(this.getId());// 等待加载完毕后再自行弹出
        }
    }

    @Override
    public void show2() {
        // Without a controller or a current item, the texts stay as they were, which is empty
        // after hide().
        if (getPlayController() != null) {
            PlayItem item = getPlayController().getCurrentItem();
            if (item != null) {
                titleText.setText(item.getId());//显示节目id
                subtitleText.setText(item.getTitle());//显示节目名
            }
        }
    }

    @Override
    public boolean isControllerShowing() {
        return true;
    }

    @Override
    public MaskAnimDirection getMaskAnimDirection() {
        return MaskAnimDirection.DOWN;
    }

    @Override
    public int getMaskGravity() {
        return Gravity.TOP;
    }

    @Override
    public boolean onInteractionKey(KeyEvent e) {
        return false;
    }
}
