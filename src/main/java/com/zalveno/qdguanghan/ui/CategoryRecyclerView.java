/*
 * A D-pad driven grid of content items, five per row, with a focus highlight drawn over the
 * selected child. The inner FocusKeyHandler consumes key events, moves mCurrentPosition or sets
 * mTargetPosition, selects a child and starts a smooth scroll. The public scroll callbacks track
 * that scroll, then commit the target, trigger next-page loading and run deferred refreshes.
 * ShoppingAdapter reads items live from a ContentSource and appends a footer once every item of
 * the total count is loaded. mLock guards mScrolling, mRefresh and mAnimating, which updateItems
 * and the key and scroll paths share.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalveno.bylapps.R;

import app.core.data.net.api.model.content.ContentItem;
import sdk.common.net.protocol.api.model.CategoryModel.ContentProvider;
import app.api.request.ContentSource;
import app.config.AppConfig;
import app.dialog.BaseFocusHandler;
import app.dialog.ChildSelectListener;
import app.dialog.FocusMovingListener;

import java.util.List;

public class CategoryRecyclerView extends RecyclerView implements View.OnClickListener {
    /**
     * Shared by every instance; filled from dimension resources by the first constructed view,
     * while itemHeight is still 0.
     */
    public static int itemHeight;
    public static int itemSpacing;
    public static int itemWidth;
    private EdgeListener mEdgeListener;
    private FocusKeyHandler mKeyHandler;
    private ItemClickListener mOnItemClickListener;
    /**
     * checkPageLoad calls this without a null check, so it must be set before onScrollStop runs.
     */
    private PageProcessListener mPageProcess;
    /**
     * Set when updateItems arrives during a scroll; refreshPages then reruns updateItems instead
     * of refreshing children.
     */
    private boolean mRefresh;
    /**
     * Last focus rect drawn away from the vertical center; used to restore mLocationRect when it
     * is empty.
     */
    private Rect mPendingLocationRect = new Rect();
    /**
     * Rect of the most recently selected view, whose centerX drawFocus compares against the drawn
     * rect.
     */
    private Rect mTargetLocationRect = new Rect();
    /**
     * Rect the highlight is pinned to while the grid scrolls; an empty rect means no pinning.
     */
    private Rect mLocationRect = new Rect();
    private Object mLock = new Object();
    private boolean mScrolling;
    /**
     * Sum of all scroll distances reported since focus was last lost.
     */
    private int mScrollRecordY;
    /**
     * Remaining distance of the current centering scroll, set by computeCenterOffset and reduced
     * by each onScrollDistance.
     */
    private int mEachTimeScrollDistance;
    /**
     * Key-down events since the last key-up; 1 means a single press, and higher values mean a
     * held, repeating key.
     */
    private int mKeyPressCount;
    /**
     * Integer.MAX_VALUE means no vertical move is pending.
     */
    private int mTargetPosition;
    private int mCurrentPosition;
    private int mItemCount;
    private int mTargetRow;
    private int mRowCount;
    private boolean mIsToSelectTopItem;
    private boolean mTouchScrolling;
    private boolean mFocused;
    private boolean mAnimating;
    /**
     * Centering geometry, computed once on the first computeCenterOffset call.
     */
    private int mCenterY;
    private int mCenterDy;
    private int mScrollTopLimit;
    private int mScrollBottomLimit;
    private int mRowHeight;
    private int mTotalHeight;
    /**
     * Keeps the toast to one showing per view instance.
     */
    private boolean mTipsShow;

    public CategoryRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mState();
    }

    /**
     * Loads the shared dimensions once, then resets per-view state.
     */
    private void mState() {
        if (0 == itemHeight) {
            itemWidth = getResources().getDimensionPixelSize(R.dimen.d_315dp);
            itemHeight = getResources().getDimensionPixelSize(R.dimen.d_230dp);
            itemSpacing = getResources().getDimensionPixelSize(R.dimen.d_5dp);
        }

        mItemCount = 0;
        mCurrentPosition = 0;
        mKeyPressCount = 0;
        mScrolling = false;
        mRefresh = false;
        mTargetPosition = Integer.MAX_VALUE;
        mKeyHandler = new FocusKeyHandler(this);
        // Needed so getChildDrawingOrder, delegated to the handler, is consulted.
        setChildrenDrawingOrderEnabled(true);
        // Registered through super because the overridden setOnClickListener drops listeners;
        // clicks reach onClick, which resolves the selected child.
        super.setOnClickListener(this);
    }

    /**
     * Sends a rect whose left is 1 in the first column and whose right is 1 in the fifth; clear
     * sends all zeros. Example: position 9 gives column 4, so right is 1.
     */
    private void notifyEdge(boolean clear) {
        if (null != mEdgeListener) {
            Rect rect = new Rect();
            if (false == clear) {
                int column = mCurrentPosition % 5;
                rect.left = (0 == column) ? 1 : 0;
                rect.right = (4 == column) ? 1 : 0;
            }
            log("r clear: " + clear + "  rect:" + rect);
            mEdgeListener.onEdge(rect);
        }
    }

    /**
     * Asks for the next page when more exist and the current row is within two rows of the last.
     * Example: 23 items give 5 rows; position 12 is row 3, and 5 - 3 = 2 loads.
     */
    private void checkPageLoad() {
        if (mPageProcess.hasMore()) {
            log("u  mOnPageProcess.onNeed() ");
            final int row = rowOfPosition(mCurrentPosition);
            if ((mRowCount - row) <= 2) {
                log("u  mOnPageProcess.onNext() ");
                mPageProcess.loadNext();
            }
        }
    }

    // Rows are 1-based, five items per row
    private int rowOfPosition(int position) {
        // Example: positions 0 to 4 give row 1 and position 5 gives row 2; position -1 also gives
        // row 1, since integer division truncates toward zero.
        return position / 5 + 1;
    }

    static void log(String s) {
        System.out.println("zzzzzzzzz " + s);
    }

    /**
     * Subtracted from adapter positions to turn them into child indices for getChildAt.
     */
    private int getFirstVisiblePosition() {
        return getChildViewHolder(getChildAt(0)).getLayoutPosition();
    }

    /**
     * Applies a deferred data update if one is waiting; otherwise binds info on visible children,
     * and after 200 ms updates edge flags, loads their images and resumes the Glide requests
     * paused by vertical keys. Any exception from Glide is ignored.
     */
    private void refreshPages() {
        if (mRefresh) {
            updateItems();
        } else {
            setChildrenAnimating(true);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyEdge(false);
                    setChildrenAnimating(false);
                    try {
                        Glide.with(getContext()).resumeRequests();
                    } catch (Exception e) {
                    }
                }
            }, 200);
        }
    }

    /**
     * Uses the pending target, or the current position when none is pending. It selects that child
     * only if it is laid out and not already selected, and returns null when it is not laid out.
     */
    private View selectTargetView() {
        final int firstVisibleIndex = getFirstVisiblePosition();
        final int targetPosition = (Integer.MAX_VALUE == mTargetPosition) ? mCurrentPosition : mTargetPosition;
        final View needSelectView = getChildAt(targetPosition - firstVisibleIndex);
        log("k setSelectScrollingChildren needSelectView:" + needSelectView);

        if (null != needSelectView && false == needSelectView.equals(getSelectView())) {
            log("k setSelectScrollingChildren setSelectView:  OK ");
            setSelectView(needSelectView);
        }
        return needSelectView;
    }

    /**
     * Acts only on children overlapping the view vertically (crossing the top, fully inside, or
     * crossing the bottom): entering binds info and leaving loads images.
     */
    private void setChildrenAnimating(boolean entering) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (null != child) {
                final int top = child.getTop();
                final int bottom = child.getBottom();
                int h = getHeight();
                if ((top < 0 && bottom > 0)
                        || (top >= 0 && bottom < h)
                        || (top < h && bottom > h)) {
                    if (child instanceof FlashSaleBindable) {
                        FlashSaleBindable viewTrackable = (FlashSaleBindable) child;
                        if (entering) {
                            viewTrackable.bindInfo();
                        } else {
                            viewTrackable.loadImage();
                        }
                    }
                }
            }
        }
    }

    /**
     * The distance is ignored; only a single press animates (300 ms), and held keys scroll with 0
     * duration.
     */
    public int getScrollDuration(int distance) {
        return ((mKeyPressCount == 1) ? 300 : 0);
    }

    /**
     * Runs only once the row height is known. Example: mCenterDy 422, 5 rows, row height 235 give
     * a bottom limit of 422 - 705 - 50 = -333.
     */
    private void updateScrollLimits() {
        if (mRowHeight > 0) {
            mScrollBottomLimit = mCenterDy - (mRowCount - 2) * mRowHeight - 50;
            mTotalHeight = mRowCount * mRowHeight + getPaddingBottom();
        }
    }

    // Distance that brings the child to the vertical center of the parent
    public int computeCenterOffset(int childTop, int childBottom, int parentTop, int parentBottom) {
        // The first call caches the geometry from this child. Example: a parent spanning 0 to 1080
        // and a child spanning 100 to 335 (height 235) give centeredTop 422, mCenterY 539 and
        // mScrollTopLimit 372; the returned dy is 322.
        if (mCenterDy <= 0) {
            final int childHeight = childBottom - childTop;
            final int centeredTop = (parentBottom - parentTop - childHeight) / 2;
            mCenterDy = centeredTop;
            mCenterY = childHeight / 2 + centeredTop;
            mScrollTopLimit = centeredTop - childTop + 50;
            mRowHeight = childHeight;

            updateScrollLimits();
        }
        final int dy = mCenterDy - childTop;
        mEachTimeScrollDistance = Math.abs(dy);
        log("k getCenterDy () " + dy + " " + mEachTimeScrollDistance);
        return dy;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the highlight sits on top of them.
        super.dispatchDraw(canvas);
        mKeyHandler.drawFocus(canvas);
    }

    /**
     * Empty hook; updateItems and onFocusChanged call it with the current selection, or with null.
     */
    public void onSelectedChanged(View selectedView) {
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int index) {
        return mKeyHandler.getChildDrawingOrder(childCount, index);
    }

    /**
     * Excludes the footer.
     */
    public int getItemCount() {
        return getShoppingAdapter().getRealCount();
    }

    public View getSelectView() {
        return mKeyHandler.getSelectedView();
    }

    public int getSelectedViewIndex() {
        return mKeyHandler.getSelectedViewIndex();
    }

    public ShoppingAdapter getShoppingAdapter() {
        return (ShoppingAdapter) super.getAdapter();
    }

    /**
     * Does nothing when the real count is unchanged, and defers itself while scrolling. mAnimating
     * is raised during the insert when the current position is on the last row, so DPAD_DOWN is
     * swallowed until it is cleared.
     */
    public void updateItems() {
        if (getShoppingAdapter().getRealCount() == mItemCount) {
            return;
        }

        boolean animFirst = false;

        synchronized (mLock) {
            if (mScrolling) {
                mRefresh = true;
                return;
            }

            mRefresh = false;

            animFirst = (0 == mItemCount);
            if (mItemCount > 0) {
                if (rowOfPosition(mCurrentPosition) == mRowCount) {
                    mAnimating = true;
                }
            }
            final int oldCount = mItemCount;
            mItemCount = getShoppingAdapter().getRealCount();
            // Example: 23 items give rowOfPosition(22) = 5.
            mRowCount = rowOfPosition(mItemCount - 1);

            updateScrollLimits();
            // The first fill refreshes the whole adapter. Later fills pass the old count and the
            // number of items added, with the footer that the last page brings.
            if (0 == oldCount) {
                getAdapter().notifyDataSetChanged();
            } else {
                getAdapter().notifyItemRangeInserted(oldCount, getAdapter().getItemCount() - oldCount);
            }
            mAnimating = false;
        }
        final boolean show_first = animFirst;
        // After 300 ms, the first fill selects index 0 if the view has focus; every update then
        // notifies the selection and refreshes pages.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (show_first && isFocused()) {
                    mCurrentPosition = 0;
                    setSelectedViewIndex(0);

                    resetFocus();
                }
                onSelectedChanged(getSelectView());
                refreshPages();
            }
        }, 300);
    }

    public void resetFocus() {
        mKeyHandler.resetFocus();
    }

    public void onScrollStart() {
        synchronized (mLock) {
            log("s scrollStart()");
            mScrolling = true;
        }
    }

    /**
     * Commits a pending target as the current position and clears the sentinel, so the current
     * position changes only when a vertical scroll ends.
     */
    public void onScrollStop() {
        synchronized (mLock) {
            log("s scrollStop()");
            if (Integer.MAX_VALUE != mTargetPosition) {
                mCurrentPosition = mTargetPosition;
            }
            mTargetPosition = Integer.MAX_VALUE;
        }

        checkPageLoad();
    }

    /**
     * Once the condition holds, a held key reselects the target as it is laid out. The scroll
     * counts as finished when the running total is 0, the centering distance is used up, or the
     * bottom (total height minus view height) is reached.
     */
    public void onScrollDistance(int distanceY) {
        log("s scrollVerticallyBy: " + distanceY + " mEachTimeScrollDistance:" + mEachTimeScrollDistance);
        mScrollRecordY += distanceY;
        mEachTimeScrollDistance -= Math.abs(distanceY);

        if ((mTargetRow - 1) * mRowHeight - getHeight() < -mScrollRecordY) {
            if (mIsToSelectTopItem) {
                selectTargetView();
            }
            log("s scrollVerticallyBy: " + distanceY + " mEachTimeScrollDistance:" + mEachTimeScrollDistance + " cy:" + mLocationRect.centerY());
            if (0 == mScrollRecordY || 0 == mEachTimeScrollDistance || (mTotalHeight - getHeight() == -mScrollRecordY)) {
                log("s s select top :" + getSelectView().getTop() + "  mScrollRecordY:" + mScrollRecordY);
                synchronized (mLock) {
                    // Cleared before the delayed refresh so a deferred updateItems can proceed.
                    mScrolling = false;
                }

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshPages();
                    }
                }, 50);
            }
        }
    }


    public void setExcludePadding(boolean excludePadding) {
        mKeyHandler.setExcludePadding(excludePadding);
    }

    public void setFocusHighlightDrawable(int drawableId) {
        mKeyHandler.setFocusHighlightDrawable(drawableId);
    }

    public void setFocusMovingDuration(long duration) {
        mKeyHandler.setFocusMovingDuration(duration);
    }

    public void setFocusOffset(float dx, float dy) {
        mKeyHandler.setFocusScale(dx, dy);
    }

    public void setFocusShadowDrawable(int shadowId) {
        mKeyHandler.setFocusShadowDrawable(shadowId);
    }

    public void setKeepFocus(boolean keepFocus) {
        mKeyHandler.setKeepFocus(keepFocus);
    }

    /**
     * Does nothing without a listener or a selected child; otherwise passes the child, its adapter
     * position and the item at that position.
     */
    @Override
    public void onClick(View v) {
        if (null == mOnItemClickListener) {
            return;
        }
        final View focusedChild = mKeyHandler.getSelectedView();
        if (null != focusedChild) {
            final ShoppingAdapter adapter = (ShoppingAdapter) getAdapter();
            final int index = getChildAdapterPosition(focusedChild);
            ContentItem content = adapter.getItems().get(index);
            mOnItemClickListener.onItemClick(focusedChild, index, content);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (0 == mItemCount) {
            return;
        }
        mKeyHandler.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            onSelectedChanged(getSelectView());
            refreshPages();
        } else {
            mKeyPressCount = 0;
            mScrollRecordY = 0;
            mLocationRect.setEmpty();
            mTargetLocationRect.setEmpty();
            mCurrentPosition = 0;
            scrollToPosition(mCurrentPosition);
            setSelectView(null);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSelectedChanged(null);
                    refreshPages();
                }
            }, 300);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the handler leaves unconsumed fall through to the RecyclerView.
        if (mKeyHandler.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mKeyHandler.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Final and empty, so callers cannot replace the view's own click handling; use
     * setOnItemClickListener instead.
     */
    @Override
    public final void setOnClickListener(View.OnClickListener l) {
        // Do Nothing
    }

    public void setOnEdgeListener(EdgeListener l) {
        mEdgeListener = l;
    }

    public void setOnItemClickListener(ItemClickListener l) {
        mOnItemClickListener = l;
    }

    public void setOnMovingFocusListener(FocusMovingListener l) {
        mKeyHandler.setOnMovingFocusListener(l);
    }

    public void setOnChildViewSelectedListener(ChildSelectListener l) {
        mKeyHandler.setOnChildViewSelectedListener(l);
    }

    public void setOnPageProcess(PageProcessListener onPageProcess) {
        this.mPageProcess = onPageProcess;
    }

    public void setSelectView(View view) {
        mKeyHandler.setSelectView(view);
    }

    public void setSelectedViewIndex(int index) {
        mKeyHandler.setSelectedViewIndex(index);
    }

    /**
     * Only state 1 enables the prompt that setSelectView applies to FlashSaleItemView2 children.
     */
    public void setState(int state) {
        mFocused = (1 == state);
    }

    public static interface PageProcessListener {
        boolean hasMore();

        void loadNext();
    }

    public static interface ItemClickListener {
        void onItemClick(View view, int position, ContentItem content);
    }

    public static interface EdgeListener {
        void onEdge(Rect rect);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Every call reads the source's current result list, so counts follow the loaded data with no
     * local copy. The footer occupies position realCount when hasFooter is true.
     */
    public static class ShoppingAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private Context context;
        private ContentProvider provider;
        private ContentSource source;

        public ShoppingAdapter(Context context, ContentProvider provider) {
            this.provider = provider;
            this.context = context;
            // Obtained once, from the provider and the AppConfig singleton.
            this.source = provider.getContentSource(context, AppConfig.getInstance());
        }

        private List<ContentItem> getItems() {
            return source.getResult().getItems();
        }

        @Override
        public int getItemViewType(int position) {
            if (hasFooter()) {
                if (position == getRealCount()) {
                    return 1;
                }
            }
            return 0;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (1 == viewType) {
                final BottomBarView bar = new BottomBarView(context, true);
                view = bar.getLayoutView();
            } else {
                view = new FlashSaleItemView(context);
            }
            final ItemViewHolder viewHolder = new ItemViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onViewRecycled(ItemViewHolder holder) {
            View itemView = holder.itemView;
            if (itemView instanceof FlashSaleBindable) {
                ((FlashSaleBindable) itemView).clear();
            }
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // The footer has nothing to bind.
            int viewType = getItemViewType(position);
            if (0 == viewType) {
                final ContentItem contentItem = getItems().get(position);
                FlashSaleItemView itemView = (FlashSaleItemView) holder.itemView;
                itemView.setContent(contentItem);
            }
        }

        public int getRealCount() {
            return getItems().size();
        }

        @Override
        public int getItemCount() {
            final int realCount = getRealCount();
            return (hasFooter() ? (realCount + 1) : realCount);
        }

        /**
         * True only when a total is known and all of it is loaded. Example: total 23 and 23 items
         * give a footer, so getItemCount returns 24.
         */
        public boolean hasFooter() {
            final int total = getTotalCount();
            final int size = getItems().size();
            return (total > 0 && total == size);
        }

        public int getTotalCount() {
            return source.getTotalCount();
        }

        public boolean hasMoreItems() {
            return (getTotalCount() > getRealCount());
        }
    }

    /**
     * An inner class, so it reads and writes the view's position and scroll fields directly.
     */
    class FocusKeyHandler extends BaseFocusHandler {
        /**
         * False when the last vertical target was not yet laid out; a single press's key-up then
         * selects it.
         */
        private boolean hasTargetChild = true;

        public FocusKeyHandler(ViewGroup hostView) {
            super(hostView);
        }

        @Override
        public boolean onKeyDown(int keyCodeCurrent, KeyEvent event) {
            if (getChildCount() == 0) {
                return super.onKeyDown(keyCodeCurrent, event);
            }

            if (0 == mItemCount) {
                return super.onKeyDown(keyCodeCurrent, event);
            }

            synchronized (mLock) {
                // Swallows DOWN while updateItems inserts at the last row.
                if (mAnimating && KeyEvent.KEYCODE_DPAD_DOWN == keyCodeCurrent) {
                    return true;
                }
            }

            switch (keyCodeCurrent) {
                case KeyEvent.KEYCODE_BACK: {
                    // False leaves BACK unconsumed, so it reaches the RecyclerView.
                    return false;
                }
            }

            switch (keyCodeCurrent) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    mTouchScrolling = true;
                    // Image loads are paused during vertical movement and resumed in refreshPages.
                    Glide.with(getContext()).pauseRequests();
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    break;
                }
                default:
                    return super.onKeyDown(keyCodeCurrent, event);
            }

            ++mKeyPressCount;
            // A single press scrolls with animation; from the second repeat on, onScrollDistance
            // may select targets mid-scroll.
            if (1 == mKeyPressCount) {
                mIsToSelectTopItem = false;
            } else if (2 == mKeyPressCount) {
                mIsToSelectTopItem = true;
            }

            final int lastIndex = mItemCount - 1;
            final LayoutManager layoutManager = getLayoutManager();
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            final int spanCount = gridLayoutManager.getSpanCount();
            int focusedIndex = mCurrentPosition;

            switch (keyCodeCurrent) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    final int firstIndex = getFirstVisiblePosition();
                    final int visibleIndex = focusedIndex - firstIndex;
                    if (-1 == firstIndex || visibleIndex < 0 || visibleIndex >= getChildCount()) {

                        return true;
                    }
                    // Column is 1 for the first column and 0 for the last. Example: spanCount 5,
                    // span size 1 and first visible 0 give focused 4 → 5 % 5 = 0 (right edge) and
                    // focused 5 → 1 (left edge).
                    final int spanIndex = gridLayoutManager.getSpanSizeLookup().getSpanSize(firstIndex);
                    final int column = (visibleIndex + spanIndex) % spanCount;
                    final int selectIndex;
                    if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCodeCurrent) {
                        // At an edge, a single press returns false with cleared edge flags so the
                        // event moves on; held keys are consumed and stop there.
                        if (0 == column || focusedIndex == lastIndex) {
                            final boolean clear = (1 == mKeyPressCount);
                            notifyEdge(clear);
                            return (1 == mKeyPressCount ? false : true);
                        } else {
                            ++mCurrentPosition;
                            selectIndex = visibleIndex + 1;
                        }
                    } else {
                        if (1 == column || 0 == visibleIndex) {
                            notifyEdge(1 == mKeyPressCount);
                            return (1 == mKeyPressCount ? false : true);
                        } else {
                            --mCurrentPosition;
                            selectIndex = visibleIndex - 1;
                        }
                    }

                    notifyEdge(false);
                    mTargetRow = rowOfPosition(mCurrentPosition);

                    // The first and last rows don't pin the highlight.
                    if (mCurrentPosition < 5 || mTargetRow == mRowCount) {
                        mLocationRect.setEmpty();
                    }
                    // Horizontal moves change the selection among laid-out children without
                    // scrolling.
                    setSelectedViewIndex(selectIndex);
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_UP: {
                    // In the top row a single press passes on; held keys are consumed.
                    if (mCurrentPosition < 5) {
                        return (1 == mKeyPressCount ? false : true);
                    } else {
                        int targetRow = rowOfPosition(mCurrentPosition);

                        if (targetRow == mRowCount || mLocationRect.isEmpty()) {
                            mLocationRect.set(mPendingLocationRect);
                        }

                        // mCurrentPosition itself changes only when onScrollStop commits the
                        // target.
                        mTargetPosition = mCurrentPosition - spanCount;
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    final int targetPosition = mCurrentPosition + spanCount;

                    if (mCurrentPosition < 5) {
                        mLocationRect.setEmpty();
                    } else {
                        if (mLocationRect.isEmpty()) {
                            mLocationRect.set(mPendingLocationRect);
                        }
                    }

                    // Example: 23 items (last index 22) at position 19, on row 4: 24 exceeds 22
                    // and row 4 is not the last, so the target becomes 22. On the last row the key
                    // is consumed with no move.
                    if (targetPosition > lastIndex) {
                        int row = rowOfPosition(mCurrentPosition);
                        if (row == mRowCount) {
                            return true;
                        }
                        mTargetPosition = lastIndex;
                    } else {
                        mTargetPosition = targetPosition;
                    }
                    break;
                }
                default:
                    break;
            }

            hasTargetChild = false;
            // The target may not be laid out yet; hasTargetChild stays false so key-up or
            // onScrollDistance selects it later.
            final View targetChild = getChildAt(mTargetPosition - getFirstVisiblePosition());
            if (null != targetChild) {
                hasTargetChild = true;
                setSelectView(targetChild);
            } else {
                log("k zzzzzzz : targetIndex   count :" + getChildCount() + " mTargetPosition:" + mTargetPosition + " mCurrentPosition:" + mCurrentPosition);
            }

            mTargetRow = rowOfPosition(mTargetPosition);
            smoothScrollToPosition(mTargetPosition);

            log("k mTargetRow :" + mTargetRow + " mTargetPosition:" + mTargetPosition + " mCurrentPosition:" + mCurrentPosition);

            // The prompt shows at most once per view instance, when the target row is beyond row 3
            // and equals the row of the last item of the total count.
            if (mTipsShow == false
                    && 3 < mTargetRow
                    && mTargetRow == rowOfPosition(getShoppingAdapter().getTotalCount() - 1)) {
                mTipsShow = true;
                Toast.makeText(getContext(), "长按遥控器上键3S，可到页面顶端", Toast.LENGTH_LONG).show();
            }

            return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            // Selects a single press's target that was not laid out at key-down, then resets the
            // press count.
            if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode || KeyEvent.KEYCODE_DPAD_UP == keyCode) {
                if (1 == mKeyPressCount && false == hasTargetChild) {
                    selectTargetView();
                }
            }
            mTouchScrolling = false;
            mKeyPressCount = 0;
            return super.onKeyUp(keyCode, event);
        }

        @Override
        public void setSelectView(View selectedView) {
            if (null != selectedView) {
                if (selectedView.equals(CategoryRecyclerView.this.getSelectView())) {
                    return;
                }

                if (selectedView instanceof FlashSaleItemView2) {
                    ((FlashSaleItemView2) selectedView).setPromptEnabled(mFocused);
                }

                super.getViewRect(getTargetView(selectedView), mTargetLocationRect);
                log("s s mTargetLocationRect x:" + mTargetLocationRect.centerX() + " y:" + mTargetLocationRect.centerY());
            }
            log("k setSelectedView : " + selectedView);
            super.setSelectView(selectedView);
        }

        @Override
        protected void drawFocus(Canvas canvas, Rect rect, Drawable drawable) {
            super.drawFocus(canvas, rect, drawable);
            log("s to1 drawFocus() ot x:" + rect.centerX() + " y:" + rect.centerY() + " mCenterY:" + mCenterY);
            // A rect at the vertical center whose column matches the target becomes the pinned
            // rect; any other rect is kept as pending.
            Rect dst = ((mCenterY == rect.centerY()) && (mTargetLocationRect.centerX() == rect.centerX())) ? mLocationRect : mPendingLocationRect;
            dst.set(rect);
        }

        @Override
        protected void getViewRect(View focusedChild, Rect rect) {
            super.getViewRect(focusedChild, rect);
            if (mLocationRect.isEmpty()) {
                log("k getViewRect() " + mLocationRect.isEmpty());
                return;
            }

            if (isViewVisible(focusedChild)) {
                if (mScrollRecordY <= mScrollTopLimit && mScrollRecordY >= mScrollBottomLimit) {
                    if (!rect.equals(mLocationRect) && rect.centerY() == mLocationRect.centerY()) {
                        mLocationRect.set(rect);
                        log("k to1 getViewRect() ot x:" + mLocationRect.centerX() + " y:" + mLocationRect.centerY());
                    } else if (mLocationRect.centerY() != mCenterY) {

                        // Example: center 539, pinned 700 and child 650 give cur 111 and pre 161,
                        // so the pinned rect moves up by 50 to 650.
                        int cur = Math.abs(mCenterY - rect.centerY());
                        int pre = Math.abs(mCenterY - mLocationRect.centerY());
                        if (cur <= pre) {
                            final int d = (mCenterY > mLocationRect.centerY()) ? 1 : -1;
                            mLocationRect.offset(0, (pre - cur) * d);
                        }

                        rect.set(mLocationRect);
                        log("k to2 getViewRect() ot x:" + rect.centerX() + " y:" + rect.centerY());
                    } else {
                        rect.set(mLocationRect);
                        log("k to3 getViewRect() ot x:" + rect.centerX() + " y:" + rect.centerY());
                    }
                } else {
                    log("k to4 getViewRect() ot x:" + rect.centerX() + " y:" + rect.centerY());
                    mLocationRect.setEmpty();
                }
                log("k to5 getViewRect() ot x:" + rect.centerX() + " y:" + rect.centerY());
            } else {
                rect.set(mLocationRect);
                log("k to6 getViewRect() ot x:" + rect.centerX() + " y:" + rect.centerY());
            }

        }
    }
}
