/*
 * Shows one content category as a five-column grid and reports the selected position, total count
 * and edge hits to an OnChangeInfoListener. The constructor reads the total count and builds the
 * grid, but no content is fetched until loadData is called. After that, the recycler asks for more
 * pages through hasMore and loadNext. The loadingPage field, guarded by the lock, blocks
 * overlapping requests: it holds the requested page number while a request runs. It goes back to
 * -1 when data arrives, or on a protocol or HTTP failure for a ContentSource.
 */
package com.zalveno.qdguanghan.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.ShopDetailActivityV2;
import com.zalveno.qdguanghan.ui.CategoryRecyclerView;
import com.zalveno.qdguanghan.ui.LabelContainer;

import app.config.AppConfig;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import sdk.common.net.protocol.api.model.CategoryModel;
import sdk.common.net.protocol.api.model.ContentResult;
import app.core.data.net.api.model.content.ContentItem;
import app.api.request.ContentSource;
import app.api.request.PagedRequest;
import app.dialog.ChildSelectListener;

public class CategoryPage extends FrameLayout implements AppInstallCallback, ChildSelectListener, LabelContainer.LabelProvider {
    private final ApiRequest apiRequest;
    /**
     * Guards loadingPage, which the page-process callbacks, loadData and the request callbacks
     * read and write.
     */
    private final Object lock = new Object();
    private final CategoryModel.ContentProvider provider;
    private final int itemHeight;
    private final int horizontalPadding;
    private final int verticalPadding;
    private final int leftSpacing;
    private final int verticalSpacing;
    private CategoryRecyclerView recyclerView;
    private CategoryRecyclerView.ShoppingAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Total item count reported by the source; the adapter position equal to it is laid out as a
     * full-width row.
     */
    private int itemTotal;
    /**
     * -1 means no page request is in flight; any other value is the page number being loaded.
     */
    private int loadingPage;
    private OnChangeInfoListener listener;
    private View progressBar;

    public CategoryPage(final Context context, final CategoryModel.ContentProvider provider) {
        super(context);
        this.provider = provider;
        // Start idle so that the first loadData or loadNext may issue a request.
        loadingPage = -1;

        apiRequest = new ApiRequest(this);

        final PagedRequest pagedRequest = provider.getContentSource(context, AppConfig.getInstance());
        setItemTotal(pagedRequest.getTotalCount());

        itemHeight = getResources().getDimensionPixelSize(R.dimen.d_43dp);
        horizontalPadding = getResources().getDimensionPixelSize(R.dimen.d_15dp);
        verticalPadding = getResources().getDimensionPixelSize(R.dimen.d_5dp);
        leftSpacing = getResources().getDimensionPixelSize(R.dimen.d_10dp);
        verticalSpacing = getResources().getDimensionPixelSize(R.dimen.d_5dp);

        setupChildUI();
    }

    private void notifyInfoChanged() {
        if (null != listener) {
            // A negative total from the source is reported as 0.
            final int total = Math.max(0, itemTotal);
            final View selectItem = recyclerView.getSelectView();
            // The reported position is 1-based: a selected child at adapter position 7 is reported
            // as 8, and no selection is reported as 0.
            final int position = null != selectItem ? (layoutManager.getPosition(selectItem) + 1) : 0;
            listener.onChangeInfo(this, position, total);
        }
    }

    private void hideProgressIfLoaded() {
        // The progress bar stays visible until the grid holds at least one item; it is never shown
        // again here.
        if (recyclerView.getItemCount() > 0) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void setupChildUI() {
        final Context context = getContext();
        adapter = new CategoryRecyclerView.ShoppingAdapter(context, provider);
        // Five spans per row; the overrides below route smooth-scroll events and distances to the
        // CategoryRecyclerView.
        layoutManager = new GridLayoutManager(context, 5) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                final LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        // Uses the grid manager's own vector so the scroller knows which direction
                        // to move.
                        return layoutManager.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected void onStart() {
                        CategoryPage.this.recyclerView.onScrollStart();
                    }

                    @Override
                    protected void onStop() {
                        super.onStop();
                        CategoryPage.this.recyclerView.onScrollStop();
                    }

                    @Override
                    public int calculateDtToFit(int a, int b, int c, int d, int hint) {
                        // Ignores the snap preference and lets the recycler compute the offset
                        // from the view and parent bounds.
                        return CategoryPage.this.recyclerView.computeCenterOffset(a, b, c, d);
                    }

                    @Override
                    protected int calculateTimeForScrolling(int displayPixels) {
                        final int duration = super.calculateTimeForScrolling(displayPixels);
                        final int cd = CategoryPage.this.recyclerView.getScrollDuration(displayPixels);
                        // Uses the recycler's duration when it is positive; a result of 0 falls
                        // back to the default linear speed for that distance.
                        return cd > 0 ? cd : duration;
                    }
                };
                linearSmoothScroller.setTargetPosition(position);
                startSmoothScroll(linearSmoothScroller);
            }

            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    // A failing layout pass is printed and swallowed instead of propagating out of
                    // the layout manager.
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
                final int res = super.scrollVerticallyBy(dy, recycler, state);
                // Reports the distance actually consumed, negated, which can be smaller than dy at
                // the list ends.
                recyclerView.onScrollDistance(-res);
                return res;
            }
        };
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // Only the position one past the real items spans all five columns; with a total
                // of 23, position 23 fills a row and each other cell takes one span.
                return itemTotal == position ? 5 : 1;
            }
        });

        LayoutInflater.from(context).inflate(R.layout.layout_category_grid, this);
        recyclerView = (CategoryRecyclerView) findViewById(R.id.category_recycler_view);
        recyclerView.setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
        recyclerView.setFocusOffset(1.05f, 1.05f);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnChildViewSelectedListener(this);
        recyclerView.setVerticalFadingEdgeEnabled(false);
        recyclerView.setOnPageProcess(new CategoryRecyclerView.PageProcessListener() {
            @Override
            public boolean hasMore() {
                synchronized (lock) {
                    // More is offered only when no request is in flight and the adapter says more
                    // items exist.
                    return -1 == loadingPage && adapter.hasMoreItems();
                }
            }

            @Override public void loadNext() {
                synchronized (lock) {
                    final PagedRequest pagedRequest = provider.getContentSource(getContext(), AppConfig.getInstance());
                    // Derives the page number from the items already loaded: 40 items with a page
                    // size of 20 gives 40 / 20 = 2.
                    final int pageNo = recyclerView.getItemCount() / pagedRequest.getPageSize();
                    pagedRequest.setPageNo(pageNo);
                    pagedRequest.loadNextPage(apiRequest);
                    // Recorded after issuing the request, so hasMore returns false until a
                    // callback resets it.
                    loadingPage = pagedRequest.getPageNo();
                }
            }
        });
        recyclerView.setOnItemClickListener((view, position, item) -> openContentDetail(view, position, item));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each cell gets left, top and bottom spacing; no right offset is set.
                outRect.left = leftSpacing;
                outRect.top = verticalSpacing;
                outRect.bottom = verticalSpacing;
            }
        });
        recyclerView.setOnEdgeListener(rect -> onEdgeReached(rect));
        recyclerView.setOnChildViewSelectedListener((child, selected) -> {
            onChildViewSelected(child, selected);
            onChildSelected(child, selected);
        });

        progressBar = findViewById(R.id.category_progressbar);
        // The source may already hold items from an earlier load, so the bar can be hidden at
        // once.
        hideProgressIfLoaded();
    }

    private void openContentDetail(View view, int position, ContentItem item) {
        final Intent intent = new Intent();
        intent.setClass(getContext(), ShopDetailActivityV2.class);
        // The detail screen receives only the content id, under the "contentid" extra.
        intent.putExtra("contentid", item.getContentId());
        getContext().startActivity(intent);
    }

    private void setItemTotal(int total) {
        itemTotal = total;
    }

    private void onEdgeReached(Rect rect) {
        if (null != listener) {
            listener.onEdge(rect);
        }
    }

    private void onChildSelected(View view, boolean selected) {
        notifyInfoChanged();
    }

    private void resetLoadingPage() {
        synchronized (lock) {
            loadingPage = -1;
        }
    }

    @Override
    public void onProtocolFailed(Request rawRequest) {
        // Only ContentSource requests clear the in-flight flag; any other request type is ignored.
        if (rawRequest instanceof ContentSource) {
            resetLoadingPage();
        }
    }

    @Override
    public void onDataLoaded(Request r) {
        if (r instanceof ContentSource) {
            hideProgressIfLoaded();
            ContentResult result = (ContentResult) r.getResult();
            // Takes the total from the result, refreshes the grid, then clears the in-flight flag
            // so the next page can be requested.
            setItemTotal(result.getTotalCount());
            recyclerView.updateItems();
            resetLoadingPage();

            // Position and total are reported 200 ms later, after the grid refresh has been
            // posted.
            postDelayed(() -> notifyInfoChanged(), 200);
        }
    }

    @Override
    public void onHttpFailed(Request r) {
        if (r instanceof ContentSource) {
            resetLoadingPage();
        }
    }

    @Override
    public void onChildViewSelected(View view, boolean selected) {
        if (selected) {
            // When this page holds no focus, the recycler is told null so that no child shows as
            // selected.
            if (null == findFocus()) {
                view = null;
            }
            recyclerView.onSelectedChanged(view);
        }
    }

    @Override
    public View getLabelView() {
        final TextView t = (TextView) inflate(getContext(), R.layout.item_label, null);
        t.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);
        t.setText(provider.getTitle());

        // The label is as wide as the title text plus padding on both sides; for example, 120 px
        // of text with 20 px padding gives 160 px, at height itemHeight.
        final int width = (int) t.getPaint().measureText(provider.getTitle()) + horizontalPadding * 2;
        t.setLayoutParams(new LinearLayout.LayoutParams(width, itemHeight));
        return t;
    }

    public String getTitle() {
        return provider.getTitle();
    }

    public void loadData() {
        // An empty grid requests the first page, unless a request is already running; otherwise it
        // rereads the total from a new source and refreshes the items.
        if (recyclerView.getItemCount() == 0) {
            synchronized (lock) {
                if (-1 == loadingPage) {
                    final PagedRequest pagedRequest = provider.getContentSource(getContext(), AppConfig.getInstance());
                    pagedRequest.loadFirstPage(apiRequest);
                    loadingPage = pagedRequest.getPageNo();
                }
            }
        } else {
            final PagedRequest pagedRequest = provider.getContentSource(getContext(), AppConfig.getInstance());
            setItemTotal(pagedRequest.getTotalCount());
            recyclerView.updateItems();
        }

        notifyInfoChanged();
    }

    public void setOnChangeInfoListener(OnChangeInfoListener listener) {
        this.listener = listener;
    }

    public void setState(int state) {
        recyclerView.setState(state);
    }

    /**
     * Receives the 1-based selected position with the total, and forwards edge rectangles from the
     * grid.
     */
    public interface OnChangeInfoListener {
        void onChangeInfo(CategoryPage page, int position, int max);

        void onEdge(Rect rect);
    }
}
