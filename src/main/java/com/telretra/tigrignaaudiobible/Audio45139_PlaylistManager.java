/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action: LOAD reads a file
 * through a PlaylistLoader and checks its age, EXPAND rebuilds the current playlist from four
 * string-array resources through a PlaylistBuilder and may then save it, and SAVE writes the
 * current playlist. Every step records a status both in a volatile field and in private
 * SharedPreferences, so other components can query it through readStatus and the is... helpers.
 * CANCEL is acted on in onStartCommand on the main thread, by flagging the loader and builder that
 * the worker checks after each step.
 */
package com.telretra.tigrignaaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio45139_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance. EXPAND and SAVE read it, and the loaded
     * and expanded broadcasts replace it through setCurrentPlaylist before they are sent.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread. broadcastError and broadcastPlaylistNotLoaded copy its name into their
     * intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written by the worker when a load, expand or save starts, and read from the main thread by
     * onStartCommand and onDestroy to cancel that work, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a CANCEL intent, and nothing in this class clears it, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    public Audio45139_PlaylistManager() {
        super("Audio45139_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio45139_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so that a save in progress can finish
        // writing when the service is destroyed; a load is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onStartCommand runs on the main thread at once.
            // onHandleIntent only sees the intent after the intents queued before it, which would
            // be too late to stop them.
            if (Audio45139_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                stopSelf();
            }
        }
        // The super call queues every intent for onHandleIntent, CANCEL included, and the CANCEL
        // branch there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio45139_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Audio45139_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day. createLoadIntent sends 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename ends with ERROR_LOADING. broadcastError leaves a
                // null filename out of the intent.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // loadPlaylist returns null without setting a status when the loader was
                // cancelled, so this check supplies CANCELLED_LOADING. For example, if CANCEL
                // arrives during load(), the loader state becomes CANCELLED and this branch runs.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) travels in
                // the NOT_LOADED broadcast through the status field.
                if (playlist == null) {
                    broadcastPlaylistNotLoaded(playlist, filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename, null);
                }
            }
            else if (Audio45139_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever an earlier load or expand left as the current playlist.
                final Playlist playlist = Audio45139_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept apart so that the error broadcasts below can name the playlist.
                final String playlistId = playlist.id;

                // Each of the four ids must name a string-array resource, because expandPlaylist
                // reads all four.
                final int filesResId = intent.getIntExtra(Audio45139_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Audio45139_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Audio45139_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Audio45139_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Audio45139_PlaylistManager.EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean doSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                final Playlist expandedPlaylist;
                // Cancellation is checked both before building and after it, because the builder
                // can be cancelled from the main thread while it runs.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    final Playlist oldPlaylist = playlist;
                    // AudioService receives the old playlist before broadcastPlaylistExpanded
                    // makes the expanded one current.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (expandedPlaylist != null) {
                        broadcastPlaylistExpanded(expandedPlaylist, oldPlaylist, null);
                    }
                    // Saving runs after the expanded broadcast, so the status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (doSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (Audio45139_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Setting SAVING up front keeps onDestroy from cancelling the loader that
                // savePlaylist creates. With no current playlist or no filename, savePlaylist ends
                // at ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = Audio45139_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(Audio45139_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (Audio45139_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Ignore
            }
        }
    }

    /**
     * Returns a playlist only when it was read and is fresh enough. Every other outcome returns
     * null, with the reason in the status, except a cancel, which onHandleIntent resolves.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so that CANCEL and onDestroy can mark this load as cancelled while
        // load() runs.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                // A failed read is ERROR_LOADING. A cancel leaves the status to onHandleIntent,
                // which then checks the cancel flags.
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    if (playlistStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // The time is read before load(), so the time spent loading does not count toward
                // the age. A negative age means the timestamp lies in the future, and that is also
                // treated as stale.
                final long fileAge = now - playlistStore.lastModified;
                // If maxAge is zero, no playlist age check is performed
                if (maxAgeMillis > 0 && (fileAge < 0 || (fileAge > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before broadcastPlaylistLoaded
                    // makes it current.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Builds a new playlist with the same id and name as the old one. It copies the asset folder,
     * base URL, author and language, then adds tracks from the four resource arrays. It returns
     * null only when there is no playlist or no Resources.
     */
    private Playlist expandPlaylist(final Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
        Playlist expandedPlaylist = null;

        if (playlist == null) return expandedPlaylist;

        final Resources resources = getResources();
        if (resources != null) {
            // Start creating the new, expanded playlist
            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            if (playlistBuilder != null) {
                final String[] filenames = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                final Playlist.PlaylistBuilder builder = playlistBuilder;
                builder.assetFolder = playlist.audioFolder;
                builder.baseUrl = playlist.baseUrl;
                builder.author = playlist.author;
                builder.language = playlist.language;
                expandedPlaylist = builder
                        .addTracks(filenames, titles, descriptions, trackTypes)
                        .build();
            }
        }

        return expandedPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save() all fall through to
     * ERROR_SAVING and an error broadcast carrying the filename. Only a completed save returns
     * early with SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && !(filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore means any later cancel reaches this saving loader. onDestroy
            // skips it while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is persisted at once, so another component calling readStatus sees the
     * latest step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_KEY_STATUS, status);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLIST_MANAGER_ID, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously. The stored status is therefore on disk by the
                // time the next step starts.
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever stored. The stored value outlives the service, so it
     * reflects the last status written rather than proof that work is still running.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER_ID, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Callers use this to tell whether a load or an expand was the last step recorded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns the age check in loadPlaylist off, so a playlist loaded through this
     * intent is never reported as STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio45139_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered inside this app's process.
     */
    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio45139_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The playlist becomes current before the broadcast goes out, so receivers can fetch it with
     * getCurrentPlaylist. Nothing is sent when the playlist is null.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename, final PlaylistStatus playlistStatus) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (playlist != null) {
            Audio45139_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename)
                  .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final Playlist playlist, final String filename, final PlaylistStatus playlistStatus) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is read from the field, which loadPlaylist set to the reason the load failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only the id is sent. Receivers read the expanded playlist itself through getCurrentPlaylist,
     * which is set just before sending.
     */
    private void broadcastPlaylistExpanded(final Playlist newPlaylist, final Playlist oldPlaylist, final PlaylistStatus playlistStatus) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (newPlaylist != null) {
            Audio45139_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }




    /**
     * Carries the current status, plus the filename and playlist id only when they are not null,
     * so receivers must handle either extra being absent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // -----------------------------------------------------------------------------------------
    // Actions handled by this service
    private static final String ACTION_LOAD = "com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.action.LOAD";
    /**
     * The action strings must match between the intents that start this service and the branches
     * in onStartCommand and onHandleIntent.
     */
    private static final String ACTION_EXPAND = "com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.action.CANCEL";

    // Intent extras passed to and from this service
    private static final String EXTRA_STATUS = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts sent by this service
    private static final String BROADCAST_PLAYLIST_LOADED = "com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.broadcast.ERROR";

    // Shared preferences holding the last status
    private static final String PREFS_PLAYLIST_MANAGER_ID = "com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager";
    /**
     * A single key holds the status, so each setStatus overwrites the previous value.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string in this class, but not the EXTRA_
     * keys, which omit the Audio45139 segment.
     */
    public static String getActionPrefix() {
        return "com.telretra.tigrignaaudiobible.Audio45139.PlaylistManager.";
    }
    // -----------------------------------------------------------------------------------------
}
