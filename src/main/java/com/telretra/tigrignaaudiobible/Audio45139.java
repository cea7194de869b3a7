/*
 * Runs a playlist screen: it shows a playlist in a RecyclerView above player controls and drives a
 * bound AudioService through play, pause, stop, previous and next intents. The playlist is either
 * built at once from the Audio45139 resource arrays or, when those arrays make it expandable,
 * loaded or expanded by the Audio45139_PlaylistManager service, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. AudioServiceReceiver keeps the seek bar, times, title and
 * buttons in step with the player, but only while the player's list matches this screen's list.
 * Track info uses two managed dialogs: showing dialog 3 starts a lookup in onPrepareDialog, and
 * the callback's result opens dialog 2. Setting a track as a ringtone, notification or alarm sound
 * first goes through the write-settings screen and then the storage permission, with the pending
 * request held in pendingRequestCode and pendingItemId.
 */
package com.telretra.tigrignaaudiobible;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/*
 * Audio Activity
 */
@SuppressWarnings("all")
public class Audio45139 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.PlaylistItemClickListener,
		PlaylistAdapter.PlaylistItemMenuListener,
		PlaybackEventListener.PlaybackStartListener,
		PlaybackEventListener.PlaybackStopListener {
	
	private static boolean startupFlag = true;
	/**
	 * Static, so every instance shares one checker; its isReachable returns true when this screen
	 * is not the root of its task.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Toolbar colour handed over by onToolbarSwatchReady; it also becomes the background of the
	 * music controls bar.
	 */
	private int swatchColor;
	/**
	 * The last text given to setTrackTitle. It is saved in the Bundle, and several places compare
	 * it with the no_track string to decide whether the title may be replaced.
	 */
	private String statusText;
	/**
	 * Set in playerConnection.onServiceConnected from the binder's serviceRef and cleared in
	 * onDestroy. It is null until the bind completes, which is why almost every use checks it
	 * first.
	 */
	private AudioService playerService;
	private AudioServiceReceiver playerReceiver;
	/**
	 * Set and cleared by cacheConnection. cacheService stays null until that connection completes;
	 * callers then fall back to starting AudioCacheService with an intent.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	// Local broadcast manager used to send and receive broadcasts within the app.
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask syncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of dialog 2's scroll view. onSaveInstanceState reads it from the live
	 * view and onPrepareDialog scrolls back to it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings hold the sections of dialog 2. onPrepareDialog hides a section whose
	 * string is null or empty, and showTrackInfoDialog fills them from a finished lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching. It is kept across recreation under the
	 * "GettingTrackInfo" key, so a rebuilt screen knows a lookup was in progress.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup. It is cancelled in onDestroy and when the progress dialog is cancelled,
	 * and cleared by showTrackInfoDialog once a result arrives.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Volatile so a write from another thread is seen by isNewStreamUri.
	 */
	volatile String lastBadStreamUri;
	/**
	 * True when Playlist.isExpandable finds that the track arrays need the playlist manager
	 * service. In that case the list is loaded from or expanded into "Audio45139_playlist.json"
	 * instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	// Flag that tells us we should try to auto play the first track
	// when the playlist has finished loading.
	private boolean autoPlayFirst;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configRetained;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action from the options menu. It is null before the menu exists or when
	 * needRefreshAction removed the item; startRefreshSpinner then records the request in
	 * startProgressWhenReady instead.
	 */
	private MenuItem refreshItem;
	/**
	 * A spinner request made before refreshItem existed. onCreateOptionsMenu honours it once the
	 * item is found, and the flag is saved in the Bundle so it survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item is kept in the options menu; onCreateOptionsMenu removes it when
	 * false.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is up. Its OK button and cancel listener reset it, and onPrepareDialog
	 * skips filling the dialog when it is false.
	 */
	boolean showingTrackInfo;
	// Playlist that we want played (or are playing)
	private Playlist playlist;
	private CacheSyncTask cacheWorker;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate replaces it with AudioTitles.defaultSourceId. Share text falls back to
	 * that source's name.
	 */
	int sourceId = -1;
	/**
	 * pendingRequestCode holds one of the MENU_GROUP sound constants and pendingItemId the
	 * playlist position, while a sound request waits for a permission or the settings screen. Both
	 * go back to -1 after each outcome: grant, refusal, cancel or settings result.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast toast = null;
	/**
	 * Default tint until applyToolbarColors resolves a colour from the toolbar theme or the
	 * swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * playerBindPending is set as soon as bindService is called and playerBound once the
	 * connection arrives. onStart checks both so it binds only once, and onStop unbinds in either
	 * state because bindService was already called.
	 */
	private boolean playerBound = false;
	private boolean playerBindPending = false;
	/**
	 * These flags gate both the context menu entries and their handling in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Phase of the paused-time blink; the blinker's runnable flips it on every tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posts run on the UI thread. showTrackInfoDialog and
	 * onPrepareDialog use it to touch dialogs from lookup callbacks.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra. It is played once both the service and
	 * the playlist are ready (onServiceConnected or updatePlaylistAdapter) and then reset to -1,
	 * so it plays only once.
	 */
	private int autoPlayIndex = -1;

	/**
	 * The name of the preference key used to store the last list position.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * Stored next to LIST_INDEX_KEY in the activity's own preferences by saveListState.
	 */
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	/**
	 * The sound group ids 1 to 4 double as permission request codes, so requestStoragePermission
	 * and onRequestPermissionsResult switch on the same values. Each context menu item carries its
	 * group here and its playlist position as the item id.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = MENU_GROUP_RINGTONE + 1;
	private static final int MENU_GROUP_ALARM_SOUND = MENU_GROUP_NOTIFICATION_SOUND + 1;
	private static final int MENU_GROUP_SHARE = MENU_GROUP_ALARM_SOUND + 1;
	/**
	 * The remaining groups use fixed values: 6 for track info and 11 to 19 for the download and
	 * playback entries.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_START_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_START_DOWNLOAD = 12;
	private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE_CACHED = 19;

	/**
	 * Connection to AudioService. On connect it reconciles the service's playlist with this
	 * screen's list and performs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceRef.get() may yield null, so the later steps check playerService again before
			// using it.
			playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			playerBound = true;

			// The UI is refreshed first, so seek bar and buttons show the service's state before
			// any track is started below.
			refreshPlayerUi();

			// A service paused on this screen's list resumes the blinking time, as the Paused
			// broadcast would.
			if (playerService != null && isPlayingCurrentPlaylist()
					&& playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Three cases follow. If the service holds a non-empty list matching this one, the
			// screen adopts the service's instance so both share position and state. If the
			// service's list is null or empty, it receives this screen's list. A different
			// non-empty list is left untouched.
			if (playlist != null && playerService != null) {
				Playlist list = playerService.getPlaylist();
				if (list != null && list.size() != 0) {
					if (playlist.isSameAs(list)) {
						playlist = list;
						// Index 0 and auto start off, the same settings playTrack gives the
						// service whenever it hands over a list.
						playerService.currentPlaylistIndex = 0;
						playerService.setAutoStart(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(list);
						}
					}
				} else {
					// The service is ready for a new list
					playerService.setPlaylist(playlist);
					// Same settings as in the adopted-list branch above.
					playerService.currentPlaylistIndex = 0;
					playerService.setAutoStart(false);
				}
				
				// An explicit index from the intent wins over autoPlayFirst. Both are cleared, so
				// a reconnect later does not replay the track.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayFirst = false;
				} else
				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Indicators are redrawn now because getShuffleMode and getRepeatMode can read the
			// service's modes once it is bound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			playerBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. Once connected, the service's current file is set and this
	 * screen's own cache file is merged in.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The order matters: the shared file name is set first, then the activity-specific
			// file "Audio45139_cache.dat" is loaded and merged into it.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio45139_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping the worker on disconnect keeps later code from using a cache that is gone.
			cacheWorker = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the time if blinkOn is set and hides it otherwise, then flips
			// blinkOn, so the view alternates. resetTimeBlink stops the timer and forces the view
			// visible.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself only while isPlaying(), so pausing or stopping ends the loop
			// without an explicit removal; refreshPlayerUi starts it again.
			if (playerService != null) {
				if (seekBar != null) {
					int newPosition = playerService.getCurrentPosition();
					// A position of -1 means the service has none. The bar is still given -1, but
					// the label shows "0:00" instead of a formatted time.
					if (newPosition != -1) {
						seekBar.setProgress(newPosition);
						setCurrentTime(TimeFormat.formatMillis(newPosition));
					} else {
						seekBar.setProgress(newPosition);
						setCurrentTime("0:00");
					}
					
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		// The style "material" is passed through; the checker only tests isTaskRoot.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Class names for the base drawer. The base pairs each one by index with
		// R.array.activity_000_titles.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Get the title of this activity to be used for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio45139_activity_title);
	}
	
	@Override
	protected void setContentView() {
		// The base setContentView(int) inflates audio_main into its frame's content area and sets
		// up the toolbar and drawer, so the views below exist after super.onCreate.
		setContentView(R.layout.audio_main);
	}
	
	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate calls setContentView(), so every findViewById after this line sees the
		// audio_main layout.
		super.onCreate(savedInstanceState);
		// All three receivers in onStart register through this manager, so it must be set before
		// onStart runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio45139_activity_title);
		
		// Inflate the music control buttons.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			// The stub may be absent from the layout, hence the null check above.
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			// A null result hides the stub, leaving the screen without controls; every button
			// lookup below checks for null.
			if (inflatedView == null) {
				// hide the viewstub if it couldn't be inflated.
				musicControls.setVisibility(View.GONE);
			}
		}
		
		// Set up the play, pause, etc. buttons
		if (playButton == null) {
			// The buttons are looked up only if not already cached; updatePlayPauseButtons uses
			// the same cache.
			playButton = findViewById(R.id.play);
		}
		// A single onClick handles all the control buttons and tells them apart by view id.
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up the list
		recycler = findViewById(R.id.recycler);
		// Rows never change the RecyclerView's own size, so it can skip remeasuring itself when
		// the adapter changes.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		
		// Keeps a sourceId already set; only the -1 default is replaced.
		if (this.sourceId == -1)
			this.sourceId = AudioTitles.defaultSourceId(this);
		
		// True when a track info dialog was open or a lookup was pending before recreation; it
		// makes the playlist load below ignore the cached file's age.
		boolean getTrackInfo;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			getTrackInfo = this.showingTrackInfo;
			// The key name is used as it stands; onSaveInstanceState writes the same key.
			this.lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item counts as a pending dialog even if showingTrackInfo was
			// false.
			if (this.pendingTrackInfoItem != null) {
				getTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// The restored title is reapplied at once, so the bar does not flash the no-track text
			// before the service binds.
			if (this.statusText != null) {
				setTrackTitle(statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			getTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which disables the index-based auto-play.
			this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}
		// Reset on every create; only code that sets it later enables first-track auto-play.
		this.autoPlayFirst = false;

		// If the manager is idle, this screen starts its own load or builds the list. If it is
		// already loading or expanding, the screen only restores its flags and waits for the
		// broadcast.
		if (!Audio45139_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable arrays route the list through the manager; otherwise the arrays are
			// turned into tracks here.
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio45139_track_types, R.array.Audio45139_track_files);
			if (playlistExpandable) {
				// The refresh action appears only for expandable lists, since only those can be
				// re-expanded.
				this.needRefreshAction = true;
				// A one-day maximum age. 0 is passed instead when the track info dialog is open or a
				// lookup is pending.
				requestPlaylistLoad(!showingTrackInfo && !getTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Builds the list directly from the four parallel resource arrays (files, titles,
				// descriptions, types), indexed together.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same name and settings as the builder in expandPlaylist, so isSameAs can match
				// lists from either path.
				builder.playlistName = "Audio45139/playlist_1";
				builder = builder.addTracks(this,
									  R.array.Audio45139_track_files,
									  R.array.Audio45139_track_titles,
									  R.array.Audio45139_track_descriptions,
									  R.array.Audio45139_track_types);
				// Shuffle and repeat modes come from this screen's preferences, so a rebuilt list
				// keeps the user's choice.
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = this.getClass().getName();
				this.playlist = builder.build();
				// On a fresh instance playerService is still null, so the auto-play step in
				// updatePlaylistAdapter returns early and onServiceConnected does it.
				updatePlaylistAdapter();
			}
		} else {
			// If the saved instance state was null, then we will specify
			// that the playlist is expandable if it has the codes for it.
			if (savedInstanceState == null) {
				// The chained assignment sets both flags to the same value.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio45139_track_types, R.array.Audio45139_track_files);
			}
			// If an expansion is already running, the spinner is requested now; it takes effect
			// once the menu exists.
			if (Audio45139_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// A null ad layout makes AdManager.loadBanner do nothing.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation is recorded in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		
		// -1 selects the toolbar theme's colours. The base onPostCreate later calls
		// onToolbarSwatchReady, which applies them again.
		applyToolbarColors(-1);
	} // end of onCreate
	
	// A value of -1 means the colors are taken from the toolbar theme.
	private void applyToolbarColors(int toolbarPrimaryColor) {
		// With -1, the primary colour comes from the resolved toolbar theme. If no theme resolves
		// (id 0), primaryColor keeps its current value.
		if (toolbarPrimaryColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeData(this, toolbarThemeId));
			}
		} else {
			primaryColor = toolbarPrimaryColor;
		}
		// The secondary colour equals the primary unless a toolbar theme exists, in which case the
		// theme derives it from the primary.
		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeData(this, toolbarThemeId), primaryColor);
		}
		// Primary tints play, pause, previous, next and both time labels and the title. Secondary
		// tints only the shuffle and repeat indicators, which updateShuffleIndicator and
		// updateRepeatIndicator recolour by mode.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}
	
	// The background color of the music_controls follows the toolbar swatch.
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// The base passes -1 when the toolbar background is not a ColorDrawable; the bar then
		// keeps its layout background.
		if (toolbarColor != -1) {
			swatchColor = toolbarColor;
			// Cast to LinearLayout; the lookup uses the same id as the stub inflated in onCreate.
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		// The base always passes -1 as textColor, so this applies the theme colours.
		applyToolbarColors(textColor);
	}
	
	@Override
	public void onStart() {
		// Runs on every return to the foreground and rebuilds what onStop tore down.
		super.onStart();

		// Read afresh in case preferences changed while the screen was stopped.
		playerMode = PodcastPreferences.getPlayerMode(this);

		// Connect to the player service if it wasn't connected already.
		if (!playerBound && !playerBindPending) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			playerBindPending = true;
			// PLAYER_TYPE 0 is also sent by the play button and by the download-and-play intent.
			final Intent playerIntent = new Intent("com.telretra.tigrignaaudiobible.audio.action.START", null, 
					this, AudioService.class);
			// Same extra and value as those intents.
			playerIntent.putExtra("com.telretra.tigrignaaudiobible.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; playerConnection receives
			// it.
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register a receiver to receive broadcasts from the audio service
		if (playerReceiver == null) {
			// Receivers are created only when null. onStop unregisters them and sets them to null,
			// so each start registers exactly one of each.
			IntentFilter actions = new IntentFilter("com.telretra.tigrignaaudiobible.broadcast.STATE_CHANGED");
			actions.addAction("com.telretra.tigrignaaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			actions.addAction("com.telretra.tigrignaaudiobible.broadcast.POSITION_CHANGED");
			actions.addAction("com.telretra.tigrignaaudiobible.broadcast.TRACK_CHANGED");
			actions.addAction("com.telretra.tigrignaaudiobible.broadcast.ERROR");
			
			// The category is added to the filter.
			actions.addCategory(Intent.CATEGORY_DEFAULT);
			playerReceiver = new AudioServiceReceiver();
			
			if (playerReceiver != null) {
				broadcastManager.registerReceiver(playerReceiver, actions);
			}
		}
		
		// Register a receiver to receive broadcasts from the ringtone service
		if (ringtoneReceiver == null) {
			IntentFilter actions = new IntentFilter("com.telretra.tigrignaaudiobible.SetRingtoneService.RINGTONE_SET");
			actions.addAction("com.telretra.tigrignaaudiobible.SetRingtoneService.ERROR");
			
			actions.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, actions);
			}
		}
		
		// Register a receiver to receive broadcasts from the playlist manager
		if (playlistReceiver == null) {
			// These actions carry the playlist manager's prefix; PlaylistManagerReceiver tells
			// them apart.
			IntentFilter actions = new IntentFilter("com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.broadcast.PLAYLIST_LOADED");
			actions.addAction("com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			actions.addAction("com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.broadcast.PLAYLIST_SAVED");
			actions.addAction("com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			actions.addAction("com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.broadcast.ERROR");
			
			actions.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, actions);
			}
		}

		// With a previously bound service this redraws at once; otherwise the controls show the
		// no-track state until the connection arrives.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		// Only expandable lists react to a restart, by checking the manager's status.
		super.onRestart();
		// AdManager.onActivityRestart resumes the ad network.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			// EXPANDED re-runs expandPlaylist; SAVED reloads the saved file with a one-day maximum
			// age. Other statuses do nothing here.
			PlaylistStatus status = Audio45139_PlaylistManager.readStatus(this);
			// Returning here skips the SAVED check, which cannot match anyway.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			// The load's result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
		// The list position and playback state are saved on every pause, so restoreListScroll
		// finds them after any kind of return.
		super.onPause();

		saveListState();

		// Cleared here after being set in onRetainCustomNonConfigurationInstance.
		configRetained = false;
	} // end of onPause
	
	/**
	 * Loads the banner ad after the delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		// The base onPostCreate calls this once after creation.
		super.onDelayedAdLoad();
		
		// A null ad layout makes loadBanner do nothing.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		// Tears down in reverse of onStart: save, cancel work, unbind, unregister, then drop
		// cached views.
		super.onStop();

		// Save the most recent version of the playlist,
		// but not while it is saving or expanding.
		if (playlistExpandable && !Audio45139_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is saving or expanding, so two writes of the same file do
			// not overlap.
			savePlaylist();
		}

		// The sync task is cancelled with interruption and dropped.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// Release the player
		if (playerBound || playerBindPending) {
			// Unbinding also covers a bind still pending, because bindService was already called
			// for it.
			unbindService(playerConnection);
			playerBound = false;
			playerBindPending = false;
		}

		// Unregister the receiver that receives broadcasts from the player service
		if (playerReceiver != null) {
			// Each receiver is unregistered and set to null so onStart registers a fresh one.
			broadcastManager.unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}

		// Unregister the receiver that receives broadcasts from the ringtone service
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so the next refreshPlayerUi finds them again; a null titleView
		// also makes it rewrite the title.
		titleView = null;
		seekBar = null;

		// Collapses the action view if the menu exists and clears any deferred spinner request.
		stopRefreshSpinner();
	}
	
	@Override
	public void onDestroy() {
		// A lookup still running is cancelled so its callback does not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		// Only the reference is dropped here; onStop has already unbound.
		playerService = null;

		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Lets code know the instance is being kept across a configuration change until the next
		// onPause.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle state) {
		// Every key written here is read back in onCreate under the same name.
		super.onSaveInstanceState(state);

		// A pending lookup is saved so onCreate can treat it as an open dialog.
		if (this.pendingTrackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		// The key name is used as it stands, matching onCreate.
		state.putString("LastBad7Html", this.lastBadStreamUri);
		state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// last stored offset is written.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Strings may be null; onCreate then reads them back as null.
		state.putString("TrackInfoTitle", this.trackInfoTitle);
		state.putString("TrackInfoAlbum", this.trackInfoAlbum);
		state.putString("TrackInfoArtist", this.trackInfoArtist);
		state.putString("TrackInfoYear", this.trackInfoYear);
		state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", this.trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", this.needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		state.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// Sent to the manager's EXPAND action on the application context. The result comes back as
		// a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent intent = new Intent("com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio45139_PlaylistManager.class);
		// The manager receives a list with no tracks, only name, source, modes and class name; it
		// fills the tracks from the resource ids below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistName = "Audio45139/playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		// Set before startService so the manager finds it when it handles the intent.
		Audio45139_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio45139_track_files);
		intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio45139_track_titles);
		intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio45139_track_descriptions);
		intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio45139_track_types);
		// Same file name as requestPlaylistLoad and savePlaylist, so the expanded list is what
		// later loads read.
		intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.FILENAME", "Audio45139_playlist.json");
		// The manager saves the result itself, so PLAYLIST_EXPANDED does not call savePlaylist as
		// PLAYLIST_LOADED does.
		intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startService(intent);
		startRefreshSpinner();
	}
	
	// The playlist might have loaded; auto play the requested track if needed.
	private void updatePlaylistAdapter() {
		// recycler is set in onCreate, so this only returns early when called before it.
		if (recycler == null) return;
		
		// The adapter is created once and given this screen as click, menu and playback listener;
		// later calls only swap its playlist.
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio45139));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		
		// Scroll recycler back to where we were.
		restoreListScroll();
		
		// Auto-play needs both the list and the service. Without the service, onServiceConnected
		// performs it later.
		if (playlist == null || playerService == null) return;
		
		// A track starts only if the service is stopped, or paused on a different list. Example:
		// service paused on this same list, autoPlayIndex 3: nothing plays, but the index is still
		// cleared.
		if (autoPlayIndex >= 0) {
			// isSameAs compares this list with the service's current list.
			boolean isSameList = playlist.isSameAs(playerService.getPlaylist());
			if (playerService.isStopped()
					|| (playerService.isPaused() && !isSameList)) {
				playTrack(autoPlayIndex);
			}
			// Cleared whether or not the track started, so each requested index is tried once.
			autoPlayIndex = -1;
		} else {
			// Without an index, first-track auto-play runs only when autoPlayFirst was set.
			if (!autoPlayFirst) return;
			
			boolean isSameList = playlist.isSameAs(playerService.getPlaylist());
			if (playerService.isStopped()
					|| (playerService.isPaused() && !isSameList)) {
				playTrack(0);
			}
		}
		
		// Reached after either branch that did not return, ending any pending first-track request.
		autoPlayFirst = false;
	}
	
	@Override
	public final void onPlaylistItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;
		
		playTrack(position);
	}
	
	private void playTrack(int position) {
		// The list's current index moves even if the service is missing, so a later play button
		// press starts from this track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item is read through the adapter; with no adapter nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		// The whole list goes to the service and TRACK_INDEX picks the track, so next and previous
		// work within this list.
		if (item != null && playerService != null) {
			// Index 0 and auto start off, as onServiceConnected sets them.
			playerService.setPlaylist(playlist);
			playerService.currentPlaylistIndex = 0;
			playerService.setAutoStart(false);
			
			// The play action and class come from the service itself.
			final Intent playerIntent = new Intent(playerService.getPlayAction(), null, this,
					playerService.getClass());
			playerIntent.putExtra("com.telretra.tigrignaaudiobible.extra.TRACK_INDEX", position);
			
			startService(playerIntent);

			titleView = null;
			// If the service is not bound yet, binding is started and onServiceConnected refreshes
			// the UI; otherwise the UI is refreshed now.
			if (!playerBound) {
				playerBindPending = true;
				bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// titleView was cleared above, so this refresh rewrites the title from the service.
			refreshPlayerUi();
		}
	}
	
	private SharedPreferences getPrefs() {
		// A file shared under this fixed name for the repeat and shuffle modes. It is separate
		// from getPreferences, which holds this activity's list position.
		return getSharedPreferences("com.telretra.tigrignaaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Set the repeat mode to be used for the audio playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		
		// Applies the mode to the service, to this list, to the indicator and to preferences, then
		// shows the message.
		if (playerService != null) {
			playerService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		
		// commit() writes synchronously, so getRepeatMode reads the new value at once.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Set the shuffle mode to be used for the audio playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		
		// Only a change to SHUFFLE reorders this list; SEQUENTIAL just records the mode.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service may hold its own list. It is shuffled too unless it has the same tracks as
		// this list.
		Playlist serviceList = null;
		if (playerService != null) {
			serviceList = playerService.getPlaylist();
		}
		// When this screen has no list, the service's list is always shuffled in SHUFFLE mode.
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					// Don't shuffle the same list twice.
					&& (playlist != null
							? !serviceList.hasSameTracks(playlist)
							: true)) {
				serviceList.shuffle();
			}
		}

		// The indicator, preferences and toast follow the same order as in setRepeatMode.
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		
		// The preference falls back to OFF when unset, so the later branches run only when
		// getPrefs returns null.
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		// Fallback order: this list, then the service, then OFF.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else
			if (playerService != null) {
				repeatMode = playerService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		
		// Same order as getRepeatMode, ending in SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else
			if (playerService != null) {
				shuffleMode = playerService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
	 * name.
	 */
	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences prefs = getPrefs();
		// The default OFF name means an unset key still yields a mode, not null.
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}
	
	/**
	 * Same pattern as loadRepeatModePref, under the "PLAYLIST_MODE" key with a SEQUENTIAL default.
	 */
	private Playlist.ShuffleMode loadShuffleModePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}
	
	private void restoreListScroll() {
		// Activity-private preferences, written by saveListState.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// 0, the top of the list, when nothing was saved.
			int index = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	private void saveListState() {
		
		// Save the current scroll position of the list
		if (layoutManager != null) {
			// Use the first completely visible position.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, for example with an empty list, the top is stored.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			// Written only when layoutManager exists; an absent layout manager saves nothing.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, index);
					// The playback state name and current index are stored only when a list
					// exists.
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					// commit() writes synchronously, before the screen may be stopped.
					editor.commit();
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated before the base call, which adds no items.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When showShareAction is set, share is forced into the toolbar with its share icon.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is captured here; a spinner request deferred by startRefreshSpinner takes
		// effect now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// startRefreshSpinner clears startProgressWhenReady once refreshItem exists.
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base method returns true, so the menu is shown.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The radio items are checked from the current modes each time the menu opens.
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatMenu = repeat.getSubMenu();
			if (repeatMenu != null) {
				// OFF and any other mode check repeat_mode_off.
				int menuId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:{
					menuId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS:{
					menuId = R.id.repeat_mode_all;
					break;
				}
				default:
					break;
				}
				MenuItem repeatItem = repeatMenu.findItem(menuId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	// Handle button selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handled items return true. The repeat items fall to the base only without a list, and
		// the shuffle items fall to it after setting the mode.
		switch (item.getItemId()) {
		// Always answers with the no_current_track toast.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		}
		// The list position is saved before expanding, so restoreListScroll returns to it when
		// PLAYLIST_EXPANDED refills the list.
		case R.id.refresh: {
			saveListState();
			expandPlaylist();
			return true;
		}
		// Without a list, the repeat items fall through to the base handler.
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				return true;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				return true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				return true;
			}
			break;
		}
		// Share text: the service's now-playing text plus its item's uri if it has a track, else
		// this list's current item, else the source name. Example: now-playing "Song" and uri "u"
		// give listening_to("Song") + " u".
		case R.id.share: {
			String nowPlaying = "";
			// The now-playing text is used only when it is non-empty and not the no_track string.
			if (playerService != null && playerService.hasTrack()) {
				String trackInfo = playerService.getNowPlayingText();
				if (trackInfo != null && trackInfo.length() > 0
					&& !trackInfo.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, trackInfo);
				}
				AudioItem currentItem = playerService.getCurrentItem();
				if (currentItem != null && currentItem.hasUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			} else
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
			// Falls back to the source name for sourceId.
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AudioTitles.sourceName(this, sourceId));
			}
			
			// A plain ACTION_SEND with the text as EXTRA_TEXT.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			return true;
		}
		// Shuffle items fall through to the base method after setting the mode.
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			break;
		}
		// Sends the service's stop action; without a service nothing happens but the item still
		// counts as handled.
		case R.id.stop: {
			if (playerService != null) {
				startService(new Intent(playerService.getStopAction(), null, this, 
						playerService.getClass()));
			}
			return true;
		}
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns true iff the current list is being played.
	 * This will only be true if the service is defined
	 * and the playlist defined there matches the current list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// isSameAs compares lists, so a service playing an equal list rebuilt elsewhere also
		// counts.
		return playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist());
	}
	
	/*
	 * Adds the context menu items for a playlist entry.
	 */
	@Override
	public final void onCreatePlaylistItemMenu(ContextMenu menu, int position) {
		
		// Invalid positions get an empty menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Each entry's item id is the playlist position, which onContextItemSelected reads
				// back with getItemId.
				menu.add(MENU_GROUP_TRACK_INFO, position, 
						Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with a phone radio.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(MENU_GROUP_RINGTONE, position, 
						Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position,
						Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM_SOUND, position,
						Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, position, 
						Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		
		// The item id is the playlist position from onCreatePlaylistItemMenu; -1 is left to the
		// base.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		// Track info is handled before the switch and always counts as handled.
		int groupId = menuItem.getGroupId();
		if (groupId == MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					this.pendingTrackInfoItem = item;
					// Showing dialog 3 triggers onPrepareDialog, which starts the lookup for
					// pendingTrackInfoItem.
					showDialog(3);
				}
			}
			return true;
		}
		// Each sound group goes straight to the storage permission when settings are writable, or
		// to the write-settings screen first.
		switch (groupId) {
		case MENU_GROUP_RINGTONE: {
			if (ringtoneAllowed) {
				// Below API 23, canWriteSettings is always true, so only the storage permission is
				// requested.
				if (canWriteSettings()) {
					requestStoragePermission(MENU_GROUP_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
				}
			}
			break;
		}
		case MENU_GROUP_NOTIFICATION_SOUND: {
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(MENU_GROUP_NOTIFICATION_SOUND, position);
				} else {
					requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
				}
			}
			break;
		}
		case MENU_GROUP_ALARM_SOUND: {
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(MENU_GROUP_ALARM_SOUND, position);
				} else {
					requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, position);
				}
			}
			break;
		}
		// The share text for the chosen item falls back to the source name when empty.
		case MENU_GROUP_SHARE: {
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						String nowPlaying = buildNowPlayingText(item);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, AudioTitles.sourceName(this, sourceId));
						}
						
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									   Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
								   Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		}
		// Downloads the file and plays it afterwards: a play intent wrapped in a PendingIntent
		// goes to the cache service, which fires it when the download finishes.
		case MENU_GROUP_START_DOWNLOAD_AND_PLAY: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				// Only remote, non-live items are downloaded.
				if (item != null && item.isRemote()
						&& (!item.trackType.isLiveStream())) {
					// Separate RequestCodes.next() values keep this PendingIntent and the load
					// PendingIntent below distinct.
					int playRequestCode = RequestCodes.next();
					Playlist list = this.playlist;
					String trackTitle = item.title;
					// The play intent names this list's activity class and the manager prefix so
					// the service can tie the track back to this list.
					final Intent playerIntent = new Intent("com.telretra.tigrignaaudiobible.audio.action.PLAY", null, this,
							AudioService.class);
					playerIntent.putExtra("com.telretra.tigrignaaudiobible.extra.TRACK_INDEX", position);
					playerIntent.putExtra("com.telretra.tigrignaaudiobible.extra.PLAYER_TYPE", 0);
					if (list != null) {
						playerIntent.putExtra("com.telretra.tigrignaaudiobible.extra.PLAYLIST_ID", list.activityClassName);
					}
					playerIntent.putExtra("com.telretra.tigrignaaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
							Audio45139_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playerIntent.putExtra("com.telretra.tigrignaaudiobible.extra.TITLE", trackTitle);
					}
					// The play intent also carries a PendingIntent to reload
					// "Audio45139_playlist.json" through the manager.
					Intent loadIntent = Audio45139_PlaylistManager.createLoadIntent(this, "Audio45139_playlist.json");
					playerIntent.putExtra("com.telretra.tigrignaaudiobible.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					// Flags 0: the request code and intent identify the PendingIntent.
					PendingIntent playPendingIntent = PendingIntent.getService(this,
							playRequestCode, playerIntent, 0);
					
					if (playPendingIntent != null) {
						// A bound cache service is called directly; otherwise the DOWNLOAD intent
						// carries the same autoplay PendingIntent.
						if (cacheService != null) {
							cacheService.downloadFileWithOptions(item.uri, false, true, playPendingIntent);
						} else {
							// The DOWNLOAD intent goes to the application context with FROM_URI,
							// AUTOPLAY and AUTOPLAY_INTENT.
							final Intent cacheIntent = new Intent("com.telretra.tigrignaaudiobible.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(cacheIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		// Same as above without playback: AUTOPLAY is false and no PendingIntent is built.
		case MENU_GROUP_START_DOWNLOAD: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isRemote()
						&& (!item.trackType.isLiveStream())) {
					if (cacheService != null) {
						cacheService.downloadFile(item.uri, false);
					} else {
						Intent intent = new Intent("com.telretra.tigrignaaudiobible.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI", item.uri);
						intent.putExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		}
		// Cancelling needs the bound cache service; there is no intent fallback.
		case MENU_GROUP_STOP_DOWNLOAD: {
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		}
		// Both play groups do the same as tapping the row.
		case MENU_GROUP_PLAY_TRACK: {
			playTrack(position);
			break;
		}
		case MENU_GROUP_PLAY: {
			playTrack(position);
			break;
		}
		// Pause and stop act only when the service plays this list and the chosen position is its
		// current track.
		case MENU_GROUP_PAUSE: {
			// Same guard is used by MENU_GROUP_STOP and the rewind branch.
			if (playerService != null && playlist != null
					&& this.playlist.isSameAs(playerService.getPlaylist())
					&& this.playlist.isCurrentIndex(position)) {
				playerService.currentPlaylistIndex = 0;
				playerService.setAutoStart(false);
				startService(new Intent(playerService.getPauseAction(), null, this, 
						playerService.getClass()));
			}
			break;
		}
		case MENU_GROUP_STOP: {
			if (playerService != null && playlist != null
					&& this.playlist.isSameAs(playerService.getPlaylist())
					&& this.playlist.isCurrentIndex(position)) {
				playerService.currentPlaylistIndex = 0;
				playerService.setAutoStart(false);
				startService(new Intent(playerService.getStopAction(), null, this, 
						playerService.getClass()));
			}
			break;
		}
		// On the current track the service seeks to 0 and the cache progress is cleared; other
		// tracks only have their cache progress cleared, which needs the cache service.
		case MENU_GROUP_REWIND: {
			if (playerService != null && playlist != null) {
				boolean rewound = false;
				// Only the track the service is playing from this list seeks in the player.
				if (this.playlist.isSameAs(playerService.getPlaylist())
						&& this.playlist.isCurrentIndex(position)) {
					playerService.currentPlaylistIndex = 0;
					playerService.setAutoStart(false);
					playerService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(this.playlist.getUri(position), 0);
					}
					rewound = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(this.playlist.getUri(position), 0);
					rewound = true;
				}

				// The list is redrawn only if something was reset, so the row shows its new
				// progress.
				if (rewound) {
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		// A bound cache deletes directly; otherwise a DELETE intent goes to the service.
		case MENU_GROUP_DELETE_CACHED: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(item.uri);
					} else {
						Intent intent = new Intent("com.telretra.tigrignaaudiobible.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}
	
	private void requestStoragePermission(int requestCode, int position) {
		// Saved first, because the rationale dialog and the system prompt return asynchronously
		// and need the group and position.
		this.pendingRequestCode = requestCode;
		this.pendingItemId = position;
		
		// Not yet granted: show the rationale dialog if Android asks for one, else request
		// directly; the answer arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// OK requests the permission with the saved group as request code. Cancel, back
				// and any other button clear the pending request.
				final DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio45139.this, new String[] 
									{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				};
				// Dismissing the dialog clears the pending request too.
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clicker, cancelListener);
			} else {
				// The request code is the menu group, which onRequestPermissionsResult switches
				// on.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						requestCode);
			}
		} else {
			// Already granted: pendingItemId was set from position above, so the sound is set now
			// and the pending request cleared.
			switch (requestCode) {
			case MENU_GROUP_RINGTONE: {
				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case MENU_GROUP_NOTIFICATION_SOUND: {
				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case MENU_GROUP_ALARM_SOUND: {
				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
			}
			// Cleared after the switch, whether or not a sound was set.
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Show a dialog that is either OK or Cancel.
	 * Useful for requesting permissions.
	 *
	 * @param message - The message to be displayed.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clicker, 
			DialogInterface.OnCancelListener cancelListener) {

		// OK and Cancel share one listener, which tells them apart by the button id.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clicker)
				.setNegativeButton(android.R.string.cancel, clicker)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only the three sound groups are handled here; other codes go to the base.
		switch (requestCode) {
		case MENU_GROUP_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case MENU_GROUP_NOTIFICATION_SOUND: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case MENU_GROUP_ALARM_SOUND: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		// Cleared after every result, grant or refusal.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int position) {
		// Saved for onActivityResult, which resumes the storage step after the settings screen.
		this.pendingRequestCode = requestCode;
		this.pendingItemId = position;

		// OK opens this app's write-settings page; Cancel or dismissal drop the pending request.
		final DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					// The package URI names this app so the settings screen opens on its entry.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.telretra.tigrignaaudiobible"));
					// The result comes back in onActivityResult with request code 50.
					Audio45139.this.startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;
				}
			}
		};
		// Dismissing the dialog clears the pending request.
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		};
		// The message asks the user to allow writing system settings.
		showConfirmDialog(getString(R.string.write_settings_permission_request), clicker, cancelListener);
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 (M).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		// Earlier versions grant writing settings at install.
		return true;
	}
	

	void showTrackInfoDialog(final AudioItem item, final MediaInfo info) {
		// Called by lookup callbacks once info is ready; the lookup counts as finished, so both
		// fields are cleared before posting.
		trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		
		// removeDialog must be done on the UI thread!
		if (handler != null) {
			// Posted to the UI thread, where removeDialog and showDialog must run.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Get rid of the loading ProgressDialog.
					removeDialog(3);
					
					// Only the exact instance returned by MediaInfo.empty() counts as empty,
					// since this is an identity comparison.
					if (info == null || info == MediaInfo.empty()) {
						// With no info, the title is just the item's title and the stream section
						// is emptied, so onPrepareDialog hides it.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// The platform line separator joins the stream lines.
						String newLine = System.getProperty("line.separator");
						// With a song title, the dialog title is item title, blank line, song
						// title. Example: "Radio" and "Tune" give "Radio", an empty line, then
						// "Tune".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine
								+ newLine + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero streamStatus field selects the online status text.
						trackInfoShoutcast = getString(info.streamStatus != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
							+ newLine
							+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)
							+ newLine
							+ getString(R.string.metadata_peak_listeners,
								info.peakListeners)
							+ newLine
							+ getString(R.string.metadata_max_listeners,
								info.maxListeners)
							+ newLine
							+ getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					// Artist, album and year are emptied, so those sections stay hidden; only the
					// title, stream and description sections can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Comes from the playlist item, not from the lookup.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The dialog is shown with showingTrackInfo set, so onPrepareDialog fills it.
					showDialog(2);
				}
			});
		}
	}

	private boolean isNewStreamUri(String fileUri) {
		// Null uris count as not new, so a live stream with no uri opens without a lookup.
		return fileUri != null && !fileUri.equals(lastBadStreamUri);
	}

	/**
	 * Clears the pending lookup, as showTrackInfoDialog does first, and the trackInfo* fields.
	 */
	void resetTrackInfo() {
		// Also clears the text fields, so the next dialog 2 shows only the no-title text until
		// they are set again.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoTitle = null;
		trackInfoArtist = null;
		trackInfoAlbum = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
	}

	/**
	 * Shows dialog 2 from the trackInfo* fields. onPrepareDialog fills its views when they exist.
	 */
	void populateTrackInfo() {
		// Setting the flag first lets onPrepareDialog fill the dialog.
		showingTrackInfo = true;
		showDialog(2);
	}

	void prepareTrackInfoDialog() {
		// The next dialog 2 starts at the top.
		trackInfoScrollY = 0;
	}
	
	@Override 
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Managed dialogs: each id is created once and reused until removeDialog(3) discards the
		// progress dialog, so the next showDialog(3) creates a new one.
		switch (id) {
		// The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
		// reach its children.
		case 2:{
			LayoutInflater inflater = LayoutInflater.from(this);
			// A null parent is passed because AlertDialog supplies the container.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// OK and cancel both clear showingTrackInfo, so the dialog does
								// not reappear after recreation.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;}
		// An indeterminate spinner; onPrepareDialog starts the lookup that ends it.
		case 3:{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the lookup and removes the dialog, so the next request builds a new
			// one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// With no lookup running, cancelling does nothing more.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			// Other ids are left to the base activity.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs every time a managed dialog is shown, so dialog 2 is refilled and dialog 3 restarts
		// its lookup each time.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Returns when no info is being shown or the view was never inflated.
			if (!showingTrackInfo || this.trackInfoView == null) {
				return;
			}
			// An empty or null title shows the track_has_no_title text instead.
			TextView textView = this.trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}

			String sectionText;
			View divider;
			View heading;

			// Each section shows heading, divider and text only when its string is non-empty;
			// otherwise all three are GONE. The same rule repeats for album, year, stream and
			// description.
			sectionText = trackInfoArtist;
			heading = this.trackInfoView.findViewById(R.id.artist_heading);
			divider = this.trackInfoView.findViewById(R.id.artist_line);
			textView = this.trackInfoView.findViewById(R.id.artist_text);
			if (sectionText != null && sectionText.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(sectionText);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Album section, same rule as artist.
			sectionText = trackInfoAlbum;
			heading = this.trackInfoView.findViewById(R.id.album_heading);
			divider = this.trackInfoView.findViewById(R.id.album_line);
			textView = this.trackInfoView.findViewById(R.id.album_text);
			if (sectionText != null && sectionText.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(sectionText);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Year section, same rule.
			sectionText = trackInfoYear;
			heading = this.trackInfoView.findViewById(R.id.year_heading);
			divider = this.trackInfoView.findViewById(R.id.year_line);
			textView = this.trackInfoView.findViewById(R.id.year_text);
			if (sectionText != null && sectionText.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(sectionText);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Stream section, filled by showTrackInfoDialog from the stream counts.
			sectionText = trackInfoShoutcast;
			heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
			textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (sectionText != null && sectionText.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(sectionText);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Description section; only this one restores the scroll offset.
			sectionText = trackInfoDescription;
			heading = this.trackInfoView.findViewById(R.id.description_heading);
			divider = this.trackInfoView.findViewById(R.id.description_line);
			textView = this.trackInfoView.findViewById(R.id.description_text);
			if (sectionText != null && sectionText.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(sectionText);
					textView.setVisibility(View.VISIBLE);

					// Scroll back to the same place where it was
					// before dismissing the dialog.
					final ScrollView scrollview = this.trackInfoView.findViewById(R.id.scrollview);
					// Posting waits until the view is laid out, so scrollTo has a height to scroll
					// in.
					if (scrollview != null) {
						// Uses trackInfoScrollY as it stands when the post runs.
						scrollview.post(new Runnable() {
							@Override
							public void run() {
								scrollview.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else
		if (id == 3) {
			// Starts the lookup for the item chosen in onContextItemSelected or restored from the
			// Bundle.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams use StreamInfoTask; other tracks are read as an asset or through
				// CacheTask.
				if (item.trackType.isLiveStream()) {
					// For the uri stored in lastBadStreamUri, no stream lookup is made and the dialog
					// opens without metadata.
					if (isNewStreamUri(item.uri)) {
						// The item stays pending until the callback calls showTrackInfoDialog.
						this.pendingTrackInfoItem = item;
						// The callback holds this activity and the item, and reports back through
						// showTrackInfoDialog.
						final Audio45139_StreamTrackInfoCallback trackInfoCallback = new Audio45139_StreamTrackInfoCallback(this, item);
						StreamInfoTask getTrackInfoTask = new StreamInfoTask(trackInfoCallback);
						trackInfoTask = getTrackInfoTask;
						// The uri is passed to execute; the result returns through the callback.
						getTrackInfoTask.execute(item.uri);
					} else {
						// Show the info without stream metadata.
						showTrackInfoDialog(item, MediaInfo.empty());
					}
				} else {
					// File tracks use the file callback for both the asset task and the cache
					// task.
					this.pendingTrackInfoItem = item;
					final Audio45139_FileTrackInfoCallback trackInfoCallback = new Audio45139_FileTrackInfoCallback(this, item);
					
					// Assets are opened here on the UI thread; AssetInfoTask reads the tags and
					// closes the descriptor.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
						this.trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							// An empty or null folder leaves the uri as the asset path.
							String playlistFolder = playlist.audioFolder;
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								// Assets sit under the playlist's subfolder when one is set. For
								// example, audioFolder "a" and uri "b.mp3" open "a/b.mp3".
								fileName = playlistFolder + "/" + fileName;
							}
							// openFd throws IOException if the asset is missing or cannot be
							// opened as a descriptor.
							assetTask.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();
							// On failure the lookup is dropped and the error runnable is posted to
							// the UI thread.
							this.trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								// The runnable is built with this activity and the item.
								handler.post(new Audio45139_TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						CacheTask getTrackInfoTask = new CacheTask(trackInfoCallback);
						trackInfoTask = getTrackInfoTask;
						getTrackInfoTask.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					// No pending item: a runnable that clears the info is posted.
					handler.post(new Audio45139_ClearTrackInfoRunnable(this));
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used for the write settings screen.
		if (requestCode == 50) {
			// Continues the chain only if the user granted the setting and a request is still
			// pending; otherwise the request is dropped.
			if (canWriteSettings()) {
				// Both values must be set, since cancel paths reset them to -1.
				if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
					requestStoragePermission(this.pendingRequestCode, this.pendingItemId);
				}
			} else {
				// Setting not granted: the pending request is discarded.
				this.pendingRequestCode = -1;
				this.pendingItemId = -1;
			}
		}
		// Other request codes reach the base unchanged.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService() {
		// Defaults to true, so a missing TelephonyManager counts as a phone.
		boolean hasPhoneService = true;
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		// Only PHONE_TYPE_NONE marks the device as having no phone service.
		if (telephonyManager != null) {
			// Check if it is a phone
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
				hasPhoneService = false;
			}
		}
		return hasPhoneService;
	}
	
	private void setTrackAsSound(int position, int sound) {
		// Checks in order: mounted storage, a list, a valid index, not a live stream, and a phone
		// for ringtones. Each failure shows its own toast.
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				// Invalid positions give a null item and the could-not-get-item toast.
				item = (playlist.isValidIndex(position) 
						? playlist.getItem(position) : null);
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						String ringtoneStr = getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound));
						Toast.makeText(this, ringtoneStr, Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed without a phone; only the
						// ringtone type needs one.
						if (!hasPhoneService() && sound == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService gets the item, the list's audio folder and the
							// type; its result broadcasts reach SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.telretra.tigrignaaudiobible.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.telretra.tigrignaaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.telretra.tigrignaaudiobible.SetRingtoneService.RINGTONE_TYPE", sound);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound)), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	private String getSoundTypeName(int type) {
		// Maps the three RingtoneManager types to their display names.
		String name = null;
		
		switch (type) {
		case RingtoneManager.TYPE_ALARM:{
			name = getString(R.string.alarm_sound);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION:{
			name = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_RINGTONE:{
			name = getString(R.string.ringtone);
			break;
		}
		// Any other type throws, so callers must pass one of the three constants.
		default:{
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		}
		
		return name;
	}
	
	private static boolean isExternalStorageMounted() {
		// Only the MEDIA_MOUNTED state counts; read-only media does not.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (album, artist, year) uri" with only the present parts. Example: title
		// "T", album "A", no artist, year "1999", uri "u" gives "T (A, 1999) u", wrapped in
		// listening_to.
		String nowPlaying = "";
		
		if (item != null) {
			// Without a title, only the uri is used.
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				nowPlaying = item.title;
				// Parentheses appear only if at least one of album, artist or year is present.
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += (" (");
					// Parts are joined with ", " in the fixed order album, artist, year.
					if (hasAlbum) {
						nowPlaying += (album);
						if (hasArtist) {
							nowPlaying += (", "
								+ (artist));
						}
						if (hasYear) {
							nowPlaying += (", "
								+ (year));
						}
					} else
					if (hasArtist) {
						nowPlaying += (artist);
						if (hasYear) {
							nowPlaying += (", "
								+ (year));
						}
					} else
					if (hasYear) {
						nowPlaying += (year);
					}
					nowPlaying += ")";
				}
				// The uri is appended after a space.
				if (item.hasUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else
			if (item.uri != null && item.uri.length() > 0) {
				// Without a title, the uri alone is the text.
				nowPlaying = item.uri;
			}
		}
		
		// The result is always wrapped in listening_to.
		return getString(R.string.listening_to, nowPlaying);
	}
	

	/**
	 * Common click handler for the player control buttons.
	 */
	@Override
	public void onClick(View view) {
		
		// A null view is ignored; the branches below switch on the view id.
		if (view != null) {
			int viewId = view.getId();

			// Play hands the whole list to the service and starts at the list's current index, or
			// 0 when there is no list.
			if (viewId == R.id.play) {
				if (playerService != null) {
					// setAutoStart is not touched here, unlike in playTrack.
					playerService.setPlaylist(playlist);
					playerService.currentPlaylistIndex = 0;
					final Intent playerIntent = new Intent(playerService.getPlayAction(), null, this, 
							playerService.getClass());
					// TRACK_INDEX picks the track within the list just handed to the service.
					playerIntent.putExtra("com.telretra.tigrignaaudiobible.extra.TRACK_INDEX", 
							playlist != null ? playlist.getCurrentIndex() : 0);
					playerIntent.putExtra("com.telretra.tigrignaaudiobible.extra.PLAYER_TYPE", 0);
					startService(playerIntent);
				}
			} else if (viewId == R.id.pause) {
				if (playerService != null) {
					final Intent playerIntent = new Intent(playerService.getPauseAction(), null, this, 
							playerService.getClass());
					startService(playerIntent);
				}
			} else if (viewId == R.id.stop) {
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null, this, 
							playerService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this list, previous goes to the service; otherwise only
				// this list's current index moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					final Intent playerIntent = new Intent(playerService.getPreviousAction(), null, this, 
							playerService.getClass());
					startService(playerIntent);
				} else {
					// Without a list, the no-playlist toast is shown.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				// Next mirrors previous, advancing with MANUAL as the reason.
				if (isPlayingCurrentPlaylist()) {
					final Intent playerIntent = new Intent(playerService.getNextAction(), null, this, 
							playerService.getClass());
					startService(playerIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
									getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
									getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:{
					setRepeatMode(Playlist.RepeatMode.OFF, 
									getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
				}
			}
		}
	}
	
	private void startRefreshSpinner() {
		// Expands the refresh item's action view if the menu exists; otherwise the request waits
		// in startProgressWhenReady.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// onCreateOptionsMenu checks this flag and starts the spinner once the item is found.
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshSpinner() {
		// Clears the deferred request as well, so a menu created later does not start the spinner.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes the player user interface (UI).
	 * This updates the view to represent the current playback state.
	 */
	private void refreshPlayerUi() {
	
		// Everything here depends on the seek bar; a layout without one leaves the controls
		// untouched.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only while the service plays this list; otherwise they reset
			// to the no-track state.
			if (playerService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				
				// Position and duration come from the service, with -1 shown as "0:00".
				if (playerService.hasTrack()) {
					seekBar.setMax(playerService.getDuration());
					// The title is replaced only when the view is not cached, no text is set, or
					// the text is the no_track string, so an error or status text survives a
					// refresh.
					if (this.titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(playerService.getNowPlayingText());
					}
					// A position of -1 sets progress 0 and shows "0:00".
					int position = playerService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = playerService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.formatMillis(duration));
					} else {
						setTotalTime("0:00");
					}
					
					// Restarts the once-a-second progress loop while playing.
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on every refresh. It seeks only when the change comes from
				// the user and the service plays this list.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
		
							@Override
							public void onProgressChanged(
									SeekBar seekBar,
									int progress,
									boolean fromUser) {
								// The time label follows the drag even when the service is not on
								// this list.
								if (fromUser && playerService != null) {
									if (isPlayingCurrentPlaylist()) {
										playerService.seekTo(progress);
									}
									setCurrentTime(TimeFormat.formatMillis(progress));
								}
							}
		
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
					});
				// Pause appears only while playing; updatePlayPauseButtons checks the list again.
				updatePlayPauseButtons(playerService.isPlaying());
			} else {
				// Not playing this list: disabled bar, zero times, the no_track title, no blink,
				// and redrawn rows.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();
				
				// Rows are redrawn so they no longer show a playing state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void requestPlaylistLoad(long maxAgeMillis) {
		// Asks the manager to load "Audio45139_playlist.json" no older than maxAgeMillis. 0 is
		// passed when a track info dialog was open or pending, and a one-day age otherwise.
		Intent intent = new Intent("com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.action.LOAD", null,
				this, Audio45139_PlaylistManager.class);
		intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.FILENAME", "Audio45139_playlist.json");
		// The age travels as a long extra.
		intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		// The manager's SAVE action writes the list set just below to the shared file name.
		Intent intent = new Intent("com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.action.SAVE", null,
				this, Audio45139_PlaylistManager.class);
		intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.FILENAME", "Audio45139_playlist.json");
		// Set before startService so the manager saves this list.
		Audio45139_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean toPause) {
		// Pause is shown only when asked and the service plays this list; play and pause are
		// always opposite.
		boolean showPause = (toPause && isPlayingCurrentPlaylist());
		
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		// SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other mode
		// reset the drawable and tint it secondary.
		ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffle) {
			case SEQUENTIAL:{
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			// Only the tint changes for SHUFFLE.
			case SHUFFLE:{
				shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default:{
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		// ONE_TRACK uses its own drawable; ONE_TRACK and ALL_TRACKS are tinted primary, OFF and
		// others secondary.
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeat) {
			case OFF:{
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			// The repeat-one drawable marks single-track repeat.
			case ONE_TRACK:{
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS:{
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default:{
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the text of one still showing instead
			// of queuing.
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
		// The view is looked up once and cached.
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so onSaveInstanceState keeps it.
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	/**
	 * Stops the time blinking and makes the current time visible.
	 */
	private void resetTimeBlink() {
		// Needs both the blinker and a looked-up time view.
		if (this.blinker != null && currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// True iff the cached file for the given path exists.
	private boolean hasCachedFile(String filePath) {
		// False without a cache service or a path; otherwise the cache service maps the path to a
		// file whose existence is checked.
		return cacheService != null && filePath != null && filePath.length() > 0
				&& new File(cacheService.getFilePath(filePath)).exists();
	}

	// Gives the service the newly loaded playlist, keeping its current track.
	private void updateServicePlaylist(Playlist list) {
		// Hands a freshly loaded list to the service, carrying over the service's current track
		// and playback state.
		if (playerService != null && list != null) {
			// With no service list, the new list is handed over directly.
			Playlist serviceList = playerService.getPlaylist();
			if (serviceList != null) {
				Playlist.beginSync();
				// If the service holds this screen's old list instance, the index mapping is
				// skipped and only the state is copied.
				if (!serviceList.isSameObject(playlist)) {
					// A service playing some other list is left alone.
					if (!serviceList.isSameAs(list)) {
						return;
					}
					// The service list's own index is kept when its item matches the service's
					// current item. Otherwise the current item is found in the new list by item,
					// then by uri. Example: the old index points elsewhere, the item sits at 5 in
					// the new list, so the new list gets index 5.
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.isSame(serviceList.getItem(currentIndex), playerService.getCurrentItem())) {
						AudioItem currentItem = playerService.getCurrentItem();
						if (currentItem != null) {
							// indexOf by item first, then by uri as a fallback.
							currentIndex = list.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = list.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// Set the list's current position to the same track
					if (list.isValidIndex(currentIndex)) {
						// An index of -1 or out of range leaves the new list's current index as it
						// was.
						list.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's playback state onto the new list.
				list.playbackState = playerService.getPlaybackState();
			}
			// The service gets the new list with its current index reset to 0.
			playerService.setPlaylist(list);
			playerService.currentPlaylistIndex = 0;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// The type reported to the analytics hooks.
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// This screen does not colour the window itself.
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		// A top screen: the toolbar's home button opens the drawer rather than going Up.
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Overridden with an empty body.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Both actions are received but change nothing on screen.
			String action = intent.getAction();
			if ("com.telretra.tigrignaaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else
			if ("com.telretra.tigrignaaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Receives the manager's results: a load, a missing file, an expansion, a save or an error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// PLAYLIST_LOADED adopts the manager's list and saves it again. PLAYLIST_NOT_LOADED
			// expands instead. PLAYLIST_EXPANDED adopts without saving and stops the spinner.
			String action = intent.getAction();
			if ("com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: true when a service exists and has no list
				// or one matching the old list. Without a service, it is false.
				boolean isSameList = playerService != null && (playerService.getPlaylist() == null 
						|| playerService.getPlaylist().isSameAs(playlist));
				// Modes are read before swapping lists, so the loaded list takes this screen's
				// saved modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// A null result from the manager leaves everything unchanged.
				Playlist list = Audio45139_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					// The list is replaced first, so updateServicePlaylist and the adapter see the
					// loaded one.
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					// Fill the list view with the items from the playlist.
					updatePlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back through the manager.
					savePlaylist();
					
					// The service gets the new list whenever it was on the old one or had none.
					if (isSameList) {
						playerService.setPlaylist(playlist);
						playerService.currentPlaylistIndex = 0;
					}
					// Refreshes the controls and resumes the blinking time if the service is
					// paused on this list.
					refreshPlayerUi();
					if (playerService != null && isPlayingCurrentPlaylist() 
							&& playerService.getPlaybackState() == 
								AudioService.PlaybackState.Paused) { 
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else
			if ("com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old file is rebuilt from the resources.
				expandPlaylist();
			} else
			if ("com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same order as PLAYLIST_LOADED without the save, since SAVE_AFTER_EXPANDING had
				// the manager save already.
				boolean isSameList = playerService != null && (playerService.getPlaylist() == null 
						|| playerService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Audio45139_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					// Fill the list view with the items from the playlist.
					updatePlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Same handover as for PLAYLIST_LOADED.
					if (isSameList) {
						playerService.setPlaylist(playlist);
						playerService.currentPlaylistIndex = 0;
					}
				}
				// Stopped even when no list came back.
				stopRefreshSpinner();
			} else
			if ("com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else
			if ("com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name arrives as a string extra; without it the error is ignored.
				String statusCode = intent.getStringExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
					case ERROR_SAVING:{
						break;
					}
					case ERROR_LOADING:{
						break;
					}
					// Only an expansion error stops the spinner; save and load errors are ignored.
					case ERROR_EXPANDING:{
						stopRefreshSpinner();
						break;
					}
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Receives broadcasts with an empty handler.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Keeps the controls in step with the player. Every action is ignored unless the service plays
	 * this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			// Checked before the action is read, so broadcasts about another list change nothing
			// here.
			String action = intent.getAction();
			// A stale broadcast from another list is ignored this way.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			// The state name goes through PlaybackState.valueOf; each state resets the controls as
			// it needs.
			if ("com.telretra.tigrignaaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				// Read as a string and turned into the enum below.
				String playbackStateName = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.STATE");
				AudioService.PlaybackState playbackState = AudioService.PlaybackState
						.valueOf(playbackStateName);
				// Preparing shows the new title and a pause button at time zero, before playback
				// starts.
				switch (playbackState) {
				case Preparing:{
					if (playerService != null) {
						setTrackTitle(playerService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTimeBlink();
					if (seekBar != null) { 
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				}
				// Stopped resets bar, time and buttons, and blanks a real title but leaves the
				// no_track text alone.
				case Stopped: {
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					resetTimeBlink();
					// A real title is blanked; the no_track text stays.
					if (statusText != null && 
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// Playing does a full refresh, which also restarts the progress loop.
				case Playing: {
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					resetTimeBlink();
					break;
				}
				// Paused shows play and starts the blinking time.
				case Paused: {
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				}
				default:
					break;
				}
				// Rows are redrawn after every state change so the current row shows its new
				// state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else
			if ("com.telretra.tigrignaaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// Jumps bar and label to the position in the broadcast, 0 when the extra is
				// missing.
				if (seekBar != null) {
					// SEEK_POSITION is in milliseconds, like the bar's progress.
					int seekPos = intent.getIntExtra("com.telretra.tigrignaaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormat.formatMillis(seekPos));
				}
			} else
			if ("com.telretra.tigrignaaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// If no service is playing and there is a non-blank
				// status text, clear the title.
				String newTitle = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped, a real title is
				// blanked instead of replaced.
				if (newTitle == null || newTitle.length() == 0) {
					newTitle = getString(R.string.no_track);
				} else
				if (playerService != null && playerService.getPlaybackState() == 
						 AudioService.PlaybackState.Stopped) {
					// Same blanking rule as the Stopped case above.
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						newTitle = "";
					}
				}
				setTrackTitle(newTitle);
			} else
			if ("com.telretra.tigrignaaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			} else
			if ("com.telretra.tigrignaaudiobible.broadcast.ERROR".equals(action)) {
				// The error message is shown in the title line until the next title change.
				String error = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the files present, the network and the player: it fixes saved
	 * and downloaded flags, restarts queued downloads, and marks the current track's play state.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		/**
		 * The activity whose list, services and recycler the task reads.
		 */
		Audio45139 activity;

		/**
		 * A true result redraws the rows unless the task was cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean returned by doInBackground.
			Boolean needRedraw = (Boolean)result;
			// Requires a recycler as well as a true result.
			if (!this.isCancelled() && needRedraw && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// Returns true when any cache entry changed, so onPostExecute redraws.
			boolean needRedraw = false;
			Playlist playlist = this.activity.playlist;
			// Does nothing without a list or a bound cache service.
			if (playlist != null && this.activity.cacheService != null) {
				final AudioCacheService cache = this.activity.cacheService;
				// Network checks are done once for the whole pass.
				boolean wifiAvailable = NetworkChecker.isWifiAvailable();
				boolean netAvailable = NetworkChecker.isOnline();
				// With a player, the play state of the current item is also tracked; without one
				// only the saved and downloaded flags are fixed.
				if (activity.playerService != null) {
					// See if the current list is the service's list
					boolean isCurrentList = playlist.isSameAs(activity.playerService.getPlaylist());
					// When the player is on another list, AudioItem.empty() is the item compared
					// against.
					AudioItem currentItem = isCurrentList 
							? activity.playerService.getCurrentItem() : AudioItem.empty();
					
					// The loop stops early when the task is cancelled.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) continue;
						String uri = audioItem.uri;
						// Compared against the player's current item.
						boolean isCurrent = audioItem.isSameItem(currentItem);
						// Only items the cache knows are checked for flags.
						if (cache.containsItem(uri)) {
							CacheItem item = cache.getItem(uri);
							// A saved item stays saved only while wifi is up and its file exists.
							if (item.saved) {
								// Otherwise the saved flag is cleared.
								if (!(wifiAvailable && activity.hasCachedFile(item.filePath))) {
									cache.setItemSaved(uri, false);
									needRedraw = true;
								}
							} else
							if (item.state == CacheItem.DownloadState.DOWNLOADED) {
								// A downloaded item becomes saved if wifi is up and the file
								// exists, and otherwise drops back to NONE; either way the rows
								// need redrawing.
								if (wifiAvailable && activity.hasCachedFile(item.filePath)) {
									cache.setItemSaved(uri, true);
								} else {
									cache.setItemState(uri, CacheItem.DownloadState.NONE);
								}
								needRedraw = true;
							}
							// The state is read after the flag updates above.
							CacheItem.DownloadState state = item.state;
							// Queued items restart their download only while online, and only
							// remote non-live items.
							if (netAvailable && state == CacheItem.DownloadState.QUEUED) {
								// Live streams are never downloaded.
								if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
									// The download is restarted with the same false flag as
									// MENU_GROUP_START_DOWNLOAD.
									cache.downloadFile(audioItem.uri, false);
								}
							} else
							if ((state == CacheItem.DownloadState.PLAYING 
									|| state == CacheItem.DownloadState.STREAMING)
									&& (!isCurrentList || !isCurrent)) {
								// A PLAYING or STREAMING mark on any item other than the player's
								// current one is reset to STOPPED.
								cache.setItemState(uri, CacheItem.DownloadState.STOPPED);
								needRedraw = true;
							}
						}
						// The current track is marked STREAMING or PLAYING while playing, PAUSED
						// while paused, and left alone when stopped.
						if (isCurrentList && isCurrent) {
							// isStreaming decides between STREAMING and PLAYING.
							if (activity.playerService.isPlaying()) {
								if (activity.playerService.isStreaming()) {
									cache.setItemState(uri, CacheItem.DownloadState.STREAMING);
								} else {
									cache.setItemState(uri, CacheItem.DownloadState.PLAYING);
								}
								needRedraw = true;
							} else
							if (activity.playerService.isPaused()) {
								cache.setItemState(uri, CacheItem.DownloadState.PAUSED);
								needRedraw = true;
							}
						}
					}
				} else {
					// Without a player only the saved and downloaded rules apply.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) continue;
						String uri = audioItem.uri;
						if (cache.containsItem(uri)) {
							CacheItem item = cache.getItem(uri);
							if (item.saved) {
								if (!(wifiAvailable && activity.hasCachedFile(item.filePath))) {
									cache.setItemSaved(uri, false);
									needRedraw = true;
								}
							} else
							if (item.state == CacheItem.DownloadState.DOWNLOADED) {
								if (wifiAvailable && activity.hasCachedFile(item.filePath)) {
									cache.setItemSaved(uri, true);
								} else {
									cache.setItemState(uri, CacheItem.DownloadState.NONE);
								}
								needRedraw = true;
							}
						}
					}
				}
			}

			// Boxed as the task's Object result.
			return needRedraw;
		}

		/**
		 * Overridden with an empty body.
		 */
		@Override
		protected final void onCancelled() {
		}
	}
}
