package com.dorrelor.explorer.file;

import static com.dorrelor.AppStart.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.loader.ExplorerFileLoader;
import com.dorrelor.handler.RequestHandlerService;
import com.zenvitec.container.SimpleMenuItem;
import com.zenvitec.loader.ListLoader;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What a user does in the explorer, for the job tests: pick files and a tool, let the request service run. */
public final class Jobs {

    /** Selects files in folder dir and taps the tool of the given interaction in the file menu. */
    public static void tapTool(Activity activity, File dir, Interactions tool, File... files) throws Exception {
        List<FileItem> selection = new ArrayList<>();
        for (File f : files)
            selection.add(new FileItem(f));
        InteractionLoader loader = new InteractionLoader(activity, dir) {
            @Override
            public List<FileItem> getSelections() { return selection; }

            @Override
            public void onUnselect(List<FileItem> items) { }
        };
        loader.create(null);
        for (SimpleMenuItem item : loader.getMenuItems())
            if (item.getArgument("interaction") == tool.getInteraction())
                item.click();
        AppStart.idle(300);
    }

    /** Starts the request service the app asked for, as the system does, and runs the looper until it stops itself. */
    public static void runRequests(Activity activity) throws Exception {
        List<Service> services = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null)
            if (RequestHandlerService.class.getName().equals(started.getComponent().getClassName()))
                services.add(Robolectric.buildService(RequestHandlerService.class, started).create().startCommand(0, 1).get());
        until(() -> services.stream().allMatch(s -> shadowOf(s).isStoppedBySelf()));
        AppStart.idle(300);
    }

    /** Opens path in the explorer's loader, as a page does, and returns the names listed, sorted. */
    public static List<String> open(Activity activity, File path) throws Exception {
        List<String> names = new ArrayList<>();
        boolean[] loaded = {false};
        new ExplorerFileLoader(activity).load(path.getPath(), path.getPath(), 1027, null, new ListLoader.OnLoadingListener<String, String, FileItem>() {
            @Override
            public void onListLoadingStarted(boolean isStart, int reason, String listID, String listValue) { }

            @Override
            public void onListLoading(String listID, String listValue, List<FileItem> list) { }

            @Override
            public void onListChanged(String listID, String listValue, List<FileItem> list) { }

            @Override
            public void onListLoaded(boolean success, int flags, int runID, String listID, String listValue, List<FileItem> list) {
                for (FileItem item : list)
                    names.add(item.getName() + (item.isDirectory() ? "/" : ""));
                Collections.sort(names);
                loaded[0] = true;
            }
        });
        until(() -> loaded[0]);
        return names;
    }

    /** Taps the dialog's accept button. */
    public static void accept(AlertDialog dialog) throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(300);
    }

    /** Taps an item of the dialog's toolbar menu. */
    public static void menu(AlertDialog dialog, int itemId) throws Exception {
        ((Toolbar) dialog.findViewById(R.id.dialog_toolbar_bar)).getMenu().performIdentifierAction(itemId, 0);
        AppStart.idle(300);
    }
}
