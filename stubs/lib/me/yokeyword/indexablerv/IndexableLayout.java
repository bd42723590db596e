/*
 * Stand-in for the IndexableRecyclerView library (me.yokeyword.indexablerv), which no package
 * registry serves. This is its IndexableLayout:
 * a RecyclerView whose entries are sorted and grouped under index titles by each entry's index
 * field (Chinese characters by the first letter of their pinyin, read with pinyin4j), header
 * adapters above the entries, an index bar on the right that jumps to a group, a letter overlay
 * while the bar is touched, and a sticky title of the group at the top. It takes no XML
 * attributes of its own.
 */
package me.yokeyword.indexablerv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flattens the header adapters and the adapter's entries into one list of rows, which the inner
 * RecyclerView adapter reads by position. The list is rebuilt on the main thread whenever the
 * adapter's observer runs or a header adapter is added or removed, and the rebuild is posted again
 * while the RecyclerView is computing a layout. Entries are sorted by a cached pinyin reading,
 * with the "#" group after the letters. The position of each group's first row is kept beside its
 * letter so the index bar can scroll there. The sticky title is one more title holder laid over
 * the list, and it is bound again only when the first visible row's group changes.
 */
public class IndexableLayout extends FrameLayout {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Readings already worked out, by field. */
    private static final Map<String, String> READINGS = new ConcurrentHashMap<>();
    private static final String OTHER_INDEX = "#";
    private static final int TYPE_TITLE = Integer.MAX_VALUE;
    private static final int TYPE_ENTRY = Integer.MAX_VALUE - 1;
    private static final int KIND_TITLE = 0, KIND_ENTRY = 1, KIND_HEADER = 2;

    /** One row of the list: a title, an entry of the adapter or a row of a header adapter. */
    private static class Row {
        int kind;
        String title;
        IndexableEntity entity;
        IndexableHeaderAdapter<IndexableEntity> header;
        /** The title of the group the row belongs to (shown by the sticky title). */
        String section;

        Row(int kind, String title, IndexableEntity entity, IndexableHeaderAdapter<IndexableEntity> header, String section) {
            this.kind = kind;
            this.title = title;
            this.entity = entity;
            this.header = header;
            this.section = section;
        }
    }

    private RecyclerView recyclerView;
    private IndexBar indexBar;
    private TextView overlay;
    private GradientDrawable overlayBackground;
    private IndexableAdapter<IndexableEntity> adapter;
    private final List<IndexableHeaderAdapter<IndexableEntity>> headers = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    private final List<String> indexes = new ArrayList<>();
    private final List<Integer> indexPositions = new ArrayList<>();
    /** View types of the header rows: (header adapter, its own type) -> type in the list. */
    private final Map<IndexableHeaderAdapter<IndexableEntity>, Map<Integer, Integer>> headerTypes = new IdentityHashMap<>();
    private final Map<Integer, IndexableHeaderAdapter<IndexableEntity>> headerOfType = new HashMap<>();
    private int nextHeaderType = 1;
    private boolean stickyEnable = true;
    private RecyclerView.ViewHolder stickyHolder;
    private String stickyTitle;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> realAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            Row row = rows.get(position);
            if (row.kind == KIND_TITLE) return TYPE_TITLE;
            if (row.kind == KIND_ENTRY) return TYPE_ENTRY;
            return headerType(row.header);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_TITLE) return adapter.onCreateTitleViewHolder(parent);
            if (viewType == TYPE_ENTRY) return adapter.onCreateContentViewHolder(parent);
            return headerOfType.get(viewType).onCreateContentViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Row row = rows.get(position);
            if (row.kind == KIND_TITLE) {
                adapter.onBindTitleViewHolder(holder, row.title);
            } else if (row.kind == KIND_ENTRY) {
                adapter.onBindContentViewHolder(holder, row.entity);
            } else {
                row.header.onBindContentViewHolder(holder, row.entity);
            }
        }
    };

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (recyclerView.isComputingLayout()) {
                MAIN.post(this);
                return;
            }
            rebuild();
        }
    };

    public IndexableLayout(Context context) {
        super(context);
        init(context);
    }

    public IndexableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IndexableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        recyclerView = new RecyclerView(context);
        recyclerView.setVerticalScrollBarEnabled(false);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                updateSticky();
            }
        });

        indexBar = new IndexBar(context);
        addView(indexBar, new LayoutParams(dp(24), LayoutParams.MATCH_PARENT, Gravity.END));

        overlay = new TextView(context);
        overlay.setGravity(Gravity.CENTER);
        overlay.setTextColor(Color.WHITE);
        overlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        overlayBackground = new GradientDrawable();
        overlayBackground.setShape(GradientDrawable.OVAL);
        overlayBackground.setColor(0xff666666);
        overlay.setBackgroundDrawable(overlayBackground);
        overlay.setVisibility(GONE);
        addView(overlay, new LayoutParams(dp(72), dp(72), Gravity.CENTER));
    }

    static void runOnMain(Runnable task) {
        if (task == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }

    /**
     * The letter overlay shown while the index bar is touched: a circle of the given colour.
     */
    public void setOverlayStyle_MaterialDesign(int color) {
        overlayBackground.setColor(color);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    @SuppressWarnings("unchecked")
    public <T extends IndexableEntity> void setAdapter(IndexableAdapter<T> adapter) {
        if (this.adapter != null) this.adapter.observer = null;
        this.adapter = (IndexableAdapter<IndexableEntity>) adapter;
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        if (stickyHolder != null) {
            removeView(stickyHolder.itemView);
            stickyHolder = null;
        }
        this.adapter.observer = refresh;
        recyclerView.setAdapter(realAdapter);
        refresh.run();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Adds a header adapter above the entries.
     */
    @SuppressWarnings("unchecked")
    public <T extends IndexableEntity> void addHeaderAdapter(IndexableHeaderAdapter<T> header) {
        headers.add((IndexableHeaderAdapter<IndexableEntity>) header);
        runOnMain(refresh);
    }

    /**
     * Removes a header adapter.
     */
    public <T extends IndexableEntity> void removeHeaderAdapter(IndexableHeaderAdapter<T> header) {
        headers.remove(header);
        Map<Integer, Integer> types = headerTypes.remove(header);
        if (types != null) headerOfType.values().removeAll(Collections.singleton(header));
        runOnMain(refresh);
    }

    public void setIndexBarVisibility(boolean visible) {
        indexBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setStickyEnable(boolean enable) {
        stickyEnable = enable;
        updateSticky();
    }

    private int headerType(IndexableHeaderAdapter<IndexableEntity> header) {
        Map<Integer, Integer> types = headerTypes.get(header);
        if (types == null) {
            types = new HashMap<>();
            headerTypes.put(header, types);
        }
        int ownType = header.getItemViewType();
        Integer type = types.get(ownType);
        if (type == null) {
            type = nextHeaderType++;
            types.put(ownType, type);
            headerOfType.put(type, header);
        }
        return type;
    }

    /**
     * Lays the rows out again: the header adapters in the order added, then the entries sorted
     * by their reading and grouped under its first letter (A to Z, then "#" for the rest).
     */
    private void rebuild() {
        rows.clear();
        indexes.clear();
        indexPositions.clear();
        for (IndexableHeaderAdapter<IndexableEntity> header : headers) {
            int start = rows.size();
            if (header.indexTitle != null && adapter != null) {
                rows.add(new Row(KIND_TITLE, header.indexTitle, null, null, header.indexTitle));
            }
            for (IndexableEntity item : header.datas) {
                rows.add(new Row(KIND_HEADER, null, item, header, header.indexTitle));
            }
            if (header.index != null && rows.size() > start) {
                indexes.add(header.index);
                indexPositions.add(start);
            }
        }
        if (adapter != null) {
            List<IndexableEntity> entries = new ArrayList<>(adapter.datas);
            final Map<IndexableEntity, String> readingOf = new IdentityHashMap<>();
            for (IndexableEntity item : entries) {
                String reading = reading(item.getFieldIndexBy());
                item.setFieldPinyinIndexBy(reading);
                readingOf.put(item, reading);
            }
            Collections.sort(entries, new Comparator<IndexableEntity>() {
                @Override
                public int compare(IndexableEntity o1, IndexableEntity o2) {
                    String r1 = readingOf.get(o1), r2 = readingOf.get(o2);
                    String i1 = indexOf(r1), i2 = indexOf(r2);
                    if (!i1.equals(i2)) {
                        if (OTHER_INDEX.equals(i1)) return 1;
                        if (OTHER_INDEX.equals(i2)) return -1;
                        return i1.compareTo(i2);
                    }
                    return r1.compareToIgnoreCase(r2);
                }
            });
            String current = null;
            for (IndexableEntity item : entries) {
                String index = indexOf(readingOf.get(item));
                if (!index.equals(current)) {
                    current = index;
                    indexes.add(index);
                    indexPositions.add(rows.size());
                    rows.add(new Row(KIND_TITLE, index, null, null, index));
                }
                rows.add(new Row(KIND_ENTRY, null, item, null, index));
            }
        }
        realAdapter.notifyDataSetChanged();
        indexBar.invalidate();
        stickyTitle = null;
        updateSticky();
    }

    /**
     * The field with each Chinese character replaced by its first pinyin reading, toneless and in
     * lower case; other characters are kept. A null field reads as "".
     */
    static String reading(String field) {
        if (field == null) return "";
        String cached = READINGS.get(field);
        if (cached != null) return cached;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            String[] readings = c >= 0x3400 ? PinyinHelper.toHanyuPinyinStringArray(c) : null;
            if (readings != null && readings.length > 0) {
                for (char r : readings[0].toCharArray()) {
                    if (r >= 'a' && r <= 'z') sb.append(r);
                }
            } else {
                sb.append(c);
            }
        }
        String reading = sb.toString();
        READINGS.put(field, reading);
        return reading;
    }

    /**
     * The upper-case first letter of a reading, or "#" when it does not start with a Latin letter.
     */
    static String indexOf(String reading) {
        if (reading.length() > 0) {
            char c = Character.toUpperCase(reading.charAt(0));
            if (c >= 'A' && c <= 'Z') return String.valueOf(c);
        }
        return OTHER_INDEX;
    }

    private void scrollToRow(int position) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        post(new Runnable() {
            @Override
            public void run() {
                updateSticky();
            }
        });
    }

    /**
     * Pins the title of the group at the top of the list; the next title pushes it up.
     */
    private void updateSticky() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!stickyEnable || adapter == null || !(layoutManager instanceof LinearLayoutManager)) {
            if (stickyHolder != null) stickyHolder.itemView.setVisibility(INVISIBLE);
            return;
        }
        if (stickyHolder == null) {
            stickyHolder = adapter.onCreateTitleViewHolder(this);
            View view = stickyHolder.itemView;
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            view.setVisibility(INVISIBLE);
            addView(view, indexOfChild(recyclerView) + 1);
        }
        LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
        int first = llm.findFirstVisibleItemPosition();
        View sticky = stickyHolder.itemView;
        if (first == RecyclerView.NO_POSITION || first >= rows.size() || rows.get(first).section == null) {
            sticky.setVisibility(INVISIBLE);
            return;
        }
        Row row = rows.get(first);
        View firstView = llm.findViewByPosition(first);
        if (row.kind == KIND_TITLE && firstView != null && firstView.getTop() >= 0) {
            sticky.setVisibility(INVISIBLE);
            return;
        }
        if (!row.section.equals(stickyTitle)) {
            stickyTitle = row.section;
            adapter.onBindTitleViewHolder(stickyHolder, stickyTitle);
        }
        float offset = 0;
        if (first + 1 < rows.size() && rows.get(first + 1).kind == KIND_TITLE) {
            View next = llm.findViewByPosition(first + 1);
            if (next != null && next.getTop() < sticky.getHeight()) {
                offset = next.getTop() - sticky.getHeight();
            }
        }
        sticky.setTranslationY(offset);
        sticky.setVisibility(VISIBLE);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The column of index letters; touching or sliding over a letter jumps to its group and shows
     * the letter in the overlay.
     */
    private class IndexBar extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int touched = -1;

        IndexBar(Context context) {
            super(context);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(0xff666666);
        }

        private float itemHeight() {
            if (indexes.isEmpty()) return 0;
            return Math.min((float) getHeight() / indexes.size(), paint.getTextSize() * 1.6f);
        }

        private float top() {
            return (getHeight() - itemHeight() * indexes.size()) / 2;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float itemHeight = itemHeight();
            float top = top();
            Paint.FontMetrics fm = paint.getFontMetrics();
            for (int i = 0; i < indexes.size(); i++) {
                float baseline = top + itemHeight * i + (itemHeight - fm.bottom - fm.top) / 2;
                canvas.drawText(indexes.get(i), getWidth() / 2f, baseline, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    float itemHeight = itemHeight();
                    if (itemHeight <= 0) return true;
                    int i = (int) ((event.getY() - top()) / itemHeight);
                    i = Math.max(0, Math.min(indexes.size() - 1, i));
                    if (i != touched) {
                        touched = i;
                        overlay.setText(indexes.get(i));
                        overlay.setVisibility(VISIBLE);
                        scrollToRow(indexPositions.get(i));
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touched = -1;
                    overlay.setVisibility(GONE);
                    return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
