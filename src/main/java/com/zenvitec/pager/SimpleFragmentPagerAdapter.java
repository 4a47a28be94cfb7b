package com.zenvitec.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * FragmentPagerAdapter whose pages are added from fragments, with or without a title.
 */
public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    public SimpleFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void add(Fragment fragment) {
        add(pages.size(), fragment, null);
    }

    public void add(Fragment fragment, String title) {
        add(pages.size(), fragment, title);
    }

    public void add(int index, Fragment fragment) {
        add(index, fragment, null);
    }

    public void add(int index, Fragment fragment, String title) {
        pages.add(index, new Page(fragment, title));
        notifyDataSetChanged();
    }
}
