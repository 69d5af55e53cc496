// Stand-in for android.support.v7.widget.RecyclerView (recyclerview-v7): a scrolling list of adapter rows; the platform ListView inside does the layout, scrolling and reuse.
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;

/**
 * Rows appear in a platform ListView held inside a FrameLayout, unlike the real RecyclerView, a
 * ViewGroup that lays out its children through its LayoutManager; here the manager is only checked
 * for null and never consulted, so any manager gives one vertical list.
 */
public class RecyclerView extends FrameLayout {

    public abstract static class LayoutManager {
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mItemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    /**
     * Only notifyDataSetChanged is offered, and it rebinds every visible row, whereas the real
     * adapter also has per-item and per-range notify calls.
     */
    public abstract static class Adapter<VH extends ViewHolder> {
        private final DataSetObservable mObservable = new DataSetObservable();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            holder.mItemViewType = viewType;
            return holder;
        }

        public final void notifyDataSetChanged() {
            mObservable.notifyChanged();
        }
    }

    private final ListView mList;
    private Adapter mAdapter;
    private LayoutManager mLayout;
    private final HashMap<View, ViewHolder> mHolders = new HashMap<View, ViewHolder>();

    /** Hands the adapter's rows to the ListView; a row view it gives back is bound again if its view type fits. */
    private final BaseAdapter mRows = new BaseAdapter() {
        @Override
        public int getCount() {
            return mAdapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = mAdapter.getItemViewType(position);
            ViewHolder holder = convertView != null ? mHolders.get(convertView) : null;
            if (holder == null || holder.mItemViewType != type) {
                holder = mAdapter.createViewHolder(RecyclerView.this, type);
                mHolders.put(holder.itemView, holder);
            }
            mAdapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    };

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mRows.notifyDataSetChanged();
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mList = new ListView(context);
        mList.setDivider(null);
        mList.setSelector(android.R.color.transparent);
        addView(mList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        showRows();
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mObservable.unregisterObserver(mObserver);
        }
        mAdapter = adapter;
        mHolders.clear();
        if (adapter != null) {
            adapter.mObservable.registerObserver(mObserver);
        }
        showRows();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /** As with the real list, rows are laid out only once there is both a layout manager and an adapter. */
    private void showRows() {
        mList.setAdapter(mLayout != null && mAdapter != null ? mRows : null);
    }
}
