/*
 * Shows one episode of a playlist and drives its playback and download through two bound services,
 * AudioService for playing and AudioCacheService for the offline cache. onStart picks the playlist
 * and track index, binds both services and registers three local broadcast receivers; onStop
 * unbinds and unregisters them again, so the two calls must stay paired. The service connections,
 * receivers, menus and click listeners all share the fields playlist, trackIndex, audioService and
 * cacheService. Before touching the seek bar, status text or play/pause buttons, most of them
 * check again whether the service holds this playlist and is on this track. Commands reach the
 * services as direct calls when bound, or as start intents otherwise.
 */
package com.telretra.tigrignaaudiobible;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telretra.tigrignaaudiobible.CacheItem.DownloadState;

import java.util.Date;

public class Podcast_1578385080_d66d5105f3_Episode extends AndromoActivity {
    /**
     * Index of the shown item in playlist, or -1 when nothing is loaded. loadTrack only sets it to
     * an index for which the playlist returns an item, and onSaveInstanceState stores it under
     * "Track".
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean showShareOption = false;
    /**
     * Static, so one value is shared by every instance of this screen. It gates the download,
     * cancel and delete options menu items and the download context menu entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Mode used by the play button and context entry 15. onStart replaces the STREAM default with
     * the value read from PodcastPreferences.
     */
    private PlayerMode playMode = PlayerMode.STREAM;
    /**
     * Options menu items cached by onCreateOptionsMenu. They stay null until the menu is created,
     * so every use checks for null first.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsLayout;
    /**
     * Toggled on each blinker tick, so consecutive ticks alternate the current-time text between
     * visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Set only in onServiceConnected and cleared on disconnect or in onStop. startAndBind binds
     * only while this is false.
     */
    private boolean audioConnected;
    /**
     * Marks a bindService call that has not connected yet. onStop unbinds when either this or
     * audioConnected is set, so a bind still in progress is released too.
     */
    private boolean audioBindPending;
    private boolean cacheBound;
    /**
     * Set when onStart has started and bound the cache service. It stays true until onStop, which
     * prevents a second start-and-bind before the connection arrives.
     */
    private boolean cacheStartRequested;
    private int toolbarColor;
    /**
     * Used only to post the delayed status restore after a cached file is deleted.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Starting tint for the controls and texts. applyColors replaces it once the toolbar theme or
     * swatch supplies a color.
     */
    private int accentColor = -536870913;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Reconciles this screen's playlist with the one the service already holds, then refreshes the
     * seek bar, menu and blink state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder exposes the service through serviceRef. If get() yields null the
            // connection is ignored and audioConnected stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            if (audioService == null)
                return;

            audioConnected = true;

            // Runs before the playlist checks below, so it uses whatever playlist the screen had
            // at connect time.
            updateSeekBar();

            // Three cases follow. An empty service gets this playlist. A matching one is adopted
            // so both share the same current index. A different one is replaced only when its
            // playback is idle.
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // playerType 2 marks the service playlist as set from an episode screen. The
                    // reconnect path checks for it, and PLAYER_TYPE 2 in the intents matches it.
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    // Adopting the service's own object makes playlist.getCurrentIndex() follow
                    // the service as it moves between tracks.
                    playlist = audioServicePlaylist;
                } else {
                    // Another playlist that is preparing, playing or paused is left running, and
                    // this screen keeps its own playlist locally.
                    if (audioServicePlaylist.playbackState == AudioService.PlaybackState.Preparing
                            || audioServicePlaylist.playbackState == AudioService.PlaybackState.Playing
                            || audioServicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Re-prepares the options menu so the go-to-current item reflects the newly
                // connected service.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // If the service is paused on this screen's track, the blinking time display
                    // that marks the paused state is resumed.
                    if (playlist.getCurrentIndex() == trackIndex
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            if (audioItem.isSameItem(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }

                // The service lookup below only runs when the screen has no playlist of its own.
                return;
            }

            // No local playlist, so let's check the service
            Playlist audioServicePlaylist = audioService.getPlaylist();

            // With no local playlist, the service's playlist is adopted only if an episode screen
            // set it (player type 2) and it names this class, by exact class name or by its tag
            // appearing in the class name. The service's current track is then loaded.
            if (audioServicePlaylist != null
                    && audioServicePlaylist.size() > 0) {

                if (audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast_1578385080_d66d5105f3_Episode.this.getClass().getName();

                    if (activityClassName.equals(audioServicePlaylist.activityClassName) || activityClassName.contains(audioServicePlaylist.activityTag)) {
                        playlist = audioServicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With audioService null, every later check takes its unbound path until the next
            // connection.
            audioConnected = false;
            audioService = null;
        }

    };
    /**
     * On connect, loads the cache files and refreshes status, saved progress and download menu
     * items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Set before the null check, so onStop still unbinds even when the service reference
            // is gone.
            cacheBound = true;

            if (cacheService != null) {
                boolean playingCurrentTrack = false;

                // The shared cache file is made current and this podcast's own file is merged in.
                // onStart repeats the same pair, in the same order, when already bound.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1578385080_d66d5105f3_cache.dat");

                if (playlist != null) {
                    AudioItem currentAudioItem = playlist.getItem(trackIndex);

                    if (currentAudioItem != null) {
                        updateStatusForFile(currentAudioItem.uri);

                        // When the service is actively on this very track, its live position wins.
                        // The saved cache progress is then not applied over it.
                        if (audioService != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex
                                    && !audioService.isStopped())
                                playingCurrentTrack = true;
                        }

                        if (!playingCurrentTrack) {
                            updateSeekFromCache(currentAudioItem.uri);
                        }
                    }

                    // Only reached with a playlist, since the download items depend on the item at
                    // trackIndex.
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };
    /**
     * Blinks the current-time text to mark a paused track. startBlink and stopBlink drive it, and
     * stopBlink leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Mirrors the service position onto the seek bar once a second. It reposts itself only while
     * the service is playing, so on pause it runs once more and then stops. updateSeekBar
     * schedules it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // The service may be playing another playlist or track, in which case the seek bar
                // is left alone but the loop still continues while playing.
                boolean playingCurrentTrack = (playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex);
                if (playingCurrentTrack) {
                    int position = audioService.getCurrentPosition();

                    // Positions are in milliseconds, the same unit as the seek bar's max. A zero
                    // or negative position shows 0:00.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from the string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1578385080_d66d5105f3_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub and the views looked up by id below.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1578385080_d66d5105f3_activity_title);

        // The controls come from a ViewStub. NO_ID leaves the inflated root with the id from its
        // own layout instead of the stub's. If inflation yields nothing, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();

            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // Both buttons and the button container are registered for the context menu, so a long
        // press on any of them opens onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (controlsLayout == null) {
            controlsLayout = this.findViewById(R.id.buttons);
        }

        if (controlsLayout != null) {
            registerForContextMenu(controlsLayout);
        }

        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState. onStart loads it once the playlist
            // has been fetched from the playlist manager.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = this.getIntent();

            if (intent != null) {
                int audioTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast_1578385080_d66d5105f3_PlaylistManager.getCurrentPlaylist();
                loadTrack(audioTrackIndex);
            }
        }

        // Loaded again in onDelayedAdLoad.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyColors to derive the accent from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Sets accentColor and tints the controls with it. A baseColor of -1 means the theme's primary
     * color is used. If the theme attribute resolves to 0, the previous accentColor is kept.
     */
    private void applyColors(int baseColor) {
        if (baseColor == -1) {
            int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeData(this, toolbarTheme));
            }
        } else {
            accentColor = baseColor;
        }

        ImageView play = findViewById(R.id.play);
        // SRC_IN keeps the icon's shape and replaces its color with the accent.
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView timeCurrent = findViewById(R.id.time_current);

        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);

        TextView statusText = findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setTextColor(accentColor);

        TextView timeTotal = findViewById(R.id.time_total);

        if (timeTotal != null)
            timeTotal.setTextColor(accentColor);

        TextView trackText = findViewById(R.id.track_text);

        if (trackText != null)
            trackText.setTextColor(accentColor);

        TextView dateText = findViewById(R.id.date_text);

        if (dateText != null)
            dateText.setTextColor(accentColor);
    }

    /**
     * Called with the toolbar's colors. A backgroundColor of -1 leaves the control and header
     * backgrounds unchanged, and baseColor is passed on to applyColors, where -1 again means the
     * theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int baseColor) {
        // Background color
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = findViewById(R.id.episode_header);

            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(baseColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A playlist kept from an earlier start or from onNewIntent is not replaced here.
        if (playlist == null) {
            playlist = Podcast_1578385080_d66d5105f3_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // An index kept from before a stop, or restored in onCreate, wins over the intent
            // extra. An extra of -1 loads nothing.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = this.getIntent();

                if (intent != null) {
                    int audioTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (audioTrackIndex != -1)
                        loadTrack(audioTrackIndex);
                }
            }
        }

        // Read on every start, so a change made on the preferences screen applies when the user
        // returns.
        playMode = PodcastPreferences.getPlayerMode(this);

        // Start and bind to our playback service
        if (!audioConnected && !audioBindPending) {
            audioBindPending = true;

            Intent intent = new Intent("com.telretra.tigrignaaudiobible.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.telretra.tigrignaaudiobible.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to our download cache service
        if (!cacheBound && !cacheStartRequested) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            cacheStartRequested = true;

            Intent intent = new Intent("com.telretra.tigrignaaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            // BIND_IMPORTANT asks the system to treat the service's process with the same
            // importance as this client.
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else {
            // When the connection already exists, the cache files are reloaded the same way
            // onServiceConnected does.
            if (cacheBound) {
                if (cacheService != null) {
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.loadAndMerge("Podcast_1578385080_d66d5105f3_cache.dat");
                }
            }
        }

        // Receivers exist only between onStart and onStop. They go through LocalBroadcastManager,
        // so only broadcasts sent inside this app process reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telretra.tigrignaaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.telretra.tigrignaaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telretra.tigrignaaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.telretra.tigrignaaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.telretra.tigrignaaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (fileDownloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telretra.tigrignaaudiobible.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telretra.tigrignaaudiobible.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.telretra.tigrignaaudiobible.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telretra.tigrignaaudiobible.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null)
                broadcastManager.registerReceiver(fileDownloadReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telretra.tigrignaaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // The service may not be connected yet. The connection callback calls updateSeekBar again
        // once it is.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The screen may be reused for a new episode. Storing the intent lets later reads see the new
     * extras, and a valid TRACK_INDEX is loaded at once.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // Only a non-null playlist from the manager replaces the current one.
            Playlist intentPlaylist = Podcast_1578385080_d66d5105f3_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null)
                playlist = intentPlaylist;

            int audioTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (audioTrackIndex != -1)
                loadTrack(audioTrackIndex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Gives the cache service a chance to publish changes before the connection is dropped. It
        // is called even when cacheService is null.
        AudioCacheService.notifyCacheChanged(this, cacheService);

        // Unbind and clean up
        if (audioConnected || audioBindPending) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }

        // Unbind and clean up
        if (cacheBound || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped and looked up again on the next use by getSeekBar, setStatus
        // and the other lazy setters.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate from the same "Track" key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        // The item references are cached for the later visibility updates in onPrepareOptionsMenu,
        // updateGoToCurrentMenu and updateDownloadMenu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Shows share as an action with its own icon. Otherwise the item is removed from
                // the menu entirely.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The base class's three-argument overload finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is shown only when the service holds this playlist and its current track
        // differs from the shown one. For example, current index 3 with track 5 shown makes it
        // visible; index 5 or -1 hides it.
        if (goToCurrentItem != null) {
            if (playlist == null || audioService == null) {
                goToCurrentItem.setVisible(false);
            } else {
                boolean isPlaylistStartedFromThisActivity = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                goToCurrentItem.setVisible(isPlaylistStartedFromThisActivity
                        && currentTrackIndex != -1
                        && currentTrackIndex != trackIndex);
            }
        }

        // The download items apply only to a remote file not yet cached. Download also needs
        // canDownload, cancel needs a queued or running download, and delete shows whenever the
        // file is cached.
        if (downloadEnabled
                && cacheService != null
                && playlist != null) {
            final String fileUrl = getCurrentFileUrl();
            AudioItem currentAudioItem = playlist.getItem(trackIndex);

            final boolean menuItemsVisible = (currentAudioItem != null && currentAudioItem.isRemoteFile()
                    && !cacheService.hasFile(fileUrl));

            if (downloadItem != null)
                downloadItem.setVisible(menuItemsVisible && canDownload(fileUrl));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(menuItemsVisible && isQueuedOrDownloading(fileUrl));
            if (deleteItem != null)
                deleteItem.setVisible(cacheService.hasFile(getCurrentFileUrl()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.download:
                // When the cache service is unbound, the same request goes out as a DOWNLOAD
                // intent with autoplay off.
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFileUrl(), false);
                } else {
                    Intent intent = new Intent("com.telretra.tigrignaaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY", false);

                    startService(intent);
                }

                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    // Cancel needs a bound cache service; without one it does nothing.
                    cacheService.cancelDownload(getCurrentFileUrl());
                }

                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("com.telretra.tigrignaaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI", getCurrentFileUrl());

                    startService(intent);
                }

                return true;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            // Rewind works only when the service holds this playlist. It seeks the service to 0,
            // clears the saved progress of the playlist's current item, and resets the seek bar if
            // the service is on the shown track.
            case R.id.rewind: {
                if (isServicePlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null)
                            cacheService.setItemProgress(audioItem.uri, 0);
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
            }

            return true;

            case R.id.share: {
                // The text becomes the item title, an optional parenthesised part with artist,
                // album and date, then the item URI. For example, artist A and album B give "Title
                // (A, B) <uri>".
                String text = "";

                String shareText = this.getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";

                            if (hasArtist) {
                                title += artist;

                                if (hasAlbum)
                                    title += ", " + album;

                                if (hasDate) {
                                    // Dates are parsed first and shown in abbreviated form. A date
                                    // that fails to parse is left out.
                                    Date parsedDate = DateParser.parse(date);

                                    if (parsedDate != null)
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum) {
                                title += album;

                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);

                                    if (parsedDate != null)
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);

                                if (parsedDate != null)
                                    title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }

                            title += ")";
                        }

                        text = title + " " + audioItem.uri;
                    }

                    // The activity title remains the fallback only when there is no playlist. With
                    // a playlist but no item, the shared text is empty.
                    shareText = text;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is wrapped in the listening_to string before the send chooser opens.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);
            }
            return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();

                    // A current index of -1 means the playlist has no current track, and a toast
                    // says so.
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.stop:
                // Stop is sent only when the service holds this playlist, so playback started from
                // another playlist is not stopped from here.
                if (isServicePlaylistActive()) {
                    Intent intent = new Intent("com.telretra.tigrignaaudiobible.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The same context menu can be built for the button and for its container. Skipping ids
     * already present prevents duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int label) {
        // Avoid duplicate items
        MenuItem existingItem = menu.findItem(id);

        if (existingItem == null)
            menu.add(0, id, 0, label);
    }

    /**
     * Builds the long-press menu from cache and playback state. Without a bound cache service or a
     * playlist, only the header is set. A remote file not yet cached gets download, cancel,
     * stream, pause and stop entries; any other file gets play, pause and stop. Rewind and delete
     * are added for both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null)
            return;

        AudioItem currentAudioItem = playlist.getItem(trackIndex);

        if (currentAudioItem != null && currentAudioItem.isRemoteFile()
                && !cacheService.hasFile(getCurrentFileUrl())) {

            // File is not in cache

            if (downloadEnabled && canDownload(getCurrentFileUrl())) {
                // These ids (11 to 19) are the cases handled in onContextItemSelected.
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String fileUrl = getCurrentFileUrl();

            DownloadState cacheStatus;
            // The assignment inside the condition reads the cache state once. Streaming is offered
            // unless the cache already reports streaming, downloading, downloaded, playing or
            // paused for the URL.
            boolean canStream = (cacheService != null
                    && (cacheStatus = cacheService.getItemState(fileUrl)) != DownloadState.STREAMING
                    && cacheStatus != DownloadState.DOWNLOADING
                    && cacheStatus != DownloadState.DOWNLOADED
                    && cacheStatus != DownloadState.PLAYING
                    && cacheStatus != DownloadState.PAUSED);

            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // Pause needs the service to be playing this screen's track, and stop needs it playing
            // or paused there.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isPlayingCurrentTrack() &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // This branch covers cached remote files and files that are not remote. Play is
            // offered unless this track is already playing.
            if (audioService != null) {
                boolean playing = (isPlayingCurrentTrack() && audioService.isPlaying());

                if (!playing) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                boolean playing = (isPlayingCurrentTrack() && audioService.isPlaying());
                if (!playing)
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
        }

        // Rewind is offered only when the seek bar shows a position above zero.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        if (cacheService.hasFile(getCurrentFileUrl())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Handles the ids added in onCreateContextMenu. Every handled case returns true, and unknown
     * ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11: // Download + Play
                if (playlist != null) {
                    AudioItem currentAudioItem = playlist.getItem(trackIndex);

                    if (currentAudioItem != null) {
                        // A fresh request code per download keeps separate pending intents from
                        // being merged by the system, since extras alone do not make two
                        // PendingIntents different.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast_1578385080_d66d5105f3.buildPendingIntent(this, playlist, trackIndex, currentAudioItem.title, requestCode);

                        // The service is to play the file from the cache once it is downloaded.
                        if (audioService != null)
                            audioService.setCachingEnabled(true);

                        if (cacheService != null) {
                            cacheService.downloadFileWithOptions(getCurrentFileUrl(), false, true, pendingIntent);
                        } else {
                            // The unbound fallback carries the same autoplay flag and pending
                            // intent as intent extras.
                            Intent intent = new Intent("com.telretra.tigrignaaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY", true);
                            intent.putExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(intent);
                        }
                    }
                }

                break;

            case 12: // Download
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFileUrl(), false);
                } else {
                    Intent intent = new Intent("com.telretra.tigrignaaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY", false);

                    startService(intent);
                }
                break;

            case 13: // Cancel Download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                break;

            case 14: { // Stream
                // Streams regardless of the preferred mode.
                play(PlayerMode.STREAM);
            }
            break;

            case 15: { // Play with the preferred mode
                // Uses the mode read from preferences in onStart.
                play(playMode);
            }
            break;

            case 16: // Pause
                // Pause is sent only when the service is on the shown track.
                if (isPlayingCurrentTrack())
                    pausePlayback();
                break;

            case 17: // Stop
                if (isServicePlaylistActive()) {
                    Intent intent = new Intent("com.telretra.tigrignaaudiobible.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }
                break;

            case 18: // Rewind
                if (isServicePlaylistActive()) {
                    // Same steps as the rewind options menu item.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setItemProgress(audioItem.uri, 0);
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                break;

            case 19: // Delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("com.telretra.tigrignaaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI", getCurrentFileUrl());

                    startService(intent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Looks the seek bar up only once; onStop clears the cached reference.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * True when the service is bound and holds this playlist, whatever track it is on.
     */
    private boolean isServicePlaylistActive() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index with the shown track. It does not look at the
     * service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null
                && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service holds this playlist and its track index equals the shown one. It says
     * nothing about whether audio is playing or paused.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Blocks a new download while the file is queued, downloading, already downloaded or playing.
     * Any other state, such as CANCELLED or ERROR, allows one. An unbound cache service always
     * gives false.
     */
    private boolean canDownload(String fileUrl) {
        if (cacheService == null)
            return false;

        DownloadState cacheStatus = cacheService.getItemState(fileUrl);

        boolean busy = (cacheStatus == DownloadState.QUEUED
                || cacheStatus == DownloadState.DOWNLOADING
                || cacheStatus == DownloadState.DOWNLOADED
                || cacheStatus == DownloadState.PLAYING);

        return !busy;
    }

    /**
     * Only the DOWNLOADING state counts. updateDownloadMenu uses this for the cancel item, while
     * onPrepareOptionsMenu and the context menu also accept QUEUED.
     */
    private boolean isDownloading(String fileUrl) {
        if (cacheService == null)
            return false;

        DownloadState cacheStatus = cacheService.getItemState(fileUrl);

        return cacheStatus == DownloadState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fileUrl) {
        if (cacheService == null)
            return false;

        DownloadState cacheStatus = cacheService.getItemState(fileUrl);

        return cacheStatus == DownloadState.QUEUED
                || cacheStatus == DownloadState.DOWNLOADING;
    }

    /**
     * Acts only on the shown track. The cache state is set to PAUSED before the PAUSE intent is
     * sent to the service.
     */
    private void pausePlayback() {
        boolean playingCurrentTrack = (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex);

        if (playingCurrentTrack) {
            if (cacheService != null) {
                cacheService.setItemState(getCurrentFileUrl(), DownloadState.PAUSED);
            }

            Intent intent = new Intent("com.telretra.tigrignaaudiobible.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

            startService(intent);
        }
    }

    /**
     * Returns the seek bar position in milliseconds, or 0 when the view is missing.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * play() does nothing unless the playlist has an item at trackIndex. When bound, the service
     * is given this playlist, made active and set to play downloaded files from the cache before
     * any PLAY intent is sent.
     */
    private void play(PlayerMode mode) {
        // Returns early when there is no playlist or when trackIndex is not a valid index in it.
        boolean trackExists = playlist != null && playlist.isValidIndex(trackIndex);

        if (!trackExists)
            return;

        // Start a new playlist
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            audioService.setCachingEnabled(true);
        }

        AudioItem currentAudioItem = playlist.getItem(trackIndex);

        if (currentAudioItem != null) {
            // Live streams and local files skip the cache. The PLAY intent carries track index,
            // player type and the seek bar position, which is also saved as the item's cache
            // progress.
            if (currentAudioItem.trackType.isLiveStream() || currentAudioItem.isLocalFile()) {
                Intent intent = new Intent("com.telretra.tigrignaaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.telretra.tigrignaaudiobible.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.telretra.tigrignaaudiobible.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekPosition();

                intent.putExtra("com.telretra.tigrignaaudiobible.extra.SEEK_TO", seekPosition);

                if (cacheService != null)
                    cacheService.setItemProgress(currentAudioItem.uri, seekPosition);
                this.setStatus(DownloadState.PLAYING);

                startAndBind(intent);
            } else if (currentAudioItem.isUnavailable()) {
            } else if (currentAudioItem.isRemoteFile()) {
                // In cache? Check and play
                if (cacheService != null) {
                    // A cached remote file is played from the cache. The status reads STREAMING
                    // only if the service is already streaming this same file, and PLAYING
                    // otherwise.
                    if (cacheService.hasFile(currentAudioItem.uri)) {
                        Intent intent = new Intent("com.telretra.tigrignaaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.telretra.tigrignaaudiobible.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.telretra.tigrignaaudiobible.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.telretra.tigrignaaudiobible.extra.SEEK_TO", seekPosition);

                        cacheService.setItemProgress(currentAudioItem.uri, seekPosition);

                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                            this.setStatus(DownloadState.STREAMING);
                        } else {
                            this.setStatus(DownloadState.PLAYING);
                        }

                        startAndBind(intent);
                    } else if (mode == PlayerMode.STREAM) {
                        Intent intent = new Intent("com.telretra.tigrignaaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.telretra.tigrignaaudiobible.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.telretra.tigrignaaudiobible.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.telretra.tigrignaaudiobible.extra.SEEK_TO", seekPosition);

                        cacheService.setItemProgress(currentAudioItem.uri, seekPosition);

                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                            this.setStatus(DownloadState.PLAYING);
                        } else {
                            this.setStatus(DownloadState.STREAMING);
                        }

                        startAndBind(intent);
                    } else {
                        // Download
                        if (canDownload(currentAudioItem.uri)) {

                            String fileUrl = currentAudioItem.uri;

                            if (fileUrl != null && fileUrl.length() > 0) {
                                if (FileUtils.isExternalStorageAvailable()) {
                                    cacheService.setItemProgress(currentAudioItem.uri, getSeekPosition());
                                    if (!cacheService.downloadFile(fileUrl, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
     * no item.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }

    /**
     * Null or empty URLs never match, so broadcasts without a file extra are ignored.
     */
    private boolean isCurrentFile(String fileUrl) {
        if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
            return true;
        return false;
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its localized label.
     */
    private void setStatus(DownloadState downloadState) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (downloadState == DownloadState.STOPPED || downloadState == DownloadState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(downloadState.getLabel(this));
            }
        }
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private DownloadState getCacheStatus(String fileUrl) {
        if (cacheService != null) {
            return cacheService.getItemState(fileUrl);
        }
        return DownloadState.NONE;
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the item at index and makes it the screen's track. An index with no item returns early
     * and leaves trackIndex unchanged. After the header, it refreshes status, saved progress,
     * duration, menus and the play controls.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem == null)
                return;

            trackIndex = index;

            String title = audioItem.title;
            String description = audioItem.description;
            String date = "";

            if (audioItem.date != null && audioItem.date.length() > 0) {
                date = PlaylistAdapter.getDateText(audioItem.date);
            }

            TextView titleTextView = findViewById(R.id.title_text);

            if (titleTextView != null) {
                titleTextView.setText(title);
            }

            TextView trackTextView = findViewById(R.id.track_text);

            // For example, index 2 in a 10-item playlist shows "3 of 10".
            if (trackIndex != -1 && playlist != null) {
                // trackIndex is zero-based
                String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                if (trackTextView != null) {
                    trackTextView.setText(trackText);
                    trackTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }
            }

            TextView dateTextView = findViewById(R.id.date_text);
            if (date != null && date.length() > 0) {
                if (dateTextView != null) {
                    dateTextView.setText(date);
                    dateTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }
            }

            TextView descriptionTextView = findViewById(R.id.description_text);

            if (descriptionTextView != null) {
                // A null description shows the no_description string instead.
                if (description != null) {
                    descriptionTextView.setText(description);
                } else {
                    descriptionTextView.setText(getString(R.string.no_description));
                }
            }

            TextView artistHeading = findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistName = findViewById(R.id.artist_text);

            if ("".length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistName != null) {
                    artistName.setText("");
                    artistName.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistName != null) {
                    artistName.setVisibility(View.GONE);
                }
            }

            updateStatusForFile(audioItem.uri);

            // The progress bar stays visible while this file is still downloading.
            if (getCacheStatus(audioItem.uri) != DownloadState.DOWNLOADING)
                hideDownloadProgress();

            // Saved progress is applied before the duration sets the seek bar max below.
            updateSeekFromCache(audioItem.uri);

            // Item duration is in seconds and the seek bar works in milliseconds, so 300 s gives a
            // max of 300000. A zero duration keeps the previous max and total-time text.
            if (audioItem.duration > 0) {
                String duration = TimeFormat.formatSeconds(audioItem.duration);

                this.setTotalTime(duration);

                // Set the seekBar max here even if it's not yet streaming
                if (getSeekBar() != null) {
                    seekBar.setMax(audioItem.duration * 1000); // milliseconds
                }
            }

            // Runs after trackIndex is updated, because both menu checks compare against it.
            updateGoToCurrentMenu();
            updateDownloadMenu();

            // Runs last, so the service's live state overrides the cache-based status set above.
            syncWithService();
        }
    }

    /**
     * Changes visibility and rebuilds the menu only when the computed value differs from the
     * current one. The rebuild then applies onPrepareOptionsMenu's own rule.
     */
    private void updateGoToCurrentMenu() {
        if (goToCurrentItem != null) {
            boolean visible = goToCurrentItem.isVisible();
            boolean newVisible = (audioService != null && trackIndex != -1
                    && isServicePlaylistActive() && !isCurrentTrack());
            if (visible != newVisible) {
                goToCurrentItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same rules as onPrepareOptionsMenu, except that cancel depends on isDownloading. The menu is
     * invalidated once, and only when at least one item changed.
     */
    private void updateDownloadMenu() {
        boolean visible;
        boolean changed = false;

        if (cacheService != null && playlist != null) {
            final String fileUrl = getCurrentFileUrl();
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            final boolean menuItemsVisible = (currentAudioItem != null && currentAudioItem.isRemoteFile()
                    && !cacheService.hasFile(fileUrl));

            if (downloadItem != null) {
                visible = downloadItem.isVisible();
                boolean newVisible = (menuItemsVisible && canDownload(fileUrl));

                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                visible = cancelDownloadItem.isVisible();
                boolean newVisible = (menuItemsVisible && isDownloading(fileUrl));

                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                visible = deleteItem.isVisible();
                boolean newVisible = cacheService.hasFile(getCurrentFileUrl());

                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
        } else {
            // Without a cache service or playlist, the items are hidden only if they are currently
            // visible.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The cache state wins unless it is NONE. For example, a file the service streams shows
     * STREAMING, and only an untracked URL shows the fallback PLAYING or STOPPED.
     */
    private DownloadState resolveCacheStatus(String fileUrl, DownloadState fallbackState) {
        DownloadState cacheStatus = DownloadState.NONE;

        if (cacheService != null)
            cacheStatus = cacheService.getItemState(fileUrl);

        if (cacheStatus != DownloadState.NONE)
            return cacheStatus;

        return fallbackState;
    }

    /**
     * Brings the play controls and status line in line with the service's current state, the same
     * way a STATE_CHANGED broadcast does. Nothing happens while unbound.
     */
    private void syncWithService() {
        if (audioService != null && !isPlayingCurrentTrack()) {
            // The service is on another track or playlist, so this one is shown as not playing.
            updatePlayPauseButtons(false);
            stopBlink();
        } else if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState audioServicePlaybackState = audioService.getPlaybackState();

            // Playing refreshes the seek bar and starts its update loop. Paused blinks the time.
            // Stopped resets progress to 0:00.
            if (audioServicePlaybackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();

                stopBlink();
                this.setStatus(resolveCacheStatus(getCurrentFileUrl(), DownloadState.PLAYING));
            } else if (audioServicePlaybackState == AudioService.PlaybackState.Paused) {
                startBlink();
                this.setStatus(DownloadState.PAUSED);
            } else if (audioServicePlaybackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                this.setStatus(resolveCacheStatus(getCurrentFileUrl(), DownloadState.STOPPED));
            } else if (audioServicePlaybackState == AudioService.PlaybackState.Preparing) {
                stopBlink();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // Buffering is shown only for a remote file that is not cached, since a cached
                    // file plays without it.
                    if (audioItem != null && audioItem.isRemoteFile() && (cacheService == null || !cacheService.hasFile(audioItem.uri))) {
                        this.setStatusText(this.getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Leaves the status line as it is while the cache service is unbound.
     */
    private void updateStatusForFile(String fileUrl) {
        if (cacheService != null) {
            this.setStatus(cacheService.getItemState(fileUrl));
        }
    }

    /**
     * Only a positive saved progress is applied. Zero leaves the seek bar where it was.
     */
    private void updateSeekFromCache(String fileUrl) {
        if (cacheService != null) {
            int progress = cacheService.getItemProgress(fileUrl);

            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);

                    this.setCurrentTime(TimeFormat.formatMillis(progress));
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = this.findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again, replacing the cached field. When the service is on this
     * track, max, position and total time come from the service and the update loop starts if
     * playing. Otherwise the saved cache progress is shown.
     */
    private void updateSeekBar() {
        seekBar = this.findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null) {
                boolean playingCurrentTrack = (playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex);

                if (audioService.hasTrack() && playingCurrentTrack) {
                    // The service duration is in milliseconds, matching the max that loadTrack
                    // derives from seconds.
                    seekBar.setMax(audioService.getDuration());

                    int position = audioService.getCurrentPosition();

                    if (position > 0) {
                        seekBar.setProgress(position);

                        this.setCurrentTime(TimeFormat.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);

                        this.setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration > 0) {
                        this.setTotalTime(TimeFormat.formatMillis(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The first tick is one second later, and progressUpdater reposts itself
                        // from then on.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    AudioItem currentAudioItem = null;

                    if (playlist != null) {
                        currentAudioItem = playlist.getItem(trackIndex);
                    }

                    if (cacheService != null && currentAudioItem != null) {
                        int progress = cacheService.getItemProgress(currentAudioItem.uri);

                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            this.setCurrentTime(TimeFormat.formatMillis(progress));
                        } else {
                            seekBar.setProgress(0);
                            this.setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                // A new listener is installed on every call, replacing the previous one. It is
                // only reached while the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only when it is on this track,
                        // but the progress is always saved, so a later play starts from there
                        // through getSeekPosition.
                        if (fromUser && audioService != null) {
                            boolean playingCurrentTrack = (playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex);
                            if (playingCurrentTrack) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.formatMillis(progress));

                            if (cacheService != null) {
                                cacheService.setItemProgress(getCurrentFileUrl(), progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The pause button shows only when the service is playing this screen's own track.
                updatePlayPauseButtons((audioService.isPlaying() && isPlayingCurrentTrack()));
            }
        }
    }

    /**
     * Shows exactly one of play or pause. The container's click handler is swapped to match, so a
     * tap anywhere on the controls toggles playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }

        if (controlsLayout == null) {
            controlsLayout = this.findViewById(R.id.buttons);
        }

        if (controlsLayout != null) {
            controlsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Both time setters look their view up lazily and do nothing when it is missing.
     */
    private void setTotalTime(String timeStr) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(timeStr);
        }
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(timeStr);
        }
    }

    /**
     * Starts the service so it keeps running past any binding. A bind is made only when not
     * connected; when connected, the seek bar is refreshed at once, while a new connection
     * refreshes it in onServiceConnected.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        if (!audioConnected) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private void startBlink() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Only acts once currentTimeText has been looked up. It leaves the text visible, so a stop
     * between ticks never hides it.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles playback broadcasts from AudioService. State changes apply only to this track,
     * position updates only to this file, and track changes only to this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.telretra.tigrignaaudiobible.broadcast.STATE_CHANGED".equals(intentAction)) {
                final String newState = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.STATE");
                final int playerType = intent.getIntExtra("com.telretra.tigrignaaudiobible.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.telretra.tigrignaaudiobible.extra.CURRENT_ITEM");

                // The state applies only when it comes from an episode player (type 2) whose
                // current item is the shown track. Any other state change shows this track as
                // stopped at 0:00.
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameItem(playlist.getCurrentItem())) {
                    // The STATE extra holds an enum constant name, which valueOf turns back into a
                    // PlaybackState.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(newState);

                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();

                        stopBlink();
                        Podcast_1578385080_d66d5105f3_Episode.this.setStatus(resolveCacheStatus(getCurrentFileUrl(), DownloadState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        Podcast_1578385080_d66d5105f3_Episode.this.setStatus(DownloadState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        Podcast_1578385080_d66d5105f3_Episode.this.setStatus(resolveCacheStatus(getCurrentFileUrl(), DownloadState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null && audioItem.isRemoteFile() && (cacheService == null || !cacheService.hasFile(audioItem.uri))) {
                                Podcast_1578385080_d66d5105f3_Episode.this.setStatusText(Podcast_1578385080_d66d5105f3_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }

                    // After playback starts, go-to-current may need to change, since the service's
                    // track can differ from the shown one.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGoToCurrentMenu();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);

                    stopBlink();
                }
            } else if ("com.telretra.tigrignaaudiobible.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Matched by file URI. The position, in milliseconds, is shown and also saved as
                // the file's cache progress.
                String fileUrl = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FILE");

                if (isCurrentFile(fileUrl)) {
                    int progress = intent.getIntExtra("com.telretra.tigrignaaudiobible.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.formatMillis(progress));
                    }

                    if (cacheService != null) {
                        cacheService.setItemProgress(fileUrl, progress);
                    }
                }
            } else if ("com.telretra.tigrignaaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
            } else if ("com.telretra.tigrignaaudiobible.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Defaults to -1 when the extra is missing. loadTrack ignores -1, since the
                // playlist has no item there.
                int newTrackIndex = intent.getIntExtra("com.telretra.tigrignaaudiobible.extra.TRACK_INDEX", -1);

                // The screen follows the service to its new track on this playlist. An unchanged
                // index, or a track of another playlist, is ignored.
                if (newTrackIndex != trackIndex && isServicePlaylistActive()) {
                    Podcast_1578385080_d66d5105f3_Episode.this.loadTrack(newTrackIndex);
                }
            } else if ("com.telretra.tigrignaaudiobible.broadcast.ERROR".equals(intentAction)) {
                // An error only changes the status line while the service is bound.
                if (audioService != null) {
                    Podcast_1578385080_d66d5105f3_Episode.this.setStatus(DownloadState.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts. Every branch first checks that the broadcast's URL equals the
     * shown file, so events for other episodes change nothing here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.telretra.tigrignaaudiobible.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast_1578385080_d66d5105f3_cache.dat"))) {
                    updateDownloadMenu();
                }
            } else if ("com.telretra.tigrignaaudiobible.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                String fileUrl = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    updateDownloadMenu();
                }
            } else if ("com.telretra.tigrignaaudiobible.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
                    || "com.telretra.tigrignaaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                // A finished download, or one found already cached, hides the progress bar and
                // marks the file DOWNLOADED.
                String fileUrl = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateDownloadMenu();

                    Podcast_1578385080_d66d5105f3_Episode.this.setStatus(DownloadState.DOWNLOADED);

                    if (fileUrl != null && cacheService != null && playlist != null) {
                        // While bound, the service's current position is stored with the
                        // DOWNLOADED state. Unbound, it stays -1 and only the state is stored.
                        int progress = -1;

                        if (audioService != null)
                            progress = audioService.getCurrentPosition();

                        if (progress != -1)
                            cacheService.setItemProgressState(fileUrl, progress, DownloadState.DOWNLOADED);
                        else
                            cacheService.setItemState(fileUrl, DownloadState.DOWNLOADED);
                    }
                }
            } else if ("com.telretra.tigrignaaudiobible.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String fileUrl = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    // The deleted notice stays for 4.5 seconds (4500 ms). The status is then
                    // restored from the service state, or from the cache state, and the download
                    // items are refreshed.
                    String statusMessage = context.getString(R.string.status_deleted);

                    setStatusText(statusMessage);

                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        Podcast_1578385080_d66d5105f3_Episode.this.setStatus(DownloadState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        Podcast_1578385080_d66d5105f3_Episode.this.setStatus(DownloadState.PAUSED);
                                    } else if (cacheService != null) {
                                        Podcast_1578385080_d66d5105f3_Episode.this.setStatus(cacheService.getItemState(getCurrentFileUrl()));
                                    }
                                } else if (cacheService != null) {
                                    Podcast_1578385080_d66d5105f3_Episode.this.setStatus(cacheService.getItemState(getCurrentFileUrl()));
                                }

                                updateDownloadMenu();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast_1578385080_d66d5105f3_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.telretra.tigrignaaudiobible.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                String fileUrl = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    Podcast_1578385080_d66d5105f3_Episode.this.setStatus(DownloadState.CANCELLED);

                    updateDownloadMenu();
                }
            } else if ("com.telretra.tigrignaaudiobible.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String fileUrl = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    // A non-empty error message from the service is shown inside the error_message
                    // string. Otherwise the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        Podcast_1578385080_d66d5105f3_Episode.this.setStatus(DownloadState.ERROR);
                    }

                    updateDownloadMenu();
                }
            } else if ("com.telretra.tigrignaaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                // STATUS_CHANGE carries its URL in the FILE extra, not FROM_URI, and its state as
                // an enum constant name.
                String fileUrl = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FILE");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    String status = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.STATUS");

                    if (status != null) {
                        DownloadState cacheStatus = DownloadState.valueOf(status);

                        Podcast_1578385080_d66d5105f3_Episode.this.setStatus(cacheStatus);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Handles download broadcasts: progress, cancellation and errors for the shown file only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String intentAction = intent.getAction();

            if ("com.telretra.tigrignaaudiobible.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fileUrl = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    String message;
                    long progressSize = intent.getLongExtra("com.telretra.tigrignaaudiobible.extra.PROGRESS_BYTES", 0L);
                    long totalSize = intent.getLongExtra("com.telretra.tigrignaaudiobible.extra.TOTAL_BYTES", 0L);

                    // With a known total, text and progress bar both update. Sizes are converted
                    // by toProgressUnits so they fit the bar's int range, and the bar hides once
                    // progress reaches the total. Without a total, only the downloaded size is
                    // shown.
                    if (totalSize > 0) {
                        message = TimeFormat.formatProgress(context, progressSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize));

                        setStatusText(message);

                        int progress = TimeFormat.toProgressUnits(progressSize);
                        int total = TimeFormat.toProgressUnits(totalSize);

                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        message = TimeFormat.formatSize(context, progressSize, context.getString(R.string.downloading_x_bytesize));

                        setStatusText(message);
                    }

                    updateDownloadMenu();
                }
            } else if ("com.telretra.tigrignaaudiobible.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fileUrl = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    Podcast_1578385080_d66d5105f3_Episode.this.setStatus(DownloadState.CANCELLED);
                    hideDownloadProgress();

                    updateDownloadMenu();
                }
            } else if ("com.telretra.tigrignaaudiobible.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fileUrl = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        Podcast_1578385080_d66d5105f3_Episode.this.setStatus(DownloadState.ERROR);
                    }
                    // Unlike the cache ERROR broadcast, a downloader error also hides the progress
                    // bar.
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Plays in the mode read from preferences. updatePlayPauseButtons also attaches it to the
     * controls container.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Podcast_1578385080_d66d5105f3_Episode.this.play(playMode);
        }
    }

    /**
     * Pauses only when the service is on the shown track; pausePlayback checks this itself.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Podcast_1578385080_d66d5105f3_Episode.this.pausePlayback();
        }
    }
}
