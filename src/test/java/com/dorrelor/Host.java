package com.dorrelor;

import static com.dorrelor.AppStart.find;
import static com.dorrelor.AppStart.tapText;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.file.InteractionLoader;
import com.dorrelor.explorer.file.Interactions;
import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.handler.RequestHandlerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** What the device does around the app in a test: it runs the services the app starts, the main looper, and user taps. */
public class Host {
    public final Application app;
    protected ServiceController<RequestHandlerService> service;

    public Host(Context context) {
        app = (Application) context.getApplicationContext();
        // Frames follow the clock, as a display's vsync does. Material's TextInputLayout asks for a
        // new layout after each measure here; an unpaused Choreographer then runs the clock on
        // frame after frame and the looper never idles.
        ShadowChoreographer.setPaused(true);
    }

    /** Runs the main looper for ms of its clock while the request service runs what the app starts. */
    public void pump(long ms) {
        for (long t = 0; t < ms; t += 50) {
            deliver();
            AppStart.idle(50);
        }
        deliver();
    }

    /** Runs the started request service intents; a service that stopped itself is destroyed before a later start creates it again. */
    protected void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (RequestHandlerService.class.getName().equals(intent.getComponent().getClassName())) {
                stopped();
                if (service == null) service = Robolectric.buildService(RequestHandlerService.class, intent).create();
                service.withIntent(intent).startCommand(0, 1);
            }
        stopped();
    }

    private void stopped() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** Runs the check until it passes, pumping the app in between; at AppStart.until's limit its failure is thrown. */
    public void await(Runnable check) {
        try {
            AppStart.until(() -> {
                deliver();
                try {
                    check.run();
                    return true;
                } catch (Throwable notYet) {
                    return false;
                }
            });
        } catch (AssertionError timedOut) {
            check.run();
            throw timedOut;
        }
    }

    /** The showing AlertDialog that came after the given one. */
    public AlertDialog dialog(Dialog previous) {
        await(() -> assertTrue("no new dialog", AppStart.dialog() instanceof AlertDialog && AppStart.dialog() != previous));
        return (AlertDialog) AppStart.dialog();
    }

    /** In a FileChooserDialog: taps the named items in turn once listed (entering folders, picking files), then accepts if still open. */
    public void choose(Dialog chooser, String... names) {
        for (String name : names) {
            RecyclerView list = chooser.findViewById(R.id.file_chooser_dialog_file_list);
            await(() -> {
                if (find(list, name) != null) return;
                // Rows further down are laid out once scrolled to; past the end it starts again at the top.
                if (list.canScrollVertically(1)) list.scrollBy(0, list.getHeight() / 2);
                else list.scrollToPosition(0);
                throw new AssertionError("not in the chooser: " + name);
            });
            tapText(list, name);
            pump(300);
        }
        if (chooser.isShowing())
            ((AlertDialog) chooser).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump(300);
    }

    /** Taps the tools menu item of the interaction on the selection in dir, as the explorer's menu does. */
    public static void tool(Activity activity, Interactions interaction, File dir, File... selection) {
        ExplorerFragment explorer = null;
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (explorer == null && f instanceof ExplorerFragment) explorer = (ExplorerFragment) f;
        InteractionLoader loader = new InteractionLoader(activity, dir) {
            @Override
            public List<FileItem> getSelections() {
                List<FileItem> items = new ArrayList<>();
                for (File f : selection) items.add(new FileItem(f));
                return items;
            }

            @Override
            public void onUnselect(List<FileItem> items) {}
        };
        loader.create(explorer);
        loader.getMenuItems().get(interaction.ordinal()).click();
    }
}
