/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloaded and partly played files. onCreate builds the
 * playlist from resource arrays, or asks the playlist manager service to load or expand a saved
 * one, whose result comes back later as a local broadcast. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves state, unbinds and unregisters them
 * in the reverse direction. The two service connections and the PLAYLIST_LOADED/EXPANDED handlers
 * are where the activity's playlist, the service's playlist and the adapter are brought into line.
 * Context menu items carry the list position as their item id and the action as their group id,
 * and CacheStatusTask reconciles cache entries with files on disk and with the service's playback
 * state in the background.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as the adapter's item-click and item-menu listener (refreshAdapter passes
 * this for both) and as the click listener for the transport and indicator controls handled in
 * onClick.
 */
public class Podcast_1578385080_d66d5105f3 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener,
        PlaybackEventListener.PlaybackStartListener,
        PlaybackEventListener.PlaybackStopListener {

    // Service binding and broadcast receivers
    private boolean serviceBound;
    /**
     * Set just before each bindService call so that a second onStart, before the connection
     * arrives, does not bind again; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding;
    private AudioService audioService;
    /**
     * Receives the AudioService binder. The playlist sharing and auto-play below can only happen
     * here or in refreshAdapter, whichever first sees both a playlist and a service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. The null check further down
            // covers a get() that yields no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // If we have a playlist, share it with the service and update adapter
            if (playlist != null && audioService != null) {
                // Three cases: the service holds a non-empty list that isSameAs this one, so this
                // activity adopts the service's object and both share one current index and
                // playback state; the service holds a non-empty different list, which is left
                // alone; or the service has no list or an empty one, so it is given this one.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopt the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setCachingEnabled(isCachingEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Only reached when the service had nothing to play, so handing it this list
                    // cannot interrupt another list's playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCachingEnabled(isCachingEnabled());
                }
                // Started after the lists are settled so the background pass compares cache
                // entries against the right current item.
                startCacheStatusTask();
                // An index from the launching intent wins over the generic pending flag. For
                // example, AutoPlayTrack = 3 plays track 3, then both markers are reset so a later
                // rebind does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Change media controls if necessary
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is changed here; the connection stays registered until onStop
            // unbinds it.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCache;
    /**
     * Receives the cache service binder, loads the saved cache data for this screen and links the
     * cache to the adapter so rows can show download state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Attempt to load and merge any cache previously saved for
            // this playlist
            audioCache.setCurrentFile("audio_cache.dat");
            // The shared cache file is made current first and this screen's own file is merged
            // into it; onStart repeats this same pair when the service is already bound, and the
            // LOADED broadcast handler accepts either file name.
            audioCache.loadAndMerge("Podcast_1578385080_d66d5105f3_cache.dat");

            // If any cached items, change media controls if necessary
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                // Caching is only switched on in the service when it is playing this activity's
                // list, so another screen's playback is not changed.
                audioService.setCachingEnabled(true);
            }

            // Pass the audio cache to the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Without this link the adapter would have no cache to read download and progress
                // state from.
                adapter.setCacheSource(audioCache);
            }

            // A new status pass now has a cache to check, so stale entries are corrected soon
            // after binding.
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // Remove audio cache from adapter
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter must stop reading from a cache object whose service connection is
                // gone.
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Same pattern as the player flags: cacheBinding covers the time between bindService and
     * onServiceConnected, and onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Each receiver field is null while unregistered; onStart registers only when null and onStop
     * unregisters and nulls it, so the pairs stay balanced across repeated start/stop cycles.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts stay within this app's process, which is where the services send their
     * state changes.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the most recently started status task; onStop cancels it.
     */
    private CacheStatusTask cacheStatusTask;

    // Parent checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Configuration change
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, or when the item has been removed;
     * startRefreshAnimation falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts it once the item exists. It is saved and restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only playlists that are
     * expandable need it.
     */
    private boolean needRefreshAction;

    // Track info dialog
    private static boolean showDownloadActions = true;
    /**
     * Inflated in onCreateDialog for the info dialog and read by onPrepareDialog to fill it and by
     * onSaveInstanceState to capture its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is open; both dialog buttons reset it, and onCreate restores it
     * to choose a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched. The info menu action sets it, onPrepareDialog
     * for the progress dialog starts the fetch from it, and showTrackInfo clears it; it is
     * parcelled into the saved state so a fetch can restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Cancelled when the progress dialog is cancelled and in onDestroy; showTrackInfo drops the
     * reference once a result arrives.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * volatile because it is shared with code outside the main thread; isNewStreamUri skips
     * probing a stream URI equal to this value.
     */
    volatile String lastBadStreamUri;

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * The activity's current playlist. It may be replaced by the service's object in
     * onServiceConnected or by the manager's object in PlaylistManagerReceiver, and it stays null
     * for an expandable list until one of those arrives, which is why most methods null-check it.
     */
    private Playlist playlist;

    private CacheStatusSource cacheSnapshot;

    // Track play controls
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText and shown or hidden by blinkTimer.
     */
    private TextView timeCurrentView;
    private int toolbarSwatch;
    int sourceId = -1;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept so onSaveInstanceState can save it and onCreate
     * can put it back.
     */
    private String statusText;
    /**
     * These two remember the requested ringtone type code (1 ringtone, 2 notification, 3 alarm,
     * per requestStoragePermission) and the list position while a permission dialog or the
     * settings screen is open; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Re-read from preferences on each onStart so a change made in the preference screen is picked
     * up on return.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One toast is reused so that repeated repeat-mode taps replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    // Current playlist item index and X/Y coordinates
    private int positionX = -536870913;
    private int positionY = -536870913;

    // Menu item visibility flags
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareMenuShown = false;
    /**
     * Alternates on each blink tick so the current-time text flashes.
     */
    private boolean visibilityToggle = false;

    // Thread safety and messaging between components
    private final android.os.Handler handler = new android.os.Handler();

    // History
    private int lastRotation = -1;

    // Launching from notification
    private int autoPlayTrack = -1;

    // Blinks the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run shows the view when the toggle is set and hides it otherwise, then flips
            // the toggle, so successive runs alternate between visible and invisible.
            if (timeCurrentView != null) {
                if (visibilityToggle) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                visibilityToggle = !visibilityToggle;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // Nothing happens without both a service and a seek bar; onStop nulls seekBar, which
            // also stops this loop from posting again.
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 from the service is shown as "0:00"; any other value is
                    // formatted from milliseconds by formatTime.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while the service reports
                    // playing, so pausing or stopping ends the loop on its next run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // A single static checker is shared by every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1578385080_d66d5105f3_activity_title);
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
        // The layout must contain the views later found by id: recycler, contentAdLayout,
        // track_title and time_current.
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the recycler and layout manager are created first because refreshAdapter
     * and restoreScrollPosition use them, and the saved state is read before the playlist is
     * loaded because showingTrackInfo and pendingTrackItem decide the max age passed to
     * loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title
        setToolbarTitle(R.string.Podcast_1578385080_d66d5105f3_activity_title);

        // Initialize the RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // The list's own size does not depend on adapter content, which lets RecyclerView skip
        // relayout of its bounds when items change.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the default source id (this screen's index), used as the share fallback
        if (sourceId == -1) {
            // -1 marks the id as not yet read, so it is read once per instance.
            sourceId = AudioTitles.defaultSourceId(this);
        }

        // Special handling for orientation changes
        boolean handlingOrientationChange = false;
        // A non-null bundle means the activity is being recreated, for example after rotation,
        // rather than started fresh.
        if (savedInstanceState != null) {
            // Restore show track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A pending info fetch or an open info dialog means the user was mid-action, so the
            // playlist is later loaded with a zero max age instead of the one-day limit.
            handlingOrientationChange = showingTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                handlingOrientationChange = true;
            }

            // Restore text fields
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status
            statusText = savedInstanceState.getString("StatusText");
            // Only a non-null status is re-applied; a null one leaves the layout's default title
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore state flags for loading the playlist
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Should we get auto play information from intent?
        Intent intent = getIntent();
        if (intent != null) {
            // -1 is the default when the intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Attempt to load, expand or build playlist
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no second request is started; the
        // playlist arrives through the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, whose
        // receiver onStart registers.
        if (!Podcast_1578385080_d66d5105f3_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list is expandable is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1578385080_d66d5105f3_track_types,
                    R.array.Podcast_1578385080_d66d5105f3_track_files);
            if (playlistExpandable) {
                // Load the saved playlist
                needRefreshAction = true;
                // Don't do a hard refresh on orientation change or re-entry after showing info
                if (showingTrackInfo || handlingOrientationChange) {
                    // DateUtils.DAY_IN_MILLIS is 86,400,000 ms, so a fresh start accepts a saved
                    // playlist up to one day old, while the zero passed here for a recreation is
                    // handed to the manager unchanged.
                    loadPlaylist(0);
                } else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            } else {
                // Build the playlist from the built-in arrays
                Playlist.PlaylistBuilder builder
                        = new Playlist.PlaylistBuilder(this);
                // Assets for this screen are looked up under this folder.
                builder.assetFolder = "Podcast_1578385080_d66d5105f3/podcast_playlist_2";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Podcast_1578385080_d66d5105f3_track_files,
                        R.array.Podcast_1578385080_d66d5105f3_track_titles,
                        R.array.Podcast_1578385080_d66d5105f3_track_descriptions,
                        R.array.Podcast_1578385080_d66d5105f3_track_types);
                // The built-in list is built synchronously, so refreshAdapter can attach it at
                // once; the service is not bound yet, so any auto-play waits for
                // onServiceConnected.
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.activityClassName = "com.telretra.tigrignaaudiobible.Podcast_1578385080_d66d5105f3_Episode";
                playlist = trackBuilder.build();

                // For simple lists, create and attach the adapter
                refreshAdapter();
            }
        } else {
            // Show spinning refresh icon, if necessary
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; on recreation the restored
                // playlistExpandable and needRefreshAction are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1578385080_d66d5105f3_track_types,
                        R.array.Podcast_1578385080_d66d5105f3_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is started only while expanding, not while just loading from file.
            if (Podcast_1578385080_d66d5105f3_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume controls should affect media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats this call with the same
        // container.
        AdManager.loadBanner(this, adLayout);

        // Set starting last rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getDefaultDisplay can return null, in which case lastRotation stays at -1.
            lastRotation = display.getRotation();
        }

    }

    /**
     * Binds both services and registers the four receivers. Each step is guarded by its own flag
     * or null check, so a second onStart without an onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Pick up changes in player type
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Attempt to connect to audio service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so the guard above sees a bind in progress even before
            // onServiceConnected runs.
            serviceBinding = true;
            // BIND_AUTO_CREATE creates AudioService if it is not already running; the intent
            // carries the same player type value used at every other call site.
            Intent intent = new Intent("com.telretra.tigrignaaudiobible.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.telretra.tigrignaaudiobible.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Attempt to connect to audio cache service
        if (!cacheBound && !cacheBinding) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            cacheBinding = true;
            Intent intent = new Intent("com.telretra.tigrignaaudiobible.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCache != null) {
                audioCache.setCurrentFile("audio_cache.dat");
                audioCache.loadAndMerge("Podcast_1578385080_d66d5105f3_cache.dat");
            }
        }

        // Register to receive state change messages from audio cache service
        if (cacheReceiver == null) {
            // Covers the seven cache service events handled in AudioCacheServiceReceiver; every
            // filter also adds CATEGORY_DEFAULT.
            IntentFilter filter = new IntentFilter("com.telretra.tigrignaaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.LOADED");
            filter.addAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Register to receive state change messages from audio service
        if (audioServiceReceiver == null) {
            // Covers the five audio service events; AudioServiceReceiver ignores all of them
            // unless the service is playing this activity's list.
            IntentFilter filter = new IntentFilter("com.telretra.tigrignaaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.telretra.tigrignaaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telretra.tigrignaaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.telretra.tigrignaaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.telretra.tigrignaaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to receive state change messages from setting ringtone
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telretra.tigrignaaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telretra.tigrignaaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to receive messages from playlist manager
        if (playlistReceiver == null) {
            // The action names carry this screen's prefix, so only this screen's playlist manager
            // events are received.
            IntentFilter filter = new IntentFilter("com.telretra.tigrignaaudiobible.Podcast_1578385080_d66d5105f3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telretra.tigrignaaudiobible.Podcast_1578385080_d66d5105f3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telretra.tigrignaaudiobible.Podcast_1578385080_d66d5105f3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telretra.tigrignaaudiobible.Podcast_1578385080_d66d5105f3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telretra.tigrignaaudiobible.Podcast_1578385080_d66d5105f3.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return. An EXPANDED status starts a new
        // expansion, and SAVED reloads the saved file with the one-day max age.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast_1578385080_d66d5105f3_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

        // Runs on every pause so the scroll index and playback state are stored even if the
        // process is later killed.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Tears down in a set order: save the playlist, cancel the status task, unbind the player,
     * detach and save the cache before unbinding it, then unregister every receiver and drop view
     * references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // If playlist is expandable and not busy expanding, save it
        if (playlistExpandable && !Podcast_1578385080_d66d5105f3_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // If cache status task running, cancel it
        if (cacheStatusTask != null) {
            // The task is cancelled before audioCache is cleared below. It works on its own copy
            // of audioCache, so a pass still running is not affected.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind from audio service so playback can continue in background
        if (serviceBound || serviceBinding) {
            // A bind still in progress is released as well, since bindService has already
            // registered the connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unlink cache from recycler view adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is unlinked first so it never reads a cache that is about to be unbound.
        if (adapter != null) {
            adapter.setCacheSource(null);
        }

        // Save current contents of audio cache and unbind
        AudioCacheService.notifyCacheChanged(this, audioCache);
        // The cache is saved through notifyCacheChanged before the binding is dropped and audioCache set
        // to null.
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }

        // Stop listening for audio cache event messages
        if (cacheReceiver != null) {
            // Each receiver is unregistered and nulled so the next onStart registers a fresh one.
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Stop listening for audio event messages
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for ringtone broadcasts
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening for playlist messages
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Unlink views
        trackTitleView = null;
        // The title view is found again lazily by setTrackTitle, and seekBarUpdater does nothing
        // while seekBar is null.
        seekBar = null;

        // If still running, stop the progress animation
        stopRefreshAnimation();

    }

    @Override
    public void onDestroy() {

        // A fetch still running is cancelled and its item dropped, so no dialog work is left for
        // this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // The binding was already released in onStop; only the reference is cleared here.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate, so a key renamed in one place must be
        // renamed in the other.
        super.onSaveInstanceState(savedInstanceState);

        // Save show track info
        if (pendingTrackItem != null) {
            // Written only when a fetch is pending; getParcelable returns null for a missing key,
            // which onCreate treats as no fetch.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise the key is not
        // written and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save text fields
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
        Launch intent to expand playlist.
     */
    private void expandPlaylist() {
        // Launch expanding the playlist
        Intent intent = new Intent("com.telretra.tigrignaaudiobible.Podcast_1578385080_d66d5105f3.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1578385080_d66d5105f3_PlaylistManager.class);
        // A template playlist is published through the static setter before the service starts, so
        // the manager has the folder, modes and episode activity to build on; the intent then
        // passes the four resource array ids and the file name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetFolder = "Podcast_1578385080_d66d5105f3/podcast_playlist_2";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.telretra.tigrignaaudiobible.Podcast_1578385080_d66d5105f3_Episode";
        Podcast_1578385080_d66d5105f3_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1578385080_d66d5105f3_track_files);
        intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1578385080_d66d5105f3_track_titles);
        intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1578385080_d66d5105f3_track_descriptions);
        intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1578385080_d66d5105f3_track_types);
        intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.FILENAME",
                "Podcast_1578385080_d66d5105f3_playlist.json");
        // With this flag the manager saves after expanding, which is why onStop and the EXPANDED
        // handler do not save on their own.
        intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR broadcast with
        // status ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /*
        Refresh the adapter, setting its playlist and its audio cache.
     */
    private void refreshAdapter() {
        // Returns early if called before onCreate has found the recycler.
        if (recyclerView == null) {
            return;
        }

        // Get the adapter if already created
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls only swap in the current playlist and
            // cache.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, audioCache));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache is not passed on here, so an existing cache link is not cleared by
                // a refresh.
                if (audioCache != null) {
                    adapter.setCacheSource(audioCache);
                }
            }
        }

        // Restore the scroll position on the recycler view
        restoreScrollPosition();

        // Get returning and auto play states
        if (playlist != null && audioService != null) {
            // Auto-play needs both a playlist and a service; without them the markers stay set for
            // onServiceConnected. For example, AutoPlayTrack = 2 with a stopped service plays
            // track 2.
            if (autoPlayTrack >= 0) {
                // If nothing is playing currently, start playing the indicated track
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isSameList). A pause on this same playlist is left for the user to resume
                // rather than restarted at the requested track.
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was started, so the intent's request is honoured at
                // most once.
                autoPlayTrack = -1;
            } else if (!pendingAutoPlay) {
                // Nothing pending, so the reset below is not needed.
                return;
            } else {
                // If nothing is playing currently, start playing at beginning of playlist
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as above, but starting at the first track.
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }

    }

    // Handle selection from episode list or text on now playing bar
    @Override
    public final void onPlaylistItemClick(int position) {

        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        // Go to the episode activity
        Intent intent = new Intent(this, Podcast_1578385080_d66d5105f3_Episode.class);
        // With CLEAR_TOP, an episode activity already in the back stack is brought forward and the
        // activities above it are removed, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The intent carries only the index, so the playlist itself is published through the
        // manager's static holder for the episode screen to read.
        Podcast_1578385080_d66d5105f3_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    // Handle play command (whether at right or from context menu)
    private void playTrack(int position) {
        // Get the selected episode item
        if (playlist != null) {
            // The index is set even when playback cannot start, so the list still shows the
            // selection.
            playlist.setCurrentIndex(position);
        }
        // Without an adapter no item is found, and then only the current index changes.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        // Start stand-alone play.
        if (item != null && audioService != null) {
            // Make sure service is initialized
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            // The service is given this playlist on every play, so it switches to this list even
            // if it was playing another.
            audioService.setCachingEnabled(true);

            // Send the play intent
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.telretra.tigrignaaudiobible.extra.TRACK_INDEX", position);

            // If we have cached partial play information, pass it in the intent
            if (audioCache != null) {
                int seekTo = audioCache.getItemProgress(item.uri);
                // A stored progress of 0 or more becomes SEEK_TO, so a partly played episode
                // resumes; after the rewind menu action this is 0, so playback starts at the
                // beginning.
                if (seekTo >= 0) {
                    intent.putExtra("com.telretra.tigrignaaudiobible.extra.SEEK_TO", seekTo);
                }
            }

            // Send intent
            startService(intent);
            // Dropped so setTrackTitle looks the view up again.
            trackTitleView = null;

            // If the play intent started the service while unbound, the activity binds to it with
            // the same intent so later commands reach it.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Set repeat mode
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Applies the mode to the service, this playlist and the shared preferences in turn; each
        // is skipped if absent.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // A named preferences file, separate from this activity's getPreferences store, holds the
        // enum name under REPEAT_MODE; commit writes it synchronously.
        SharedPreferences sharedPreferences = getSharedPreferences("com.telretra.tigrignaaudiobible.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Menu actions pass null and show no toast; the repeat indicator passes text, which is
        // shown in the reused toast.
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /*
        Restore last position in the recycler view
     */
    private void restoreScrollPosition() {
        // Reads the index saved by savePlaybackState from this activity's own preferences,
        // defaulting to 0 for the first run.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {

            // Restore the scroll position on the recycler view
            int position = sharedPreferences.getInt("listIndex", 0);
            // Called on every refreshAdapter, so the list returns to the saved index each time a
            // playlist is attached.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /*
        Save playback state, current track, and last position in the recycler view
     */
    private void savePlaybackState() {
        // Nothing is saved before onCreate has created the layout manager.
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION is returned when no row is fully visible, for example while the list is
        // empty; 0 is stored instead.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Index of topmost item on recycler view
                editor.putInt("listIndex", position);

                // Playback state and the index of the current playing item
                if (playlist != null) {
                    // The playback state is stored by enum name along with the current index; both
                    // are skipped without a playlist.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // Create top options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is then trimmed: share and refresh are removed unless their flags keep
        // them.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Add the share menu item
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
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

        // Hide the refresh action when not needed
        if (needRefreshAction) {
            // The item is remembered so startRefreshAnimation and stopRefreshAnimation can act on
            // it.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Show toolbar item as spinning, if needed
            if (startProgressWhenReady) {
                // Starts the spin that was asked for before this item existed.
                startRefreshAnimation();
            }
        } else {
            // Cleared so the animation methods fall back to the deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Update state of go to current track button
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each supportInvalidateOptionsMenu call from the connection and receivers.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Visible only when the service is playing this list and it has a current index
                // other than -1.
                item.setVisible(isPlayingPlaylist && (currentIndex != -1));
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Handle options menu item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The same check is repeated because the menu may have been built before the
                // service state changed; when it fails, a toast explains there is no current
                // track.
                if (playlist != null && audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isPlayingPlaylist && (currentIndex != -1)) {
                        Intent intent = new Intent(this, Podcast_1578385080_d66d5105f3_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1578385080_d66d5105f3_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh: {
                // Save list position
                savePlaybackState();
                // The position saved just before is what refreshAdapter restores once the expanded
                // list arrives.
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                // Each repeat item is handled only with a playlist; otherwise it falls through to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                // Reported as handled even without a service, so the base class never sees this
                // item.
                handled = true;
                break;
            case R.id.share: {
                // Get song title
                String titleString = "";
                // With a service track the text is the "listening to" string, unless the
                // now-playing text is empty or equals the no-track string, followed by a space and
                // the item URI; for example "Ep 1" and "ep1.mp3" give the listening_to text for
                // "Ep 1", a space, then "ep1.mp3".
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        titleString = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (titleString.length() > 0) {
                            titleString += " ";
                        }
                        titleString += currentItem.uri;
                    }
                } else if (playlist == null || playlist.getCurrentIndex() == -1) {
                    // No current index means no item text, so the fallback below applies.
                    titleString = "";
                } else {
                    // describeItem builds the text from the playlist's current item.
                    titleString = describeItem(playlist.getCurrentItem());
                }
                // An empty result falls back to naming the source from sourceId.
                if (titleString.length() == 0) {
                    titleString = getString(R.string.listening_to, AudioTitles.sourceName(this, sourceId));
                }

                // Build the share message
                Intent intent = new Intent(Intent.ACTION_SEND);
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, titleString);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }

        // Let base class handle the common items menu items
        return handled || super.onOptionsItemSelected(item);
    }

    // Called when about to show context menu for an item on the list
    @Override
    public final void onCreatePlaylistItemMenu(ContextMenu menu, int position) {
        // An invalid position adds nothing, leaving the menu empty.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // The item title becomes the header, or a generic title if the item is missing.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // If there's an audio cache, see if there is something to show download menu item for
        if (audioCache != null) {
            // The cache-related items are built only with a bound cache. This first branch is for
            // remote items that are not local and not yet cached; the else branch handles local or
            // cached items.
            boolean showCacheMenuItems = true;
            if (item == null || !item.isRemote() || item.isLocalFile()
                    || audioCache.hasFile(item.uri)) {
                showCacheMenuItems = false;
            }
            if (showCacheMenuItems)
            {
                // Download and download-and-play are offered only when the item is not queued,
                // downloading, downloaded or playing; download-and-play is also withheld while the
                // item is streaming.
                if (showDownloadActions) {
                    boolean canDownload = false;
                    if (audioCache != null) {
                        CacheItem.DownloadState downloadState = audioCache.getItemState(item.uri);
                        canDownload = downloadState != CacheItem.DownloadState.QUEUED
                                && downloadState != CacheItem.DownloadState.DOWNLOADING
                                && downloadState != CacheItem.DownloadState.DOWNLOADED
                                && downloadState != CacheItem.DownloadState.PLAYING;
                    }
                    if (canDownload) {
                        if (audioCache.getItemState(item.uri) != CacheItem.DownloadState.STREAMING) {
                            menu.add(11, position,
                                    0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position,
                                0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel is offered only while a download is running.
                boolean isDownloading = audioCache != null
                        && audioCache.getItemState(item.uri) == CacheItem.DownloadState.DOWNLOADING;
                if (isDownloading) {
                    menu.add(13,
                            position, 0, R.string.audio_context_menu_cancel_download);
                }
                boolean showStreamingItem = false;
                if (audioCache != null) {
                    CacheItem.DownloadState downloadState = audioCache.getItemState(item.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    showStreamingItem = downloadState != CacheItem.DownloadState.STREAMING
                            && downloadState != CacheItem.DownloadState.DOWNLOADING
                            && downloadState != CacheItem.DownloadState.DOWNLOADED
                            && downloadState != CacheItem.DownloadState.PLAYING;
                }
                if (showStreamingItem) {
                    menu.add(14, position,
                            0, R.string.audio_context_menu_stream);
                }
                // selected can only be true when audioService is non-null, because isSameList is
                // false without it, so the service calls below are reached only with a service.
                boolean isSameList = (audioService != null ? playlist.isSameAs(audioService.getPlaylist()) : false);
                boolean selected = (isSameList ? playlist.isCurrentIndex(position) : false);
                // Pause needs the service's current item to be this row and playing; stop also
                // accepts a paused row.
                if (selected && audioService.isPlaying()) {
                    menu.add(16, position, 0,
                            R.string.audio_context_menu_pause);
                }
                if (selected && (audioService.isPlaying()
                        || audioService.isPaused())) {
                    menu.add(17, position, 0,
                            R.string.audio_context_menu_stop);
                    // Rewind is offered for the current item once its position is past 0, or for
                    // any other row whose cached progress is above 0.
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCache.getItemProgress(item.uri) > 0) {
                    menu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isSameList = (audioService != null ? playlist.isSameAs(audioService.getPlaylist()) : false);
                boolean selected = (isSameList ? playlist.isCurrentIndex(position) : false);
                // This branch reads the playlist's own playbackState, which syncServicePlaylist
                // copies from the service, rather than asking the service.
                AudioService.PlaybackState playState = playlist.playbackState;
                // Play is offered unless this row is the one already playing. For example,
                // selected row 2 in state Paused gets play and stop, rewind if its position is
                // past 0, and delete if cached.
                if (!selected || playState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0,
                            R.string.audio_context_menu_play);
                }
                if (selected) {
                    // Pause is offered while playing or still preparing; stop is offered in any
                    // state but Stopped.
                    if (playState == AudioService.PlaybackState.Playing
                            || playState  == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (playState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position,
                                0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCache.getItemProgress(item.uri) > 0) {
                    menu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
                }
                // Delete is offered only for rows whose file the cache holds.
                if (item != null && audioCache.hasFile(item.uri)) {
                    menu.add(19,
                            position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share option
        if (shareMenuEnabled) {
            // Share is offered for any valid row, with or without a cache.
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    // Called when (and if) an item on the context menu is selected
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position. A value of -1 marks items not built by
        // onCreatePlaylistItemMenu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action and the item id gives the row, both set in
        // onCreatePlaylistItemMenu.
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. If system settings cannot
            // be written yet, that permission is requested first and the storage permission is
            // requested after it returns.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    // Shares the describeItem text for the chosen row, with a toast when there is
                    // no playlist or no item.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String titleString = describeItem(audioItem);
                            if (titleString.length() == 0) {
                                titleString = getString(R.string.listening_to,
                                        AudioTitles.sourceName(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, titleString);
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
            case 6:
                // Show track info for the item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // progress dialog reads it to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Plain download: only remote, non-live items qualify. The bound cache is called
            // directly; otherwise the cache service is started with a DOWNLOAD intent and AUTOPLAY
            // set to false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            // Download streamed item to cache
                            if (!audioItem.trackType.isLiveStream()) {
                                if (audioCache != null) {
                                    audioCache.downloadFile(audioItem.uri, false);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.telretra.tigrignaaudiobible.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            // Download streamed item to cache and play it afterwards
                            if (!audioItem.trackType.isLiveStream()) {
                                // Each download-and-play asks RequestCodes.next() for its
                                // own request code, because PendingIntents with equal intents and
                                // the same code are treated as one.
                                int requestCode = RequestCodes.next();
                                // The PendingIntent plays this row of this playlist through
                                // AudioService once the cache has the file.
                                PendingIntent intent = buildPendingIntent(this, playlist,
                                        position, audioItem.title, requestCode);
                                if (intent != null) {
                                    // The service is to play the file from the cache once it is
                                    // downloaded, whichever list it holds now.
                                    if (audioService != null) {
                                        audioService.setCachingEnabled(true);
                                    }
                                    if (audioCache != null) {
                                        audioCache.downloadFileWithOptions(audioItem.uri,
                                                false, true, intent);
                                    } else {
                                        // Fallback when unbound: the same request goes to the
                                        // cache service as an intent, with AUTOPLAY true and the
                                        // pending play intent attached.
                                        Intent downloadIntent = new Intent(
                                                "com.telretra.tigrignaaudiobible.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY_INTENT",
                                                intent);
                                        startService(downloadIntent);
                                    }
                                } else {
                                    // Shown only when buildPendingIntent returned null.
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            } break;
            case 13:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Cancelling needs the bound cache; there is no intent fallback for it.
                        if (audioCache != null) {
                            audioCache.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCache != null) {
                            audioCache.deleteCachedFile(audioItem.uri);
                        } else {
                            // Unbound fallback: the cache service is started with a DELETE intent
                            // for the item URI.
                            Intent downloadIntent = new Intent(
                                    "com.telretra.tigrignaaudiobible.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Stream and play both go through playTrack, which hands the list to the service and
            // resumes from cached progress.
            case 14: {
                playTrack(position);
                break;
            }
            case 15: {
                playTrack(position);
                break;
            }
            case 16:
                // Pause and stop act only when this row is the service's current item in the same
                // list; otherwise the selection is consumed without effect.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setCachingEnabled(true);
                    Intent commandIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(commandIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setCachingEnabled(true);
                    Intent commandIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(commandIntent);
                }
                break;
            case 18:
                boolean playerChanged = false;
                // Rewind on the current item seeks the service to 0 and zeroes the cached
                // progress; on another row only the cached progress is zeroed, so the next
                // playTrack sends SEEK_TO 0.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setCachingEnabled(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setItemProgress(
                                    playlist.getUri(position), 0);
                        }
                        playerChanged = true;
                    } else if (audioCache != null) {
                        audioCache.setItemProgress(playlist.getUri(position), 0);
                        playerChanged = true;
                    }
                }
                // The rows are redrawn only when something was reset.
                if (playerChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Unknown groups go to the base class; every handled group returns true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Build pending intent for an item
    static PendingIntent buildPendingIntent(Context context, Playlist playlist,
                                            int index, String title, int requestCode) {
        // PendingIntent.getService gives an intent that starts AudioService with the play intent
        // when fired; flags 0 means an existing PendingIntent with the same request code and an
        // equal intent is reused.
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    // Build play intent for an item
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int index, String title) {
        // Carries the track index, the player type, the playlist id when there is one and this
        // screen's manager action prefix.
        Intent playIntent = new Intent("com.telretra.tigrignaaudiobible.audio.action.PLAY", null,
                context, AudioService.class);
        playIntent.putExtra("com.telretra.tigrignaaudiobible.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.telretra.tigrignaaudiobible.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.telretra.tigrignaaudiobible.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.telretra.tigrignaaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1578385080_d66d5105f3_PlaylistManager.getActionPrefix());
        // The title extra is omitted for null or empty titles.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.telretra.tigrignaaudiobible.extra.TITLE", title);
        }

        Intent loadIntent = Podcast_1578385080_d66d5105f3_PlaylistManager.createLoadIntent(context,
                "Podcast_1578385080_d66d5105f3_playlist.json");
        // The inner PendingIntent wraps the manager's load intent for this screen's saved playlist
        // file; it takes its own code from RequestCodes.next() so it does not match the outer one.
        PendingIntent retryIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.telretra.tigrignaaudiobible.extra.PLAYLIST_LOAD_INTENT", retryIntent);
        return playIntent;
    }

    // Request permission to write to storage
    private void requestStoragePermission(int requestCode, int position) {
        // Stored first because, when permission is missing, the answer arrives later in the dialog
        // listener or in onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingPermissionIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // OK requests the permission with the stored code; cancel or dismissal
                            // clears the pending state.
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast_1578385080_d66d5105f3.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: the ringtone type is chosen straight from the code (1
            // ringtone, 2 notification, 3 alarm) and the pending state is cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    // Show a confirmation dialog
    private void showConfirmDialog(String messageInput,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder dialogBuilder
                = new AlertDialog.Builder(this);
        // The same listener serves both buttons; the caller's switch tells them apart by the
        // button constant.
        dialogBuilder.setMessage(messageInput).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).create().show();
    }

    // Handle permission request callback
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only a first result of GRANTED counts; an empty array from an interrupted
                // request is treated as refused.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending state is cleared after every result, including unrelated request codes.
        pendingRequestCode = -1;
        pendingPermissionIndex = -1;
    }

    // Request permission to change system settings
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Store this information
        pendingRequestCode = requestCode;
        pendingPermissionIndex = position;

        // OK opens the system write-settings screen for this package with request code 50;
        // onActivityResult continues from there.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.telretra.tigrignaaudiobible"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    // Check whether we can change system settings
    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings permission, so writing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Show track meta data to user
    private void showTrackInfo(final AudioItem item, final MediaInfo mediaInfo) {
        // Both fields are cleared at once so the fetch is seen as finished before the posted
        // dialog work runs.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Posted so the dialog calls run on the thread that created the handler; the progress
            // dialog is removed before the info dialog is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, mediaInfo);
                    trackInfoScrollY = 0;

                    // Fire dialog box
                    showingTrackInfo = true;
                    // Showing the dialog triggers onPrepareDialog, which fills the views from the
                    // fields set just above.
                    showDialog(2);
                }
            });
        }
    }

    // Returns true if the URL is not the one last found bad
    private boolean isNewStreamUri(String uri) {

        // if URL presumed to be good still...
        if (uri == null
                || uri.equals(lastBadStreamUri)) {
            // Null counts as not new, so a null URI is never probed; a URI equal to
            // lastBadStreamUri is also refused.
            return false;
        }
        return true;
    }

    // Build a dialog to show track info or a progress indicator
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the activity calls this once per id and rebuilds them itself after
        // recreation, which is why the fields they show are saved in the instance state.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialog = dialogBuilder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear the flag, so a closed dialog is not
                                // restored after rotation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                // The indeterminate progress dialog is shown while track info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch only if one is running, then removes the
                        // dialog so a later show builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                // Any other id goes to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // Anything about the dialog that requires repeated updating
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section below is hidden with GONE when its text is null or empty and shown with
            // the text otherwise; the title falls back to a no-title string instead.
            if (showingTrackInfo
                    && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingTrackArtist = trackInfoView.findViewById(R.id.artist_heading);
                View lineTrackArtist = trackInfoView.findViewById(R.id.artist_line);
                TextView textTrackArtist = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null
                        || trackInfoArtist.length() == 0) {
                    if (headingTrackArtist != null) {
                        headingTrackArtist.setVisibility(View.GONE);
                    }
                    if (lineTrackArtist != null) {
                        lineTrackArtist.setVisibility(View.GONE);
                    }
                    if (textTrackArtist != null) {
                        textTrackArtist.setVisibility(View.GONE);
                    }
                } else {
                    if (headingTrackArtist != null) {
                        headingTrackArtist.setVisibility(View.VISIBLE);
                    }
                    if (lineTrackArtist != null) {
                        lineTrackArtist.setVisibility(View.VISIBLE);
                    }
                    if (textTrackArtist != null) {
                        textTrackArtist.setText(trackInfoArtist);
                        textTrackArtist.setVisibility(View.VISIBLE);
                    }
                }
                View headingTrackAlbum = trackInfoView.findViewById(R.id.album_heading);
                View lineTrackAlbum = trackInfoView.findViewById(R.id.album_line);
                TextView textTrackAlbum = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null
                        || trackInfoAlbum.length() == 0) {
                    if (headingTrackAlbum != null) {
                        headingTrackAlbum.setVisibility(View.GONE);
                    }
                    if (lineTrackAlbum != null) {
                        lineTrackAlbum.setVisibility(View.GONE);
                    }
                    if (textTrackAlbum != null) {
                        textTrackAlbum.setVisibility(View.GONE);
                    }
                } else {
                    if (headingTrackAlbum != null) {
                        headingTrackAlbum.setVisibility(View.VISIBLE);
                    }
                    if (lineTrackAlbum != null) {
                        lineTrackAlbum.setVisibility(View.VISIBLE);
                    }
                    if (textTrackAlbum != null) {
                        textTrackAlbum.setText(trackInfoAlbum);
                        textTrackAlbum.setVisibility(View.VISIBLE);
                    }
                }
                View headingTrackYear = trackInfoView.findViewById(R.id.year_heading);
                View lineTrackYear = trackInfoView.findViewById(R.id.year_line);
                TextView textTrackYear = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null
                        || trackInfoYear.length() == 0) {
                    if (headingTrackYear != null) {
                        headingTrackYear.setVisibility(View.GONE);
                    }
                    if (lineTrackYear != null) {
                        lineTrackYear.setVisibility(View.GONE);
                    }
                    if (textTrackYear != null) {
                        textTrackYear.setVisibility(View.GONE);
                    }
                } else {
                    if (headingTrackYear != null) {
                        headingTrackYear.setVisibility(View.VISIBLE);
                    }
                    if (lineTrackYear != null) {
                        lineTrackYear.setVisibility(View.VISIBLE);
                    }
                    if (textTrackYear != null) {
                        textTrackYear.setText(trackInfoYear);
                        textTrackYear.setVisibility(View.VISIBLE);
                    }
                }
                View headingTrackShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                View lineTrackShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textTrackShoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null
                        || trackInfoShoutcast.length() == 0) {
                    if (headingTrackShoutcast != null) {
                        headingTrackShoutcast.setVisibility(View.GONE);
                    }
                    if (lineTrackShoutcast != null) {
                        lineTrackShoutcast.setVisibility(View.GONE);
                    }
                    if (textTrackShoutcast != null) {
                        textTrackShoutcast.setVisibility(View.GONE);
                    }
                } else {
                    if (headingTrackShoutcast != null) {
                        headingTrackShoutcast.setVisibility(View.VISIBLE);
                    }
                    if (lineTrackShoutcast != null) {
                        lineTrackShoutcast.setVisibility(View.VISIBLE);
                    }
                    if (textTrackShoutcast != null) {
                        textTrackShoutcast.setText(trackInfoShoutcast);
                        textTrackShoutcast.setVisibility(View.VISIBLE);
                    }
                }
                View headingTrackDescription = trackInfoView.findViewById(R.id.description_heading);
                View lineTrackDescription = trackInfoView.findViewById(R.id.description_line);
                final TextView textTrackDescription = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null
                        || trackInfoDescription.length() == 0) {
                    if (headingTrackDescription != null) {
                        headingTrackDescription.setVisibility(View.GONE);
                    }
                    if (lineTrackDescription != null) {
                        lineTrackDescription.setVisibility(View.GONE);
                    }
                    if (textTrackDescription != null) {
                        textTrackDescription.setVisibility(View.GONE);
                    }
                } else {
                    if (headingTrackDescription != null) {
                        headingTrackDescription.setVisibility(View.VISIBLE);
                    }
                    if (lineTrackDescription != null) {
                        lineTrackDescription.setVisibility(View.VISIBLE);
                    }
                    if (textTrackDescription != null) {
                        textTrackDescription.setText(trackInfoDescription);
                        textTrackDescription.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView
                                = trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the new text has been laid out;
                        // scrolling before layout would be limited by the old content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Initiate task to get and show info
            AudioItem item = pendingTrackItem;
            // Runs each time the progress dialog is prepared, including after recreation with a
            // restored pendingTrackItem. Live streams are probed by StreamInfoTask, assets by
            // AssetInfoTask, and other items by CacheTask.
            if (item != null) {
                // A stream whose URI matches lastBadStreamUri is not probed again; empty info is
                // shown for it at once.
                if (item.trackType.isLiveStream()) {
                    // Only probe a stream that has not already been found bad
                    if (isNewStreamUri(item.uri)) {
                        final AudioItem initialStreamItem = item;
                        pendingTrackItem = initialStreamItem;
                        // Every outcome, whether info, timeout or abort, ends in showTrackInfo, so
                        // the progress dialog is always replaced.
                        StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                            // Handle successful extraction of track info from stream file
                            @Override
                            public final void onInfo(MediaInfo mediaInfo) {
                                showTrackInfo(initialStreamItem, mediaInfo);
                            }

                            // Handle timeout reading stream
                            @Override
                            public final void onTimeOut() {
                                showTrackInfo(initialStreamItem, MediaInfo.empty());
                            }

                            // Handle abort checking stream
                            @Override
                            public final void onAbort() {
                                showTrackInfo(initialStreamItem, MediaInfo.empty());
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, MediaInfo.empty());
                    return;
                }

                // Latch the current playlist item to get track info
                final AudioItem initialItem = item;
                pendingTrackItem = initialItem;
                TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
                    // Handle success getting metadata
                    @Override
                    public final void onResolveFinished(boolean success, MediaInfo mediaInfo) {
                        showTrackInfo(initialItem, mediaInfo);
                    }

                    // Handle timeout trying to get metadata
                    @Override
                    public final void onTimeOut() {
                        showTrackInfo(initialItem, MediaInfo.empty());
                    }

                    // Handle aborting getting metadata
                    @Override
                    public final void onAbort() {
                        showTrackInfo(initialItem, MediaInfo.empty());
                    }
                };
                // Assets are opened by path: for example an audioFolder of "pods" and a URI of
                // "ep1.mp3" give "pods/ep1.mp3", while a null or empty folder leaves the URI
                // alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        // Determine the path of the asset
                        String filename = item.uri;
                        String audioPath = playlist.audioFolder;
                        if (audioPath != null
                                && !"".equals(audioPath)) {
                            filename = audioPath + "/" + filename;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the info dialog is still shown, with
                        // only the item description filled in.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showingTrackInfo = true;
                                    trackInfoTitle = null;
                                    trackInfoArtist = null;
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = initialItem.description;
                                    trackInfoScrollY = 0;

                                    // Fire dialog box
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by CacheTask from the
                // item URI.
                CacheTask cacheTask = new CacheTask(callback);
                trackInfoTask = cacheTask;
                cacheTask.execute(new String[]{item.uri});
                return;
            }

            // Remove the dialog
            if (handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed after this prepare call returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // Handle return from permissions page
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        switch (requestCode) {
            case 50:
                // The settings screen's result code is not used; the permission is checked again
                // instead. If now allowed, the flow continues to the storage permission with the
                // stored values; otherwise the pending state is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1
                            && pendingPermissionIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingPermissionIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intentData);
    }

    // Determine if device has a phone. Ringtones are not set on phoneless devices.
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager
                = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no
        // phone.
        return telephonyManager == null
                || telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Set audio file as ringtone on system
    private void setAsRingtone(int position, int ringtoneType) {

        // If external storage is mounted...
        if (isExternalStorageMounted()) {
            // Get the item
            AudioItem item = null;
            // Checks run in order: storage mounted, playlist present, valid index, not a live
            // stream, and a phone present for the ringtone type; each failure shows a toast and
            // stops.
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // If item is a live stream, warn
            if (item.trackType.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            // If item is ringtone and phone is not available, warn
            if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // Hand the item to the ringtone service
                Intent intent = new Intent(this, SetRingtoneService.class);
                // The ringtone service gets the item, the playlist's audio folder and the type;
                // its outcome comes back through SetRingtoneReceiver.
                intent.putExtra("com.telretra.tigrignaaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.telretra.tigrignaaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("com.telretra.tigrignaaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Return string describing ringtone type
    private String getTypeLabel(int ringtoneType) {
        // Only the three RingtoneManager types are passed in this class; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(ringtoneType));
        }
    }

    /**
     * Indicates whether the external storage is mounted or not.
     *
     * @return true if the shared external storage if mounted
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Build the "listening to" text for an item
    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, date) uri". For example title "Ep 1", artist "Host", no
        // album, no date and URI "ep1.mp3" give "Ep 1 (Host) ep1.mp3", which is then placed in the
        // listening_to string.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parentheses are added only when at least one of artist, album or date is
                // present; parts are joined by ", " and the date is parsed by DateParser and
                // formatted abbreviated.
                if (hasArtist || hasAlbum || hasDate) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasDate) {
                            text = text + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasDate) {
                            text = text + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        text = text + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = text + ")";
                }
                // The URI is appended after a space, since title is non-empty on this branch.
                description = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                // Without a title the URI alone is used; with neither, the description stays empty
                // but is still wrapped in the listening_to string.
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    // Broadcast receiver for state change events from audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the cache actions registered in onStart; actions not tested here are
            // ignored.
            String action = intent.getAction();
            // A status change redraws every row so download icons follow the cache.
            if ("com.telretra.tigrignaaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telretra.tigrignaaudiobible.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.telretra.tigrignaaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fileUri);
                }
            } else if ("com.telretra.tigrignaaudiobible.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI");
                // The deletion toast is shown only when the deleted URI belongs to this playlist.
                if (fileUri != null && fileUri.length() > 0 && playlist != null
                                && playlist.indexOf(fileUri) != -1) {
                    Toast.makeText(Podcast_1578385080_d66d5105f3.this,
                            R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.telretra.tigrignaaudiobible.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FILENAME");
                // Only the two cache files this screen loads in onServiceConnected and onStart
                // count; a load then restarts the status check and redraws the list.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast_1578385080_d66d5105f3_cache.dat"))) {
                    startCacheStatusTask();

                    // Refresh the list with the loaded cache
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.telretra.tigrignaaudiobible.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.telretra.tigrignaaudiobible.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors with a non-empty message are shown to the user.
                String errorMessage = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1578385080_d66d5105f3.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /*
        Broadcast receiver for playlist events
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telretra.tigrignaaudiobible.Podcast_1578385080_d66d5105f3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: true when the service
                // has no list or is on the same one.
                boolean shareWithService = (audioService != null
                        ? audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)
                        : false);
                // A loaded playlist always gets repeat OFF, and the shuffle mode comes from
                // currentShuffleMode.
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager publishes its result through the static holder; a null result leaves
                // the current playlist in place.
                Playlist newPlaylist = Podcast_1578385080_d66d5105f3_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the service to this playlist
                    syncServicePlaylist(playlist);
                    // The service is synced before the adapter is refreshed, so refreshAdapter's
                    // auto-play sees the service's updated state.
                    refreshAdapter();
                    // Saved right away, while the EXPANDED path below relies on the manager saving
                    // after expansion.
                    savePlaylist();

                    // Hand the playlist to the service if it is idle or already on this list
                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Force the options menu to reload
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.telretra.tigrignaaudiobible.Podcast_1578385080_d66d5105f3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is fetched again by expanding it.
                expandPlaylist();
            } else if ("com.telretra.tigrignaaudiobible.Podcast_1578385080_d66d5105f3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shareWithService = (audioService != null
                        ? audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)
                        : false);
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast_1578385080_d66d5105f3_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the service to this playlist
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // Hand the playlist to the service if it is idle or already on this list
                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Force the options menu to reload
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even if the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.telretra.tigrignaaudiobible.Podcast_1578385080_d66d5105f3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.telretra.tigrignaaudiobible.Podcast_1578385080_d66d5105f3.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    // Stop progress indicator
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error stops the spinner, since only expansion starts
                        // it.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
        Broadcast receiver for audio service events
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any events we should process?
            if (!isPlayingPlaylist()) {
                // Events from the service playing another list are ignored entirely.
                return;
            }

            // A state change redraws the rows' play icons.
            if ("com.telretra.tigrignaaudiobible.broadcast.STATE_CHANGED".equals(action)) {

                // Update icons and text on list items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Go to current track follows the service's current track
                supportInvalidateOptionsMenu();
            } else if ("com.telretra.tigrignaaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    return;
                }

                // A missing extra reads as 0.
                int currentPosition = intent.getIntExtra("com.telretra.tigrignaaudiobible.extra.SEEK_POSITION", 0);
                seekBar.setProgress(currentPosition);

                // Update current position time
                setCurrentTimeText(formatTime(currentPosition));
            } else if ("com.telretra.tigrignaaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.telretra.tigrignaaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.telretra.tigrignaaudiobible.broadcast.ERROR".equals(action)) {
                // Service errors replace the status title, which is also saved for recreation.
                String errorMessage = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Broadcast receiver for state change events from setting ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telretra.tigrignaaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telretra.tigrignaaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // On click event handler
    @Override
    public void onClick(View view) {
        // If no view, ignore
        if (view == null) {
            return;
        }

        // Dispatch based on which control was clicked
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // The play button hands this playlist to the service and plays its current index, or
            // index 0 when there is no playlist.
            if (audioService != null) {
                // Hand the current playlist to the service
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.telretra.tigrignaaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.telretra.tigrignaaudiobible.extra.PLAYER_TYPE", 2);
                startService(intent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Pause and stop only send the service's own action to it and do nothing without a
                // service.
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this list it moves the track; otherwise only the playlist's
            // own index moves and the rows are redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // Return true if playlist is current playlist
    private boolean isPlayingPlaylist() {
        // True only when a service is bound, a playlist exists and the service holds the same
        // list.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    // Animate refresh item
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {

            // With the item present its action view is expanded now; otherwise the request is kept
            // in startProgressWhenReady for onCreateOptionsMenu.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // Stop refresh item
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases so a pending start does not fire later.
        startProgressWhenReady = false;
    }

    // Load playlist from file
    private void loadPlaylist(long maxAgeMillis) {
        // The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
        // expansion.
        Intent intent = new Intent("com.telretra.tigrignaaudiobible.Podcast_1578385080_d66d5105f3.PlaylistManager.action.LOAD", null,
                this, Podcast_1578385080_d66d5105f3_PlaylistManager.class);
        intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.FILENAME",
                "Podcast_1578385080_d66d5105f3_playlist.json");
        // maxAgeMillis goes to the manager unchanged. onCreate and onRestart pass
        // DateUtils.DAY_IN_MILLIS, and a recreation passes 0.
        intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Save playlist to a file
    private void savePlaylist() {
        Intent intent = new Intent("com.telretra.tigrignaaudiobible.Podcast_1578385080_d66d5105f3.PlaylistManager.action.SAVE", null,
                this, Podcast_1578385080_d66d5105f3_PlaylistManager.class);
        intent.putExtra("com.telretra.tigrignaaudiobible.PlaylistManager.extra.FILENAME",
                "Podcast_1578385080_d66d5105f3_playlist.json");
        // Published before starting the service so the manager saves this object; completion is
        // reported as PLAYLIST_SAVED.
        Podcast_1578385080_d66d5105f3_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Set track title on main app screen
    private void setTrackTitle(String mainTrackTitle) {
        // Stored first so the text survives recreation even when the view is absent.
        statusText = mainTrackTitle;
        // Looked up lazily because onStop and playTrack drop the reference.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(mainTrackTitle);
        }
    }

    // True if the downloaded file for a cache entry exists
    private boolean hasCachedFile(String fileName) {
        // False without a bound cache or a name; otherwise the cache's path for the name is
        // checked for an existing file on disk.
        return audioCache != null && fileName != null && fileName.length() > 0
                && new File(audioCache.getFilePath(fileName)).exists();
    }

    // Fill the track info fields from an item and its stream meta data
    private void applyTrackInfo(AudioItem item, MediaInfo mediaInfo) {
        // With stream metadata, the title gains two line breaks and the song title when one is
        // present, and the status text lists online or offline (streamStatus other than 0 counts
        // as online), current and unique listeners, peak, maximum and bitrate, one per line.
        if (mediaInfo != null && mediaInfo != MediaInfo.empty()) {
            // Show meta data returned for stream
            String newline = System.getProperty("line.separator");
            if (mediaInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline
                        + newline + mediaInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast
                    = getString(mediaInfo.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(mediaInfo.currentListeners), Integer.valueOf(mediaInfo.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(mediaInfo.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners,
                    Integer.valueOf(mediaInfo.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(mediaInfo.bitrate));
        } else {
            // Without metadata only the item title is shown and the status section is hidden by
            // its empty text.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections;
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Takes milliseconds, as both the seek bar updater and the position broadcast supply.
     */
    private static String formatTime(int millis) {
        return TimeFormat.formatMillis(millis);
    }

    // Set the current position time text
    private void setCurrentTimeText(String text) {
        // Looked up lazily, like the title view.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Start a task to check cache status and update play icons
    private void startCacheStatusTask() {
        // A new task is created on each call; AsyncTask.execute runs tasks one at a time on its
        // serial executor, so passes do not overlap.
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute(new Void[0]);
        }
    }

    /**
     * Loaded and expanded playlists always start with repeat OFF.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Hand a newly loaded playlist to the service, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list; when the service holds a different list it
        // returns before setPlaylist, leaving the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // At both call sites the playlist field already refers to newPlaylist, so this
                // asks whether the service holds this very object. If it does, the index mapping
                // below is skipped and only the playback state is copied.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item there is still the service's current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item and then by URI.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, if the service's current item sits at index 6 of the
                            // new list, the new list's index becomes 6.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service's state lets onCreatePlaylistItemMenu, which reads
                // playlist.playbackState, offer Pause and Stop to match what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or held the same list. In both cases the
            // new object replaces the service's copy.
            audioService.setPlaylist(newPlaylist);
            // Uses the same player type value as every other call site.
            audioService.playerType = 2;
        }
    }

    /**
     * Always true, so every caller enables caching.
     */
    private static boolean isCachingEnabled() {
        return true;
    }

    // Async task to get cache status and update play icons
    final class CacheStatusTask extends AsyncTask {
        /**
         * A raw AsyncTask whose background result is a Boolean telling whether any cache entry was
         * changed.
         */
        public CacheStatusTask() {
        }

        // Get cache status
        @Override
        protected final Object doInBackground(Object[] objects) {
            // Work completed flag
            boolean workCompleted = false;
            // A copy, because onStop clears the field while this loop may still be running.
            AudioCacheService audioCache = Podcast_1578385080_d66d5105f3.this.audioCache;

            // Need playlist and cache to proceed
            if (playlist == null || audioCache == null) {
                // With no playlist or cache there is nothing to check, and false is returned so no
                // redraw happens.
                return workCompleted;
            }

            // Get device state once for whole loop
            boolean storageReadable = FileUtils.isExternalStorageAvailable();
            // Storage and network are read once for the whole loop, so every item is judged
            // against the same device state.
            boolean online = NetworkChecker.isOnline();

            // Step through all the items in the list and if anything seems amiss,
            // fix it up by updating the cache entries.
            if (audioService != null) {
                // With a service, each cache entry is also compared with the service's current
                // item; without one, only the file checks in the else branch run.
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

                // Get current playing track
                AudioItem currentItem;
                if (isSameList) {
                    currentItem = audioService.getCurrentItem();
                } else {
                    // isCurrentItem only counts together with isSameList, which is false on
                    // this branch.
                    currentItem = AudioItem.empty();
                }
                int playlistSize = playlist.size();
                // isCancelled is checked before each item, so cancel(true) from onStop ends the
                // loop at the next item.
                for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String fileOrPageUri = item.uri;
                        // Compared with the service's item only on the same list; on another list
                        // the empty item is used.
                        boolean isCurrentItem = item.isSameItem(currentItem);

                        // We only care about items which are in the audio cache
                        if (audioCache.containsItem(fileOrPageUri)) {
                            CacheItem cacheItem = audioCache.getItem(fileOrPageUri);
                            // Clear entries whose downloaded file is missing
                            if (cacheItem.saved) {
                                // A saved entry whose file is missing, or whose storage cannot be
                                // read, is marked unsaved.
                                boolean haveDownloadedFile = storageReadable
                                        && hasCachedFile(cacheItem.filePath);
                                if (!haveDownloadedFile) {
                                    audioCache.setItemSaved(fileOrPageUri, false);
                                    workCompleted = true;
                                }
                            } else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                // If downloaded file not marked downloaded, fix it
                                boolean haveDownloadedFile = storageReadable
                                        && hasCachedFile(cacheItem.filePath);
                                // An entry in state DOWNLOADED but not marked saved is marked
                                // saved if the file exists, or reset to NONE if it does not.
                                if (haveDownloadedFile) {
                                    audioCache.setItemSaved(fileOrPageUri, true);
                                } else {
                                    audioCache.setItemState(fileOrPageUri, CacheItem.DownloadState.NONE);
                                }
                                workCompleted = true;
                            }
                            CacheItem.DownloadState downloadState = cacheItem.state;
                            // Queued entries are downloaded only when online, and only for remote
                            // items that are not live streams.
                            if (online && downloadState == CacheItem.DownloadState.QUEUED) {
                                if (item.isRemote()) {
                                    if (!item.trackType.isLiveStream()) {
                                        audioCache.downloadFile(item.uri, false);
                                    }
                                }
                            } else if ((downloadState == CacheItem.DownloadState.PLAYING
                                    || downloadState == CacheItem.DownloadState.STREAMING)
                                    && !(isSameList && isCurrentItem)) {
                                // If there's an item on the playlist that is marked
                                // as currently playing and it is neither playing nor
                                // paused, make it stopped
                                audioCache.setItemState(fileOrPageUri, CacheItem.DownloadState.STOPPED);
                                // An entry left in PLAYING or STREAMING that is not the service's
                                // current item is set to STOPPED.
                                workCompleted = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused, so its row icon matches the service.
                        if (isSameList && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCache.setItemState(fileOrPageUri,
                                            CacheItem.DownloadState.STREAMING);
                                } else {
                                    audioCache.setItemState(fileOrPageUri,
                                            CacheItem.DownloadState.PLAYING);
                                }
                                workCompleted = true;
                            } else if (audioService.isPaused()) {
                                audioCache.setItemState(fileOrPageUri,
                                        CacheItem.DownloadState.PAUSED);
                                workCompleted = true;
                            }
                        }
                    }
                }
            } else {
                // Same file checks as above, with no playback states because there is no service
                // to compare with.
                int playlistSize = playlist.size();
                for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String fileOrPageUri = item.uri;

                        // We only care about items which are in the audio cache
                        if (audioCache.containsItem(fileOrPageUri)) {
                            CacheItem cacheItem = audioCache.getItem(fileOrPageUri);
                            // Clear entries whose downloaded file is missing
                            if (cacheItem.saved) {
                                boolean haveDownloadedFile = storageReadable
                                        && hasCachedFile(cacheItem.filePath);
                                if (!haveDownloadedFile) {
                                    audioCache.setItemSaved(fileOrPageUri, false);
                                    workCompleted = true;
                                }
                            } else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                // If downloaded file not marked downloaded, fix it
                                boolean haveDownloadedFile = storageReadable
                                        && hasCachedFile(cacheItem.filePath);
                                if (haveDownloadedFile) {
                                    audioCache.setItemSaved(fileOrPageUri, true);
                                } else {
                                    audioCache.setItemState(fileOrPageUri, CacheItem.DownloadState.NONE);
                                }
                                workCompleted = true;
                            }
                        }
                    }
                }
            }

            // The adapter is redrawn only when this returns true.
            return workCompleted;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled and changed something.
            boolean workCompleted = (Boolean)result;

            if (!isCancelled() && workCompleted) {
                // Notify adapter that data set possibly changed
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch color of -1 is ignored and keeps the previous value.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
        }
    }

}
