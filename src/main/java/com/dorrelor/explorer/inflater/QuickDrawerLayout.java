/*
 * Shows a drawer list of the pages described by a pluggable ListAdapter, using a CheckAdapter in a
 * RecyclerView with dividers and an overscroll bounce. load copies each page's loaded flag,
 * checked state, text, subtext, image and tint from the ListAdapter into CheckItems, and a filter
 * hides pages that are not loaded. Tapping a row calls onClickAt; long-pressing asks onRemoveAt
 * and drops the row only if it returns true. FragmentListAdapterImpl supplies this data from a
 * ViewPager and its FragmentPagerAdapter, taking titles, subtitles, icons and tints from fragments
 * that implement Describable, and calls onClose when a page is chosen or the last page is removed.
 */
package com.dorrelor.explorer.inflater;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.CheckAdapter;
import com.dorrelor.explorer.container.CheckItem;
import com.dorrelor.explorer.interfaces.Describable;
import com.dorrelor.utility.decoration.DividerItemDecoration;
import com.zenvitec.container.SimpleFilter;
import com.zenvitec.holder.ViewHolder;
import com.zenvitec.pager.FragmentPagerAdapter;

import java.util.List;

import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

public class QuickDrawerLayout extends ViewHolder {

    private RecyclerView listView;
    private CheckAdapter listAdapter;

    /**
     * The page source; load, unload and setListItemAdapter all synchronize on this holder.
     */
    private ListAdapter listItemAdapter;

    public QuickDrawerLayout(Context context) {
        super(context);
    }

    public QuickDrawerLayout(ViewGroup parent) {
        super(parent);
    }

    @Override
    protected View createHolder(ViewGroup parent) {
        return inflateLayout(R.layout.quick_drawer, true, false);
    }

    @Override
    protected void bindHolder(View view) {
        listView = (RecyclerView) findViewById(R.id.quick_drawer_list);
        listView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);
        // Nested anonymous class that forwards row clicks and long presses to listItemAdapter.
        listAdapter = new CheckAdapter(false){

            @Override
            protected void onClickItem(View itemView, CheckItem item, int position) {
                super.onClickItem(itemView, item, position);
                try{
                    if(listItemAdapter != null) listItemAdapter.onClickAt(position);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            protected void onLongClickItem(View itemView, CheckItem item, int position) {
                super.onLongClickItem(itemView, item, position);
                removeAt(position);
            }

            private void removeAt(int position){
                try{
                    boolean result = true;
                    // With no source set, result stays true and the row is removed anyway; if
                    // onRemoveAt throws, the row is kept.
                    if(listItemAdapter != null) result = listItemAdapter.onRemoveAt(position);
                    if(result) remove(position);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        };
        listAdapter.setScrollText(false);
        listAdapter.setScrollSubText(true);
        listView.setAdapter(listAdapter);
        listAdapter.setFilter(new SimpleFilter<CheckItem, Void>() {
            @Override
            public boolean filter(CheckItem raw) {
                if(raw == null) return false;
                // The arg holds the loaded state of the page; unloaded pages are hidden
                Object obj = raw.getArg();
                if(obj == null) return true;
                // Only a Boolean false hides a row; a null arg or any other type keeps it visible.
                if(obj instanceof Boolean) return (boolean) obj;
                return true;
            }
        }, listAdapter.getItemCount() > 0);
        // Removing every existing decoration first leaves exactly one divider decoration after
        // this method.
        try{
            while(listView.getItemDecorationCount() > 0) listView.removeItemDecorationAt(0);
        }catch (Exception ignored){}
        try{
            // If the layout manager is not a LinearLayoutManager, the cast throws and the list is
            // shown without dividers.
            LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), layoutManager.getOrientation());
            dividerItemDecoration.setShowForLast(false);
            listView.addItemDecoration(dividerItemDecoration);
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            // The decorator is created only for its effect on listView and is not stored.
            new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(listView));
        }catch (Exception ignored){}
    }

    /**
     * Clamps before use, e.g. 1.4 becomes 1 and -0.2 becomes 0, then uses the result as the
     * content alpha.
     */
    public void setFraction(float fraction){
        fraction = fraction < 0 ? 0 : fraction;
        fraction = fraction > 1 ? 1 : fraction;
        View contentView = getContentView();
        if(contentView == null) return;
        contentView.setAlpha(fraction);
    }

    public RecyclerView getListView(){
        return listView;
    }

    /**
     * Rebuilds the list in place in the adapter's own list, then calls reload once, so the order
     * is clear, fill, reload, scroll.
     */
    public synchronized void load(){
        if(listAdapter == null) return;
        List<CheckItem> items = listAdapter.getList();
        items.clear();
        ListAdapter mIAdapter = listItemAdapter;
        if(mIAdapter == null) return;
        int def = -1;
        // Stays -1 if getSelectedPos throws, so no row is checked and no scroll happens.
        int selected = def;
        try{
            selected = mIAdapter.getSelectedPos();
        }catch (Exception ignored){}
        try{
            int count = mIAdapter.getItemCount();
            for(int i = 0; i < count; i++) {
                CheckItem item = new CheckItem();
                // Only the row at the source's selected position is checked.
                item.setChecked(i == selected, false);
                boolean loaded = false;
                try{
                    loaded = mIAdapter.isLoaded(i);
                }catch (Exception e){
                    e.printStackTrace();
                }
                item.setArg(loaded);
                // An unloaded page gets a row holding just its false flag and checked state, so
                // row indices still match page positions while the filter hides it.
                if(!loaded) {
                    items.add(i, item);
                    continue;
                }
                try{
                    Object obj = mIAdapter.getTextAt(i);
                    if(obj != null) {
                        // Text may be a String or an Integer resource id; other types are ignored
                        // and leave the text unset.
                        if(obj instanceof String)item.setText((String) obj);
                        else if(obj instanceof Integer)item.setTextId((int)obj);
                    }
                    obj = mIAdapter.getSubTextAt(i);
                    if(obj != null) {
                        if(obj instanceof String)item.setSubText((String) obj);
                        else if(obj instanceof Integer)item.setSubTextId((int)obj);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                try{
                    Object obj = mIAdapter.getImage(i);
                    if(obj != null) {
                        // An image may be a Drawable, a Bitmap or an Integer resource id.
                        if(obj instanceof Drawable)item.setImage((Drawable) obj);
                        else if(obj instanceof Bitmap)item.setBitmap((Bitmap) obj);
                        else if(obj instanceof Integer)item.setImageId((int)obj);
                    }
                    item.setImageColor(mIAdapter.getImageColor(i));
                }catch (Exception e){
                    e.printStackTrace();
                }
                items.add(i, item);
            }
        }catch (Exception e){
            e.printStackTrace();
            // Any failure outside the inner try blocks, such as getItemCount throwing, empties the
            // list rather than leaving it partly filled.
            items.clear();
        }
        listAdapter.reload();
        // For example, with 3 pages and page 1 selected, the list scrolls to the checked second
        // row; an out-of-range position skips scrolling.
        if(selected >= 0 && selected < items.size()){
            try{
                CheckItem item = items.get(selected);
                if(item != null) listAdapter.scrollToPosition(item, false);
            }catch (Exception ignored){}
        }
    }

    public synchronized void unload(){
        if(listAdapter == null) return;
        listAdapter.clear();
    }

    public synchronized void setListItemAdapter(ListAdapter listAdapter){
        listItemAdapter = listAdapter;
    }

    /**
     * Only getItemCount, onClickAt and onRemoveAt must be implemented; by default every page is
     * loaded, none is selected, no text or image is given and the tint is 0.
     */
    public interface ListAdapter {
        int getItemCount();
        default boolean isLoaded(int position){return true;}
        default int getSelectedPos(){return -1;}
        default Object getTextAt(int position){return null;}
        default Object getSubTextAt(int position){return null;}
        default Object getImage(int position){return null;}
        default int getImageColor(int position){return 0;}
        void onClickAt(int position);
        boolean onRemoveAt(int position);
    }

    public abstract static class FragmentListAdapterImpl implements ListAdapter{

        private final ViewPager viewPager;
        private final FragmentPagerAdapter fragmentPagerAdapter;
        private final Context context;

        public FragmentListAdapterImpl(@Nullable Context context, @NonNull ViewPager viewPager, @NonNull FragmentPagerAdapter fragmentPagerAdapter){
            if(viewPager == null) throw new NullPointerException("No view pager attached");
            if(fragmentPagerAdapter == null) throw new NullPointerException("No adapter attached");
            // The pager must already hold this exact adapter instance, not just an equal one.
            if(viewPager.getAdapter() != fragmentPagerAdapter) throw new IllegalStateException("Attached adapter is not set to viewpager");
            // With no context given, the pager's context is passed to Describable.getDataType.
            this.context = context == null ? viewPager.getContext() : context;
            this.viewPager = viewPager;
            this.fragmentPagerAdapter = fragmentPagerAdapter;
        }

        @Override
        public int getItemCount() {
            return fragmentPagerAdapter.getPageCount();
        }

        @Override
        public int getSelectedPos(){
            return viewPager.getCurrentItem();
        }

        @Override
        public boolean isLoaded(int position) {
            try{
                FragmentPagerAdapter.Page page = fragmentPagerAdapter.getPageAtOrThrow(position);
                return page.isCreated();
            }catch (Exception ignored){}
            return false;
        }

        @Override
        public Object getTextAt(int position){
            try{
                CharSequence sequence = fragmentPagerAdapter.getPageTitle(position);
                // A non-empty page title wins; a title that is not a String fails the cast and is
                // caught, so the Describable text is used instead.
                if(sequence != null && sequence.length() > 0) return (String) sequence;
            }catch (Exception ignored){}
            try{
                FragmentPagerAdapter.Page page = fragmentPagerAdapter.getPageAtOrThrow(position);
                if(!page.isCreated()) return "";
                Fragment fragment = page.getFragment();
                // Describable.getDataType is asked with code 1 for the title, 2 for the subtitle,
                // 3 for the image and 4 for the tint.
                if(fragment instanceof Describable) return ((Describable)fragment).getDataType(context, 1);
            }catch (Exception e){
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public Object getSubTextAt(int position) {
            try{
                FragmentPagerAdapter.Page page = fragmentPagerAdapter.getPageAtOrThrow(position);
                if(!page.isCreated()) return "";
                Fragment fragment = page.getFragment();
                if(fragment instanceof Describable) return ((Describable)fragment).getDataType(context, 2);
            }catch (Exception e){
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public Object getImage(int position) {
            try{
                FragmentPagerAdapter.Page page = fragmentPagerAdapter.getPageAtOrThrow(position);
                if(!page.isCreated()) return null;
                Fragment fragment = page.getFragment();
                if(fragment instanceof Describable) return ((Describable)fragment).getDataType(context, 3);
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public int getImageColor(int position) {
            try{
                FragmentPagerAdapter.Page page = fragmentPagerAdapter.getPageAtOrThrow(position);
                if(!page.isCreated()) return 0;
                Fragment fragment = page.getFragment();
                // A result that is not an Integer fails the cast and is caught, giving 0, which
                // CloseLayout-style callers treat as no tint.
                if(fragment instanceof Describable) return (int)((Describable)fragment).getDataType(context, 4);
            }catch (Exception e){
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public void onClickAt(int position) {
            // onClose is called before the page switch, which then scrolls smoothly.
            onClose();
            try{
                viewPager.setCurrentItem(position, true);
            }catch (Exception ignored){}
        }

        @Override
        public boolean onRemoveAt(int position) {
            try{
                fragmentPagerAdapter.remove(position);
                if(fragmentPagerAdapter.getPageCount() <= 0) onClose();
            }catch (Exception ignored){}
            // Always true, so the drawer row is removed even if removing the page failed; onClose
            // runs only when no pages remain.
            return true;
        }

        /**
         * Called when a row is tapped and when removing a page leaves the pager empty.
         */
        protected abstract void onClose();

    }

}
