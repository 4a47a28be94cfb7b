package com.dorrelor.explorer.fileops;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import com.dorrelor.AppStart;
import com.dorrelor.Host;
import com.dorrelor.explorer.file.Interactions;

import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The app started as the README does, on a device whose system delivers what the app starts: the
 * RequestHandlerService runs the started service intents and activity intents reach the activity.
 */
class Device extends Host {
    final ActivityController<? extends Activity> controller;
    final Activity activity;
    final File root;
    /** Activity intents for other apps, as the system would start them. */
    final List<Intent> started = new ArrayList<>();

    Device() throws Exception {
        this(AppStart.start(null));
    }

    private Device(ActivityController<? extends Activity> controller) {
        super(controller.get());
        this.controller = controller;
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

    /** Taps the tools menu item of the interaction on the given selection, as the explorer's menu does. */
    void tool(Interactions interaction, File dir, File... selection) {
        tool(activity, interaction, dir, selection);
        pump(100);
    }

    /** Also delivers activity intents: the app's own to its activity, others' to started. */
    @Override
    protected void deliver() {
        super.deliver();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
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
        await(() -> assertNull("request still running", service));
    }
}
