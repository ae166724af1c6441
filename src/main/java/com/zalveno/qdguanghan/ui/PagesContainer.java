/*
 * Shows CategoryPage views in a ViewPager, keyed by position in a map that addPage fills and that
 * PageAdapter reads, so pages must be added and notifyPagesChanged called before they can be
 * shown. A page's data is loaded when setCurrentItem is called or when scrolling settles. Focus is
 * kept inside the pager: focusSearch drops targets outside it, and up-key moves with no target
 * inside it are consumed and reported to the listener as onItemDown with FOCUS_UP, as is the back
 * key.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalveno.qdguanghan.page.CategoryPage;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * PagesContainer which contains all the pages to display
 * 将所有的页面添加到 ViewPager 中
 *
 */
public class PagesContainer extends ViewPager {
    /**
     * Position to page; PageAdapter uses size() as its count, so keys should run from 0 without
     * gaps.
     */
    private Map<Integer, CategoryPage> pages;
    private LimitedShoppingLabelsView.PageEventListener eventListener;

    public PagesContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        pages = new HashMap<>();
        init();
    }

    private void init() {
        setFocusable(false);
        setFocusableInTouchMode(false);
        setAdapter(new PageAdapter());
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (eventListener != null) {
                    // Reports the selected page with -1 as its second value.
                    eventListener.onItemSelected(position, -1);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 0 is the idle scroll state, so data loads once the swipe has settled.
                if (state == 0) {
                    int currentItem = getCurrentItem();
                    showPage(currentItem);
                }
            }
        });
    }

    public void notifyPagesChanged() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * The page must already be registered, because loadData is called on the map entry directly.
     */
    private void showPage(int position) {
        pages.get(position).loadData();
    }

    public CategoryPage getCurrentChild() {
        return getPage(this.getCurrentItem());
    }

    public CategoryPage getPage(int position) {
        if (position >= 0 && position < pages.size()) {
            return pages.get(position);
        }
        return null;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // A result outside this pager is returned as null, so default focus search cannot leave
        // the pager.
        View result = super.focusSearch(focused, direction);

        if (result == null) return null;
        if (!isDescendantOf(result, this)) return null;
        return result;
    }

    public void addPage(int position, CategoryPage page) {
        pages.put(position, page);
    }

    /**
     * True when view is imView itself or any ancestor of it; the walk stops at the first parent
     * that is not a ViewGroup.
     */
    public boolean isDescendantOf(View view, View imView) {
        if (view == imView) {
            return true;
        } else {
            ViewParent parent = view.getParent();
            return (parent instanceof ViewGroup) && isDescendantOf((View) parent, imView);
        }
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        boolean handled = false;

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN: {
                switch (event.getKeyCode()) {
                    // Back on key-down is always consumed, even with no listener set.
                    case KeyEvent.KEYCODE_BACK:
                        if (eventListener != null) {
                            eventListener.onItemDown(getCurrentItem(), View.FOCUS_UP);
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // If handleUpKey returns false, the event falls through to ViewPager's own
                        // handling, which moves focus.
                        handled = handleUpKey();
                        break;
                }
            }
        }
        if (!handled) {
            handled = super.executeKeyEvent(event);
        }

        return handled;
    }

    private boolean handleUpKey() {
        // Reduces the focused view to null when it is the pager itself or not reached by walking
        // up to this pager, so FocusFinder then searches from the pager edge.
        View fromView = findFocus();
        if (fromView == this) {
            fromView = null;
        } else if (fromView != null) {
            ViewParent parent = fromView.getParent();
            while (true) {
                if (!(parent instanceof ViewGroup)) {
                    fromView = null;
                    break;
                } else if (parent == this) {
                    break;
                } else {
                    parent = parent.getParent();
                }
            }
        }

        boolean handled;
        FocusFinder finder=FocusFinder.getInstance();
        View toView = finder.findNextFocus(this, fromView, View.FOCUS_UP);
        // A target inside the pager leaves the move to ViewPager; otherwise the key is consumed
        // and the listener told.
        if (toView != null && isChildOfPager(toView)) {
            handled = false;
        } else { // 向上移动焦点时为空或超出 PageContainer 的边界
            handled = true;
            if (eventListener != null) {
                eventListener.onItemDown(getCurrentItem(), View.FOCUS_UP);
            }
        }

        return handled;
    }

    /**
     * Strict descendant test: it starts at the parent, so the pager itself returns false.
     */
    private boolean isChildOfPager(View view) {
        ViewParent parent;
        for (parent = view.getParent(); parent instanceof ViewGroup; parent = parent.getParent()) {
            if (parent == this) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
        // Loads the page's data at once, without waiting for the scroll to settle.
        showPage(item);
    }

    public void setOnEventListener(LimitedShoppingLabelsView.PageEventListener listener) {
        eventListener = listener;
    }

    // PagerAdapter for page container
    private class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The cast requires each CategoryPage to be a View; the same object is returned as the
            // page key, which isViewFromObject compares by identity.
            View child = (View) pages.get(position);
            container.addView(child);
            return child;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) pages.get(position));
        }
    }

}
