/*
 * setText breaks the text into display lines by laying it out in a hidden multi-line TextView. Two
 * single-line TextViews then take turns showing the line at flipIndex and the line after it.
 * startFlipping runs a java.util.Timer that posts a task to the UI thread every 3000 ms. Each tick
 * increments flipIndex, slides both views in 300 ms and rewrites their texts when the animation
 * ends. The timer is parked when the view leaves the window and rescheduled with the same task
 * when it returns.
 */
package com.zalveno.qdguanghan.player.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a text one line at a time, flipping to the next line on a timer.
 */
public class TextFlipView extends FrameLayout {


    /**
     * Called once flipping stops after the requested number of passes; it runs on the UI thread
     * because ticks are posted there.
     */
    public interface FlipListener {

        void onFlipFinished();
    }

    /**
     * Exactly two line views. The one at flipIndex % 2 holds the current line and the other holds
     * the next.
     */
    private List<TextView> textViews;
    private String text;
    /**
     * Non-blank display lines of text, rebuilt by splitTextLines.
     */
    private List<String> texts;
    private TextView measureView;
    /**
     * Counts flips since setText and is never wrapped; % 2 and % texts.size() pick the view and
     * the line from it.
     */
    private int flipIndex = 0;


    /**
     * flipTask and flipDelay remember the running job, so onDetachedFromWindow can park it in
     * pausedTask and onAttachedToWindow can reschedule it.
     */
    private Timer flipTimer;
    private Runnable flipTask;
    private long flipDelay;
    private Runnable pausedTask;



    public TextFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void animateFlip() {
        // Waits for the next pre-draw, after the layout requested by flipNext has swapped the
        // views' positions. Both views start offset down by their own height and animate back to
        // 0; when the incoming view finishes, showCurrentTexts refreshes both texts.
        final ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so the animation starts once per flip rather than on every frame.
                vto.removeOnPreDrawListener(this);
                TextView hideView = textViews.get(flipIndex % 2);
                TextView showView = textViews.get((flipIndex + 1) % 2);

                hideView.setTranslationY(hideView.getHeight());
                showView.setTranslationY(showView.getHeight());

                hideView.animate().setDuration(300).translationY(0.0f);
                showView.animate().setDuration(300).translationY(0.0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        showCurrentTexts();
                    }
                });

                return true;
            }
        });
    }

    /**
     * A cancelled java.util.Timer cannot be reused, so the field is cleared and scheduleRepeating
     * creates a new one.
     */
    private void cancelTimer() {
        if (flipTimer != null) {
            flipTimer.cancel();
            flipTimer = null;
        }
    }

    private void initViews(Context context) {
        textViews = new ArrayList<TextView>();
        texts = new ArrayList<String>();
        TextView childView = new TextView(context);
        childView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        childView.setTextColor(Color.WHITE);
        childView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getResources().getInteger(R.integer.i_30));
        childView.setSingleLine();
        addView(childView);
        textViews.add(childView);

        TextView childView2 = new TextView(context);
        childView2.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        childView2.setTextColor(Color.WHITE);
        childView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getResources().getInteger(R.integer.i_30));
        childView2.setSingleLine();
        addView(childView2);
        textViews.add(childView2);

        // A hidden multi-line copy with the same text size, from whose layout splitTextLines reads
        // the line breaks. An INVISIBLE view still takes part in layout, so it gets this view's
        // width.
        measureView = new TextView(context);
        LayoutParams lp = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        measureView.setLayoutParams(lp);
        measureView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getResources().getInteger(R.integer.i_30));
        measureView.setVisibility(INVISIBLE);
        measureView.setSingleLine(false);
        addView(measureView);
    }

    /**
     * When measureView has no layout yet, getLineCount returns 0 and texts stays empty;
     * onSizeChanged re-runs this once a width is known. Substrings keep their trailing spaces, and
     * lines that are blank after trimming are dropped.
     */
    private void splitTextLines() {
        texts.clear();
        if (!TextUtils.isEmpty(text)) {
            measureView.setText(text);
            int total = measureView.getLineCount();

            for (int n = 0; n < total; n++) {
                int start = measureView.getLayout().getLineStart(n);
                int end = measureView.getLayout().getLineEnd(n);
                String txt = text.substring(start, end);
                if (!TextUtils.isEmpty(txt.trim())) {
                    texts.add(txt);
                }
            }
        }
    }

    /**
     * Replaces any running timer and clears pausedTask. The TimerTask runs on the timer's own
     * thread, so it only posts the task to the UI thread; the first run and the period both equal
     * delay.
     */
    private void scheduleRepeating(final Runnable task, long delay) {
        cancelTimer();
        pausedTask = null;
        flipTask = task;
        flipDelay = delay;
        flipTimer = new Timer();
        flipTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                post(task);
            }
        }, delay, delay);
    }

    private void showCurrentTexts() {
        if (!TextUtils.isEmpty(text) && texts.size() > 0) {
            textViews.get(flipIndex % 2).setText(texts.get(flipIndex % texts.size()));
            textViews.get((flipIndex + 1) % 2).setText(texts.get((flipIndex + 1) % texts.size()));
        }
    }

    public List<TextView> getTextViews() {
        return textViews;
    }

    /**
     * requestLayout makes onLayout place the views for the new flipIndex before the pre-draw in
     * animateFlip runs.
     */
    public void flipNext() {
        flipIndex++;
        animateFlip();
        requestLayout();
    }

    public void startFlipping(final int repeatCount, final FlipListener listener) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // A negative repeatCount flips forever; otherwise flipping stops once flipIndex
                // reaches repeatCount * lines - 1. With 2 passes over 3 lines, flips continue up
                // to index 5, and the tick that finds 5 cancels and notifies. With no lines, or
                // repeatCount 0, the limit is negative, so the first tick finishes.
                if (repeatCount < 0 || flipIndex < repeatCount * texts.size() - 1) {
                    flipNext();
                } else {
                    cancelTimer();
                    if (listener != null) {
                        listener.onFlipFinished();
                    }
                }
            }
        };
        scheduleRepeating(task, 3000);
    }

    /**
     * Also clears pausedTask, so a later reattach does not resume flipping.
     */
    public void stopFlipping() {
        cancelTimer();
        pausedTask = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pausedTask != null) {
            scheduleRepeating(pausedTask, flipDelay);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only a running timer is parked; after a finished or stopped run, reattaching resumes
        // nothing.
        if (flipTimer != null) {
            pausedTask = flipTask;
            cancelTimer();
        }
        super.onDetachedFromWindow();
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Overrides FrameLayout's placement of the two line views: the current line at the top and
        // the next one just above it, outside the visible area. measureView keeps its FrameLayout
        // position.
        TextView hideView = textViews.get(flipIndex % 2);
        TextView showView = textViews.get((flipIndex + 1) % 2);

        final int viewWidth = getWidth();

        hideView.layout(0, 0, viewWidth, hideView.getHeight());
        showView.layout(0, -showView.getHeight(), viewWidth, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // Size follows the current line view's last laid-out size (getHeight and getWidth, not the
        // measured size), so before the first layout it is 0 in any dimension whose spec is not
        // EXACTLY.
        final TextView view = textViews.get(flipIndex % 2);
        final int maxChildHeight = view.getHeight();
        final int maxChildWidth = view.getWidth();

        int width = maxChildWidth;
        int height = maxChildHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Exact specs win; at-most specs clamp the current line's size.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Line breaks depend on width, so each new size triggers a fresh split.
        splitTextLines();
    }

    /**
     * Starts again from the first line and refreshes both views; a running timer keeps going over
     * the new lines.
     */
    public void setText(String text) {
        this.text = text;
        splitTextLines();
        flipIndex = 0;
        showCurrentTexts();
        requestLayout();
    }
}
