/*
 * A menu overlay for the player with three stacked rows (quality, display ratio, favorite), each a
 * MenuSection of focusable text items, anchored left and animated with direction RIGHT. initViews
 * creates the rows once. onMenuKey rebuilds them from the play controller's current item each time
 * it accepts a key, so the choices and the highlighted item match what is playing at that moment.
 * Clicks call into the play controller. Choosing a quality reloads the current item at
 * currentVideoIndex, which onSeekRange sets and onLoadingChanged resets to -1. Key handling
 * re-arms the inherited hide timer, and back or confirm closes the menu through the play mask.
 */
package com.zalveno.qdguanghan.player.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.FocusLinearLayout;
import com.zalveno.tvui.widget.mask.MaskAnimDirection;

import app.config.SettingsStore;
import app.data.RecordListener;
import app.player.PlayItem;
import app.player.PlayMaskChild;

import java.util.List;

public class PlayerMenuView extends PlayMaskChild {

    /**
     * Created in initViews; the quality items pass the chosen entry's index to it through
     * setTagRate.
     */
    private SettingsStore statsReporter = null;
    private LinearLayout menuList;

    private MenuSection ratioMenu;
    private MenuSection qualityMenu;
    private MenuSection favoriteMenu;
    /**
     * Passed to setCurrentIndex when a quality is picked. It is -1 until onSeekRange supplies
     * minIndex, and goes back to -1 on every loading change.
     */
    private int currentVideoIndex = -1;

    public PlayerMenuView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        // Fills the parent frame so the inflated menu layout can position itself inside the whole
        // player area.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LayoutInflater.from(context).inflate(R.layout.layout_vst_menu, this);

        statsReporter = new SettingsStore(context);
        menuList = (LinearLayout) findViewById(R.id.menu_list);

        // The order of addView sets the on-screen order: quality first, then ratio, then favorite.
        // The builders' null checks let them run here even if no play controller is available yet.
        MenuSection secQuality = new MenuSection(getContext());
        buildQualityMenu(secQuality);
        qualityMenu = secQuality;
        menuList.addView(secQuality);

        MenuSection secRatio = new MenuSection(getContext());
        buildRatioMenu(secRatio);
        ratioMenu = secRatio;
        menuList.addView(secRatio);

        MenuSection secFavorite = new MenuSection(getContext());
        buildFavoriteMenu(secFavorite);
        favoriteMenu = secFavorite;
        menuList.addView(secFavorite);
    }

    /**
     * Only gates DPAD_UP in onMenuKey; the menu key opens the menu regardless.
     */
    private boolean upKeyEnabled = true;

    public void setEnableUpKey(boolean enable) {
        upKeyEnabled = enable;
    }

    /**
     * 构建收藏相关View
     */
    public MenuSection buildFavoriteMenu(MenuSection menuSection) {
        // Clearing first lets onMenuKey rebuild the same section on every open without items
        // piling up.
        menuSection.clearItems();
        menuSection.setTitle("内容收藏");
        // Item 0 calls onStart on the current item and item 1 calls onStop, but only when that
        // item is a RecordListener; any other item type ignores the click.
        menuSection.addItem("未收藏", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayItem playItem = getPlayController().getCurrentItem();
                if (playItem instanceof RecordListener) {
                    ((RecordListener) playItem).onStart();
                    Toast.makeText(getContext(), "收藏已取消", Toast.LENGTH_SHORT).show();
                }

            }
        });

        menuSection.addItem("已收藏", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayItem playItem = getPlayController().getCurrentItem();
                if (playItem instanceof RecordListener) {
                    ((RecordListener) playItem).onStop();
                    Toast.makeText(getContext(), "收藏已添加", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The highlight follows isActive: true selects index 1, false selects index 0. With no
        // controller, no current item or a non-RecordListener item, no index is set.
        if (getPlayController() != null) {
            PlayItem currentPlayable = getPlayController().getCurrentItem();
            if (currentPlayable != null) {
                if (currentPlayable instanceof RecordListener) {
                    boolean start = ((RecordListener) currentPlayable).isActive();
                    menuSection.setSelectedMenuIndex(start ? 1 : 0);
                }
            }
        }
        return menuSection;
    }

    /**
     * 构建显示比例相关的View
     */
    public MenuSection buildRatioMenu(MenuSection menuSection) {
        // Each item's index equals the value it passes to setDisplayRatio (0, 1, 2). That lets
        // getDisplayRatio() be used directly as the selected index below, so keep this order in
        // step with those values.
        menuSection.clearItems();
        menuSection.setTitle("画面比例");
        menuSection.addItem("原始比例", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPlayController().setDisplayRatio(0);
            }
        });
        menuSection.addItem("4：3", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPlayController().setDisplayRatio(1);
            }
        });
        menuSection.addItem("16：9", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPlayController().setDisplayRatio(2);
            }
        });
        // An index outside 0–2 still reaches setSelectedMenuIndex, whose colour loop then matches
        // no item and leaves all of them white.
        if (getPlayController() != null) {
            int ratio = getPlayController().getDisplayRatio();
            menuSection.setSelectedMenuIndex(ratio);
        }
        return menuSection;
    }

    /**
     * 构建清晰度相关的View
     */
    public MenuSection buildQualityMenu(MenuSection menuSection) {
        menuSection.clearItems();
        menuSection.setTitle("视频质量");
        // Hidden until at least one entry is added, so a null or empty getItems() list keeps this
        // row out of the menu. Each open re-runs this and can show the row again.
        menuSection.setVisibility(GONE);
        if (getPlayController() != null) {
            PlayItem currentPlayable = getPlayController().getCurrentItem();
            if (currentPlayable != null) {
                final List<PlayItem.PlayItemInfo> plist = currentPlayable.getItems();
                // The null check sits in the loop condition, so a null list simply gives zero
                // iterations.
                for (int i = 0; plist != null && i < plist.size(); i++) {
                    final PlayItem.PlayItemInfo info = plist.get(i);
                    // info is final so each listener keeps its own entry. On click the listener
                    // reads the controller's current item again and calls contains(info). It then
                    // sets the item's index to currentVideoIndex, reloads with load(playable,
                    // true), closes this menu and records info.index.
                    menuSection.addItem(info.name, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getPlayController() != null) {
                                PlayItem playable = getPlayController().getCurrentItem();
                                playable.contains(info);
                                playable.setCurrentIndex(currentVideoIndex);
                                getPlayController().load(playable, true);
                                getPlayMask().hideChild(getId());
                                statsReporter.setTagRate(info.index);
                            }
                        }
                    });
                    // Matching uses the entry's index field, not its list position. For example,
                    // if getInfo().index is 5 and the entries have indexes 3, 5 and 8, position 1
                    // is selected.
                    if (currentPlayable.getInfo() != null && currentPlayable.getInfo().index ==
                            plist.get(i).index) {
                        menuSection.setSelectedMenuIndex(i);
                    }
                }
                if (plist != null && plist.size() > 0) {
                    menuSection.setVisibility(VISIBLE);
                }
            }
        }
        return menuSection;
    }

    @Override
    public void onSeekRange(int minIndex, int maxIndex, int duration) {
        super.onSeekRange(minIndex, maxIndex, duration);
        // Keeps the seek range's minimum index for the next quality switch.
        currentVideoIndex = minIndex;
    }

    @Override
    public boolean onMenuKey(KeyEvent keyEvent) {
        // && binds tighter than ||, so this reads (UP and upKeyEnabled) or MENU. Returning true
        // consumes the key.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && upKeyEnabled || KeyEvent.KEYCODE_MENU == keyEvent.getKeyCode()) {
            //在菜单显示之前，读取要显示的菜单数据
            buildRatioMenu(ratioMenu);
            buildQualityMenu(qualityMenu);
            buildFavoriteMenu(favoriteMenu);
            // Every key handled in this class re-arms the inherited hide timer; back and confirm
            // instead cancel it and hide directly.
            scheduleHide();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public MaskAnimDirection getMaskAnimDirection() {
        return MaskAnimDirection.RIGHT;
    }

    /**
     * 按键交互，降调遥控器方向键，焦距控制等
     */
    @Override
    public boolean onInteractionKey(KeyEvent keyEvent) {
        // Re-armed before the switch, so even keys that fall to default and return false keep the
        // menu up.
        scheduleHide();
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                return true;
            case KeyEvent.KEYCODE_BACK:
                cancelHideTimer();
                getPlayMask().hideChild(getId());
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onLoadingChanged(MediaPlayer mediaPlayer, boolean isLoading) {
        super.onLoadingChanged(mediaPlayer, isLoading);
        // Dropped on both start and end of loading, so a seek-range minimum from before a reload
        // is not reused.
        currentVideoIndex = -1;
    }

    @Override
    public void show2() {

    }

    @Override
    public boolean isControllerShowing() {
        // Returns true, unlike BannerView and StillImageView, which both return false.
        return true;
    }

    @Override
    public int getMaskGravity() {
        return Gravity.LEFT;
    }

    @Override
    public void hide() {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts only on key release, and every event still goes on to super so focus movement and
        // clicks work as usual. Confirm keys cancel the timer and ask the mask to hide this child
        // before the event reaches super.
        if(event.getAction() == KeyEvent.ACTION_UP){
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    scheduleHide();
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                    cancelHideTimer();
                    getPlayMask().hideChild(getId());
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void reset() {

    }


    /**
     * One horizontal row made of a title, an arrow and a FocusLinearLayout of text items. The
     * items stay invisible until the container gains focus, and the row darkens and shows its
     * arrow while focused.
     */
    public static class MenuSection extends LinearLayout {

        private TextView titleView;
        private FocusLinearLayout itemContainer;
        private ImageView arrowView;

        public MenuSection(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            // Fixed row height from d_120dp; the width fills the menu list.
            int height = context.getResources().getDimensionPixelSize(R.dimen.d_120dp);
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
            LayoutInflater.from(context).inflate(R.layout.layout_vst_menu_item, this);
            setOrientation(HORIZONTAL);
            titleView = (TextView) findViewById(R.id.title);
            arrowView = (ImageView) findViewById(R.id.arrow);
            itemContainer = (FocusLinearLayout) findViewById(R.id.menu_items);
            // Focus on the item container drives the whole row. Gaining focus shows the items,
            // sets a black background at alpha 200 and shows the arrow; losing focus makes the
            // background transparent and hides the arrow and items.
            itemContainer.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    setFocused(hasFocus);
                    setBackgroundColor(Color.argb(hasFocus ? 200 : 0, 0, 0, 0));
                    arrowView.setVisibility(hasFocus ? VISIBLE : INVISIBLE);
                }
            });
        }

        /**
         * Each item is a TextView d_150dp wide with a d_70dp left margin. It is added INVISIBLE,
         * so it appears only when setFocused(true) next runs.
         */
        public void addItem(String itemText, OnClickListener clickListener) {
            Resources resources = getContext().getResources();
            TextView itemView = new TextView(getContext());
            LayoutParams params = new LayoutParams(resources.getDimensionPixelSize(R.dimen.d_150dp), LayoutParams.MATCH_PARENT);
            params.setMargins(resources.getDimensionPixelSize(R.dimen.d_70dp), 0, 0, 0);
            itemView.setText(itemText);
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, resources.getInteger(R.integer.i_25));
            itemView.setTextColor(Color.WHITE);
            itemView.setFocusable(true);
            itemView.setGravity(Gravity.CENTER);
            int paddingValue = resources.getDimensionPixelSize(R.dimen.d_15dp);
            itemView.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
            itemView.setOnClickListener(clickListener);
            itemView.setVisibility(INVISIBLE);
            itemContainer.addView(itemView, params);
        }

        public void clearItems() {
            itemContainer.removeAllViews();
        }

        /**
         * refreshFocus runs only on gain, after the items are made visible, because invisible
         * views cannot take focus.
         */
        public void setFocused(boolean focused) {
            for (int i = 0; i < itemContainer.getChildCount(); i++) {
                itemContainer.getChildAt(i).setVisibility(focused ? VISIBLE : INVISIBLE);
            }
            if (focused) {
                itemContainer.refreshFocus();
            }
        }

        /**
         * Stores the index in the container and colours that item title_selected and the rest
         * white; an out-of-range index leaves every item white.
         */
        public void setSelectedMenuIndex(int item) {
            itemContainer.setSelectedViewIndex(item);
            for (int i = 0; i < itemContainer.getChildCount(); i++) {

                View view = itemContainer.getChildAt(i);
                if (view != null && view instanceof TextView) {
                    TextView itemView = (TextView) view;
                    itemView.setTextColor(i == item ? getResources().getColor(R.color.title_selected) : Color.WHITE);
                }
            }
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }
    }
}
