/*
 * Checks helpers the screens rely on: TimeFormat's clock text, and
 * MivorioActivity.ReachabilityChecker's test of whether a screen's declared parent is an activity
 * of the app. It also covers SetRingtoneService for a track it cannot open and for a web track
 * that it copies into the media store and sets as a default sound. The service tests call
 * onHandleIntent on a built service, then idle the main looper so its local result broadcast is
 * delivered before the returned list is read.
 */
package com.mivorio.dev794332.app980324;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void timeIsMinutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormat.format(0));
        // Seconds are truncated, not rounded: 59,999 ms is 59 s, shown as 0:59.
        assertEquals("0:59", TimeFormat.format(59_999));
        // 3,723,000 ms is 1 h 2 min 3 s; once hours appear, minutes take two digits too, giving
        // 1:02:03.
        assertEquals("1:02:03", TimeFormat.format(3_723_000));
    }

    /** A screen whose parent is the one named. */
    public static class ChildScreen extends MivorioActivity {
        /**
         * Read by getParentClassNamesArray, so a test sets it before building the screen; being
         * static, it is shared by every instance.
         */
        static String parent;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            // Asks the same checker the test calls, with the same "material" argument.
            return new ReachabilityChecker().isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return new String[]{parent};
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }
    }

    @Test
    public void aParentIsReachableOnlyWhenItIsAnActivityOfTheApp() {
        ChildScreen.parent = "com.mivorio.dev794332.app980324.Home";
        ChildScreen screen = Robolectric.buildActivity(ChildScreen.class).setup().get();
        // The package manager does not yet know the named parent, so it is not reachable.
        assertFalse(new MivorioActivity.ReachabilityChecker().isReachable(screen, "material"));

        ActivityInfo home = new ActivityInfo();
        home.packageName = context.getPackageName();
        home.name = ChildScreen.parent;
        // Registering an activity of this package under the parent's name is enough to make the
        // same check succeed.
        shadowOf(context.getPackageManager()).addOrUpdateActivity(home);
        assertTrue(new MivorioActivity.ReachabilityChecker().isReachable(screen, "material"));
    }

    private List<String> setSound(AudioItem item, int type) {
        List<String> results = new ArrayList<>();
        // Records the last segment of each action, e.g. a broadcast ending in .RINGTONE_SET adds
        // RINGTONE_SET; each call registers another listener.
        LocalBroadcasts.listen(context, intent -> results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)),
                "com.mivorio.dev794332.app980324.SetRingtoneService.", "RINGTONE_SET", "ERROR");
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.AUDIO_FOLDER", "Audio539029/playlist_1")
                .putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.RINGTONE_TYPE", type);
        // Runs the handling on this thread; the idle that follows delivers the result broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void aTrackThatCannotBeOpenedIsAnError() {
        assertEquals(List.of("ERROR"), setSound(new AudioItem("absent.wav", "Absent", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aTrackOnTheWebIsStoredAndSet() throws Exception {
        byte[] song = "ID3 a song".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which getAddress reads back when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song);
            }
        });
        server.start();
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // the host's media store numbers the rows of a new service from 1
        Uri copy = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        // Whatever the service writes to that row's URI is captured in stored and compared with
        // the served bytes at the end.
        shadowOf(context.getContentResolver()).registerOutputStream(copy, stored);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            assertEquals(List.of("RINGTONE_SET"), setSound(new AudioItem(url, "Song", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            server.stop(0);
        }
        // The alarm default now points at the media-store copy, not at the web URL.
        assertEquals(copy, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertArrayEquals(song, stored.toByteArray());
    }
}
