package com.zenvitec.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * RecyclerView adapter over a list. Each item of type T is bound together with a value of type E
 * that the provider makes for it (null without a provider).
 */
public abstract class SimpleRecyclerAdapter<T, E> extends RecyclerView.Adapter<SimpleRecyclerAdapter.ViewHolder> {
    private List<T> list;
    private RecyclerView recyclerView;
    private Context context;
    private Provider<T, E> provider;
    private Provider<T, E> activeProvider;

    public SimpleRecyclerAdapter() {
        this(null);
    }

    /**
     * The list is used as it is, not copied; null starts with an empty list.
     */
    public SimpleRecyclerAdapter(List<T> list) {
        this.list = list != null ? list : new ArrayList<>();
    }

    protected abstract View createView(ViewGroup parent, int viewType);

    protected abstract void bindView(ViewHolder holder, T item, E provided, int position);

    public List<T> getList() {
        return list;
    }

    protected void replaceList(List<T> list) {
        this.list = list != null ? list : new ArrayList<>();
    }

    public Context getContext() {
        return context;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setProvider(Provider<T, E> provider) {
        this.provider = provider;
        renewProvider();
    }

    public Provider<T, E> getProvider() {
        return provider;
    }

    /**
     * Takes a fresh provider instance for the next pass over the list.
     */
    protected void renewProvider() {
        activeProvider = provider != null ? provider.get() : null;
    }

    /**
     * The value the provider makes for an item, null without a provider.
     */
    protected E provide(T item, int index) {
        return activeProvider != null ? activeProvider.provide(item, index) : null;
    }

    protected View inflateLayout(ViewGroup parent, int layout) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        this.context = recyclerView.getContext();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (this.recyclerView == recyclerView)
            this.recyclerView = null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new ViewHolder(createView(parent, viewType));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        T item = list.get(position);
        bindView(holder, item, provide(item, position), position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holder that caches looked-up views and carries named arguments.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final SparseArray<View> views = new SparseArray<>();
        private final HashMap<String, Object> args = new HashMap<>();

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V findViewById(int id) {
            View view = views.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                if (view != null)
                    views.put(id, view);
            }
            return (V) view;
        }

        public void putArg(String key, Object value) {
            args.put(key, value);
        }

        public Object getArg(String key) {
            return args.get(key);
        }

        public Object removeArg(String key) {
            return args.remove(key);
        }
    }

    /**
     * Makes the value bound with an item.
     */
    public interface Provider<T, E> {
        E provide(T src, int index);

        /**
         * The instance used for one pass over the list; stateful providers return a new one.
         */
        default Provider<T, E> get() {
            return this;
        }
    }
}
