/*
 * Lists saved search keywords on an indexable list without showing any index: every HistoryItem
 * carries the same constant index, and title rows are bare Views with nothing bound. Each row
 * shows the keyword and its time of day. The delete button asks DataUtils to remove the keyword,
 * and a row tap asks DataUtils to store it again with the current time. The SearchActionListener
 * is told only when that DataUtils call returns true.
 */
package com.lorsalix.uslink.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.DataUtils;

import me.yokeyword.indexablerv.IndexableAdapter;
import me.yokeyword.indexablerv.IndexableEntity;

/**
 * 搜索历史适配器
 */

public class SearchHistoryAdapter extends IndexableAdapter<SearchHistoryAdapter.HistoryItem>
{
    /**
     * A keyword plus the time stored with it; selecting a row stores System.currentTimeMillis() as
     * the new time.
     */
    public static class HistoryItem implements IndexableEntity
    {
        public String   keyword;
        public long     time;

        public HistoryItem(String keyword, long time)
        {
            this.keyword    = keyword;
            this.time       = time;
        }

        @Override
        public String getFieldIndexBy()
        {
            // The index value is a constant and both setters discard their argument, so the
            // library cannot assign a different index to any item.
            return "";
        }

        @Override
        public void setFieldIndexBy(String indexField)
        {

        }

        @Override
        public void setFieldPinyinIndexBy(String searchField)
        {

        }
    }

    private class EmptyViewHolder extends RecyclerView.ViewHolder
    {
        EmptyViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    private class HistoryViewHolder extends RecyclerView.ViewHolder
    {
        TextView    nameView;
        View        deleteButton;
        TextView    timeView;

        HistoryViewHolder(View itemView)
        {
            super(itemView);
            nameView        = (TextView)itemView.findViewById(R.id.name);
            deleteButton    = itemView.findViewById(R.id.delete);
            timeView        = (TextView)itemView.findViewById(R.id.time);
        }
    }

    public interface SearchActionListener
    {
        void onKeywordSelected(String keyword);
        void onKeywordRemoved(String keyword);
    }



    private Context                 context;
    private LayoutInflater          inflater;

    private SearchActionListener   callback;

    public SearchActionListener getCallback()
    {
        return callback;
    }

    public void setCallback(SearchActionListener callback) {
        this.callback = callback;
    }

    /**
     * A null callback is only reported as a printed stack trace; construction carries on, and
     * setCallback can supply a listener later.
     */
    public SearchHistoryAdapter(Context context, SearchActionListener callback)
    {
        if (callback == null)
        {
            try
            {
                throw new Exception("KeyWordActionCallBack is null!!");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.callback = callback;
    }


    @Override
    public RecyclerView.ViewHolder onCreateTitleViewHolder(ViewGroup parent)
    {
        // A plain empty View stands in for every title row, so index titles show nothing.
        View itemView = new View(context);
        return new EmptyViewHolder(itemView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent)
    {
        View itemView = inflater.inflate(R.layout.item_search_history, parent, false);
        return new HistoryViewHolder(itemView);
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, final HistoryItem item)
    {
        HistoryViewHolder   historyHolder = (HistoryViewHolder)holder;

        historyHolder.nameView.setText(item.keyword);
        historyHolder.timeView.setText(DataUtils.formatTimeOfDay(item.time));
        historyHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener hears of the removal only when DataUtils reports success; the
                // adapter itself does not drop the item from its data.
                if (DataUtils.removeSearchHistory(item.keyword)) {
                    callback.onKeywordRemoved(item.keyword);
                }
            }
        });
        ((View)historyHolder.nameView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting a keyword first saves it again with the current time, refreshing its
                // stored time, and passes it to onKeywordSelected only on a true result.
                if (DataUtils.addSearchHistory(item.keyword, System.currentTimeMillis())) {
                    callback.onKeywordSelected(item.keyword);
                }
            }
        });
    }

    @Override
    public void onBindTitleViewHolder(RecyclerView.ViewHolder holder, String indexTitle)
    {

    }
}
