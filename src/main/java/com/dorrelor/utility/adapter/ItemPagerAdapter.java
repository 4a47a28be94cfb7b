/*
 * Pager adapter over a list of items of type V, creating one fragment per item through
 * createFragment. The adapter keeps its own list; setList, add and remove change it, call
 * notifyDataSetChanged, which also hands the list to the UpdateListener, and then move the
 * attached ViewPager's page. attachTo installs the adapter and registers it as page-change
 * listener, so page selections reach the SelectionListener.
 */
package com.dorrelor.utility.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public abstract class ItemPagerAdapter<V> extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

	/**
	 * setList copies into this list rather than keeping the caller's list.
	 */
	private ArrayList<V> list;
	/**
	 * Set by the constructor or attachTo; while null, current-item calls do nothing and
	 * getCurrentItem returns 0.
	 */
	private ViewPager viewPager;
	private SelectionListener selectionListener;
	private UpdateListener<V> updateListener;

	/**
	 * @deprecated Use {@link ItemPagerAdapter#ItemPagerAdapter(FragmentManager, int)} instead
	 */
	@Deprecated
	public ItemPagerAdapter(FragmentManager fm) {
		super(fm);

		this.list = new ArrayList<>();
	}
	/**
	 * @deprecated Use {@link ItemPagerAdapter#ItemPagerAdapter(FragmentManager, int)} instead
	 */
	@Deprecated
	public ItemPagerAdapter(FragmentManager fm, ViewPager viewPager) {
		super(fm);

		this.viewPager = viewPager;
		this.list = new ArrayList<>();

		attachTo(viewPager);
	}

	public ItemPagerAdapter(FragmentManager fm, int behavior) {
		super(fm, behavior);

		this.list = new ArrayList<>();
	}
	/**
	 * @deprecated Use {@link ItemPagerAdapter#ItemPagerAdapter(FragmentManager, int)} instead
	 */
	@Deprecated
	public ItemPagerAdapter(FragmentManager fm, ViewPager viewPager, int behavior) {
		super(fm, behavior);

		this.viewPager = viewPager;
		this.list = new ArrayList<>();

		attachTo(viewPager);
	}

	/**
	 * Null is ignored; exceptions from the pager are swallowed.
	 */
	public void attachTo(ViewPager viewPager) {
		if (viewPager != null) {
			try {
				this.viewPager = viewPager;
				viewPager.setAdapter(this);
				viewPager.addOnPageChangeListener(this);
			} catch (Exception ignored) {}
		}
	}
	/**
	 * Only removes the page-change listener; the pager keeps this adapter and the viewPager field
	 * is left unchanged.
	 */
	public void detachFrom(ViewPager viewPager) {
		if (viewPager != null) {
			try {
				viewPager.removeOnPageChangeListener(this);
			} catch (Exception ignored) {}
		}
	}

	public int getCurrentItem() {
		try {
			ViewPager viewPager = this.viewPager;
			if (viewPager != null)
				return viewPager.getCurrentItem();
		} catch (Exception ignored) {}

		return 0;
	}
	public void setCurrentItem(int pos, boolean smoothScroll) {
		try {
			ViewPager viewPager = this.viewPager;
			if (viewPager != null)
				viewPager.setCurrentItem(pos, smoothScroll);
		} catch (Exception ignored) {}
	}

	public void setList(ArrayList<V> newList) {
		// A list equal to the current one causes no update; null clears everything.
		if (newList != null && !this.list.equals(newList)) {
			this.list.clear();
			this.list.addAll(newList);
			notifyDataSetChanged();

			try {
				ViewPager viewPager;
				SelectionListener selectionListener = this.selectionListener;
				if (selectionListener != null && (viewPager = this.viewPager) != null) {
					// Restores the selection the listener reports, clamped to the new size: pos 5
					// with 3 items becomes 2, and -1 becomes 0. For an empty list the clamped 0
					// fails the range check, so the page is not moved.
					int pos = selectionListener.getSelectedItemPos();
					if (pos >= list.size())
						pos = list.size() - 1;
					if (pos < 0)
						pos = 0;

					if (pos >= 0 && pos < list.size()) {
						viewPager.setCurrentItem(pos, false);
					}
				}
			} catch (Exception ignored) {}
		} else if (newList == null) {
			list.clear();
			notifyDataSetChanged();
		}
	}
	public V get(int position) {
		if (list != null && position >= 0 && position < list.size()) {
			return list.get(position);
		} else {
			return null;
		}
	}
	public void add(V v, boolean changeSelection) {
		// Null and duplicate items are ignored; with changeSelection the pager scrolls smoothly to
		// the new item's index.
		if (v != null && !list.contains(v)) {
			list.add(v);
			notifyDataSetChanged();

			ViewPager viewPager;
			if (changeSelection && (viewPager = this.viewPager) != null) {
				int pos = list.indexOf(v);
				if (pos >= 0)
					viewPager.setCurrentItem(pos, true);
			}
		}
	}
	public void remove(V v) {
		if (v != null && list.contains(v)) {
			// After removal the pager is pointed at the same index, or the last one if the removed
			// item was last; the page is not moved when that index is 0 or below.
			int pos = list.indexOf(v);
			list.remove(v);
			notifyDataSetChanged();

			ViewPager viewPager;
			if ((viewPager = this.viewPager) != null) {
				if (pos >= list.size())
					pos = list.size() - 1;

				if (pos > 0) {
					viewPager.setCurrentItem(pos, true);
				}
			}
		}
	}

	public abstract Fragment createFragment(@Nullable V v, int pos);

	@Nullable
	@Override
	public Fragment getItem(int position) {
		// Out-of-range positions yield null. Exceptions from createFragment are passed on.
		return (position >= 0 && position < list.size()) ? createFragment(list.get(position), position) : null;
	}

	@Override
	public int getItemPosition(@NonNull Object object) {
		// Looks up the object the pager passes in the item list; -1 maps to POSITION_NONE, which
		// makes the pager drop that page.
		int pos = list.indexOf(object);

		return pos == -1 ? POSITION_NONE : pos;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	@Override
	public void onPageScrollStateChanged(int state) {}
	@Override
	public void onPageSelected(int position) {
		try {
			SelectionListener selectionListener = this.selectionListener;
			if (selectionListener != null) {
				// Out-of-range positions are not forwarded.
				if (position >= 0 && position < list.size()) {
					selectionListener.onSelectionChangedTo(position);
				}
			}
		} catch (Exception ignored) {}
	}

	@Override
	public void notifyDataSetChanged() {
		// The update listener receives the internal list itself, after the pager has been
		// notified.
		super.notifyDataSetChanged();

		try {
			UpdateListener<V> updateListener = this.updateListener;
			if (updateListener != null)
				updateListener.onUpdate(list);
		} catch (Exception ignored) {}
	}

	public void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}
	public void setUpdateListener(UpdateListener<V> updateListener) {
		this.updateListener = updateListener;
	}

	public interface SelectionListener {
		int getSelectedItemPos();
		void onSelectionChangedTo(int pos);
	}
	public interface UpdateListener<V> {
		void onUpdate(ArrayList<V> newList);
	}
}
