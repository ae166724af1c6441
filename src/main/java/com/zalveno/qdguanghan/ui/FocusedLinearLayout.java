/*
 * A LinearLayout that paints a focus drawable over its focused child after the children are drawn.
 * The drawable comes from the first attribute of ResourceIds.singleIcons. A child implementing
 * FocusedRectProvider supplies its own rectangle, which is shifted by this layout's padding and
 * the child's margins. Any other child gets its bounds grown by the drawable's padding.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.config.ResourceIds;

public class FocusedLinearLayout extends LinearLayout {

    private Drawable focusDrawable;

    public FocusedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFocusDrawable(context, attrs);
    }

    private void drawFocus(Canvas canvas) {
        View view = getFocusedChild();
        // With no drawable set in the layout attributes, or no focused child, nothing is drawn.
        if (focusDrawable != null && view != null) {
            Rect rect = new Rect();
            Rect rectPadding = new Rect();
            if (view instanceof FocusedRectProvider) {
                rect = ((FocusedRectProvider) view).getFocusedRect();
                LayoutParams lp = (LayoutParams)view.getLayoutParams();
                if (rect != null) {
                    // A provider rect of 0..100, with left padding 10 and left margin 5, lands at
                    // 15..115.
                    rect.left += getPaddingLeft() + lp.leftMargin;
                    rect.right += getPaddingLeft() + lp.leftMargin;
                    rect.top += getPaddingTop() + lp.topMargin;
                    rect.bottom += getPaddingTop() + lp.topMargin;
                }
            }
            else {
                focusDrawable.getPadding(rectPadding);
                rect.left = view.getLeft();
                rect.right = view.getRight();
                rect.top = view.getTop();
                rect.bottom = view.getBottom();
                // A child spanning 20..120 with 8 px drawable padding gets a frame from 12 to 128.
                rect.left -= rectPadding.left;
                rect.right += rectPadding.right;
                rect.top -= rectPadding.top;
                rect.bottom += rectPadding.bottom;
            }
            
            // A provider may return null, which skips drawing.
            if (rect != null)
            {
                focusDrawable.setBounds(rect);
                focusDrawable.draw(canvas);
            }
        }

    }

    private void initFocusDrawable(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs,
                ResourceIds.singleIcons);
        focusDrawable = arr.getDrawable(0);
        arr.recycle();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children puts the focus frame on top of them.
        super.dispatchDraw(canvas);
        drawFocus(canvas);
    }
    
    
    public interface FocusedRectProvider {
        Rect getFocusedRect();
    }
}
