/*
 * Base tile for a launchable app described by a ResolveInfo, and home of the three tile views it
 * renders. getView creates or reuses a ColorItemView for type 0, or a TagItemView or
 * SelectItemView for type 1 depending on the AppConfig style. It then sizes the view, fills the
 * title and icon from getLabel and getIcon, and wires click to open and long press to the reorder
 * dialog. Subclasses without a ResolveInfo override getLabel, getIcon and open, which is why the
 * null branches here return null or false. A static counter shared by all instances cycles type-0
 * tiles through four background colours.
 */
package com.zalveno.qdguanghan.page.item;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;

import com.zalveno.appbase.app.AppManager;
import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.PageFactory;
import com.zalveno.qdguanghan.ui.AppReorderDialog;
import com.zalveno.utils.TongJi;

import app.config.AppConfig;
import app.data.RecordItem;
import app.data.RecordStore;
import app.dialog.ChildSelectListener;
import app.core.dialog.widget.PageTitles;
import net.wellenia.util.Logger;
import app.core.data.net.api.model.content.ContentItem;

public class ResolveInfoItem extends InstalledAppItem {
    /**
     * Null for the add, remove, reorder and all-apps tiles. open, getIcon and getLabel each check
     * it.
     */
    private ResolveInfo resolveInfo = null;

    /**
     * Shared across all instances and advanced on each type-0 getView, so a tile's colour depends
     * on how many bindings came before it, not on its position. For example, the sixth binding
     * sees colorIndex 5 and uses 5 % 4 = 1, which is the second pair.
     */
    private static int colorIndex = 0;
    /**
     * Paired by index with BG_COLORS. Each entry is the same RGB at alpha 128 for the unfocused
     * background, while BG_COLORS holds the opaque focused version.
     */
    private static int[] BG_COLORS_ALPHA = {
            Color.argb(128, 100, 30, 180),
            Color.argb(128,	0, 82, 175),
            Color.argb(128,0, 190, 140),
            Color.argb(128,5, 135, 145)};
    private static int[] BG_COLORS = {
            Color.argb(255, 100, 30, 180),
            Color.argb(255,	0, 82, 175),
            Color.argb(255,0, 190, 140),
            Color.argb(255,5, 135, 145)};

    public ResolveInfoItem(ResolveInfo resolveInfo, Context context) {
        super(null, context);
        this.resolveInfo = resolveInfo;
    }

    @Override
    public View getView(int type, View convertView) {
        PageTitles itemView = null;
        ViewGroup.LayoutParams lp = null;
        // A new view is built only when the list passes no recycled one. Type 0 is a square tile
        // and type 1 is a taller list cell.
        if (null == convertView) {
            if (0 == type) {
                itemView = new ColorItemView(context);
            } else if (1 == type) {
                if (AppConfig.getInstance().getStyle() == 2) {
                    itemView = new TagItemView(context);
                } else {
                    itemView = new SelectItemView(context);
                }
            }

            if (0 == type) {
                int width = context.getResources().getDimensionPixelSize(R.dimen.d_150dp);
                int height = width;
                lp = new ViewGroup.LayoutParams(width, height);
            } else if (1 == type) {
                // Type 1 uses AbsListView.LayoutParams, the class an AbsListView expects on its
                // children, sized d_159dp wide by d_210dp high.
                int width = (int) context.getResources().getDimensionPixelSize(R.dimen.d_159dp);
                int height = (int) context.getResources().getDimensionPixelSize(R.dimen.d_210dp);
                lp = new AbsListView.LayoutParams(width, height);
            }
            itemView.setLayoutParams(lp);
        } else {
            // A recycled view is cast under the same type and style rules, so it must have been
            // created under the same AppConfig style.
            if (0 == type) {
                itemView = (ColorItemView) convertView;
            } else if (1 == type) {
                if (AppConfig.getInstance().getStyle() == 2) {
                    itemView = (TagItemView) convertView;
                } else {
                    itemView = (SelectItemView) convertView;
                }
            }
        }

        if (0 == type) {
            int iconSize = context.getResources().getDimensionPixelSize(R.dimen.d_76dp);
            itemView.setForegroundViewSizeInPixel(iconSize, iconSize);
            // Under style 2, type-0 tiles get no cycling colour, but the counter still advances.
            if (AppConfig.getInstance().getStyle() != 2) {
                ColorItemView ciView = (ColorItemView) itemView;
                ciView.setColors(BG_COLORS_ALPHA[colorIndex%BG_COLORS_ALPHA.length], BG_COLORS[colorIndex%BG_COLORS.length]);
            }
            colorIndex++;
        } else if (1 == type) {
            int imageSize = context.getResources().getDimensionPixelSize(R.dimen.d_126dp);
            itemView.setForegroundViewSizeInPixel(imageSize, imageSize);

            // Type-1 icons are 126 dp with 15 dp of inner padding, whereas type-0 icons are 76 dp
            // and get no padding here.
            int padding = context.getResources().getDimensionPixelSize(R.dimen.d_15dp);
            ((ImageView)itemView.getForegroundView()).setPadding(padding, padding, padding, padding);
        }
        itemView.getForegroundView().setScaleType(ImageView.ScaleType.FIT_CENTER);

        // getLabel and getIcon dispatch to the subclass, so the add, remove, reorder and all-apps
        // tiles get their own text and icon here.
        itemView.getTitleView().setText(getLabel());
        itemView.getForegroundView().setImageDrawable(getIcon());

        // Both listeners are set on every bind, replacing those left by whatever item the recycled
        // view showed before. Long press opens the reorder dialog for PageFactory's metro page,
        // whichever page holds this tile.
        itemView.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                AppReorderDialog dialog = new AppReorderDialog(context, R.style.AppChooseDialog);
                dialog.setHint(R.string.dialog_app_reorder_title, R.string.dialog_app_reorder_hint);
                dialog.showForApps(PageFactory.getInstance().getMetroPage(), false);
                Logger.log("AppPageItemLocal", "long click ==============+++");
                return true;
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open dispatches to the subclass, so each special tile runs its own action.
                open();
            }
        });


        return itemView;
    }

    @Override
    public boolean open() {
        // Without a ResolveInfo there is nothing to launch, and returning false tells the caller
        // the click was not handled.
        if (null != this.resolveInfo) {
            AppManager.startApp(this.context, this.resolveInfo);
            // After launching, it records a history entry with position -1, the package and the
            // label, then logs a startApp event with the label and package.
            RecordItem item = RecordItem.create("history", ContentItem.ContentType.APP);
            item.setPosition("-1");
            item.setPackageName(this.resolveInfo.activityInfo.packageName);
            item.setTitle(getLabel());
            RecordStore.addRecord(this.context, item);
            TongJi.onEvent(this.context, "startApp", resolveInfo.loadLabel(context.getPackageManager()).toString(), resolveInfo.activityInfo.packageName);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads the icon through the PackageManager on each call, returning null when there is no
     * ResolveInfo.
     */
    public Drawable getIcon() {
        Drawable result;
        if (null != this.resolveInfo) {
            result = this.resolveInfo.loadIcon(this.context.getPackageManager());
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Loads the label through the PackageManager on each call, returning null when there is no
     * ResolveInfo.
     */
    public String getLabel() {
        String result;
        if (null != this.resolveInfo) {
            PackageManager pm = this.context.getPackageManager();
            result = this.resolveInfo.loadLabel(pm).toString();
        } else {
            result = null;
        }

        return result;
    }


    /**
     * A PageTitles view with two inflated stubs: a notification icon and an outline image chosen
     * from the item's first tag. ColorItemView extends it, so type-0 tiles carry these images too.
     */
    public static class TagItemView extends PageTitles implements ChildSelectListener {
        private ImageView notifyIcon;
        private ImageView tagsOutline;

        public TagItemView(Context context) {
            super(context);
            this.initViews(context);
        }

        /**
         * This method is private, so ColorItemView's own initViews does not override it. Each
         * constructor runs its own class's version in turn, with the stubs inflated first.
         */
        private void initViews(Context context) {
            this.getViewStub().setLayoutResource(R.layout.viewstub_notify_icon);
            this.getViewStub().inflate();
            this.getOuterViewStub().setLayoutResource(R.layout.viewstub_tags_icon);
            this.getOuterViewStub().inflate();
            this.notifyIcon = (ImageView)this.findViewById(R.id.notifyIcon);
            this.tagsOutline = (ImageView)this.findViewById(R.id.tags_outline);
        }

        public void onChildViewSelected(View childView, boolean selected) {

        }

        public View getFocusPosView() {
            return this;
        }

        public void setNotifyIconVisible(boolean visible) {
            this.notifyIcon.setVisibility(visible?View.VISIBLE:View.GONE);
        }

        /**
         * Trims the tag and, if it is non-empty, picks one of five outline drawables by
         * case-insensitive match. An unmatched non-empty tag still makes the outline visible,
         * showing whatever image it already held.
         */
        private void showTag(String tag) {
            tag = tag.trim();
            if(!TextUtils.isEmpty(tag)){
                if(tag.equalsIgnoreCase("鼠标")){
                    tagsOutline.setImageResource(R.drawable.newui_tags_mouse);
                }else if(tag.equalsIgnoreCase("手柄")){
                    tagsOutline.setImageResource(R.drawable.newui_tags_joystick);
                }else if(tag.equalsIgnoreCase("空鼠")){
                    tagsOutline.setImageResource(R.drawable.newui_tags_airmouse);
                }else if(tag.equalsIgnoreCase("体感")){
                    tagsOutline.setImageResource(R.drawable.newui_tags_bodysensor);
                }else if(tag.equalsIgnoreCase("九键")){
                    tagsOutline.setImageResource(R.drawable.newui_tags_ninekey);
                }
                tagsOutline.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Hides the outline first and then considers only the first comma-separated tag. For
         * example, "a,b" passes only "a", and " ,b" passes a blank entry that trims to empty, so
         * the outline stays hidden.
         */
        public void setTags(String tags) {
            tagsOutline.setVisibility(View.GONE);
            if(!TextUtils.isEmpty(tags)){
                String[] ts = tags.split(",");
                showTag(ts[0]);
            }
        }
    }


    /**
     * A list-cell view with a selected icon, an unselected icon, an OK button and a move image,
     * all inflated from one stub. Callers drive their visibility and pulsing through the public
     * setters.
     */
    public static class SelectItemView extends PageTitles implements ChildSelectListener {
        private ImageView selectedIcon;
        private ImageView unselectedIcon;
        private Button okButton;
        private ImageView moveImage;

        public SelectItemView(Context context) {
            super(context);
            this.initViews(context);
        }

        private void initViews(Context context) {
            this.getViewStub().setLayoutResource(R.layout.viewstub_selected_icon);
            this.getViewStub().inflate();
            this.selectedIcon = (ImageView)this.findViewById(R.id.selectedIcon);
            this.unselectedIcon = (ImageView)this.findViewById(R.id.unselectedIcon);
            this.okButton = (Button)this.findViewById(R.id.ok_button);
            this.moveImage = (ImageView)this.findViewById(R.id.move_image);
        }

        public void onChildViewSelected(View childView, boolean selected) {

        }

        /**
         * Pulses the unselected icon from alpha 0.1 to 1.0 and back, 500 ms each way, until
         * cleared. Fill-after is false, so no alpha remains once the animation is cleared.
         */
        private void animateUnselected(boolean selected) {
            if(selected){
                AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
                aa.setDuration(500);
                aa.setRepeatCount(Animation.INFINITE);
                aa.setRepeatMode(Animation.REVERSE);
                aa.setFillAfter(false);
                unselectedIcon.setAnimation(aa);
                aa.start();
            }else{
                unselectedIcon.clearAnimation();
            }
        }

        /**
         * The same pulse on the move image at half the speed, 1000 ms per direction.
         */
        public void animateMoveImage(boolean selected) {
            if(selected){
                AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
                aa.setDuration(1000);
                aa.setRepeatCount(Animation.INFINITE);
                aa.setRepeatMode(Animation.REVERSE);
                aa.setFillAfter(false);
                moveImage.setAnimation(aa);
                aa.start();
            }else{
                moveImage.clearAnimation();
            }
        }

        public void setMoveImageVisible(boolean visible) {
            this.moveImage.setVisibility(visible?VISIBLE:GONE);
        }

        /**
         * Showing the OK button also starts the unselected icon pulsing, and hiding it stops the
         * pulse.
         */
        public void setOkButtonVisible(boolean visible) {
            this.okButton.setVisibility(visible?VISIBLE:GONE);
            animateUnselected(visible);
        }

        /**
         * Exactly one of the two icons is visible at a time.
         */
        public void setHighlighted(boolean selected) {
            this.selectedIcon.setVisibility(selected?VISIBLE:GONE);
            this.unselectedIcon.setVisibility(selected?GONE:VISIBLE);
        }
    }

    /**
     * A tile view whose background, icon and title colour switch with focus through
     * onChildViewSelected. Until setColors is called, both backgrounds are 0, which is fully
     * transparent; until setTitleColors is called, both title colours are white.
     */
    public static class ColorItemView extends TagItemView implements ChildSelectListener {
        private int bgColor;
        private int selectedBgColor;
        private int titleColor;
        private int selectedTitleColor;

        private Drawable defaultIcon = null;
        private Drawable overlayIcon =  null;

        public ColorItemView(Context context) {
            super(context);
            this.initViews(context);
        }

        private void initViews(Context context) {
            this.selectedTitleColor = Color.WHITE;
            this.titleColor = Color.WHITE;
        }

        /**
         * If setIcons was never called, the first call captures the icon getView already placed,
         * so a plain tile shows that icon in both states. Unfocused tiles show overlayIcon
         * whenever one is set.
         */
        public void onChildViewSelected(View childView, boolean selected) {
            if(defaultIcon==null){
               this.defaultIcon = this.getForegroundView().getDrawable();
            }
            if(selected){
                setBackgroundColor(this.selectedBgColor);
                 this.getForegroundView().setImageDrawable(defaultIcon);
                this.getTitleView().setTextColor(selectedTitleColor);
            }else{
                setBackgroundColor(this.bgColor);
                this.getForegroundView().setImageDrawable(overlayIcon==null?defaultIcon:overlayIcon);
                this.getTitleView().setTextColor(titleColor);
            }
        }

        /**
         * Applies the unfocused colour immediately. The focused colour is used only once
         * onChildViewSelected reports selection.
         */
        public void setColors(int bgColor, int selectedBgColor) {
            this.bgColor = bgColor;
            this.selectedBgColor = selectedBgColor;
            setBackgroundColor(this.bgColor);
        }

        /**
         * Shows the default icon now. onChildViewSelected switches to the overlay while the tile
         * is unfocused.
         */
        public void setIcons(Drawable defaultIcon, Drawable overlayIcon) {
            this.defaultIcon = defaultIcon;
            this.overlayIcon = overlayIcon;
            this.getForegroundView().setImageDrawable(defaultIcon);
        }

        /**
         * The parameter order is focused colour first, then unfocused. Nothing is redrawn until
         * the next onChildViewSelected.
         */
        public void setTitleColors(int selectedTitleColor, int titleColor) {
            this.selectedTitleColor = selectedTitleColor;
            this.titleColor = titleColor;

        }
    }
}
