package com.dorrelor.explorer.loader.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.FileAdapter;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.zenvitec.pager.FragmentPagerAdapter;

import java.util.function.BooleanSupplier;

/** Drives the library pages as a user does: the Navigation page's bubbles, taps, the listing. */
final class LibraryUi {

    /** Taps the library bubble on the Navigation page and gives the page it opened. */
    static ExplorerFragment open(Activity activity, String library) throws Exception {
        ViewPager pager = activity.findViewById(R.id.explorer_activity_view_pager);
        pager.setCurrentItem(0, false);
        AppStart.idle(200);
        tap(activity.findViewById(R.id.navigation_fragment_library_list), library);
        return (ExplorerFragment) ((FragmentPagerAdapter) pager.getAdapter()).getPageAtOrThrow(pager.getCurrentItem()).getFragment();
    }

    static FileAdapter adapter(ExplorerFragment page) {
        return (FileAdapter) ((RecyclerView) page.getView().findViewById(R.id.explorer_fragment_file_list)).getAdapter();
    }

    /** The names the page lists, in order, joined by spaces. */
    static String names(ExplorerFragment page) {
        StringBuilder names = new StringBuilder();
        FileAdapter adapter = adapter(page);
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            names.append(i > 0 ? " " : "").append(adapter.getAtAdapterPos(i).getDisplayName());
        return names.toString();
    }

    static FileItem item(ExplorerFragment page, String name) {
        for (int i = 0; i < adapter(page).getItemCount(); i++)
            if (adapter(page).getAtAdapterPos(i).getDisplayName().equals(name))
                return adapter(page).getAtAdapterPos(i);
        throw new AssertionError(name + " not listed");
    }

    static void showing(ExplorerFragment page, String names) throws Exception {
        until(() -> names.equals(names(page)), names + " <> " + names(page));
    }

    static void until(BooleanSupplier condition, String message) throws Exception {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++)
            AppStart.idle(100);
        if (!condition.getAsBoolean())
            throw new AssertionError(message);
    }

    /** Taps the row (or the view) under root that shows the text. */
    static void tap(View root, String text) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 2000);
        View view = find(root, text);
        if (view == null)
            throw new AssertionError(text + " not shown");
        while (view.getParent() instanceof View && !(view.getParent() instanceof RecyclerView) && !view.isClickable())
            view = (View) view.getParent();
        view.performClick();
        AppStart.idle(300);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }
}
