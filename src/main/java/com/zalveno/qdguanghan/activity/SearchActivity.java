/*
 * Runs a search screen driven by an on-screen keyboard: each change to the typed text starts an
 * asynchronous search through SearchDataManager, and contentListener receives the outcome. The
 * shared keyword field holds the latest query, so responses for older text are dropped, while
 * searchType carries the search mode chosen by the keyboard or by a picked recommendation. The
 * recommendation fragment is shown first and is swapped for the result fragment when a response or
 * failure for the current keyword arrives. Keyboard focus moves into whichever fragment is
 * visible, and Back while results are visible clears the keyboard instead of leaving.
 */
package com.zalveno.qdguanghan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.ui.ImeBoard;
import com.zalveno.utils.TongJi;

import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import app.core.framework.request.api.data.SearchResultData;
import app.api.request.SearchContentRequest;
import app.config.AppConfig;
import app.data.SearchDataManager;
import app.shop.detail.SearchRecommendFragment;
import app.shop.detail.SearchResultFragment;

public class SearchActivity extends BaseActivity implements SearchResultFragment.SearchOperator {

    private static final String TAG = "SearchActivity";
    private ImeBoard imeBoard;
    private SearchRecommendFragment hintFragment;
    private SearchResultFragment resultFragment;

    private LinearLayout progressBar;
    private ApiRequest requestQueue;
    /**
     * Latest query sent; each response is compared with it, so a search for "a" finishing after
     * the text became "ab" is ignored.
     */
    private volatile String keyword = null;
    private SearchDataManager searchLoader;
    /**
     * Starts at 1, becomes 0 when a recommended keyword is clicked and takes whatever value the
     * keyboard reports through onSearchTypeChanged; every search sends the current value.
     */
    private int searchType = 1;

    private final AppInstallCallback contentListener = new AppInstallCallback() {
        @Override
        public void onProtocolFailed(Request r) {
            // A failed request for the latest keyword still switches to the result fragment, which
            // hides the progress bar instead of leaving it spinning.
            if (r instanceof SearchContentRequest
                    && TextUtils.equals(keyword, ((SearchContentRequest) r).getKeyword())) {
                Log.w(TAG, "SearchContentList onProtocolFailed");
                showResultFragment();
            }
        }

        @Override
        public void onDataLoaded(Request r) {
            if (r instanceof SearchContentRequest) {
                // Uses equals on keyword directly, unlike the failure branches, which use
                // TextUtils.equals.
                if (keyword.equals(((SearchContentRequest) r).getKeyword())) {

                    SearchResultData data = ((SearchContentRequest) r).getResult();
                    // The response is stored before showResultFragment, because that method hands
                    // searchLoader to the result fragment.
                    searchLoader.addResponse(data);
                    showResultFragment();
                }
            }
        }

        @Override
        public void onHttpFailed(Request r) {
            if (r instanceof SearchContentRequest
                    && TextUtils.equals(keyword, ((SearchContentRequest) r).getKeyword())) {
                Log.w(TAG, "SearchContentList http failed");
                showResultFragment();
            }
        }
    };

    @Override
    protected String getPageName() {

        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppConfig.getInstance().getLayoutStyle() == 1 ? R.layout.activity_search1 : R.layout.activity_search);

        // Every request sent through this queue reports back to contentListener.
        requestQueue = new ApiRequest(contentListener);
        searchLoader = new SearchDataManager();

        initViews();

        handleIntent(getIntent());
    }

    private void setRightFocus(int viewId) {
        imeBoard.setRightFocusedId(viewId);
    }

    private class KeywordClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            CharSequence keyword = ((TextView) v).getText();
            selectKeyword(keyword);
        }
    }

    private void initViews() {
        //搜索键盘
        imeBoard = (ImeBoard) findViewById(R.id.search_activity_imeBoard);
        imeBoard.setTextChangedListener(searchTextWatcher);
        imeBoard.setDVBImeCallback(imeCallback);

        progressBar = (LinearLayout) findViewById(R.id.search_activity_progressBar);

        Spanned hit = Html.fromHtml(getString(R.string.search_hit));
        SpannableString ssb = new SpannableString(hit);
        // Enlarges the last seven characters of the rendered hint to twice the size, so the hint
        // text must be at least seven characters long.
        ssb.setSpan(new RelativeSizeSpan(2f), hit.length() - 7, hit.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ((TextView) findViewById(R.id.dvd_search_activity_hint_tv)).setText(ssb);


        hintFragment = new SearchRecommendFragment();
        hintFragment.setItemClickListener(new KeywordClickListener());

        resultFragment = new SearchResultFragment();


        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Only the hint fragment is attached at start; the result fragment is attached later by
        // replace.
        ft.add(R.id.dvd_search_activity_frag_continer, hintFragment);
        ft.commit();

    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showHintFragment() {
        if (resultFragment.isAdded())
            resultFragment.selectDefaultType();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


        if (hintFragment.isAdded()) {
            ft.show(hintFragment);
        } else {
            // replace detaches the result fragment, so the next showResultFragment finds it not
            // added and replaces it back in.
            ft.replace(R.id.dvd_search_activity_frag_continer, hintFragment);
        }

        ft.commit();

        setRightFocus(-1);
    }

    private void showResultFragment() {
        // Responses can arrive after the activity has begun finishing; touching fragments then is
        // skipped.
        if (isFinishing()) return;

        hideProgress();

        resultFragment.updateData(searchLoader, "222");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


        if (resultFragment.isAdded()) {
            ft.show(resultFragment);
        } else {
            ft.replace(R.id.dvd_search_activity_frag_continer, resultFragment);
        }

        // Allows state loss because a network response can arrive after the activity state is
        // saved, where a plain commit would throw.
        ft.commitAllowingStateLoss();
    }

    private void resetProgress() {
        hideProgress();
    }

    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {


            // Before new text triggers a search, the result type selection is reset and any
            // spinner from an earlier search is hidden.
            if (resultFragment.isAdded()) {
                resultFragment.selectDefaultType();
            }
            resetProgress();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Each edit starts a new search, so rapid typing sends one request per change and only
            // the last keyword's response is shown.
            performSearch();
        }
    };

    private void handleIntent(Intent intent) {
    }

    private void performSearch() {
        // keyword is overwritten even when empty, which makes any pending response fail the
        // keyword match and be discarded.
        keyword = imeBoard.getSearchString();
        if (TextUtils.isEmpty(keyword)) {
            Log.w(TAG, " getSearchResult() keyWord is empty");
            return;
        }
        showProgress();

        TongJi.onEvent(this, "search", keyword);
        searchLoader.searchAsync(getBaseContext(), requestQueue, keyword, searchType);

    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void selectKeyword(CharSequence keyword) {
        if (TextUtils.isEmpty(keyword)) {
            Log.w(TAG, " selectedKeywordSearch() keyword is empty");
            return;
        }
        // Set before the text changes so a search started from that change runs with type 0.
        searchType = 0;

        imeBoard.setSearchString(keyword);
    }

    /**
     * 搜索键盘回调
     */
    private final ImeBoard.ImeCallback imeCallback = new ImeBoard.ImeCallback() {
        @Override
        public void focusContentLast() {
            // Moves focus into whichever fragment is visible; if neither is, focus stays on the
            // keyboard.
            if (hintFragment.isVisible()) {
                hintFragment.requestHotWordFocus();
            } else if (resultFragment.isVisible()) {
                resultFragment.focusLastItem();
            } else {
                Log.w(TAG, "any other frag ?");
            }
        }

        @Override
        public void focusContent() {
            if (hintFragment.isVisible()) {
                hintFragment.requestHotWordFocus();
            } else if (resultFragment.isVisible()) {
                resultFragment.focusResults();
            } else {
                Log.w(TAG, "any other frag ?");
            }
        }

        @Override
        public void onSearchTypeChanged(String s, int i) {
            searchType = i;
        }

        @Override
        public boolean hasFocusableContent() {
            // With hints showing, focus may move only if the hint fragment reports focusable
            // words; otherwise it depends on results being visible.
            if (hintFragment.isVisible()) {
                return hintFragment.isFocusVisible();
            }

            return resultFragment.isVisible();
        }

        @Override
        public void onShowHint() {
            showHintFragment();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // With results visible, Back clears the keyboard instead of closing the screen; any
            // other case falls through to the default handling.
            if (resultFragment.isVisible()) {
                imeBoard.clear();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent reuses this activity, so the previous query is cleared first.
        imeBoard.clear();

        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TongJi.onEvent(this, "openSearch");

    }

    @Override
    public void setTypeFocusId(int viewId) {
        setRightFocus(viewId);

    }
}
