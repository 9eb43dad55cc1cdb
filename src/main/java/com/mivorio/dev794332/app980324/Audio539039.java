/*
 * An Android screen that lists a fixed set of audio tracks, plays them through a bound
 * AudioService, and keeps its play controls, seek bar, time labels and list rows in step with that
 * service. onStart binds the service and registers three local-broadcast receivers; onStop saves
 * the playlist, unbinds and unregisters them, so the two calls must stay paired. The playlist is
 * either built straight from resource arrays or, when expandable, obtained from
 * Audio539039_PlaylistManager through LOAD, EXPAND and SAVE service intents whose answers come
 * back as broadcasts to PlaylistManagerReceiver. Shuffle and repeat modes live in a named
 * preferences file and are pushed to both the local playlist and the service's playlist. A row's
 * context menu offers ringtone, share, track info and cache actions, with permission flows for
 * storage and system settings.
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
import android.content.res.AssetFileDescriptor;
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
import android.text.format.DateUtils;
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

import com.mivorio.dev794332.app980324.CacheItem.CacheState;
import com.mivorio.dev794332.app980324.Playlist.RepeatMode;
import com.mivorio.dev794332.app980324.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the adapter's listener for
 * row clicks and row context menus, so all user input arrives through onClick, onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio539039 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean debugEnabled = true;

	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {return false;}

	@Override
	protected boolean isToolbarEnabled() {return true;}

	@Override
	protected boolean getHandleCustomWindowColor() {return false;}

	@Override
	protected String getActivityTitleForAnalytics() {return getString(R.string.Audio539039_activity_title);}

	@Override
	protected String getActivityTypeForAnalytics() {return "Audio";}

	private static String getAnalyticsEvent()
	{
		// Lower-casing "Audio" and appending the suffix gives the fixed event name "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

    @Override
    protected void setContentView()
	{
		setContentView(R.layout.audio_main);
    }
	
	/**
	 * Sets up controls and list, restores dialog and status state from the bundle, then chooses
	 * how the playlist arrives: while the manager service is already loading or expanding, the
	 * activity waits for its broadcast; if the track list is expandable it asks the manager to
	 * load a saved copy; otherwise it builds the list at once from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The broadcaster must exist before onStart registers receivers and before onStop
		// unregisters them.
		localBroadcaster = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio539039_activity_title);

		// The music controls live in a stub that is inflated once here; every later findViewById
		// for the buttons, seek bar and time labels depends on this having happened first.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id written in its own layout instead of
			// taking one from the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them on every state change; the other buttons are only wired to onClick and need no
		// field.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
		    shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
		    repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler; this line dereferences it without a null check,
		// and several later methods do too.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app-name source as not yet resolved; the share paths pass it to
		// AppInfo.getAppName for their fallback text.
		if (appNameSource == -1)
		{
			appNameSource = AppInfo.getAppNameResource(this);
		}
		
		// Set when the track info dialog was showing or a lookup was still pending before
		// recreation; it makes the playlist load below use a maximum age of zero instead of one
		// day.
		boolean trackInfoShown;
		if (savedInstanceState != null)
		{
			trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoShown;
			// The bundle keys here must match the ones written in onSaveInstanceState, including
			// the unusual "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved item means a track info lookup was still in progress; it counts as shown so
			// the loading dialog's restored state lines up with it.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				trackInfoShown = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoShown = false;
		}

		// "AutoPlayTrack" names a row to start playing once both list and service are ready; -1
		// means none, and the request is consumed by syncPlaylistWithAudioService or
		// updateAdapter.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// While the manager is busy no second request is sent; its PLAYLIST_LOADED or
		// PLAYLIST_EXPANDED broadcast will deliver the list. Only a fresh start recomputes
		// expandability, since recreation restored it from the bundle.
		if (Audio539039_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio539039_track_types, R.array.Audio539039_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The menu does not exist yet, so this only sets startProgressWhenReady;
			// onCreateOptionsMenu then puts the spinner on the refresh item.
			if (Audio539039_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio539039_track_types, R.array.Audio539039_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A zero maximum age is used when track info was on screen; otherwise
				// DateUtils.DAY_IN_MILLIS, 86,400,000 ms, is passed to the manager.
				loadPlaylist((showingTrackInfo || trackInfoShown) ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Non-expandable path: the list is built synchronously from the resource arrays
				// under the folder "Audio539039/playlist_4", the same folder expandPlaylist uses
				// and the one onPrepareDialog prefixes to asset paths.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio539039/playlist_4";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio539039_track_files,
						R.array.Audio539039_track_titles, R.array.Audio539039_track_descriptions,
						R.array.Audio539039_track_types);
				tracksBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
				// Modes come from getShuffleMode and getRepeatMode, which read the persisted
				// preferences first, because playlist is still null at this point.
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				// The class name serves as the playlist id, the same id that expandPlaylist gives
				// its shell.
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				updateAdapter();
			}
		}
		
		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (disp != null)
		{
			lastRotation = disp.getRotation();
		}

		// -1 tells applyColors to read the active colour from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Colours the controls. -1 means take the active colour from the toolbar theme's primary text
	 * colour; any other value is used as given, so opaque white, whose int value is -1, always
	 * falls into the theme branch. The inactive colour is the theme's secondary text colour
	 * derived from the active one. Shuffle and repeat start with the inactive tint until
	 * updateShuffleIndicator and updateRepeatIndicator recolour them.
	 */
	private void applyColors(int primaryColor)
	{
		if (primaryColor == -1)
		{
			// read color from the toolbar theme
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		}
		else
		{
			activeColor = primaryColor;
		}
		// Starting inactive equal to active means both match when the toolbar theme attribute
		// resolves to 0.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffles = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffles != null)
		{
			shuffles.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Called with the toolbar's colours; a background of -1 leaves the controls' background as it
	 * is, while the primary colour is always passed on, where -1 again means read from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryColor)
	{
		// The controls container is looked up by the id its inflated layout root keeps, as
		// arranged by setInflatedId in onCreate.
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyColors(primaryColor);
	}

	/**
	 * Each start rebinds the audio service, rereads the player type, registers the receivers
	 * afresh and redraws the controls. onStop clears the binding flags and nulls the receivers,
	 * which is what lets these guarded blocks run again after a restart.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding guards the window between bindService and onServiceConnected so a second
		// start in that window cannot bind twice.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev794332.app980324.audio.action.START", null, this,
					AudioService.class);
			// Player type 0 is sent in the START intent; the same value is used in the PLAY
			// intents elsewhere in this class.
			intent.putExtra("com.mivorio.dev794332.app980324.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The service announces state, now-playing text, position, track changes and errors on
		// these five actions; AudioServiceReceiver handles each of them.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980324.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev794332.app980324.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev794332.app980324.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev794332.app980324.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev794332.app980324.broadcast.ERROR");

	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        {
				localBroadcaster.registerReceiver(audioServiceReceiver, filter);
	        }
		}

		// The ringtone service reports success or failure on these two actions.
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980324.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev794332.app980324.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcaster.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// The playlist manager answers LOAD, EXPAND and SAVE requests with these five actions,
		// handled by PlaylistManagerReceiver.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980324.Audio539039.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev794332.app980324.Audio539039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev794332.app980324.Audio539039.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev794332.app980324.Audio539039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev794332.app980324.Audio539039.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the connection callback, so it draws with whatever audioService holds at
		// this moment; onServiceConnected redraws once the bind completes.
		refreshPlaybackUi();
	}

	/**
	 * Only expandable lists react to a restart: the manager's stored status decides whether to
	 * expand again or to reload the saved file with a one-day maximum age; any other status leaves
	 * the list unchanged.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio539039_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Stores the list's scroll position and playback state in this activity's preferences, so
	 * updateAdapter can scroll back after a refresh or relaunch.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainedForConfigChange = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Persists an expandable playlist unless the manager is already saving or expanding, so a
	 * second request does not overlap a running one; then cancels background work and tears down
	 * bindings and receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable &&
				!Audio539039_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelling with interruption makes CacheStateTask's loop stop at its next isCancelled
		// check and skips its redraw.
		if (cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// A binding still in progress, or one whose service died, is bound too. Both flags are
		// cleared so the next onStart binds again. Receivers are dropped and nulled below so
		// onStart registers fresh ones and no broadcast reaches views of a stopped activity.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// A paused track's blink ends with the screen; onServiceConnected starts it again.
		stopTimeBlink();

		if (audioServiceReceiver != null)
		{
			localBroadcaster.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcaster.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcaster.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling the title view makes refreshPlaybackUi reread the now-playing text from the
		// service on the next start; nulling the seek bar stops progressUpdater, which returns
		// when it finds no seek bar.
		trackTitleView = null;
		seekBar = null;
		// Removes any spinner from the refresh item and clears the pending flag so a later menu
		// build does not start one.
		stopRefreshAnimation();
	}

	/**
	 * Cancels and drops a pending track info lookup and clears the service reference before the
	 * base teardown.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the mark
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private int controlsBackgroundColor;
	/**
	 * Default tint until applyColors runs: white with alpha 0xDF, 223 of 255.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * True while the track info dialog is on screen; cleared by its OK button or cancel, and saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Holds the uri of the last live stream whose metadata download failed; isNewUrl compares
	 * against it, and it is volatile because it is written from download callbacks.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean retainedForConfigChange;
	/**
	 * Null until the options menu is built, and null again when the refresh item is removed;
	 * startRefreshAnimation checks it to decide between showing the spinner now and deferring it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was requested before the menu existed, so onCreateOptionsMenu starts it
	 * later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * lists.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 until onCreate resolves the resource that names the app.
	 */
	int appNameSource = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Audio539039.CacheStateTask cacheStateTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean pendingAutoPlay;
	/**
	 * Row index to auto-play once list and service are both ready; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * The pending sound action while a permission is requested: type 1 ringtone, 2 notification, 3
	 * alarm, with pendingPosition holding the row; -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingPosition = -1;
	private int lastRotation = -1;
	/**
	 * Default until onStart reads the stored player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcaster;
	private Playlist playlist;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track info dialog, restored after recreation and reset to 0
	 * for each new lookup.
	 */
	int trackInfoScrollY;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	AudioItem trackInfoItem;
	InfoLoadTask trackInfoTask;
	private AudioService audioService;
	/**
	 * serviceBound is true between connection and disconnection; serviceBinding is true from
	 * bindService until onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and shown again after recreation.
	 */
	private String statusText;
	/**
	 * Set only by cacheServiceConnection; while it is null the cache actions fall back to sending
	 * intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private InfoLoadTask trackInfoLoader;

	/**
	 * Connection for the audio service. A successful bind redraws the controls, restarts the
	 * paused-time blink, merges the playlists and refreshes the mode indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
            // The binder carries a reference to the service; get() can return null, which the null
            // checks below and in refreshPlaybackUi tolerate.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

			// Drawing happens before the playlist sync; the sync may swap in the service's list
			// instance and adds its own refresh only through playTrack.
			refreshPlaybackUi();

			if (audioService != null)
			{
				if (isPlayingCurrentPlaylist())
				{
					// A paused service makes the time blink; any other state keeps it
					// shown steadily.
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (timeBlinker != null)
						{
							timeBlinker.start();
						}
					}
				}
			}

			// Adopts the service's list or hands ours to it, then serves any pending auto-play
			// request.
			syncPlaylistWithAudioService();

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Merges the two lists. If the service holds a non-empty list that isSamePlaylist as ours, the
	 * activity adopts the service's instance, so its current index and state become ours and both
	 * sides share one object. If the service has no list or an empty one, ours is handed over. A
	 * different non-empty list is left alone. Pending auto-play then runs regardless of the
	 * service's state.
	 */
	private void syncPlaylistWithAudioService()
	{
		if (playlist == null || audioService == null) return;

		Playlist servicePlaylist = audioService.getPlaylist();
		// An empty service list is treated like a missing one, so a service started without tracks
		// receives this screen's list.
		if (servicePlaylist != null && servicePlaylist.size() != 0)
		{
			if (playlist.isSamePlaylist(servicePlaylist))
			{
				// From here on setShuffleMode's equals check finds the two lists equal, since they
				// are the same object.
				playlist = servicePlaylist;

				audioService.resumePosition = 0;
				audioService.setResumePlayback(false);

				// The adapter is pointed at the adopted instance so rows show the service's
				// current track and state.
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(servicePlaylist);
				}
			}
		}
		else
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumePlayback(false);
		}
		// An explicit index wins over pendingAutoPlay; both are consumed so a later sync does not
		// replay them.
		if (autoPlayTrackIndex >= 0)
		{
			playTrack(autoPlayTrackIndex);
			autoPlayTrackIndex = -1;
			pendingAutoPlay = false;
		}
		else if (pendingAutoPlay)
		{
			playTrack(0);
			pendingAutoPlay = false;
		}
	}

	/**
	 * Connection for the cache service; once connected, row cache actions call it directly instead
	 * of sending intents.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			// The shared cache "audio_cache.dat" is selected first, then this screen's
			// "Audio539039_cache.dat" is passed to mergeAndDeleteLoad.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteLoad("Audio539039_cache.dat");
		}

		// Disconnection clears the bound flag and the info loader; cacheService keeps its last
		// reference.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};
	
	/**
	 * Overridden with an empty body and no super call, so the base class's leave-hint handling
	 * does not run for this screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Writes the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		// The item is saved only while a lookup is pending; its presence on restore is what marks
		// the dialog as shown.
		if (trackInfoItem != null)
		{
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog's scroll view only while it is showing;
		// otherwise no offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Asks the manager to rebuild the list from the resource arrays. An empty shell carrying
	 * folder, modes and id goes into the manager's static slot before the service starts; the
	 * intent names the four arrays, the save file and asks for a save after expanding. The result
	 * arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the spinner
	 * started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev794332.app980324.Audio539039.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio539039_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio539039/playlist_4";
		builder.kind = Playlist.PlaylistKind.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		// The shell is placed in the static slot before startService so the slot already holds it
		// when the intent is sent.
		Audio539039_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio539039_track_files);
		intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio539039_track_titles);
		intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio539039_track_descriptions);
		intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio539039_track_types);
		intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", "Audio539039_playlist.json");
		// Saving after expanding is requested here, so the PLAYLIST_EXPANDED handler does not call
		// savePlaylist itself.
		intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the spinner at once if the menu exists, or marks it for onCreateOptionsMenu.
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist in the list, creating the adapter on first use and swapping its
	 * list later, then scrolls back to the stored position and serves auto-play if the service is
	 * ready.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null) return;

		// The adapter gets this activity as its context, item-click listener and context-menu
		// listener, and the row layout specific to this screen.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio539039);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Reads the scroll position saveListState stored in onPause or before a refresh.
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play only starts when the service is stopped, or is paused on a
				// different list. A service already playing or paused on this list keeps its
				// position, but the request is still consumed.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (pendingAutoPlay)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing pending, return here so the shared flag reset below is skipped.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Row clicks start that row's track.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;

		playTrack(position);

		String eventName = getAnalyticsEvent();
		String label = getActivityTitleForAnalytics();
	}

	/**
	 * Starts the given row. The local current index moves first; the track is then looked up
	 * through the adapter, and without an adapter or item nothing is sent. With a service
	 * reference the whole list goes to the service, resume is cleared, and a play intent carries
	 * TRACK_INDEX.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The index moves even when the row lookup below fails or no service is known.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
		// Example: a click on row 7 of a five-row list yields no item here, so nothing is sent to
		// the service.
		if (track == null) return;

		// Without a service reference only the local index changes; no play request is sent.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev794332.app980324.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the title view makes the following refreshPlaybackUi reread the now-playing
			// text from the service.
			trackTitleView = null;
			// When the connection has dropped, the play intent itself is used to bind again;
			// onServiceConnected then redraws.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The named file for shuffle and repeat modes is separate from getPreferences, which holds
	 * this activity's list position.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences(PLAYER_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the local list and the indicator, persists it, and
	 * shows the message if it is non-empty; a null or empty message shows nothing.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String messageToShow)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				// commit writes synchronously on the calling thread, so the next getRepeatMode
				// already sees the new value.
				editor.commit();
			}
		}

		if (messageToShow != null && messageToShow.length() > 0)
		{
			showToast(messageToShow);
		}
	}

	/**
	 * Applies a shuffle mode to both lists, refreshes the indicator, persists it and shows the
	 * message. Only SHUFFLE reorders; SEQUENTIAL only sets the mode field.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String messageToShow)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			// The local list is shuffled each time SHUFFLE is chosen, even if it was already
			// shuffled.
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// When the service holds an equal list, for example the same instance adopted by
				// syncPlaylistWithAudioService, it was already shuffled above and is not shuffled
				// a second time.
				boolean containsTracks = (playlist != null && servicePlaylist.equals(playlist));
				if (!containsTracks)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (messageToShow != null && messageToShow.length() > 0)
		{
			showToast(messageToShow);
		}
	}

	/**
	 * The persisted preference wins; the list, then the service, then OFF are fallbacks. Because
	 * loadRepeatModePref defaults to OFF, the fallbacks are reached only when getSharedPreferences
	 * returns null.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * An unset preference reads as "OFF". valueOf throws IllegalArgumentException if the stored
	 * string is not a RepeatMode constant name; loadShuffleModePref does the same for ShuffleMode
	 * with a SEQUENTIAL default.
	 */
	private RepeatMode loadRepeatModePref()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			String repeatModeName = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private ShuffleMode loadShuffleModePref()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if(prefs != null)
		{
			String playlistModeName = prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(playlistModeName);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the first fully visible row stored by saveListState; 0 when nothing was stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int firstVisiblePosition = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the list's playback state name and current index
	 * when a list exists, in this activity's own preferences file.
	 */
	private void saveListState()
	{
		if (layoutManager == null) return;

		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION (-1) appears when no row is fully visible, for example during a layout pass;
		// it is stored as 0.
		if (firstVisiblePosition == RecyclerView.NO_POSITION)
		{
			firstVisiblePosition = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(KEY_LIST_INDEX, firstVisiblePosition);
				if (playlist != null)
				{
					editor.putString(KEY_PLAYERSTATE, playlist.playbackState.name());
					editor.putInt(KEY_PLAYLISTTRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Builds the options menu: share is forced into the toolbar with its icon or removed, and the
	 * refresh item is kept only for expandable lists. A spinner requested before the menu existed
	 * starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Capturing the item is what lets startRefreshAnimation attach the spinner and
		// stopRefreshAnimation remove it.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the current modes each time the menu opens, so a toggle
	 * from the indicator buttons also shows here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int itemID = (mode == ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleMenu.findItem(itemID);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				int itemID = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				// Example: ONE_TRACK checks repeat_mode_single; any unlisted mode keeps the
				// repeat_mode_off default.
				switch (mode)
				{
					case OFF:
						itemID = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						itemID = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemID = R.id.repeat_mode_single;
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(itemID);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the toolbar items; items not marked handled are also passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
		{
			// This entry always shows the "no current track" message and takes no other action.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices need a list; without one the choice is passed to the base class.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// The scroll position is saved before expanding so updateAdapter can restore it when
			// PLAYLIST_EXPANDED arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();

				String eventName = getAnalyticsEvent();
				String label = getActivityTitleForAnalytics();

				handled = true;
				break;
			// Builds share text: the service's now-playing text unless it equals the "no track"
			// string, with the uri appended when the item allows it; without a current service
			// track, text built from the local current item; and when both yield nothing,
			// "listening to" followed by the app name.
			case R.id.share:
				String playingText = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
					{
						playingText = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.shouldShareUri())
					{
						if (playingText.length() > 0)
						{
							playingText += " ";
						}
						playingText += item2.uri;
					}
				}
				else
				{
					// The local list is used only when it has a current index.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						playingText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				// Reached when the service branch produced no text.
				if (playingText.length() == 0)
				{
					playingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameSource));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
				startActivity(shareIntent);

				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both the service and the list exist and the service's list isSamePlaylist as
	 * ours; receivers and controls use it to ignore a service playing another list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Builds a row's context menu. Each entry's group id encodes the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and its item id is the row position, which
	 * onContextItemSelected reads back. Invalid positions get no menu entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry appears only on devices with telephony.
				if (ringtoneEnabled && hasTelephony())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Dispatches a context entry by group id, with the row position carried in the item id. Groups
	 * 1 to 4 and 6 match the entries built above; groups 11 to 19 act on caching and playback of
	 * the row's track. Every group not routed to the base class returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// -1 is not a row position, so such entries go to the base class.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// Sound entries first need the write-settings grant; setRingtoneWithPermission then
			// checks storage permission, and onActivityResult resumes after a trip to the settings
			// screen.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			// Shares the row's track text, with the app-name text as fallback, and shows an error
			// message when the list or item is missing.
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							String playingText = buildNowPlayingText(track);

							if (playingText.length() == 0)
							{
								playingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameSource));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, playingText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
			default:
				return super.onContextItemSelected(item);
			// Stores the track and shows the loading dialog; onPrepareDialog starts the lookup for
			// trackInfoItem.
			case 6:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						trackInfoItem = track;
						showDialog(DIALOG_TRACK_INFO_LOADING);
					}
				}
				break;
			// Download then auto-play: builds a PLAY PendingIntent carrying the row, player type,
			// playlist id, manager prefix, title and a nested PendingIntent that reloads the saved
			// playlist file, and hands it to the cache service, directly or through a DOWNLOAD
			// intent with AUTOPLAY true.
			case 11:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						if (track.isDownloadable() && !track.type.isLiveStream())
						{
							// PendingIntents whose intents differ only in extras would match one
							// another, so each gets a fresh request code from IdGenerator to stay
							// distinct.
							int playIntentId = IdGenerator.next();
							final Playlist listPlaylist = playlist;
							final String itemTitle = track.title;

							Intent playIntent = new Intent("com.mivorio.dev794332.app980324.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev794332.app980324.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev794332.app980324.extra.PLAYER_TYPE", 0);
							if (listPlaylist != null)
							{
								playIntent.putExtra("com.mivorio.dev794332.app980324.extra.PLAYLIST_ID",
										listPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev794332.app980324.extra.PLAYLIST_MANAGER_PREFIX",
									Audio539039_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev794332.app980324.extra.TITLE", itemTitle);
							}
							// The nested load intent names the same JSON file that loadPlaylist
							// and savePlaylist use.
							Intent loadIntent = Audio539039_PlaylistManager.createLoadIntent(this, "Audio539039_playlist.json");
							int loadIntentId = IdGenerator.next();
							PendingIntent loadPendingIntent = PendingIntent.getService(this, loadIntentId,
									loadIntent, 0);
							playIntent.putExtra("com.mivorio.dev794332.app980324.extra.PLAYLIST_LOAD_INTENT",
									loadPendingIntent);

							// Flags 0 create a new PendingIntent or return an existing one with
							// the same request code.
							PendingIntent pendingIntent = PendingIntent.getService(
									this, playIntentId, playIntent, 0);
							if (pendingIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.queueDownload(track.uri, false, true, pendingIntent);
								}
								else
								{
									Intent cacheIntent = new Intent("com.mivorio.dev794332.app980324.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", track.uri);
									cacheIntent.putExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(cacheIntent);
								}

								final String eventName = getAnalyticsEvent();
								final String label = getActivityTitleForAnalytics();

							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Download without auto-play, again only for downloadable items that are not live
			// streams.
			case 12:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						if (track.isDownloadable() && !track.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.startDownload(track.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev794332.app980324.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the row.
			case 14:
				playTrack(position);
				String eventName = getAnalyticsEvent();
				String label = getActivityTitleForAnalytics();

				break;
			case 15:
				playTrack(position);
				eventName = getAnalyticsEvent();
				label = getActivityTitleForAnalytics();

				break;
			// Pause, like stop in group 17, is sent only when the row is the service's current
			// track on this same list.
			case 16:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position))
					{
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position))
					{
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
				}
				break;
			// Restarts a track's progress. For the service's current track it seeks to 0 and
			// resets cached progress; for another row only the cached progress is reset, and only
			// with a bound cache service. The list is redrawn only if something was reset.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean resetProgressUI = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position))
					{
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);

						// Without a bound cache service the current track is still rewound and the
						// list still redrawn.
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						resetProgressUI = true;
					}
					else
					{
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(position), 0);
							resetProgressUI = true;
						}
					}
					if (resetProgressUI)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound service or with a DELETE intent.
			case 19:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(track.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev794332.app980324.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", track.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
		}

		// Every group handled above counts as consumed, even when a guard skipped the action.
		return true;
	}

	/**
	 * Sets a system sound once storage permission is present. The type, 1 ringtone, 2 notification
	 * or 3 alarm, doubles as the permission request code so onRequestPermissionsResult can map the
	 * answer back; pendingPosition remembers the row. Both are reset to -1 when the action runs or
	 * is declined.
	 */
	private void setRingtoneWithPermission(int type, int position)
	{
		// Recorded before any dialog so the rationale's OK button and the permission callback know
		// what to do.
		permissionRequestCode = type;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier refusal a rationale is shown first; OK requests the permission,
			// Cancel or dismissal drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showRationaleDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio539039.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									pendingPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingPosition = -1;
						}
					});
			}
			else
			{
				// Example: a notification request asks with code 2, and onRequestPermissionsResult
				// then calls setSystemSound with TYPE_NOTIFICATION.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// Already granted: maps 1, 2 and 3 onto the RingtoneManager types and runs
			// immediately; any other type does nothing here.
			switch (type)
			{
				case 1:
					setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSystemSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the button id it receives.
	 */
	private void showRationaleDialog(String message,
									 DialogInterface.OnClickListener buttonListener,
									 DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);
		adb.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1 to 3 are the sound types used by setRingtoneWithPermission; a cancelled
	 * request arrives with empty result arrays and sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSystemSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSystemSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSystemSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending action is cleared after every result, including ones passed to the base
		// class.
		permissionRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Asks the user to grant write-settings access through the system screen; the pending type and
	 * row stay recorded so onActivityResult can continue after returning.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		permissionRequestCode = type;
		pendingPosition = position;
		showRationaleDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The screen is opened for this app's package with
								// REQUEST_CODE_WRITE_SETTINGS so onActivityResult can recognise
								// the return.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev794332.app980324"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Before API 23 (M) write-settings access needs no runtime grant and is treated as granted.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/** Clears the pending lookup, as showTrackInfo does first. */
	void finishTrackInfoLookup()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** The dialog shows its fields from the top again. */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/** Nothing to do ahead: onPrepareDialog fills the dialog from the fields when it is shown. */
	void prepareTrackInfoDialog()
	{
	}

	/**
	 * True for a non-null uri other than the last one whose metadata download failed. Example:
	 * after a failure for stream uri "s", a second info request for "s" skips the download and
	 * shows empty metadata.
	 */
	private boolean isNewUrl(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Fills the info fields from an item and optional stream metadata and shows the info dialog.
	 * Lookup state is cleared at once; the dialog work is posted to the handler because download
	 * callbacks call this too.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		// The handler was created with the activity's fields, so posted work runs on the thread
		// that constructed the activity.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_LOADING);
					// The empty marker is compared by reference, so only the instance returned by
					// ShoutcastInfo.empty() counts as no metadata.
					if (metadata != null && metadata != ShoutcastInfo.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						String description = metadata.getCurrentSong();
						// Example: title "Radio" and current song "Song" give "Radio", a blank
						// line, then "Song"; an empty song leaves just "Radio".
						if (description.length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator +
									lineSeparator + description;
						}
						else
						{
							trackInfoTitle = item.title;
						}

						StringBuilder sb = new StringBuilder();
						// Any non-zero status counts as online.
						sb.append(getString(metadata.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline));

						int currentListeners = metadata.currentListeners;
						int peakListeners = metadata.peakListeners;
						int totalListeners = metadata.uniqueListeners;
						int bitrate = metadata.bitrate;
						int maxListeners = metadata.maxListeners;

						sb.append(lineSeparator)
								.append(getString(R.string.metadata_current_listeners,
										currentListeners, totalListeners)).append(lineSeparator)
								.append(getString(R.string.metadata_peak_listeners,
										peakListeners)).append(lineSeparator)
								.append(getString(R.string.metadata_max_listeners,
										maxListeners)).append(lineSeparator)
								.append(getString(R.string.metadata_bitrate,
										bitrate));

						trackInfoShoutcast = sb.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream metadata supplies no artist, album or year, so those sections are
					// hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Creates the two managed dialogs. They are cached per id and refilled by onPrepareDialog
	 * before each showing; removeDialog drops one so the next showDialog creates it anew.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				{
					// The inflated view is kept in a field because onPrepareDialog fills it and
					// onSaveInstanceState reads its scroll offset.
					trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
					dialog = builder.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							})
							.create();
				}
				break;
			// The loading dialog is an indeterminate spinner; onPrepareDialog starts the lookup
			// whenever it is shown.
			case DIALOG_TRACK_INFO_LOADING:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				// Cancelling acts only while a lookup task exists: it cancels the task, clears the
				// item and removes the dialog so a later lookup gets a fresh one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_LOADING);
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
	 * Fills the info dialog from the fields, or starts the lookup behind the loading dialog.
	 * Because the pending item is saved in onSaveInstanceState, a loading dialog restored after
	 * recreation can start the lookup again here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// The info sections are filled only while showingTrackInfo is set and the view exists.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// Artist, album, year, stream metadata and description below each show
					// heading, rule and text only when their field is non-empty, and hide all
					// three otherwise.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The saved offset is restored only when a description is shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting defers the scroll until after layout, when the scroll view
							// knows its content height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_LOADING)
		{
			// The lookup depends on the item's kind: live streams fetch stream metadata, assets
			// are read from the packaged files, and anything else is fetched from its uri.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Live streams skip the download when the uri failed last time and go straight to
				// empty metadata.
				if (item.type.isLiveStream())
				{
					// DownloadListenerHost records success or failure in lastBadHtml, which this
					// check reads on the next request.
					if (isNewUrl(item.uri))
					{
						trackInfoItem = item;
						ShoutcastTask shoutcastTask = new ShoutcastTask(new DownloadListenerHost(item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] {item.uri});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					RemoteInfoHost infoLoadListener = new RemoteInfoHost(item);

					// Assets are opened from the app's packaged files, with the playlist folder as
					// path prefix.
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(infoLoadListener);
						trackInfoTask = assetTask;
						try
						{
							String assetPath = item.uri;
							// Example: folder "Audio539039/playlist_4" and uri "a.mp3" open
							// "Audio539039/playlist_4/a.mp3"; a null or empty folder leaves the
							// uri unchanged.
							final String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder))
							{
								assetPath = audioFolder + "/" + assetPath;
							}

							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the lookup state is cleared and the
							// dialog falls back to the item's own title and description.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								final AudioItem storedItem = item;
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_TRACK_INFO_LOADING);
										showTrackInfo(storedItem, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						// Any other item is looked up remotely by its uri; RemoteInfoHost receives
						// the result.
						RemoteInfoTask remoteTask = new RemoteInfoTask(infoLoadListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] {item.uri});
					}
				}
			}
			else if (handler != null)
			{
				// With no pending item the loading dialog is removed and an error message shown.
				final Audio539039 audioActivity = this;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_TRACK_INFO_LOADING);
						Toast.makeText(audioActivity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * 0x0032 is 50, well apart from the sound request codes 1 to 3.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 0x0032;
	
	/**
	 * Resumes a sound action after the write-settings screen. The grant is read back with
	 * canWriteSettings and resultCode is not consulted; a refusal clears the pending action.
	 * setRingtoneWithPermission may then still ask for storage permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			// The pending action resumes only if both type and row were recorded.
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingPosition != -1)
				{
					setRingtoneWithPermission(permissionRequestCode, pendingPosition);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reports telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as telephony present.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			hasTelephony = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasTelephony;
	}

	/**
	 * Hands a row's track to SetRingtoneService as the given RingtoneManager type. It needs
	 * mounted external storage, a list, a valid row, a track that is not a live stream, and
	 * telephony for the ringtone type; each failure shows its own message instead.
	 */
	private void setSystemSound(int position, int type)
	{
		if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
				AudioItem track = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (track != null)
                {
					// Live streams cannot become system sounds; the message names the media type
					// via getMediaTypeName.
					if (track.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getMediaTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

                	if (!hasTelephony())
                	{
	                	// Only the ringtone type is refused without telephony; notification and
	                	// alarm sounds still proceed.
	                	switch (type)
	                	{
		                	case RingtoneManager.TYPE_RINGTONE:
		                		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		                		return;
	                	}
                	}

                	// The track, the playlist folder for resolving asset paths, and the sound type
                	// go to the service; its result comes back as RINGTONE_SET or ERROR.
                	Intent intent = new Intent(this, SetRingtoneService.class);
                	intent.putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.AUDIO_ITEM", track);
                	intent.putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                	intent.putExtra("com.mivorio.dev794332.app980324.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Maps the three RingtoneManager types to their display names.
	 */
	private String getMediaTypeName(int type)
	{
    	String mediaType = "";
		switch (type)
    	{
    	case RingtoneManager.TYPE_RINGTONE:
    		mediaType = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
            mediaType = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
            mediaType = getString(R.string.alarm_sound);
    		break;
    	// Every caller in this class passes one of the three types, so this branch is not reached
    	// from here.
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
		return mediaType;
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only media fails the check.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds share text for one item: the title with artist, album and year in parentheses, then
	 * the uri when the item allows sharing it; without a title, the uri alone. The result is
	 * always wrapped in the "listening to" string.
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		String playingText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Parts join with ", " inside one pair of parentheses. Example: title "Song",
				// artist "A", album "B", no year gives "Song (A, B)"; only a year gives "Song (Y)"
				// for year "Y".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				playingText = title;
				if (item.shouldShareUri())
				{
					if (playingText.length() > 0)
					{
						playingText += " ";
					}
					playingText += item.uri;
				}
			}
			else
			{
				// A titled item's uri is added only if shouldShareUri allows it; an untitled one
				// uses its uri unconditionally.
				if (item.uri != null && item.uri.length() > 0)
				{
					playingText = item.uri;
				}
			}
		}
		// A null item or one with neither title nor uri still yields the wrapper around an empty
		// string.
		playingText = getString(R.string.listening_to, playingText);
		return playingText;
	}

	/**
	 * Handles the transport buttons by view id. Play, pause and stop go to the service as intents;
	 * previous and next go to the service only when it plays this list, otherwise they move the
	 * local current row; the shuffle and repeat buttons step through their modes with a message.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		
		int id = view.getId();

		// Play sends the whole list and restarts from the list's current row.
		if (id == R.id.play)
        {
            if (audioService != null)
            {
            	audioService.setPlaylist(playlist);
            	audioService.resumePosition = 0;
            	Intent intent = new Intent(audioService.getPlayAction(),
            			null, this, audioService.getClass());
            	// Without a list the index defaults to 0.
            	intent.putExtra("com.mivorio.dev794332.app980324.extra.TRACK_INDEX", playlist != null ?
            			playlist.getCurrentIndex() : 0);
            	intent.putExtra("com.mivorio.dev794332.app980324.extra.PLAYER_TYPE", 0);
        		startService(intent);

   				final String eventName = getAnalyticsEvent();
				final String label = getActivityTitleForAnalytics();

    		}
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
            	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }        	
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this list it rewinds; otherwise only the local current row
            // moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist())
            {
            	startService(new Intent(audioService.getRewindAction(),
            			null, this, audioService.getClass()));
            	
            }
            else
            {
                if (playlist != null)
                {

                	playlist.previous();
                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Next mirrors previous, advancing the local list with the MANUAL reason when the
            // service plays another list.
            if (isPlayingCurrentPlaylist())
            {
            	startService(new Intent(audioService.getSkipAction(),
            			null, this, audioService.getClass()));
            } 
            else
            {
                if (playlist != null)
                {
                	playlist.next(Playlist.AdvanceReason.MANUAL);
                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
        	// Toggles between SEQUENTIAL and SHUFFLE; the message describes the new state.
        	ShuffleMode shuffleMode = getShuffleMode();
        	String message = "";
        	if (shuffleMode == ShuffleMode.SEQUENTIAL)
        	{
        		message = getString(R.string.audio_shuffle_is_on);
        		shuffleMode = ShuffleMode.SHUFFLE;
        	}
        	else
        	{
        		message = getString(R.string.audio_shuffle_is_off);
    			shuffleMode = ShuffleMode.SEQUENTIAL;
        	}
        	setShuffleMode(shuffleMode, message);
        }
		else if (id == R.id.indicator_repeat)
        {
        	// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unexpected mode returns
        	// without change.
        	RepeatMode repeatMode = getRepeatMode();
        	String message = "";
            switch (repeatMode)
            {
	            case OFF:
	            	message = getString(R.string.repeating_current_song);
        			repeatMode = RepeatMode.ONE_TRACK;
        			break;
                case ONE_TRACK:
                	message = getString(R.string.repeating_all_songs);
        			repeatMode = RepeatMode.ALL_TRACKS;
        			break;
                case ALL_TRACKS:
                	repeatMode = RepeatMode.OFF;
                	message = getString(R.string.repeat_is_off);
                	break;
                default:
                	return;
            } 
            setRepeatMode(repeatMode, message);
        }
	}

	/**
	 * Created with the activity's fields, so work posted from callbacks runs on that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Each tick flips the current-time label between visible and invisible; the flag toggles only
	 * while the label is known. Started when the service pauses this list and stopped by
	 * stopTimeBlink.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (timeBlinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	
	/**
	 * Starting false means the first tick hides the time.
	 */
	private boolean timeBlinkOn = false;

	/**
	 * Replaces the refresh item's view with a small progress spinner, or, before the menu exists,
	 * asks onCreateOptionsMenu to do it.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the action view so the refresh item shows its icon again; the pending flag is cleared
	 * either way.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// Nulling the action view makes the item fall back to its icon.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * All five flags start true; they decide which context-menu entries and toolbar share item
	 * appear.
	 */
	private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
	
	/**
	 * Redraws the controls from the service. When it plays this list: enables the seek bar, sets
	 * max and progress, updates both time labels and the title, wires user seeking, and schedules
	 * progressUpdater while playing. Otherwise everything resets to an idle "no track" state.
	 */
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up again on every call because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null)
        {
    		if (audioService != null && isPlayingCurrentPlaylist())
            {
    			seekBar.setEnabled(true);
    			if (audioService.hasCurrentTrack())
    			{
    				seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when the view was lost, nothing was
					// shown, or "no track" was shown, so a message shown by the ERROR broadcast is
					// kept.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
    				// Position and duration are in one unit, since both feed the same seek bar and
    				// TimeFormat; -1 means unknown and shows "0:00".
    				int microSeconds = audioService.getCurrentPosition();
    				if (microSeconds != -1)
    				{
	                	seekBar.setProgress(microSeconds);
	                	String displayTime = TimeFormat.format(microSeconds);
	                	setCurrentTimeText(displayTime);
    				}
    				else
    				{
	                	seekBar.setProgress(0);
	                	setCurrentTimeText("0:00");
    				}
    				// An unknown duration of -1 shows "0:00" for the total.
    				int seconds = audioService.getDuration();
    				if (seconds != -1)
    				{
	                	String displayTime = TimeFormat.format(seconds);
	                	setTotalTimeText(displayTime);
    				}
    				else
    				{
	                	setTotalTimeText("0:00");
    				}
    				if (audioService.isPlaying())
    				{
            			// The first update comes one second later; progressUpdater then reposts
            			// itself each second while the service keeps playing.
            			seekBar.postDelayed(progressUpdater, 1000L);
    				}
    			}
    			else
    			{
                	seekBar.setProgress(0);
    			}
    			// A new listener replaces the old one on each refresh.
    			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    			{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								// A drag seeks the service only while it plays this list, but the
								// label follows the thumb either way.
								if (isPlayingCurrentPlaylist())
	                            {
	                                audioService.seekTo(progress);
	                            }
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}
    			});
    			// updatePlayPauseButtons checks isPlayingCurrentPlaylist again, so this shows
    			// pause only while this list is actually playing.
    			updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
				// With no service, or a service playing another list, the controls reset to an
				// idle "no track" state with the time shown steadily.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
	            updatePlayPauseButtons(false);
	            setCurrentTimeText("0:00");
	            setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

            }
        }
	}

	/**
	 * Asks the manager to load the saved JSON file, passing the maximum age; the answer arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev794332.app980324.Audio539039.PlaylistManager.action.LOAD", null,
				this, Audio539039_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", "Audio539039_playlist.json");
		intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Asks the manager to save the current list to the same JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev794332.app980324.Audio539039.PlaylistManager.action.SAVE", null,
				this, Audio539039_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", "Audio539039_playlist.json");
		// The list goes into the manager's static slot before the SAVE intent is sent, the same
		// handoff expandPlaylist uses.
		Audio539039_PlaylistManager.setLoadedPlaylist(playlist);
		this.startService(intent);

	}

	/**
	 * Shows exactly one of play and pause: pause only when isPlaying is true and the service is on
	 * this list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = (isPlaying && isPlayingCurrentPlaylist());
    	if (playButton == null)
    	{
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null)
    	{
       		if (playing)
        	{
        		playButton.setVisibility(View.GONE);
        	}
        	else
        	{
        		playButton.setVisibility(View.VISIBLE);
        	}
    	}
        if (pauseButton == null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
        	if (playing)
            {
        		pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
            	pauseButton.setVisibility(View.GONE);
            }
        }
	}
	
	/**
	 * SHUFFLE only changes the tint to active and keeps the current drawable; every other mode
	 * resets the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (button != null)
        {
         	switch(shuffleMode)
         	{
         	case SEQUENTIAL:
         		button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
         		button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
         		break;
         	// Repeating the drawable is not needed here because only SEQUENTIAL and other modes
         	// reset it.
         	case SHUFFLE:
         		button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
         		break;
         	default:
         		button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
         		button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
         		break;
         	}
        }		
	}
	
	/**
	 * OFF and any unlisted mode show the plain repeat icon in the inactive tint; ALL_TRACKS uses
	 * the same icon in the active tint, and ONE_TRACK the repeat-one icon.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    	if (repeatView != null)
        {
         	switch(repeatMode)
         	{
         	case OFF:
         		repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
         		repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
         		break;
         	case ALL_TRACKS:
         		repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
         		// The following setColorFilter call replaces this one, so the active colour is
         		// what shows.
         		repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
         		repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
         		break;
         	case ONE_TRACK:
         		repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
         		repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
         		break;
         	default:
         		repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
         		repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
         		break;
         	}
        }
	}
	
	/**
	 * Reuses a single Toast, so a new message replaces the text of the one on screen instead of
	 * queueing another; null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
        {
            // The Toast is created lazily on first use with an empty text and then given the real
            // one.
            if (toast == null)
            {
            	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
            	toast.setText(message);
                toast.show();
            }
        }
		
	}
	
	/**
	 * Both time labels are looked up lazily and cached; unlike the title view, onStop does not
	 * clear them.
	 */
	private void setTotalTimeText(String timeInUnits)
	{
		if (totalTimeView == null)
    	{
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null)
       	{
    		totalTimeView.setText(timeInUnits);
    	} 
	}
	
	private void setCurrentTimeText(String timeInUnits)
	{
		if (currentTimeView == null)
    	{
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null)
    	{
    		currentTimeView.setText(timeInUnits);
    	}
	}
	
	/**
	 * Shows a title and records it in statusText, which onSaveInstanceState stores and the
	 * receivers compare against "no track".
	 */
	private void setTrackTitle(String title)
	{
		// Recorded first, so the text survives even when the view is not found.
		statusText = title;
		if (trackTitleView == null)
    	{
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null)
    	{
    		trackTitleView.setText(title);
    	}
	}
	
	private void stopTimeBlink()
	{
		if (timeBlinker != null)
		{
			// Blinking stops only once the time view has been looked up, and the time stays shown.
			if (currentTimeView != null)
			{
				timeBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * True only when a bound cache service maps the name to a file that exists; a null or empty
	 * name is false.
	 */
	private boolean isCachedFilePresent(String path)
	{
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	// Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServiceWithPlaylist(Playlist newPlaylist)
	{
		// Without a service or a new list there is nothing to hand over.
		if (audioService == null || newPlaylist == null) return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.checkState();
			// When the service's list is not the one this activity holds, the new list's current
			// row is taken from what the service is playing.
			if (!servicePlaylist.equals(playlist))
			{
				// The service is on an unrelated list, which is left untouched.
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
				{
					return;
				}
				// The service's own index is kept when it still points at its current item;
				// otherwise the item is searched in the new list by identity, then by uri, with -1
				// when not found.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
						audioService.getCurrentItem()))
				{
					AudioItem audioServiceItem = audioService.getCurrentItem();
					if (audioServiceItem != null)
					{
						// Example: the service plays item X at index 4 of its old list while the
						// new list holds X at 6; the match sets 6, and a match on uri alone also
						// counts.
						index = newPlaylist.indexOf(audioServiceItem);
						if (index == -1)
						{
							index = newPlaylist.indexOfUri(audioServiceItem.uri);
						}
					}
					else
					{
						index = -1;
					}
				}
				// An index that is not valid, such as -1, leaves the new list's current row as
				// loaded.
				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The new list takes over the service's playback state so rows and controls show it
			// correctly.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		// Reached when the service had no list, held this activity's list, or held a matching one;
		// it then switches to the new list with resume cleared.
		audioService.setPlaylist(newPlaylist);
		audioService.resumePosition = 0;
	}
	
	/**
	 * Updates the seek bar and current-time label once a second while the service plays. It stops
	 * rescheduling when the service stops playing, and returns early when the service reference or
	 * the seek bar has been cleared.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null) return;

			if (seekBar != null)
			{
				int microSeconds = audioService.getCurrentPosition();
				if (microSeconds != -1)
				{
					seekBar.setProgress(microSeconds);
					String displayTime = TimeFormat.format(microSeconds);
					setCurrentTimeText(displayTime);
				}
				else
				{
					// An unknown position of -1 goes to the seek bar, which clamps it to its
					// minimum.
					seekBar.setProgress(microSeconds);
					setCurrentTimeText("0:00");
				}
				// Rescheduling only while playing means pause or stop ends the loop;
				// refreshPlaybackUi starts it again.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, android.content.Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app980324.SetRingtoneService.RINGTONE_SET".equals(action))
			{
	
			}
			else if ("com.mivorio.dev794332.app980324.SetRingtoneService.ERROR".equals(action))
			{
	
			}
		}
	}

	/**
	 * Handles the manager's answers: a loaded or expanded list replaces the local one, modes are
	 * reapplied, the service is synced and the list redrawn; a missing saved list triggers an
	 * expansion; an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, android.content.Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app980324.Audio539039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the local list is replaced, so it compares the service's list
				// with the old local list; a service with no list counts as matching.
				boolean samePlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The loaded list is picked up from the manager's static slot.
				Playlist inPlaylist = Audio539039_PlaylistManager.getLoadedPlaylist();
				if (inPlaylist != null)
				{
					playlist = inPlaylist;
					// The persisted modes override whatever the saved or expanded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service gets the new list with its current row aligned to what it is
					// playing.
					syncServiceWithPlaylist(playlist);

					// update display
					updateAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// save updated playlist
					savePlaylist();

					// When the service held this list or none, it is switched to the new list even
					// if syncServiceWithPlaylist returned early.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (timeBlinker != null)
								{
									timeBlinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev794332.app980324.Audio539039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy exists or it was unusable, so the list is rebuilt from resources,
				// which also saves it.
				expandPlaylist();
			}
			else if ("com.mivorio.dev794332.app980324.Audio539039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED, without savePlaylist, refreshPlaybackUi or the
				// blink restart, and with the spinner stopped at the end.
				boolean samePlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist inPlaylist = Audio539039_PlaylistManager.getLoadedPlaylist();
				// If the slot is empty the list stays as it was, but the spinner still stops.
				if (inPlaylist != null)
				{
					playlist = inPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServiceWithPlaylist(playlist);

					// update display
					updateAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev794332.app980324.Audio539039.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.mivorio.dev794332.app980324.Audio539039.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name arrives as an extra; valueOf throws IllegalArgumentException for
				// a name that is not a PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Only an expansion error changes the screen, by stopping the spinner; loading
					// and saving errors change nothing.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives stream metadata results for one item. Success clears the failed uri; failure
	 * records it so the next request for the same stream skips the download; both then show the
	 * dialog.
	 */
	final class DownloadListenerHost implements ShoutcastInfoDownloader.DownloadListener
	{
		private final AudioItem item;

		DownloadListenerHost(AudioItem audioItem)
		{
			item = audioItem;
		}

		@Override
		public void onInfoDownloaded(ShoutcastInfo info)
		{
			// Clearing allows a later request for a previously failed uri to download again.
			lastBadHtml = null;
			showTrackInfo(item, info);
		}

		@Override
		public void onDownloadError(String message, int errorCode)
		{
			// Failure still opens the info dialog, showing the item's own title and description.
			lastBadHtml = item.uri;
			showTrackInfo(item, ShoutcastInfo.empty());
		}
	}

	/**
	 * The first three keys live in this activity's own preferences; the PREF keys live in the
	 * named player preferences file.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYERSTATE = "playerState";
	private static final String KEY_PLAYLISTTRACK = "currentTrack";
	/**
	 * Name of the preferences file for shuffle and repeat modes.
	 */
	private static final String PLAYER_PREFERENCES_NAME = "com.mivorio.dev794332.app980324.AudioActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Managed dialog ids for showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_LOADING = 3;
	private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

	/**
	 * Reconciles the cache service's records for every row with the files on disk and with what
	 * the audio service is playing, off the main thread; it returns whether any record changed and
	 * redraws the list if so.
	 */
	final class CacheStateTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Must be set before execute, since doInBackground dereferences it immediately.
		 */
		Audio539039 activity;

		@Override
		protected final Boolean doInBackground(Object[] args)
		{
			final Playlist localPlaylist = activity.playlist;
			boolean changed = false;

			if (localPlaylist != null && activity.cacheService != null)
			{
				boolean isCacheEnabled = CachePolicy.isCacheEnabled();
				boolean isAutoCache = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// The service's current item counts only when it plays this list; otherwise
					// AudioItem.empty() stands in.
					final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					changed = false;

					// Checking isCancelled on each row lets cancel(true) in onStop end the scan
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String url = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						// Rows without a cache record skip reconciliation but can still get a
						// playback status below.
						if (activity.cacheService.hasItem(url))
						{
							CacheItem cache = activity.cacheService.getItem(url);
							if (cache.available)
							{
								// A record marked available becomes unavailable when caching is
								// off or its file is gone.
								if (!(isCacheEnabled && activity.isCachedFilePresent(cache.fileName)))
								{
									activity.cacheService.setItemAvailable(url, false);
									changed = true;
								}
							}
							else if (cache.state == CacheState.DOWNLOADED)
							{
								// A DOWNLOADED record that is not available becomes available if
								// its file exists, or falls back to NONE; either way it counts as
								// a change.
								if (isCacheEnabled && activity.isCachedFilePresent(cache.fileName))
								{
									activity.cacheService.setItemAvailable(url, true);
								}
								else
								{
									activity.cacheService.setItemStatus(url, CacheState.NONE);
								}
								changed = true;
							}

							CacheState itemState = cache.state;
							// With auto-download on, queued records of downloadable, non-live
							// items start downloading.
							if (isAutoCache && itemState == CacheState.QUEUED)
							{
								// start downloading
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.startDownload(item.uri);
								}
							}
							else if ((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) &&
									(!samePlaylist || !isCurrentItem))
							{
								// A PLAYING or STREAMING record on a track the service is not
								// currently playing from this list is reset to STOPPED.
								activity.cacheService.setItemStatus(url, CacheState.STOPPED);
								changed = true;
							}

						}

						// The service's current track gets STREAMING or PLAYING while it plays, or
						// PAUSED when paused; stopped leaves it as set above.
						if (samePlaylist && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setItemStatus(url, CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setItemStatus(url, CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemStatus(url, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the availability checks run.
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String url = item.uri;
						if (activity.cacheService.hasItem(url))
						{
							CacheItem cache = activity.cacheService.getItem(url);
							if (cache.available)
							{
								if (!(isCacheEnabled && activity.isCachedFilePresent(cache.fileName)))
								{
									activity.cacheService.setItemAvailable(url, false);
									changed = true;
								}
							}
							else if (cache.state == CacheState.DOWNLOADED)
							{
								if (isCacheEnabled && activity.isCachedFilePresent(cache.fileName))
								{
									activity.cacheService.setItemAvailable(url, true);
								}
								else
								{
									activity.cacheService.setItemStatus(url, CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			// Stays false when the list or cache service is missing.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{

		}
		
		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// A cancelled scan or one with no changes leaves the list as drawn.
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Receives asset and remote lookup results for one item and shows the info dialog with the
	 * found tags, or with the item's own fields on failure.
	 */
	final class RemoteInfoHost implements TrackInfoCallback
	{
		private final AudioItem item;

		RemoteInfoHost(AudioItem audioItem)
		{
			item = audioItem;
		}

		/**
		 * A null result takes the same path as an error.
		 */
		@Override
		public void onTrackInfo(TrackInfo info)
		{
			if (info != null)
				onInfoLoaded(info.title, info.artist, info.album, info.year);
			else
				onError();
		}

		public void onInfoLoaded(final String title, final String artist, final String album, final String year)
		{
			// Lookup state is cleared at once, before the dialog work is posted.
			trackInfoTask = null;
			trackInfoItem = null;
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_TRACK_INFO_LOADING);
						// An empty or missing tag title falls back to the item's title; artist,
						// album and year are used as given, so a null hides that section.
						trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				});
			}
		}

		public void onError()
		{
			showTrackInfo(item, ShoutcastInfo.empty());
		}
	}

	/**
	 * Mirrors the service's broadcasts onto the controls, but only while the service plays this
	 * list; all other broadcasts are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is dropped while the service plays another list or none is known.
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.mivorio.dev794332.app980324.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app980324.extra.PLAYER_TYPE", 0);

				// The state name must be a PlaybackState constant; a missing or unknown name makes
				// valueOf throw.
				AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(stateName);
				switch (status)
				{
				// Stopped resets progress, time and buttons, ends the blink, and blanks the title
				// unless it already reads "no track".
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				// Playing redraws everything, which also restarts progressUpdater, and ends any
				// blink.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				// Paused shows the play button and blinks the current time.
				case Paused:
					updatePlayPauseButtons(false);
					if (timeBlinker != null)
					{
						timeBlinker.start();
					}
					break;
				// Preparing shows the new track's title and the pause button, and zeroes progress
				// before playback begins.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					break;
				}

				// Rows are redrawn after each state change so the playing row's indicator follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev794332.app980324.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates apply only when the seek bar is known; a missing extra reads as
				// 0.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev794332.app980324.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.mivorio.dev794332.app980324.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track"; while the service is stopped, any other text blanks
				// the title unless it already reads "no track".
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					AudioService.PlaybackState status = audioService.getPlaybackState();
					// Example: stopped with "Song" on screen and new text "Song" arriving, the
					// title becomes empty.
					if (status == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev794332.app980324.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev794332.app980324.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; refreshPlaybackUi keeps it, since it only
				// rereads the title when the view was lost or "no track" was shown.
				String message = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}
}
