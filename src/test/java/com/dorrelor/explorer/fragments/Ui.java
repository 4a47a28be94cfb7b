package com.dorrelor.explorer.fragments;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.FileAdapter;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.holder.StorageHolder;
import com.zenvitec.pager.FragmentPagerAdapter;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app as a user does: starts it from the launcher, taps views, waits for the loaders. */
public final class Ui {

    /** Starts the app from the launcher (with the extras, if any), as com.dorrelor.AppStart does. */
    public static ExplorerActivity start(android.os.Bundle extras) throws Exception {
        return (ExplorerActivity) AppStart.startWith(extras != null ? extras : new android.os.Bundle()).get();
    }

    static File storage(int type) {
        return new File(StorageHolder.getStorageVolumeByTypeAsPath(type, 0));
    }

    static File folder(File parent, String name, String... files) throws Exception {
        File dir = new File(parent, name);
        dir.mkdirs();
        for (String file : files)
            if (file.endsWith("/"))
                new File(dir, file).mkdirs();
            else
                new File(dir, file).createNewFile();
        return dir;
    }

    /** Runs the main looper while the background loaders work, until the condition holds. */
    public static void idle(BooleanSupplier until) {
        for (int i = 0; i < (until != null ? 100 : 12); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (until != null && until.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {}
        }
        if (until != null && !until.getAsBoolean())
            throw new AssertionError("timed out");
    }

    static FragmentPagerAdapter pages(ExplorerActivity activity) {
        return (FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.explorer_activity_view_pager)).getAdapter();
    }

    static Fragment currentPage(ExplorerActivity activity) {
        ViewPager pager = activity.findViewById(R.id.explorer_activity_view_pager);
        return pages(activity).getPageAtOrThrow(pager.getCurrentItem()).getFragment();
    }

    public static ExplorerFragment explorer(ExplorerActivity activity) {
        return (ExplorerFragment) currentPage(activity);
    }

    static RecyclerView list(ExplorerFragment page) {
        return laidOut(page.getView().findViewById(R.id.explorer_fragment_file_list));
    }

    static FileAdapter adapter(ExplorerFragment page) {
        return (FileAdapter) list(page).getAdapter();
    }

    /** The names the page shows, in order, joined by spaces. */
    static String names(ExplorerFragment page) {
        StringBuilder names = new StringBuilder();
        FileAdapter adapter = adapter(page);
        for (int i = 0; i < adapter.getItemCount(); i++)
            names.append(i > 0 ? " " : "").append(adapter.getAtAdapterPos(i).getName());
        return names.toString();
    }

    static void showing(ExplorerFragment page, String name) {
        try {
            idle(() -> (" " + names(page) + " ").contains(" " + name + " "));
        } catch (AssertionError e) {
            throw new AssertionError(name + " not listed in " + names(page));
        }
    }

    static View item(ExplorerFragment page, String name) {
        showing(page, name);
        FileAdapter adapter = adapter(page);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FileItem item = adapter.getAtAdapterPos(i);
            if (item.getName().equals(name)) {
                RecyclerView list = list(page);
                list.scrollToPosition(i);
                laidOut(list);
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError(name + " not listed in " + names(page));
    }

    public static void tap(ExplorerFragment page, String name) {
        item(page, name).performClick();
        idle(null);
    }

    static void back(ExplorerActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(null);
    }

    static <V extends View> V laidOut(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return view;
    }

    /** Taps the row of a list (or the view) that shows the text. */
    public static void tapText(View root, String text) {
        View view = find(laidOut(root), text);
        assertNotNull(text, view);
        while (view.getParent() instanceof View && !(view.getParent() instanceof RecyclerView) && !view.isClickable())
            view = (View) view.getParent();
        view.performClick();
        idle(null);
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "|";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
