/*
 * Runs playlist jobs named by intent actions on the worker thread of an IntentService: it loads a
 * saved playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves it back to a file. Each job reports its result as a local broadcast whose
 * extras carry the file name, the playlist id or the status name. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which expand and save then read, so a load or
 * setCurrentPlaylist normally comes first. Each status change is also written to shared
 * preferences, and the static getStatus helpers read it from there. A cancel intent arrives on the
 * main thread in onStartCommand and reaches the running job through volatile flags and the loader
 * and builder states.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1578385080_d66d5105f3_PlaylistManager extends IntentService {

    /**
     * Last status set by setStatus. broadcastError and the not-loaded broadcast send its name, and
     * onDestroy reads it. It is volatile because onDestroy runs on the main thread while jobs set
     * it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent, and checked by the load and expand paths once
     * their work is done.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save. A cancel sets its state to CANCELLED from the main
     * thread while the worker may still be inside load or save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder of the latest expand job. onStartCommand or onDestroy cancels it while it is pending
     * or running.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared across service instances and with other classes in the package. It is set after a
     * successful load or expand and read by expand and save. It stays null until one of those
     * succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast_1578385080_d66d5105f3_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Podcast_1578385080_d66d5105f3_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Podcast_1578385080_d66d5105f3_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate () {
        super.onCreate();

        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
        // process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // the loader is left alone while the playlist is being saved
        if (status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving()))
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // An expand still pending or running is cancelled when the service is torn down.
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
            this.playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * @see android.app.IntentService
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        //if it's cancel request, we don't expect a broadcast of PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread, so this flag and the states set below are
            // the only way a job already inside onHandleIntent learns of the cancel.
            cancelled = true;
            if (this.playlistLoader != null)
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.playlistExpander != null)
                this.playlistExpander.cancel();
            // super still queues this intent below. If it reaches onHandleIntent, it matches the
            // empty ACTION_CANCEL branch there.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * run in a different thread
     * it is synchronous
     *
     * @see android.app.IntentService
     */
    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                //the saved playlist is used only if it is not older than the value from the extra
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Without a file name, no load is tried. The status becomes ERROR_LOADING and
                // BROADCAST_ERROR goes out with no playlist id.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns non-null
                // only on the FRESH path. A cancelled loader leaves the status at LOADING until
                // the check below.
                Playlist playlist = loadPlaylist(fileName, maxAgeInMillis);
                // A cancel from any of the three sources wins over a loaded playlist, which is
                // discarded and currentPlaylist keeps its old value.
                if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // broadcast playlist loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status stays FRESH as set by loadPlaylist. currentPlaylist is
                        // replaced before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    //no saved playlist, its age is bigger than maxAgeInMillis or it could not be read
                    //send some info with broadcast for the reason of not loading
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // EXTRA_STATUS is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once into a local, so the whole job works on one playlist
                // even if currentPlaylist is replaced meanwhile.
                Playlist currPlaylist = currentPlaylist;
                if (currPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = currPlaylist.id;

                // Each extra names a string-array resource, and a missing extra gives 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a file name that is not empty. A null name passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point ends the job before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylist.id);
                    return;
                } else if (currPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder takes the id and name here, and the folder, title,
                        // description and type below, all from the current playlist, so the
                        // expanded playlist keeps the current one's identity.
                        this.playlistExpander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.name);
                        if (this.playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            this.playlistExpander.assetFolder = currPlaylist.audioFolder;
                            this.playlistExpander.title = currPlaylist.title;
                            this.playlistExpander.description = currPlaylist.description;
                            this.playlistExpander.type = currPlaylist.type;
                            // The four arrays go to addTracks together. A null result from build
                            // leads to ERROR_EXPANDING below.
                            expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A builder cancelled during build wins over any result, and currentPlaylist is
                // not replaced.
                if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with currPlaylist, the playlist as it was before
                    // expansion, and this happens before currentPlaylist is replaced by the
                    // expanded one.
                    AudioService.onPlaylistExpanded(currPlaylist);
                    // broadcast playlist expanded
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs in the same job after the broadcast, so the status moves on from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. savePlaylist sets SAVING
                // again and reports a null playlist or a missing name as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }   // ~ onHandleIntent

    /**
     * Reads the file and compares its lastModified time with the time taken just before the read.
     * Example: with a max age of DAY_IN_MILLIS (86,400,000 ms), a file modified 25 hours earlier
     * has an age of 90,000,000 and is STALE, while one modified 2 hours earlier is FRESH and goes
     * through toPlaylist.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {

        this.playlistLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (this.playlistLoader != null) {
            try {
                // now is taken before load. A lastModified later than now gives a negative age,
                // which also counts as STALE when the check is on.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                // A cancelled loader sets no status here, which leaves LOADING for onHandleIntent
                // to turn into CANCELLED_LOADING.
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
                    long age = now - this.playlistLoader.lastModified;
                    // a max age of 0 or less disables the age check
                    if ((maxAgeInMillis > 0) && ((age < 0) || (age > maxAgeInMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, ahead of the cancel check in
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for a missing file to map to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A successful write reports SAVED with BROADCAST_PLAYLIST_SAVED. A null playlist, a null or
     * empty name, or an IOException falls through to ERROR_SAVING and BROADCAST_ERROR.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces playlistLoader, so a cancel intent during the save sets the
            // state of this loader.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null)
                return;
            try {
                this.playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change goes both to the field and to shared preferences under the key STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // this returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status persisted by setStatus through any ContextWrapper, or returns UNKNOWN when
     * nothing is stored. The value outlives the service instance, so a finished job's status, such
     * as SAVED or CANCELLED_LOADING, stays readable until the next job.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit LOAD intent addressed to this class.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1578385080_d66d5105f3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // a max age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra carries whatever status was set just before the call, for example
     * CANCELLED_LOADING. The file name and playlist id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * getActionPrefix exposes this prefix, and the broadcast actions below are this prefix plus a
     * broadcast.* suffix.
     */
    private static final String ACTION_PREFIX = "com.telretra.tigrignaaudiobible.Podcast_1578385080_d66d5105f3.PlaylistManager.";
    private static final String PREFS_NAME = "com.telretra.tigrignaaudiobible.Podcast_1578385080_d66d5105f3.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extra keys are built on their own prefix, which is a different string from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

}
