package com.mivorio.dev794332.app980324;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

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
        assertEquals("0:59", TimeFormat.format(59_999));
        assertEquals("1:02:03", TimeFormat.format(3_723_000));
    }

    @Test
    public void adapterShowsTheTracksAndPassesTapsAndLongPresses() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.id = "Audio539029";
        builder.folder = "Audio539029/playlist_1";
        Playlist playlist = builder.addTracks(activity, R.array.Audio539029_track_files, R.array.Audio539029_track_titles,
                R.array.Audio539029_track_descriptions, R.array.Audio539029_track_types).build();
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        List<String> calls = new ArrayList<>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, position -> calls.add("tap " + position),
                (ContextMenu menu, int position) -> calls.add("menu " + position), playlist, R.layout.audio_list_row_audio539029));
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();

        View second = recycler.getChildAt(1);
        assertEquals("Evening", ((TextView) second.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tones from a playlist", ((TextView) second.findViewById(R.id.description_text)).getText().toString());
        assertTrue(second.isActivated());
        assertFalse(recycler.getChildAt(0).isActivated());
        assertNotNull(((android.widget.ImageView) second.findViewById(R.id.state_icon)).getDrawable());

        recycler.getChildAt(0).performClick();
        second.performLongClick();
        assertEquals(List.of("tap 0", "menu 1"), calls);
    }

    /** A screen whose parent is the one named. */
    public static class ChildScreen extends MivorioActivity {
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
        assertFalse(new MivorioActivity.ReachabilityChecker().isReachable(screen, "material"));

        ActivityInfo home = new ActivityInfo();
        home.packageName = context.getPackageName();
        home.name = ChildScreen.parent;
        shadowOf(context.getPackageManager()).addOrUpdateActivity(home);
        assertTrue(new MivorioActivity.ReachabilityChecker().isReachable(screen, "material"));
    }

    private List<String> setSound(String file, int type) {
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980324.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev794332.app980324.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        AudioItem item = new AudioItem(file, "Morning", "", AudioItem.TrackType.ASSET);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.AUDIO_FOLDER", "Audio539029/playlist_1")
                .putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void setsEachKindOfSound() {
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Uri before = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            assertEquals(List.of("RINGTONE_SET"), setSound("morning.wav", type));
            Uri after = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            assertNotNull(after);
            assertFalse(after.equals(before));
        }
    }

    @Test
    public void aTrackThatCannotBeOpenedIsAnError() {
        assertEquals(List.of("ERROR"), setSound("absent.wav", RingtoneManager.TYPE_RINGTONE));
    }
}
