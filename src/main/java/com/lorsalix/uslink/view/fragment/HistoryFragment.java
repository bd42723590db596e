/*
 * Shows the call log in a ListView, reloading it from DataUtils each time the fragment resumes.
 */
package com.lorsalix.uslink.view.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lorsalix.uslink.R;
import com.lorsalix.uslink.entity.CallRecord;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.view.adapter.CallRecordAdapter;

import java.util.ArrayList;
import java.util.TreeSet;

public class HistoryFragment extends Fragment {

    private ListView listView;
    /**
     * The adapter holds this same list, so onResume refills it in place and then notifies the
     * adapter instead of creating a new one.
     */
    private ArrayList<CallRecord> historyItems = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_main_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.lv);
        CallRecordAdapter adapter = new CallRecordAdapter(getContext(), historyItems);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records arrive in the TreeSet's order, and a null result leaves the list empty. listView
        // is already set because onViewCreated runs before onResume.
        TreeSet<CallRecord> records = DataUtils.loadCallLogs(getContext());
        historyItems.clear();
        if (records != null)
            historyItems.addAll(records);
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
    }
}
