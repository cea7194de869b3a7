package com.telretra.tigrignaaudiobible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * AudioService
 *
 * Plays the current track of the playlist it is given with MediaPlayer (a bundled asset, a local
 * file, a remote file or live stream by its URL, or the downloaded copy from the audio cache when
 * caching is enabled), handles the play/pause/stop/previous/next actions and reports every change
 * to the screens through LocalBroadcastManager. While playing it keeps a notification that brings
 * back the screen that owns the playlist.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.telretra.tigrignaaudiobible.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.telretra.tigrignaaudiobible.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.telretra.tigrignaaudiobible.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.telretra.tigrignaaudiobible.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.telretra.tigrignaaudiobible.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.telretra.tigrignaaudiobible.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.telretra.tigrignaaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.telretra.tigrignaaudiobible.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.telretra.tigrignaaudiobible.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.telretra.tigrignaaudiobible.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.telretra.tigrignaaudiobible.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = "com.telretra.tigrignaaudiobible.extra.SEEK_TO";
    private static final String EXTRA_PLAYER_TYPE = "com.telretra.tigrignaaudiobible.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.telretra.tigrignaaudiobible.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.telretra.tigrignaaudiobible.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.telretra.tigrignaaudiobible.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.telretra.tigrignaaudiobible.extra.CURRENT_ITEM";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.telretra.tigrignaaudiobible.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.telretra.tigrignaaudiobible.extra.SEEK_POSITION";
    private static final String EXTRA_FILE = "com.telretra.tigrignaaudiobible.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.telretra.tigrignaaudiobible.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the playlist managers' static calls.
    private static volatile AudioService instance;

    /** Index of the held playlist among those handed over; the service holds one, so 0. */
    public int currentPlaylistIndex;
    /** Index in the playlist of the track the service plays, -1 for none. */
    public int currentTrackIndex = -1;
    /** The kind of screen that drives the player (2 = podcast/episode), sent with STATE_CHANGED. */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState playbackState = PlaybackState.Stopped;

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean streaming;
    private boolean fromCache;
    // Position to seek to once the track is prepared (ms, 0 = none).
    private int pendingSeek;

    // Start on its own the awaited track when its playlist has been loaded.
    private boolean autoStart;
    private String awaitedPlaylistId;
    private int awaitedTrackIndex = -1;
    private int awaitedSeekTo;

    // In use for playback; when not active the service stops itself once no client is bound.
    private boolean active;

    private boolean cachingEnabled;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            if (pendingSeek > 0) {
                mp.seekTo(pendingSeek);
                broadcastPosition(pendingSeek);
            }
            pendingSeek = 0;
            // A pause that came while preparing keeps the track paused.
            if (playbackState != PlaybackState.Paused) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The playlist picks the next track as its repeat and shuffle modes say; -1 ends it.
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.COMPLETED);
                int next = playlist.getCurrentIndex();
                if (playlist.getItem(next) != null) {
                    playTrack(next, 0);
                    return;
                }
            }
            stopPlayback();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // After the stop, so the screen's Stopped handling does not blank the message.
            stopPlayback();
            broadcastError();
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (!active) {
            stopSelf();
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playOrStop(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playOrStop(playlist.getCurrentIndex());
            }
        }
        // The START action (com.telretra.tigrignaaudiobible.audio.action.START) only starts the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        if (playbackState != PlaybackState.Stopped) {
            stopPlayback();
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        super.onDestroy();
    }

    // Handles PLAY: TRACK_INDEX (-1 = the list's current track), SEEK_TO, PLAYER_TYPE, and for a
    // list the service does not hold, PLAYLIST_ID with PLAYLIST_LOAD_INTENT.
    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);

        // The request is for a list the service does not hold: its manager loads it, and
        // onPlaylistLoaded plays the track.
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitedPlaylistId = playlistId;
            awaitedTrackIndex = index;
            awaitedSeekTo = seekTo;
            autoStart = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoStart = false;
                awaitedPlaylistId = null;
            }
            return;
        }

        if (playlist == null) return;
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (index == currentTrackIndex && mediaPlayer != null) {
            // The track is already loaded: a paused one resumes, a playing one goes on.
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // A track picked to play starts a new shuffled order, so every other track follows it.
            playlist.setCurrentIndex(index);
            playlist.shuffle();
        }
        playTrack(index, seekTo);
    }

    private void playOrStop(int index) {
        if (playlist != null && playlist.getItem(index) != null) {
            playTrack(index, 0);
        } else {
            stopPlayback();
        }
    }

    // Starts preparing the track at the index; it plays once prepared.
    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) return;

        releasePlayer();
        currentTrackIndex = index;
        currentItem = item;
        playlist.setCurrentIndex(index);
        pendingSeek = seekTo;
        active = true;

        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackChanged);
        Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textChanged);
        setState(PlaybackState.Preparing);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        try {
            setDataSource(item);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stopPlayback();
            broadcastError();
        }
    }

    // An asset through the playlist's asset folder, the cached copy of a remote file when caching
    // is on and the cache holds it, otherwise the local path or URL itself.
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.audioFolder;
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
            return;
        }
        if (cachingEnabled && cacheService != null && item.isRemoteFile() && cacheService.hasFile(item.uri)) {
            String cachedPath = cacheService.getFilePath(item.uri);
            if (new File(cachedPath).exists()) {
                mediaPlayer.setDataSource(cachedPath);
                fromCache = true;
                return;
            }
        }
        mediaPlayer.setDataSource(item.uri);
        streaming = item.isRemote();
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(mediaPlayer.getCurrentPosition());
        } else if (playbackState == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            // Paused while preparing: it starts when prepared.
            setState(PlaybackState.Preparing);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        pendingSeek = 0;
        active = false;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        streaming = false;
        fromCache = false;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // The cache entry of a remote file follows the player, so the rows and screens that show
        // the cache state (and the menus that read it) see it playing, paused or stopped.
        if (cachingEnabled && cacheService != null && currentItem != null && currentItem.isRemoteFile()
                && state != PlaybackState.Preparing) {
            cacheService.setItemState(currentItem.uri, state == PlaybackState.Paused ? CacheItem.DownloadState.PAUSED
                    : state == PlaybackState.Stopped ? CacheItem.DownloadState.STOPPED
                    : streaming ? CacheItem.DownloadState.STREAMING : CacheItem.DownloadState.PLAYING);
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcast(intent);

        if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    // The notification's tap brings back the screen that owns the playlist.
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        // A list expanded by a manager keeps only its id, the class name of the screen that built it.
        String owner = playlist == null ? null
                : playlist.activityClassName != null ? playlist.activityClassName : playlist.id;
        if (owner != null) {
            try {
                Intent intent = new Intent(this, Class.forName(owner));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("fromNotification", true);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (ClassNotFoundException e) {
                // No screen to bring back.
            }
        }
        return builder.build();
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.uri : null);
        broadcast(intent);
    }

    private void broadcastError() {
        String name = currentItem == null ? "" : getNowPlayingText();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_message, name));
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds the list; the index of the track being played follows it into the new list (-1 when
     * the new list does not have it).
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        currentTrackIndex = -1;
        if (playlist != null && currentItem != null) {
            currentTrackIndex = playlist.indexOf(currentItem);
            if (currentTrackIndex == -1) {
                currentTrackIndex = playlist.indexOf(currentItem.uri);
            }
        }
    }

    /**
     * The item of the track being played (or last played), AudioItem.empty() for none.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * True when a track is prepared, so its duration and position can be read.
     */
    public boolean hasTrack() {
        return prepared;
    }

    /** Duration of the prepared track in ms, -1 for none. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /** Position in the prepared track in ms, -1 for none. */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
            broadcastPosition(ms);
        } else if (playbackState == PlaybackState.Preparing) {
            pendingSeek = ms;
        }
    }

    /**
     * The current track's title (its URI when it has none), or the no-track text.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while the track comes over the network (a remote file not cached, or a live stream). */
    public boolean isStreaming() {
        return streaming;
    }

    /** True while the track comes from the downloaded copy in the audio cache. */
    public boolean isPlayingFromCache() {
        return fromCache;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether the service starts the awaited track by itself when its playlist has been loaded.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Whether remote files are played from the audio cache when it holds them.
     */
    public void setCachingEnabled(boolean enabled) {
        cachingEnabled = enabled;
        if (enabled && !cacheBound) {
            // The same intent the screens bind the cache service with.
            Intent intent = new Intent("com.telretra.tigrignaaudiobible.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        } else if (!enabled && cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
    }

    /**
     * Marks the service as in use, so it does not stop itself when its clients unbind.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * A playlist manager loaded a playlist: the service plays the track it was waiting for when
     * this is its list. Called on the manager's worker thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.autoStart && service.awaitedPlaylistId != null
                        && service.awaitedPlaylistId.equals(loaded.id)) {
                    service.autoStart = false;
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.playTrack(Math.max(service.awaitedTrackIndex, 0), service.awaitedSeekTo);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist (given as it was before). A stopped service lets go
     * of that list, so its screen hands over the expanded one; while it plays or is paused it
     * keeps it until then. Called on the manager's worker thread.
     */
    public static void onPlaylistExpanded(final Playlist before) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.isStopped() && before.isSameAs(service.playlist)) {
                    service.setPlaylist(null);
                }
            }
        });
    }
}
