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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * UI for Audio Player activity.
 */
public class Audioplayer_1583334132_5ba7ea39a1 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One checker is shared by every instance of this activity; isParentReachable passes it this
     * activity and the fixed key "material".
     */
    private static MivorioActivity.ReachabilityChecker parentCheck = new MivorioActivity.ReachabilityChecker();
    /**
     * Minus one means the app-name resource has not been resolved yet. onCreate fills it once
     * through AppInfo, and both share paths use it for the fallback text that names the app when
     * no track text is available.
     */
    int appNameRes = -1;

    @Override
    protected boolean isParentReachable() {
        return parentCheck.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array, so changing the
        // parents means editing that resource, not this method.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1583334132_5ba7ea39a1_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the playlist manager's results to this screen. LOADED and EXPANDED both swap in the
     * manager's current playlist, keep the user's shuffle and repeat modes, align the service with
     * the new list and redraw it. Only LOADED saves the result and refreshes the playback
     * controls, because an expand request already asks the manager to save. NOT_LOADED falls back
     * to expanding from resources, and an expanding error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided against the old playlist, before it is replaced. The service
                // counts as being on this list when it is bound and either holds no playlist or
                // the same one. With no bound service the flag ends up false, which keeps the
                // service.setPlaylist call below from running on null.
                boolean isPlaying = true;
                if (service == null || (service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist))) {
                    isPlaying = false;
                }
                // The modes are read before the swap, so when no saved preference exists the
                // fallback takes them from the playlist being replaced rather than from the
                // freshly loaded one.
                Playlist.RepeatMode repeatMode  = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1583334132_5ba7ea39a1_PlaylistManager.getCurrentPlaylist();
                // When the manager hands back null, the screen keeps its old list untouched and no
                // save is requested.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode  = shuffleMode;
                    // This runs before the view is redrawn, so the new list already carries the
                    // service's current index and playback state when the adapter shows it.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Sends the new list back through the manager's SAVE action, which also makes
                    // it the manager's current playlist again.
                    savePlaylist();
                    if (isPlaying) {
                        // Points the service at the same object the screen now shows, with
                        // resumePosition cleared.
                        service.setPlaylist(playlist);
                        service.resumePosition = 0;
                    }
                    updatePlaybackUi();
                    // updatePlaybackUi never starts blinking, so a paused track of this list gets
                    // it here, as onServiceConnected does after a bind.
                    if (service != null && isCurrentPlaylistPlaying() && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not load a saved copy, so the list is rebuilt from the
                // resource arrays. That request shows the refresh spinner until EXPANDED or ERROR
                // arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as LOADED, but the result is not saved here because expandPlaylist
                // asked the manager to save after expanding, and the playback controls are not
                // refreshed. The spinner is hidden even when no new playlist came back.
                boolean isPlaying = true;
                if (service == null || (service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist))) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode  = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1583334132_5ba7ea39a1_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        service.setPlaylist(playlist);
                        service.resumePosition = 0;
                    }
                }
                hideRefreshButton();
            } else if ("com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name; a name that is not a PlaylistStatus
                // constant makes valueOf throw IllegalArgumentException. Only an expanding failure
                // changes the screen, by stopping the spinner that expandPlaylist started.
                String statusString = intent.getStringExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * One Toast is kept and its text replaced, so tapping the shuffle or repeat button several
     * times in a row updates a single message.
     */
    private Toast toast = null;
    /**
     * An ARGB value with alpha 0xdf, white at about 87 percent opacity. applyThemeColors replaces
     * both colours from the toolbar theme or swatch before the controls are tinted.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat buttons while their mode is off; themeColor marks them as
     * on.
     */
    private int accentColor = 0xdfffffff;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    /**
     * Set when the spinner is requested before the options menu exists, so that
     * onCreateOptionsMenu shows it then. It is saved, so a recreated activity still shows the
     * spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is true only for expandable playlists, as
     * decided in onCreate or restored from saved state.
     */
    private boolean needRefresh;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a title may be overwritten or cleared.
     */
    private String statusText;
    private boolean cacheBound;
    /**
     * Set when the track info dialog is shown, and cleared by its OK button or by cancelling. A
     * restored true value also makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    private AudioCacheApi cacheServiceConnection;
    private View trackInfoView;
    /**
     * These fields feed the track info dialog. onPrepareDialog hides any section whose value is
     * null or empty, and all of them are saved and restored with the instance state.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the info dialog. It is saved only while the dialog is showing, and
     * reapplied after layout when the description section is visible.
     */
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched for the info dialog, held from the context menu
     * choice until the fetch finishes or is cancelled. It is parcelled into the saved state, so a
     * recreated activity still has it.
     */
    AudioItem pendingItem;
    /**
     * Compared by isNewMetadataUrl to decide whether a live stream's details must be downloaded
     * again, and saved and restored with the instance state. Being volatile, a write from one
     * thread is seen by reads on any other.
     */
    volatile String lastMetadataUrl;
    /**
     * True from onServiceConnected until onStop or a disconnect; serviceBindPending covers the
     * time from bindService onward. onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each flag gates one context menu entry, and is checked again when that entry is chosen; all
     * start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The list shown in the RecyclerView. It is replaced by the manager's result, or by the
     * service's own copy on connect, so a reference taken earlier may no longer be the list on
     * screen.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Whether the resource arrays describe tracks that the manager must expand. It decides between
     * building the list locally and loading it through the manager, and whether onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or playlist redraw plays track 0. onCreate starts it
     * false, and it is cleared once a redraw or connection consumes it.
     */
    private boolean resumePending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause of this instance.
     */
    private boolean configChanging;
    /**
     * Track to start automatically, read from the AutoPlayTrack extra; -1 means none. It is
     * consumed by whichever of updatePlaylistView or onServiceConnected first sees both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the track that wait for a
     * permission answer. A value of -1 in both means nothing waits, and every outcome path resets
     * them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The running info fetch, if any. The progress dialog's cancel and onDestroy cancel it, and
     * its callbacks clear it when they finish.
     */
    InfoLoadTask loadTask;
    /**
     * The display rotation at creation, or -1 when no default display was returned.
     */
    private int defaultRotation = -1;

    /**
     * Builds "audio_event" from the type name in lower case plus the suffix.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public Audioplayer_1583334132_5ba7ea39a1() {
        super();
    }

    /**
     * Order matters here. The broadcast manager is set before onStart registers receivers, the
     * controls stub is inflated before the buttons are looked up, and saved state is restored
     * before choosing how to obtain the playlist, because that choice reads showingTrackInfo and
     * the pending item.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1583334132_5ba7ea39a1_activity_title);

        // The music controls come from a stub. Passing View.NO_ID as the inflated id lets the
        // inflated root keep the id from its own layout instead of taking one from the stub.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            View contentView = controlsViewStub.inflate();
            if (contentView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }
        // The button fields are filled lazily here or in setPlayPauseVisible, whichever runs
        // first, and this activity handles every control click in onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must provide this view, since it is used without a null check. A fixed size
        // lets the RecyclerView skip a relayout of itself when only the adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResource(this);
        }

        // True when an info fetch was in flight as the old instance went away. Together with a
        // showing info dialog, it makes the playlist load below use zero as its max age.
        boolean hasPendingItem = false;
        if (savedInstanceState != null) {
            // Tracking what track info is displayed, if any
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restoring any progress for track info
            lastMetadataUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasPendingItem = (pendingItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing, because onSaveInstanceState writes
            // the offset only then.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Put back into the title view right away, so the screen shows the last title before
            // the service connects and updatePlaybackUi replaces it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These let a recreated activity rebuild the refresh item and its spinner without
            // asking the manager again.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;

        // When the manager is not already busy, the playlist source is chosen here. Expandable
        // lists are loaded through the manager with a max age of 86,400,000 ms (24 × 60 × 60 ×
        // 1000, one day), or 0 when info dialog work was in progress. The outcome arrives as a
        // LOADED, NOT_LOADED or ERROR broadcast.
        if (!Audioplayer_1583334132_5ba7ea39a1_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1583334132_5ba7ea39a1_track_types, R.array.Audioplayer_1583334132_5ba7ea39a1_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long cacheInterval = (!showingTrackInfo && !hasPendingItem) ? 86400000L : 0L;
                loadPlaylist(cacheInterval);
            } else {
                // A plain list is built here from four parallel string arrays, with the same
                // folder, kind, id and modes that expandPlaylist uses, and shown at once without
                // the manager.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audioplayer_1583334132_5ba7ea39a1/playlist_5";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audioplayer_1583334132_5ba7ea39a1_track_files, R.array.Audioplayer_1583334132_5ba7ea39a1_track_titles, R.array.Audioplayer_1583334132_5ba7ea39a1_track_descriptions, R.array.Audioplayer_1583334132_5ba7ea39a1_track_types);
                playlistBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                updatePlaylistView();
            }
        } else {
            // The manager is already working, for example after a configuration change.
            // Expandability is recomputed only on a fresh start; otherwise the values restored
            // above are kept. The spinner is requested if an expand is still running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1583334132_5ba7ea39a1_track_types, R.array.Audioplayer_1583334132_5ba7ea39a1_track_files);
                needRefresh = playlistExpandable;

            }
            if (Audioplayer_1583334132_5ba7ea39a1_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Setting up the ad */
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            defaultRotation = display.getRotation();
        }
        // First tinting pass, from the toolbar theme. onToolbarSwatchReady repaints the controls
        // once the toolbar colours are known.
        applyThemeColors(Color.WHITE);
    }

    // Color.WHITE (-1) means: take the text color from the toolbar theme.
    private void applyThemeColors(int swatchColor) {
        // The text colour comes from the swatch or from the toolbar theme. The secondary colour is
        // then derived from the same theme with themeColor passed in, and stays equal to
        // themeColor when the theme attribute does not resolve. The main controls and times take
        // themeColor; the shuffle and repeat buttons take accentColor.
        if (swatchColor == Color.WHITE) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A zero resource id means the theme attribute did not resolve, and themeColor keeps
            // its previous value.
            if (themeResId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            themeColor = swatchColor;
        }
        accentColor = themeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), themeColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tt = (TextView) findViewById(R.id.track_title);
        if (tt != null) {
            tt.setTextColor(themeColor);
        }
        tt = (TextView) findViewById(R.id.time_current);
        if (tt != null) {
            tt.setTextColor(themeColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        tt = (TextView) findViewById(R.id.time_total);
        if (tt != null) {
            tt.setTextColor(themeColor);
        }

    }

    /**
     * The last non-white toolbar background, which is also painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * A white background is ignored, so the controls keep their layout background. The text colour
     * is passed on, where white again means falling back to the toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the playback service and registers the three receivers; each step is skipped when it
     * is already done. The final updatePlaybackUi uses whatever service the field still holds,
     * because only onDestroy clears it, and the controls are refreshed again when the new binding
     * connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!(serviceBound || serviceBindPending)) {
            // Set before bindService, so another onStart, or an onStop, in between sees a binding
            // in progress; onStop then unbinds it.
            serviceBindPending = true;
            int playerType = 0;
            // The START action and player type 0 travel on the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("com.mivorio.dev794332.app980324.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev794332.app980324.extra.PLAYER_TYPE", playerType);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The service broadcasts to us. Prepare to receive those broadcasts.
        if (serviceReceiver == null) {
            // Lists every action the service sends. AudioServiceReceiver ignores all of them while
            // the service works on another playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980324.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app980324.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app980324.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app980324.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app980324.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                broadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService, which setAudioAs starts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980324.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app980324.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Each outcome of a LOAD, EXPAND or SAVE request to the playlist manager, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Only expandable lists react to coming back, and the manager's stored status decides the
     * work. EXPANDED runs a new expand, SAVED reloads the saved copy with a one-day max age, and
     * any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1583334132_5ba7ea39a1_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
                return;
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

    /**
     * Saves the scroll position and playlist state for restoreListPosition, and ends the
     * configuration-change window opened by onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving, stops the
     * cache check, unbinds the service, unregisters the three receivers and drops the cached
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1583334132_5ba7ea39a1_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // cancel(true) may interrupt the worker, and its loops also check isCancelled before each
        // item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when connected, still binding, or after the service died; serviceBindPending is
        // cleared with it so onStart binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        // A paused track's blink ends with the screen; onServiceConnected starts it again.
        stopBlinking();
        // Each receiver field is cleared, so the null checks in onStart register a fresh receiver
        // next time.
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            this.serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing these makes setTrackTitle and updatePlaybackUi look the views up again, and a
        // null title view lets updatePlaybackUi take the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * Cancels an info fetch that is still running and drops the pending item. With service
     * cleared, any later callback on this instance finds no service.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match the ones onCreate reads. Strings are written even when null, and onCreate
        // reads them back as null.
        super.onSaveInstanceState(outState);
        // Written only while a fetch is running. Without the key, onCreate reads null and
        // hasPendingItem stays false.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastMetadataUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is written only while the dialog is showing; otherwise onCreate falls back to
        // 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Builds an empty playlist with the same identity as onCreate's list and makes it the
     * manager's current one. The manager then fills it from the four resource arrays and saves it
     * to the JSON file. The result comes back as PLAYLIST_EXPANDED or ERROR through
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Initiate the PlaylistManager service.
        Intent intent = new Intent("com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1583334132_5ba7ea39a1_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same folder and id as the playlist built in onCreate.
        playlistBuilder.folder = "Audioplayer_1583334132_5ba7ea39a1/playlist_5";
        playlistBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
        // The modes come from getShuffleMode and getRepeatMode, so an expanded list starts in the
        // user's saved modes.
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        // Set before the service starts. PlaylistManagerReceiver later reads the manager's current
        // playlist back through getCurrentPlaylist.
        Audioplayer_1583334132_5ba7ea39a1_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1583334132_5ba7ea39a1_track_files);
        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1583334132_5ba7ea39a1_track_titles);
        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1583334132_5ba7ea39a1_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1583334132_5ba7ea39a1_track_types);
        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", "Audioplayer_1583334132_5ba7ea39a1_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until EXPANDED, an ERROR with ERROR_EXPANDING, or onStop hides it.
        showRefreshButton();
    }

    /**
     * Does nothing until onCreate has set up the list. The adapter is created on the first call
     * and updated afterwards, the saved scroll position is reapplied, and a pending autoplay or
     * resume then starts only when the service is stopped, or paused on another playlist. Example:
     * autoPlayTrack 3 with the service paused on this list plays nothing but still clears
     * autoPlayTrack; the same request with the service stopped plays track 3.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity acts as the context, the click listener and the context menu listener
            // for every row.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1583334132_5ba7ea39a1));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after the adapter holds the list, so the saved index refers to real rows.
        restoreListPosition();
        // Without a service, autoPlayTrack and resumePending are kept for onServiceConnected.
        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = service.getPlaylist();
                boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);
                if (service.isStopped() || (service.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumePending) {
                Playlist servicePlaylist = service.getPlaylist();
                boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);
                if (service.isStopped() || (service.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Cleared after either request is handled, whether or not a track was started.
            resumePending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in the playlist first, even with no service. Playback starts only
     * when the adapter has an item at that position and a service is bound: the service gets this
     * playlist, resume playback is switched off, and a play intent carries the index. Clearing
     * trackTitleView makes the next updatePlaybackUi take the title from the service.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        // recyclerView must already exist here, since it is used without a check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(track) : null;
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.resumePosition = 0;
            service.setResumePlayback(false);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mivorio.dev794332.app980324.extra.TRACK_INDEX", track);
            startService(intent);
            trackTitleView = null;
            // If the binding was lost, the same play intent is used to bind again, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Mode settings live in this named private file. The list position uses getPreferences
     * instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev794332.app980324.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Pushes the mode to the service, the playlist, the icon and the preferences, in that order,
     * and commit writes synchronously. The toast appears only for a non-empty message, so menu
     * choices, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Every choice of SHUFFLE reshuffles the activity's list. The service's list is shuffled
     * separately only when it does not equal the activity's list; with no local list, the
     * service's list is always shuffled. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (service != null) ? service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !servicePlaylist.equals(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * getSavedRepeatMode supplies OFF when nothing is stored, so the playlist and service
     * fallbacks are reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get the mode from the preferences, then the playlist, then the service.
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (service != null) {
                result = service.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same for shuffle: SEQUENTIAL is the stored default, so the later branches run only without
     * preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get the mode from the preferences, then the playlist, then the service.
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (service != null) {
                result = service.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Reads the stored constant name, defaulting to OFF. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * Same for shuffle under PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same exception for
     * an unknown name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * The default index 0 scrolls to the top when nothing was saved; scrollToPosition only brings
     * the row into view.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Restore the list position saved in onPause()
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * NO_POSITION comes back when no row is fully visible, for example with an empty list, and is
     * stored as 0. The playlist's playback state name and current index are stored alongside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * When enabled, the share item is shown as an action; otherwise it is removed. The refresh
     * item is kept only when needRefresh is set. refreshItem is captured so showRefreshButton can
     * put the spinner into it, and a spinner requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, and checks the submenu item that matches the current
     * modes. Shuffle maps SEQUENTIAL to the off item and anything else to on. Repeat maps
     * ONE_TRACK and ALL_TRACKS to their own items and anything else to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleAction = menu.findItem(R.id.shuffle_mode);
        if (shuffleAction != null) {
            SubMenu submenu = shuffleAction.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int submenuId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(submenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatAction = menu.findItem(R.id.repeat_mode);
        if (repeatAction != null) {
            SubMenu submenu = repeatAction.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int submenuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(submenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled cases set result to true, and everything else goes to super. The repeat items
        // need a playlist. The shuffle items leave result false, so super also receives them after
        // the mode is set.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.goto_current_track: {
                // Always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;

            case R.id.stop: {
                // Stop needs a bound service, but counts as handled either way.
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                result = true;
            }
            break;

            case R.id.share: {
                // With a current track in the service, the text is the listening_to string around
                // its now-playing text (skipped when empty or equal to no_track), followed by the
                // item's URI when shouldShareUri allows. Otherwise the playlist's current item
                // goes through buildShareText. An empty result falls back to the app name.
                // Example: now playing "N" with a shareable URI "U" gives listening_to("N") + "
                // U".
                String text = "";
                if (service != null && service.hasCurrentTrack()) {
                    String nowPlaying = service.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem serviceItem = service.getCurrentItem();
                    if (serviceItem != null) {
                        if (serviceItem.shouldShareUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += serviceItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        text = buildShareText(playlistItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
            }
            break;

            case R.id.refresh: {
                // The scroll position is saved first, so updatePlaylistView can restore it when
                // EXPANDED delivers the new list.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
            }
            break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service works on this list according to isSamePlaylist, whether it is
        // playing, paused or stopped; the service's state is not consulted.
        return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position;
        // onContextItemSelected reads both back. Nothing is added for an index outside the
        // playlist. The info entry needs a real item, and the ringtone entry needs phone hardware.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneEnabled) {
                    if (isPhoneAvailable()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position. Groups 1 to 3 set a sound, 4 shares, 6 shows
        // details, and 11 to 19 act on the queue, the track or the cache; other groups go to
        // super. Handled groups return true even when a check stopped the action.
        int position = item.getItemId();
        // INVALID_POSITION is -1.
        if (position != ListView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored before the progress dialog opens, because
                            // onPrepareDialog for dialog 3 starts the fetch from pendingItem.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

                case 1: {
                    if (this.ringtoneEnabled) {
                        // When settings can already be written, the flow goes straight to the
                        // storage permission. Otherwise the settings dialog runs first, and
                        // onActivityResult, with request 50, continues into
                        // requestStoragePermission using the remembered code and track.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, position);
                        } else {
                            this.requestWriteSettings(1, position);
                        }
                    }
                }
                break;

                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, position);
                        } else {
                            this.requestWriteSettings(2, position);
                        }
                    }
                }
                break;

                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, position);
                        } else {
                            this.requestWriteSettings(3, position);
                        }
                    }
                }
                break;

                case 4: {
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(position);

                            if (selectedItem != null) {
                                String nowPlaying = this.buildShareText(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

                default: {
                    int groupId = item.getGroupId();
                    switch (groupId) {
                        // Play after download, only for downloadable items that are not live
                        // streams. A PendingIntent for AudioService's PLAY action carries the
                        // track, player type 0, playlist id, manager prefix, title, and a nested
                        // PendingIntent that reloads the playlist from its JSON file. It goes to
                        // the bound cache service, or, without one, to AudioCacheService by intent
                        // with AUTOPLAY set.
                        case 11: {
                            // Queue>Play
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(position);
                                if (selectedItem != null) {
                                    if (selectedItem.isDownloadable()) {
                                        if (!selectedItem.type.isLiveStream()) {
                                            // Each PendingIntent gets its own request code from
                                            // IdGenerator. PendingIntents whose intents differ
                                            // only in their extras are otherwise treated as the
                                            // same one.
                                            int requestCode = IdGenerator.next();
                                            Playlist playlist = this.playlist;
                                            String trackTitle = selectedItem.title;
                                            Intent playIntent = new Intent("com.mivorio.dev794332.app980324.audio.action.PLAY", null, this, AudioService.class);
                                            playIntent.putExtra("com.mivorio.dev794332.app980324.extra.TRACK_INDEX", position);
                                            playIntent.putExtra("com.mivorio.dev794332.app980324.extra.PLAYER_TYPE", 0);
                                            if (playlist != null) {
                                                playIntent.putExtra("com.mivorio.dev794332.app980324.extra.PLAYLIST_ID", playlist.id);
                                            }
                                            playIntent.putExtra("com.mivorio.dev794332.app980324.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1583334132_5ba7ea39a1_PlaylistManager.getActionPrefix());
                                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                                playIntent.putExtra("com.mivorio.dev794332.app980324.extra.TITLE", trackTitle);
                                            }
                                            Intent loadIntent = Audioplayer_1583334132_5ba7ea39a1_PlaylistManager.createLoadIntent(this, "Audioplayer_1583334132_5ba7ea39a1_playlist.json");
                                            playIntent.putExtra("com.mivorio.dev794332.app980324.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (pendingIntent != null) {
                                                if (cacheService != null) {
                                                    cacheService.queueDownload(selectedItem.uri, false, true, pendingIntent);
                                                } else {
                                                    Intent sketchIntent = new Intent("com.mivorio.dev794332.app980324.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                    sketchIntent.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", selectedItem.uri);
                                                    sketchIntent.putExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY", true);
                                                    sketchIntent.putExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY_INTENT", pendingIntent);
                                                    this.startService(sketchIntent);
                                                }
                                                analyticsEventName();
                                                getActivityTitleForAnalytics();
                                            } else {
                                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                        // Download only. The checks are the same as for play, but the fallback
                        // intent sets AUTOPLAY to false and no play intent is attached.
                        case 12: {
                            // Queue>Download
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(position);
                                if (selectedItem != null) {
                                    if (selectedItem.isDownloadable()) {
                                        if (!selectedItem.type.isLiveStream()) {
                                            if (this.cacheService != null) {
                                                this.cacheService.startDownload(selectedItem.uri);
                                            } else {
                                                Intent sketchIntent = new Intent("com.mivorio.dev794332.app980324.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                sketchIntent.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", selectedItem.uri);
                                                sketchIntent.putExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY", false);
                                                this.startService(sketchIntent);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                        // Cancelling needs the bound cache service; without it nothing happens.
                        case 13: {
                            // Queue>Cancel Download
                            if (this.playlist != null) {
                                if (this.cacheService != null) {
                                    AudioItem selectedItem = this.playlist.getItem(position);
                                    if (selectedItem != null) {
                                        cacheService.cancelDownload(selectedItem.uri);
                                    }
                                }
                            }
                        }
                        break;
                        case 14: {
                            // Track>Play
                            playTrack(position);
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        break;
                        // When this row is the service's current track of this list, restarting
                        // seeks to 0, and the saved progress is reset if the cache service is
                        // bound. For any other row, only the saved progress is reset. The list
                        // redraws when either happened.
                        case 18: {
                            // Track>Restart
                            if (service != null) {
                                if (playlist != null) {
                                    boolean hit = false;
                                    if ((playlist.isSamePlaylist(service.getPlaylist())) && playlist.isCurrentIndex(position)) {
                                        service.resumePosition = 0;
                                        service.setResumePlayback(false);
                                        service.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setItemProgress(playlist.getUri(position), 0);
                                        }
                                        hit = true;
                                    } else if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getUri(position), 0);
                                        hit = true;
                                    }
                                    if (hit) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        }
                        break;
                        // Stream takes the same playTrack path as Play.
                        case 15: {
                            // Track>Stream
                            playTrack(position);
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        break;
                        // Pause and Stop act only on the row that is current in the service's copy
                        // of this list, and switch resume playback off first.
                        case 16: {
                            // Track>Pause
                            if (service != null) {
                                if (playlist != null) {
                                    if ((playlist.isSamePlaylist(service.getPlaylist())) && playlist.isCurrentIndex(position)) {
                                        service.resumePosition = 0;
                                        service.setResumePlayback(false);
                                        Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                        case 17: {
                            // Track>Stop
                            if (service != null) {
                                if (playlist != null) {
                                    if ((playlist.isSamePlaylist(service.getPlaylist())) && playlist.isCurrentIndex(position)) {
                                        service.resumePosition = 0;
                                        service.setResumePlayback(false);
                                        Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;

                        // Deletes the cached file through the bound cache service or, without one,
                        // through a DELETE intent to AudioCacheService.
                        case 19: // Other>Clear Cache
                            if (playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(position);
                                if (selectedItem != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCachedFile(selectedItem.uri);
                                    } else {
                                        Intent sketchIntent = new Intent("com.mivorio.dev794332.app980324.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        sketchIntent.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", selectedItem.uri);
                                        this.startService(sketchIntent);
                                    }
                                }
                            }
                            break;

                        default:
                            // Unknown groups return super's answer directly, skipping the return
                            // true below.
                            return super.onContextItemSelected(item);
                    }
                }
                break;
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Remembers the request, so the dialog and onRequestPermissionsResult can finish it. Without
     * storage permission, a rationale dialog comes first when the system asks for one; otherwise
     * the permission is requested at once. With the permission already granted, the sound is set
     * right away: code 1 as ringtone, 2 as notification, 3 as alarm.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only OK continues to the system request, using the remembered code;
                        // every other button clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Audioplayer_1583334132_5ba7ea39a1.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission storage has already been granted.
            switch (requestCode) {
                case 1:
                    this.setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button constant. The
     * cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingTrackIndex, not from the result. An empty grantResults
        // array, as when the request is cancelled, counts as a denial. The pending pair is cleared
        // after every result, including codes passed to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Always explains first. OK opens the system write-settings screen for this package with
        // request code 50, which onActivityResult picks up; any other choice clears the pending
        // request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Send the user to the system screen for this permission
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings screen directly on this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app980324"));
                        Audioplayer_1583334132_5ba7ea39a1.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below API level M, this permission is granted at install time, so there is nothing to
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Called from a fetch callback. The fields are cleared at once, and the dialog work is
        // posted to the main thread, where the progress dialog is removed, the fields are filled
        // and the info dialog is shown scrolled to the top.
        loadTask = null;
        pendingItem = null;
        if (this.handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    Audioplayer_1583334132_5ba7ea39a1.this.removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Audioplayer_1583334132_5ba7ea39a1.this.showDialog(2);
                    isNewMetadataUrl(item.uri);
                }
            };
            this.handler.post(runnable);
        }
    }

    // Fills the track info fields from the item and, when available, the live stream details.
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Compared by reference with ShoutcastInfo.empty(), which onPrepareDialog passes when no
        // new download is needed. With details, the title gains the current song after a blank
        // line (title "T" and song "S" give "T", an empty line, then "S"). A block then lists
        // online status (non-zero status), current and unique listeners, peak, maximum and
        // bitrate, one per line. Artist, album and year are blanked, so values from a previous
        // item never remain.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            if (info.getCurrentSong().length() > 0) {
                this.trackTitle = item.title + lineBreak + lineBreak + info.getCurrentSong();
            } else {
                this.trackTitle = item.title;
            }
            StringBuilder shoutcast = new StringBuilder();
            shoutcast.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineBreak);
            shoutcast.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineBreak);
            shoutcast.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineBreak);
            shoutcast.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineBreak);
            shoutcast.append(getString(R.string.metadata_bitrate, info.bitrate));

            this.trackShoutcast = shoutcast.toString();
        } else {
            this.trackTitle = item.title;
            this.trackShoutcast = "";
        }
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    private boolean isNewMetadataUrl(String url) {
        // A null URL is never new. Any other URL is compared with equals, so while no last URL is
        // set, every non-null URL counts as new.
        return (url != null && !url.equals(lastMetadataUrl));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: onCreateDialog builds each id once, and onPrepareDialog runs
        // before every show. Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog
        // and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog whose cancel
        // aborts the fetch.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Create the track info dialog and return it
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            // Removing the dialog makes the next showDialog(3) build and prepare
                            // it afresh, and preparing it starts a new fetch.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // In dialog 2, a section appears only for a non-empty value; otherwise its heading,
        // divider and text are hidden together. The title falls back to track_has_no_title. For
        // dialog 3, this method starts the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Filled only while showingTrackInfo is set, so the views reflect the latest
                // applyTrackInfo.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            tv.setText(trackTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistH = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistH != null) {
                            artistH.setVisibility(View.VISIBLE);
                        }
                        if (artistHLine != null) {
                            artistHLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistH != null) {
                            artistH.setVisibility(View.GONE);
                        }
                        if (artistHLine != null) {
                            artistHLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View albumH = trackInfoView.findViewById(R.id.album_heading);
                    View albumHLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumH != null) {
                            albumH.setVisibility(View.VISIBLE);
                        }
                        if (albumHLine != null) {
                            albumHLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumH != null) {
                            albumH.setVisibility(View.GONE);
                        }
                        if (albumHLine != null) {
                            albumHLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View yearH = trackInfoView.findViewById(R.id.year_heading);
                    View yearHLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearH != null) {
                            yearH.setVisibility(View.VISIBLE);
                        }
                        if (yearHLine != null) {
                            yearHLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearH != null) {
                            yearH.setVisibility(View.GONE);
                        }
                        if (yearHLine != null) {
                            yearHLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View shoutH = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutHLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutH != null) {
                            shoutH.setVisibility(View.VISIBLE);
                        }
                        if (shoutHLine != null) {
                            shoutHLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutH != null) {
                            shoutH.setVisibility(View.GONE);
                        }
                        if (shoutHLine != null) {
                            shoutHLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View descriptionH = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionH != null) {
                            descriptionH.setVisibility(View.VISIBLE);
                        }
                        if (descriptionHLine != null) {
                            descriptionHLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                final ScrollView scrollView = sv;
                                // Posted so the scroll runs after layout; before layout the
                                // content has no height, and ScrollView would clamp the offset to
                                // 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audioplayer_1583334132_5ba7ea39a1.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionH != null) {
                            descriptionH.setVisibility(View.GONE);
                        }
                        if (descriptionHLine != null) {
                            descriptionHLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            } break;

            // A live stream's details are downloaded only when its URL differs from
            // lastMetadataUrl; otherwise the item is shown with empty details. Other items read
            // their tags: assets from the app's assets under the playlist folder, remote files by
            // URI. Without a pending item, the progress dialog is simply removed.
            case 3: {
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewMetadataUrl(item.uri)) {
                            pendingItem = item;
                            ShoutcastInfoDownloader.DownloadListener callback = new ShoutcastInfoDownloader.DownloadListener() {
                                @Override
                                public final void onInfoDownloaded(ShoutcastInfo result) {
                                    showTrackInfo(item, (ShoutcastInfo) result);
                                }
                            };
                            ShoutcastTask newTask = new ShoutcastTask(callback);
                            loadTask = newTask;
                            newTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Starts from the item's own data through applyTrackInfo(item, null), and
                        // overwrites only the fields that the file supplied as non-empty strings.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo result) {
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            applyTrackInfo(item, null);
                                            // The instanceof check also skips a null result, which
                                            // leaves the item's own data in place.
                                            if (result instanceof TrackInfo) {
                                                TrackInfo file = (TrackInfo) result;
                                                if (file.title != null && file.title.length() > 0) {
                                                    trackTitle = file.title;
                                                }
                                                if (file.artist != null && file.artist.length() > 0) {
                                                    trackArtist = file.artist;
                                                }
                                                if (file.album != null && file.album.length() > 0) {
                                                    trackAlbum = file.album;
                                                }
                                                if (file.year != null && file.year.length() > 0) {
                                                    trackYear = file.year;
                                                }
                                            }
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    };
                                    handler.post(runnable);
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask newTask = new AssetInfoTask(callback);

                            loadTask = newTask;
                            try {
                                String path = item.uri;
                                // Example: folder "f" and uri "a.mp3" open the asset "f/a.mp3". A
                                // null or empty folder uses the uri alone as the asset path.
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                newTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                // A file that cannot be opened still shows the dialog, filled from
                                // the item alone.
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            applyTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    };
                                    handler.post(runnable);
                                }
                            }
                        } else {
                            RemoteInfoTask newTask = new RemoteInfoTask(callback);
                            loadTask = newTask;
                            newTask.execute(new String[] { item.uri });
                        }
                    }
                } else if (handler != null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    };
                    handler.post(runnable);
                }
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 50, the write-settings screen, is handled here. Its result code is not
        // used; canWriteSettings is checked again, and the flow continues to the storage step only
        // when both pending values are set.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A null manager counts as a phone. PHONE_TYPE_NONE means the device has no voice radio.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAudioAs(int position, int ringtoneType) {
        // Checks, in order: external storage is mounted, a playlist exists, an item is at the
        // index, it is not a live stream, and the device has phone hardware for ringtones. Each
        // failure shows its own toast. The item, its folder and the type go to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((!isPhoneAvailable()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeLabel(int ringtoneType) {
        // Throws for any type other than the three RingtoneManager constants this class passes in.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Builds the string describing the selected audio track for Share.
    private String buildShareText(AudioItem item) {
        // Puts the title first and the details in brackets: album, then artist, then year,
        // comma-separated, skipping missing parts. Example: title "T", album "A", artist "R", year
        // "Y" gives "T (A, R, Y)"; artist "R" alone gives "T (R)". With no title, the URI is used;
        // a shareable URI is appended after a space. The result is wrapped in listening_to even
        // when empty.
        String listeningTo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                final boolean hasAlbum  = (album  != null && album .length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear   = (year   != null && year  .length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    listeningTo = title + " (";
                    if (hasAlbum) {
                        listeningTo += album;
                        if (hasArtist) {
                            listeningTo += ", " + artist;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasArtist) {
                        listeningTo += artist;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                } else {
                    listeningTo = title;
                }
                if (item.shouldShareUri()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    @Override
    public void onClick(View view) {
        // Play hands this list to the service and starts its current index (0 with no list); pause
        // and stop need a service. Prev and next go to the service only when it works on this
        // list; otherwise they move the list's own index and redraw. Shuffle toggles, and repeat
        // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.resumePosition = 0;
                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    intent.putExtra("com.mivorio.dev794332.app980324.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev794332.app980324.extra.PLAYER_TYPE", 0);
                    startService(intent);
                } else {
                    return;
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                } else {
                    return;
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                } else {
                    return;
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(service.getRewindAction(), null, this, service.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(service.getSkipAction(), null, this, service.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                    default:
                    break;
                }
            }
        }
    }

    private void showRefreshButton() {
        // A small progress bar replaces the refresh icon as its action view. Before the menu
        // exists, the request is remembered in startProgressWhenReady.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshButton() {
        // Removing the action view brings back the refresh icon, and a remembered request is
        // cleared as well.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call, since onStop drops it. While the service works
        // on this list, the bar is enabled and set from the service's duration and position, with
        // -1 from either showing "0:00", and progressUpdater is scheduled while playing. Otherwise
        // the controls reset to no_track, blinking stops and the list redraws.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.service != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.service.hasCurrentTrack()) {
                    this.seekBar.setMax(this.service.getDuration());
                    // The service's title replaces the shown one only when no title view is
                    // cached, nothing has been shown yet, or no_track is shown, so a title set by
                    // a broadcast is kept.
                    if (this.trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(this.service.getNowPlayingText());
                    }
                    int progress = this.service.getCurrentPosition();
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTime(TimeFormat.format(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int totalTime = this.service.getDuration();
                    if (totalTime != -1) {
                        this.setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.service.isPlaying()) {
                        // The first progress tick comes after one second; progressUpdater keeps
                        // rescheduling itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set anew on each call. Only user drags seek, and only while the
                // service still works on this list, but the time label follows the drag in either
                // case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (service != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    service.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // setPlayPauseVisible checks isCurrentPlaylistPlaying again.
                this.setPlayPauseVisible(this.service.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayPauseVisible(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long updateCacheInterval) {
        // We need to load the playlist - initiate the PlaylistManager service for that.
        Intent intent = new Intent("com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.action.LOAD", null, this, Audioplayer_1583334132_5ba7ea39a1_PlaylistManager.class);
        // The max age goes in MAX_AGE_MILLISECS: one day from onCreate and onRestart, or 0 from
        // onCreate while info dialog work was in progress.
        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", "Audioplayer_1583334132_5ba7ea39a1_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.MAX_AGE_MILLISECS", updateCacheInterval);
        startService(intent);
    }

    private void savePlaylist() {
        // We need to save the playlist - initiate the PlaylistManager service for that.
        Intent intent = new Intent("com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.action.SAVE", null, this, Audioplayer_1583334132_5ba7ea39a1_PlaylistManager.class);
        // onStop calls this only for expandable lists and only while no save is running; the
        // LOADED branch calls it after each load.
        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", "Audioplayer_1583334132_5ba7ea39a1_playlist.json");
        Audioplayer_1583334132_5ba7ea39a1_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(boolean playing) {
        // The caller's flag is combined with isCurrentPlaylistPlaying, so while the service plays
        // another list this screen shows Play. When both buttons exist, exactly one of them is
        // visible afterwards.
        playing = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Shuffle keeps the current drawable and tints it with themeColor. Sequential, or any
        // other mode, sets the shuffle drawable and tints it with accentColor.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF and unknown modes show the plain repeat icon in accentColor, and ONE_TRACK shows the
        // repeat-one icon in themeColor. ALL_TRACKS shows the plain icon; of its two
        // setColorFilter calls, the later one, themeColor, is the tint that remains.
        ImageView mButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (mButton != null) {
            switch (mode) {
                case OFF:
                    mButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

                case ONE_TRACK:
                    mButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    mButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;

                case ALL_TRACKS:
                    mButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    mButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                break;

                default:
                    mButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showToast(String message) {
        // Reuses one Toast so its text can be replaced. Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Records the text even when no title view exists, so saved state and later comparisons
        // still see it.
        statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    // True when the cache service knows the file and it exists on disk.
    private boolean isCachedFilePresent(String fileName) {
        // The cache service resolves the file name to a path; a null or empty name never reaches
        // that lookup.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    // Aligns the service with a freshly loaded playlist, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. With no list in the service, the new
        // one is handed over as it is. If the service's list equals the activity's, only the
        // playback state is copied. If the service holds an unrelated list by isSamePlaylist, the
        // service is left untouched. Otherwise the service's index is kept when its entry matches
        // the service's current item; if not, that item is searched in the new list by identity,
        // then by URI. Example: service index -1 with current item X at new index 4 makes 4
        // current.
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem serviceItem = service.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = service.getPlaybackState();
            }
            service.setPlaylist(newPlaylist);
            service.resumePosition = 0;
        }
    }

    /**
     * Off the main thread, compares cache records with the files on disk and with the service's
     * playback, and reports whether any record changed; onPostExecute then redraws the list. It
     * reads all its state through pm.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audioplayer_1583334132_5ba7ea39a1 pm;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns an autoboxed boolean, so this cast never yields null.
            Boolean cacheUpdated = (Boolean) result;
            if (!isCancelled()) {
                if (cacheUpdated) {
                    if (this.pm.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.pm.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] objs) {
            boolean cacheUpdated = false;
            if (this.pm.playlist != null && this.pm.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.pm.service != null) {
                    AudioItem serviceItem = null;
                    // Rows are matched against the service's current item only when the service
                    // works on this list; otherwise they are compared with AudioItem.empty().
                    boolean playingThis = this.pm.playlist.isSamePlaylist(this.pm.service.getPlaylist());
                    if (playingThis) {
                        serviceItem = this.pm.service.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    int itemCount = this.pm.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = this.pm.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean playing = item.isSameAs(serviceItem);
                            if (this.pm.cacheService.hasItem(location)) {
                                CacheItem cacheItem = this.pm.cacheService.getItem(location);
                                // A record marked available stays available only while caching is
                                // enabled and its file is present; otherwise it is marked
                                // unavailable.
                                if (cacheItem.available) {
                                    boolean keepIt = cacheEnabled && this.pm.isCachedFilePresent(cacheItem.fileName);
                                    if (!keepIt) {
                                        this.pm.cacheService.setItemAvailable(location, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean keepIt = cacheEnabled && this.pm.isCachedFilePresent(cacheItem.fileName);
                                    if (!keepIt) {
                                        this.pm.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    } else {
                                        this.pm.cacheService.setItemAvailable(location, true);
                                    }
                                    cacheUpdated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records start downloading when auto-download is on,
                                // except for live streams and items that cannot be downloaded.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.pm.cacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThis || !playing) {
                                        this.pm.cacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }

                            // The current row's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. This runs whether or not
                            // the row has a cache record.
                            if (playingThis && playing) {
                                if (this.pm.service.isPlaying()) {
                                    if (this.pm.service.isStreaming()) {
                                        this.pm.cacheService.setItemStatus(location, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.pm.cacheService.setItemStatus(location, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheUpdated = true;
                                } else if (this.pm.service.isPaused()) {
                                    this.pm.cacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only file availability is checked.
                    int itemCount = this.pm.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = this.pm.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            if (this.pm.cacheService.hasItem(location)) {
                                CacheItem cacheItem = this.pm.cacheService.getItem(location);
                                if (cacheItem.available) {
                                    boolean keepIt = cacheEnabled && this.pm.isCachedFilePresent(cacheItem.fileName);
                                    if (!keepIt) {
                                        this.pm.cacheService.setItemAvailable(location, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean keepIt = cacheEnabled && this.pm.isCachedFilePresent(cacheItem.fileName);
                                    if (!keepIt) {
                                        this.pm.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    } else {
                                        this.pm.cacheService.setItemAvailable(location, true);
                                    }
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }

            }
            return cacheUpdated;
        }
    }

    /**
     * Created along with the activity on the main thread, so runnables posted to it run there.
     * Fetch callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time label between visible and invisible; ticks do nothing until
     * currentTimeView has been looked up. blinkVisible holds the phase the next tick applies.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
    private boolean blinkVisible = false;

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The label is forced visible after stopping, so blinking cannot end in the hidden phase.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Polls the service once a second while it plays, and stops rescheduling once it does not; a
     * -1 position shows "0:00". It needs the seek bar, so once onStop clears it the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app980324.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev794332.app980324.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored while the service works on another list. STATE_CHANGED maps the
     * state name: Playing refreshes everything and shows Pause; Stopped resets the position and
     * clears the title unless it reads no_track; Paused shows Play and starts blinking; Preparing
     * shows the new title and Pause. The list redraws after each state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev794332.app980324.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app980324.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        Audioplayer_1583334132_5ba7ea39a1.this.updatePlaybackUi();
                        Audioplayer_1583334132_5ba7ea39a1.this.setPlayPauseVisible(true);
                        Audioplayer_1583334132_5ba7ea39a1.this.stopBlinking();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        Audioplayer_1583334132_5ba7ea39a1.this.setPlayPauseVisible(false);
                        Audioplayer_1583334132_5ba7ea39a1.this.stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            Audioplayer_1583334132_5ba7ea39a1.this.setTrackTitle("");
                        }
                        break;

                    case Paused:
                        Audioplayer_1583334132_5ba7ea39a1.this.setPlayPauseVisible(false);
                        startBlinking();
                        break;

                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        Audioplayer_1583334132_5ba7ea39a1.this.setPlayPauseVisible(true);
                        Audioplayer_1583334132_5ba7ea39a1.this.stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audioplayer_1583334132_5ba7ea39a1.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app980324.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra gives 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app980324.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev794332.app980324.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes no_track. While the service is stopped, a new text
                // blanks the title unless no_track is shown, matching the Stopped branch. Example:
                // with the service stopped and the title "Song", the title becomes empty.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (service != null) {
                        AudioService.PlaybackState state = service.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev794332.app980324.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev794332.app980324.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves the title as
                // it is.
                String error = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // After binding, the controls refresh and a paused track of this list starts blinking. A
        // service with an empty or missing list gets this playlist; a service holding the same
        // list lends its copy to the screen and the adapter. A waiting autoplay or resume then
        // plays at once, without the stopped-or-paused check that updatePlaylistView makes. The
        // icons update last, even without a service.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder hands over the service through serviceReference, and the checks below
            // allow for a null result.
            service = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (service != null && isCurrentPlaylistPlaying() && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null) {
                if (service != null) {
                    Playlist servicePlaylist = service.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        service.setPlaylist(playlist);
                        service.resumePosition = 0;
                        service.setResumePlayback(false);
                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Adopt the service's copy so both refer to the same playlist.
                            playlist = servicePlaylist;
                            service.resumePosition = 0;
                            service.setResumePlayback(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        resumePending = false;
                    } else {
                        if (resumePending) {
                            playTrack(0);
                            resumePending = false;
                        }
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The system calls this when the service's process dies, not on unbindService. The
            // service field keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // On connect, the cache service is pointed at the shared cache file, and this screen's
            // own cache file is merged into it.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteLoad("Audioplayer_1583334132_5ba7ea39a1_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceConnection = null;
        }
    };
    /**
     * The running cache check; onStop cancels and clears it.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Local broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Set only while the cache service is bound. When it is null, actions fall back to
     * AudioCacheService intents or do nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding; most
     * controls check it for null first.
     */
    private AudioService service;
}
