package com.dorrelor.explorer.drawer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.R;

import java.util.function.BooleanSupplier;

/** The main drawer as a user works it: opened, rows tapped by the text they show. */
final class DrawerUi {

    /** Runs the app until the condition holds; fails after 30 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int t = 0; t < 30000 && !condition.getAsBoolean(); t += 100)
            AppStart.idle(100);
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void open(Activity activity) throws InterruptedException {
        ((DrawerLayout) activity.findViewById(R.id.explorer_activity_drawer_layout)).openDrawer(Gravity.START, false);
        AppStart.idle(300);
    }

    /** Taps the row showing the text, in the footer or in the list (scrolled down to it). */
    static void tap(Activity activity, String text) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.material_drawer_recycler_view);
        View row = find(activity.findViewById(R.id.material_drawer_sticky_footer), text);
        for (int i = 0; row == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppStart.idle(50);
            row = find(list, text);
        }
        assertNotNull("no drawer row " + text, row);
        row.performClick();
        AppStart.idle(300);
    }

    /** The clickable view around the text view showing the text, or null. */
    static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            while (!view.hasOnClickListeners() && view.getParent() instanceof View)
                view = (View) view.getParent();
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }
}
