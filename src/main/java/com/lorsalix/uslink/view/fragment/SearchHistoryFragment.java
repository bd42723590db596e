/*
 * Shows the saved search keywords as a flat list without index bar or sticky headers, with the
 * last stored entry first. Picking a keyword is forwarded to the Listener. Removing a keyword or
 * clearing the history reloads the list from DataUtils through refreshList, which also switches
 * between the list and an empty view.
 */
package com.lorsalix.uslink.view.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.view.adapter.SearchHistoryAdapter;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.indexablerv.IndexableLayout;

public class SearchHistoryFragment extends Fragment {

    private SearchHistoryAdapter historyAdapter;
    private Listener listener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_search_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        IndexableLayout indexableLayout = (IndexableLayout) view.findViewById(R.id.indexableL);
        // A selected keyword is dropped silently when no listener is set.
        historyAdapter = new SearchHistoryAdapter(getContext(), new SearchHistoryAdapter.SearchActionListener() {
            @Override
            public void onKeywordSelected(String keyword) {
                if(listener != null) {
                    listener.onItemSelected(keyword);
                }
            }
            @Override
            public void onKeywordRemoved(String keyword) {
                refreshList();
            }
        });
        indexableLayout.setLayoutManager(new LinearLayoutManager(getContext()));
        indexableLayout.setIndexBarVisibility(false);
        indexableLayout.setStickyEnable(false);
        indexableLayout.setAdapter(historyAdapter);

        view.findViewById(R.id.clear_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is reloaded only when clearing reports success.
                if(DataUtils.clearSearchHistory()) {
                    refreshList();
                }
            }
        });

        // Initial fill; both the view and the adapter that refreshList needs exist from here on.
        refreshList();
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Public and guarded because it can be called before the view is created or after it is
     * destroyed, and then it does nothing.
     */
    public void refreshList() {
        if (getView() == null)
            return;
        if(null == historyAdapter)
            return;
        List<SearchHistoryAdapter.HistoryItem> items = new ArrayList<>();
        JSONArray histArray = DataUtils.loadSearchHistory();
        // Walks the stored array from its end, so the last stored entry is shown first. Each entry
        // is read from its "key" and "time" fields.
        for(int i = histArray.size() - 1; i >= 0; --i) {
            JSONObject object = histArray.getJSONObject(i);
            items.add(new SearchHistoryAdapter.HistoryItem(object.getString("key"), object.getLong("time")));
        }
        historyAdapter.setDatas(items);

        // An empty history hides l1, l2 and the list and shows empty_view. Any entries reverse
        // this.
        if(items.size() == 0) {
            getView().findViewById(R.id.l1).setVisibility(View.GONE);
            getView().findViewById(R.id.l2).setVisibility(View.GONE);
            getView().findViewById(R.id.indexableL).setVisibility(View.GONE);
            getView().findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        }else {
            getView().findViewById(R.id.l1).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.l2).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.indexableL).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.empty_view).setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing beyond the default, so the list is not reloaded on resume and changes only
     * through refreshList.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    public interface Listener {
        void onItemSelected(String keyword);
    }
}
