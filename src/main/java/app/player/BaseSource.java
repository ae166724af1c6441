/*
 * Common base for play items that holds the context, a tag returned by getData, and the listener
 * that receives preparation results. Subclasses report results through notifyCallback. As the
 * player factory it creates a fresh MediaPlayer per request and disposes players handed back
 * through attachPlayer.
 */
package app.player;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;

import java.util.List;

/**
 * 媒体播放源
 */
public abstract class BaseSource implements PlayItem {

    private Context context;//上下文

    private Object sourceTag;//标签

    private PlayItemListener callback;//回调



    public BaseSource(Context context) {
        this.context = context;
    }




    protected PlayItemListener getCallback() {
        return this.callback;
    }

    protected Context getContext() {
        return this.context;
    }

    @Override
    public Object getData() {
        return this.sourceTag;
    }

    /**
     * The Activity branch reads the listener again when the runnable runs, so a reset before then
     * drops the notification. Any other context calls the listener synchronously on the current
     * thread.
     */
    protected void notifyCallback(final boolean success, final PlayerError error, final String message) {
        if (callback == null)
            return;
        Context context = this.context;
        if ((context instanceof Activity)) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PlayItemListener listener = callback;
                    if (listener != null)
                        listener.onItemChanged(BaseSource.this, success, error, message);
                }
            });
        } else {
            this.callback.onItemChanged(this, success, error, message);
        }
    }

    /**
     * Returns a new MediaPlayer on every call; the id argument is not used here.
     */
    @Override
    public MediaPlayer createPlayer(Object id) {
        return new MediaPlayer();
    }

    protected void setCallback(PlayItemListener callback) {
        this.callback = callback;
    }

    /**
     * After reset, getContext returns null and notifyCallback does nothing until setCallback is
     * called again.
     */
    @Override
    public void reset() {
        this.sourceTag = null;
        this.context = null;
        this.callback = null;
    }

    @Override
    public void setTag(Object tag) {
        this.sourceTag = tag;
    }

    @Override
    public void attachPlayer(MediaPlayer player) {
        // This is the disposal path the engine uses: reset, then release, ignoring any exception
        // either call throws.
        if (player != null)
            try {
                player.reset();
                player.release();
            } catch (Exception e) {
            }
    }


    public abstract void loadItems(List<PlayMaskChild> items);
}
