package com.dorrelor.explorer.drawer;

import static com.dorrelor.AppStart.find;
import static com.dorrelor.AppStart.tapText;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.R;

/** The main drawer as a user works it: opened, rows tapped by the text they show. */
final class DrawerUi {

    static void open(Activity activity) {
        ((DrawerLayout) activity.findViewById(R.id.explorer_activity_drawer_layout)).openDrawer(Gravity.START, false);
        AppStart.idle(300);
    }

    /** Taps the row showing the text, in the footer or in the list (scrolled down to it). */
    static void tap(Activity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.material_drawer_recycler_view);
        View footer = activity.findViewById(R.id.material_drawer_sticky_footer);
        for (int i = 0; find(footer, text) == null && find(list, text) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppStart.idle(50);
        }
        tapText(find(footer, text) != null ? footer : list, text);
    }
}
