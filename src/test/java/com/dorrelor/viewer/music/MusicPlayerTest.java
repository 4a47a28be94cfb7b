/*
 * Plays WAV files through the app's music service under Robolectric, which has no media session
 * service and decodes nothing. Helpers write WAV files of a given length and register their
 * durations with the MediaPlayer shadow. Another helper creates the MusicController service and
 * registers its binder for bindService. A third routes traffic between the session and its
 * controller through dynamic proxies. The test opens one.wav from the explorer in the player. It
 * then drives the transport controls and the notification's pause action, checking the current
 * file, duration, position, notification title and stored playlist.
 */
package com.dorrelor.viewer.music;

import static com.dorrelor.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.fragments.Ui;
import com.dorrelor.utility.services.music.MusicController;
import com.dorrelor.viewer.image.ImageViewerTest;
import com.dorrelor.viewer.music.storages.PlaylistStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    /** A mono 8-bit PCM WAV file, 8000 samples a second. */
    static File wav(File dir, String name, int ms) throws Exception {
        // Mono 8-bit samples at 8000 a second make 8 bytes per millisecond, so 10000 ms gives
        // 80000 data bytes, all left at zero.
        int size = 8 * ms;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // The header in order: RIFF size 36 + data size, a 16-byte fmt chunk, PCM format 1, one
        // channel, 8000 samples and 8000 bytes a second, block align 1, 8 bits, then the data
        // chunk's size.
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        // The MediaPlayer shadow learns the duration a decoder reads from the header: data size / byte rate.
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[44];
            in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(file).toString()),
                    new ShadowMediaPlayer.MediaInfo((int) (h.getInt(40) * 1000L / h.getInt(28)), 0));
        }
        return file;
    }

    /** What the system does on the first bind: creates the service and hands its binder to the client. */
    static MusicController bind(Application app) {
        // create() runs the service's onCreate, which comes before the session is fetched and
        // linked here.
        MusicController service = Robolectric.buildService(MusicController.class).create().get();
        link(service.getMediaSession());
        // Registers this service's binder as the answer for a bindService call on
        // MusicController's component, so the player reaches this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicController.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /**
     * Robolectric has no media session service: this carries the session's metadata, state and
     * activity to its controller, and the controller's commands to the session, as the system does.
     */
    static void link(MediaSessionCompat compat) {
        MediaSession session = (MediaSession) compat.getMediaSession();
        MediaController controller = (MediaController) compat.getController().getMediaController();
        // mCbStub is the session's internal callback stub; controller commands are delivered by
        // calling its methods directly.
        Object callbacks = ReflectionHelpers.getField(session, "mCbStub");
        // Replacing mBinder captures what the session reports outward. Metadata, playback state
        // and launch intent are copied into the controller's shadow, and other calls are ignored.
        ReflectionHelpers.setField(session, "mBinder", proxy(ISession.class, (m, a) -> {
            if (m.equals("setMetadata"))
                shadowOf(controller).setMetadata((MediaMetadata) a[0]);
            if (m.equals("setPlaybackState"))
                shadowOf(controller).setPlaybackState((PlaybackState) a[0]);
            if (m.equals("setLaunchPendingIntent"))
                shadowOf(controller).setSessionActivity((PendingIntent) a[0]);
            return null;
        }));
        ReflectionHelpers.setField(controller, "mSessionBinder", proxy(ISessionController.class, (m, a) -> {
            boolean button = m.equals("sendMediaButton");
            // The stub's methods take the controller's first argument, then two int slots set to
            // 0, then the remaining arguments. A media button instead gets an ACTION_MEDIA_BUTTON
            // intent holding the key event as its fourth argument.
            Object[] args = new Object[button ? 4 : a.length + 2];
            args[0] = a[0];
            args[1] = args[2] = 0;
            if (button)
                args[3] = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) a[1]);
            else
                System.arraycopy(a, 1, args, 3, a.length - 1);
            // skipToNext becomes onSkipToNext, and sendMediaButton becomes
            // onMediaButtonFromController. Matching the parameter count as well picks the right
            // overload.
            String name = button ? "onMediaButtonFromController" : "on" + Character.toUpperCase(m.charAt(0)) + m.substring(1);
            for (Method callback : callbacks.getClass().getMethods())
                if (callback.getName().equals(name) && callback.getParameterCount() == args.length)
                    callback.invoke(callbacks, args);
            return button ? true : null;
        }));
    }

    interface Call {
        Object call(String method, Object[] args) throws Exception;
    }

    static <T> T proxy(Class<T> type, Call call) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            Object result = call.call(m.getName(), a == null ? new Object[0] : a);
            Class<?> t = m.getReturnType();
            // A proxy returning null for a primitive return type would fail on unboxing. So a null
            // result becomes false for boolean, 0L for long and 0 otherwise, while object and void
            // returns pass through.
            return result != null || !t.isPrimitive() || t == void.class ? result : t == boolean.class ? (Object) false : t == long.class ? (Object) 0L : 0;
        }));
    }

    static String notificationTitle(Application app) {
        // Reads the notification the service posts under id 125 and checks its channel before
        // taking the title.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(125);
        assertEquals("music_channel", n.getChannelId());
        return String.valueOf(n.extras.get(Notification.EXTRA_TITLE));
    }

    @Test
    public void tappedFilePlaysAndTheSessionMovesThroughItsFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        File one = wav(dir, "one.wav", 10000), two = wav(dir, "two.wav", 20000);
        Bundle start = new Bundle();
        start.putString("path", dir.getPath());
        ExplorerActivity explorer = Ui.start(start);
        // The service is bound before the player starts, so the player's bind receives this
        // instance.
        MusicController service = bind(app);
        ActivityController<MusicPlayerActivity> player = Robolectric.buildActivity(MusicPlayerActivity.class, ImageViewerTest.open(explorer, "one.wav")).setup();
        until(() -> service.getCurrentMusic() != null && service.getMediaPlayer().isPlaying());
        assertEquals(one, service.getCurrentMusic().getFile());
        // 10000 is the duration wav registered for one.wav.
        assertEquals(10000, service.getMediaPlayer().getDuration());
        assertEquals("one", notificationTitle(app));

        MediaControllerCompat.TransportControls controls = service.getMediaSession().getController().getTransportControls();
        controls.skipToNext();
        // skipToNext moves to two.wav, the folder's other file, and the title and 20000 ms
        // duration follow it.
        until(() -> two.equals(service.getCurrentMusic().getFile()) && service.getMediaPlayer().isPlaying());
        assertEquals(20000, service.getMediaPlayer().getDuration());
        assertEquals("two", notificationTitle(app));
        // Turning the screen keeps the song that plays now.
        player.recreate();
        // The idle lets the recreated activity reconnect before the check.
        AppStart.idle(1000);
        assertEquals(two, service.getCurrentMusic().getFile());
        // Played on, the 20 s song would reach 15 s only after the wait's 10 s limit.
        controls.seekTo(15000);
        until(() -> service.getMediaPlayer().getCurrentPosition() >= 15000);

        // The notification's pause action goes to the media button receiver, which starts the service with the key.
        shadowOf(app).clearStartedServices();
        // The intent the service records is handed to onStartCommand by hand below, because the
        // shadow only records started services.
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(125).actions[1].actionIntent.send();
        until(() -> shadowOf(app).peekNextStartedService() != null);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        until(() -> !service.getMediaPlayer().isPlaying());
        // Past 4 s, previous restarts the song; at its start, it goes back to the one before.
        controls.skipToPrevious();
        // At 15 s, previous rewinds to position 0 and keeps two.wav.
        until(() -> service.getCurrentPos() == 0);
        assertEquals(two, service.getCurrentMusic().getFile());
        // From position 0, this previous moves to one.wav, and play resumes because the earlier
        // pause stopped playback.
        controls.skipToPrevious();
        controls.play();
        until(() -> one.equals(service.getCurrentMusic().getFile()) && service.getMediaPlayer().isPlaying());
        // The current playlist holds the Music folder's two files.
        assertEquals(2, PlaylistStorage.get().get("current_playlist").size());
    }
}
