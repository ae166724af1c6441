/*
 * Shows a centered loading spinner, a download-speed readout and an image ad while a video opens,
 * buffers or seeks; the ad is tried once for a FavoriteContent item. Player callbacks
 * (onLoadingChanged, onInfo, onProgress, onSeekRange, onSeekComplete, onPrepared2) update the
 * buffering and seeking flags and the positions lastPosition, seekTarget and bufferingPosition,
 * then call setBufferingVisible, which asks the play mask to show or hide this child. show2 starts
 * a two-second TrafficStats sampler and hide stops it. Tasks the controller hands to its error
 * listener go through controllerListener, which delays them 3000 ms unless onReady cancels them
 * first.
 */
package com.zalveno.qdguanghan.player.overlay;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.player.content.FavoriteContent;
import com.zalveno.tvui.volley.ImageLoaderUtil;
import com.zalveno.tvui.volley.RecyclingImageView;
import com.zalveno.tvui.volley.ImageRequestHelper.ImageListener;
import com.zalveno.tvui.volley.ImageRequestHelper.ImageResponse;
import com.zalveno.tvui.widget.mask.MaskAnimDirection;

import com.android.volley.VolleyError;
import base.app.api.protocol.common.model.AdProvider;
import app.data.MemoryStore;
import app.player.PlayerControl;
import app.player.PlayMaskChild;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频缓冲指示
 * 
 *
 */
public class BufferingOverlay extends PlayMaskChild {
    private LinearLayout loadingLayout = null;
    private FrameLayout backgroundLayout = null;
    private ImageView loadingImage = null;
    private TextView speedText = null;
    private boolean buffering = false;//视频源已打开后缓冲中
    private boolean seeking = false;//视频拖动中
    /**
     * A value of -1 means no position is known; onLoadingChanged puts this and the two fields
     * below back to -1.
     */
    private int lastPosition = -1;//上次播放进度位置
    private int seekTarget = -1;//拖动的位置
    private int bufferingPosition = -1;//缓冲位置
    private RecyclingImageView adImage = null;
    /**
     * Runs the delayed error tasks from controllerListener; onReady swaps it for a new Timer.
     */
    private Timer hideTimer2 = new Timer();
    /**
     * Installed as the controller's error listener in setPlayController. Each post first clears
     * the controller's error listener, then schedules the task 3000 ms later on hideTimer2.
     */
    private PlayerControl.Dispatcher controllerListener = new PlayerControl.Dispatcher() {
        
        @Override
        public void post(final Runnable task) {
            getPlayController().setErrorListener(null);
            hideTimer2.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the timer thread, so the task is handed to the view's
                    // message queue before it can touch views.
                    BufferingOverlay.this.post(task);
                }
            }, 3000);
        }
        
    };
    /**
     * Static, so the five retries are shared by every instance and nothing here resets them. Once
     * the count is used up, a missing provider hides the ad at once.
     */
    private static int adRetryCount = 5;
    private Runnable adRetryTask = new Runnable() {
        
        @Override
        public void run() {
            loadAd();
        }
    };
    
    /**
     * Reads the AdProvider from MemoryStore and retries every 100 ms while adRetryCount lasts if
     * it is absent. With a provider, the item keyed "51" is fetched as an image only if its URL is
     * non-empty; otherwise, or on a load error, the ad view is hidden. For example, a provider
     * stored 250 ms after the first call is found on the third retry, at about 300 ms.
     */
    private void loadAd() {
        MemoryStore store = MemoryStore.getInstance();
        AdProvider adProvider = (AdProvider)store.get(AdProvider.class.getName());
        if (adProvider != null) {
            AdProvider.AdItem perAdItem = adProvider.getAdItem("51");
            if (perAdItem != null && !TextUtils.isEmpty(perAdItem.getUrl())) {
                ImageLoaderUtil.loadImage(getContext(), perAdItem.getUrl(), new ImageListener() {
                    
                    @Override
                    public void onResponse(ImageResponse response, boolean isImmediate) {
                        adImage.setImageDrawable(response.getDrawable());
                        // Ten seconds after the image arrives, the overlay hides itself, but only
                        // if it is still visible. In this class this is the one path that hides it
                        // while the ad is visible, because setBufferingVisible(false) returns
                        // early in that case.
                        scheduleRunnable(new Runnable() {
                            
                            @Override
                            public void run() {
                                if (getVisibility() == VISIBLE && getPlayMask() != null) {
                                    getPlayMask().hideChild(getId());
                                }
                            }
                        }, 10000L);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        adImage.setVisibility(GONE);
                    }
                });
            } else {
                adImage.setVisibility(GONE);
            }
        } else if (adRetryCount-- > 0) {
            adImage.postDelayed(adRetryTask, 100);
        } else {
            adImage.setVisibility(GONE);
        }
    }
        
    /**
     * Static and never cleared here, so the ad is started at most once across all instances.
     */
    private static boolean adShown = false;
    
    public BufferingOverlay(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        this.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));

        // Inflates straight into this view, so the findViewById calls below search its own
        // children.
        LayoutInflater.from(context).inflate(com.zalveno.bylapps.R.layout.buffer_center_full, this, true);
        loadingLayout = (LinearLayout)findViewById(com.zalveno.bylapps.R.id.loading_layout);
        loadingImage = (ImageView)findViewById(com.zalveno.bylapps.R.id.loading);
        // The rotation starts here and repeats without end. Later code only hides or shows its
        // layout.
        Animation operatingAnim = AnimationUtils.loadAnimation(getContext(),com.zalveno.bylapps.R.anim.clockwise_rotation);
        operatingAnim.setRepeatCount(Animation.INFINITE);
        loadingImage.startAnimation(operatingAnim);
        speedText = (TextView)findViewById(com.zalveno.bylapps.R.id.text);

        adImage = (RecyclingImageView)findViewById(R.id.ads);
        backgroundLayout = (FrameLayout)findViewById(R.id.background);
        // The splash background stays up until onPrepared2 hides it, and nothing here shows it
        // again.
        backgroundLayout.setBackgroundResource(R.drawable.play_splash);

    }
    
    /**
     * Showing always makes the spinner visible and asks the mask to show this child. The first
     * show for a FavoriteContent item also reveals and loads the ad. Hiding is skipped while the
     * ad image is visible, so the ad keeps the overlay up until it is hidden or its 10 s timer
     * fires.
     */
    public void setBufferingVisible(boolean visible) {
        if (visible) {
            loadingLayout.setVisibility(View.VISIBLE);
            if (getPlayController().getCurrentItem() instanceof FavoriteContent
                    && !adShown) {
                adShown = true;
                adImage.setVisibility(VISIBLE);
                loadAd();
            }
            getPlayMask().showChild(getId());
        } else {
            if (adImage.getVisibility() == VISIBLE) {
                return;
            }
            getPlayMask().hideChild(getId());
        }
    }

    @Override
    public boolean onMenuKey(KeyEvent event) {
        return false;
    }

    @Override
    public void onLoadingChanged(MediaPlayer mp, boolean isLoading) {
        // A new load begins, so every tracked value returns to its initial state, which stops
        // stale positions from the previous item from hiding the overlay. Then the overlay is
        // shown.
        super.onLoadingChanged(mp, isLoading);
        lastPosition = -1;
        seekTarget = -1;
        bufferingPosition = -1;
        seeking = false;
        buffering = false;
        setBufferingVisible(true);
    }

    private Timer speedTimer = null;
    double totalRxBytes = 0;
    double lastRxBytes = 0;
    /**
     * Cancels any older timer, clears the text and samples every 2000 ms starting now. While
     * lastRxBytes is still 0, a sample only records a baseline, so the first speed appears one
     * period later. The divisor 2 matches the period and turns the byte delta into KiB per second.
     */
    private void startSpeedMonitor() {
        stopSpeedMonitor();
        speedText.setText("");
        speedTimer = new Timer();
        speedTimer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                totalRxBytes = TrafficStats.getTotalRxBytes();
                if (lastRxBytes != 0) {
                    post(new Runnable() {
                        // This is computed when the Runnable is built on the timer thread, before
                        // lastRxBytes is overwritten below. Reading it inside run() could find
                        // both values already equal. For example, a rise of 204800 bytes shows
                        // "下载速度 100kb/s".
                        double speed = (totalRxBytes - lastRxBytes)/1024.0/2;
                        @Override
                        public void run() {
                            speedText.setText(String.format("下载速度 %.0f", speed) +"kb/s");
                        }
                    });
                }
                // This is stored after the Runnable is built, so each readout covers exactly one
                // period.
                lastRxBytes = totalRxBytes;
            }
        }, 0, 2000);
    }
    
    private void stopSpeedMonitor() {
        if (speedTimer != null) {
            speedTimer.cancel();
            speedTimer = null;
        }
    }
    
    @Override
    public void show2() {
        // Sampling runs from show2 until hide or the next show2, which restarts it.
        startSpeedMonitor();
    }

    @Override
    public void hide() {
        // Hiding also drops the ad view, so setBufferingVisible(false) stops returning early.
        adImage.setVisibility(GONE);
        stopSpeedMonitor();
    }
    
    @Override
    public void reset() {
        super.reset();
        // Clears the ad picture so a later reveal does not show the previous image.
        adImage.setImageDrawable(null);
    };

    @Override
    public boolean isControllerShowing() {
        return false;
    }

    @Override
    public MaskAnimDirection getMaskAnimDirection() {
        return MaskAnimDirection.CENTER;
    }

    @Override
    public int getMaskGravity() {
        return Gravity.CENTER;
    }

    @Override
    public boolean onInteractionKey(KeyEvent e) {
        return false;
    }
    
    @Override
    public void onReady() {
        super.onReady();
        // Cancelling drops any error task still inside its 3000 ms delay. A cancelled
        // java.util.Timer cannot schedule again, so a new one is needed.
        if (hideTimer2 != null) {
            hideTimer2.cancel();
            hideTimer2 = new Timer();
        }
    }
    
    public void setText(String str) {
        speedText.setText(str);
    }
    
    public void setText(int resid) {
        speedText.setText(resid);
    }
    
    /**
     * Hides the overlay once playback is seen moving forward. The previous sample must be positive
     * and smaller than the new one, and it must differ from both the buffering start position and
     * the last seek target. Example: buffering starts at 5000, so bufferingPosition is 5000; the
     * step 5000→5500 is ignored and 5500→6000 hides the overlay. While seeking, nothing is
     * checked.
     */
    @Override
    public void onSeekRange(int curPosition, int seekable, int bufferingPosition) {
        super.onSeekRange(curPosition, seekable, bufferingPosition);
        if (!seeking) {
            if (lastPosition > 0 // 初始化及缓冲时值无效
                    && lastPosition < curPosition
                    && lastPosition != this.bufferingPosition
                    && lastPosition != seekTarget) {
                // 播放过程中在刚缓冲到的位置视为无效位置
                setBufferingVisible(false);
            }
        }
        // This is recorded even while seeking, so the first check after a seek compares against
        // the newest position.
        lastPosition = curPosition;
    }
    
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // Records where the stall happened, so the first tick leaving that position is not
                // taken as recovery.
                bufferingPosition = lastPosition;
                buffering = true;
                setBufferingVisible(true);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                buffering = false;
                setBufferingVisible(false);
                break;
        }
        return super.onInfo(mp, what, extra);
    }
    
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        super.onSeekComplete(mp);
        // Seeking ends here, which re-enables the forward-progress check in onSeekRange.
        seeking = false;
        // If a buffering stall is still open, the overlay stays until MEDIA_INFO_BUFFERING_END.
        if (!buffering) {
            setBufferingVisible(false);
        }
    }
    
    @Override
    public void onProgress(MediaPlayer mp, int progress) {
        super.onProgress(mp, progress);
        // seeking stays true until onSeekComplete, which blocks the auto-hide in onSeekRange.
        seekTarget = progress;
        seeking = true;
        setBufferingVisible(true);
    }
    
    @Override
    public void onPrepared2(MediaPlayer mp) {
        super.onPrepared2(mp);
        // The splash goes away for good. The spinner becomes INVISIBLE but keeps its space, and
        // the next setBufferingVisible(true) shows it again.
        backgroundLayout.setVisibility(GONE);
        loadingLayout.setVisibility(INVISIBLE);
        setBufferingVisible(false);
    }
    
    @Override
    public void setPlayController(PlayerControl controller) {
        super.setPlayController(controller);
        if (controller != null) {
            // From now on, controller error tasks pass through the 3000 ms delay in
            // controllerListener.
            controller.setErrorListener(controllerListener);
        }
    }

}
