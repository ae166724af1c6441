/*
 * Base for content-backed page entries. getView builds a poster card (type 0) or a detail tile
 * (type 1) from the content, and clicks on either go to open(). The base open() records history
 * and runs the content's own action; subclasses call it first and start their own screen when it
 * returns false. A static list of contents already on the desk, loaded once from the database and
 * shared by all items, decides whether a card shows its new badge. Hiding that badge adds the
 * content to both the table and the list.
 */
package com.zalveno.qdguanghan.page.item;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.MainActivity;
import com.zalveno.qdguanghan.activity.Wellenia;
import com.zalveno.qdguanghan.ui.DetailItemView;
import com.zalveno.qdguanghan.ui.PosterItemView2;
import com.zalveno.tvui.widget.RecyclingNetworkImageView;

import app.config.SettingsStore;
import app.data.RecordItem;
import app.data.RecordStore;
import app.core.framework.db.ContentTable;
import app.core.data.net.api.model.content.ContentItem;

import java.util.List;
import java.util.Objects;

public abstract class PageItem implements Item {

    /**
     * Subclasses send it as the startByRecommend extra; false unless setByRecommend is called.
     */
    protected boolean byRecommend = false;
    protected ContentItem content;
    protected Context context;
    /**
     * Made per item in the constructor; PlayerItem reads its tag rate.
     */
    private SettingsStore pageCache = null;

    public PageItem(ContentItem contentItem, Context context) {
        this.context = context;
        this.content = contentItem;
        pageCache = new SettingsStore(context);
    }

    /**
     * Reuses the given view when it is a DetailItemView, otherwise creates one. The tag holds the
     * content id last bound, so the full rebinding inside the id check runs only when the view
     * showed other content. With null content, the view is returned unbound.
     */
    private View buildContentView(View view) {
        DetailItemView mView;
        if (view instanceof DetailItemView) mView = (DetailItemView) view;
        else mView = new DetailItemView(context);


        if (content != null) {
            if (!Objects.equals((String) mView.getTag(), content.getContentId())) {
                mView.resetView();
                mView.getTitleView().setText(content.getTitle());
                mView.setSuperScriptUrl(content.getSuperScriptUrl());

                // Only shop contents get the square image, play icon, provider icon and price tag
                // below, and each only when its data is present.
                final boolean isOrder = content.getType() == ContentItem.ContentType.SHOP;
                String photoUrl = content.getImageUrl();

                boolean setSquareStyle = false;

                // A shop content with a square URL shows it in square style. Otherwise the regular
                // image stays and square style is switched off: for example, a shop item without a
                // square URL uses getImageUrl().
                if (isOrder && !TextUtils.isEmpty(content.getSquareImageUrl())) {
                    photoUrl = content.getSquareImageUrl();
                    setSquareStyle = true;
                }
                mView.setShopSquareStyle(setSquareStyle);

                mView.getForegroundView().setImageUrl(photoUrl, new RecyclingNetworkImageView.OnImageLoadListener() {
                    @Override
                    public void onImageLoaded(View view, boolean loaded, Drawable drawable) {
                        // The fade-in runs only for a loaded image: alpha goes from 0 to 1 over
                        // 500 ms, decelerating.
                        if (loaded) {
                            AlphaAnimation animation = new AlphaAnimation(0, 1);
                            animation.setInterpolator(new DecelerateInterpolator());
                            animation.setDuration(500);
                            view.setAnimation(animation);
                        }
                    }
                });


                if (isOrder && !TextUtils.isEmpty(content.getPlayContentId())) {
                    mView.setPlayContIcon(true);
                } else {
                    mView.setPlayContIcon(false);
                }

                ContentItem.PlayInfo playInfo = content.getPlayInfo();
                Boolean isShowProviderIcon = false;
                String playInfoNotify = "";
                if (isOrder && playInfo != null) {
                    isShowProviderIcon = true;
                    playInfoNotify = playInfo.getIconUrl();
                }
                mView.loadProviderIcon(playInfoNotify, isShowProviderIcon);


                ContentItem.ContentTag contentTag = content.getContentTag();
                Boolean isShowPrice = false;
                String tagText = "";

                if (isOrder && contentTag != null && contentTag.isShow()) {
                    isShowPrice = true;
                    tagText = contentTag.getImageUrl();
                }
                mView.loadChangePriceIcon(tagText, isShowPrice);


                // Submenu contents pass their menu to the view; every other type clears the notify
                // item.
                if (content.getType() == ContentItem.ContentType.SUBMENU) {
                    mView.setNotifyItem(true, content.getMenu());
                } else {
                    mView.setNotifyItem(false, null);
                }


                mView.setOnClickListener(this::onContentClick);
            }
            // These steps sit outside the id check, so a reused view for the same content still
            // refreshes its new badge, tag and selection listener.
            mView.setNewTagVisible(content.isNew());
            mView.setTag(content.getContentId());
            // Selected: the mask hides and the upper text turns white on a dark background.
            // Unselected: the mask shows and the text turns black on a light one. Views tagged as
            // square shop icons use opaque backgrounds; the others use alpha 222 when selected and
            // 178 when not.
            mView.setOnChildViewSelectedListener((selectedView, selected) -> {
                System.out.println(
                    "------------jdoe ContentPageItem tag: " + selectedView.getTag(R.id.tag_is_icon)
                );
                View mask = selectedView.findViewById(R.id.mask);
                if (mask != null) {
                    mask.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
                }

                TextView upperTextView = (TextView) selectedView.findViewById(R.id.upperTextView);
                if (upperTextView != null) {
                    upperTextView.setTextColor(selected ? Color.WHITE : Color.BLACK);

                    if ("Shop_SquareIcon".equals(selectedView.getTag(R.id.tag_is_icon))) {
                        upperTextView.setBackgroundColor(
                            selected ? Color.argb(255, 0, 0, 0) : Color.argb(255, 255, 255, 255)
                        );
                    } else {
                        upperTextView.setBackgroundColor(
                            selected ? Color.argb(222, 0, 0, 0) : Color.argb(178, 255, 255, 255)
                        );
                    }
                }
            });
        }

        return mView;
    }

    /**
     * Holds the card this item built the first time no reusable view was passed.
     */
    private PosterItemView2 cardView;

    /**
     * Without a reusable view, the first call creates the card and keeps it, and later calls
     * return it at once, skipping the binding below. The new badge is shown only when
     * MainActivity's checkInstallOnce is false and the content id is not in the desk list.
     */
    private View buildCardView(View view) {
        PosterItemView2 mView;
        if (view instanceof PosterItemView2) mView = (PosterItemView2) view;
        else if (cardView != null) return cardView;
        else {
            mView = new PosterItemView2(context) {
                @Override
                public void setNewTagVisible(boolean visible, long delay) {
                    super.setNewTagVisible(visible, delay);

                    // Hiding the badge stores the content in the ContentOnDesk table and in the
                    // shared list. From then on, isNewContent returns false for it in this
                    // process, and in later ones through the table.
                    if (!visible) {
                        ContentTable mContentTable = Wellenia
                            .getInstance()
                            .getDataHelper()
                            .getTable("ContentOnDesk");

                        ContentItem item = PageItem.this.content;
                        mContentTable.insert(item, "contentid", item.getContentId());
                        loadContents().add(PageItem.this.content);
                    }
                }
            };
            cardView = mView;
        }

        if (content != null) {
            mView.hideBadges();
            mView.getTitleView().setText(content.getTitle());

            mView.setSuperScriptUrl(content.getSuperScriptUrl());
            mView.setOnClickListener(this::onCardClick);
            if (!MainActivity.checkInstallOnce(context) && isNewContent()) mView.setNewTagVisible(
                true,
                0
            );
        }

        return mView;
    }

    /**
     * Loaded from the ContentOnDesk table on first use and kept for the life of the process;
     * static, so every item shares it.
     */
    private static List<ContentItem> cachedContents;

    /**
     * Synchronized on the class, so one thread fills the cache and the others then see the filled
     * list.
     */
    protected static synchronized List<ContentItem> loadContents() {
        if (cachedContents == null) {
            ContentTable ct = Wellenia.getInstance().getDataHelper().getTable("ContentOnDesk");

            cachedContents = (List<ContentItem>) ct.queryAll();
        }

        return cachedContents;
    }

    /**
     * A linear scan by content id; any match means not new, and an empty desk list makes every
     * content new. Content must be set.
     */
    protected synchronized boolean isNewContent() {
        for (ContentItem item : loadContents()) {
            if (item.getContentId().equals(content.getContentId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any exception from open() is caught and shown as a short error toast, so a failing action
     * never leaves the click handler.
     */
    private void onContentClick(View view) {
        try {
            open();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "出错啦！！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same guard for clicks on the poster card.
     */
    private void onCardClick(View view) {
        try {
            open();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "出错啦！！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View getView(int type, View view) {
        // Type 0 is the card, type 1 the detail tile, and any other type yields null.
        switch (type) {
            case 0:
                return buildCardView(view);
            case 1:
                return buildContentView(view);
            default:
                return null;
        }
    }

    @Override
    public boolean open() {
        // A history record is added when the content has a non-empty title, before the action
        // runs, so it stays even if the action throws. The action's result is returned when one
        // exists. No content or no action returns false, which tells subclasses to open their own
        // screen.
        if (
            content != null && !TextUtils.isEmpty(content.getTitle())
        ) RecordStore.addRecord(
            context,
            RecordItem.fromBase("history", content)
        );
        if (
            content != null && content.getAction() != null
        ) return content
            .getAction()
            .perform(context);

        return false;
    }

    @Override
    public String getText(int gravity, int focused) {

        if (content == null) return "";
        // A non-empty page image URL wins outright. Otherwise gravity is compared with focused:
        // equal picks the square image, greater the main image, smaller the secondary one. An
        // empty pick falls back to square, then main, then secondary. Example: gravity 0 and
        // focused 3 pick the secondary image; if that is empty but the square one is set, the
        // square URL is returned.
        String pageText = content.getPageImageUrl();

        if (pageText != null && !TextUtils.isEmpty(pageText)) return pageText;

        String focusedPageText = content.getSquareImageUrl();
        String nextPageText = content.getImageUrl();
        String previousPageText = content.getSecondaryImageUrl();
        pageText = gravity == focused ? focusedPageText : "";
        pageText = gravity > focused ? nextPageText : pageText;
        pageText = gravity < focused ? previousPageText : pageText;

        if (!TextUtils.isEmpty(pageText)) return pageText;
        else if (!TextUtils.isEmpty(focusedPageText)) return focusedPageText;
        else if (!TextUtils.isEmpty(nextPageText)) return nextPageText;
        else if (!TextUtils.isEmpty(previousPageText)) return previousPageText;
        else return "";
    }

    @Override
    public String getId() {
        // Items without content report the id "0".
        return content == null ? "0" : content.getContentId();
    }

    protected SettingsStore getPageCache() {
        return pageCache;
    }

    public boolean getByRecommend() {
        return byRecommend;
    }

    public void setByRecommend(boolean byRecommend) {
        this.byRecommend = byRecommend;
    }
}
