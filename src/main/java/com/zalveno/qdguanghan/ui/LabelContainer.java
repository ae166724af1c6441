package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.FocusLinearLayout;

/**
 * The row of page labels above a PagesContainer. The row takes the focus and moves its selection
 * among the labels; the selected label shows its page. The listener hears when the row gains or
 * loses the focus.
 */
public class LabelContainer extends FocusLinearLayout {
    private PagesContainer pager;
    private OnHoldFocusListener holdFocusListener;

    public LabelContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
    }

    public void setPager(PagesContainer pager) {
        this.pager = pager;
    }

    public void setOnHoldFocusListener(OnHoldFocusListener listener) {
        holdFocusListener = listener;
    }

    public boolean isHoldingFocus() {
        return hasFocus();
    }

    public void addLabel(LabelProvider provider) {
        addView(provider.getLabelView());
    }

    public void removeAllLabels() {
        removeAllViews();
        setSelectedViewIndex(-1);
    }

    /**
     * Marks the label of the page shown.
     */
    public void setCurrentLabel(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
        setSelectedViewIndex(index);
    }

    /**
     * Moves the focus onto a label, which shows its page.
     */
    public void focusLabel(int index) {
        setSelectedViewIndex(index);
        requestFocus();
    }

    @Override
    public void onChildViewSelected(View child, boolean selected) {
        super.onChildViewSelected(child, selected);
        if (selected) {
            int index = indexOfChild(child);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == index);
            }
            if (pager != null) {
                pager.setCurrentItem(index);
            }
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (holdFocusListener != null) {
            holdFocusListener.onHoldFocus(gainFocus);
        }
    }

    public interface LabelProvider {
        View getLabelView();
    }

    public interface OnHoldFocusListener {
        void onHoldFocus(boolean receiveFocus);
    }
}
