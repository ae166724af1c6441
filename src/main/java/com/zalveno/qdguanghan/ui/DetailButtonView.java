/*
 * A focusable button frame that, once it has a positive start and end time, swaps its
 * icon-and-name layout for a countdown mask whenever it is selected. It refreshes that text once a
 * second by posting itself as a Runnable on the time label. updateCountdown writes the text and,
 * on reaching zero, hands over through run to refreshState, which either shows the ended message
 * or starts counting toward the end time. Clicks pass through onClick, which shows a toast instead
 * of calling the listener from setOnClickListener while the window has not started or is over.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.bylapps.R;

public class DetailButtonView extends FrameLayout implements Runnable,
        View.OnClickListener {
    private long startTime;
    private long endTime;

    private boolean countingDown;
    private boolean notStarted = false;
    private boolean ended = false;
    private boolean finishPending;
    private boolean clicked;

    private View.OnClickListener clickListener;

    private LinearLayout buttonLayout;
    private ImageView iconView;
    private TextView nameView;
    private RelativeLayout maskView;
    private TextView timeView;

    public DetailButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Counts toward startTime while it is still ahead, otherwise toward endTime, clamped at zero.
     * For 3,725,000 ms left it shows 1时2分5秒. Leading zero units are dropped, but seconds are
     * always written.
     */
    private void updateCountdown() {
        StringBuilder sb = new StringBuilder();
        long now = System.currentTimeMillis();
        long remaining = startTime - now;
        if (remaining >= 0) {
            notStarted = true;
            sb.append("距开始：");
        } else {
            notStarted = false;
            sb.append("距结束：");
            remaining = endTime - now;
        }
        remaining = Math.max(remaining, 0L);
        long hours = remaining / (3600 * 1000);
        long min = (remaining % (3600 * 1000)) / (60 * 1000);
        long sec = (remaining % (60 * 1000)) / 1000;
        if (hours > 0) {
            sb.append(hours).append("时");
        }
        if (hours > 0 || min > 0) {
            sb.append(min).append("分");
        }
        if (hours > 0 || min > 0 || sec >= 0) {
            sb.append(sec).append("秒");
        }
        timeView.setText(sb);
        // With under one second left, the countdown stops and run is posted with finishPending
        // set, so refreshState decides whether the end has passed or the window has just opened.
        if (hours == 0 && min == 0 && sec == 0) {
            countingDown = false;
            finishPending = true;
            this.timeView.post(this);
        }
    }

    private void initViews() {
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);// 加此句会在点选视图后获得焦点
        // Children never take focus, so the whole frame is the single focus and selection target.
        this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // setOnClickListener is overridden to only store the outer listener, so this super call is
        // what makes the view receive its own clicks.
        super.setOnClickListener(this);
        FrameLayout.inflate(getContext(), R.layout.view_detail_button, this);
        buttonLayout = (LinearLayout) findViewById(R.id.detail_button_layout);
        iconView = (ImageView) findViewById(R.id.detail_button_icon);
        nameView = (TextView) findViewById(R.id.detail_button_name);
        maskView = (RelativeLayout) findViewById(R.id.detail_button_mask);
        timeView = (TextView) findViewById(R.id.detail_button_time);

        startTime = 0;
        endTime = 0;
    }

    private void scheduleTick() {
        updateCountdown();
        timeView.postDelayed(this, 1000);
    }

    private void refreshState() {
        // ended is cleared again when a later setTimes() call gives a window that has not ended.
        if (endTime < System.currentTimeMillis()) {
            ended = true;
            timeView.setText("已结束请期待下一场");
        } else {
            ended = false;
            countingDown = true;
            updateCountdown();
        }
    }

    /**
     * Calls with a zero or negative time are ignored, and the previous window is kept.
     */
    public void setTimes(long startTime, long endTime) {
        if (startTime > 0 && endTime > 0) {
            this.startTime = startTime;
            this.endTime = endTime;
            refreshState();
        }
    }

    @Override
    public void onClick(View v) {
        // If both flags are set, the not-started message wins because it is assigned last. With no
        // window set, clicks go straight to the listener.
        if (startTime > 0 && endTime > 0) {// 有时间判断
            String msg = null;
            if (ended) {
                msg = "本场抢购已结束，敬请关注下一场";
            }
            if (notStarted) {
                msg = "还未开场，敬请耐心等待";
            }
            if (!TextUtils.isEmpty(msg)) {
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // clicked keeps the countdown mask showing when the view is later deselected.
        clicked = true;
        clickListener.onClick(v);
    }

    @Override
    public void run() {
        if (finishPending) {// finished
            finishPending = false;
            refreshState();
        } else if (countingDown) {// countingDown
            scheduleTick();
        }
    }

    public void setIconView(int resId) {
        iconView.setImageResource(resId);
    }

    public void setNameView(int resId) {
        nameView.setText(resId);
    }

    public void setNameView(String text) {
        nameView.setText(text);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (startTime > 0 && endTime > 0) {
            // Selecting swaps in the mask and starts ticking unless the window has ended.
            // Deselecting restores the button only if it was not clicked, and the next selection
            // clears clicked.
            if (selected) {
                clicked = false;
                buttonLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.VISIBLE);
                if (!ended) {
                    countingDown = true;
                    scheduleTick();
                }
            } else if (!clicked) {
                maskView.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
                countingDown = false;
            }
        }
    }
}
