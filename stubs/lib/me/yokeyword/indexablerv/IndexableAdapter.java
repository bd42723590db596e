/*
 * Stand-in for the IndexableRecyclerView library (me.yokeyword.indexablerv), which no package
 * registry serves. This is its IndexableAdapter: the entries of an indexed list, with their title
 * and entry rows.
 */
package me.yokeyword.indexablerv;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class IndexableAdapter<T extends IndexableEntity> {
    volatile List<T> datas = new ArrayList<>();
    /**
     * Set by the IndexableLayout the adapter is given to; re-sorts and shows the entries.
     */
    volatile Runnable observer;

    /**
     * Creates a holder for an index title row.
     */
    public abstract RecyclerView.ViewHolder onCreateTitleViewHolder(ViewGroup parent);

    /**
     * Creates a holder for an entry row.
     */
    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    /**
     * Binds an index title row.
     */
    public abstract void onBindTitleViewHolder(RecyclerView.ViewHolder holder, String indexTitle);

    /**
     * Binds an entry row.
     */
    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, T entity);

    /**
     * Sets the entries. May be called from any thread: they are sorted and shown on
     * the main thread.
     */
    public void setDatas(List<T> datas) {
        this.datas = datas == null ? new ArrayList<T>() : datas;
        notifyDataSetChanged();
    }

    /**
     * Sorts, groups and shows the entries again. May be called from any
     * thread; does nothing before the adapter is given to an IndexableLayout.
     */
    public void notifyDataSetChanged() {
        IndexableLayout.runOnMain(observer);
    }
}
