/*
 * Base RecyclerView adapter that sends clicks and long clicks to listeners, both for whole items
 * and for child views identified by id. Each ItemViewHolder attaches its click hooks in its
 * constructor, so listeners have to be registered while the adapter is detached. Attaching records
 * the RecyclerView, which then serves as the inflation parent and is passed to every callback.
 * onBindViewHolder is final: it records a position offset and hands off to the holder's bindItem,
 * and click handling maps the holder's layout position back through that offset before calling a
 * listener.
 */
package com.telnelia.cuxiaopeiyin.ui.main;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelia.cuxiaopeiyin.Callback.context.ContextProvider;


/**
 * The holder type must be an inner ItemViewHolder of some ClickableAdapter, so that holders can
 * reach the adapter's listeners, context and RecyclerView.
 */
public abstract class ClickableAdapter<VH extends ClickableAdapter<?>.ItemViewHolder> extends RecyclerView.Adapter<VH> implements ContextProvider
{
    public interface OnItemClickListener {
        void onItemClick(@NonNull RecyclerView parent, @NonNull View v, int position);
    }
    public interface OnItemChildClickListener {

        void onItemChildClick(@NonNull RecyclerView parent, @NonNull View v, int position);
    }
    public interface OnItemLongClickListener
    {
        boolean onItemLongClick(@NonNull RecyclerView parent, @NonNull View v, int position);
    }
    public interface OnItemChildLongClickListener
    {
        boolean onItemChildLongClick(@NonNull RecyclerView parent, @NonNull View v, int position);
    }
    private final Context context;
    @Override
    public Context getContext()
    {
        return context;
    }
    public ClickableAdapter(Context context)
    {
        this.context = context;
        // The field is assigned before this check, but a null context still makes construction
        // fail with IllegalArgumentException.
        if (context == null)
        {
            throw new IllegalArgumentException("are you ok?");
        }
    }
    /**
     * Non-null only between onAttachedToRecyclerView and onDetachedFromRecyclerView;
     * ensureNotAttached relies on this.
     */
    private RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    /**
     * Keyed by child view id; onClick finds the listener with the clicked view's getId().
     */
    private SparseArray<OnItemChildClickListener> childClickListeners;
    private SparseArray<OnItemChildLongClickListener> childLongClickListeners;
    // listeners are wired in the view holder constructor, so they must be set before attaching
    private void ensureNotAttached()
    {
        if (recyclerView != null)
        {
            throw new IllegalStateException("are you ok?");
        }
    }
    @CallSuper
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }
    @CallSuper
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // An existing layout manager is kept. Only a RecyclerView without one gets the result of
        // createLayoutManager, which is a LinearLayoutManager unless a subclass overrides it.
        if (recyclerView.getLayoutManager() == null) {
            RecyclerView.LayoutManager lm = createLayoutManager(context);
            if (lm != null) {
                recyclerView.setLayoutManager(lm);
            }
        }
    }
    private int positionOffset = 0;
    @CallSuper
    @Override
    public final void onBindViewHolder(@NonNull VH holder, int position)
    {
        // A single offset is shared by all holders and overwritten on every bind. Example: binding
        // position 4 while getAdapterPosition() reports 3 gives an offset of 1, and
        // getItemPosition then adds 1 to the layout position.
        positionOffset = position - (holder.getAdapterPosition());
        holder.bindItem(position);
    }
    public void setItemClickListener(@NonNull OnItemClickListener itemClickListener)
    {
        // Throws IllegalStateException once attached, because each holder decides at construction
        // time whether to register itself on the item view.
        ensureNotAttached();
        this.itemClickListener = itemClickListener;
    }
    @NonNull
    protected RecyclerView.LayoutManager createLayoutManager(@NonNull Context context) {
        return new LinearLayoutManager(context);
    }
    @CallSuper
    @NonNull
    @Override
    public Object getService(@NonNull Class clazz) {
        return ContextProvider.super.getService(clazz);
    }

    @CallSuper
    @NonNull
    @Override
    public Resources getResources() {
        return ContextProvider.super.getResources();
    }
    public abstract class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        public abstract void bindItem(int position);
        public ItemViewHolder(int layoutId)
        {
            // Inflates against the attached RecyclerView without adding the view to it, so layout
            // params come from that parent; before attachment the parent is null.
            this(LayoutInflater.from(getContext()).inflate(layoutId, recyclerView, false));
        }
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            // Each kind of listener is hooked only if it is already set when this holder is built.
            if (itemClickListener != null) {
                itemView.setOnClickListener(this);
            }
            if (itemLongClickListener != null) {
                itemView.setOnLongClickListener(this);
            }
            if (childClickListeners != null) {
                for (int i = 0; i < childClickListeners.size(); i++) {
                    View childView = findChildView(childClickListeners.keyAt(i));
                    // An id that is not in this item's layout gives null from findViewById and is
                    // skipped.
                    if (childView != null) childView.setOnClickListener(this);
                }
            }
            if (childLongClickListeners != null) {
                for (int i = 0; i < childLongClickListeners.size(); i++) {
                    View childView = findChildView(childLongClickListeners.keyAt(i));
                    if (childView != null) childView.setOnLongClickListener(this);
                }
            }
        }
        @NonNull
        public final View getItemView() { return itemView; }
        @NonNull
        public final <V extends View> V findChildView(@IdRes int id) { return getItemView().findViewById(id); }
        /**
         * The layout position corrected by the last recorded positionOffset; with an offset of 0
         * the two are equal.
         */
        protected final int getItemPosition() { return getLayoutPosition() + positionOffset; }
        @CallSuper
        @Override
        public void onClick(@NonNull View v)
        {
            int position = getItemPosition();
            // Negative or too-large positions, such as a layout position of -1 with an offset of
            // 0, are dropped without calling any listener.
            if (position < 0 || position >= getItemCount()) return;
            final View itemView = getItemView();
            if (v == itemView) {
                if (itemClickListener == null) return;
                itemClickListener.onItemClick(recyclerView, v, position);
            } else {
                // Any view other than the item root is treated as a child and routed by its id.
                if (childClickListeners == null) return;
                OnItemChildClickListener listener = childClickListeners.get(v.getId());
                if (listener == null) return;
                listener.onItemChildClick(recyclerView, v, position);
            }

        }
        @CallSuper
        @Override
        public boolean onLongClick(View v) {
            int position = getItemPosition();
            if (position < 0 || position >= getItemCount()) return false;
            final View itemView = getItemView();
            if (v == itemView) {
                if (itemLongClickListener == null) return false;
                // The returned flag tells the framework whether the long click was consumed; each
                // path without a listener returns false.
                return itemLongClickListener.onItemLongClick(recyclerView, v, position);
            } else {
                if (childLongClickListeners == null) return false;
                OnItemChildLongClickListener listener = childLongClickListeners.get(v.getId());
                if (listener == null) return false;
                return listener.onItemChildLongClick(recyclerView, v, position);
            }

        }
    }
}
