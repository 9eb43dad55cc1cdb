/*
 * Shows one fixed playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService. The player buttons, seek bar and title text follow the service's local broadcasts,
 * but only while the service is playing this activity's playlist. The playlist is either built
 * directly from resource arrays or loaded, expanded and saved by Audio539029_PlaylistManager,
 * whose replies arrive through PlaylistManagerReceiver. A long press on a row offers track info,
 * share and set-as-ringtone, notification or alarm sound; the sound actions run a write-settings
 * check and a storage-permission request before SetRingtoneService is started. The fields
 * playlist, audioService, seekBar and the view caches are shared by all of these paths. onStart
 * binds the service and registers the receivers, and onStop undoes both in the same pairing.
 */
package com.mivorio.dev794332.app980324;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu callback for PlaylistAdapter. A tapped row or a chosen context action therefore
 * comes back here as a playlist position, which is then resolved against the playlist field.
 */
public class Audio539029 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance starts with the same value. It is copied into shareMenuEnabled
     * when an instance is created, and that decides whether the toolbar Share item is kept.
     */
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances. isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ReachabilityChecker reachability = new MivorioActivity.ReachabilityChecker();

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog. Showing
     * PROGRESS_DIALOG is what starts a track-info lookup.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * pending sound action.
     */
    private static final int ACTIVITY_WRITE_SETTINGS_PERMISSION = 50;

    // Sound types passed to the ringtone service
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    /**
     * The service values 1, 2 and 4 differ from the context-menu groups 1, 2 and 3 that choose
     * them. requestSoundPermission and onRequestPermissionsResult translate group 3 to ALARM_TYPE
     * (4). getSoundTypeName accepts only these three constants.
     */
    private static final int ALARM_TYPE = 4;

    // Configuration changes
    private boolean configChanging;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Ringtone
    private boolean ringtoneEnabled = true;
    /**
     * These flags, and alarmEnabled and shareEnabled below, decide which items
     * onCreateItemContextMenu adds. onContextItemSelected checks them again before acting on a
     * chosen item.
     */
    private boolean notificationEnabled = true;

    // Alarm
    private boolean alarmEnabled = true;

    // Share
    private boolean shareEnabled = true;
    /**
     * Read only in onCreateOptionsMenu. When false, the Share item is removed from the toolbar
     * menu.
     */
    private boolean shareMenuEnabled = defaultEnabled;

    // Playlist
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter. After the service connects, onServiceConnected may replace it
     * with the service's own Playlist object when both are the same playlist, so later edits reach
     * the service directly.
     */
    private Playlist playlist;
    /**
     * Asks for track 0 to be played once the playlist and the service are both ready. onCreate
     * resets it to false, and refreshPlaylistView or onServiceConnected clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * True when Playlist.isExpandable says the track arrays must be expanded by the playlist
     * manager. In that case the playlist is loaded, saved and refreshed through the manager
     * instead of being built in place. The value survives recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Track index taken from the start intent's "AutoPlayTrack" extra; -1 means none. It is used
     * once, by refreshPlaylistView or onServiceConnected (whichever runs with both playlist and
     * service present), and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Audio data operations
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheApi loadTask;
    private CacheStateTask cacheTask;
    private boolean cacheBound;
    /**
     * Set only in cacheConnection.onServiceConnected. Every cache action checks it for null and,
     * where it is null, sends an intent to AudioCacheService instead.
     */
    private AudioCacheService cacheService;

    // Player views
    private SeekBar seekBar;

    // Refresh animation
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the options menu existed. onCreateOptionsMenu
     * starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the Refresh item. Saved under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    private SetRingtoneReceiver ringtoneReceiver;

    // Audio Playback UI
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private LocalBroadcastManager localBroadcast;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text given to setTitleText, even when the title view was not found. Saved under
     * "StatusText", and compared with the no_track string to decide whether a real title is
     * showing.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int swatchColor;

    // Pending actions
    private int pendingAction = -1;
    /**
     * Playlist position of that pending action, or -1. It is cleared together with pendingAction
     * on every path that completes or abandons the request.
     */
    private int pendingTrackIndex = -1; // pending playlist index

    /**
     * Created lazily by showToast and then reused, so a quick second toggle replaces the text
     * instead of queueing another toast.
     */
    private Toast toast = null;
    private AudioService audioService;

    // Player controls state
    private int iconColor = 0xdfffffff;
    /**
     * iconColor paints the active controls and iconTint paints the inactive shuffle and repeat
     * states. Both start as this ARGB value and are recomputed by applyThemeColors.
     */
    private int iconTint = 0xdfffffff;
    /**
     * -1 until onCreate stores AppInfo.getAppNameResource(this). The stored value is later passed
     * to AppInfo.getAppName to build the fallback share text.
     */
    int appColor = -1;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested becomes true as soon as
     * bindService is called, so onStart binds at most once per start and onStop knows whether to
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Phase of the current-time blink; progressBlinker flips it on each tick.
     */
    private boolean blinkVisible = false;
    private int lastRotation = -1;

    /**
     * Created with no Looper argument, so it uses the looper of the thread that builds the
     * activity. Runnables posted from the track-info callbacks therefore run on the main thread,
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    // Track info
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. While it is non-null, a lookup counts as pending, and
     * onSaveInstanceState parcels it so onCreate knows a lookup was under way.
     */
    AudioItem trackInfoItem;
    InfoLoadTask trackInfoTask;
    private View trackInfoView;
    /**
     * True while the track-info dialog is showing. onPrepareDialog fills the dialog only when it
     * is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The track* strings are the text the track-info dialog displays. showTrackInfo fills them,
     * onPrepareDialog reads them, and each one is saved and restored across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Registered in onStart and unregistered in onStop for the two actions SetRingtoneService
     * broadcasts. Both actions are matched, but neither branch changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev794332.app980324.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set
            } else if ("com.mivorio.dev794332.app980324.SetRingtoneService.ERROR".equals(action)) {
                // Error
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered on the local broadcast manager in onStart and removed in onStop, so player
     * updates reach the UI only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // action: com.mivorio.dev794332.app980324.broadcast.STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
        //         POSITION_CHANGED, TRACK_CHANGED, ERROR
        // category: Intent.CATEGORY_DEFAULT
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean isPlaying = isPlayingPlaylist();

            // Broadcasts are dropped unless the bound service is playing this activity's playlist.
            // Playback started from another playlist therefore cannot overwrite this screen's seek
            // bar or title.
            if (!isPlaying) {
                return;
            }

            if ("com.mivorio.dev794332.app980324.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app980324.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be the exact name of an
                // AudioService.PlaybackState constant. An unknown name throws
                // IllegalArgumentException, and a missing extra gives null, which throws as well.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // Set play UI
                        if (audioService != null) {
                            // A new track is loading, so the title is taken from the service.
                            // Progress and time go back to 0:00, because no position is known yet.
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayingUi(true);
                        // Reset progress
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Set stop UI
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayingUi(false);
                        stopProgressBlink();
                        // The title is blanked only when it currently shows something other than
                        // the no_track text. A no_track message is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            String titleText = "";
                            setTitleText(titleText);
                        }
                        break;
                    case Playing:
                        // Set play UI
                        updatePlaybackUi();
                        setPlayingUi(true);
                        stopProgressBlink();
                        break;
                    case Paused:
                        // Set pause UI
                        setPlayingUi(false);
                        // Set blink
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they bind against the new playback state.
                // recyclerView is set in onCreate and is assumed to be non-null here.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app980324.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // updatePlaybackUi sets from getDuration, so the thumb and the time text
                    // match. A missing extra gives 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app980324.extra.SEEK_POSITION", 0);
                    // Set progress UI
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev794332.app980324.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.NOW_PLAYING_TEXT");

                // A missing or empty text shows no_track. When the service reports Stopped and the
                // title shows something other than no_track, the new text is replaced by an empty
                // string. For example, a stopped service sending "Song" while the title reads
                // "Song" leaves the title blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // See if stopped
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                // Set title text
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev794332.app980324.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev794332.app980324.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.ERROR_MESSAGE");
                // The title is changed only when the broadcast carries an error message.
                if (errorMessage != null) {
                    // Set error message
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Runs on a background thread to bring each track's cache record in line with the files on
     * disk and with the player's state. It returns a Boolean telling whether any record changed;
     * onPostExecute then redraws the list. It reaches the activity through owner, which must be
     * assigned before execute because doInBackground dereferences it.
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Object> {
        Audio539029 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... objects) {
            boolean updateUi = false;
            Playlist owner_playlist = owner.playlist;

            // Nothing is checked until both the playlist and the cache service exist; in that case
            // the result stays false and the list is not redrawn.
            if (owner_playlist != null && owner.cacheService != null) {
                AudioCacheService owner_cacheService = owner.cacheService;
                // Both policies are read once per run, so every track is judged by the same
                // settings. A cached file counts as present only when onCellular, the value of
                // CachePolicy.isCacheEnabled(), is true and cachedFileExists finds the file.
                boolean onCellular = CachePolicy.isCacheEnabled();
                boolean keepQueued = CachePolicy.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    AudioService owner_audioService = owner.audioService;
                    // Computed once for the loop. When another playlist is playing, playingItem
                    // becomes AudioItem.empty() so isSameAs always receives an object, and
                    // isPlayingPlaylist still guards the playback checks below.
                    boolean isPlayingPlaylist = owner.playlist.isSamePlaylist(owner_audioService.getPlaylist());
                    AudioItem playingItem;

                    if (isPlayingPlaylist) {
                        playingItem = owner_audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int trackCount = owner.playlist.size();

                    // The cancelled check lets onStop's cancel(true) end the scan between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }
                        String path = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);

                        // Update cache flags
                        if (owner_cacheService.hasItem(path)) {
                            CacheItem cacheItem = owner_cacheService.getItem(path);

                            // An item marked available loses that mark when the policy is off or
                            // its file is missing. For example, available=true with a deleted file
                            // calls setItemAvailable(path, false) and sets updateUi.
                            if (cacheItem.available) {
                                if (!(onCellular && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner_cacheService.setItemAvailable(path, false);
                                    updateUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onCellular && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner_cacheService.setItemAvailable(path, true);
                                } else {
                                    owner_cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                updateUi = true;
                            }
                            // Read from the cacheItem fetched at the top of this iteration, after
                            // the availability updates above.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto-download on, a QUEUED entry restarts its download, but
                            // only for downloadable items that are not live streams.
                            if (keepQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner_cacheService.startDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingPlaylist || !isPlayingItem)) {
                                owner_cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                updateUi = true;
                            }
                        }
                        // Check playing
                        if (isPlayingPlaylist && isPlayingItem) {
                            if (owner_audioService.isPlaying()) {
                                if (owner_audioService.isStreaming()) {
                                    owner_cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner_cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                }
                            } else if (owner_audioService.isPaused()) {
                                owner_cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            updateUi = true;
                        }
                    }
                } else {
                    int trackCount = owner.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }
                        String path = item.uri;

                        // Update cache flags
                        if (owner_cacheService.hasItem(path)) {
                            CacheItem cacheItem = owner_cacheService.getItem(path);

                            if (cacheItem.available) {
                                if (onCellular && owner.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                owner_cacheService.setItemAvailable(path, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onCellular && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner_cacheService.setItemAvailable(path, true);
                                } else {
                                    owner_cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            updateUi = true;
                        }
                    }
                }
            }
            return updateUi;
        }

        @Override
        protected void onPostExecute(Object updateUi) {
            // A cancelled task leaves the list alone. Otherwise the Boolean from doInBackground
            // decides whether the adapter redraws.
            if (!isCancelled()) {
                if ((Boolean) updateUi) {
                    if (owner.recyclerView != null) {
                        final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background. The contrasting
     * colour is handed on even when it is -1; applyThemeColors then falls back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int contrastingColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout control_layout = (LinearLayout) findViewById(R.id.music_controls);
            if (control_layout != null) {
                control_layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(contrastingColor);
    }

    /**
     * iconColor comes from alternateColor, or from the toolbar theme's primary text colour when
     * alternateColor is -1; when the theme cannot be resolved either, the previous value stays.
     * iconTint is the theme's secondary text colour derived from iconColor, or iconColor itself
     * when no theme is found. Play, pause, previous, next and both time labels get iconColor,
     * while shuffle and repeat start with iconTint, the colour updateShuffleIcon and
     * updateRepeatIcon use for their off states.
     */
    private void applyThemeColors(int alternateColor) {
        if (alternateColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            iconColor = alternateColor;
        }
        iconTint = iconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), iconColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);

        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);

        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        iv = (ImageView) findViewById(R.id.prev);

        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);

        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iv != null) {
            iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    //region Activity Lifecycle methods

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio539029_activity_title);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the base class's setup inflates.
        setContentView(R.layout.audio_main);
    }


    /**
     * The order matters here. The controls stub is inflated before the buttons are looked up
     * because the buttons live in it, the recycler is set up before a playlist can be attached,
     * and saved state is read before deciding how to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio539029_activity_title);

        // Expand the Music Controls in the media layout
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout
            // instead of taking the stub's id.
            vs.setInflatedId(-1);
            if (vs.inflate() == null) {
                // Hide the views; not much we can do here if the inflate fails.
                vs.setVisibility(View.GONE);
            }
        }
        // Add play button click listener
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Add pause button click listener
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Add prev button click listener
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Add next button click listener
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Add shuffle button click listener
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Add repeat button click listener
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Regular playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout is expected to contain R.id.recycler; many later methods call recyclerView
        // without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppInfo.getAppNameResource(this);
        }
        // Initialize UI
        String titleText = "";
        boolean gettingTrackInfo = false;

        // Restores the track-info dialog fields and the refresh flags. A non-null parcelled
        // trackInfoItem marks a lookup that was in progress when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            titleText = savedInstanceState.getString("StatusText");
            // The title is set only when one was saved, so a fresh screen keeps its layout text
            // until the player state arrives.
            if (titleText != null) {
                setTitleText(titleText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle start intent
        final Intent startIntent = getIntent();

        if (startIntent != null) {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is reloaded from the saved
        // file, and a plain one is built at once from the resource arrays. When the manager is
        // busy, the finished playlist arrives later through PlaylistManagerReceiver.
        if (!Audio539029_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio539029_track_types, R.array.Audio539029_track_files);
            if (playlistExpandable) {
                // Force refresh
                needRefreshAction = true;
                long maxAge;
                // The default age works out as 1440 × 60000 ms = 86,400,000 ms, that is, 24 hours.
                // A pending or visible track-info dialog passes 0 instead.
                if (showingTrackInfo || gettingTrackInfo) {
                    // Allow any age if showing dialog
                    maxAge = 0;
                } else {
                    // Default is refetch once a day
                    maxAge = 1440 * 60000;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The same folder and id are used in expandPlaylist; playlist matching and saved
                // state rely on them staying the same.
                builder.folder = "Audio539029/playlist_1";
                Playlist.PlaylistBuilder p_manager = builder.addTracks(this, R.array.Audio539029_track_files, R.array.Audio539029_track_titles, R.array.Audio539029_track_descriptions, R.array.Audio539029_track_types);
                p_manager.kind = Playlist.PlaylistKind.AUTOMATIC;
                // The stored shuffle and repeat choices are applied before build, so the new
                // playlist starts in the user's mode.
                p_manager.shuffleMode = getShuffleMode();
                p_manager.repeatMode = getRepeatMode();
                p_manager.id = getClass().getName();
                playlist = p_manager.build();

                // Attaches the adapter and scrolls to the saved position. Autoplay waits until the
                // service has connected.
                refreshPlaylistView();
            }
        } else {
            // With no saved state there is no stored flag to restore, so expandability is worked
            // out again from the resource arrays. A busy manager means the refresh action has to
            // be offered.
            if (savedInstanceState == null) {
                // Rotated? See if playlist is expandable; it then needs the refresh button
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio539029_track_types, R.array.Audio539029_track_files);
            }
            // See if actively expanding
            if (Audio539029_PlaylistManager.isExpanding(this)) {
                // The spinner goes on the Refresh item if the menu exists; otherwise
                // startProgressWhenReady defers it to onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdManager: Banner ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null) {
            // The rotation at creation time is kept in lastRotation.
            lastRotation = d.getRotation();
        }
        // -1 makes the controls use the toolbar theme colours until onToolbarSwatchReady supplies
        // a contrasting colour.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start the player service
        if (!serviceBound) {
            // bindRequested is cleared only by onStop's unbind, so a connection still waiting for
            // onServiceConnected is not requested again.
            if (!bindRequested) {
                bindRequested = true;

                Intent targetIntent = new Intent("com.mivorio.dev794332.app980324.audio.action.START", null, this, AudioService.class);
                targetIntent.putExtra("com.mivorio.dev794332.app980324.extra.PLAYER_TYPE", 0);

                bindService(targetIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Set receiver for control updates
        if (audioServiceReceiver == null) {
            // The actions listed here are the ones AudioServiceReceiver tests. An action missing
            // from the filter never reaches the receiver.
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev794332.app980324.broadcast.STATE_CHANGED");

            audioIntentFilter.addAction("com.mivorio.dev794332.app980324.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev794332.app980324.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev794332.app980324.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev794332.app980324.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        // Set ringtone receiver
        if (ringtoneReceiver == null) {
            // Set up intent filter for the ringtone service
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app980324.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev794332.app980324.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate a new ringtone receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            // Automatically register the receiver
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            // Set up intent filter for the PlaylistManager receiver
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate a new PlaylistManager receiver
            playlistReceiver = new PlaylistManagerReceiver();
            // Automatically register the receiver
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus loadStatus = Audio539029_PlaylistManager.loadStatus(this);

            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                // Load from cache if another activity saved it within the last day
                loadPlaylist(24 * 60 * 60000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        savePlayerState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so no second save request is
        // sent while one of those is in progress.
        if (playlistExpandable && !Audio539029_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds a connection that is bound, still waiting for onServiceConnected, or whose
        // service died. bindRequested is reset so the next onStart binds again.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // A paused track's blink ends with the screen; onServiceConnected starts it again.
        stopProgressBlink();
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing titleView and seekBar makes setTitleText and updatePlaybackUi look the views up
        // again after the next start.
        titleView = null;
        seekBar = null;
        // Removes the spinner and resets startProgressWhenReady, so a deferred animation is not
        // replayed by a later onCreateOptionsMenu.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancel any pending
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the destroy that follows as part of a configuration change; onPause clears the
        // mark again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //endregion

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio539029_PlaylistManager.class);
        Playlist.PlaylistBuilder p_builder = new Playlist.PlaylistBuilder(this);

        p_builder.folder = "Audio539029/playlist_1";
        p_builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        p_builder.shuffleMode = getShuffleMode();
        p_builder.repeatMode = getRepeatMode();
        p_builder.id = getClass().getName();
        Audio539029_PlaylistManager.setCurrentPlaylist(p_builder.build());

        int filesResId = (R.array.Audio539029_track_files);

        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILES_RES_ID", filesResId);
        int titlesResId = (R.array.Audio539029_track_titles);

        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        int descriptionsResId = (R.array.Audio539029_track_descriptions);

        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        int typesResId = (R.array.Audio539029_track_types);

        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        String filename = "Audio539029_playlist.json";

        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches a PlaylistAdapter on the first call and only swaps its playlist on later calls,
     * then restores the saved scroll position. Autoplay then runs only when both the playlist and
     * the service exist; otherwise it waits for onServiceConnected.
     */
    private void refreshPlaylistView() {
        // Set up the main list
        final RecyclerView rv = recyclerView;

        if (rv == null) {
            return;
        }
        final RecyclerView.Adapter a = rv.getAdapter();
        Playlist p = playlist;

        if (a == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, p, R.layout.audio_list_row_audio539029));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) a;

            if (adapter != null) {
                adapter.setPlaylist(p);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // The requested track starts when the service is stopped, or when it is paused on a
            // different playlist. Playback already running is left alone, yet autoPlayTrack is
            // still reset to -1, so the request is used once. For example, autoPlayTrack 3 with
            // the service stopped plays track 3.
            if (autoPlayTrack >= 0) {
                final boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    // Start the player with the autoplay track
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !playingPlaylist) {
                    // Start the player with the autoplay track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    // Start the player with the first track
                    playTrack(0);
                } else if (audioService.isPaused() && !playingPlaylist) {
                    // Start the player with the first track
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        // Play the item
        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, then hands the whole playlist to the service and starts it with
     * TRACK_INDEX. Resume is turned off so the track plays from the beginning. Nothing is sent
     * when the adapter has no item at that position or the service is not yet bound.
     */
    private void playTrack(int position) {
        Playlist p = playlist;

        if (p != null) {
            p.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = null;

        if (adapter != null) {
            ai = (AudioItem) adapter.getItem(position);
        }
        // Start the player with the new item
        AudioService svc = audioService;

        if (ai != null && svc != null) {
            svc.setPlaylist(Audio539029.this.playlist);

            svc.resumePosition = 0;
            svc.setResumePlayback(false);

            Intent playerIntent = new Intent(svc.getPlayAction(), null, Audio539029.this, svc.getClass());
            playerIntent.putExtra("com.mivorio.dev794332.app980324.extra.TRACK_INDEX", position);
            // Starting the service as well as binding it keeps playback running after onStop
            // unbinds.
            startService(playerIntent);
            // Clearing titleView makes updatePlaybackUi take the new now-playing text instead of
            // keeping the old title.
            titleView = null;
            // A service reference can exist while serviceBound is false, for example after a
            // disconnect. In that case it is bound again here, and onServiceConnected refreshes
            // the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
        // activity-private preferences used for the list position.
        return getSharedPreferences("com.mivorio.dev794332.app980324.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the activity's playlist, the icon and the stored
     * preference, in that order, then shows toastText if it is non-empty. commit writes
     * synchronously, so getRepeatMode reads the new value right away.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
        AudioService svc = audioService;

        if (svc != null) {
            svc.setRepeatMode(mode);
        }
        Playlist p = playlist;

        if (p != null) {
            p.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String modeString = mode.name();

                editor.putString("REPEAT_MODE", modeString);
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and reshuffles it when the mode is SHUFFLE.
     * The service's playlist gets the same mode and is shuffled too, unless it equals the
     * activity's playlist, which was just shuffled. The mode is then shown on the icon and stored
     * under PLAYLIST_MODE.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist p;

        p = playlist;

        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
        }
        AudioService svc = audioService;
        Playlist listener = null;
        if (svc != null) {
            listener = svc.getPlaylist();
        }
        if (listener != null) {
            listener.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!listener.equals(playlist)) {
                        listener.shuffle();
                    }
                } else {
                    listener.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String modeString = mode.name();

                editor.putString("PLAYLIST_MODE", modeString);
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * loadRepeatMode returns a mode whenever getPrefs gives a preferences object, because the
     * default name fills a missing key. The playlist, service and OFF fallbacks are only reached
     * when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                // Get mode from service
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored value first, then the playlist, then the service,
     * and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Get mode from service
                mode = audioService.getShuffleMode();
            } else {
                // Default to sequential
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // RepeatMode constant.
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(modeString);

            return mode;
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            return Playlist.ShuffleMode.valueOf(modeString);
        }
        return null;
    }

    /**
     * Scrolls to the first row that savePlayerState recorded under "listIndex" in the
     * activity-private preferences, or to row 0 when nothing has been recorded.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first completely visible row, together with the playlist's playback state and
     * current index. findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible,
     * for example on an empty list, and that is stored as 0.
     */
    private void savePlayerState() {
        final LinearLayoutManager lm = layoutManager;

        if (lm != null) {
            int listIndex = lm.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    Playlist p = playlist;

                    if (p != null) {
                        AudioService.PlaybackState playerState = p.playbackState;
                        int currentIndex = p.getCurrentIndex();
                        editor.putString("playerState", playerState.name());
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps or removes the Share and Refresh items based on shareMenuEnabled and
     * needRefreshAction, then passes the inflater to the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hide the Share menu option if share is not enabled
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Store the refresh menu item if refresh action is enabled
        if (needRefreshAction) {
            // The item is kept so the spinner can be attached to it. A refresh requested before
            // the menu existed starts its animation now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            // Hide the menu option
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before the menu opens, the radio item matching the current shuffle and repeat modes is
     * checked. Modes other than ALL_TRACKS and ONE_TRACK leave the repeat Off item checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu menu_shuffle = item.getSubMenu();

            if (menu_shuffle != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int shuffleOption;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOption = R.id.shuffle_mode_off;
                } else {
                    shuffleOption = R.id.shuffle_mode_on;
                }
                item = menu_shuffle.findItem(shuffleOption);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu menu_repeat = item.getSubMenu();

            if (menu_repeat != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatOption = R.id.repeat_mode_off;

                switch (mode) {
                    case ALL_TRACKS:
                        repeatOption = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatOption = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = menu_repeat.findItem(repeatOption);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Start the playlist manager to refresh it
                savePlayerState();
                // Force a regeneration of the playlist
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String songText = "";

                // The share text comes from the service's now-playing title plus its uri when
                // shouldShareUri allows it. If the service has no current track, it is built from
                // the playlist's current item; if that also gives nothing, from the app name. For
                // example, title "Song" with a shareable uri gives the listening_to text for
                // "Song", a space, then the uri.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String titleText = audioService.getNowPlayingText();

                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        songText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();

                    if (nowPlayingItem != null && nowPlayingItem.shouldShareUri()) {
                        if (songText.length() > 0) {
                            songText += " ";
                        }
                        songText += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem defaultItem = playlist.getCurrentItem();

                    songText = describeTrack(defaultItem);
                }
                if (songText.length() == 0) {
                    songText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }
                // Create an ACTION_SEND intent with the song text
                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, songText);
                // Try to invoke the intent. May throw ActivityNotFoundException
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // Send the request to stop
                    startService(new Intent(audioService.getStopAction(), null, Audio539029.this, audioService.getClass()));
                }
                handled = true;
                break;
            // The shuffle cases leave handled false, so the base class also receives the selection
            // after the mode is applied.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat choices are applied only when a playlist exists; without one the
            // selection falls through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True only when the service is bound, the playlist exists and isSamePlaylist matches the
     * service's playlist. Most UI updates and the receiver checks depend on this test.
     */
    private boolean isPlayingPlaylist() {
        AudioService svc = audioService;

        return svc != null && playlist != null && playlist.isSamePlaylist(svc.getPlaylist());
    }

    /**
     * Each added item carries its action as the group id (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the row position as the item id. onContextItemSelected decodes both.
     * Invalid positions add nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem ai = playlist.getItem(position);

        if (ai != null) {
            menu.setHeaderTitle(ai.title);
            // Add show track info item
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone entry is offered only on devices that report a phone radio.
        if (ringtoneEnabled && hasPhoneRadio()) {
            // Add ringtone menu item
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            // Add notification sound menu item
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            // Add alarm sound menu item
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        // Add share menu item
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the group id as the action and the item id as the playlist position written in
     * onCreateItemContextMenu. An item id of -1 and unknown groups go to the base class; every
     * handled group returns true, even when its checks leave nothing done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int menuItemIndex = item.getItemId();

        // Invalid index?
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();

        switch (groupId) {
            // Track info
            case 6:
                if (playlist != null) {
                    // Get the selected item
                    AudioItem ai = playlist.getItem(menuItemIndex);

                    if (ai != null) {
                        // Fetch the track info
                        trackInfoItem = ai;
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // lookup for trackInfoItem.
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    // On API 23 and later, changing system sounds first needs the write-settings
                    // grant. Without it, the settings screen opens and onActivityResult resumes
                    // the action afterwards.
                    if (canWriteSettings()) {
                        requestSoundPermission(1, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                }
                break;
            case 4: {
                Intent shareIntent = null;

                if (shareEnabled) {
                    // Shares describeTrack's text for the chosen row. A missing playlist or item
                    // shows an error toast instead of starting a share.
                    if (playlist != null) {
                        // Get the selected item
                        AudioItem ai = playlist.getItem(menuItemIndex);

                        if (ai != null) {
                            String songText = describeTrack(ai);

                            if (songText.length() == 0) {
                                songText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                            }

                            // Create an ACTION_SEND intent with the song text
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, songText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        // Try to invoke the intent. May throw ActivityNotFoundException
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download and play
            case 11: {
                if (playlist == null) {
                    break;
                }
                AudioItem ai = playlist.getItem(menuItemIndex);

                if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream()) {
                    break;
                }
                // Send a play intent for the specified track when complete
                PendingIntent pendingIntent;
                final int requestId = IdGenerator.next();
                final Playlist playlist = Audio539029.this.playlist;
                final String title = ai.title;
                Intent playerService = new Intent("com.mivorio.dev794332.app980324.audio.action.PLAY", null, Audio539029.this, AudioService.class);

                playerService.putExtra("com.mivorio.dev794332.app980324.extra.TRACK_INDEX", menuItemIndex);
                playerService.putExtra("com.mivorio.dev794332.app980324.extra.PLAYER_TYPE", 0);

                if (playlist != null) {
                    playerService.putExtra("com.mivorio.dev794332.app980324.extra.PLAYLIST_ID", playlist.id);
                }
                playerService.putExtra("com.mivorio.dev794332.app980324.extra.PLAYLIST_MANAGER_PREFIX", Audio539029_PlaylistManager.getActionPrefix());

                if (title != null && !title.isEmpty()) {
                    playerService.putExtra("com.mivorio.dev794332.app980324.extra.TITLE", title);
                }
                String playlistFilename = "Audio539029_playlist.json";
                Intent playlistIntent = Audio539029_PlaylistManager.createLoadIntent(Audio539029.this, playlistFilename);

                playerService.putExtra("com.mivorio.dev794332.app980324.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio539029.this, IdGenerator.next(), playlistIntent, 0));
                pendingIntent = PendingIntent.getService(Audio539029.this, requestId, playerService, 0);
                if (pendingIntent == null) {
                    Toast.makeText(Audio539029.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                } else {
                    // Play or download/stream
                    if (cacheService != null) {
                        cacheService.queueDownload(ai.uri, false, true, pendingIntent);
                    } else {
                        Intent cacheLocalIntent = new Intent(
                                "com.mivorio.dev794332.app980324.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        cacheLocalIntent.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", ai.uri);
                        cacheLocalIntent.putExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY", true);
                        cacheLocalIntent.putExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY_INTENT", pendingIntent);
                        // Start the cache service
                        startService(cacheLocalIntent);
                    }
                }
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            // Download
            case 12: {
                if (playlist == null) {
                    break;
                }
                AudioItem ai = playlist.getItem(menuItemIndex);

                if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream()) {
                    break;
                }
                // Download the file
                if (cacheService != null) {
                    cacheService.startDownload(ai.uri);
                } else {
                    // Go through the cache service
                    Intent downloadIntent = new Intent("com.mivorio.dev794332.app980324.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", ai.uri);
                    downloadIntent.putExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }
            // Remove from cache
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    AudioItem ai = playlist.getItem(menuItemIndex);

                    if (ai != null) {
                        cacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            case 14:
                // Play
                playTrack(menuItemIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // Play
                playTrack(menuItemIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            // Pause
            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, Audio539029.this, audioService.getClass()));
                }
                break;
            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, Audio539029.this, audioService.getClass()));
                }
                break;
            // Rewind to the start
            case 18:
                // For the current track, playback seeks to 0 and the stored cache progress is
                // cleared. For other tracks, only the cache progress is cleared. The list redraws
                // only when one of those happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete file
            case 19:
                // Deletion goes to the bound cache service, or through a DELETE intent when it is
                // not bound.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(menuItemIndex);

                    if (ai != null) {
                        // Send a message to the cache service
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(ai.uri);
                        } else {
                            // Go through the cache service
                            Intent serviceIntent = new Intent("com.mivorio.dev794332.app980324.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", ai.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending action, then checks the storage permission. When the permission is
     * already granted, setAsSound runs at once with the mapped sound type. When it is missing,
     * either a rationale dialog or the system request follows, and the request code equals the
     * action (1 to 3), which onRequestPermissionsResult switches on. For example, type 3 at
     * position 5 ends in setAsSound(5, ALARM_TYPE).
     */
    private void requestSoundPermission(int type, int position) {
        this.pendingAction = type;
        this.pendingTrackIndex = position;
        // Request storage permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                // OK asks for the permission using pendingAction as the request
                                // code. Cancel, any other button and dismissal all clear the
                                // pending action.
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio539029.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingAction);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingAction = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingAction = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setAsSound(position, RINGTONE_TYPE);
                    break;
                case 2:
                    setAsSound(position, NOTIFICATION_TYPE);
                    break;
                case 3:
                    setAsSound(position, ALARM_TYPE);
                    break;
                default:
                    break;
            }
            pendingAction = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument. Dismissing
     * without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 come from requestSoundPermission. A cancelled request delivers empty
     * arrays, hence the length check. The pending action is cleared whatever the outcome, so a
     * later result cannot reuse it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, NOTIFICATION_TYPE);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, ALARM_TYPE);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingAction = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the pending action and explains why the system write-settings screen is needed. OK
     * opens that screen for this package, and the reply comes back to onActivityResult under
     * ACTIVITY_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingAction = type;
        this.pendingTrackIndex = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev794332.app980324"));

                                startActivityForResult(intent, ACTIVITY_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingAction = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Below API 23 there is no separate grant to check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean value = true;

        if (Build.VERSION.SDK_INT >= 23) {
            value = Settings.System.canWrite(this);
        }
        return value;
    }

    /**
     * Called when a lookup completes. The UI work is posted to the main-thread handler, so a
     * callback arriving on another thread still touches dialogs safely from the right thread. The
     * pending task is cleared before posting, and the dialog shows whatever fields were built.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    // A null info, or one identical by reference to ShoutcastInfo.empty(), shows
                    // only the item's title and no Shoutcast section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        final String newline = System.getProperty("line.separator");

                        // When a current song is known it goes under the title after a blank line.
                        // For example, "Radio" and "Tune" give "Radio", two line separators, then
                        // "Tune".
                        if (info.getCurrentSong().length() > 0) {
                            trackTitle = item.title + newline + newline + info.getCurrentSong();
                        } else {
                            trackTitle = item.title;
                        }
                        // Five lines: the online or offline status (chosen by status != 0),
                        // current and unique listeners, peak listeners, the maximum and the
                        // bitrate.
                        trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // Initialize detail scrollview pos
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Clears the pending lookup, as showTrackInfo does first. */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The dialog shows its fields from the top again. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Nothing to do ahead: onPrepareDialog fills the dialog from the fields when it is shown. */
    void prepareTrackDialog() {
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. It is false for a null uri or for the
     * stream that last returned no metadata, so that stream skips the network lookup.
     */
    private boolean isNewHtml(final String uri) {
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * TRACK_INFO_DIALOG inflates a view that is kept in trackInfoView, so onPrepareDialog and
     * onSaveInstanceState can reach its text and scroll views. PROGRESS_DIALOG is an indeterminate
     * spinner whose cancel stops the pending lookup. Managed dialogs are created once and reused
     * until removeDialog drops them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so
                                // onSaveInstanceState stops recording the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog prog = new ProgressDialog(this);

                dialog = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the spinner, so the next showDialog builds a new
                        // one and onPrepareDialog starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the track* fields
     * into the view. For the progress dialog it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section's heading, divider and text are shown only when its field is
                // non-empty, and hidden (GONE) otherwise. An empty title shows track_has_no_title
                // instead.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            tv.setText(trackTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Connected via Shoutcast
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG:
                final AudioItem trackItem = trackInfoItem;

                if (trackItem != null) {
                    // Live streams get Shoutcast metadata unless isNewHtml rejects the uri. Other
                    // items get file metadata, read from assets for asset items or fetched
                    // remotely otherwise. The task is stored in trackInfoTask so onDestroy and the
                    // spinner's cancel can stop it.
                    if (trackItem.type.isLiveStream()) {
                        // Stream: get Shoutcast info
                        if (isNewHtml(trackItem.uri)) {
                            trackInfoItem = trackItem;
                            ShoutcastInfoDownloader.DownloadListener streamListener = new ShoutcastInfoDownloader.DownloadListener() {
                                @Override
                                public void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
                                    // A missing or empty result records the stream in lastBadHtml,
                                    // so the next request for it skips the network.
                                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                                        // shoutcastInfo contains the parsed Shoutcast metadata
                                        showTrackInfo(trackItem, shoutcastInfo);
                                    } else {
                                        // Remember the stream that returned no metadata
                                        lastBadHtml = trackItem.uri;
                                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                                    }
                                }
                            };

                            // Start task to get the info for this stream
                            ShoutcastTask htmlTask = new ShoutcastTask(streamListener);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(trackItem.uri);
                        } else {
                            // Show track info without Shoutcast metadata
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = trackItem;
                        // File: get metadata
                        TrackInfoCallback fileListener = new Audio539029_TrackInfoCallback(this, trackItem);
                        // Assets are opened through the AssetManager; other uris are fetched by
                        // RemoteInfoTask.
                        if (trackItem.isAsset()) {
                            // Start task to get the info for this asset file
                            AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                            trackInfoTask = assetTask;
                            try {
                                String path = trackItem.uri;
                                // A folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A dialog
                                // restored before the playlist is back has no folder yet.
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    path = folder + '/' + path;
                                }
                                // A failed openFd clears the pending lookup and shows an error
                                // dialog naming the uri. The post lets the managed dialog finish
                                // showing before it is removed.
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            final String msg = getString(R.string.unable_to_get_file_information, trackItem.uri);
                                            new android.support.v7.app.AlertDialog.Builder(Audio539029.this)
                                                    .setMessage(msg)
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            showingTrackInfo = false;
                                                        }
                                                    })
                                                    .create()
                                                    .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Start task to get the info for this url
                            RemoteInfoTask urlTask = new RemoteInfoTask(fileListener);
                            trackInfoTask = urlTask;
                            urlTask.execute(trackItem.uri);
                        }
                    }
                } else {
                    // With no item to look up, the spinner is removed and a generic message is
                    // shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                                new android.support.v7.app.AlertDialog.Builder(Audio539029.this)
                                        .setMessage(getString(R.string.unable_to_get_info_for_this_track))
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Back from the write-settings screen, the pending sound action resumes through
     * requestSoundPermission if the grant was given and an action is still recorded; otherwise it
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case ACTIVITY_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingAction != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingAction, pendingTrackIndex);
                    }
                } else {
                    pendingAction = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns false only when a telephony manager exists and reports PHONE_TYPE_NONE. A null
     * manager counts as having a radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tManager != null && tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    // Set track as ringtone, notification or alarm sound
    private void setAsSound(int trackPosition, int soundType) {

        // See if we have external storage
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;

                if (playlist.isValidIndex(trackPosition)) {
                    // Get the track at that position
                    track = playlist.getItem(trackPosition);
                }
                if (track != null) {
                    // Cannot use live stream for generating sound
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && soundType == RINGTONE_TYPE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Get the service intent
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps only the three sound-type constants to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RINGTONE_TYPE:
                return getString(R.string.ringtone);
            case NOTIFICATION_TYPE:
                return getString(R.string.notification_sound);
            case ALARM_TYPE:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts as available, so read-only or removed storage returns false.
     */
    private static boolean isStorageMounted() {
        boolean isAvailable;
        String state = Environment.getExternalStorageState();

        isAvailable = Environment.MEDIA_MOUNTED.equals(state);
        return isAvailable;
    }

    /**
     * Builds share text. A titled track becomes the title followed by the present parts among
     * album, artist and year in brackets, separated by commas, with the uri appended when
     * shouldShareUri allows it. A track without a title uses its uri alone. The result is wrapped
     * in the listening_to string. For example, title "Song", album "A", artist "" and year "1999"
     * give "Song (A, 1999)".
     */
    private String describeTrack(AudioItem track) {
        String songText = "";

        if (track != null) {
            String titleText = track.title;
            if (titleText != null && titleText.length() > 0) {
                String otherText = track.album;
                String artistText = track.artist;
                String infoText = track.year;
                boolean hasOther = false;
                boolean hasArtist = false;
                boolean hasInfo = false;

                if (otherText != null && otherText.length() > 0) {
                    hasOther = true;
                }
                if (artistText != null && artistText.length() > 0) {
                    hasArtist = true;
                }
                if (infoText != null && infoText.length() > 0) {
                    hasInfo = true;
                }
                if (hasOther || hasArtist || hasInfo) {
                    songText = titleText + " (";
                    if (hasOther) {
                        songText += otherText;

                        if (hasArtist) {
                            songText += (", " + artistText);
                        }

                        if (hasInfo) {
                            songText += (", " + infoText);
                        }
                    } else if (hasArtist) {
                        songText += artistText;

                        if (hasInfo) {
                            songText += (", " + infoText);
                        }
                    } else if (hasInfo) {
                        songText += infoText;
                    }
                    songText += ')';
                } else {
                    songText = titleText;
                }
                if (track.shouldShareUri()) {
                    if (songText.length() > 0) {
                        songText += ' ';
                    }
                    songText += track.uri;
                }
            } else {
                String uriString = track.uri;

                if (uriString != null && uriString.length() > 0) {
                    songText = track.uri;
                }
            }
        }
        songText = this.getString(R.string.listening_to, songText);
        return songText;
    }

    // Player control click handler

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();

        if (viewId == R.id.play) {
            AudioService svc = audioService;

            // Play sends the playlist's current index, or 0 without a playlist. Unlike playTrack,
            // only resumePosition is reset here; the resume-playback flag is not changed.
            if (svc != null) {
                svc.setPlaylist(Audio539029.this.playlist);

                svc.resumePosition = 0;

                Intent playerIntent = new Intent(svc.getPlayAction(), null, Audio539029.this, svc.getClass());
                int trackIndex = 0;

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playerIntent.putExtra("com.mivorio.dev794332.app980324.extra.TRACK_INDEX", trackIndex);
                playerIntent.putExtra("com.mivorio.dev794332.app980324.extra.PLAYER_TYPE", 0);
                startService(playerIntent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Send the request to pause
                startService(new Intent(audioService.getPauseAction(), null, Audio539029.this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                // Send the request to stop
                startService(new Intent(audioService.getStopAction(), null, Audio539029.this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                // Send the request to play the previous
                startService(new Intent(audioService.getRewindAction(), null, Audio539029.this, audioService.getClass()));
            } else {
                Playlist p = playlist;

                if (p != null) {
                    p.previous();
                    final RecyclerView.Adapter a = recyclerView.getAdapter();

                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                // Send the request to play the next
                startService(new Intent(audioService.getSkipAction(), null, Audio539029.this, audioService.getClass()));
            } else {
                Playlist p = playlist;

                if (p != null) {
                    p.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter a = recyclerView.getAdapter();

                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            Playlist.ShuffleMode mode = getShuffleMode();

            // Two states only: SEQUENTIAL turns to SHUFFLE, and anything else turns to SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Set repeat mode
            Playlist.RepeatMode mode = getRepeatMode();

            // Cycle through OFF, ONE_TRACK, ALL_TRACKS
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                // ALL_TRACKS wraps back to OFF, so three taps return to the starting mode.
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // Refresh
    private void startRefreshAnimation() {
        // Without the menu item the request is stored in startProgressWhenReady, and
        // onCreateOptionsMenu starts it once the item exists.
        final MenuItem refreshItem = refreshMenuItem;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. Without a service, or while another playlist
     * plays, everything resets to a disabled 0:00 state with the no_track title. Otherwise the
     * duration, position and title come from the service, and progressUpdater is scheduled while
     * playing. The seek bar is looked up every time because onStop clears it.
     */
    private void updatePlaybackUi() {
        // Update the UI to reflect current state
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        final SeekBar sb = seekBar;

        if (sb != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                // Set UI to stopped state
                sb.setEnabled(false);
                sb.setProgress(0);
                setPlayingUi(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                stopProgressBlink();
                final RecyclerView.Adapter a = recyclerView.getAdapter();

                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                sb.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // Set the maximum value for the progress bar
                    sb.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached view, no text yet, or the
                    // no_track placeholder. A title set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    // Get the latest position
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, so the display shows 0:00.
                    if (currentPosition != -1) {
                        sb.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        // Assume it started
                        sb.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int total_time = audioService.getDuration();
                    if (total_time != -1) {
                        setTotalTime(TimeFormat.format(total_time));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Advance the progress bar
                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh chain; progressUpdater reposts itself
                        // while the service keeps playing.
                        sb.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    sb.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is playing. Programmatic
                // setProgress calls also reach this listener, but with fromUser false they are
                // ignored.
                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Update currently displayed position
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayingUi(audioService.isPlaying());
            }
        }
    }

    // Service binder
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's reference and refreshes the UI. If the service is
        // playing the same playlist, the activity switches to the service's Playlist object so
        // both share one list. If the service has an empty list, it is handed this activity's
        // playlist. Any autoplay request then runs, and the icons are redrawn from the stored
        // modes.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // Start the progress blink if paused
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    // See if playing the same list
                    final Playlist svcPlaylist = audioService.getPlaylist();

                    // A non-empty service list that is a different playlist stays untouched, so
                    // playback started elsewhere keeps running.
                    if (svcPlaylist != null && svcPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(svcPlaylist)) {
                            playlist = svcPlaylist;
                            audioService.resumePosition = 0;
                            audioService.setResumePlayback(false);
                            // Make sure activity is using the service's playlist
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(svcPlaylist);
                            }
                        }
                    } else {
                        // No items in the service playlist? Set it
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                    }
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // Start the player with the first track
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateShuffleIcon(Audio539029.this.getShuffleMode());
            updateRepeatIcon(Audio539029.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared. bindRequested stays true, so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast our Binder object and get a reference to the Service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteLoad("Audio539029_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label and then flips blinkVisible. Starting from
     * false, the first tick hides the label and the second shows it. stopProgressBlink leaves the
     * label visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service plays, and stops when playback stops or
     * onStop clears seekBar. A position of -1 is passed to setProgress, which clamps it to the
     * bar's minimum, and the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Merge the loaded playlist with the one the service is playing
    private void mergePlaylist(Playlist to_playlist) {
        if (audioService != null && to_playlist != null) {
            final Playlist from_playlist = audioService.getPlaylist();

            // See if already playing something
            if (from_playlist != null) {
                Playlist.checkState();
                // If playing the loaded playlist then no need to merge
                if (!from_playlist.equals(playlist)) {
                    if (!from_playlist.isSamePlaylist(to_playlist)) {
                        return;
                    }
                    int queueIndex = from_playlist.getCurrentIndex();

                    // If queue current is different than audioService current, find the new position
                    if (queueIndex == -1 || !AudioItem.isSameTrack(from_playlist.getItem(queueIndex), audioService.getCurrentItem())) {
                        final AudioItem items_current = audioService.getCurrentItem();

                        if (items_current != null) {
                            // See if same object is in the result
                            queueIndex = to_playlist.indexOf(items_current);
                            if (queueIndex == -1) {
                                // See if same item is in the result
                                queueIndex = to_playlist.indexOfUri(items_current.uri);
                            }
                        } else {
                            queueIndex = -1;
                        }
                    }
                    // Move to the new position
                    if (to_playlist.isValidIndex(queueIndex)) {
                        to_playlist.setCurrentIndex(queueIndex);
                    }
                }
                to_playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(to_playlist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * False without a cache service or with a null or empty name. Otherwise it checks that the
     * file exists at the path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Registered in onStart for the manager's replies. LOADED and EXPANDED adopt the manager's
     * playlist, NOT_LOADED triggers an expansion, and ERROR may stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // action: com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.broadcast.PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
        //         PLAYLIST_SAVED, PLAYLIST_EXPANDED, ERROR
        // category: Intent.CATEGORY_DEFAULT
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist is valid
                final boolean sync_audio_service = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist managed_playlist = Audio539029_PlaylistManager.getCurrentPlaylist();

                if (managed_playlist != null) {
                    playlist = managed_playlist;
                    // The stored shuffle and repeat choices override whatever the loaded list
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // See if we need to merge playlists
                    mergePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through the manager right after it is
                    // adopted.
                    savePlaylist();
                    // Sync service playlist
                    if (sync_audio_service) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Update Player UI
                    updatePlaybackUi();
                    // Start the progress blink if paused
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Generate new playlist
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED but without saving, since expandPlaylist already
                // asked the manager to save after expanding. The spinner stops whether or not a
                // playlist came back.
                final boolean sync_audio_service = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist managed_playlist = Audio539029_PlaylistManager.getCurrentPlaylist();

                if (managed_playlist != null) {
                    playlist = managed_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // See if we need to merge playlists
                    mergePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Sync service playlist
                    if (sync_audio_service) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect here: it stops the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Load the last list
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.action.LOAD", null, this, Audio539029_PlaylistManager.class);
        String filename = "Audio539029_playlist.json";

        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.action.SAVE", null, Audio539029.this, Audio539029_PlaylistManager.class);
        String filename = "Audio539029_playlist.json";

        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", filename);

        // The playlist is published through the manager's static holder before the SAVE intent is
        // sent, because the intent names only the file.
        Audio539029_PlaylistManager.setCurrentPlaylist(Audio539029.this.playlist);

        startService(intent);
    }

    /**
     * The pause button replaces play only when the service plays this playlist; any other case
     * shows play. Buttons missing from the layout are skipped.
     */
    private void setPlayingUi(boolean isPlaying) {
        boolean show_pause_button = isPlaying && isPlayingPlaylist();

        // Update the UI to reflect current state
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show_pause_button) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show_pause_button) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The shuffle icon is coloured iconColor when shuffle is on and iconTint when it is off. The
     * SHUFFLE case keeps the current drawable and changes only its colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (image != null) {
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. The other modes use the plain repeat drawable,
     * coloured iconColor when active (ALL_TRACKS, ONE_TRACK) and iconTint when off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing. Otherwise the single cached toast gets the new text and is
     * shown again.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio539029.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // The view is looked up lazily and cached; if the layout lacks it, the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTitleText(String text) {
        // statusText is updated before the view lookup, so saved state and later comparisons see
        // the latest text even when no title view is found.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void stopProgressBlink() {
        // Stops the blinker and leaves the label visible, so a stop during a hidden phase does not
        // leave the time invisible. Nothing happens before the current-time view has been found.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
