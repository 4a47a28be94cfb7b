package com.dorrelor.explorer;

import static com.dorrelor.AppStart.find;
import static com.dorrelor.AppStart.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorrelor.AppStart;
import com.zenvitec.pager.FragmentPagerAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app as a user meets it, started through com.dorrelor.AppStart. Each test class runs in its own
 * JVM, as one process: a test that leaves app state behind (settings, startup pages, volumes) has
 * a class of its own, so the next start is a cold one.
 */
abstract class StartedApp {

    ActivityController<? extends Activity> controller;
    Activity activity;
    DrawerLayout drawers;
    ViewPager pager;
    FragmentPagerAdapter pages;

    void start(String path) throws Exception {
        Bundle extras = new Bundle();
        if (path != null)
            extras.putString("path", path);
        startWith(extras);
    }

    void startWith(Bundle extras) throws Exception {
        controller = AppStart.startWith(extras);
        activity = controller.get();
        drawers = activity.findViewById(R.id.explorer_activity_drawer_layout);
        pager = activity.findViewById(R.id.explorer_activity_view_pager);
        pages = (FragmentPagerAdapter) pager.getAdapter();
    }

    ViewGroup tabs() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.toolbar_tab_layout)).getChildAt(0);
    }

    Fragment page(int index) {
        return pages.getPageAtOrThrow(index).getFragment();
    }

    /** Texts of the given view id in the list's rows, as shown. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            texts.add(text != null ? text.getText().toString() : null);
        }
        return texts;
    }

    static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null && text.contentEquals(view.getText()))
                return list.getChildAt(i);
        }
        throw new AssertionError(text + " not in " + texts(list, id));
    }

    /** Opens the main drawer and taps the items named by the string ids, scrolling its list to each. */
    void tapDrawer(int... names) throws Exception {
        drawers.openDrawer(Gravity.START);
        until(() -> drawers.isDrawerOpen(Gravity.START));
        RecyclerView list = activity.findViewById(R.id.material_drawer_recycler_view);
        for (int name : names) {
            View text = null;
            for (int i = 0; i < 10 && (text = find(activity.findViewById(R.id.material_drawer_slider_layout), activity.getString(name))) == null; i++) {
                list.scrollBy(0, list.getHeight() / 2);
                AppStart.idle(100);
            }
            if (text == null)
                throw new AssertionError(activity.getString(name) + " not in the drawer");
            ((View) text.getParent()).performClick();
            AppStart.idle(700);
        }
    }

    void back() throws Exception {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppStart.idle(100);
    }

    /** A finger swiping across the window from x0 to x1 at height y (window pixels) in 100 ms. */
    void swipe(float x0, float x1, float y) throws Exception {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * step / 10, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y, 0));
    }

    /** Delivers a system broadcast to the receivers the manifest declares for it. */
    static void broadcast(Intent intent) throws Exception {
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(intent, 0))
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(RuntimeEnvironment.getApplication(), intent);
    }
}
