/*
 * Shows a playlist of audio tracks with player controls and drives playback by binding to
 * AudioService and sending it started-service intents that carry action strings and a TRACK_INDEX
 * extra. The list is built at once from resource arrays, or, when Playlist.isExpandable says so,
 * loaded or expanded by Audio539034_PlaylistManager; its broadcasts arrive through
 * LocalBroadcastManager and install the result in the playlist field. onStart binds the service
 * and registers three receivers, and onStop undoes both, so service events reach the screen only
 * between those two calls. The playlist, the audioService reference and two preference files are
 * the state most methods share: one file holds shuffle and repeat modes, the other the list
 * position. Long-pressing a row can set a track as a system sound through a chain of permission
 * steps, or open a track info dialog filled by background lookup tasks.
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

import com.mivorio.dev794332.app980324.Playlist.RepeatMode;
import com.mivorio.dev794332.app980324.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button listener and PlaylistAdapter's row click and row context-menu
 * listener, so the adapter calls back into onItemClick and onCreateItemContextMenu below.
 */
public class Audio539034 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * Context-menu group ids. Each menu entry's item id is the row index, so onContextItemSelected
     * switches on the group id to pick the action. Values 1 to 3 also serve as permission request
     * codes, passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;        
    private static final int CONTEXT_MENU_NOTIFICATION = 2;    
    private static final int CONTEXT_MENU_ALARM = 3;            
    private static final int CONTEXT_MENU_SHARE = 4;            
        
    private static final int CONTEXT_MENU_TRACK_INFO = 6;    
    
    /**
     * Group ids for the download, playback and cache entries that onContextItemSelected handles.
     * Each is read back with the row index as the item id, the same as the groups above.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11; 
    private static final int CONTEXT_MENU_DOWNLOAD = 12; 
    private static final int CONTEXT_MENU_ENQUEUE = 13;    
    private static final int CONTEXT_MENU_PLAY = 14;        
    private static final int CONTEXT_MENU_PLAY_NEXT = 15;        
    private static final int CONTEXT_MENU_PLAY_PAUSE = 16;        
    private static final int CONTEXT_MENU_PLAY_STOP = 17;        
    private static final int CONTEXT_MENU_PLAY_CLEAR_CACHE = 18;        
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;    

    
    /**
     * Ids of the two managed dialogs. showDialog(DIALOG_GETTING_TRACK_INFO) starts a lookup
     * through onPrepareDialog, and showTrackInfo later removes it and shows DIALOG_TRACK_INFO with
     * the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;           
    private static final int DIALOG_GETTING_TRACK_INFO = 3;     
    
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    
    /**
     * -1 until onCreate fills it with the app name resource. The share actions use that name in
     * the "listening to" text when no track text is found.
     */
    private int shareTitleRes = -1;        
    
    private static boolean enabledFlag = true; 
    
    /**
     * Cancelled with interruption and cleared in onStop, so a task started for one visible period
     * does not outlive it.
     */
    private CacheRefreshTask cacheTask;    

    
    /**
     * Sound type (a CONTEXT_MENU_ group id from 1 to 3) and row index kept while the permission
     * dialogs or the system settings screen are up, because their answers arrive later in
     * callbacks. -1 means nothing is pending. Each way out of the permission chain, whether
     * granted, denied or cancelled, sets both back to -1.
     */
    private int pendingRingtoneType = -1; 
    private int pendingTrackIndex = -1; 
    
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused by showToast, so a new mode message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null; 
    private int accentColor = -536870913;
    private int defaultIconColor = -536870913;
    /**
     * Background colour for the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    
    /**
     * Set when playerConnection connects and cleared only in onDestroy. Because binding is
     * asynchronous, almost every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The cache service reference stays null until cacheConnection connects. Until then the
     * context-menu handlers fall back to sending intents to AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect. bindingInProgress is
     * set before each bindService call so onStart does not bind twice, and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Asks updatePlaylistView or onServiceConnected to start track 0 once both the list and the
     * service exist; onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;
    
    /**
     * Refresh action item captured in onCreateOptionsMenu, or null when the menu is not built yet
     * or has no refresh entry. refreshPending records a spinner request made while the item was
     * null, and onCreateOptionsMenu honours it.
     */
    private MenuItem refreshMenuItem;    
	private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh entry. It is true for expandable playlists and
     * survives recreation through the saved state.
     */
    private boolean needsRefresh;
    /**
     * Whether the track list comes from Audio539034_PlaylistManager rather than straight from the
     * resource arrays. onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;    
	
	
	/**
	 * The list shown on screen. It is replaced by the manager's result on PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED, and by the service's own instance in onServiceConnected when
	 * isSamePlaylist matches.
	 */
	private Playlist playlist;
	
	
	/**
	 * Looked up again on every refreshPlayerUi and set to null in onStop; each user checks for
	 * null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	
	private TextView totalTimeView;
	private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
	private AudioCacheApi helper;   
		    
	/**
	 * Phase of the blink on the current-time view, flipped on each blinkTimer tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on its main thread. showTrackInfo and onPrepareDialog post dialog
	 * changes to it, so they run on the UI thread whichever thread calls them.
	 */
	private final Handler handler = new Handler();
	
	
	/**
	 * Screen rotation read once in onCreate; -1 if no default display was returned.
	 */
	private int displayRotation = -1;
	
	/**
	 * Row to start from the AutoPlayTrack intent extra, -1 for none. It is used once by
	 * updatePlaylistView or onServiceConnected, whichever sees both a playlist and a service
	 * first, and then reset to -1.
	 */
	private int autoPlayIndex = -1;     
	
    
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }   
    /**
     * Class names are read from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio539034_activity_title);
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
    
    /**
     * Called by the base class to inflate audio_main, the layout that holds the recycler, the
     * control stub and the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Builds the controls and the list, restores saved dialog and refresh state, reads the
     * autoplay extra, then either builds the playlist at once or hands loading to the manager
     * service. Ends by recording rotation and tinting the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio539034_activity_title);

        // Inflate the player controls; hide the stub if inflation fails.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
	        stub.setLayoutResource(R.layout.music_controls);
	        // With NO_ID the inflated root keeps the id from music_controls itself, which
	        // onToolbarSwatchReady later finds as R.id.music_controls to paint its background.
	        stub.setInflatedId(View.NO_ID);
	        View inflated = stub.inflate();
	        if (inflated == null) {
	        	stub.setVisibility(View.GONE);
	        }
	    }
            
        // A button is looked up only if not already cached, and a missing view is skipped rather
        // than failing, so a layout without some controls still works.
        if (null == playButton) playButton = (ImageButton) findViewById(R.id.play);         
        if (null != playButton) playButton.setOnClickListener(this);

        if (null == pauseButton) pauseButton = (ImageButton) findViewById(R.id.pause);         
        if (null != pauseButton) pauseButton.setOnClickListener(this);

        ImageButton x;
        
        x = (ImageButton) findViewById(R.id.prev);         
        if (null != x) x.setOnClickListener(this);

        x = (ImageButton) findViewById(R.id.next); 
        if (null != x) x.setOnClickListener(this);
        
        x = (ImageButton) findViewById(R.id.indicator_shuffle);         
        if (null != x) x.setOnClickListener(this);

        x = (ImageButton) findViewById(R.id.indicator_repeat);         
        if (null != x) x.setOnClickListener(this);
        
        // The recycler must exist in audio_main, since it is used here and in several handlers
        // without a null check. Fixed size lets RecyclerView skip re-measuring itself when rows
        // change.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
       
        if (-1 == shareTitleRes) {
            shareTitleRes = AppInfo.getAppNameResource(this);
        }
        
        boolean showTrackInfo = false;
        // On recreation this restores the values written by onSaveInstanceState. A saved
        // pendingItem means a lookup was running, so showTrackInfo is forced true, which makes the
        // reload below ask for a max age of 0.
        if (null != savedInstanceState) {
        	showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	trackInfoShowing = showTrackInfo;
        	
        	lastStatusHtml = savedInstanceState.getString("LastBad7Html");
        	
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem) showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);      
        	
        	statusText = savedInstanceState.getString("StatusText");
        	// The title view is filled at once so the restored text shows before the service
        	// reconnects.
        	if (null != statusText) setTrackTitle(statusText);
        	
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
		Intent i = getIntent();
		if (null != i) {
			// -1 when the extra is missing, which means no autoplay.
			autoPlayIndex = i.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = i.getBooleanExtra("fromNotification", false);
        }                
    
        autoPlayPending = false; 
        // When the manager is not already busy, the choice is made here. An expandable list is
        // loaded from Audio539034_playlist.json with max age 0 while track info is being restored,
        // otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms. A plain list is built from the resource
        // arrays right away.
        if (!Audio539034_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio539034_track_types, R.array.Audio539034_track_files);
            if (playlistExpandable) {
                // Expandable lists keep the refresh menu entry so the user can ask for a new
                // expansion.
                needsRefresh = true;
                long maxAgeMillis = (showTrackInfo) ? 0 : 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAgeMillis);
                
            } else {
                // addTracks returns the builder that the remaining fields are set on. Shuffle and
                // repeat come from the saved preferences through resolveShuffleMode and
                // resolveRepeatMode, and the class name serves as the playlist id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio539034/playlist_3";
                Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Audio539034_track_files, R.array.Audio539034_track_titles, R.array.Audio539034_track_descriptions, R.array.Audio539034_track_types);
                tracks.kind = Playlist.PlaylistKind.AUTOMATIC;
                tracks.shuffleMode = resolveShuffleMode();
                tracks.repeatMode = resolveRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // The adapter is created here for the first time; autoplay can run from here only
                // if the service is already bound.
                updatePlaylistView();
            }

        } else {
         	// While the manager is loading or expanding, a fresh start still works out
         	// expandability so the refresh entry appears, and a recreated start keeps its saved
         	// flags. An expansion in progress shows the spinner, or defers it through
         	// refreshPending until the menu exists.
         	if (null == savedInstanceState) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio539034_track_types, R.array.Audio539034_track_files);
                needsRefresh = playlistExpandable;        		
        	}
            if (Audio539034_PlaylistManager.isExpanding(this)) {
            	startRefreshAnimation();
        	}

        }
        
        // Hardware volume keys change music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	if (null != display) {
    		displayRotation = display.getRotation();
    	}
    	
    	// -1 tells applyToolbarColors to take the accent from the toolbar theme instead of a
    	// swatch.
    	applyToolbarColors(-1);
    }
    
    /**
     * Sets accentColor, which tints play, pause, prev, next, the title and both time texts, and
     * defaultIconColor, which tints the shuffle and repeat indicators in their off state. With
     * activeColor -1 the accent is the toolbar theme's primary text colour; any other value is
     * used as given. If the theme attribute does not resolve, the accent keeps its earlier value.
     */
    private void applyToolbarColors(int activeColor) {    	
    	if (-1 == activeColor) {
    		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    		if (0 != themeId) {
        		Context themedContext = ThemeUtils.createThemedContext(this, themeId);
                accentColor = ThemeUtils.getPrimaryTextColor(themedContext);
    		}
    	} else {
    		accentColor = activeColor;
    	}   
    	
    	// The icon colour starts equal to the accent and is replaced by the theme's secondary text
    	// colour, which the helper works out with the accent, whenever a toolbar theme is found.
    	defaultIconColor = accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (0 != themeId) {
    		Context themedContext = ThemeUtils.createThemedContext(this, themeId);
    		defaultIconColor = ThemeUtils.getSecondaryTextColor(themedContext, accentColor);            		
		}
		
    	final int tintColor = accentColor;
		ImageView x;        	
		x = (ImageView) findViewById(R.id.play);         
		if (null != x) x.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		x = (ImageView) findViewById(R.id.pause);         
		if (null != x) x.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView textView;
        textView = (TextView) findViewById(R.id.track_title);         
        if (null != textView) textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.time_current); 
        if (null != textView) textView.setTextColor(tintColor);
		x = (ImageView) findViewById(R.id.prev);         
		if (null != x) x.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		x = (ImageView) findViewById(R.id.next);         
		if (null != x) x.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		x = (ImageView) findViewById(R.id.indicator_shuffle);         
		if (null != x) x.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		x = (ImageView) findViewById(R.id.indicator_repeat);         
		if (null != x) x.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);         
        if (null != textView) textView.setTextColor(tintColor);
    }
    
    /**
     * Called with palette colours once the toolbar swatch is known. A primary of -1 leaves the
     * control background alone, and a text colour of -1 makes applyToolbarColors fall back to the
     * theme.
     */
    @Override 
	protected void onToolbarSwatchReady(int primary, int text) { 
		if (-1 != primary) {
			toolbarColor = primary; 
    		LinearLayout x = (LinearLayout) findViewById(R.id.music_controls); 
    		if (null != x) x.setBackgroundColor(toolbarColor); 
        }
        applyToolbarColors(text);
	}
    
    /**
     * Lower-casing "Audio" and appending "_event" gives "audio_event".
     */
    private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}
   
    /**
     * Binds the player service unless a binding exists or is pending, registers the three local
     * receivers, and redraws the controls from whatever state is known at that moment.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and PLAYER_TYPE 0. bindingInProgress stays true
        // until onStop clears it, because onServiceConnected sets only serviceBound.
        if (!serviceBound && !bindingInProgress) {
        	bindingInProgress = true;
        	Intent intent = new Intent("com.mivorio.dev794332.app980324.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.mivorio.dev794332.app980324.extra.PLAYER_TYPE", 0);
        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }        
        
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field to null, so repeated start and stop cycles register each receiver once.
        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980324.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app980324.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app980324.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app980324.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app980324.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Receives SetRingtoneService results after setItemAsSound starts that service.
        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980324.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app980324.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        
        // Receives the manager's load, save, expand and error broadcasts, which
        // PlaylistManagerReceiver turns into a new playlist or a stopped spinner.
        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980324.Audio539034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app980324.Audio539034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app980324.Audio539034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app980324.Audio539034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app980324.Audio539034.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        
        // If the service is not bound yet, this shows the disabled, no-track state until
        // onServiceConnected redraws.
        refreshPlayerUi();
    }
    /**
     * On returning from the background, an expandable list follows the status the manager stored:
     * EXPANDED starts a new expansion, SAVED a load that accepts a file up to one day old, and any
     * other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {  
            AdManager.refresh();
	        PlaylistStatus status = Audio539034_PlaylistManager.readStatus(this); 
            if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
            	long maxAge = 24L * 60L * 60L * 1000L;
            	loadPlaylist(maxAge);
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
     * Saves the first fully visible row, the playback state and the current index to the activity
     * preferences before the process may be stopped.
     */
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
    /**
     * Undoes what onStart set up: saves an expandable list, cancels the cache task, unbinds, stops
     * the blink, unregisters the receivers, drops cached views and removes the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding, so a second write
        // does not start during one already underway.
        if (playlistExpandable && !Audio539034_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }
        
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        } 
        
        // A binding still in progress, or one whose service died, is bound too.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // A paused track's blink ends with the screen; onServiceConnected starts it again.
        stopBlinking();
        
        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
                
        // Both views are looked up again, by setTrackTitle and refreshPlayerUi, after the next
        // onStart.
        titleView = null;
        seekBar = null;
        
        // Also clears refreshPending, so a spinner requested while stopped does not reappear when
        // the menu is rebuilt.
        stopRefreshAnimation();
    }
    /**
     * Cancels a running info lookup and forgets the pending item before the activity goes.
     */
    @Override
    public void onDestroy() {  
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        
    	audioService = null;
    	
    	super.onDestroy();
    }
    /**
     * Marks a configuration-change recreation; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Key names match those read in onCreate. The scroll offset is read from the live dialog only
     * while it is shown; otherwise TrackInfoScrollY is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	 super.onSaveInstanceState(outState);
    	 
    	 if (null != pendingItem) outState.putParcelable("GettingTrackInfo", pendingItem);
    	 
    	 outState.putString("LastBad7Html", lastStatusHtml);
    	 
    	 outState.putBoolean("ShowingTrackInfo", trackInfoShowing);    	 
	     if (trackInfoShowing && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (null != scrollView) {
	        	trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }	        
	    }
	    outState.putString("TrackInfoTitle", trackInfoTitle);
	    outState.putString("TrackInfoAlbum", trackInfoAlbum);
	    outState.putString("TrackInfoArtist", trackInfoArtist);
	    outState.putString("TrackInfoYear", trackInfoYear);
	    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    outState.putString("TrackInfoDescription", trackInfoDescription);
	    
	    
	    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        
	    outState.putBoolean("NeedRefreshAction", needsRefresh);

	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	 
    	 outState.putString("StatusText", statusText);
    	 
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
    }   
    /**
     * Asks the manager service to rebuild the list from the four resource arrays. The manager's
     * current playlist is first set to one built with no tracks but with this activity's folder,
     * kind, modes and id. The service then reports back with PLAYLIST_EXPANDED, and
     * SAVE_AFTER_EXPANDING also asks it to save the result under Audio539034_playlist.json.
     */
    private void expandPlaylist() {
    	Intent i = new Intent("com.mivorio.dev794332.app980324.Audio539034.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio539034_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio539034/playlist_3";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.id = getClass().getName();
        Audio539034_PlaylistManager.setCurrentPlaylist(builder.build());
        
        
        i.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539034_track_files);
        i.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539034_track_titles);
        i.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539034_track_descriptions);
        i.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539034_track_types);
        i.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", "Audio539034_playlist.json");               
        i.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(i);                
        
        // Shown at once if the menu exists, otherwise deferred through refreshPending until
        // onCreateOptionsMenu runs.
        startRefreshAnimation();
    }
    /**
     * Creates the adapter on the first call and later only hands it the new list, then scrolls to
     * the saved row. With a bound service, a pending autoplay runs only when the service is
     * stopped, or paused on a different list, so a track already playing or paused from this list
     * is not restarted. Example: autoPlayIndex 3 with the service paused on another list gives
     * playTrack(3), and the index then returns to -1.
     */
    private void updatePlaylistView() {
        if (null == playlistView) return; 
        
        if (null == playlistView.getAdapter()) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio539034);
            playlistView.setAdapter(adapter);
            
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (null != adapter) adapter.setPlaylist(playlist);
        }
        
        restoreListPosition();

        if (null != playlist && null != audioService) {
            // An explicit row request takes priority over the generic start-from-track-0 request.
            if (0 <= autoPlayIndex) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) { 
                    playTrack(autoPlayIndex); 
                } 
                autoPlayIndex = -1; 
                autoPlayPending = false; 
            } else {
                // Without either request nothing more happens; the list is only redrawn.
                if (!autoPlayPending) return;                
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) { 
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }                       
    }

    /**
     * Negative positions, such as -1, are ignored; any other row starts playing at once.
     */
    @Override
    public final void onItemClick(int position) {
        if (0 > position) return;
        playTrack(position); 
        
        final String eventName = buildEventName();
        final String label = getActivityTitleForAnalytics();
        
    }
    
    /**
     * Marks the row as current in the local list, hands that list to the service, and sends the
     * service's play action with the row as TRACK_INDEX. Nothing is sent when the adapter has no
     * item at that position or the service reference is null.
     */
    private void playTrack(int position) {
        if (null != playlist) { playlist.setCurrentIndex(position); }
        
    	PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    	AudioItem item = (null != adapter) ? (AudioItem) adapter.getItem(position) : null;
    	                
        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            // The service's resume state is reset before the play request, so the request is not
            // paired with an earlier resume position.
            audioService.resumePosition = 0;            
            audioService.setResumePlayback(false);
        	
        	Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        	i.putExtra("com.mivorio.dev794332.app980324.extra.TRACK_INDEX", position);
        	startService(i);
        	
        	// Force the title view to be looked up again.
        	titleView = null;
        	
        	// serviceBound is false after a disconnect even though audioService still holds the
        	// old object, so the service is bound again; while connected, the controls are simply
        	// redrawn.
        	if (!serviceBound) {
        		bindingInProgress = true;
        		bindService(i, playerConnection, Context.BIND_AUTO_CREATE); 
        	} else {
        		refreshPlayerUi();
        	}
        }
    }
    
    /**
     * Private file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the getPreferences
     * file that savePlayerState uses for list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev794332.app980324.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Applies the mode to the service and the local list, updates the indicator, stores the enum
     * name with commit (a synchronous write), and shows message only if it is non-empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (null != audioService) { audioService.setRepeatMode(repeatMode); }
        if (null != playlist) { playlist.repeatMode = repeatMode; }
        
        updateRepeatButton(repeatMode);

        SharedPreferences preferences = getPlayerPrefs();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit(); 
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (null != message && 0 < message.length()) showToast(message);
    }
    /**
     * SHUFFLE reshuffles the local list and also the service's list, unless the service's list
     * equals the local one that was just shuffled, so the same list is not shuffled twice. The
     * mode name is then stored and the indicator updated.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (null != playlist) { 
            playlist.shuffleMode = shuffleMode; 
            if (shuffleMode == ShuffleMode.SHUFFLE) { playlist.shuffle(); }
        }
        
        Playlist servicePlaylist = (null != audioService) ? audioService.getPlaylist() : null;
        if (null != servicePlaylist) {            
            servicePlaylist.shuffleMode = shuffleMode;
            
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean sameList = (null != playlist) ? servicePlaylist.equals(playlist) : false;
                if (!sameList) { servicePlaylist.shuffle(); }
            }
        }

        updateShuffleButton(shuffleMode);
        
        // Persist the mode.
        SharedPreferences preferences = getPlayerPrefs();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit(); 
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (null != message && 0 < message.length()) showToast(message);
    }    
    /**
     * The stored preference wins. The fallbacks run only if readRepeatPref returns null, which
     * happens only when no preferences object is available, because a missing key reads as OFF.
     */
    private RepeatMode resolveRepeatMode() {
		RepeatMode repeatMode = readRepeatPref();
		if (null == repeatMode) {
			if (null != playlist) { repeatMode = playlist.repeatMode; }
			else if (null != audioService) { repeatMode = audioService.getRepeatMode(); }
			else { repeatMode = RepeatMode.OFF; }		
		}
		return repeatMode;
	}             
	/**
	 * Same order as resolveRepeatMode; a missing key reads as SEQUENTIAL, so the fallbacks apply
	 * only without a preferences object.
	 */
	private ShuffleMode resolveShuffleMode() {
		ShuffleMode shuffleMode = readShufflePref();
		if (null == shuffleMode) {
			if (null != playlist) { shuffleMode = playlist.shuffleMode; }
			else if (null != audioService) { shuffleMode = audioService.getShuffleMode(); }
			else { shuffleMode = ShuffleMode.SEQUENTIAL; }
		}
		return shuffleMode;
	}       
	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
	 * name.
	 */
	private RepeatMode readRepeatPref() {
	    RepeatMode repeatMode = null;
	    
		SharedPreferences preferences = getPlayerPrefs();
        if (null != preferences) {
            String value = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(value);
        }
		return repeatMode;
	}    
    /**
     * Reads PLAYLIST_MODE; as with repeat, valueOf throws on a string that is not a ShuffleMode
     * name.
     */
    private ShuffleMode readShufflePref() {
        ShuffleMode shuffleMode = null;
        
        SharedPreferences preferences = getPlayerPrefs();
        if (null != preferences) {
            String value = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }   
    /**
     * Scrolls to the row saved by savePlayerState, or row 0 when nothing was saved. The position
     * is read from the activity's own preference file, not from getPlayerPrefs.
     */
    private void restoreListPosition() {
	    int listIndex = 0;
	    
	    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (null != preferences) {
            listIndex = preferences.getInt("listIndex", 0);
            
            if (null != layoutManager) layoutManager.scrollToPosition(listIndex);
        }


	}
	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example
	 * with an empty list, and that is stored as 0. The playback state name and current index are
	 * stored alongside only when a playlist exists.
	 */
	private void savePlayerState() {
	    if (null != layoutManager) {
	    	 int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	         if (-1 == listIndex) listIndex = 0;
		
	         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	         if (null != preferences) {
	             SharedPreferences.Editor editor = preferences.edit(); 
	             if (null != editor) {
	                 editor.putInt("listIndex", listIndex);
	                 
	                 if (null != playlist) {
	                     editor.putString("playerState", playlist.playbackState.name());
	                     editor.putInt("currentTrack", playlist.getCurrentIndex());
	                 }
	                 
	                 editor.commit();
	             }
	         }
	    }
	}
	/**
	 * Shows share as an always-visible action with its icon, or removes it, and keeps the refresh
	 * entry only when needsRefresh is set. A spinner requested before the menu existed, recorded
	 * in refreshPending, is started once the item is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    
	    if (shareMenuEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share); 
	        if (null != shareItem) {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (null != shareItem) {
		            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        	shareItem.setIcon(R.drawable.ic_share_black_24dp);		        	 
	        	}	    
	        }	        
	    } else {
	        menu.removeItem(R.id.share);
	    }
        
        // Capturing the item lets startRefreshAnimation and stopRefreshAnimation swap its action
        // view later.
        if (needsRefresh) {
        	refreshMenuItem = menu.findItem(R.id.refresh); 
        	if (refreshPending) { startRefreshAnimation(); }
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
	    
        return super.onCreateOptionsMenu(inflater, menu, false);
	}
    /**
     * Runs each time the menu opens, so the checked submenu entries always follow the current
     * stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi;

        mi = menu.findItem(R.id.shuffle_mode);
        if (null != mi) {
            SubMenu sm = mi.getSubMenu();
            if (null != sm) {
                ShuffleMode shuffleMode = resolveShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                mi = sm.findItem(itemId);
                if (null != mi) {
                    mi.setChecked(true);
                }
            }
        }
        
        mi = menu.findItem(R.id.repeat_mode);
        if (null != mi) {
            SubMenu sm = mi.getSubMenu();
            if (null != sm) {
                RepeatMode repeatMode = resolveRepeatMode();
                int itemId;
                switch (repeatMode) {
                    default:
                    // default shares the OFF branch, so an unknown repeat value checks the "off"
                    // entry.
                    case OFF: itemId = R.id.repeat_mode_off; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                }
                mi = sm.findItem(itemId);
                if (null != mi) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }    
    /**
     * Returns true for the items it consumes; anything else, including the shuffle entries and
     * repeat entries without a playlist, falls through to the base class.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    
	    switch (item.getItemId()) {
	        case R.id.shuffle_mode_off: {
	            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
	            handled = false;	// Will be bubbled up to check parent.
	            break;
	        }
	        case R.id.shuffle_mode_on: {
	            setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false; // Will be bubbled up to check parent.
	            break;
	        }
	        // Repeat changes apply only with a playlist. Without one, handled stays false and the
	        // base class gets the item.
	        case R.id.repeat_mode_off: {
                if (null != playlist) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
	        case R.id.repeat_mode_single: {
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } 
                break;
            }
	        case R.id.repeat_mode_all: {  
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
	        
	        
	        // The scroll position is saved first so the expanded list can scroll back to it when
	        // PLAYLIST_EXPANDED leads to updatePlaylistView and restoreListPosition.
	        case R.id.refresh: {
        	    savePlayerState();
        	    
        	    expandPlaylist();
        	    
        	    final String eventName = buildEventName();
		        final String label = getActivityTitleForAnalytics();
		        
    			handled = true;
	        	break;
	        }
	        // Builds share text. While the service is on a track, it uses the now-playing text
	        // unless that is the no_track placeholder, plus the URI if the item allows it.
	        // Otherwise it describes the local list's current item. Empty text becomes "listening
	        // to" with the app name. Example: now playing "T" with a shareable URI u gives the
	        // listening_to text for T, a space, then u.
	        case R.id.share: {
	        	String message = "";
	        	if (null != audioService && audioService.hasCurrentTrack()) {
	        		String title = audioService.getNowPlayingText();
	        		if (null != title && 0 < title.length() && !title.equals(getString(R.string.no_track))) {
	        			message = getString(R.string.listening_to, title);
	        		}
	        		AudioItem ai = audioService.getCurrentItem();
	        		if (null != ai) {
	        			if (ai.shouldShareUri()) {
	        				if (0 < message.length()) message += " ";
	        				message += ai.uri;
	        			}
	        		}    
	        	} else {
		        	if (null != playlist && -1 != playlist.getCurrentIndex()) {
			            AudioItem ai = playlist.getCurrentItem();
			            message = describeItem(ai);
	        		}
	        	}	
		        
		        
		        if (0 == message.length()) {
		            message = getString(R.string.listening_to, AppInfo.getAppName(this, shareTitleRes));
		        }
		        	        
		    	// Sent as plain text to whichever app the user picks for ACTION_SEND.
		    	final Intent i = new Intent(android.content.Intent.ACTION_SEND);
		    	i.setType("text/plain");
		    	i.putExtra(android.content.Intent.EXTRA_TEXT, message);
		    	startActivity(i);
		        
		    	handled = true;
	        	break;
	        }
	        // Sends the stop action only while a service reference exists, but the item counts as
	        // handled either way.
	        case R.id.stop: {
	            if (null != audioService) {
    	            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    	            startService(i);
	            }
	            handled = true;
	            break;
	        }
	        case R.id.goto_current_track: {
    	        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            handled = true;
	            break;
	        }
	        
	    }
	    return handled || super.onOptionsItemSelected(item);
	}
    /**
     * True when the service is known and its list describes the same list as the local one.
     * Receivers and buttons use this to ignore state that belongs to another list.
     */
    private boolean isPlayingPlaylist() {
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }
	
	
	
    /**
     * Each entry's item id is the row index and its group is the action, read back in
     * onContextItemSelected. The track info entry needs an item at that row, and the ringtone
     * entry also needs hasTelephony.
     */
    @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
	    if (null != playlist && playlist.isValidIndex(index)) {
	        AudioItem audioItem = playlist.getItem(index);
	        if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title); 
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
	        } else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
            
            
            if (ringtoneEnabled && hasTelephony()) menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled) menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
	}

	/**
	 * handled starts true, so every listed group reports handled even when its guard skips the
	 * action. Unknown groups and an item id of -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        	boolean handled = true;        
        	int index = item.getItemId();
        	if (-1 != index) {
	            Intent i;
        		switch (item.getGroupId()) {

		            // Ringtone, notification and alarm share one path: the write-settings right
		            // first, then storage permission, then setItemAsSound. The type and row travel
		            // through pendingRingtoneType and pendingTrackIndex.
		            case CONTEXT_MENU_RINGTONE: {
		                if (ringtoneEnabled) {
			                if (canWriteSettings()) {
			            	    ensureStoragePermission(CONTEXT_MENU_RINGTONE, index);
			                } else {
			                	ensureWriteSettings(CONTEXT_MENU_RINGTONE, index);
			                }
		                }
		            	break;
		            }
		            case CONTEXT_MENU_NOTIFICATION: {
		                if (notificationEnabled) {
			                if (canWriteSettings()) {
			            	    ensureStoragePermission(CONTEXT_MENU_NOTIFICATION, index);
			                } else {
			                	ensureWriteSettings(CONTEXT_MENU_NOTIFICATION, index);
			                }
		                }
		            	break;
		            }
		            case CONTEXT_MENU_ALARM: {
		                if (alarmEnabled) {
			                if (canWriteSettings()) {
			            	    ensureStoragePermission(CONTEXT_MENU_ALARM, index);
			                } else {
			                	ensureWriteSettings(CONTEXT_MENU_ALARM, index);
			                }
		                }
		            	break;
		            }
		            case CONTEXT_MENU_SHARE: {
		                if (shareEnabled) {
		            		// i stays null when the playlist or item is missing, so only a toast
		            		// is shown and no share activity starts.
		            		i = null;
				        	if (null != playlist) {
				        	    AudioItem ai = playlist.getItem(index);
				        	    if (null != ai) {
			    		        	// describeItem gives title, details and URI inside the
			    		        	// listening_to template.
			    		        	String message = describeItem(ai);
			    			        			    			        
			    			        
			    			        if (0 == message.length()) {
			    			            message = getString(R.string.listening_to, AppInfo.getAppName(this, shareTitleRes));
			    			        }
			    			        	        
			    			    	i = new Intent(android.content.Intent.ACTION_SEND);
			    			    	i.setType("text/plain");
			    			    	i.putExtra(android.content.Intent.EXTRA_TEXT, message);
			    			        
			    		        } else {
			    			    	Toast.makeText(Audio539034.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();        		
			    		        }
				        	} else {
				        		Toast.makeText(Audio539034.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				        	}		            		            		
		                            
				        	if (null != i) startActivity(i);
		                }
		            	break;
		            }
		            
		            // Only stores the item and shows the progress dialog; onPrepareDialog starts
		            // the actual lookup from pendingItem.
		            case CONTEXT_MENU_TRACK_INFO: {
		        		if (null != playlist) {
		        			final AudioItem ai = playlist.getItem(index);
		        			if (null != ai) {
		        				pendingItem = ai;
		            			showDialog(DIALOG_GETTING_TRACK_INFO);	                                		            
		        			}        			
		        		}
		            	break;
		            }
		            
		            // Only for downloadable, non-live items. A PendingIntent for AudioService's
		            // PLAY action, with this row, the list id, the manager prefix and the title,
		            // is handed to the cache service for use with the download. The manager's load
		            // intent for Audio539034_playlist.json goes inside it as a second
		            // PendingIntent. IdGenerator supplies separate request codes for the two.
		            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
		        		if (null != playlist) {
		        			AudioItem ai = playlist.getItem(index);
		        			if (null != ai && ai.isDownloadable()) {
		        	            if (!ai.type.isLiveStream()) {
                                    final int requestCode = IdGenerator.next();
                                    // This local copy shadows the field for the lines that follow.
                                    final Playlist playlist = this.playlist;
                                    final String audioName = ai.title;
                                    i = new Intent("com.mivorio.dev794332.app980324.audio.action.PLAY", null, this, AudioService.class);
                                    i.putExtra("com.mivorio.dev794332.app980324.extra.TRACK_INDEX", index);
                                    i.putExtra("com.mivorio.dev794332.app980324.extra.PLAYER_TYPE", 0);
                                    if (null != playlist) i.putExtra("com.mivorio.dev794332.app980324.extra.PLAYLIST_ID", playlist.id);
                                    i.putExtra("com.mivorio.dev794332.app980324.extra.PLAYLIST_MANAGER_PREFIX", Audio539034_PlaylistManager.getActionPrefix());
                                    if (null != audioName && !audioName.isEmpty()) i.putExtra("com.mivorio.dev794332.app980324.extra.TITLE", audioName);
                                    Intent loadIntent = Audio539034_PlaylistManager.createLoadIntent(this, "Audio539034_playlist.json");                    
                                    i.putExtra("com.mivorio.dev794332.app980324.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, i, 0);
                                    if (null != autoplayIntent) {
                                        if (null != audioCacheService) {
                                            // A bound cache service gets the request directly;
                                            // otherwise a DOWNLOAD intent with AUTOPLAY true
                                            // carries the same PendingIntent.
                                            audioCacheService.queueDownload(ai.uri, false, true, autoplayIntent);
                                        } else {
                                            // Cache service not bound; send the request through an intent.
                                            i = new Intent("com.mivorio.dev794332.app980324.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		            	            		i.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", ai.uri);
		            	            		i.putExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY", true);
		            	            		i.putExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY_INTENT", autoplayIntent);
		            	            		startService(i);
                                        }
                                        
                                        final String eventName = buildEventName();
            	        		        final String label = getActivityTitleForAnalytics();
		                                
                                    } else {
                    	                // Shown only if PendingIntent.getService returned null.
                    	                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();                	                
                                    }
		        	            }
		        			}
		        		}
		        		
		            	break;
		            }
		            // Same checks as download-and-play, without autoplay: startDownload when
		            // bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
		            case CONTEXT_MENU_DOWNLOAD: {
		        		if (null != playlist) {
		        			AudioItem ai = playlist.getItem(index);
		        			if (null != ai && ai.isDownloadable()) {
		        	            if (!ai.type.isLiveStream()) {
		            	            // Cache service not bound; send the request through an intent.
		        	                if (null != audioCacheService) {
		    		            		audioCacheService.startDownload(ai.uri);
		        	                } else {
		        	                    i = new Intent("com.mivorio.dev794332.app980324.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			            	            i.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", ai.uri);
			            	            i.putExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY", false);
			            	            startService(i);
		        	                }
		        	                
		        	            }
		        			}
		        		}                 		        
		            	break;
		            }
		            // Acts only when the cache service is bound, and calls cancelDownload with the
		            // item's URI.
		            case CONTEXT_MENU_ENQUEUE: {
		        		if (null != playlist && null != audioCacheService) {
			        		AudioItem ai = playlist.getItem(index);
			        		if (null != ai) {
			            		audioCacheService.cancelDownload(ai.uri);
			        		}
		        		}    
		        		
		            	break;
		            }
		            case CONTEXT_MENU_PLAY: {
		        		playTrack(index);
		        		
		        		final String eventName = buildEventName();
		        		final String label = getActivityTitleForAnalytics();
		        		
		        		break;
		            }
		            // Takes the same path as the Play entry: playTrack starts the chosen row now.
		            case CONTEXT_MENU_PLAY_NEXT: {
                        playTrack(index);                        

                        final String eventName = buildEventName();
                        final String label = getActivityTitleForAnalytics();
                        
                        break; 
                    }
		            // Acts only when the row is the service's current track in this same list; for
		            // any other row nothing is sent.
		            case CONTEXT_MENU_PLAY_PAUSE: {
		        		if (null != audioService && null != playlist) {
		        			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) { 
		        			    audioService.resumePosition = 0;
		        			    audioService.setResumePlayback(false);
		        			    Intent j = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        				startService(j);
		        			}
		        		}   
		            	break;
		            }
		            case CONTEXT_MENU_PLAY_STOP: {
		        		if (null != audioService && null != playlist) {            					
		        			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) { 
		        			    audioService.resumePosition = 0;
		        			    audioService.setResumePlayback(false);
		        			    Intent j = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        				startService(j);
		        				
		        			}
		        		}       
		            	break;
		            }
		            // For the service's current track it seeks to 0 and resets the stored progress
		            // when the cache service is bound. For any other row it resets progress only
		            // with a bound cache service. The rows are redrawn whenever either branch ran.
		            case CONTEXT_MENU_PLAY_CLEAR_CACHE: {
                        boolean doRefresh = false;
                        if (null != audioService && null != playlist) {                                             
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) { 
                                audioService.resumePosition = 0;
                                audioService.setResumePlayback(false);

                                audioService.seekTo(0);
                                
                                if (null != audioCacheService) {
                                    audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                }
                                doRefresh = true;
                                
                            } else if (null != audioCacheService) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                doRefresh = true;
                            }
	        		    
                            if (doRefresh) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (null != adapter) adapter.notifyDataSetChanged();
                            }
                        }                         	        		
                        break;
                    }
		            // Deletes the cached file through the bound service, or through a DELETE
		            // intent to AudioCacheService when not bound.
		            case CONTEXT_MENU_REMOVE_FROM_CACHE: {
                        if (null != playlist) {   
                            AudioItem ai = playlist.getItem(index);
                            if (null != ai) {
                                if (null != audioCacheService) {
                                    audioCacheService.deleteCachedFile(ai.uri);
                                } else {
                                    i = new Intent("com.mivorio.dev794332.app980324.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", ai.uri);
                                    startService(i);
                                }
                                
                            }

                        }                            
                        break;
                    }
		            
		            
		            default: {
		            	handled = super.onContextItemSelected(item);
		            	break;
		            }
		        }
		
	        } else {
	            handled = super.onContextItemSelected(item);
	        }
        	
        	return handled;
	}
    /**
     * Stores type and row first, because the answer to a permission request arrives later in a
     * callback. Without WRITE_EXTERNAL_STORAGE it explains when the system suggests it, then
     * requests with the type as request code. With the permission it sets the sound at once and
     * clears the pending pair. Example: alarm on row 4 with the permission already granted gives
     * setItemAsSound(4, TYPE_ALARM).
     */
    private void ensureStoragePermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
                showPermissionDialog(getString(R.string.file_save_permission_request),                 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // The request code is the pending type, 1 to 3, so
                                // onRequestPermissionsResult can tell which sound to set.
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Yes button clicked; request the permission.
                                    ActivityCompat.requestPermissions(Audio539034.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);                                  
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:                            
                                default: {                         
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                
            } else {
                // No explanation needed; the request goes out with type as its code.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }        
        
        } else {
            // Permission already granted.
            switch (type) {
                case CONTEXT_MENU_RINGTONE: {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION: {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_ALARM: {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }        
            
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * OK and Cancel share one listener, which tells them apart by which. Back or a tap outside
     * goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }
    
    /**
     * Request codes 1 to 3 are the ringtone, notification and alarm group ids, and the row comes
     * from pendingTrackIndex. The pending pair is cleared after any result, including codes passed
     * on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }        
        
        pendingRingtoneType = -1; 
        pendingTrackIndex = -1; 
    }    
    
    /**
     * Stores the pending pair and asks the user to grant this package the right to change system
     * settings. OK opens the system screen, whose result returns to onActivityResult with code 50
     * and continues to the storage permission.
     */
    private  void ensureWriteSettings(int type, int trackIndex) {      
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),                 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: { 
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package data URI makes the settings screen open on this app's
                            // entry.
                            intent.setData(Uri.parse("package:" + "com.mivorio.dev794332.app980324"));
                            startActivityForResult(intent, 50); // Comes back to onActivityResult.
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:                            
                        default: {                         
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Don't start permission request, canceled by user.
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    } 
    /**
     * Settings.System.canWrite exists from API 23 (Android 6); on older versions this returns true
     * and the chain goes straight to storage permission.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);            
        } 
        return true;
    }
    
    /**
     * Item whose info is being fetched. It is saved as a Parcelable across recreation so
     * onPrepareDialog can restart the lookup.
     */
    private AudioItem pendingItem;    
    /**
     * Called by the lookup callbacks. Clears the task and pending item, then on the UI thread
     * removes the progress dialog, fills the trackInfo fields and shows DIALOG_TRACK_INFO, whose
     * onPrepareDialog copies them into views. With stream info, the title gains the current song
     * and a block lists status, listeners, peak, maximum and bitrate; without it, only the title
     * and description are set.
     */
    void showTrackInfo(final AudioItem ai, final ShoutcastInfo si) {      
        currentTask = null;
        pendingItem = null;
        
        if (null != handler) handler.post(new Runnable() {
            public void run() { 
                removeDialog(DIALOG_GETTING_TRACK_INFO);
		        
		        // ShoutcastInfo.empty() is compared by reference, so only that shared empty
		        // instance counts as no info.
		        if (null != si && si != ShoutcastInfo.empty()) {     
			        // Build full metadata section.
			        String br = System.getProperty("line.separator");
			        
			        // Example: title "A" and current song "B" give "A", two line separators, then
			        // "B".
			        if (0 < si.getCurrentSong().length()) {
			            trackInfoTitle = ai.title + br + br + si.getCurrentSong();
			            
			            
			        } else {
			        	trackInfoTitle = ai.title;
			        }
			        
			        trackInfoShoutcast = ""; 
			        trackInfoShoutcast += getString((0 != si.status) ? R.string.metadata_status_online : R.string.metadata_status_offline);
			        
			        trackInfoShoutcast += br;
			        trackInfoShoutcast += getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners);
			        trackInfoShoutcast += br;
			        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, si.peakListeners);
			        trackInfoShoutcast += br;
			        trackInfoShoutcast += getString(R.string.metadata_max_listeners, si.maxListeners);
			        trackInfoShoutcast += br;
			        trackInfoShoutcast += getString(R.string.metadata_bitrate, si.bitrate);
			        
                    
		        } else {
		        	trackInfoTitle = ai.title;
			        trackInfoShoutcast = "";
		        }
        		       
                
		        // Artist, album and year are set to empty so onPrepareDialog hides those sections.
		        trackInfoArtist = "";
		        trackInfoAlbum = "";
		        trackInfoYear = "";
		        trackInfoDescription = ai.description;	        
		        // A new track's info always opens scrolled to the top.
		        trackInfoScrollY = 0;
		        	        
		        trackInfoShowing = true;
		        showDialog(DIALOG_TRACK_INFO);
		        isNewTrackHtml(ai.uri);                                                     
            }});     
    }
	
	
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    private InfoLoadTask currentTask;   
    /**
     * True while the info dialog is up. It is saved so the dialog returns after recreation, and
     * cleared by its OK button or cancel.
     */
    boolean trackInfoShowing;
	/**
	 * volatile so writes are seen across threads. isNewTrackHtml compares it with an item URI, and
	 * it survives recreation through the saved state.
	 */
	volatile String lastStatusHtml;
	
	private View trackInfoView;
    /**
     * Text for each dialog section, kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can refill the view after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    
    /** Clears the pending lookup, as showTrackInfo does first. */
    void clearTrackInfoState() {
        currentTask = null;
        pendingItem = null;
    }

    /** The dialog shows its fields from the top again. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Nothing to do ahead: onPrepareDialog fills the dialog from the fields when it is shown. */
    void prepareTrackInfoDialog() {
    }

    /**
     * True for any non-null string that differs from lastStatusHtml, so with lastStatusHtml null
     * every non-null URI counts as new.
     */
    private boolean isNewTrackHtml(String html) {
        return null != html && !html.equals(lastStatusHtml);
    }
    /**
     * Managed dialogs are created once per id and reused until removeDialog drops them. The info
     * view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and cancelling
     * the progress dialog cancels the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
        	
	        case DIALOG_TRACK_INFO: {
	        	LayoutInflater inflater = LayoutInflater.from(this);
	            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	        	
	            dialog = new android.support.v7.app.AlertDialog.Builder(this)
				    .setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int whichButton) {
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface d) {
							trackInfoShowing = false;
						}
					})
					.create();
	            break;
	        }
            
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled and the dialog removed; with no task,
                        // the normal cancel just dismisses it.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
	            break;
            }
            
            default: dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    } 
    /**
     * Runs each time a managed dialog is shown, including when it is restored after recreation, so
     * the fields rather than the views are the source of truth.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
	        case DIALOG_TRACK_INFO: {
	        	// Artist, album, year, stream info and description each have a heading, a divider
	        	// and a text. A null or empty value hides all three.
	        	if (trackInfoShowing && null != trackInfoView) {	        		
	        		TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
		            if (null != textView) {
				    	if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
				    		textView.setText(trackInfoTitle);
				    
				    	} else {
				    		textView.setText(getString(R.string.track_has_no_title));
				        }
		            } 		        
		            View view1 = trackInfoView.findViewById(R.id.artist_heading);
		            View view2 = trackInfoView.findViewById(R.id.artist_line);
		            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		            if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
			            if (null != view1) view1.setVisibility(View.VISIBLE);
			            if (null != view2) view2.setVisibility(View.VISIBLE);
					    if (null != textView) {
					    	textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
					    }
		            } else {
		            	if (null != view1) view1.setVisibility(View.GONE);
			            if (null != view2) view2.setVisibility(View.GONE);
					    if (null != textView) {
					    	textView.setVisibility(View.GONE);
					    }		            	
		            }
		            view1 = trackInfoView.findViewById(R.id.album_heading);
		            view2 = trackInfoView.findViewById(R.id.album_line);
		            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
		            if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
			            if (null != view1) view1.setVisibility(View.VISIBLE);
			            if (null != view2) view2.setVisibility(View.VISIBLE);
					    if (null != textView) {
					    	textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
					    }
		            } else {
		            	if (null != view1) view1.setVisibility(View.GONE);
			            if (null != view2) view2.setVisibility(View.GONE);
					    if (null != textView) {
					    	textView.setVisibility(View.GONE);
					    }		            	
		            } 
		            view1 = trackInfoView.findViewById(R.id.year_heading);
		            view2 = trackInfoView.findViewById(R.id.year_line);
		            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
		            if (null != trackInfoYear && trackInfoYear.length() > 0) {
			            if (null != view1) view1.setVisibility(View.VISIBLE);
			            if (null != view2) view2.setVisibility(View.VISIBLE);
					    if (null != textView) {
					    	textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
					    }
		            } else {
		            	if (null != view1) view1.setVisibility(View.GONE);
			            if (null != view2) view2.setVisibility(View.GONE);
					    if (null != textView) {
					    	textView.setVisibility(View.GONE);
					    }		            	
		            } 
		            view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
		            view2 = trackInfoView.findViewById(R.id.shoutcast_line);
		            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		            if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
			            if (null != view1) view1.setVisibility(View.VISIBLE);
			            if (null != view2) view2.setVisibility(View.VISIBLE);
					    if (null != textView) {
					    	textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
					    }
		            } else {
		            	if (null != view1) view1.setVisibility(View.GONE);
			            if (null != view2) view2.setVisibility(View.GONE);
					    if (null != textView) {
					    	textView.setVisibility(View.GONE);
					    }		            	
		            }
		            view1 = trackInfoView.findViewById(R.id.description_heading);
		            view2 = trackInfoView.findViewById(R.id.description_line);
		            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
		            if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
			            if (null != view1) view1.setVisibility(View.VISIBLE);
			            if (null != view2) view2.setVisibility(View.VISIBLE);
					    if (null != textView) {
					    	textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							// The saved scroll offset is applied in a posted runnable, so it runs
							// after the new text has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (null != scrollView) scrollView.post(new Runnable() { 
							    public void run() { 
							        scrollView.scrollTo(0, trackInfoScrollY); 
							    } 
							});
							
					    }
		            } else {
		            	if (null != view1) view1.setVisibility(View.GONE);
			            if (null != view2) view2.setVisibility(View.GONE);
					    if (null != textView) {
					    	textView.setVisibility(View.GONE);
					    }		            	
		            }	                 		        
	        	} 
	        	break;
	        }
            
            // Starts the lookup for pendingItem. A live stream fetches stream info only when its
            // URI differs from lastStatusHtml, and otherwise shows empty info at once. A file uses
            // AssetInfoTask on an asset descriptor, or RemoteInfoTask on the URI. With no pending
            // item the progress dialog is removed through the handler.
            case DIALOG_GETTING_TRACK_INFO: {
                if (null != pendingItem) {
                	final AudioItem ai = pendingItem;                        	                        	
                	if (ai.type.isLiveStream()) {
        	            if (isNewTrackHtml(ai.uri)) {
        	                pendingItem = ai;
        	                ShoutcastInfoDownloader.DownloadListener streamListener = new ShoutcastInfoDownloader.DownloadListener() {
        	                    @Override
        	                    public void onInfoDownloaded(ShoutcastInfo info) {
        	                        showTrackInfo(ai, info);
        	                    }
        	                };
                            ShoutcastTask streamTask = new ShoutcastTask(streamListener);
                            // Kept in currentTask so cancelling the progress dialog or destroying
                            // the activity can cancel it.
                            currentTask = streamTask;
        	    	        
        	            	streamTask.execute(ai.uri);	        	            	
                            
        	            } else {
        	                showTrackInfo(ai, ShoutcastInfo.empty());
        	            }    
                	    
                	} else {

                        pendingItem = ai;
                        // The callback receives the activity and item so the file tasks can report
                        // back to showTrackInfo.
                        TrackInfoCallback fileListener = new AudioActivityTrackInfoCallback(this, ai);
                    	        	    
                	    currentTask = (ai.isAsset()) ? new AssetInfoTask(fileListener) : new RemoteInfoTask(fileListener);
                	    
        	            if (ai.isAsset()) {
        	                // Assets sit under the playlist folder when one is set: folder
        	                // "Audio539034/playlist_3" with URI "x.mp3" opens
        	                // "Audio539034/playlist_3/x.mp3".
        	                try {
                                String path = ai.uri;
                                if (null != playlist && null != playlist.folder && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + ai.uri;
                                }
                                ((AssetInfoTask) currentTask).execute(getAssets().openFd(path));
                                
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup is dropped and the
                                // progress dialog is removed through the handler rather than
                                // inside this prepare call.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (null != handler) handler.post(new Runnable() {
                                    public void run() { 
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }});
                                return;
                            }
        	            } else {
                            ((RemoteInfoTask) currentTask).execute(ai.uri);
                        }                 	                 	            
        	        }
                
                } else {
                    if (null != handler) handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }});
                    
                }
                
                break;
            }
        }
    }
    /**
     * Code 50 comes back from the write-settings screen. The right is checked again instead of
     * relying on resultCode; if granted and a sound is pending, the chain continues to storage
     * permission, otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        
            case 50: {
                if (canWriteSettings()) {
            	    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
            	    	ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
            	    }	                                    
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;                                                                       
                }
                break;
            }                            
        }
        super.onActivityResult(requestCode, resultCode, data);
    }  
    
    /**
     * Returns false only when TelephonyManager reports no phone radio; a missing manager counts as
     * telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and
     * telephony for ringtones. The first failure shows a toast and returns. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setItemAsSound(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (null == playlist) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (null == item) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }
    
    /**
     * Only the alarm, ringtone and notification types are accepted; any other value throws, so
     * callers must pass one of these three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Play sends the play action for the current row, or 0 without a list. Prev and next go to the
     * service's rewind and skip actions while this list plays; otherwise they move the local
     * cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (null == view) return;
        
        int id = view.getId();
        if (id == R.id.play) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev794332.app980324.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev794332.app980324.extra.PLAYER_TYPE", 0);
                startService(i);
                
                final String eventName = buildEventName();
                final String label = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (null != audioService) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // isPlayingPlaylist guarantees audioService is non-null here.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            } else if (null != playlist) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            } else if (null != playlist) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (resolveShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (resolveRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * On connect it takes the service from the binder, redraws, restarts the blink if this list is
     * paused, then reconciles lists. An empty service list receives the local one; an equal list
     * replaces the local field with the service's instance. Any pending autoplay then runs, and
     * the mode indicators are updated.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            
            refreshPlayerUi();
            
            if (null != audioService && isPlayingPlaylist() && AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
                if (null != blinkTimer) blinkTimer.start();
            }

            if (null != playlist && null != audioService) {
                Playlist otherList = audioService.getPlaylist();
                // Covers both a null list and a list with size 0.
                if (null == otherList || 0 == otherList.size()) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    
                } else {
                    boolean sameList = playlist.isSamePlaylist(otherList);
                    if (sameList) {
                        // Adopting the service's instance means the screen and the service now
                        // work on one object, so cursor and state changes by either are seen by
                        // both.
                        playlist = otherList;
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (null != adapter) adapter.setPlaylist(otherList);
                    }
                }
                
                
                // An explicit row wins over the generic request to start track 0, and each request
                // is consumed once.
                if (0 <= autoPlayIndex) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1; 
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            updateModeButtons();
            
        }

        // Only the flag is cleared; audioService keeps the old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };      
    /**
     * Connection for the cache service. Until it connects, audioCacheService is null and the
     * context-menu handlers send intents instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() { 
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            
            // Point the service at its cache files.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteLoad("Audio539034_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            helper = null;
        }
    };   
    
    /**
     * Each tick flips the current-time view between visible and invisible, making the time flash
     * while playback is paused. It is started on Paused and stopped by stopBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (null != currentTimeView) {
                if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }});
    /**
     * While the service plays, copies its position to the seek bar and time text every second. It
     * reschedules itself only while isPlaying is true, so it stops by itself after pause or stop.
     * A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
		            int currentPosition = audioService.getCurrentPosition();
		            
		            if (-1 != currentPosition) {
		                seekBar.setProgress(currentPosition);
		                String time = TimeFormat.format(currentPosition);
		                setCurrentTime(time);
		            } else {
		                seekBar.setProgress(currentPosition); 
		                setCurrentTime("0:00");
                    }
		            
		            if (audioService.isPlaying()) {
		                // Posting on the seek bar runs the next update on the UI thread after 1000
		                // ms.
		                seekBar.postDelayed(progressUpdater, 1000);
		            }
                } 
            }
    }};
    
    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeButtons() {
        updateShuffleButton(resolveShuffleMode());
        updateRepeatButton(resolveRepeatMode());
    }
    
    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list is another object describing the same list, the row is kept if
        // it still points at the service's current item. Otherwise the item is searched for in the
        // new list, first as an item, then by URI. Example: the service's item at row 5 found at
        // row 2 of the new list gives row 2. The new list also takes the service's playback state.
        if (null != audioService && null != newPlaylist) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    // A service list that describes a different list is left alone and nothing is
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    
                    int index = servicePlaylist.getCurrentIndex();
                    if (-1 == index || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (null != current) {
                            index = newPlaylist.indexOf(current);
                            if (-1 == index) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from no current item or one not found, leaves the new list's
                    // own current row unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }
    
    /**
     * True only with a bound cache service, a non-empty path and an existing file at the service's
     * path for it.
     */
    private boolean isCachedFileValid(String path) {
        return null != audioCacheService && null != path && 0 < path.length() && new File(audioCacheService.getItemPath(path)).exists();
    }
    
	/**
	 * Ignores every broadcast unless the service is playing this list. STATE_CHANGED sets buttons,
	 * blink, seek bar and title; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED
	 * sets the title; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver { 
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if (!isPlayingPlaylist()) return; 
	        
	        if ("com.mivorio.dev794332.app980324.broadcast.STATE_CHANGED".equals(action)) {
	            final String stateText = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.STATE");
	            final int playerType = intent.getIntExtra("com.mivorio.dev794332.app980324.extra.PLAYER_TYPE", 0);
	            // The STATE extra must be a PlaybackState name; valueOf throws on anything else.
	            final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
	            switch (state) {
	                case Paused: {
                        updatePlayPauseButtons(false);
                        if (null != blinkTimer) blinkTimer.start();
	                	break;
	                }
	                case Playing: {
	                    refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
	                	break;
	                }
	                case Preparing: {                                
                        if (null != audioService) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
	                	break;
	                }
	                case Stopped: {
	                    // The seek bar is looked up again if missing, then reset with the time to
	                    // "0:00".
	                    if (null == seekBar) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false); 
                        
                        stopBlinking();
                        
                        // The title is blanked unless it already shows the no_track placeholder.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
	                	break;
	                }
	                default:
	                    break;
	            }
	            RecyclerView.Adapter adapter = playlistView.getAdapter();
	            if (null != adapter) adapter.notifyDataSetChanged();
	            
	        } else if ("com.mivorio.dev794332.app980324.broadcast.POSITION_CHANGED".equals(action)) {
	            if (null != seekBar) {
	        		int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app980324.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(seekPosition); 
	                setCurrentTime(TimeFormat.format(seekPosition));
	            }   
	            
	        } else if ("com.mivorio.dev794332.app980324.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String nowPlaying = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.NOW_PLAYING_TEXT");
	        	// Empty text becomes the placeholder. Text arriving while the service is stopped
	        	// is replaced by "" unless the title already shows the placeholder.
	        	if (null == nowPlaying || 0 == nowPlaying.length()) {
	        		nowPlaying = getString(R.string.no_track);
	        	} else {
	                if (null != audioService && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) { 
	                    if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
	            			nowPlaying = "";
	            		}
	        		}
	        	}
	        	setTrackTitle(nowPlaying);
	        	
	        } else if ("com.mivorio.dev794332.app980324.broadcast.TRACK_CHANGED".equals(action)) {
	            
	        } else if ("com.mivorio.dev794332.app980324.broadcast.ERROR".equals(action)) {
	        	String message = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.ERROR_MESSAGE");
	        	if (null != message) {
	        		setTrackTitle(message);
	        	}
	        }
	    }
	}    
	public class AudioCacheServiceReceiver extends BroadcastReceiver { 
	    @Override
	    public void onReceive(Context context, Intent intent) {
        }
    }   
	/**
	 * Background pass over the playlist that reconciles cache records with files on disk and with
	 * player state. It returns whether any record changed, so onPostExecute redraws the rows. It
	 * reads the activity's fields from the worker thread and checks isCancelled before each track,
	 * so onStop's cancel stops it between tracks.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
	    Audio539034 activity;

        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean changed = false;            
                
            final Playlist playlist = activity.playlist;
            if (null != playlist && null != activity.audioCacheService) {
                // Both policy flags are read once per pass, not per track.
                final boolean cacheCapacityOK = CachePolicy.isCacheEnabled();
                final boolean downloadBandwidthOK = CachePolicy.isAutoDownloadEnabled();
    
                if (null != activity.audioService) {
                            
                    // When another list is playing, each track is compared with AudioItem.empty()
                    // instead, so no row is treated as the current one.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, each track is compared with AudioItem.empty()
                    // rather than with the service's item.
                    AudioItem currentItem = (playing) ? activity.audioService.getCurrentItem() : AudioItem.empty();
    
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;
                        
                        final AudioItem ai = activity.playlist.getItem(i);
                        if (null != ai) {
                            final String url = ai.uri;
                            boolean isCursor = ai.isSameAs(currentItem);
            
                            // An available item loses that flag if caching is off or its file is
                            // gone. A DOWNLOADED item becomes available if its file exists, and is
                            // reset to NONE otherwise.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.available) {
                                    boolean okStreaming = cacheCapacityOK && activity.isCachedFileValid(cacheItem.fileName);
                                    if (!okStreaming) {
                                        // Cached file is missing or storage is unavailable; drop the cached flag.
                                        activity.audioCacheService.setItemAvailable(url, false);
                                        changed = true;
                                    }
                                    
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean okForCaching = cacheCapacityOK && activity.isCachedFileValid(cacheItem.fileName);
                                    if (okForCaching) {
                                        // The downloaded file is there: mark it cached, else reset its state.
                                        activity.audioCacheService.setItemAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                
            
                                
                                CacheItem.CacheState state = cacheItem.state;   
                                // Queued, downloadable, non-live items resume downloading when
                                // auto-download is allowed. A PLAYING or STREAMING mark on any row
                                // other than the current track of this playing list becomes
                                // STOPPED.
                                if (downloadBandwidthOK && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable()) {
                                        if (!ai.type.isLiveStream()) {
                                            // Resume the queued download.
                                            activity.audioCacheService.startDownload(ai.uri);                                        
                                        }                                                        
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playing || !isCursor)) {
                                    // Stop playing if no longer the current playlist and current item
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }                
                            }
            
                            // The current track of this playing list gets STREAMING, PLAYING or
                            // PAUSED from the service, even if it had no cache record before.
                            if (playing && isCursor) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) { 
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) { 
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }                    
                        }
                    } 
                    
                } else {
                    // Without the player, only check that cached files are still valid.
                        
                    final int trackCount = activity.playlist.size();
                    // Same validity checks as the branch above, without any playback states.
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;
                        
                        final AudioItem ai = activity.playlist.getItem(i);
                        if (null != ai) {
                            final String uri = ai.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                
                                if (item.available) {
		                            boolean valid = cacheCapacityOK && activity.isCachedFileValid(item.fileName);
		                            if (!valid) {
		                                activity.audioCacheService.setItemAvailable(uri, false);
		                                changed = true;	                                    
		                            }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {	
		                            boolean valid = cacheCapacityOK && activity.isCachedFileValid(item.fileName);
		                            if (valid) {
		                                activity.audioCacheService.setItemAvailable(uri, true);
		                            } else {
		                            	activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
		                            }
		                            changed = true;	                                    
                                }
		                    }
                        }
                    }
                } 
                        
            } else if (null != activity.playlist) {
                AudioCacheService svc = activity.audioCacheService;
            } 
            
            return changed;
        }
        @Override
        protected void onCancelled() {
            // Do nothing.
        }
        /**
         * Redraws the rows only when the pass changed something and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result && null != activity.playlistView) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (null != adapter) adapter.notifyDataSetChanged();
                }
            }
        }
	}
    /**
     * Puts a small spinner in the refresh item. If the menu is not built yet, it records
     * refreshPending so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
    	if (null != refreshMenuItem) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
    		refreshPending = false;
	    } else {
	    	refreshPending = true;
	    }
    }
    /**
     * Removes the spinner if the item exists and always clears refreshPending.
     */
    private void stopRefreshAnimation() {
		if (null != refreshMenuItem) { 
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);    		
    	}
		refreshPending = false;
    }    
	
     
    /**
     * Brings the controls in line with the service. When this list is playing, it enables the seek
     * bar, sets its maximum to the duration, shows position and times, sets the title if none is
     * shown, starts the updater while playing, and attaches a seek listener. Otherwise it disables
     * the bar, shows "0:00" and the no_track title, stops the blink and redraws the rows.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (null != seekBar) {
        	if (null != audioService && isPlayingPlaylist()) {
        		seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    
                	seekBar.setMax(audioService.getDuration());
                	
                	// The title is replaced only when no view is cached, nothing was shown yet, or
                	// it shows the placeholder, so a status message is not overwritten.
                	if (null == titleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
                		setTrackTitle(audioService.getNowPlayingText());
                	}
                                 
                    final int currentPos = audioService.getCurrentPosition();
                    if (-1 != currentPos) {
                        seekBar.setProgress(currentPos);
                        String time = TimeFormat.format(currentPos);
                        setCurrentTime(time);
                    } else {
                    	seekBar.setProgress(0);   
                    	String time = "0:00";
                        setCurrentTime(time);
                    }                
                    
                    final int totalTime = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (-1 != totalTime) {
                        String total = TimeFormat.format(totalTime);
                        setTotalTime(total);
                    } else {
                        String total = "0:00";
                        setTotalTime(total);
                    }
                    
                	if (audioService.isPlaying()) { 
                		seekBar.postDelayed(progressUpdater, 1000);                         
                    }
                   
                    
                    
                } else {
                	seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        
                        
                    } 

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        
                        
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            
                        // Only drags by the user seek, and only while this list plays; in other
                        // cases the time text just follows the thumb.
                        if (fromUser && null != audioService) {
                            if (isPlayingPlaylist())
                            	audioService.seekTo(progress);
                            String time = TimeFormat.format(progress);
                            setCurrentTime(time);
                        }
                    }
                });
                
                // audioService is non-null on this branch, checked above.
                updatePlayPauseButtons(audioService.isPlaying());
                
            } else {
        		seekBar.setEnabled(false);
            	seekBar.setProgress(0);
            	updatePlayPauseButtons(false);
            	String time = "0:00";
                setCurrentTime(time);
                setTotalTime(time);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                
                RecyclerView.Adapter adapter = playlistView.getAdapter();
        	    if (null != adapter) adapter.notifyDataSetChanged();
        	}     

        }
    }
    /**
     * Asks the manager to load Audio539034_playlist.json, passing maxAgeMillis. PLAYLIST_LOADED
     * installs the result, and PLAYLIST_NOT_LOADED makes the receiver expand from resources
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.mivorio.dev794332.app980324.Audio539034.PlaylistManager.action.LOAD", null, this, Audio539034_PlaylistManager.class);        
        i.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", "Audio539034_playlist.json");        
        i.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);        
    }
    /**
     * The current list is placed in the manager's shared slot before the SAVE service starts, so
     * the service picks up this list.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev794332.app980324.Audio539034.PlaylistManager.action.SAVE", null, this, Audio539034_PlaylistManager.class);        
        i.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", "Audio539034_playlist.json");
        Audio539034_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);        
    }
    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and this list
     * is the service's.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingPlaylist()) playing = true; else playing = false;
        
        if (null == playButton) playButton = (ImageButton) findViewById(R.id.play); 
        if (null != playButton) { 
        	playButton.setVisibility(playing ? View.GONE : View.VISIBLE); 
        } 
        if (null == pauseButton) pauseButton = (ImageButton) findViewById(R.id.pause); 
        if (null != pauseButton) { 
        	pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }    
    
    /**
     * LOADED and EXPANDED both install the manager's list with the stored modes, sync it with the
     * service, redraw and update the indicators. LOADED also saves the list back, redraws the
     * controls and restarts the blink if paused; EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver { 
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev794332.app980324.Audio539034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {  
            	
            	// Worked out before the field is replaced: true when the service is bound and its
            	// list is null or the same as the old local list.
            	boolean playing = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist)); 
            	RepeatMode repeatMode = resolveRepeatMode();
            	ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio539034_PlaylistManager.getCurrentPlaylist();
                
                if (null != newPlaylist) {
                	playlist = newPlaylist;
                	playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			syncServicePlaylist(playlist);
        			
        			updatePlaylistView();
        			
        			updateModeButtons();
        			
        			// The loaded list is written back through the manager right after installing
        			// it.
        			savePlaylist();
        			if (playing) { 
        				audioService.setPlaylist(playlist);
        				audioService.resumePosition = 0;        				
        			}
        			
        			refreshPlayerUi();
		            if (null != audioService && isPlayingPlaylist() && AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
		                if (null != blinkTimer) blinkTimer.start();
		            }
        		}                		
                
                return;
                
                
            } else if ("com.mivorio.dev794332.app980324.Audio539034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	expandPlaylist();
            	
            } else if ("com.mivorio.dev794332.app980324.Audio539034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Same check as for LOADED, made against the list that was on screen before
            	// expansion.
            	boolean playing = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist)); 
            	RepeatMode repeatMode = resolveRepeatMode();
            	ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio539034_PlaylistManager.getCurrentPlaylist();
                
                if (null != newPlaylist) {
                	playlist = newPlaylist;
                	playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			syncServicePlaylist(playlist);
        			
        			updatePlaylistView();
        			
        			updateModeButtons();
        			
        			
        			if (playing) { 
        				audioService.setPlaylist(playlist);
        				audioService.resumePosition = 0;        				
        			}
        			
        			
        		} 
                
                // Runs even when the manager had no list, so the spinner never outlives the
                // expansion reply.
                stopRefreshAnimation();
        		
            } else if ("com.mivorio.dev794332.app980324.Audio539034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {                         
                
            } else if ("com.mivorio.dev794332.app980324.Audio539034.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String metaData = intent.getStringExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.STATUS");
            	
            	if (null != metaData) {
            		// STATUS must be a PlaylistStatus name; valueOf throws otherwise.
            		PlaylistStatus status = PlaylistStatus.valueOf(metaData);
		            switch (status) {
		                case ERROR_EXPANDING: {
		                	stopRefreshAnimation();
		                	break;
		                }
		                case ERROR_SAVING: break;                    
		                case ERROR_LOADING: break;
		                default: break;
		            }            		
            	}
            }
            
            
        }
    }    
    /**
     * SHUFFLE only tints the button with the accent and returns, keeping the current icon. Every
     * other mode restores the shuffle icon and tints it with the default icon colour.
     */
    private void updateShuffleButton(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle); 
        if (null != shuffleButton) { 
            final int iconId;
            switch (shuffleMode) {
                case SHUFFLE: {
                	shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                	return;        	
                }
                case SEQUENTIAL: {
                	iconId = R.drawable.ic_shuffle_black_24dp;
                	shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                	break;
                }
                default: {
                	iconId = R.drawable.ic_shuffle_black_24dp;
                	shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);                	
                	break;
                }
            }    
            shuffleButton.setImageDrawable(this.getResources().getDrawable(iconId));
        }
    }    
    /**
     * ONE_TRACK uses the repeat-one icon; the others use the plain repeat icon. ALL_TRACKS and
     * ONE_TRACK are tinted with the accent, and OFF or unknown values with the default colour.
     */
    private void updateRepeatButton(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat); 
        if (null != repeatButton) { 
            final int iconId;
            switch (repeatMode) {
                case ALL_TRACKS: {                
                	iconId = R.drawable.ic_repeat_black_24dp;
                	repeatButton.setColorFilter(ThemeUtils.resolveColor(Audio539034.this, R.attr.colorPrimary)); 
                	repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                	break;
                }
                case ONE_TRACK: {                    
                	iconId = R.drawable.ic_repeat_one_black_24dp;
                	repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                	break;
                }
                case OFF: {                	
                	iconId = R.drawable.ic_repeat_black_24dp;
                	repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                	break;
                }
                default: {
                	iconId = R.drawable.ic_repeat_black_24dp;
                	repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                	break;
                }
            }    
            repeatButton.setImageDrawable(this.getResources().getDrawable(iconId));
        }
    }        
    /**
     * Reuses one Toast so quick mode changes replace the text instead of stacking; empty or null
     * messages are ignored.
     */
    private void showToast(String message) {
        if (null != message && 0 < message.length()) {
            if (null == toast) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);   
            if (null != toast) { 
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * The view is looked up once and then cached; a missing view just skips the text.
     */
    private void setTotalTime(String time) {     
        if (null == totalTimeView) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (null != totalTimeView) totalTimeView.setText(time);
    }
    private void setCurrentTime(String time) {     
        if (null == currentTimeView) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (null != currentTimeView) currentTimeView.setText(time);
    }    
    /**
     * statusText is updated even when the view is missing, so saved state and later placeholder
     * checks see the last text.
     */
    private void setTrackTitle(String message) {
    	this.statusText = message;
        if (null == titleView) titleView = (TextView) findViewById(R.id.track_title);
        if (null != titleView) titleView.setText(message);
    }
    /**
     * The timer is stopped only once the current-time view is known, and the view is left visible
     * so the time is never left hidden.
     */
    private void stopBlinking() {
        if (null == blinkTimer) return;
        
        if (null != currentTimeView) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Formats the title followed by whichever of artist, album and year exist, in parentheses and
     * separated by commas, then the URI if the item allows sharing it. With no title, the URI
     * alone is used. The result is wrapped in listening_to. Example: title T, artist A, year Y
     * gives "T (A, Y)".
     */
    private String describeItem(AudioItem item) {
	    String itemText = "";
        if (null != item) {
            if (null != item.title && 0 < item.title.length()) {
                itemText = item.title;
                
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (null != artist && 0 < artist.length());
                boolean hasAlbum = (null != album && 0 < album.length());
                boolean hasYear = (null != year && 0 < year.length());
                
                if (hasArtist || hasAlbum || hasYear) {
                    itemText += " (";
                    if (hasArtist) {
                        itemText += artist;
                        if (hasAlbum) itemText += ", " + album;
                        if (hasYear) itemText += ", " + year;
                        
                    } else if (hasAlbum) {
                        itemText += album;
                        if (hasYear) itemText += ", " + year;
                        
                    } else if (hasYear) {
                        itemText += year;
                    }
                    itemText += ")";
                    
                    
                }
                
                if (item.shouldShareUri()) {
                    if (0 < itemText.length()) itemText += " ";
                    itemText += item.uri;
                }
                
            } else if (null != item.uri && 0 < item.uri.length()) {
                itemText = item.uri;
            }
        }
        
        itemText = getString(R.string.listening_to, itemText);
        
	    return itemText;
    }
    /**
     * Registered in onStart and unregistered and set to null in onStop, like the other two
     * receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver { 
	    @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app980324.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            } else if ("com.mivorio.dev794332.app980324.SetRingtoneService.ERROR".equals(action)) {
                
            }
        }
    }    
    @Override
    protected void onUserLeaveHint() { }
}
