/*
 * Shows a content provider's items in a five-column grid that loads page by page. The constructor
 * reads the known total count and builds the views. refresh loads the first page when the adapter
 * is empty; otherwise it re-reads the total and redraws. The recycler view asks the PageProcess
 * whether another page is needed and, if so, calls loadNext. The ApiRequest callback then reports
 * back through onDataLoaded, onHttpFailed or onProtocolFailed, and each of these clears the
 * in-flight marker. Item clicks open the shop detail screen only while the state set through
 * setState is 1.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.ShopDetailActivityV2;

import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import sdk.common.net.protocol.api.model.CategoryModel;
import sdk.common.net.protocol.api.model.ContentResult;
import app.core.data.net.api.model.content.ContentItem;
import app.api.request.ContentSource;
import app.api.request.PagedRequest;
import app.config.AppConfig;
import app.dialog.ChildSelectListener;

public class ShoppingPageView extends FrameLayout implements AppInstallCallback, ChildSelectListener {
    private CategoryModel.ContentProvider source;
    private LimitedShoppingRecyclerView.ItemAdapter adapter;
    private LimitedShoppingRecyclerView recyclerView;

    private GridLayoutManager layoutManager;

    /**
     * Guards loadingPage, which the paging callbacks and the request callbacks both read and
     * write.
     */
    private Object lock = new Object();
    /**
     * -1 means no page request is in flight; any other value is the page number of the pending
     * request.
     */
    private int loadingPage;
    private int totalCount;
    private ApiRequest resultCallback;
    private int state;
    private int itemLeftMargin;
    private int itemVerticalMargin;
    private View progressBar;

    public ShoppingPageView(Context context, CategoryModel.ContentProvider contentProvider) {
        super(context);
        this.source = contentProvider;
        // Set before initViews so that the first isNeeded check can allow a load.
        this.loadingPage = -1;
        this.totalCount = contentProvider.getContentSource(getContext(), AppConfig.getInstance()).getTotalCount();
        this.resultCallback = new ApiRequest(this);
        itemLeftMargin = getResources().getDimensionPixelSize(R.dimen.d_10dp);
        itemVerticalMargin = getResources().getDimensionPixelSize(R.dimen.d_15dp);
        initViews();
    }

    private void updateProgressVisibility() {
        // Only ever hides the progress bar, once at least one item exists; nothing here shows it
        // again.
        if (adapter.getItemCount() > 0) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        layoutManager = new GridLayoutManager(getContext(), 5) {
            @Override
            public void smoothScrollToPosition(final RecyclerView recyclerView, RecyclerView.State state, final int position) {
                RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return layoutManager.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected void onStart() {
                        // Each smooth scroll is bracketed by beginScroll and endScroll on the
                        // recycler view.
                        ShoppingPageView.this.recyclerView.beginScroll();
                    }

                    @Override
                    protected void onStop() {
                        super.onStop();
                        ShoppingPageView.this.recyclerView.endScroll();
                    }

                    @Override
                    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int preference) {
                        // The recycler view's computeCenterDy supplies the scroll distance in
                        // place of the default fit calculation.
                        int dt = ShoppingPageView.this.recyclerView.computeCenterDy(
                            viewStart, viewEnd, boxStart, boxEnd);
                        return dt;
                    }

                    @Override
                    protected int calculateTimeForScrolling(int dx) {
                        int time = super.calculateTimeForScrolling(dx);
                        dx = ShoppingPageView.this.recyclerView.getAnimationDuration(dx);
                        // Example: if getAnimationDuration returns 0 or less, the default time
                        // from super is used; a positive value replaces it.
                        return dx > 0 ? dx : time;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }

            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // Exceptions from the base layout pass are caught and discarded rather than thrown
                // to the caller.
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                }
            }

            @Override
            public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
                // After the grid consumes its scroll, the consumed distance goes to scrollByOffset
                // with its sign flipped, so 30 consumed gives -30.
                dy = super.scrollVerticallyBy(dy, recycler, state);
                int dyConsumed = dy;
                recyclerView.scrollByOffset(-dyConsumed);
                return dy;
            }
        };
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The first item spans two of the five columns, and every other item takes one.
                if (position == 0) {
                    return 2;
                }
                return 1;
            }
        });

        adapter = new LimitedShoppingRecyclerView.ItemAdapter(getContext(), source);

        LayoutInflater.from(getContext()).inflate(R.layout.layout_limited_shopping_listview, this);
        recyclerView = (LimitedShoppingRecyclerView) findViewById(R.id.shopping_recycler_view);
        recyclerView.setFocusHighlightDrawable(R.drawable.limited_shopping_item_focus);
        recyclerView.moveFocus(1.05f, 1.05f);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.setOnChildViewSelectedListener(this);
        recyclerView.setVerticalFadingEdgeEnabled(false);
        recyclerView.setOnPageProcess(new LimitedShoppingRecyclerView.PageProcess() {
            @Override
            public boolean isNeeded() {
                synchronized (lock) {
                    // Example: a total of 100 with 40 items and no request in flight gives true.
                    // It gives false while loadingPage holds a page number, or once the item count
                    // reaches the total.
                    return -1 == ShoppingPageView.this.loadingPage && totalCount > ShoppingPageView.this.adapter.getItemCount();
                }
            }

            @Override
            public void loadNext() {
                synchronized(lock) {
                    PagedRequest req = ShoppingPageView.this.source.getContentSource(
                        ShoppingPageView.this.getContext(), AppConfig.getInstance());
                    // The next page number is the loaded item count divided by the page size, so
                    // 40 items with a page size of 20 gives page 2. loadingPage then records the
                    // page number the request reports, which blocks further loads until a callback
                    // resets it.
                    req.setPageNo(adapter.getItemCount() / req.getPageSize());
                    req.loadNextPage(resultCallback);
                    loadingPage = req.getPageNo();
                }
            }
        });
        recyclerView.setOnItemClickListener(new LimitedShoppingRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, ContentItem item) {
                // Clicks in any other state are ignored.
                if (1 == state) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), ShopDetailActivityV2.class);
                    intent.putExtra("contentid", item.getContentId());
                    getContext().startActivity(intent);
                }
            }
        });
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view,
                RecyclerView parent, RecyclerView.State state) {
                // The right offset stays 0, so items are spaced by the left margin and by the
                // vertical margins above and below.
                outRect.left = itemLeftMargin;
                outRect.top = itemVerticalMargin;
                outRect.bottom = itemVerticalMargin;
            }
        });
        progressBar = findViewById(R.id.shopping_progressbar);
        findViewById(R.id.shopping_progressbar_center);
        updateProgressVisibility();
    }

    private void resetLoadingPage() {
        synchronized (lock) {
            loadingPage = -1;
        }
    }

    @Override
    public void onHttpFailed(Request request) {
        // Only ContentSource requests clear the marker; other request types leave a pending page
        // flagged.
        if (request instanceof ContentSource) {
            resetLoadingPage();
        }
    }

    @Override
    public void onChildViewSelected(View child, boolean selected) {
        if (selected) {
            // The child is passed on only while focus lies inside this view; otherwise the
            // recycler view is told nothing is selected. Deselection events are ignored.
            View selectedView = findFocus() == null ? null : child;
            recyclerView.updateChildSelection(selectedView);
        }
    }

    public void refresh() {
        if (adapter.getItemCount() == 0) {
            // With no items, the first page is requested and its results arrive in onDataLoaded;
            // otherwise no request is made, and only the total and the display are refreshed.
            source.getContentSource(getContext(), AppConfig.getInstance()).loadFirstPage(resultCallback);
        } else {
            totalCount = source.getContentSource(getContext(), AppConfig.getInstance()).getTotalCount();
            recyclerView.notifyDataChangedSafely();
        }
    }

    @Override
    public void onDataLoaded(Request request) {
        if (request instanceof ContentSource) {
            updateProgressVisibility();
            ContentResult data = (ContentResult) request.getResult();
            // The total from the response replaces the earlier value and the list redraws.
            // Clearing the marker last lets the next isNeeded check request more.
            totalCount = data.getTotalCount();
            recyclerView.notifyDataChangedSafely();
            resetLoadingPage();
        }
    }

    public void setState(int state) {
        // The state is kept here for click handling and is also passed on to the recycler view.
        this.state = state;
        recyclerView.setState(state);
    }

    @Override
    public void onProtocolFailed(Request request) {
        if (request instanceof ContentSource) {
            resetLoadingPage();
        }
    }
}
