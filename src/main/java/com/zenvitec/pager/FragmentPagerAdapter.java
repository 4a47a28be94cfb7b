package com.zenvitec.pager;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.PagerAdapter;

import com.zenvitec.SimpleFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list of pages, each hosting a given fragment. A page's fragment is added
 * when the pager first shows it, detached when it leaves the pager's range and removed with the
 * page. Only the current page's fragment is resumed.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {
    private static final String KEY_TITLES = "titles";
    private static final String KEY_FRAGMENT = "f";

    /**
     * Transactions are committed allowing state loss and failures of the fragment manager are
     * caught.
     */
    public boolean withSecuredExecution;
    /**
     * Saves the page titles with the pager state and gives them back to untitled pages on restore.
     */
    public boolean withAdapterState;
    /**
     * Saves the created fragments with the pager state. On restore, fragments the fragment manager
     * brought back that no page hosts are removed.
     */
    public boolean withFragmentManagerState;

    protected final FragmentManager fragmentManager;
    protected final List<Page> pages = new ArrayList<>();
    private FragmentTransaction transaction;
    private Fragment primary;

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public int getPageCount() {
        return pages.size();
    }

    public Page getPageAtOrThrow(int position) {
        return pages.get(position);
    }

    /**
     * The page at the position, or null outside the range.
     */
    public Page getPageSafelyAt(int position) {
        return position >= 0 && position < pages.size() ? pages.get(position) : null;
    }

    /**
     * Position of the page that is, or hosts, the object; -1 if none.
     */
    public int indexOfObject(Object object) {
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            if (page == object || page.fragment == object)
                return i;
        }
        return -1;
    }

    /**
     * Removes the page and its fragment.
     */
    public void remove(int position) {
        Page page = pages.remove(position);
        if (page.fragment.isAdded() || page.fragment.isDetached()) {
            run(() -> {
                FragmentTransaction removal = fragmentManager.beginTransaction().remove(page.fragment);
                if (withSecuredExecution)
                    removal.commitNowAllowingStateLoss();
                else
                    removal.commitNow();
            });
        }
        notifyDataSetChanged();
    }

    private void run(Runnable action) {
        if (!withSecuredExecution) {
            action.run();
            return;
        }
        try {
            action.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private FragmentTransaction transaction() {
        if (transaction == null)
            transaction = fragmentManager.beginTransaction();
        return transaction;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    /**
     * The title the page was added with, else the title its SimpleFragment currently sets.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        Page page = getPageSafelyAt(position);
        if (page == null)
            return null;
        if (page.title == null && page.fragment instanceof SimpleFragment)
            return ((SimpleFragment) page.fragment).getTitle();
        return page.title;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Page page = pages.get(position);
        if (page.fragment.isDetached())
            transaction().attach(page.fragment);
        else if (!page.fragment.isAdded()) {
            transaction().add(container.getId(), page.fragment);
            if (page.fragment != primary)
                transaction().setMaxLifecycle(page.fragment, Lifecycle.State.STARTED);
        }
        page.created = true;
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Page page = (Page) object;
        if (pages.contains(page) && page.fragment.isAdded())
            transaction().detach(page.fragment);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = ((Page) object).fragment;
        if (fragment == primary)
            return;
        if (primary != null && primary.isAdded())
            transaction().setMaxLifecycle(primary, Lifecycle.State.STARTED);
        transaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED);
        primary = fragment;
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (transaction == null)
            return;
        final FragmentTransaction pending = transaction;
        transaction = null;
        run(() -> {
            if (withSecuredExecution)
                pending.commitNowAllowingStateLoss();
            else
                pending.commitNow();
        });
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((Page) object).fragment.getView() == view;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        int index = pages.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }

    @Override
    public Parcelable saveState() {
        if (!withAdapterState && !withFragmentManagerState)
            return null;
        Bundle state = new Bundle();
        if (withAdapterState) {
            ArrayList<CharSequence> titles = new ArrayList<>();
            for (Page page : pages)
                titles.add(page.title);
            state.putCharSequenceArrayList(KEY_TITLES, titles);
        }
        if (withFragmentManagerState) {
            for (int i = 0; i < pages.size(); i++) {
                Fragment fragment = pages.get(i).fragment;
                if (fragment.isAdded() || fragment.isDetached())
                    fragmentManager.putFragment(state, KEY_FRAGMENT + i, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader loader) {
        if (!(parcelable instanceof Bundle))
            return;
        Bundle state = (Bundle) parcelable;
        state.setClassLoader(loader);
        if (withAdapterState) {
            ArrayList<CharSequence> titles = state.getCharSequenceArrayList(KEY_TITLES);
            for (int i = 0; titles != null && i < titles.size() && i < pages.size(); i++)
                if (pages.get(i).title == null)
                    pages.get(i).title = titles.get(i);
        }
        if (withFragmentManagerState) {
            for (String key : state.keySet()) {
                if (!key.startsWith(KEY_FRAGMENT))
                    continue;
                final Fragment fragment = fragmentManager.getFragment(state, key);
                if (fragment != null && indexOfObject(fragment) < 0)
                    run(() -> fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss());
            }
        }
    }

    /**
     * A page of the pager and the fragment it hosts.
     */
    public static class Page {
        private final Fragment fragment;
        private CharSequence title;
        private boolean created;

        Page(Fragment fragment, CharSequence title) {
            this.fragment = fragment;
            this.title = title;
        }

        public Fragment getFragment() {
            return fragment;
        }

        /**
         * Whether the pager has shown the page at least once.
         */
        public boolean isCreated() {
            return created;
        }

        /**
         * Whether the fragment is added and attached, so its view exists or is being made.
         */
        public boolean isActive() {
            return fragment.isAdded() && !fragment.isDetached();
        }
    }
}
