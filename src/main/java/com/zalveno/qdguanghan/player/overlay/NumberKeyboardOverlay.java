/*
 * Hosts a NumberKeyboard at a fixed width on the right edge of the play mask, sliding in from the
 * left. While it is shown, D-pad, Enter and button A keys are consumed and restart the auto-hide
 * timer. Back cancels that timer and hides the overlay, and any other key is reported unhandled.
 */
package com.zalveno.qdguanghan.player.overlay;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.zalveno.qdguanghan.ui.NumberKeyboard;
import com.zalveno.tvui.widget.mask.MaskAnimDirection;

import app.player.PlayMaskChild;

/**
 * 数字键盘界面
 * 
 *
 */
public class NumberKeyboardOverlay extends PlayMaskChild {

    public NumberKeyboardOverlay(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        NumberKeyboard keyboard = new NumberKeyboard(context);
        // The width comes from the d_500dp dimension and the height wraps the keyboard.
        int width = context.getResources().getDimensionPixelSize(com.zalveno.bylapps.R.dimen.d_500dp);
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(keyboard, llp);
    }

    @Override
    public boolean onMenuKey(KeyEvent event) {
        return event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN;
    }

    @Override
    public void show2() {
    }

    @Override
    public void hide() {
    
    }

    @Override
    public boolean isControllerShowing() {
        return true;
    }

    @Override
    public int getMaskGravity() {
        return Gravity.RIGHT;
    }

    @Override
    public MaskAnimDirection getMaskAnimDirection() {
        return MaskAnimDirection.LEFT;
    }

    @Override
    public boolean onInteractionKey(KeyEvent event) {
        // Every key restarts the hide timer first, including keys that end up unhandled.
        scheduleHide();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                break;
            case KeyEvent.KEYCODE_BACK:
                // The timer is cancelled first so a pending auto-hide does not fire for a child
                // that is already hidden.
                cancelHideTimer();
                getPlayMask().hideChild(getId());
                break;
            default:
                return false;
        }
        return true;
    }

}
