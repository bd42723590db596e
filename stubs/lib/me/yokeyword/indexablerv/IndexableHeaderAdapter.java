/*
 * Stand-in for the IndexableRecyclerView library (me.yokeyword.indexablerv), which no package
 * registry serves. This is its IndexableHeaderAdapter: rows shown above the indexed entries, under
 * their own index title.
 */
package me.yokeyword.indexablerv;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class IndexableHeaderAdapter<T extends IndexableEntity> {
    final String index;
    final String indexTitle;
    final List<T> datas;

    /**
     * @param index      the letter shown for these rows in the index bar (null: none)
     * @param indexTitle the title row shown above them (null: none)
     * @param datas      the rows
     */
    public IndexableHeaderAdapter(String index, String indexTitle, List<T> datas) {
        this.index = index;
        this.indexTitle = indexTitle;
        this.datas = datas == null ? new ArrayList<T>() : datas;
    }

    /**
     * The view type of this adapter's rows; asked again whenever the rows are laid out, so a
     * change of type between refreshes makes a new holder of the new type.
     */
    public abstract int getItemViewType();

    /**
     * Creates a holder for one of this adapter's rows.
     */
    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    /**
     * Binds a row.
     */
    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, T entity);
}
