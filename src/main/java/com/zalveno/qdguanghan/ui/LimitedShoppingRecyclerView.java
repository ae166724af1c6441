/*
 * A D-pad driven grid list in which the inner FocusHandler turns key presses into a selected
 * position, scrolls the target row toward the vertical center and draws a moving focus frame over
 * the children. ItemAdapter reads its items from a ContentProvider on every call and builds a wide
 * view for position 0 and a standard view for every other position. Vertical keys set
 * targetPosition, and the public scroll hooks (computeCenterDy, beginScroll, scrollByOffset,
 * endScroll) track the move and commit it to currentPosition. endScroll may then ask PageProcess
 * for the next page. Data changes go through notifyDataChangedSafely, which is deferred under a
 * shared lock while a scroll runs and replayed by refreshItems. Image requests are paused on
 * vertical keys and resumed once the delayed refresh runs.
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.data.net.api.model.content.ContentItem;
import sdk.common.net.protocol.api.model.CategoryModel.ContentProvider;
import app.dialog.BaseFocusHandler;
import app.dialog.ChildSelectListener;
import app.dialog.FocusMovingListener;
import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.item.PageFactory;

import java.util.List;

public class LimitedShoppingRecyclerView extends RecyclerView implements View.OnClickListener {
    /**
     * Counts key-down events since the last key-up, so 1 means a fresh press and higher values
     * mean auto-repeat from a held key; onKeyUp and focus loss reset it.
     */
    private int keyPressCount;
    private FocusHandler focusHandler;
    private OnItemClickListener itemClickListener;
    private PageProcess pageProcess;

    private int itemCount;
    /**
     * Adapter position of the selected item; left and right moves change it at once, vertical
     * moves only when endScroll commits targetPosition.
     */
    private int currentPosition;
    /**
     * Adapter position a vertical move is heading to, or Integer.MAX_VALUE when no move is
     * pending.
     */
    private int targetPosition;
    private int rowCount;
    /**
     * Row of the move target in rowOf numbering; scrollByOffset uses it to decide when the target
     * row has been reached.
     */
    private int targetRow;

    /**
     * With scrollLowerBound, the range of scrollOffset inside which getViewRect keeps the focus
     * frame pinned to selectedRect.
     */
    private int scrollUpperBound;//scroll limit
    private int scrollLowerBound;
    /**
     * Top a child needs in order to be vertically centered, with centerLine as that child's center
     * y; both are fixed by the first computeCenterDy call.
     */
    private int centerOffset;
    private int centerLine;
    private int contentHeight;
    /**
     * Running sum of every dy given to scrollByOffset, cleared on focus loss.
     */
    private int scrollOffset;
    private boolean verticalKeyPressed;
    private boolean stateActive;
    /**
     * Off on the first press and on for repeats, so a held key selects the target inside
     * scrollByOffset as soon as it is laid out.
     */
    private boolean selectOnScroll;
    /**
     * Pixels still to scroll before the target is centered, set by computeCenterDy and counted
     * down by scrollByOffset.
     */
    private int distanceToCenter;
    /**
     * selectedRect remembers the frame once it has settled on the center line, sourceRect holds
     * the selected view's rect, and candidateRect the last frame drawn anywhere else; drawFocus
     * decides which of the two a frame goes into.
     */
    private Rect selectedRect = new Rect();
    private Rect sourceRect = new Rect();
    private Rect candidateRect = new Rect();

    /**
     * Set when a data change arrives mid-scroll; refreshItems then reruns notifyDataChangedSafely
     * instead of rebinding.
     */
    private boolean pendingRefresh;
    private boolean keyDownBlocked;
    /**
     * Guards isScrolling, pendingRefresh and keyDownBlocked across scroll hooks, data updates and
     * key handling.
     */
    private Object lock = new Object();
    private boolean isScrolling;

    /**
     * Static, so the dimension lookup in initialize runs for the first instance only and the
     * values are shared by all later ones.
     */
    public static int itemWidth;
    public static int itemHeight;
    public static int itemSpacing;
    /**
     * Height of one row, taken from the first child seen by computeCenterDy; while it is 0,
     * updateLayoutBounds changes nothing.
     */
    private int rowHeight;


    public LimitedShoppingRecyclerView(Context context,
                                       AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    // the first row holds four items (the first one is wide), later rows five
    private int rowOf(int index){
        // Indices 0 to 3 give row 1, 4 to 8 row 2 and 9 to 13 row 3; for example index 8 gives
        // 9/5+1 = 2 and index 9 gives 10/5+1 = 3.
        int temp = index+1;
        int res = temp/5+1;
        return res;
    }
    private void initialize() {
        if (itemHeight == 0) {
            itemWidth = getResources().getDimensionPixelSize(R.dimen.d_315dp);
            itemHeight = getResources().getDimensionPixelSize(R.dimen.d_230dp);
            itemSpacing = getResources().getDimensionPixelSize(R.dimen.d_5dp);

        }
        itemCount = 0;
        currentPosition = 0;
        keyPressCount = 0;
        isScrolling = false;
        pendingRefresh = false;
        // Integer.MAX_VALUE is the no-pending-move marker tested by findTargetView and endScroll.
        targetPosition = Integer.MAX_VALUE;
        focusHandler = new FocusHandler(this);
        // Required for getChildDrawingOrder, which FocusHandler answers, to take effect.
        setChildrenDrawingOrderEnabled(true);
        // Registered through super because this class's own setOnClickListener discards its
        // argument; every click lands in onClick.
        super.setOnClickListener(this);
    }

    /**
     * Loads the next page when PageProcess reports more is needed and the selected row is at most
     * two rows above the last. For example, row 4 of 6 gives 6 - 4 = 2 and loads. This relies on
     * setOnPageProcess having been called before the first endScroll.
     */
    private void loadMoreIfNeeded() {
        if (pageProcess.isNeeded()) {
            log("u  mOnPageProcess.onNeed() ");
            if (rowCount - rowOf(currentPosition) <= 2) {
                log("u  mOnPageProcess.onNext() ");
                pageProcess.loadNext();
            }
        }
    }

    static void log(String p) {
        System.out.println("zzzzzzzzz " + p);
    }

    /**
     * Replays a data change held back during a scroll when one is pending. Otherwise it binds the
     * on-screen children at once and, 200 ms later, loads their images and resumes the image
     * requests paused by vertical keys.
     */
    private void refreshItems() {
        if (pendingRefresh) {
            notifyDataChangedSafely();
        } else {
            updateVisibleChildren(true);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateVisibleChildren(false);
                    com.bumptech.glide.Glide.with(getContext()).resumeRequests();
                }
            }, 200L);
        }
    }

    private int getFirstVisiblePosition() {
        // Needs at least one attached child.
        int firstIndex = getChildViewHolder(getChildAt(0)).getLayoutPosition();
        return firstIndex;
    }

    /**
     * Maps the pending target, or the current position when none is pending, to a child index by
     * subtracting the first visible position. For example, target 12 with first visible 9 gives
     * child 3. That child is selected if it exists and differs from the current selection; null
     * means the target is not laid out yet.
     */
    private View findTargetView() {
        int firstIndex = getFirstVisiblePosition();
        int targetIndex = (Integer.MAX_VALUE != targetPosition ? targetPosition : currentPosition) - firstIndex;
        View v = getChildAt(targetIndex);
        log("k setSelectScrollingChildren needSelectView:" + v);

        if (null != v && !v.equals(getSelectView())) {
            log("k setSelectScrollingChildren setSelectView:  OK ");
            setSelectView(v);
        }
        return v;
    }

    /**
     * The true pass is the cheap bind run at once; the false pass loads images after the delay.
     */
    private void updateVisibleChildren(boolean scrolling) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (null == child) {
                continue;
            }
            int t = child.getTop();
            int b = child.getBottom();
            int h = getHeight();
            // Counts children crossing the top edge, lying inside, or crossing the bottom
            // edge.
            boolean partiallyVisible =
                    (t < 0 && b > 0) || (t >= 0 && b < h) || (t < h && b > h);
            if (partiallyVisible && child instanceof FlashSaleBindable) {
                FlashSaleBindable view = (FlashSaleBindable) child;
                if (scrolling) {
                    view.bindInfo();
                } else {
                    view.loadImage();
                }
            }
        }
    }

    /**
     * Derives the lowest allowed scrollOffset and the total content height from rowCount. For
     * example, centerOffset 245, rowHeight 230 and 5 rows give a lower bound of 245 - 3*230 - 50 =
     * -495 and a content height of 1150 plus bottom padding.
     */
    private void updateLayoutBounds() {
        if (rowHeight > 0) {
            scrollLowerBound = centerOffset - (rowCount - 2) * rowHeight - 50;
            contentHeight = rowCount * rowHeight + getPaddingBottom();
        }
    }

    /**
     * Only the first press of a key animates, over 300 ms; auto-repeated presses jump.
     */
    public int getAnimationDuration(int dy) {
        return (keyPressCount == 1 ? 300 : 0);
    }

    /**
     * Caches layout geometry from child edges t, b and container edges top, bottom whenever
     * centerOffset is not yet positive. For example, a child from 100 to 330 in a 0 to 720
     * container gives rowHeight 230, centerOffset (720 - 230) / 2 = 245, centerLine 360 and
     * scrollUpperBound 245 - 100 + 50 = 195. Each call returns centerOffset - t, the shift that
     * centers the child (145 here), and keeps its absolute value for scrollByOffset.
     */
    public int computeCenterDy(int t, int b, int top, int bottom) {
        if (0 >= centerOffset) {
            int h = b - t;
            centerOffset = (bottom - top - h) / 2;
            centerLine = centerOffset + h / 2;
            scrollUpperBound = centerOffset - t + 50;
            rowHeight = h;
            updateLayoutBounds();
        }
        int scrollDy = centerOffset - t;
        distanceToCenter = Math.abs(scrollDy);
        log("s getCenterDy () " + scrollDy + " " + distanceToCenter);
        return scrollDy;
    }

    /**
     * Masks every child whose top differs from the given view's, so only the selected row stays
     * clear, while null masks every row. Each child must be a FlashSaleItemView2 for the cast to
     * work.
     */
    public void updateChildSelection(View view) {
        int topToBe = (null != view ? view.getTop() : Integer.MAX_VALUE);
        int count = getChildCount();
        for (int index = 0; index < count; index++) {
            FlashSaleItemView2 itemView = (FlashSaleItemView2) getChildAt(index);
            itemView.setMaskVisible(topToBe != itemView.getTop());
        }
    }

    public void notifyDataChangedSafely() {
        // An unchanged adapter count makes repeated calls after one load do nothing.
        if (getAdapter().getItemCount() == itemCount) {
            return;
        }
        final boolean shouldResetSelection;
        synchronized (lock) {
            // During a scroll the change is only marked pending, and refreshItems replays it once
            // the scroll has stopped.
            if (isScrolling) {
                pendingRefresh = true;
                return;
            }
            pendingRefresh = false;
            // With the selection on the last row of a non-empty list, DPAD_DOWN is swallowed while
            // rowCount and the bounds change.
            if (0 < itemCount && rowOf(currentPosition) == rowCount) {
                keyDownBlocked = true;
            }
            // Shadows the field to keep the old count, so a first load (old count 0) takes the
            // full-change path and later loads pass the old count and the number added.
            int itemCount = this.itemCount;
            this.itemCount = getAdapter().getItemCount();
            // For example, 14 items give rowOf(13) = 3 rows.
            rowCount = rowOf(this.itemCount - 1);
            updateLayoutBounds();
            if (0 == itemCount) {
                getAdapter().notifyDataSetChanged();
            } else {
                // A later page is announced as an insertion at the old end; going from 14 to 24
                // items inserts 10 at position 14.
                getAdapter().notifyItemRangeInserted(itemCount, this.itemCount - itemCount);
            }
            keyDownBlocked = false;
            shouldResetSelection = (0 == itemCount);
        }

        // After the adapter has laid out, a first load resets the selection to index 0 if the list
        // is focused, then updates masks and bindings.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shouldResetSelection && isFocused()) {
                    currentPosition = 0;
                    setSelectedViewIndex(0);
                    clearSelection();
                }
                updateChildSelection(getSelectView());
                refreshItems();
            }
        }, 300L);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        focusHandler.drawFocus(canvas);
    }

    public void clearSelection() {
        focusHandler.resetFocus();
    }

    /**
     * Makes notifyDataChangedSafely defer until scrollByOffset clears the flag.
     */
    public void beginScroll() {
        synchronized (lock) {
            log("s scrollStart()");
            isScrolling = true;
        }
    }

    @Override
    protected int getChildDrawingOrder(final int childCount, final int i) {
        return focusHandler.getChildDrawingOrder(childCount, i);
    }

    public int getItemCount() {
        return itemCount;
    }

    public View getSelectView() {
        return focusHandler.getSelectedView();
    }

    public int getSelectedViewIndex() {
        return focusHandler.getSelectedViewIndex();
    }

    /**
     * Commits a pending vertical move and clears the marker, then checks paging from the new row.
     */
    public void endScroll() {
        synchronized (lock) {
            log("s scrollStop()");
            if (Integer.MAX_VALUE != targetPosition) {
                currentPosition = targetPosition;
            }
            targetPosition = Integer.MAX_VALUE;
        }
        loadMoreIfNeeded();
    }

    /**
     * Adds dy to scrollOffset and counts down distanceToCenter. Once -scrollOffset passes
     * (targetRow - 1) * rowHeight - getHeight() (for row 4, 3*230 - 720 = -30), the target row
     * counts as reached and held keys select the target here. The scroll counts as finished when
     * the offset is back to 0, the centering distance is used up exactly, or the content bottom
     * meets the view bottom.
     */
    public void scrollByOffset(int dy) {
        scrollOffset += dy;
        distanceToCenter -= Math.abs(dy);
        if ((targetRow - 1) * rowHeight - getHeight() < -scrollOffset) {
            if (selectOnScroll) findTargetView();
            if (0 == scrollOffset
                    || 0 == distanceToCenter
                    || contentHeight - getHeight() == -scrollOffset) {
                log("s scrollVerticallyBy: " + dy);
                synchronized (lock) {
                    // Clearing the flag lets deferred data changes run; the refresh 50 ms later
                    // binds the visible items or replays a pending change.
                    isScrolling = false;
                }
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshItems();
                    }
                }, 50L);
            }
        }
    }

    public void moveFocus(float startX, float startY) {
        this.focusHandler.setFocusScale(startX, startY);
    }

    @Override
    public void onClick(View v) {
        if (null == itemClickListener) {
            return;
        }
        View selectView = focusHandler.getSelectedView();
        if (null != selectView) {
            final int index = getChildAdapterPosition(selectView);
            ContentItem data = ((ItemAdapter) getAdapter()).getItems().get(index);
            itemClickListener.onItemClick(selectView, index, data);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // With no items, focus handling is left to RecyclerView.
        if (0 == itemCount) {
            return;
        }
        focusHandler.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            updateChildSelection(getSelectView());
            refreshItems();
        } else {
            // On focus loss every scroll and selection state returns to the top of the list, and
            // every row is masked 300 ms later.
            keyPressCount = 0;
            scrollOffset = 0;
            selectedRect.setEmpty();
            sourceRect.setEmpty();
            currentPosition = 0;
            scrollToPosition(0);
            setSelectView(null);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateChildSelection(null);
                    refreshItems();
                }
            }, 300L);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // FocusHandler sees keys first; only keys it leaves unconsumed reach RecyclerView.
        if (focusHandler.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (focusHandler.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void setExcludePadding(boolean excludePadding) {
        focusHandler.setExcludePadding(excludePadding);
    }

    public void setFocusHighlightDrawable(int resId) {
        focusHandler.setFocusHighlightDrawable(resId);
    }

    public void setFocusMovingDuration(long durationMillis) {
        focusHandler.setFocusMovingDuration(durationMillis);
    }

    public void setFocusShadowDrawable(int resId) {
        focusHandler.setFocusShadowDrawable(resId);
    }

    public void setKeepFocus(boolean keepFocus) {
        focusHandler.setKeepFocus(keepFocus);
    }

    public void setOnChildViewSelectedListener(ChildSelectListener listener) {
        focusHandler.setOnChildViewSelectedListener(listener);
    }

    /**
     * Final and empty: listeners passed in are dropped, and callers receive clicks only through
     * setOnItemClickListener.
     */
    @Override
    public final void setOnClickListener(View.OnClickListener listener) {
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnMovingFocusListener(FocusMovingListener l) {
        focusHandler.setOnMovingFocusListener(l);
    }

    public void setOnPageProcess(PageProcess process) {
        pageProcess = process;
    }

    public void setSelectView(View selectView) {
        focusHandler.setSelectView(selectView);
    }

    public void setSelectedViewIndex(int index) {
        focusHandler.setSelectedViewIndex(index);
    }

    /**
     * Only state 1 turns on the prompt for items selected after this call.
     */
    public void setState(int state) {
        stateActive = (1 == state);
    }

    @Override
    public void offsetChildrenVertical(int dy) {
        super.offsetChildrenVertical(dy);
        log("offsetChildrenVertical : " + dy);
    }

    /**
     * Adds the grid's key rules, frame memory and selection hooks on top of BaseFocusHandler.
     */
    class FocusHandler extends BaseFocusHandler {
        /**
         * False from a vertical press whose target child was not laid out until that child is
         * selected; onKeyUp uses it after a single press.
         */
        private boolean targetFound = true;

        public FocusHandler(ViewGroup container) {
            super(container);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (0 == getChildCount() || 0 == itemCount) {
                return super.onKeyDown(keyCode, event);
            }
            synchronized (lock) {
                // Checked under the lock because notifyDataChangedSafely sets this flag while
                // changing rowCount.
                if (keyDownBlocked && KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
                    return true;
                }
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Left unconsumed so back handling goes on outside the list.
                    return false;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Image requests stay paused until refreshItems resumes them; vertical keys
                    // then fall through into the shared counting below.
                    verticalKeyPressed = true;
                    com.bumptech.glide.Glide.with(getContext()).pauseRequests();
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    ++keyPressCount;
                    // A fresh press leaves selectOnScroll off; the first repeat turns it on so the
                    // target is selected while scrolling.
                    if (1 == keyPressCount) {
                        selectOnScroll = false;
                    } else if (2 == keyPressCount) {
                        selectOnScroll = true;
                    }
                    int lastIndex = itemCount - 1;
                    GridLayoutManager lm = (GridLayoutManager) getLayoutManager();
                    int spanCount = lm.getSpanCount();
                    int targetIndex;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            // In the first row (indices 0 to 3) a fresh press is left unconsumed
                            // so focus can leave the list, while a repeat is consumed so a held
                            // key stops at the edge.
                            if (currentPosition < 4) {
                                if (keyPressCount == 1) {
                                    return false;
                                } else {
                                    return true;
                                }
                            }
                            // Pins the last drawn frame as the fixed focus position when leaving
                            // the last row or when none is remembered.
                            if (rowOf(currentPosition) == rowCount || selectedRect.isEmpty()) {
                                selectedRect.set(candidateRect);
                            }
                            // One row up is one span count back; with 5 spans, index 9 goes to 4,
                            // and index 4, the first item of the second row, goes to the wide item
                            // 0.
                            targetIndex = currentPosition - spanCount;
                            if (currentPosition == 4) {
                                targetIndex = 0;
                            }
                            targetPosition = targetIndex;
                            break;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            // One row down is one span count ahead, minus one from the 2-span item
                            // because the first row holds one item fewer. With 5 spans, index 0
                            // goes to 4 and index 1 goes to 6.
                            targetIndex = currentPosition + spanCount;
                            if (2 == lm.getSpanSizeLookup().getSpanSize(currentPosition)) {
                                --targetIndex;
                            }
                            // From the first row no frame is remembered, so the frame follows the
                            // item; lower rows pin the last drawn frame.
                            if (currentPosition < 4) {
                                selectedRect.setEmpty();
                            } else if (selectedRect.isEmpty()) {
                                selectedRect.set(candidateRect);
                            }
                            // On the last row the key is consumed and the selection stays;
                            // otherwise a short final row clamps the move. For example, 12 items,
                            // index 8 and 5 spans give 13, which is clamped to 11.
                            if (targetIndex > lastIndex) {
                                if (rowOf(currentPosition) == rowCount) {
                                    return true;
                                }
                                targetIndex = lastIndex;
                            }
                            targetPosition = targetIndex;
                            break;

                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            final int firstPosition = getFirstVisiblePosition();
                            int selectedIndex = currentPosition - firstPosition;
                            // The key is consumed without moving when the selected item is not
                            // among the attached children.
                            if (-1 == firstPosition || 0 > selectedIndex || selectedIndex >= getChildCount()) {
                                return true;
                            }
                            // Offsetting by the first visible item's span size makes column 0 the
                            // rightmost and column 1 the leftmost when that item starts a row.
                            // With 5 spans and item 0 first, item 3 gives 2 + 3 = 5, column 0, and
                            // item 4 gives 6, column 1.
                            int childPosition = lm.getSpanSizeLookup().getSpanSize(firstPosition) + selectedIndex;
                            final int columnIndex = childPosition % spanCount;
                            if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
                                // At the right edge or the last item a fresh press is left
                                // unconsumed and a repeat is consumed.
                                if (columnIndex == 0 || currentPosition == lastIndex) {
                                    if (keyPressCount == 1) {
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }
                                ++currentPosition;
                                selectedIndex++;
                            } else if (columnIndex == 1 || selectedIndex == 0) {
                                if (keyPressCount == 1) {
                                    return false;
                                } else {
                                    return true;
                                }
                            } else {
                                --currentPosition;
                                selectedIndex--;
                            }
                            targetRow = rowOf(currentPosition);
                            // Horizontal moves in the first or last row drop the remembered frame
                            // so it follows the item.
                            if (currentPosition < 4 || targetRow == rowCount) {
                                selectedRect.setEmpty();
                            }
                            // Horizontal moves select by child index and never scroll.
                            setSelectedViewIndex(selectedIndex);
                            return true;
                        default:
                            break;
                    }
                    // Selects the target at once if it is laid out; otherwise onKeyUp or
                    // scrollByOffset selects it when it appears.
                    targetFound = false;
                    final int firstIndex = getFirstVisiblePosition();
                    View v = getChildAt(targetPosition - firstIndex);
                    if (null != v) {
                        targetFound = true;
                        setSelectView(v);
                    } else {
                        log("k zzzzzzz : targetIndex " + "  count :" + getChildCount() + " mTargetPosition:" + targetPosition + " mCurrentPosition:" + currentPosition);
                    }
                    targetRow = rowOf(targetPosition);
                    smoothScrollToPosition(targetPosition);
                    log("k mTargetRow :" + targetRow + " mTargetPosition:" + targetPosition + " mCurrentPosition:" + currentPosition);
                    return true;
                default:
                    break;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            // A single vertical press whose target was off screen is settled here, since
            // scrollByOffset only selects on repeats.
            if ((KeyEvent.KEYCODE_DPAD_DOWN == keyCode || KeyEvent.KEYCODE_DPAD_UP == keyCode)
                    && 1 == keyPressCount && !targetFound) {
                findTargetView();
            }
            verticalKeyPressed = false;
            keyPressCount = 0;
            return super.onKeyUp(keyCode, event);
        }

        @Override
        public void setSelectView(View v) {
            // Reselecting the current view does nothing. A new view gets the prompt state and has
            // its rect stored in sourceRect, which drawFocus compares against each frame.
            if (null != v) {
                if (v.equals(getSelectView())) {
                    return;
                }
                if (v instanceof FlashSaleItemView2) {
                    ((FlashSaleItemView2) v).setPromptEnabled(stateActive);
                }
                super.getViewRect(getTargetView(v), sourceRect);
            }
            log("k setSelectedView : " + v);
            super.setSelectView(v);
        }

        @Override
        protected void drawFocus(Canvas canvas, final Rect frame, Drawable shadow) {
            super.drawFocus(canvas, frame, shadow);
            // A frame centered on centerLine and in the selected view's column is remembered as
            // selectedRect; any other frame becomes candidateRect, the latest moving frame.
            Rect rect = (centerLine == frame.centerY()
                    && sourceRect.centerX() == frame.centerX()) ?
                    selectedRect : candidateRect;
            rect.set(frame);
        }

        @Override
        protected void getViewRect(final View v, Rect frame) {
            // Without a remembered frame the base rect is used as is. While scrollOffset stays
            // within both bounds, a frame in the same row at another x replaces the memory, and a
            // frame nearer centerLine pulls the memory toward the line. Outside the bounds the
            // memory is dropped, and views the base reports as not visible get the remembered
            // frame.
            super.getViewRect(v, frame);
            if (selectedRect.isEmpty()) {
                log("k getViewRect() " + selectedRect.isEmpty());
                return;
            }
            if (isViewVisible(v)) {
                if (scrollOffset <= scrollUpperBound && scrollOffset >= scrollLowerBound) {
                    if (!frame.equals(selectedRect) && frame.centerY() == selectedRect.centerY()) {
                        selectedRect.set(frame);
                    } else {
                        if (selectedRect.centerY() != centerLine) {
                            // For example, centerLine 360, remembered center 500 and frame center
                            // 420 give distances 60 and 140, so the memory moves up 80 to center
                            // 420.
                            int distance = Math.abs(centerLine - frame.centerY());
                            int prevDistance = Math.abs(centerLine - selectedRect.centerY());
                            if (distance <= prevDistance) {
                                distance = prevDistance - distance;
                                // prevDistance is reused as the direction sign.
                                prevDistance = centerLine > selectedRect.centerY() ? 1 : -1;
                                // move the remembered frame towards the center line
                                selectedRect.offset(0, prevDistance * distance);
                            }
                        }
                        frame.set(selectedRect);
                    }
                } else {
                    selectedRect.setEmpty();
                }
                log("k getViewRect() to " + frame);
            } else {
                frame.set(selectedRect);
                log("k getViewRect() ot " + frame);
            }
        }
    }

    /**
     * Receives the selected view, its adapter position and its item on a click.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, ContentItem model);
    }

    /**
     * Paging hook for endScroll: loadNext runs only when isNeeded is true and the selection is
     * near the last row.
     */
    public interface PageProcess {

        boolean isNeeded();

        void loadNext();
    }

    public static class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        /**
         * Position bound in the selected state; -1 matches no item.
         */
        private int selectedPosition = -1;
        private View selectedView;
        private Context context;
        private ContentProvider dataSource;

        public ItemAdapter(Context context, ContentProvider dataSource) {
            this.context = context;
            this.dataSource = dataSource;
        }

        private List<ContentItem> getItems() {
            // Reads the list from the ContentProvider on every call, so counts and bindings follow
            // whatever it holds at that moment.
            return dataSource.getContentSource(null, null).getResult().getItems();
        }

        @Override
        public int getItemCount() {
            return getItems().size();
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 gets view type 1, which onCreateViewHolder turns into the wide item.
            if (position == 0) {
                return 1;
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder viewHolder, int position) {
            ContentItem data = getItems().get(position);
            // The page built for the item fills the recycled view in place.
            PageFactory.getInstance().createPage(data, context).getView(-1, viewHolder.itemView);
            viewHolder.itemView.setSelected(position == selectedPosition);
            // Keeps the last bound selected view; binding other positions leaves it unchanged.
            selectedView = position == selectedPosition ? viewHolder.itemView : selectedView;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (1 == viewType) {
                view = new FlashSaleWideItemView(context);
            } else {
                view = new FlashSaleItemView2(context);
            }
            return new ItemViewHolder(view);
        }

        @Override
        public void onViewRecycled(ItemViewHolder holder) {
            View itemView = holder.itemView;
            // Recycled views release their content through clear before reuse.
            if (itemView instanceof FlashSaleBindable) {
                ((FlashSaleBindable) itemView).clear();
            }
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View v) {
            super(v);
        }
    }
}
