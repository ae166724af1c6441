/*
 * Gives every `PlayerListener` callback an empty body, so a subclass overrides only the player
 * events it cares about. The two callbacks that return a value report false, and the rest do
 * nothing.
 */
package app.player;

import android.media.MediaPlayer;

public class PlayMaskAdapter implements PlayerListener {

    @Override
    public void onReady() {
    }

    @Override
    public void onPrepared2(MediaPlayer mp) {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onSeekRange(int bytesPerSecond, int currentPosition, int duration) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returns false, so this listener never claims the error as handled.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returns false, so this listener never claims the info event as handled.
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    public void onAudioFocusChanged(MediaPlayer mp, int focusChange) {
    }

    @Override
    public void onStart2(MediaPlayer mp) {
    }

    @Override
    public void onStop2(MediaPlayer mp) {
    }

    @Override
    public void onLoadingChanged(MediaPlayer mp, boolean loadingInProgress) {
    }

    @Override
    public void onPause2(MediaPlayer mp) {
    }

    @Override
    public void onProgress(MediaPlayer mp, int position) {

    }

}
