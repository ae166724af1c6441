/*
 * Shows the sub-categories of one menu entry as pages with a label indicator, taking the category
 * tree from the MemoryStore cache or from a GetMenu request. onCreate rebuilds the menu entry from
 * saved state or intent extras, then either shows the pages at once or sends a request that is
 * handled in onDataLoaded, which may cache the tree and then calls showCategoryPages. initViews
 * cross-links the page container and the indicator so that selection and focus pass between them,
 * and focus on the indicator slides the main layout. onEdge shows a blinking prompt naming the
 * neighbouring page when focus reaches a page edge.
 */
package com.zalveno.qdguanghan.activity;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.CategoryPage;
import com.zalveno.qdguanghan.ui.LabelContainer;
import com.zalveno.qdguanghan.ui.LimitedShoppingLabelsView;
import com.zalveno.qdguanghan.ui.PagesContainer;
import com.zalveno.qdguanghan.ui.TextViewVertical;

import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import sdk.common.net.protocol.api.model.CategoryModel;
import app.api.request.GetMenu;
import app.config.AppConfig;
import app.data.MemoryStore;

import java.util.List;

public class CategoryActivity extends BaseActivity implements AppInstallCallback,
        CategoryPage.OnChangeInfoListener {

    private PagesContainer pageContainer;
    private TextViewVertical leftText, rightText;
    private TextView titleText, productCountText;
    /**
     * Menu entry whose children become the pages; only its id, parent id and title are set, from
     * the intent or the saved state.
     */
    private CategoryModel.ContentProvider menuInfo;
    private View mainLayout, leftPrompt, leftArrow, rightPrompt, rightArrow;
    private LabelContainer pageIndicator;
    private ApiRequest requestDispatcher;
    /**
     * Whole category tree, cached in MemoryStore under the CategoryModel class name so a later
     * instance can skip the request.
     */
    private CategoryModel categoryModel;

    private void initViews() {
        setContentView(R.layout.activity_category);
        mainLayout = findViewById(R.id.category_layout_main);
        leftPrompt = findViewById(R.id.category_left_prompt);
        leftArrow = findViewById(R.id.category_left_arrow);
        rightPrompt = findViewById(R.id.category_right_prompt);
        rightArrow = findViewById(R.id.category_right_arrow);
        leftText = (TextViewVertical) findViewById(R.id.category_left_text);
        rightText = (TextViewVertical) findViewById(R.id.category_right_text);
        titleText = (TextView) findViewById(R.id.category_title);
        productCountText = (TextView) findViewById(R.id.category_product_count);
        pageIndicator = (LabelContainer) findViewById(R.id.category_page_indicator);
        // Focus entering the indicator brings the top bar back, and focus leaving it slides the
        // layout up.
        pageIndicator.setOnHoldFocusListener(receiveFocus -> setTopBarVisible(receiveFocus));
        pageContainer = (PagesContainer) findViewById(R.id.category_page_container);
        pageContainer.setOnEventListener(new LimitedShoppingLabelsView.PageEventListener() {

            @Override
            public void onItemSelected(int pagerIdx, int pageIdx) {
                // Keeps the highlighted label in step with the page the container selected.
                pageIndicator.setCurrentLabel(pagerIdx);
            }

            @Override
            public void onItemDown(int pageIdx, int direction) {
                // Only an upward move out of a page returns focus to that page's label; other
                // directions are left to the container.
                if (View.FOCUS_UP == direction) {
                    pageIndicator.focusLabel(pageIdx);
                }
            }
        });
        pageIndicator.setPager(pageContainer);
    }

    private void setTopBarVisible(boolean visible) {
        ViewPropertyAnimator animator;
        if (visible) {
            // An all-zero rect matches neither edge test in onEdge, so this call only hides both
            // prompts when the bar comes back.
            onEdge(new Rect(0, 0, 0, 0));
            animator = mainLayout.animate().translationY(0).setDuration(300);
        } else {
            // The hidden state moves the layout up by the d_71dp dimension in pixels; showing it
            // resets the translation to 0, both over 300 ms.
            int offset = getResources().getDimensionPixelOffset(R.dimen.d_71dp);
            animator = mainLayout.animate().translationY(-offset).setDuration(300);
        }
        animator.start();
    }

    private void selectFirstPage() {
        pageIndicator.focusLabel(0);
    }

    static void logDebug(String log) {
        System.out.println("zzzzz " + log);
    }

    private void showCategoryPages() {
        // Clearing first lets this run again after a later reply without duplicating labels or
        // pages.
        pageIndicator.removeAllLabels();
        pageContainer.removeAllViews();
        titleText.setText(menuInfo.getTitle());

        // Labels and pages are added in the same order, so with three children label i and page i
        // both cover indices 0 to 2, which onItemSelected and focusLabel rely on.
        List<CategoryModel.ContentProvider> childMenuList = categoryModel.getChildren(menuInfo.getId());
        int count = childMenuList.size();
        for (int i = 0; i < count; i++) {
            CategoryModel.ContentProvider provider = childMenuList.get(i);
            CategoryPage page = new CategoryPage(this, provider);
            page.setOnChangeInfoListener(CategoryActivity.this);
            pageIndicator.addLabel(page);
            pageContainer.addPage(i, page);
        }

        pageContainer.notifyPagesChanged();
        // Posted with a 100 ms delay so the first label is focused on a later pass of the UI
        // thread, after notifyPagesChanged has returned.
        pageIndicator.postDelayed(new Runnable() {

            @Override
            public void run() {
                selectFirstPage();
            }
        }, 100);
    }

    @Override
    public void onHttpFailed(Request request) {
    }

    @Override
    public void onDataLoaded(Request request) {
        logDebug("p onProtocolSucceed : " + request);
        if (request instanceof GetMenu) {
            categoryModel = ((GetMenu) request).getResult();
            // A non-empty root child list is taken as the full tree: it is cached, and if this
            // menu is still missing it is requested on its own and the pages wait for that reply.
            if (!categoryModel.getChildren("0").isEmpty()) {
                MemoryStore.getInstance().put(CategoryModel.class.getName(), categoryModel);
                if (null == categoryModel.findMenu(menuInfo.getId())) {
                    requestCategory(menuInfo.getId());
                    return;
                }
            } else {
                // With no root children, menuInfo is added to the providers list, whose size also
                // bounds the right-edge prompt in onEdge.
                categoryModel.getProviders().add(menuInfo);
            }

            showCategoryPages();
        }
    }

    @Override
    public void onProtocolFailed(Request request) {
    }

    @Override
    public void onChangeInfo(CategoryPage page, int currentPage, int countPage) {
        // Reports from pages other than the current child are ignored; for currentPage 2 and
        // countPage 5 the text reads "2/5".
        if (page.equals(pageContainer.getCurrentChild())) {
            StringBuffer b = new StringBuffer();
            b.append(currentPage + "/" + countPage);
            productCountText.setText(b);
        }
    }

    // Shows the jump prompt towards the neighbouring page when the focus sits at a page edge
    @Override
    @SuppressLint("SetTextI18n")
    public void onEdge(Rect focusRect) {
        // Both prompts are hidden on every call, so a prompt stays visible only while the latest
        // focus rect marks an edge.
        leftPrompt.setVisibility(View.GONE);
        rightPrompt.setVisibility(View.GONE);

        // No prompt appears while the indicator holds focus.
        if (pageIndicator.isHoldingFocus()) {
            return;
        }

        int pageIndex = 0;
        CategoryPage page;
        // A left value of exactly 1 is the left-edge test; with current item 2 the prompt names
        // page 1, and item 0 shows nothing.
        if (1 == focusRect.left && pageContainer.getCurrentItem() > 0) {
            if (View.GONE != leftPrompt.getVisibility()) {
                return;
            }
            pageIndex = pageContainer.getCurrentItem();
            page = pageContainer.getPage(pageIndex - 1);
            // Without a neighbouring page no prompt is shown.
            if (null == page) {
                return;
            }
            leftPrompt.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.blink);
            leftArrow.startAnimation(anim);
            leftText.setText("按左键跳至" + page.getTitle());
        } else if (1 == focusRect.right
                && categoryModel.getProviders().size() - 1 > pageContainer.getCurrentItem()) {
            if (View.GONE != rightPrompt.getVisibility()) {
                return;
            }
            pageIndex = pageContainer.getCurrentItem();
            // With 4 providers and current item 2 the test 3 > 2 passes and page 3 is named; at
            // item 3 no prompt is shown.
            page = pageContainer.getPage(pageIndex + 1);
            if (null == page) {
                return;
            }
            rightPrompt.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.blink);
            rightArrow.startAnimation(anim);
            rightText.setText("按右键调至" + page.getTitle());
        }
    }

    private void requestCategory(String id) {
        // Each request is built fresh and run through the shared dispatcher; the id "0" asks for
        // the root menu.
        GetMenu request = new GetMenu(getBaseContext(), AppConfig.getInstance());
        request.setMenuId(id);
        request.execute(requestDispatcher);
    }

    @Override
    protected String getPageName() {
        return "CategoryActivity";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The intent extras are copied under the same keys, so onCreate reads the same values from
        // either source.
        outState.putString("com.zalveno.qdguanghan.activity.MENU.ID",
                getIntent().getStringExtra("com.zalveno.qdguanghan.activity.MENU.ID"));
        outState.putString("com.zalveno.qdguanghan.activity.MENU.PARENTID",
                getIntent().getStringExtra("com.zalveno.qdguanghan.activity.MENU.PARENTID"));
        outState.putString("com.zalveno.qdguanghan.activity.MENU.TITLE",
                getIntent().getStringExtra("com.zalveno.qdguanghan.activity.MENU.TITLE"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        menuInfo = new CategoryModel.ContentProvider();
        if (null != savedInstanceState) {
            menuInfo.setId(savedInstanceState.getString("com.zalveno.qdguanghan.activity.MENU.ID"));
            menuInfo.setParentId(savedInstanceState.getString("com.zalveno.qdguanghan.activity.MENU.PARENTID"));
            menuInfo.setTitle(savedInstanceState.getString("com.zalveno.qdguanghan.activity.MENU.TITLE"));
        } else {
            menuInfo.setId(getIntent().getStringExtra("com.zalveno.qdguanghan.activity.MENU.ID"));
            menuInfo.setParentId(getIntent().getStringExtra("com.zalveno.qdguanghan.activity.MENU.PARENTID"));
            menuInfo.setTitle(getIntent().getStringExtra("com.zalveno.qdguanghan.activity.MENU.TITLE"));
        }

        // Must exist before any requestCategory call, since requests execute through it; the
        // activity passes itself in.
        requestDispatcher = new ApiRequest(this);
        categoryModel = (CategoryModel) MemoryStore.getInstance().get(CategoryModel.class.getName());
        // Without a cached model the root menu is requested first
        if (null == categoryModel) {
            requestCategory("0");
        } else if (null != categoryModel.findMenu(menuInfo.getId())) {
            // The cached tree already holds this menu, so the pages are built with no request.
            showCategoryPages();
        } else {
            // The cached tree lacks this menu, so only this menu is requested and onDataLoaded
            // decides how to use the reply.
            requestCategory(menuInfo.getId());
        }
    }
}
