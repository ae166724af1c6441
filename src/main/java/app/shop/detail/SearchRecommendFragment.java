package app.shop.detail;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.item.PageFactory;
import com.zalveno.qdguanghan.ui.RowWrapLayout;
import com.zalveno.tvui.widget.FocusRelativeLayout;

import app.config.AppConfig;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import app.store.core.net.api.response.HotWordData;
import app.core.data.net.api.model.content.ContentItem;
import app.api.request.GetHotWords;
import app.dialog.ChildSelectListener;

import java.util.ArrayList;

public class SearchRecommendFragment extends Fragment {
    private FocusRelativeLayout mFocusRel;
    private LinearLayout contentLayout;
    private RowWrapLayout hotWordWrap;
    private View.OnClickListener itemClickListener;
    private final AppInstallCallback hotWordCallback = new AppInstallCallback() {
        @Override
        public void onProtocolFailed(Request request) {
            Log.w("SearchRecommendFrag", "onProtocolFailed() 获取热词数据失败...");
        }

        @Override
        public void onDataLoaded(Request request) {
            // Only GetHotWords responses are shown; any other request reported to this callback is
            // ignored.
            if (request instanceof GetHotWords) {
                GetHotWords getHotWords = (GetHotWords)request;
                HotWordData hotWordData = getHotWords.getResult();
                showRecommendData(hotWordData);
            }

        }

        @Override
        public void onHttpFailed(Request request) {
            Log.w("SearchRecommendFrag", "onHttpFailed() 获取热词数据失败...");
        }
    };

    private void initViews(View rootView) {
        mFocusRel = rootView.findViewById(R.id.frag_search_recommend_focusRel);
        // Starts hidden; showRecommendData reveals it once some content has been added.
        mFocusRel.setVisibility(View.GONE);
        mFocusRel.setFocusHighlightDrawable(R.drawable.button_focus_highlight);
        // Selection changes are forwarded only to children that implement ChildSelectListener.
        mFocusRel.setOnChildViewSelectedListener((View selectedView, boolean hasFocus) -> {
            if (selectedView instanceof ChildSelectListener) {
                ChildSelectListener drawChild = (ChildSelectListener) selectedView;
                drawChild.onChildViewSelected(selectedView, hasFocus);
            }
        });
        contentLayout = rootView.findViewById(R.id.search_recommend_frag_content_linLay);
        hotWordWrap = rootView.findViewById(R.id.search_recommend_frag_hotword_wrap);
    }

    private void requestHotWords(Handler handler) {
        if (getActivity() != null) {
            GetHotWords getHotWords = new GetHotWords(getActivity(), AppConfig.getInstance());
            getHotWords.execute(handler);
        }
    }

    private void showHotWords(String[] hotWords) {
        if (hotWords == null) {
            Log.w("SearchRecommendFrag", "initHotword() hotWordArr is null");
        } else {
            int total = hotWords.length;
            if (total <= 0) {
                Log.w("SearchRecommendFrag", "initHotword() hotWordArr is empty");
            } else {
                Activity activity = this.getActivity();
                if (activity != null) {
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService("layout_inflater");

                    for (int i = 0; i < total; ++i) {
                        if (!TextUtils.isEmpty(hotWords[i])) {
                            // Inflated with no parent, so the wrap supplies the layout params when
                            // the view is added.
                            TextView textView = (TextView) inflater.inflate(R.layout.item_search_hot, (ViewGroup) null);
                            textView.setText(hotWords[i]);
                            if (itemClickListener != null) {
                                textView.setOnClickListener(itemClickListener);
                            }

                            // addView appends, so calling this again adds words after those
                            // already present.
                            this.hotWordWrap.addView(textView);
                        }
                    }

                    // Made visible only if at least one non-empty word was added; null or empty
                    // entries are skipped, so an all-empty array leaves the wrap hidden.
                    if (this.hotWordWrap.getChildCount() > 0) {
                        this.hotWordWrap.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.w("SearchRecommendFrag", "initHotword() activity is exit");
                }
            }
        }

    }

    private void showRecommendData(HotWordData hotWordData) {
        if (hotWordData == null) {
            Log.w("SearchRecommendFrag", "initRecommendData() data is null");
        } else {
            showRecommendImages(hotWordData.getRecommends());
            showHotWords(hotWordData.getHotWords());
            // The focus container is shown only if at least one section ended up visible;
            // otherwise it stays GONE from initViews, and requestHotWordFocus just logs.
            if (contentLayout.getVisibility() == View.VISIBLE || hotWordWrap.getVisibility() == View.VISIBLE) {
                mFocusRel.setVisibility(View.VISIBLE);
            }

        }
    }

    private void showRecommendImages(ArrayList<ContentItem> recommends) {
        if (recommends == null) {
            Log.d("SearchRecommendFrag", "initRecommendImg() recommends is null");
        } else if (recommends.isEmpty()) {
            Log.d("SearchRecommendFrag", "initRecommendImg() recommends isEmpty");
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(30, 0, 30, 0);
            int count = recommends.size();

            View item;
            // At most three recommends are rendered. If getActivity() returns null mid-loop, the loop stops
            // but items already added stay.
            for (int i = 0; i < count && i < 3; ++i) {
                ContentItem contentItem = recommends.get(i);
                if (getActivity() == null) {
                    break;
                }

                item = PageFactory.getInstance().createPage(contentItem, getActivity()).getView(1, null);
                contentLayout.addView(item, params);
            }

            if (contentLayout.getChildCount() > 0) {
                contentLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request starts here with hotWordCallback. If getActivity() returns null nothing is requested
        // and the fragment stays hidden.
        Handler handler = new ApiRequest(hotWordCallback);
        this.requestHotWords(handler);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Style 1 picks the alternate layout; both layouts must define the ids that initViews
        // looks up.
        int styleType = AppConfig.getInstance().getLayoutStyle();
        int layoutId = styleType == 1 ? R.layout.layout_fragment_search_recommend1 : R.layout.layout_fragment_search_recommend;
        View rootView = inflater.inflate(layoutId, container, false);
        this.initViews(rootView);
        return rootView;
    }

    /**
     * Valid only after onCreateView has set mFocusRel.
     */
    public boolean isFocusVisible() {
        return this.mFocusRel.getVisibility() == View.VISIBLE;
    }

    public void requestHotWordFocus() {
        if (mFocusRel.getVisibility() == View.VISIBLE) {
            mFocusRel.requestFocus();
        } else {
            Log.w("SearchRecommendFrag", " no one can hold the focus");
        }

    }

    /**
     * Read when hot-word views are built, so it must be set before data arrives; views built
     * earlier get no listener.
     */
    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
