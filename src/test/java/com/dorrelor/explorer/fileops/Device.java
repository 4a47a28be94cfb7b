package com.dorrelor.explorer.fileops;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.file.InteractionLoader;
import com.dorrelor.explorer.file.Interactions;
import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.handler.RequestHandlerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app started as the README does, on a device whose system delivers what the app starts: the
 * RequestHandlerService runs the started service intents and activity intents reach the activity.
 */
class Device {
    final ActivityController<? extends Activity> controller;
    final Activity activity;
    final Application app = RuntimeEnvironment.getApplication();
    final File root;
    private ServiceController<RequestHandlerService> service;
    /** Activity intents for other apps, as the system would start them. */
    final List<Intent> started = new ArrayList<>();

    Device() throws Exception {
        controller = AppStart.start(null);
        activity = controller.get();
        root = Environment.getExternalStorageDirectory();
    }

    File write(String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
    }

    ExplorerFragment explorer() {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (f instanceof ExplorerFragment) return (ExplorerFragment) f;
        return null;
    }

    /** Taps the tools menu item of the interaction on the given selection, as the explorer's menu does. */
    void tool(Interactions interaction, File dir, File... selection) {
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
        loader.create(explorer());
        loader.getMenuItems().get(interaction.ordinal()).click();
        pump(100);
    }

    /** Runs the main looper for ms while the system delivers started services and activity intents. */
    void pump(long ms) {
        try {
            for (long t = 0; t < ms; t += 50) {
                deliver();
                AppStart.idle(50);
            }
            deliver();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    boolean until(BooleanSupplier condition, long ms) {
        for (long t = 0; t < ms; t += 100) {
            if (condition.getAsBoolean()) return true;
            pump(100);
        }
        return condition.getAsBoolean();
    }

    /** Runs the check until it passes, pumping the app in between; after 20 s its failure is thrown. */
    void await(Runnable check) {
        for (long t = 0; t < 20000; t += 100) {
            try {
                check.run();
                return;
            } catch (Throwable notYet) {
                pump(100);
            }
        }
        check.run();
    }

    /** The showing AlertDialog that came after the given one. */
    AlertDialog dialog(Dialog previous) {
        await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (!(latest instanceof AlertDialog) || latest == previous || !latest.isShowing()) throw new AssertionError("no new dialog");
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void deliver() {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            if (!RequestHandlerService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(RequestHandlerService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        while ((intent = shadow.getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getClass().getName()))
                controller.newIntent(intent);
            else started.add(intent);
        }
    }

    List<Notification> notifications(String channel) {
        List<Notification> list = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (channel.equals(n.getChannelId())) list.add(n);
        return list;
    }

    /** The notification of the request running in the service (not the summary). */
    Notification task() {
        for (Notification n : notifications("handler_task_channel"))
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) return n;
        return null;
    }

    /** The one event notification titled so, or null. */
    Notification event(String title) {
        for (Notification n : notifications("event_channel"))
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        return null;
    }

    /** Taps a notification's content, an action of it, or the pending intent of a button. */
    void tap(android.app.PendingIntent intent) throws Exception {
        intent.send();
        pump(300);
    }

    /** Waits until the service has run its requests and stopped. */
    void awaitIdle() {
        pump(100);
        if (!until(() -> service == null, 10000)) throw new AssertionError("request still running");
    }
}
