/*
 * Specialises FieldFactory to Android views built from a Context, adds a RecyclerView adapter that
 * shows one factory field per row, and declares the ViewField contract those fields implement. The
 * adapter sizes the list from the factory's field count. For each bound row it fetches the field
 * at that position, has it create a view, places the view in the row's LinearLayout and has the
 * field bind it. setFactory can swap the factory at any time and rebinds every row.
 */
package com.dorrelor.explorer.factories;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.utility.interfaces.FieldFactory;

public interface ViewFactory
        extends FieldFactory<View, Context>
{
    @Override
    int getFieldCount();

    @Override
    ViewField getFieldAt(int index);

    /**
     * The factory may be null; with no factory the list is empty and binding leaves rows blank.
     */
    class ListAdapter
            extends RecyclerView.Adapter<ListAdapter.ViewHolder>
    {
        private FieldFactory<View, Context> factory;

        public ListAdapter()
        {}

        public ListAdapter(FieldFactory<View, Context> factory)
        {
            this.factory = factory;
        }

        public void setFactory(FieldFactory<View, Context> factory)
        {
            this.factory = factory;
            // Without this, RecyclerView would keep rows and an item count from the previous
            // factory.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // One plain LinearLayout is both the holder's item view and the container for field
            // views, so a single row type fits every field.
            LinearLayout linearLayout = new LinearLayout(parent.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            linearLayout.setLayoutParams(params);
            return new ViewHolder(linearLayout, linearLayout);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position)
        {
            Context context = holder.itemView.getContext();
            if(context == null) return;

            final ViewGroup contentView = holder.getContentView();
            try
            {
                synchronized(contentView)
                {
                    // The row is emptied first so a recycled holder never shows its previous
                    // field's view; if clearing fails, binding stops.
                    contentView.removeAllViews();
                }
            } catch(Exception e) {
                e.printStackTrace();
                return;
            }

            // The factory is read into a local once, so a concurrent setFactory cannot change it
            // between the null check and its use.
            FieldFactory<View, Context> factory = this.factory;
            if(factory == null) return;

            Field<View, Context> field = factory.getFieldAt(position);
            try
            {
                synchronized(contentView)
                {
                    int type = field.getType();

                    View view;
                    {
                        // A new view is created on every bind, so rebinding row 0 inflates a fresh
                        // view while the old one was already dropped by the clear above.
                        view = field.createField(context, type);
                        ViewParent viewParent = view.getParent();
                        // A view that still has another parent is detached first, because adding a
                        // view that has a parent throws IllegalStateException.
                        if(viewParent != contentView)
                        {
                            try
                            {
                                if(viewParent instanceof ViewGroup)
                                    ((ViewGroup) viewParent).removeView(view);
                            } catch(Exception ignored) {}
                        }
                        try
                        {
                            if(viewParent != contentView)
                            {
                                contentView.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            }
                            // If adding or binding fails, the row is emptied instead of being left
                            // with a half-bound view.
                            field.bindField(context, view, type);
                        } catch(Exception e) {
                            e.printStackTrace();
                            contentView.removeAllViews();
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount()
        {
            FieldFactory<View, Context> factory = this.factory;
            // Negative counts are clamped, so a factory reporting -1 gives an empty list.
            return factory != null? Math.max(factory.getFieldCount(), 0) : 0;
        }


        public static class ViewHolder
                extends RecyclerView.ViewHolder
        {
            private final ViewGroup contentView;

            public ViewHolder(@NonNull View itemView, ViewGroup contentView)
            {
                super(itemView);

                this.contentView = contentView;
            }

            public ViewGroup getContentView() {
                return contentView;
            }
        }
    }

    /**
     * createField must return a View built from the Context, and bindField later receives that
     * same View with the type taken from getType.
     */
    interface ViewField
            extends Field<View, Context>
    {
        @Override
        String getId();

        @Override
        boolean isFilled();

        View createField(Context context, int type);

        void bindField(Context context, View field, int type);
    }
}
