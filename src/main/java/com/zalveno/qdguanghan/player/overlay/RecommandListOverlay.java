/*
 * Shows a horizontally scrolling row of related items at the bottom of the play mask. onPrepared2
 * rebuilds the row from the current item's siblings through PageFactory, setRecommandList can
 * replace it with a given ContentItem list, and onReady empties it. It pops up by itself once per
 * prepared item when the remaining seekable span drops below 10000, and each show focuses the
 * entry whose name matches the current item. Focus changes scroll the row, and keys restart or
 * cancel the mask's hide timer.
 */
package com.zalveno.qdguanghan.player.overlay;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.zalveno.qdguanghan.page.item.PageFactory;
import com.zalveno.tvui.widget.FocusLinearLayout;
import com.zalveno.tvui.widget.mask.MaskAnimDirection;

import app.dialog.ChildSelectListener;
import app.player.PlayItem;
import app.player.PlayMaskChild;
import com.zalveno.qdguanghan.player.content.MenuContent;
import app.core.data.net.api.model.content.ContentItem;

import java.util.List;

/**
 * 推荐列表展示界面
 * 
 *
 */
public class RecommandListOverlay extends PlayMaskChild implements ChildSelectListener
{
    private FocusLinearLayout recommandListLayout;
    private HorizontalScrollView scrollView;
    /**
     * Limits the near-end pop-up to once per prepared item; onPrepared2 clears it.
     */
    private boolean autoShown = false;

    public RecommandListOverlay(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        
        LayoutInflater.from(context).inflate(com.zalveno.bylapps.R.layout.layout_recommand_list, this);

        recommandListLayout =  (FocusLinearLayout)findViewById(com.zalveno.bylapps.R.id.recommand_list);
        recommandListLayout.setOnChildViewSelectedListener(this);
        recommandListLayout.setFocusHighlightDrawable(com.zalveno.bylapps.R.drawable.newui_fucus_highlight);
        recommandListLayout.setFocusScale(1.05f, 1.05f);
        recommandListLayout.setFocusMovingDuration(100);
        
        scrollView = (HorizontalScrollView)this.findViewById(com.zalveno.bylapps.R.id.scroll_view);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        // The scroll view hands focus to its children first and never takes it itself, so remote
        // keys land on the list items.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        scrollView.setFocusable(false);
        scrollView.setFocusableInTouchMode(false);
    }

    /**
     * 添加相关内容列表
     */
    private void populateList() {        
        // Siblings that are null, hold non-ContentItem data or yield no view are skipped. Each
        // click handler keeps the child's position among the added children, so siblings A (no
        // data), B and C give B index 0 and C index 1.
        if (getPlayController() == null) return;
        PlayItem parentItem = getPlayController().getCurrentItem();
        if (parentItem == null) return;
        // The row is cleared only after both checks pass, so a missing controller or item keeps
        // the old row.
        recommandListLayout.removeAllViews();

        List<PlayItem> siblings = parentItem.getSiblings();
        for (int i = 0; siblings != null && i < siblings.size(); ++i) {
            final PlayItem item = siblings.get(i);
            if (item == null) continue;
            Object data = item.getData();
            if (data == null || !(data instanceof ContentItem)) continue;
            final ContentItem contentItem = (ContentItem) data;

            View child = PageFactory.getInstance().createPage(contentItem, getContext()).getView(1, null);
            if (child == null) continue;

            final int index = recommandListLayout.getChildCount();
            // The tag is the sibling PlayItem, which focusCurrentItem compares by name.
            child.setTag(item);
            // Only MenuContent parents get click handling. Other children can take focus but do
            // nothing when clicked.
            if (parentItem instanceof MenuContent) {
                child.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        PlayItem parent = getPlayController().getCurrentItem();
                        if (parent != null) {
                            // The click uses the current item at click time, which may differ from
                            // the item the row was built from, and calls isItemAt(index) before
                            // load(parent, false).
                            parent.isItemAt(index);
                            getPlayController().load(parent, false);
                        }
                    }
                });
            }
            recommandListLayout.addView(child);
        }

    }
    
    @Override
    public void onPrepared2(MediaPlayer mp) {
        super.onPrepared2(mp);
        // The row is rebuilt first, then the near-end pop-up is armed again.
        populateList();
        autoShown = false;
    }
    
    @Override
    public void hide() {
    }

    @Override
    public void onSeekRange(int curPosition, int seekable, int bufferingPosition) {
        super.onSeekRange(curPosition, seekable, bufferingPosition);
        // With seekable 600000, a tick at 590001 shows the row (9999 left), while a tick at 590000
        // does not (10000 left). Zero readings of either value are ignored.
        if (!autoShown 
                && curPosition > 0 
                && seekable > 0 
                && seekable - curPosition < 10000) {
            autoShown = true;
            getPlayMask().showChild(getId());
            scheduleHide();
        }
    }
    
    @Override
    public boolean onMenuKey(KeyEvent event) {
        if (KeyEvent.KEYCODE_DPAD_DOWN == event.getKeyCode()) {
            scheduleHide();
            return true;
        }
        return false;
    }

    @Override
    public void show2(){
        focusCurrentItem();
    }

    /**
     * 切换焦点推荐内容
     */
    @Override
    public void onChildViewSelected(View parent, boolean selected) {
        // The selected child is also passed to its own listener if it implements
        // ChildSelectListener, so items can react to focus themselves.
        if (parent instanceof ChildSelectListener) {
            ChildSelectListener listener = (ChildSelectListener)parent;
            listener.onChildViewSelected(parent, selected);
        }
        // With width 1000 and scrollX 0, a child spanning 950–1200 leaves -200 on the right, so
        // the row scrolls to 950-100=850. With scrollX 850, a child spanning 700–950 is 150 px
        // past the left edge, so the row scrolls to 950+100-1000=50.
        if (selected) {
            final int OFFSET = 100;
            boolean moveLeft;
            boolean moveRight;
            int left = parent.getLeft();
            int right = parent.getRight();
            int width = scrollView.getWidth();
            int scrollX = scrollView.getScrollX();
            
            moveLeft = (left - scrollX) < OFFSET;
            moveRight = (width - (right - scrollX)) < OFFSET;
            if (moveLeft) {
                scrollView.smoothScrollTo(parent.getRight() + OFFSET - width, 0);
            } else if (moveRight) {
                scrollView.smoothScrollTo(parent.getLeft() - OFFSET, 0);
            }
        }
    }

    @Override
    public boolean isControllerShowing() {
        // Reports visible controls only when the row has entries.
        return recommandListLayout != null && recommandListLayout.getChildCount() > 0;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Runs on key release before normal dispatch. Left, right and down restart the hide timer,
        // and center hides the row; super.dispatchKeyEvent still delivers the event after that.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    scheduleHide();
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    cancelHideTimer();
                    getPlayMask().hideChild(getId());
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public MaskAnimDirection getMaskAnimDirection() {
        return MaskAnimDirection.UP;
    }

    @Override
    public int getMaskGravity() {
        return Gravity.BOTTOM;
    }
    
    @Override
    public void onReady() {
        super.onReady();
        // A new load starts with an empty row, so isControllerShowing stays false until
        // onPrepared2 or setRecommandList fills it.
        recommandListLayout.removeAllViews();
    }

    /**
     * 设置相关内容列表
     * 
     * @param list 内容列表
     */
    public void setRecommandList(List<ContentItem> list) {
        // Unlike populateList, every child gets a click handler whatever the current item's type,
        // and the tag is the ContentItem instead of a sibling PlayItem.
        recommandListLayout.removeAllViews();
        for (final ContentItem item : list) {
            View child = PageFactory.getInstance().createPage(item, getContext()).getView(1, null);
            if (child == null) continue;
            final int index = recommandListLayout.getChildCount();
            child.setTag(item);
            child.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    PlayItem parent = getPlayController().getCurrentItem();
                    if (parent != null) {
                        parent.isItemAt(index);
                        getPlayController().load(parent, false);
                    }
                }
            });
            recommandListLayout.addView(child);
        }
    }
    
    /**
     * 切换焦点至当前播放节目
     */
    public void focusCurrentItem() {
        // Selects the first child whose tagged PlayItem has the current item's name, ignoring
        // case. With no name or no match it selects the first child, and with no children it does
        // nothing. getPlayController() is used without a null check, so a controller must be set
        // before show2.
        PlayItem item = getPlayController().getCurrentItem();
        String name;
        if (item != null
                && !TextUtils.isEmpty(name = (item.getName()))) {
            Object obj;
            for (int i = 0; i < recommandListLayout.getChildCount(); i++) {
                View child = recommandListLayout.getChildAt(i);
                if (null != (obj = child.getTag()) && obj instanceof PlayItem) {
                    PlayItem sibling = (PlayItem) obj;
                    if (name.equalsIgnoreCase(sibling.getName())) {
                        recommandListLayout.setSelectedViewIndex(i);
                        recommandListLayout.refreshFocus();
                        return;
                    }
                }
            }
        }
        if (recommandListLayout.getChildCount() > 0) {
            recommandListLayout.setSelectedViewIndex(0);
            recommandListLayout.refreshFocus();
        }
    }

    @Override
    public boolean onInteractionKey(KeyEvent event) {
        // Every key restarts the hide timer. DPAD_UP is not listed, so it falls to default and is
        // reported unhandled.
        scheduleHide();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                break;
            case KeyEvent.KEYCODE_BACK:
                cancelHideTimer();
                getPlayMask().hideChild(getId());
                break;
            default:
                return false;
        }
        return true;
    }
}
