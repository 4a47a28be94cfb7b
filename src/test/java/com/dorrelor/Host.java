package com.dorrelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.handler.RequestHandlerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** What the device does around the app in a test: it runs the services the app starts, the main looper, and user taps. */
public class Host {
    private final Application app;
    private ServiceController<RequestHandlerService> service;

    public Host(Context context) {
        app = (Application) context.getApplicationContext();
        // Frames follow the clock, as a display's vsync does. Material's TextInputLayout asks for a
        // new layout after each measure here; an unpaused Choreographer then runs the clock on
        // frame after frame and the looper never idles.
        ShadowChoreographer.setPaused(true);
    }

    /** Runs the main looper for ms of its clock while the request service runs what the app starts. */
    public void pump(long ms) {
        try {
            for (long t = 0; t < ms; t += 50) {
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedService()) != null)
                    if (RequestHandlerService.class.getName().equals(intent.getComponent().getClassName())) {
                        stopped();
                        if (service == null) service = Robolectric.buildService(RequestHandlerService.class, intent).create();
                        service.withIntent(intent).startCommand(0, 1);
                    }
                stopped();
                AppStart.idle(50);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the check until it passes, pumping the app in between; after ms (of real time) its failure is thrown. */
    public void await(long ms, Runnable check) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            try {
                check.run();
                return;
            } catch (Throwable notYet) {
                pump(100);
            }
        }
        check.run();
    }

    /** The showing dialog that came after the given one. */
    public Dialog dialog(Dialog previous) {
        await(20000, () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest == null || latest == previous || !latest.isShowing()) throw new AssertionError("no new dialog");
        });
        return ShadowDialog.getLatestDialog();
    }

    /** A service that stopped itself is destroyed before a later start creates it again. */
    private void stopped() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** In a FileChooserDialog: taps the named items in turn once listed (entering folders, picking files), then accepts if still open. */
    public void choose(Dialog chooser, String... names) {
        for (String name : names) {
            RecyclerView list = chooser.findViewById(R.id.file_chooser_dialog_file_list);
            await(20000, () -> {
                if (tapText(list, name)) return;
                // Rows further down are laid out once scrolled to; past the end it starts again at the top.
                if (list.canScrollVertically(1)) list.scrollBy(0, list.getHeight() / 2);
                else list.scrollToPosition(0);
                throw new AssertionError("not in the chooser: " + name);
            });
            pump(300);
        }
        if (chooser.isShowing())
            ((AlertDialog) chooser).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump(300);
    }

    /** Clicks the clickable view around the first text shown as text. */
    public static boolean tapText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
                if (v.hasOnClickListeners())
                    return v.performClick();
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tapText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
