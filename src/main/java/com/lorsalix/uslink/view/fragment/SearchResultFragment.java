/*
 * Shows the people matching a keyword. The host calls search, which stores the keyword in
 * currentQuery; if the view does not exist yet, onViewCreated replays that keyword. Every reply is
 * checked against currentQuery, so only the answer to the latest keyword reaches the list.
 * onDestroyView clears the view fields, and replies that arrive later find adapter null and stop.
 */
package com.lorsalix.uslink.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.crypto.ApiClient.ResponseCallback;
import com.lorsalix.uslink.crypto.RequestHost;
import com.lorsalix.uslink.data.api.ApiClient;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.view.adapter.SearchResultAdapter;
import com.lorsalix.uslink.view.res.ResDetailAct;
import com.lorsalix.uslink.widget.other.UISearchLoadingView;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索结果: asks the server for the people matching the keyword (searchUsers) and lists them;
 * a tap opens the person's relation chains (ResDetailAct).
 */
public class SearchResultFragment extends Fragment {

    /**
     * Set in onViewCreated and cleared in onDestroyView, so all three are either set or null
     * together.
     */
    private ListView listView;
    private UISearchLoadingView loadingView;
    private SearchResultAdapter adapter;
    /**
     * The latest keyword asked for; replies to any other keyword are dropped.
     */
    private String currentQuery = "";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_search_result, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.searchResultList);
        loadingView = (UISearchLoadingView) view.findViewById(R.id.searchLoadingV);
        adapter = new SearchResultAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The extra carries the adapter's result at the tapped row for the detail screen
                // to read.
                Intent intent = new Intent(getActivity(), ResDetailAct.class);
                intent.putExtra("userInfo", adapter.getResult(position));
                startActivity(intent);
            }
        });
        // A search asked for before the view existed runs now.
        search(currentQuery, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these releases the views. Pending search callbacks then see adapter == null and
        // return instead of touching a destroyed layout.
        listView = null;
        loadingView = null;
        adapter = null;
    }

    /**
     * Searches for the keyword; may be called before the view exists, in which case the search
     * runs once it does. A submitted keyword is stored in the search history. An empty keyword
     * clears the results.
     */
    public void search(String keyword, boolean submit) {
        // A null keyword becomes "" and spaces are trimmed, so " Ann " and "Ann" count as the same
        // query in the stale-reply check.
        final String query = keyword == null ? "" : keyword.trim();
        currentQuery = query;
        if (submit && !TextUtils.isEmpty(query)) {
            // History is written before the view check, so a keyword submitted while there is no
            // view is still recorded.
            DataUtils.addSearchHistory(query, System.currentTimeMillis());
        }
        // Without a view or an activity, only the keyword is kept. onViewCreated reruns it with
        // submit false, so the history entry is not added twice.
        if (adapter == null || getActivity() == null) {
            return;
        }
        if (TextUtils.isEmpty(query)) {
            adapter.setResults(new ArrayList<DataUtils.UserInfo>());
            loadingView.setVisibility(View.GONE);
            return;
        }
        loadingView.setMode(UISearchLoadingView.LoadingState.LOADING);
        loadingView.setVisibility(View.VISIBLE);

        ApiClient.UserInfo account = MainApp.getInstance().accountInfo;
        // The host activity must implement RequestHost, or this cast throws ClassCastException.
        // The account fields may be null when no one is signed in.
        ApiClient.getInstance().searchUsers((RequestHost) getActivity(), account.userId, account.token,
                new ApiClient.SearchParams(query, "", null, 2, 1, 20), new ResponseCallback() {
                    @Override
                    public void onSuccess(String resultData) {
                        // Drops stale replies: if the user searches "an" and then "ann", the reply
                        // for "an" arrives with currentQuery already "ann" and is ignored.
                        if (!query.equals(currentQuery) || adapter == null) {
                            return;
                        }
                        List<DataUtils.UserInfo> users = new ArrayList<>();
                        // A reply that fails to parse or reports failure leaves users empty, which
                        // shows the none-found state.
                        try {
                            DataUtils.ApiResponse response = DataUtils.parseFriendList(resultData);
                            if (response.isSuccess()) {
                                users = ((DataUtils.UserListResult) response.data).users;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showResults(users);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (!query.equals(currentQuery) || adapter == null) {
                            return;
                        }
                        // A failed request shows the same none-found state as an empty result.
                        showResults(new ArrayList<DataUtils.UserInfo>());
                    }
                });
    }

    /**
     * Callers check adapter first, and adapter and loadingView are set and cleared together, so
     * loadingView is non-null here.
     */
    private void showResults(List<DataUtils.UserInfo> users) {
        adapter.setResults(users);
        if (users.isEmpty()) {
            loadingView.setMode(UISearchLoadingView.LoadingState.NONE_FOUND);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }
}
