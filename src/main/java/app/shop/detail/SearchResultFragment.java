package app.shop.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.AppDetailActivity;
import com.zalveno.qdguanghan.activity.ContentActivity;
import com.zalveno.qdguanghan.activity.ShopDetailActivityV2;
import com.zalveno.qdguanghan.activity.StartActivity;
import com.zalveno.qdguanghan.player.PlayInfoFactory;
import com.zalveno.tvui.widget.FocusGridView;

import app.config.SettingsStore;
import app.config.adapter.GenericGridAdapter;
import app.data.LocalAppManager;
import app.data.RecordItem;
import app.data.RecordStore;
import app.data.SearchDataManager;
import app.storage.ResultContent;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import app.api.request.BaseRequest;
import app.core.data.net.api.model.PlayInfoResponse;
import app.core.data.net.api.model.content.ContentItem;
import app.intent.IntentLauncher;
import common.app.util.AnimationFactory;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows search results in a grid filtered by type tabs. The host activity must implement
 * SearchOperator, since onAttach casts to it.
 */
public class SearchResultFragment extends Fragment implements AppInstallCallback {

    public interface SearchOperator {
        void setTypeFocusId(int typeId);
    }

    private class ResultClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Activity activity = requireActivity();
            ResultContent content = (ResultContent) v.getTag();
            String type = content.getType();
            // Dispatches on the type string. APP opens the detail page unless the content is
            // cached, in which case its package is launched directly.
            if (String.valueOf(ContentItem.ContentType.APP).equals(type)) {
                if (!content.isCached()) {
                    AppDetailActivity.start(getActivity(), content.getContentId(), -1);
                } else {
                    LocalAppManager.launchApp(activity, content.getPackName());
                }
            } else if ("333".equals(type)) {
                LocalAppManager.launchApp(activity, content.getPackName());
            } else if (String.valueOf(ContentItem.ContentType.VIDEO).equals(type) ||
                    String.valueOf(ContentItem.ContentType.SHOW).equals(type) ||
                    String.valueOf(ContentItem.ContentType.LIVE).equals(type) ||
                    String.valueOf(ContentItem.ContentType.NEWS).equals(type)) {
                Intent playIntent = PlayInfoFactory.getInstance().buildIntent(activity, content.getContentId(), content.getName(), ContentItem.ContentType.fromName(type), 0, new SettingsStore(getActivity()).getTagRate(), 0, "", "", "");
                activity.startActivity(playIntent);

            } else if (String.valueOf(ContentItem.ContentType.SUBMENU).equals(type)) {
                Intent intent = new Intent(activity, StartActivity.class);
                JSONObject jsonObj = new JSONObject();
                // If put fails, the trace is printed and the intent is still sent with whatever
                // JSON was built.
                try {
                    jsonObj.put("contentid", content.getContentId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.putExtra("data", jsonObj.toString());
                startActivity(intent);

            } else if (String.valueOf(ContentItem.ContentType.MOVIE).equals(type) ||
                    String.valueOf(ContentItem.ContentType.TV).equals(type)) {
                ContentActivity.launch(activity, content.getContentId());
            } else if (String.valueOf(ContentItem.ContentType.SHOP).equals(type)) {
                Intent intent = new Intent();
                intent.setClass(activity, ShopDetailActivityV2.class);
                intent.putExtra("contentid", content.getContentId());
                activity.startActivity(intent);
            } else {
                Log.w("SearchResultFrag", "ResultOnclickListener 未处理类型： " + type);
                Toast.makeText(getActivity(), "出错了 >_< , 试试别的吧 .", Toast.LENGTH_SHORT).show();
            }

            // 添加历史记录
            RecordItem recordItem = RecordItem.fromLocalApp("history", content);
            // A history record is attempted for every click, including unhandled types;
            // fromLocalApp may yield null, and then nothing is stored.
            if (recordItem != null) {
                RecordStore.addRecord(getActivity(), recordItem);
            }
        }
    }

    private SearchOperator operator;

    private FocusGridView resultGrid;

    private TextView noDataHint;

    private ViewGroup typeWrapper;

    private SearchDataManager searchResults;

    private GenericGridAdapter<ResultContent> resultAdapter;

    private String selectedType = null;

    private View focusedView = null;

    private String keyword = "";

    /**
     * A recycled view is refilled in place; only a null reuse inflates a new row.
     */
    private View createResultView(ResultClickListener onClick, int index, ResultContent element, View reuse, ViewGroup parent) {
        View itemView;
        if (reuse == null) {
            LayoutInflater layoutInflater = requireActivity().getLayoutInflater();
            itemView = layoutInflater.inflate(R.layout.item_search_result, null);

        } else {
            itemView = reuse;
        }

        TextView nameView = (TextView) itemView.findViewById(R.id.item_search_result_name_tv);
        nameView.setText(element.getName());
        // ResultClickListener reads this tag, so it must be the ResultContent shown in the row.
        nameView.setTag(element);
        nameView.setOnClickListener(onClick);

        TextView typeView = (TextView) itemView.findViewById(R.id.item_search_result_type_tv);
        typeView.setText(element.getShowType());

        return itemView;
    }

    private void playSearchResult(PlayInfoResponse response, ResultContent content) {
        if (response == null) {
            Toast.makeText(getActivity(), "获取数据失败，无法播放", Toast.LENGTH_LONG).show();
        } else {
            // First tries to launch from the play URL; only when that returns false is
            // AnimationFactory used with the same URL.
            boolean ok = IntentLauncher.startFromJson(getActivity(), response.getPlayInfo().getJson().toString());
            if (!ok) {
                AnimationFactory.play(getActivity(), content.getContentId(), content.getType(), content.getName(), response.getPlayInfo().getJson().toString());
            }
        }
    }

    private void updateTypeVisibility(SearchDataManager searchResults) {
        // If the "222" list is missing or empty, the whole tab row is hidden. Otherwise each tab
        // is shown only when its tagged type has results, and the row is made visible at the first
        // such tab.
        if (searchResults.getResultsByType("222") == null || searchResults.getResultsByType("222").isEmpty()) {
            typeWrapper.setVisibility(View.GONE);
        } else {
            int count = typeWrapper.getChildCount();
            for (int i = 0; i < count; ++i) {
                View typeView = typeWrapper.getChildAt(i);
                List<ResultContent> contentList = searchResults.getResultsByType((String) typeView.getTag());
                if (contentList == null || contentList.isEmpty()) {
                    typeView.setVisibility(View.GONE);
                } else {
                    typeView.setVisibility(View.VISIBLE);
                    if (View.GONE == typeWrapper.getVisibility()) {
                        typeWrapper.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private void selectType(String type) {
        // Skips the work when the same type is chosen again. type must be non-null because equals
        // is called on it.
        if (selectedType == null || !selectedType.equals(type)) {
            selectedType = type;
            int count = typeWrapper.getChildCount();
            for (int i = 0; i < count; ++i) {
                TextView view = (TextView) typeWrapper.getChildAt(i);
                if (type.equals(view.getTag())) {
                    view.setSelected(true);
                } else {
                    view.setSelected(false);
                }
            }
        }
    }

    private void initViews(View rootView) {
        noDataHint = rootView.findViewById(R.id.search_result_frag_nodata_hint_tv);
        resultGrid = rootView.findViewById(R.id.search_result_frag_fgv);
        setupResultGrid();
        typeWrapper = rootView.findViewById(R.id.search_result_frag_type_wrapper_linLay);
        setupTypeFocus();
        // The initial selection is "222"; selectDefaultType restores the same one.
        selectType("222");
    }

    private void showNoData() {
        typeWrapper.setVisibility(View.GONE);
        noDataHint.setVisibility(View.VISIBLE);
        operator.setTypeFocusId(-1);
    }

    private void showResults(List<ResultContent> contentList) {
        if (contentList == null || contentList.isEmpty()) {
            showNoData();
        } else {
            noDataHint.setVisibility(View.GONE);
            resultAdapter.setItems(contentList);
            resultAdapter.notifyDataSetChanged();
            resultGrid.setVisibility(View.VISIBLE);

            // The first tab's id is always reported to the operator. The loop stops at the tab
            // matching selectedType, and the grid's left focus is pointed at that tab.
            int count = typeWrapper.getChildCount();
            for (int i = 0; i < count; ++i) {
                if (i == 0) {
                    operator.setTypeFocusId(typeWrapper.getChildAt(i).getId());
                }
                View view = typeWrapper.getChildAt(i);
                // selectedType is non-null here because loadResults assigns it just before calling
                // showResults.
                if (selectedType.equals(view.getTag())) {
                    resultGrid.setNextFocusLeftId(view.getId());
                    break;
                }
            }
        }
    }

    private void loadResults(SearchDataManager searchResults, String type) {
        resultGrid.setVisibility(View.GONE);
        resultGrid.resetFocus();
        noDataHint.setVisibility(View.GONE);
        // Cleared so that, when no results remain, the next selectType call always re-applies
        // selection instead of matching a stale type.
        selectedType = null;
        updateTypeVisibility(searchResults);
        if (searchResults.getResultsByType("222") == null || searchResults.getResultsByType("222").isEmpty()) {
            showNoData();
        } else {
            selectedType = type;
            showResults(searchResults.getResultsByType(type));
        }
    }

    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focusing a tab remembers it for focusLastItem and reloads the grid with that tab's
            // type. Losing focus only redraws the row.
            if (hasFocus) {
                focusedView = v;
                String type = (String) v.getTag();
                selectType(type);
                loadResults(searchResults, type);
            }
            typeWrapper.invalidate();
        }
    };

    private void setupResultGrid() {
        ResultClickListener onClick = new ResultClickListener();
        resultAdapter = new GenericGridAdapter<>();
        resultGrid.setAdapter(resultAdapter);
        resultGrid.setFocusHighlightDrawable(R.drawable.button_focus_highlight);
        resultGrid.setFocusMovingDuration(200L);
        resultGrid.setOnKeyListener(this::onGridKey);
        resultAdapter.setRenderer((index, element, reuse, parent) -> createResultView(onClick, index, element, reuse, parent));
    }

    private void setupTypeFocus() {
        int count = typeWrapper.getChildCount();
        for (int i = 0; i < count; ++i) {
            TextView view = (TextView) typeWrapper.getChildAt(i);
            view.setOnFocusChangeListener(focusListener);
        }
    }

    /**
     * DPAD_LEFT on key-down is consumed, so focus goes back to the last focused tab rather than to
     * the default left neighbour.
     */
    private boolean onGridKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    focusLastItem();
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // searchResults must already have been supplied by updateData, because loadResults
        // dereferences it.
        loadResults(searchResults, keyword);
    }

    /**
     * Goes to the grid only when it is showing; otherwise focus lands on the tab row.
     */
    public void focusResults() {
        if (resultGrid.getVisibility() == View.VISIBLE) {
            resultGrid.requestFocus();
        } else {
            typeWrapper.requestFocus();
        }
    }

    /**
     * With no tab focused since the last updateData, focus goes to the tab row as a whole.
     */
    public void focusLastItem() {
        if (focusedView == null) {
            typeWrapper.requestFocus();
        } else {
            focusedView.requestFocus();
        }
    }

    @Override
    public void onProtocolFailed(Request request) {
        Toast.makeText(getActivity(), "获取数据失败，无法播放", Toast.LENGTH_LONG).show();
    }

    /**
     * Clears focusedView so focusLastItem falls back to the whole tab row. Reloads at once only
     * when isAdded() returns true; otherwise onViewCreated loads the stored values.
     */
    public void updateData(SearchDataManager searchResults, String keyword) {
        this.searchResults = searchResults;
        focusedView = null;
        this.keyword = keyword;
        if (isAdded()) {
            loadResults(this.searchResults, keyword);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            operator = (SearchOperator)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement SearchOperator");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ApiRequest(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_fragment_search_result, container, false);
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onDataLoaded(Request request) {
        // Assumes every request here is a BaseRequest whose tag is the clicked ResultContent.
        playSearchResult((PlayInfoResponse)request.getResult(), (ResultContent)((BaseRequest)request).getTag());
    }

    @Override
    public void onHttpFailed(Request request) {
        Toast.makeText(getActivity(), "获取数据失败，无法播放", Toast.LENGTH_LONG).show();
    }

    public void selectDefaultType() {
        selectType("222");
    }

}
