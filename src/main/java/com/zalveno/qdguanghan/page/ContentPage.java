/*
 * Builds a cell-layout page for one menu provider. init chooses a GetMenu request or a
 * ContentSource request from the provider type, and onDataLoaded turns the result into Items
 * through PageFactory. It then hands a JSON layout and the ContentAdapter to the Win8 container,
 * which calls createView for each cell. On first show, a handler message polls every 300 ms until
 * dataReady is set, loads foreground images, and reveals the children when pendingImages reaches
 * zero. Showing the page and selecting a child both schedule a pass that hides new tags on fully
 * visible Playable children.
 */
package com.zalveno.qdguanghan.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.MainActivity;
import com.zalveno.qdguanghan.activity.Wellenia;
import com.zalveno.qdguanghan.page.item.Item;
import com.zalveno.qdguanghan.page.item.MenuItem;
import com.zalveno.qdguanghan.page.item.MoreItem;
import com.zalveno.qdguanghan.page.item.PageFactory;
import com.zalveno.tvui.widget.RecyclingNetworkImageView;

import app.config.AppConfig;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import sdk.common.net.protocol.api.model.CategoryModel;
import sdk.common.net.protocol.api.model.ContentResult;
import app.api.request.ContentSource;
import app.api.request.GetMenu;
import app.dialog.ChildSelectListener;
import app.core.dialog.widget.PageTitles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import app.core.data.net.api.model.content.ContentItem;

public class ContentPage extends BaseCellPage implements AppInstallCallback {
    Context context;
    private JSONObject jsonConfig;
    /**
     * Number of items whose image handling has not finished; children are revealed when it drops
     * to zero.
     */
    private int pendingImages = 0;
    private boolean started = false;
    private ArrayList<Item> items = new ArrayList<Item>();
    private ContentAdapter adapter;
    private ApiRequest apiRequest;
    private CategoryModel.ContentProvider provider;
    /**
     * Set by either load method once items and layout exist; polled by the handler.
     */
    private boolean dataReady = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Message 1000 reposts itself every 300 ms until dataReady, so the image pass never
            // runs before the items are built.
            if (msg.what == 1000) {
                if (!dataReady) {
                    handler.sendEmptyMessageDelayed(1000, 300);
                } else {
                    loadForegroundImages();
                }
            }
        }

    };

    public ContentPage(Context context) {
        super(context);
        initPage(context);
    }

    /**
     * Returns the first item whose id matches ignoring case, or null if the list is null or
     * nothing matches.
     */
    private Item findItemById(ArrayList<Item> items, String targetId) {
        Item item = null;
        if (null != items) {
            for (int i = 0; i < items.size(); i++) {
                Item work = items.get(i);
                if (null != work && work.getId().equalsIgnoreCase(targetId)) {
                    item = work;
                    break;
                }
            }
        }
        return item;
    }

    private void schedulePause() {
        // Waits one second before hiding new tags.
        postDelayed(() -> pausePlayables(), 1000);
    }

    private void pausePlayables() {
        final ViewGroup v = this.getWin8();
        final Rect r = new Rect();
        for (int i = 0; i < v.getChildCount(); ++i) {
            final View child = v.getChildAt(i);
            if (child instanceof Playable) {
                final Playable playable = (Playable) child;
                if (playable.isNewTagVisible()) {
                    child.getGlobalVisibleRect(r);
                    // only children that are fully visible
                    if (child.getWidth() > r.width()) {
                        continue;
                    }
                    // The 5000 value is the delay handed to setNewTagVisible.
                    playable.setNewTagVisible(false, 5000);
                }
            }
        }
    }

    private void fadeIn(final View view, boolean isFromNet, Drawable drawable) {
        if (isFromNet) {
            // Network images fade from transparent to opaque over 500 ms and are counted 600 ms
            // later, after the fade; cached images are counted at once.
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(500);
            view.setAnimation(animation);
            postDelayed(() -> onImageFadeDone(), 600);
        } else {
            onImageLoaded();
        }
    }

    private void onImageFadeDone() {
        onImageLoaded();
    }

    private void loadForegroundImages() {
        // Reset to the full item count before any load starts; each item decrements it once, after
        // its fade for network images, or at once for cached images and non-card items.
        pendingImages = items.size();
        final RecyclingNetworkImageView.OnImageLoadListener loadImageComplete = (view, isFromNet, drawable) -> fadeIn(view, isFromNet, drawable);
        for (Item itemV : items) {
            View item = itemV.getView(0, null);
            if (item instanceof PageTitles) {
                final PageTitles cardImageLayout = (PageTitles) item;
                RecyclingNetworkImageView imgView = cardImageLayout
                        .getForegroundView();
                // The item's text at (0, 0) is used as the image URL.
                final String imageUrl = itemV.getText(0, 0);
                imgView.setImageUrl(imageUrl, loadImageComplete);
            } else {
                // Items without a card image are counted at once so that the counter can reach
                // zero.
                onImageLoaded();
            }
        }
    }

    private void loadContentItems(ContentResult contentResult) {
        if (null == contentResult) {
            return;
        }

        // When checkInstallOnce returns true, the result items are also written to the
        // "ContentOnDesk" table, keyed by content id.
        if (MainActivity.checkInstallOnce(context)) {
            Wellenia.getInstance().getDataHelper().getTable("ContentOnDesk")
                    .replaceRecords(contentResult.getItems(), item -> {
                        ContentItem contentItem = (ContentItem) item;
                        Map<String, String> keyEntry = new HashMap<String, String>();
                        keyEntry.put("contentid", contentItem.getContentId());
                        return keyEntry;
                    });
        }

        // Cleared before rebuilding so that items from an earlier response do not remain; items
        // the factory returns as null are skipped.
        this.items.clear();
        for (ContentItem twori : contentResult
                .getItems()) {
            Item item = PageFactory.getInstance().createPage(twori,
                    context);
            if (item != null)
                this.items.add(item);
        }

        // A layout sent with the result takes priority over the jsonConfig given to init.
        this.getWin8().setLayout(
                null != contentResult.getLayout() ? contentResult.getLayout()
                        : jsonConfig,
                adapter);

        requestFocusIfFirst();
        // Set last, so the polling handler starts loading images only after the layout is in
        // place.
        dataReady = true;
    }

    private void loadChannelItems(CategoryModel categoryModel) {
        if (null == categoryModel) {
            return;
        }

        this.items.clear();
        for (CategoryModel.ContentProvider twori : categoryModel
                .getProviders()) {
            Item item = PageFactory.getInstance()
                    .createChannelPage(twori, context);
            if (item != null) {
                items.add(item);
            }
        }

        this.getWin8().setLayout(
                null != categoryModel.getLayout() ? categoryModel.getLayout()
                        : jsonConfig,
                adapter);

        requestFocusIfFirst();
        dataReady = true;
    }

    private void onImageLoaded() {
        --pendingImages;
        // Children are revealed only when the count reaches exactly zero.
        if (0 == pendingImages) {
            getWin8().showChildren();
        }
    }

    private void requestFocusIfFirst() {
        if (null == this.getViewPager()) {
            return;
        }

        // Only the first page in the pager takes focus and focuses its first child.
        if (getViewPager().indexOfChild(this) == 0) {
            this.getWin8().requestFocus();
            this.getWin8().focusFirstChild();
        }
    }

    @Override
    public void onProtocolFailed(Request rawRequest) {
    }

    @Override
    public void onChildViewSelected(View view, boolean selected) {
        super.onChildViewSelected(view, selected);
        if (view instanceof ChildSelectListener) {
            ChildSelectListener listener = (ChildSelectListener) view;
            listener.onChildViewSelected(view, selected);
        }
        schedulePause();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        // Drops the pending poll message so it no longer fires after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void release() {
        // Drops the adapter and clears both image drawables of every card child.
        adapter = null;
        ViewGroup v = this.getWin8();
        for (int i = 0; i < v.getChildCount(); ++i) {
            final View view = v.getChildAt(i);
            if (view instanceof PageTitles) {
                PageTitles clayout = (PageTitles) view;
                clayout.getForegroundView().setImageDrawable(null);
                clayout.getBackgroundView().setImageDrawable(null);
            }
        }
    }

    private void getContentList() {
        final ContentSource contentSource = new ContentSource(
                this.getContext(), AppConfig.getInstance());
        contentSource.setMenuId(provider.getId());
        contentSource.setFetchAll(true);
        // Requests everything from the menu in one first page of up to 100 items.
        contentSource.setPageSize(100);
        contentSource.loadFirstPage(apiRequest);
    }

    @Override
    public CategoryModel.ContentProvider getData() {
        return provider;
    }

    private void getSubMenuList() {
        final GetMenu getMenu = new GetMenu(this.getContext(),
                AppConfig.getInstance());
        getMenu.setMenuId(provider.getId());
        getMenu.execute(apiRequest);
    }

    @Override
    public Item getPageIndicatorItem() {
        return new MenuItem(provider, context);
    }

    @Override
    public String getPageName() {
        return provider.getTitle();
    }

    @Override
    public View getPageView() {
        return this;
    }

    private void initPage(Context con) {
        context = con;
        apiRequest = new ApiRequest(this);
        adapter = new ContentAdapter(con);
        getWin8().setFocusEffectEnabled(true);
    }

    @Override
    public void init(CategoryModel.ContentProvider
                          indicatorItem, JSONObject jsonConfig) {
        super.init(indicatorItem, jsonConfig);
        this.provider = indicatorItem;
        this.jsonConfig = jsonConfig;
        // Types other than the three listed issue no request, so dataReady stays false.
        switch (indicatorItem.getType()) {
            case SubMenuContentMix:
                if (indicatorItem.getSourceType() != CategoryModel.ContentProvider.SourceType.getMenu) {
                    getContentList();
                    break;
                }
                // a menu source falls through to the sub menu request
            case SubMenu:
                getSubMenuList();
                break;
            case SubContent:
                getContentList();
                break;
        }
    }

    @Override
    public void onPageShow(boolean show) {
        super.onPageShow(show);
        requestLayout();
        // Only the first show starts the image poll; later shows only relayout and schedule the
        // tag pass.
        if (!started) {
            started = true;
            handler.sendEmptyMessageDelayed(1000, 300);
        }
        schedulePause();
    }

    @Override
    public void onDataLoaded(Request r) {
        if (r instanceof GetMenu) {
            loadChannelItems(((GetMenu) r).getResult());
        } else if (r instanceof ContentSource) {
            loadContentItems(((ContentSource) r).getResult());
        }
    }

    @Override
    public void onHttpFailed(Request r) {
        // Any failed request shows the same short network-error toast.
        Toast.makeText(this.getContext(), "发生网络错误！", Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * A child with a new tag; pausePlayables hides, after a delay, the tag of children that are
     * fully visible in width.
     */
    public interface Playable {
        void setNewTagVisible(boolean visible, long delay);

        boolean isNewTagVisible();
    }

    /**
     * Creates each cell's view from its JSON: "more" cells get a MoreItem, other cells are matched
     * by id, and unmatched cells fall back to the base factory.
     */
    class ContentAdapter extends CellViewFactory {

        private Context itemContext;

        public ContentAdapter(Context context) {
            super();
            this.itemContext = context;
        }

        @Override
        public View createView(int globalPosition, int row, int col,
                      JSONObject jsonObj) {
            boolean more = jsonObj.optBoolean("more");
            Item item = null;
            if (more) {
                item = new MoreItem(provider, itemContext, row, col);
            } else {
                String id = jsonObj.optString("id");
                item = findItemById(items, id);
            }
            if (null == item) {
                return super.createView(globalPosition, row, col,
                        jsonObj);
            }
            View view = item.getView(0, null);
            // Size follows the cell's span: width = cellWidth × col + gap × (col − 1); for
            // example, cells of 200 px with a 10 px gap and col 2 give 410 px.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getCellWidth() * col
                    + getCellGap() * (col - 1), getCellHeight() * row
                    + getCellGap() * (row - 1));
            view.setLayoutParams(lp);

            // A cell two rows high and one column wide gets the height of two cells plus one gap,
            // and a fixed width from the d_267dp dimension.
            if (2 == row && 1 == col) {
                ViewGroup.LayoutParams linp = view.getLayoutParams();
                linp.height = getCellHeight() * 2 + getCellGap();
                linp.width = getResources().getDimensionPixelSize(
                        R.dimen.d_267dp);
                view.setLayoutParams(linp);
            }
            return view;
        }
    }

}
