package platform.tv.helper;

import android.view.KeyEvent;

import app.net.util.LogUtils;

/**
 * Where screens hand the remote-control keys they receive: each key is logged with the screen
 * part it came from (-1: the screen itself).
 */
public class KeyEventHelper {
    private static final KeyEventHelper instance = new KeyEventHelper();

    public static KeyEventHelper getInstance() {
        return instance;
    }

    public void handle(int keyCode, KeyEvent event, int source) {
        LogUtils.d("KeyEventHelper", "key " + keyCode + " action " + event.getAction() + " from " + source);
    }
}
