/*
 * Builds a limited-time shopping screen for one menu. onCreate rebuilds the menu (id, parent id,
 * title, background URL) from the launching intent, wires the label strip and the content view to
 * each other, starts the background image load, and then fills both views with the menu's
 * children. The children come from a CategoryModel in MemoryStore when it has any for this id;
 * otherwise a GetMenu request runs and onDataLoaded delivers the result. The two views report
 * selection and focus moves through listeners that keep them in step and slide the frame up or
 * down. A countdown overlay driven by the label view takes focus while it is shown.
 */
package com.zalveno.qdguanghan.activity;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.ui.LimitedShoppingContainerView;
import com.zalveno.qdguanghan.ui.LimitedShoppingLabelsView;
import com.zalveno.qdguanghan.ui.LimitedShoppingRecyclerView;
import com.zalveno.qdguanghan.ui.RoundProgressBar;
import com.zalveno.tvui.volley.ImageLoaderUtil;
import com.zalveno.tvui.volley.ImageRequestHelper;

import app.config.AppConfig;
import app.data.MemoryStore;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import app.api.request.GetMenu;
import sdk.common.net.protocol.api.model.CategoryModel;

import java.util.List;

public class LimitedShoppingActivity extends BaseActivity implements AppInstallCallback {

    /**
     * Menu whose children are shown; built in onCreate from intent extras, not fetched.
     */
    private CategoryModel.ContentProvider menuItem;
    /**
     * Passed to GetMenu.execute; created after initViews and loadBackground, so it is still null
     * while those run.
     */
    private ApiRequest statsTracker;

    private LimitedShoppingLabelsView labelsView;
    private LimitedShoppingContainerView contentView;
    private LinearLayout frameLayout;

    private RelativeLayout fullLayout;
    private TextView countdownTitle;
    private Button countdownButton;
    private RoundProgressBar progressBar;
    /**
     * Item of the open countdown overlay; non-null only while the overlay is open, and
     * hideCountdown treats it as the open flag.
     */
    private CategoryModel.ContentProvider countdownItem;
    /**
     * View that held focus when the overlay opened; hideCountdown refocuses it and clears it.
     */
    private View previousFocus;

    private void showMenus(List<CategoryModel.ContentProvider> list) {
        // An empty list ends the activity after a long toast rather than opening it with no pages.
        if (list.isEmpty()) {
            Toast.makeText(this, "没用可显示数据", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        // Both views get the same list; the listeners in initViews pass indexes between them.
        contentView.setMenus(list);
        labelsView.updateView(list);

    }

    private void requestMenus() {
        GetMenu req = new GetMenu(this, AppConfig.getInstance());
        req.setMenuId(menuItem.getId());
        // With the cache off the menu is requested again each time; the result is handled in
        // onDataLoaded.
        req.setCacheEnabled(false);
        req.execute(statsTracker);
    }

    private void hideCountdown() {
        // Does nothing when no overlay is open, so BACK presses and repeated hide events have no
        // effect.
        if (countdownItem == null)
            return;

        // Restore the focus the overlay took, then drop the reference so the view is not held.
        if (previousFocus != null) {
            previousFocus.requestFocus();
            previousFocus = null;
        }

        countdownItem = null;
        fullLayout.setVisibility(View.GONE);
    }

    private void initViews() {
        this.setContentView(R.layout.activity_limited_shopping);

        frameLayout = (LinearLayout) findViewById(R.id.limited_shopping_frame);

        labelsView = (LimitedShoppingLabelsView) findViewById(R.id.limited_shopping_label);
        labelsView.setOnEventListener(new LimitedShoppingLabelsView.PageEventListener() {
            @Override
            public void onItemSelected(int index, int parent) {
                contentView.setCurrentItem(index);
                contentView.setPageState(index, parent);
            }

            @Override
            public void onItemDown(int keyCode, int dir) {
                // Moving down from the labels focuses the first content list and slides the whole
                // frame up by d_197dp over 300 ms; the content listener below slides it back to 0
                // on FOCUS_UP.
                if (View.FOCUS_DOWN == dir) {
                    View view = contentView.findFirstFocusable();
                    // Only a LimitedShoppingRecyclerView triggers the move; any other focusable
                    // view, or none, leaves focus and the frame unchanged.
                    if (view != null && view instanceof LimitedShoppingRecyclerView) {
                        view.requestFocus();
                        int recycleViewHeight = getResources().getDimensionPixelOffset(R.dimen.d_197dp);
                        frameLayout.animate().translationY(-recycleViewHeight)
                                .setDuration(300).start();
                    }
                }
            }
        });
        // State changes on a label are forwarded to the content page with the same index.
        labelsView.setOnItemStateListener(new LimitedShoppingLabelsView.ItemStateListener() {
            @Override
            public void onItemStateChanged(int index, int state) {
                contentView.setPageState(index, state);
            }
        });

        labelsView.setOnCountdownListener(new LimitedShoppingLabelsView.CountdownListener() {
            @Override
            public void onCountdown(int index, int second, CategoryModel.ContentProvider item) {
                // state 3 shows the countdown overlay, state 5 hides it, anything else updates the progress
                if (3 == index) {
                    // Saved before the button takes focus so that hideCountdown can restore it.
                    previousFocus = LimitedShoppingActivity.this.getWindow()
                            .getDecorView().findFocus();

                    countdownItem = item;
                    countdownTitle.setText(item.getTitle());
                    fullLayout.setVisibility(View.VISIBLE);
                    countdownButton.requestFocus();
                } else if (5 == index){
                    hideCountdown();
                } else {
                    // second is drawn on the ring against the max of 10 set in initViews.
                    progressBar.setProgress(second);
                }
            }
        });

        contentView = (LimitedShoppingContainerView) findViewById(R.id.limited_shopping_content);
        // The content view reports back through the same listener type, in the opposite direction.
        contentView.setOnEventListener(new LimitedShoppingLabelsView.PageEventListener() {
            @Override
            public void onItemSelected(int index, int parent) {
                // Keeps the label highlight on the page the content view moved to.
                labelsView.setItemSelect(index);
            }

            @Override
            public void onItemDown(int keyCode, int dir) {
                if (View.FOCUS_UP == dir) {
                    // keyCode is handed to setFocusItem as given, and the frame slides back to its
                    // resting position.
                    labelsView.setFocusItem(keyCode);
                    frameLayout.animate().translationY(0)
                            .setDuration(300).start();
                }
            }
        });

        fullLayout = (RelativeLayout) findViewById(R.id.limited_shopping_full_layout);
        countdownTitle = (TextView) findViewById(R.id.limited_shopping_countdown_title);
        progressBar = (RoundProgressBar) findViewById(R.id.limited_shopping_progress);

        progressBar.setTextColor(Color.WHITE);
        // ARGB value: black at alpha 0x55, used for the unfilled part of the ring.
        progressBar.setCricleColor(0x55000000);
        progressBar.setCricleProgressColor(Color.WHITE);
        progressBar.setRoundProgressWidth(getResources().getDimension(R.dimen.d_10dp));
        progressBar.setTextSize(getResources().getDimensionPixelOffset(R.dimen.d_23sp));
        // Progress values passed in by onCountdown are measured against this max.
        progressBar.setMax(10);

        countdownButton = (Button) findViewById(R.id.limited_shopping_countdown_button);
        countdownButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // DPAD_CENTER is returned unhandled so the button's click runs; every other key,
                // down or up, is consumed so focus cannot leave the overlay, and BACK on key down
                // closes it.
                if (KeyEvent.KEYCODE_DPAD_CENTER == i)
                    return false;

                if (KeyEvent.ACTION_DOWN == keyEvent.getAction()) {
                    if (KeyEvent.KEYCODE_BACK == i)
                        hideCountdown();
                }

                return true;
            }
        });
        // A click hides the overlay without restoring previousFocus; focus moves to the countdown
        // item in the labels instead, and countdownItem is cleared so a later hideCountdown
        // returns early.
        countdownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fullLayout.setVisibility(View.GONE);
                if (countdownItem != null) {
                    labelsView.setFocusItem(countdownItem);
                    countdownItem = null;
                }
            }
        });

    }

    private void loadBackground() {
        // Errors are ignored, which leaves the window's default background in place.
        ImageLoaderUtil.loadImage(this, menuItem.getBackground(), new ImageRequestHelper.ImageListener() {
            @Override
            public void onResponse(ImageRequestHelper.ImageResponse response, boolean isFromCache) {
                BitmapDrawable bitmap = response.getDrawable();
                // A null drawable leaves both backgrounds as they were.
                if (bitmap != null) {
                    frameLayout.setBackgroundDrawable(bitmap);
                    getWindow().setBackgroundDrawable(null); // 不用张纯黑色图片覆盖了
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
    }

    /**
     * HTTP failures are ignored; no message or retry follows.
     */
    @Override
    public void onHttpFailed(Request request) {

    }

    @Override
    protected String getPageName() {
        return "LimitedShoppingActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras give null, since getStringExtra returns null for an absent key.
        menuItem = new CategoryModel.ContentProvider();
        menuItem.setId(getIntent().getStringExtra("com.zalveno.qdguanghan.activity.MENU.ID"));
        menuItem.setParentId(getIntent().getStringExtra("com.zalveno.qdguanghan.activity.MENU.PARENTID"));
        menuItem.setTitle(getIntent().getStringExtra("com.zalveno.qdguanghan.activity.MENU.TITLE"));
        menuItem.setBackground(getIntent().getStringExtra("com.zalveno.qdguanghan.activity.MENU.BACKGROUND"));
        initViews();
        loadBackground();

        statsTracker = new ApiRequest(this);

        // MemoryStore is keyed by the class name; a cached model with children for this menu id is
        // used directly and no request is sent.
        CategoryModel categoryModel = (CategoryModel) MemoryStore.getInstance().get(CategoryModel.class.getName());
        if (categoryModel != null) {
            List<CategoryModel.ContentProvider> menuList = categoryModel.getChildren(menuItem.getId());
            // An empty child list falls through to a network request instead of closing the
            // screen.
            if (menuList.size() != 0) {
                showMenus(menuList);
                return;
            }
        }

        requestMenus();
    }

    @Override
    public void onDataLoaded(Request request) {
        // Only GetMenu results are handled; its providers go through showMenus, so an empty result
        // closes the activity.
        if (request instanceof GetMenu) {
            CategoryModel categoryModel = (CategoryModel) request.getResult();
            showMenus(categoryModel.getProviders());
        }
    }

    /**
     * Protocol failures are ignored, as HTTP failures are.
     */
    @Override
    public void onProtocolFailed(Request errorResponse) {

    }
}
