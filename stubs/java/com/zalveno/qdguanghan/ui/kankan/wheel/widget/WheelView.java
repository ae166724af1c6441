// Stand-in for the kankan wheel widget's WheelView (third-party, served by no registry): a vertical
// picker driven by the remote's UP and DOWN keys.
package com.zalveno.qdguanghan.ui.kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;

import com.zalveno.qdguanghan.ui.kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows visibleItems rows with the current item in the middle row, framed while the wheel has
 * focus. As in the original widget, setCurrentItem ignores an index outside the items, and every
 * change of the current item is told to the changing listeners.
 */
public class WheelView extends View {
    private static final int DEF_VISIBLE_ITEMS = 5;

    private ArrayWheelAdapter<?> viewAdapter;
    private int currentItem = 0;
    private int visibleItems = DEF_VISIBLE_ITEMS;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float itemHeight;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
                getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        framePaint.setColor(Color.rgb(5, 170, 255));
        itemHeight = textSize * 2;
        setFocusable(true);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        viewAdapter = adapter;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
            return;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
            invalidate();
        }
    }

    /**
     * Here the current item changes only through the remote's UP and DOWN keys or setCurrentItem,
     * since this stub has no touch handling, unlike the kankan WheelView, which scrolls and flings
     * its items under a finger.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (viewAdapter != null) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && currentItem > 0) {
                setCurrentItem(currentItem - 1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && currentItem < viewAdapter.getItemsCount() - 1) {
                setCurrentItem(currentItem + 1);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        for (int i = 0; i < count; i++) {
            CharSequence text = viewAdapter.getItemText(i);
            if (text != null) {
                textWidth = Math.max(textWidth, textPaint.measureText(text.toString()));
            }
        }
        int width = (int) (textWidth + itemHeight) + getPaddingLeft() + getPaddingRight();
        int height = (int) (itemHeight * visibleItems) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int top = getPaddingTop();
        float rowHeight = (float) (getHeight() - top - getPaddingBottom()) / visibleItems;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerTop = top + rowHeight * (visibleItems / 2);
        // The frame around the middle row is drawn only while the wheel has focus, whereas the
        // kankan WheelView draws its centre drawable, focused or not, whenever it has items to
        // show.
        if (hasFocus()) {
            canvas.drawRect(getPaddingLeft() + 2, centerTop + 2, getWidth() - getPaddingRight() - 2,
                    centerTop + rowHeight - 2, framePaint);
        }
        if (viewAdapter == null) {
            return;
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float baseline = (rowHeight - metrics.ascent - metrics.descent) / 2;
        for (int row = 0; row < visibleItems; row++) {
            int offset = row - visibleItems / 2;
            CharSequence text = viewAdapter.getItemText(currentItem + offset);
            if (text == null) {
                continue;
            }
            // The current item is white; the others fade with their distance from it.
            int alpha = offset == 0 ? 255 : Math.max(60, 160 - 40 * Math.abs(offset));
            textPaint.setColor(Color.argb(alpha, 255, 255, 255));
            canvas.drawText(text, 0, text.length(), centerX, top + rowHeight * row + baseline, textPaint);
        }
    }
}
