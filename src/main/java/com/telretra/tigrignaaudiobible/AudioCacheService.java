/*
 * Keeps one active AudioCacheMap for the current cache file and tracks the downloads, saves and
 * loads that run in separate services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater), starting them with intents and hearing back through local broadcasts. Four
 * inner receivers, registered in onCreate, turn those broadcasts into state changes on the current
 * map and into this service's own AudioCache broadcasts. The shared state is currentCache with
 * currentFileName, a static registry of maps keyed by file name that lets other components find a
 * map, a set of pending download keys, and an activeDownloads counter that keeps the service in
 * the foreground until it falls to zero. Two timestamps, the last status change and the last
 * confirmed save, decide whether a save is needed. setCurrentFile registers and saves the old map
 * before switching, and each finished save starts any load deferred in pendingFileName.
 */
package com.telretra.tigrignaaudiobible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService
 *
 * Keeps track of cached audio files, starts their downloads through FileDownloader
 * and loads/saves the cache maps through AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheService extends android.app.Service implements CacheStatusSource {

    // Cache maps registered by cache file name
    private static Map<String, AudioCacheMap> cacheMaps;

    // Starts a loader that merges the given cache file into the current cache and deletes it afterwards.
    public final void loadAndMerge(String fileName) {
        // Empty names, names already recorded as missing, and the current file are skipped, so the
        // active map is not merged into itself.
        if (fileName.length() <= 0) return;
        if (isMarkedNotFound(this, fileName)) return;
        if (fileName.equals(currentFileName)) return; // skip current file

        // Spawn loader with merge-and-delete flag
        android.content.Intent intent = new android.content.Intent(this, AudioCacheLoader.class);
        // The merge flag is read back from the loader's LOADED, FILE_NOT_FOUND and ERROR
        // broadcasts, where AudioCacheLoaderReceiver uses it to call mergeAndDelete instead of
        // switching caches and to suppress error broadcasts.
        intent.putExtra("com.telretra.tigrignaaudiobible.extra.FILENAME", fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }

    /**
     * onStartCommand accepts this action and does nothing more with it, so it only gets the
     * service running.
     */
    private static final String ACTION_START = "com.telretra.tigrignaaudiobible.AudioCache.action.START";

    /**
     * Sent by broadcastAlreadyInCache when downloadFileWithOptions finds the file already on disk
     * and starts no download.
     */
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.telretra.tigrignaaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Extra key for the remote URI, which is also the key of an item in the cache map, both in
     * intents sent out and in broadcasts received.
     */
    private static final String EXTRA_FROM_URI = "com.telretra.tigrignaaudiobible.extra.FROM_URI";

    // Current working map for the active file (mutable reference)
    private AudioCacheMap currentCache;
    /**
     * Empty means no file chosen yet; setCurrentFile then merges the existing map into the newly
     * chosen one, and downloads carry this name as their AUDIO_CACHE_FILENAME.
     */
    private String currentFileName = "";

    // Local bookkeeping
    private String savingFileName;
    /**
     * Together with savingFileName these hold the name of the save and load in flight; startSaver
     * and startLoader refuse a second run for the same name, and the matching receiver clears the
     * name when that run reports its end.
     */
    private String loadingFileName;
    /**
     * When non-empty, the saver receiver starts a load of this name after any save outcome and
     * then clears it; startLoader and a LOADED for the same name also clear it.
     */
    private String pendingFileName = ""; // file to load after current save completes
    // Timestamps for status changes and saves
    private long lastStatusTime; // time when an item last changed status
    /**
     * hasUnsavedChanges compares this with lastStatusTime; it moves only when the saver reports
     * SAVED for the file being saved, so a cancelled or failed save leaves the changes counted as
     * unsaved.
     */
    private long lastSaveTime; // time when last save operation completed
    /**
     * Set in onCreate; every broadcast helper below goes through it, so they can only be used
     * after onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change only the text
     * and progress bar of a single notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Counts downloads started by downloadFileWithOptions that have not ended. Each end path
     * decrements it, clamps it at zero, and at zero saves unsaved changes and leaves the
     * foreground. Example: two downloads start, count 2; the first DOWNLOADED gives 1; the second
     * ERROR gives 0, which triggers the save and stopForeground.
     */
    private int activeDownloads;

    /**
     * Keys of downloads counted in activeDownloads; held as null rather than empty, because every
     * removal drops the set once it empties and markPending recreates it on demand.
     */
    private Set<String> pendingDownloads;

    // Receivers
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver field is non-null only while registered; onCreate registers a receiver only
     * when its field is null, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Listener that broadcasts local changes and forwards to external listener
    private StatusListener statusBroadcaster;
    // Additional status listener (may be null)
    private StatusListener externalListener;

    /**
     * Created in onCreate and attached to each map made current, so deletions done inside
     * AudioCacheMap come out as DELETED or ERROR broadcasts of this service.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener;

    /**
     * Turns FileDownloader broadcasts into state changes on the current map, AudioCache
     * broadcasts, progress notifications and release of download slots. An event counts when its
     * cache file name equals the current one, or otherwise only when the current map already holds
     * its URI.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            // The event is relevant when it belongs to the current cache file;
            // otherwise it is handled only if the current cache contains the item.
            String fileName = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.AUDIO_CACHE_FILENAME");
            // A null file name, or a download started for another cache file, leaves relevant
            // false; such events still act on the current map when it contains the URI.
            boolean relevant = false;
            if (fileName != null && fileName.equals(currentFileName)) {
                relevant = true;
            }

            // DOWNLOADING - mark entry as downloading and pending
            if ("com.telretra.tigrignaaudiobible.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Marking the URI pending here makes its later end event release a slot, just
                    // like a download this service started itself.
                    if (relevant || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.TO_PATH");
                        currentCache.setState(fromUri, CacheItem.DownloadState.DOWNLOADING);
                        AudioCacheService.this.markPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra("com.telretra.tigrignaaudiobible.extra.TO_PATH", toPath);
                        // Rebroadcast under this service's own action with the same URI and target
                        // path, so listeners only need to watch AudioCache broadcasts.
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // DOWNLOADED
            if ("com.telretra.tigrignaaudiobible.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A missing URI ends handling of DOWNLOADED at once, including the updater
                // dispatch further down.
                if (fromUri == null || fromUri.length() <= 0) return;
                if (relevant || currentCache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.TO_PATH");
                    // The item is recorded as present on disk before its state moves to
                    // DOWNLOADED.
                    currentCache.setSaved(fromUri, true);
                    currentCache.setState(fromUri, CacheItem.DownloadState.DOWNLOADED);
                    // Autoplay fires the caller's PendingIntent once the file is in place; a
                    // PendingIntent that was cancelled meanwhile is ignored so the remaining
                    // bookkeeping still runs.
                    boolean autoplay = intent.getBooleanExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // A slot is released for events of the current file or for URIs marked
                    // pending; any other event updates the map but leaves activeDownloads alone.
                    boolean shouldRelease = false;
                    if (relevant) {
                        shouldRelease = true;
                    } else if (AudioCacheService.this.isPending(fromUri)) {
                        shouldRelease = true;
                    }
                    // Cleanup pending download flags
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (shouldRelease) {
                        // When the last active download ends, unsaved map changes are written and
                        // the foreground notification is removed; the same release steps repeat in
                        // every end path below.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // For the current file the map just updated is the one that belongs to that file,
                // so handling stops; a download for another cache file still needs its own file
                // updated.
                if (relevant) return;

                // Dispatch to AudioCacheUpdater so the cache file the download belongs to gets updated
                String associatedFileName = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.AUDIO_CACHE_FILENAME");
                // Both the cache file name and the target path are required to update the other
                // file; without either, the event ends here.
                if (associatedFileName == null || associatedFileName.length() <= 0) return;

                String toPath = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.TO_PATH");
                if (toPath == null || toPath.length() <= 0) return;

                // Because a released URI was already removed from the pending set above, the
                // updater's later SAVED only broadcasts DOWNLOADED and does not release a second
                // slot; a URI that was not in the current map stays pending and is released there.
                Intent updaterIntent = new Intent("com.telretra.tigrignaaudiobible.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                        AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                // Pass the extras from the FileDownloader intent
                if (intent != null) {
                    // Copying all extras first passes the autoplay extras and the rest of the
                    // downloader's data on to the updater; the three explicit extras are then set
                    // on top.
                    updaterIntent.putExtras(intent.getExtras());
                }

                // Add the cache file name, key, and path explicitly
                updaterIntent.putExtra("com.telretra.tigrignaaudiobible.extra.AUDIO_CACHE_FILENAME", associatedFileName);
                updaterIntent.putExtra("com.telretra.tigrignaaudiobible.extra.KEY", fromUri);
                updaterIntent.putExtra("com.telretra.tigrignaaudiobible.extra.PATH", toPath);
                // ContextCompat uses startForegroundService on Android O and later and plain
                // startService before that.
                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                return;
            }

            // PROGRESS
            if ("com.telretra.tigrignaaudiobible.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!relevant && !currentCache.contains(fromUri)) return;
                // The byte counts are cast to int for the progress bar, which fits sizes up to
                // Integer.MAX_VALUE; with a total of 6,000,000 and progress of 3,000,000 the bar
                // shows half full.
                long progressBytes = intent.getLongExtra("com.telretra.tigrignaaudiobible.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.telretra.tigrignaaudiobible.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.TO_PATH");
                // Only the last path segment is shown as text, and an absent path shows an empty
                // text.
                String fileNamePart = path != null ? AudioCacheService.getFileNameFromPath(path) : "";
                Notification notification = getNotificationBuilder().setContentText(fileNamePart).setProgress((int) totalBytes, (int) progressBytes, false).build();
                // Posting under the same id used by startForeground replaces the foreground
                // notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            // CANCELLED
            if ("com.telretra.tigrignaaudiobible.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (relevant || currentCache.contains(fromUri)) {
                    // No AudioCache broadcast is sent for a cancelled download; only the map state
                    // changes, and the pending set is touched only when a slot is released.
                    currentCache.setState(fromUri, CacheItem.DownloadState.CANCELLED);
                    boolean shouldRelease = false;
                    if (relevant) shouldRelease = true;
                    else if (AudioCacheService.this.isPending(fromUri)) shouldRelease = true;
                    if (shouldRelease) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // ERROR
            if ("com.telretra.tigrignaaudiobible.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (relevant || currentCache.contains(fromUri)) {
                    currentCache.setState(fromUri, CacheItem.DownloadState.ERROR);
                    // A message from the downloader goes out in the FILE extra of the ERROR
                    // broadcast; without one, broadcastError sends an empty FILE.
                    String errorMessage = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.telretra.tigrignaaudiobible.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean shouldRelease = false;
                    if (relevant) shouldRelease = true;
                    else if (AudioCacheService.this.isPending(fromUri)) shouldRelease = true;
                    if (shouldRelease) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results only for the name held in savingFileName, dropping results
     * for any other name. Every handled outcome frees the save slot and starts the deferred load,
     * if there is one.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED - update last save time and notify listeners, then start any pending load
            if ("com.telretra.tigrignaaudiobible.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a confirmed save advances lastSaveTime, so hasUnsavedChanges stays
                    // false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.telretra.tigrignaaudiobible.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the deferred load starts, so a later save of the same name is
                    // not refused by startSaver.
                    savingFileName = "";
                    // If a pending load was requested during this save, start it now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            // CANCELLED
            if ("com.telretra.tigrignaaudiobible.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime is left unchanged, so the map still counts as having unsaved
                    // changes after a cancelled save.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // If a pending load was requested during this save, start it now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            // ERROR
            if ("com.telretra.tigrignaaudiobible.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // As with a cancellation, a failed save leaves the changes marked unsaved, so
                    // the next saveCurrentIfChanged tries again.
                    broadcastError();
                    savingFileName = "";
                    // If a pending load was requested during this save, start it now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
        }
    }

    // Receives the results of AudioCacheLoader and switches to or merges the loaded cache.
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED
            if ("com.telretra.tigrignaaudiobible.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileNameLoaded = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FILENAME");
                // A LOADED without a file name is ignored, and loadingFileName then stays set.
                if (fileNameLoaded == null || fileNameLoaded.length() <= 0) return;

                // If loader was started with mergeAndDelete flag, perform merge+delete and return
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A merge load does not reach the switch below; mergeAndDelete returns false for
                // the current file, an empty name or an unregistered map, and nothing is broadcast
                // then.
                if (mergeAndDelete) {
                    boolean merged = mergeAndDelete(fileNameLoaded);
                    if (merged) {
                        // update status time and broadcast
                        lastStatusTime = System.currentTimeMillis();
                        broadcastLoaded(fileNameLoaded);
                    }
                    return;
                }

                // The current file was loaded: switch to its map and notify listeners
                if (fileNameLoaded.equals(currentFileName)) {
                    // switchCache looks the name up in the registry: a registered map becomes
                    // current after the previous current map is merged into it; if none is
                    // registered, a fresh map is created and another load is started.
                    switchCache(fileNameLoaded, true);
                    if (fileNameLoaded.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    lastStatusTime = System.currentTimeMillis();
                    broadcastLoaded(fileNameLoaded);
                    loadingFileName = "";
                }
                // A load of another file that has ended no longer blocks a new load of it.
                if (fileNameLoaded.equals(loadingFileName)) loadingFileName = "";
                return;
            }

            // CANCELLED
            if ("com.telretra.tigrignaaudiobible.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFileName = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FILENAME");
                // Only the tracked load is reported; cancellations for other names and for merge
                // loads produce no broadcast.
                if (cancelledFileName != null && cancelledFileName.equals(loadingFileName)) {
                    broadcastCancelled(cancelledFileName);
                    loadingFileName = "";
                }
                return;
            }

            // FILE_NOT_FOUND
            if ("com.telretra.tigrignaaudiobible.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileNameFnf = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FILENAME");
                boolean mergeAndDeleteFnf = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing file for a merge load is stored in preferences, so loadAndMerge skips
                // that name from then on, also after the service is restarted.
                if (mergeAndDeleteFnf) {
                    // Do not broadcast an error for merge loads; remember the missing file instead
                    markNotFound(AudioCacheService.this, fileNameFnf);
                    return;
                }
                // A missing file for the tracked normal load is reported as a generic error and
                // frees the load slot.
                if (fileNameFnf != null && fileNameFnf.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            // ERROR
            if ("com.telretra.tigrignaaudiobible.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String errFileName = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FILENAME");
                boolean mergeAndDeleteErr = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDeleteErr) {
                    // Do not broadcast error to UI for merge-driven loads
                    return;
                }
                // Errors for a name other than the tracked load are dropped, so loadingFileName
                // only changes for the load it names.
                if (errFileName != null && errFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    // Listener used to receive updates from the AudioCacheUpdater and finalize cache updates
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SAVED - entry update completed
            if ("com.telretra.tigrignaaudiobible.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater reports the item under KEY and its final location under PATH, the
                // extras FileDownloaderReceiver set when it started the updater.
                String fromUri = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                String resolvedPath = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.PATH");

                // Autoplay is handled here too, for downloads whose result was routed through the
                // updater.
                boolean autoplay = intent.getBooleanExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent playIntent = intent.getParcelableExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException ignore) {
                        }
                    }
                }

                // A URI still pending had its slot left alone by FileDownloaderReceiver, so the
                // slot is released here; otherwise only DOWNLOADED is broadcast.
                if (AudioCacheService.this.isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, resolvedPath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, resolvedPath);
                }
                return;
            }

            // CANCELLED - decrement pending count
            if ("com.telretra.tigrignaaudiobible.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                // Cancelled or failed updates release a slot only for a URI still pending, so a
                // download already released elsewhere is not counted down twice.
                if (!AudioCacheService.this.isPending(fromUri)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
                return;
            }

            // ERROR - decrement pending count
            if ("com.telretra.tigrignaaudiobible.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!AudioCacheService.this.isPending(fromUri)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
                return;
            }
        }
    }

    @Override
    public android.os.IBinder onBind(Intent intent) {
        // Binding returns a ServiceBinder built from this instance, through which a bound client
        // reaches the public methods of the service.
        return new com.telretra.tigrignaaudiobible.ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true tells the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Sets up helpers, the notification channel, both listeners and the current map, then
        // registers the four receivers; deleteListener and statusBroadcaster are created before
        // the map and receivers rely on them.
        super.onCreate();
        // NetworkChecker and AudioCacheMap get this context before any map is created or any
        // network check runs.
        NetworkChecker.init(this);
        AudioCacheMap.init(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this one is low importance, without
        // badge, lights or vibration, and hidden on the lock screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Initialize deleteListener before using in AudioCacheMap.
        // Map delete results to local broadcasts.
        deleteListener = new AudioCacheMap.CacheDeleteListener() {
            @Override
            public void onDelete(String fromUri, String path, boolean success) {
                if (success) {
                    broadcastDeleted(fromUri, path);
                } else {
                    String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                    broadcastErrorFor(fromUri, message);
                }
            }
        };

        // Prepare cache
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }

        // Ensure status broadcaster is set on the current cache
        statusBroadcaster = new StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.DownloadState state) {
                // Update the change timestamp and send a local broadcast so listeners
                // receive immediate change notifications
                lastStatusTime = System.currentTimeMillis();
                android.content.Intent intent = new android.content.Intent();
                intent.setAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // state.name() sends the enum constant's name, so receivers compare the STATUS
                // extra against the constant names.
                intent.putExtra("com.telretra.tigrignaaudiobible.extra.STATUS", state.name());
                intent.putExtra("com.telretra.tigrignaaudiobible.extra.FILE", key);
                localBroadcastManager.sendBroadcast(intent);

                // The optional second listener gets the same key and state after the local
                // broadcast has been sent.
                if (externalListener != null) {
                    externalListener.onStatusChanged(key, state);
                }
            }
        };
        // Attached here for the initial map; switchCache and mergeAndDelete attach it again to
        // every map they make current.
        currentCache.statusListener = statusBroadcaster;

        // Each receiver is registered only while its field is null, which keeps it from being
        // added twice to the broadcast manager.
        if (downloaderReceiver == null) {
            android.content.IntentFilter downloaderFilter = new android.content.IntentFilter("com.telretra.tigrignaaudiobible.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.telretra.tigrignaaudiobible.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.telretra.tigrignaaudiobible.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.telretra.tigrignaaudiobible.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.telretra.tigrignaaudiobible.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        // Register saver receiver to update last save time
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.telretra.tigrignaaudiobible.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.telretra.tigrignaaudiobible.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.telretra.tigrignaaudiobible.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting with an empty name means no save is treated as in flight when the
                // service begins.
                savingFileName = "";
            }
        }

        // Register loader receiver to handle LOADED broadcasts and FILE_NOT_FOUND
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.telretra.tigrignaaudiobible.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.telretra.tigrignaaudiobible.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.telretra.tigrignaaudiobible.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.telretra.tigrignaaudiobible.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise no load is treated as in flight when the service begins.
                loadingFileName = "";
            }
        }

        // Register updater receiver to finalize cache entry updates after downloads
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.telretra.tigrignaaudiobible.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.telretra.tigrignaaudiobible.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.telretra.tigrignaaudiobible.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // No special memory handling required for this implementation.
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; SET_ITEM and unknown actions do nothing, and every path
        // returns START_NOT_STICKY.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // no special handling
        } else if (action.equals("com.telretra.tigrignaaudiobible.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FILENAME");
            // Without a file name, SAVE_CACHE falls back to the current file; if that is empty
            // too, startSaver returns without saving.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.telretra.tigrignaaudiobible.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED, as sent by notifyCacheChanged, skips the save while
            // hasUnsavedChanges is false.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveFile(fileName);
        } else if (action.equals("com.telretra.tigrignaaudiobible.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.telretra.tigrignaaudiobible.extra.FILENAME");
            // LOAD_CACHE falls back to the current file the same way, and startLoader ignores an
            // empty or already-loading name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.telretra.tigrignaaudiobible.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.telretra.tigrignaaudiobible.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.telretra.tigrignaaudiobible.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY_INTENT");
            // DOWNLOAD passes the caller's overwrite and autoplay options; the boolean result is
            // not reported back to the caller.
            downloadFileWithOptions(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.telretra.tigrignaaudiobible.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // DELETE likewise drops the result of deleteCachedFile; outcomes reach listeners only
            // through DELETED or ERROR broadcasts.
            deleteCachedFile(fromUri);
        }

        // Return START_NOT_STICKY so Android will not recreate the service automatically
        // after it is killed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Start the saver service to write the given cache to the file with the given name.
     * The cache is registered under that name so the saver can look it up.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cache == null) return;
        // A save already running for this name makes the call a no-op; a save of a different name
        // goes ahead and replaces savingFileName, after which the saver receiver tracks only the
        // newest name.
        if (fileName.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        intent.putExtra("com.telretra.tigrignaaudiobible.extra.FILENAME", fileName);

        // Set before the saver starts, so its SAVED, CANCELLED or ERROR broadcast finds the name
        // it must match.
        savingFileName = fileName;
        // Start saver as a foreground service
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Called from every download end path and from onDestroy; with an empty currentFileName
     * startSaver returns early, so the changes stay counted as unsaved.
     */
    private void saveCurrentIfChanged() {
        // If no changes since last save, skip
        if (!hasUnsavedChanges()) return;
        startSaver(currentFileName, currentCache);
    }

    /**
     * Writes the current map under whatever name is given and does not consult hasUnsavedChanges.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Start the loader service to populate the specified fileName map. The loader
     * is started with the file name extra.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        // A load already running for this name is not started twice; the name is recorded before
        // startService so the loader's broadcasts can be matched to it.
        if (fileName.equals(loadingFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.telretra.tigrignaaudiobible.extra.FILENAME", fileName);

        loadingFileName = fileName;
        startService(intent);
        // Starting a load of the deferred name fulfils that deferral, so it is cleared.
        if (fileName.equals(pendingFileName)) pendingFileName = "";
    }

    /**
     * Marks loader runs whose result is merged into the current map and whose file is then
     * deleted.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.telretra.tigrignaaudiobible.extra.MERGE_AND_DELETE";

    /**
     * Register an AudioCacheMap under a key so callers can retrieve the same
     * map instance from other components. A null map removes the registration.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMaps == null) {
            // The registry is static, created on first registration, and outlives a single service
            // instance within the process; a ConcurrentHashMap allows lookups from other threads
            // while registrations happen.
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) return;
        if (cache != null) cacheMaps.put(fileName, cache);
        else cacheMaps.remove(fileName);
    }

    /**
     * Return the AudioCacheMap registered for the given key, or null if none.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(fileName);
    }

    // Registers the current cache under its file name and saves it.
    private void flushCurrentCache() {
        // With an empty current file name both steps return early, so nothing is registered or
        // saved.
        registerCache(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    /**
     * Switch the active cache to the cache registered for `fileName`, or to a new
     * cache that is then loaded from disk. If `merge` is true and the existing active
     * cache is different, its entries are merged into the newly-selected cache.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap next = getCacheMap(fileName);
        // An unregistered name gets a fresh map that becomes current at once and is registered
        // before its load starts; the previous map is not merged in this branch even when merge is
        // true. When that load reports LOADED, switchCache finds this same map registered and
        // equal to the current one, so no merge happens then.
        if (next == null) {
            next = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            next.statusListener = statusBroadcaster;
            registerCache(fileName, next);
            currentCache = next;
            startLoader(fileName);
        } else {
            // Reattaching both listeners makes events of this map produce this service's
            // broadcasts, also for a map still in the static registry whose listeners onDestroy
            // had cleared.
            next.deleteListener = deleteListener;
            next.statusListener = statusBroadcaster;
            // Optionally merge previous contents into the newly selected one
            if (merge && currentCache != null && next != currentCache) {
                next.mergeFrom(currentCache);
            }
            currentCache = next;
        }
        this.currentFileName = fileName;
    }

    public final void setCurrentFile(String fileName) {
        // Three cases: with no map the switch happens directly; with no name set yet the switch
        // merges, so entries made before any file was chosen move into the chosen map; otherwise
        // the old map is registered and saved under its old name, then the switch happens without
        // merge.
        if (fileName.length() <= 0) return;
        // Short-circuit: no active cache
        if (currentCache == null) {
            switchCache(fileName, false);
            return;
        }
        // Skip if same
        if (fileName.equals(currentFileName)) return;
        if (currentFileName == null || currentFileName.length() <= 0) {
            switchCache(fileName, true);
            return;
        }
        flushCurrentCache();
        // else fall through to create the switch
        switchCache(fileName, false);
    }

    /**
     * Announces a finished load or merge with the file name, after the current map has been
     * updated.
     */
    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.telretra.tigrignaaudiobible.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a fresh service reports no changes until a status change.
        // Example: a status change at 1000 ms after a save at 900 ms gives true; a SAVED at 1200
        // ms makes it false again.
        return lastStatusTime > lastSaveTime;
    }

    /**
     * Used both for results of the current file and for results routed through the updater,
     * carrying the URI and the final path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra("com.telretra.tigrignaaudiobible.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Sent instead of starting a download when the file is already on disk, with the existing path
     * in TO_PATH.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra(EXTRA_FROM_URI, fromUri);
        alreadyInCacheIntent.putExtra("com.telretra.tigrignaaudiobible.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; only the file name tells them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.telretra.tigrignaaudiobible.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Sent by deleteListener and by deleteCachedFile after a successful deletion, with the URI and
     * the deleted path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        deletedIntent.putExtra("com.telretra.tigrignaaudiobible.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Generic error with an empty FILE extra, used when a save, a load or a download fails without
     * a message.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.telretra.tigrignaaudiobible.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Puts the item key in FILE and a readable message in ERROR_MESSAGE, used for deletions that
     * failed.
     */
    final void broadcastErrorFor(String fileName, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.telretra.tigrignaaudiobible.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.telretra.tigrignaaudiobible.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.telretra.tigrignaaudiobible.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    // Persist a 'not found' marker in SharedPreferences so it survives service restarts.
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) return;
        // Markers live in one private preferences file under notfound_ plus the file name, the
        // same keys isMarkedNotFound reads; apply writes in the background.
        edit.putBoolean("notfound_" + fileName, true);
        edit.apply();
    }

    // Check persisted 'not found' marker
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return false;
        // A name without a marker reads as not missing.
        return prefs.getBoolean("notfound_" + fileName, false);
    }

    /**
     * Folds the current map's entries into the map registered for fileName, makes that map current
     * and registers it under the current file name, then deletes fileName's file and registry
     * entry and marks the name missing. It returns false, changing nothing, for an empty or
     * current name or one with no registered map. Example: current file a, merge b; b's map
     * receives a's entries, becomes current and is registered as a, b's file is deleted, and b is
     * marked missing so loadAndMerge ignores it from then on.
     */
    private boolean mergeAndDelete(String fileName) {
        if (fileName == null || fileName.length() <= 0) return false;
        if (fileName.equals(currentFileName)) return false; // skip current file

        AudioCacheMap src = getCacheMap(fileName);
        if (src == null) return false;

        if (src != null) {
            src.deleteListener = deleteListener;
            src.statusListener = statusBroadcaster;

            // Merge the current cache into the loaded one unless it's the same instance
            if (src != currentCache && currentCache != null) {
                src.mergeFrom(currentCache);
            }

            // Update canonical registry and currentCache
            currentCache = src;
            registerCache(currentFileName, currentCache);
        }

        // Delete the merged cache file from disk
        File cacheFile = getFileStreamPath(fileName);
        final String path = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean deleted) {
                    // The result is ignored
                }
            });
            deleteTask.execute(path);
        }

        // Mark not found in persistent prefs to avoid repeated attempts
        markNotFound(this, fileName);

        // Remove the registry entry keyed by fileName
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) cacheMaps.remove(fileName);

        return true;
    }

    private void markPending(String fromUri) {
        // The set is created on first use; adding a key twice keeps a single entry.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        // Safe with a null set or a null key, both of which read as not pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    public final boolean downloadFile(String fromUri, boolean autoplay) {
        // Plain downloads never overwrite and carry no autoplay PendingIntent.
        return downloadFileWithOptions(fromUri, false, autoplay, null);
    }

    /**
     * Lazy creates and returns the notification builder used for download progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Ongoing and alert-once, so the notification stays in place and repeated progress updates
        // do not alert again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(AudioCacheService.this.getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(AudioCacheService.this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final boolean downloadFileWithOptions(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
        // Returns true when the URI is already pending, the file is already on disk, or a download
        // was started, and false with no map, an empty URI or no network. A pending URI returns
        // true before any other check, so repeated requests neither start a second download nor
        // take another slot.
        if (isPending(fromUri)) return true;

        if (currentCache == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;

        // Check for pre-existing cache file / allow overwrite
        if (!overwrite && currentCache.hasFile(fromUri)) {
            String existingPath = currentCache.getFilePath(fromUri);
            File existingFile = new File(existingPath);
            if (existingFile.exists()) {
                currentCache.setState(fromUri, CacheItem.DownloadState.READY);
                broadcastAlreadyInCache(fromUri, existingPath);
                return true;
            }
        }

        // Check network availability
        if (!NetworkChecker.isOnline()) return false;

        currentCache.setState(fromUri, CacheItem.DownloadState.QUEUED);

        // Use FileDownloader for actual download
        File cacheDir = new File(currentCache.getDirectory());
        // The cache directory is created if needed, and the item's path is set before TO_PATH is
        // read from the map for the downloader.
        cacheDir.mkdirs();
        String temp = currentCache.getTempPath(fromUri);
        currentCache.setPath(fromUri, temp);

        // Accept audio only; HTML responses are rejected
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.telretra.tigrignaaudiobible.extra.TO_PATH", currentCache.getFilePath(fromUri));
        intent.putExtra("com.telretra.tigrignaaudiobible.extra.ACCEPT_HEADER", "audio/*");

        intent.putExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY", autoplay);
        // Ties the download to the current file; if another file becomes current before it ends,
        // FileDownloaderReceiver routes the result to AudioCacheUpdater under this name.
        intent.putExtra("com.telretra.tigrignaaudiobible.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.telretra.tigrignaaudiobible.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayPendingIntent != null)
            intent.putExtra("com.telretra.tigrignaaudiobible.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
        intent.putExtra("com.telretra.tigrignaaudiobible.extra.OVERWRITE", false);

        java.util.ArrayList<String> unacceptableMimeTypes = new java.util.ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.telretra.tigrignaaudiobible.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // Only a download actually started takes a slot and shows the progress notification.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter and foreground state change before the downloader starts, and the URI is
        // marked pending so its end event releases this slot.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        startService(intent);
        markPending(fromUri);
        return true;
    }

    public final void cancelDownload(String fromUri) {
        // Only asks FileDownloader to cancel while the item is QUEUED or DOWNLOADING; the slot is
        // released later when the CANCELLED broadcast comes back.
        if (currentCache == null) return;
        if (fromUri == null || fromUri.length() <= 0) return;

        // Only cancel if a download is queued/downloading.
        CacheItem.DownloadState state = currentCache.getState(fromUri);
        if (state == CacheItem.DownloadState.QUEUED || state == CacheItem.DownloadState.DOWNLOADING) {
            Intent intent = new Intent("com.telretra.tigrignaaudiobible.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra("com.telretra.tigrignaaudiobible.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.telretra.tigrignaaudiobible.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns false with no map, an empty URI, no network or no recorded file; otherwise true,
     * also when the deletion runs in the background and later fails.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (currentCache == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;
        if (!NetworkChecker.isOnline()) return false;
        if (!currentCache.hasFile(fromUri)) return false;

        final String path = currentCache.getFilePath(fromUri);
        // A recorded file with an empty path returns true without touching the map.
        if (path == null || path.length() <= 0) return true;

        File cacheFile = new File(path);
        // A file already gone from disk is reset in the map at once, without a DELETED broadcast.
        if (!cacheFile.exists()) {
            currentCache.setSaved(fromUri, false);
            currentCache.setState(fromUri, CacheItem.DownloadState.READY);
            return true;
        }

        // On success the item goes back to not saved and READY before DELETED is sent; on failure
        // an ERROR with a readable message is sent and the map is left as it was.
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onResult(boolean deleted) {
                if (deleted) {
                    currentCache.setSaved(fromUri, false);
                    currentCache.setState(fromUri, CacheItem.DownloadState.READY);
                    broadcastDeleted(fromUri, path);
                } else {
                    String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                    broadcastErrorFor(fromUri, message);
                }
            }
        });
        deleteTask.execute(path);
        return true;
    }

    public final String getCacheDirectory() {
        // These accessors delegate to the current map and give a neutral value when there is none:
        // an empty string, CacheItem.empty(), false, progress -1 or state NONE, while the setters
        // do nothing.
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    public final CacheItem getItem(String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : com.telretra.tigrignaaudiobible.CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        return currentCache != null && currentCache.contains(fromUri);
    }

    public final boolean hasFile(String fromUri) {
        return currentCache != null && currentCache.hasFile(fromUri);
    }

    public final void setItemSaved(String fromUri, boolean saved) {
        if (currentCache != null) currentCache.setSaved(fromUri, saved);
    }

    @Override
    public final int getItemProgress(String fromUri) {
        return currentCache != null ? currentCache.getProgress(fromUri) : -1;
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) currentCache.setProgress(fromUri, progress);
    }

    @Override
    public final CacheItem.DownloadState getItemState(String fromUri) {
        return currentCache != null ? currentCache.getState(fromUri) : CacheItem.DownloadState.NONE;
    }

    public final void setItemState(String fromUri, CacheItem.DownloadState state) {
        if (currentCache != null) currentCache.setState(fromUri, state);
    }

    public final void setItemProgressState(String fromUri, int progress, CacheItem.DownloadState state) {
        if (currentCache != null) currentCache.setProgressState(fromUri, progress, state);
    }

    public final String getFilePath(String fromUri) {
        return currentCache != null ? currentCache.getFilePath(fromUri) : "";
    }

    public final String getAlternatePath(String fromUri) {
        return currentCache != null ? currentCache.getAlternatePath(fromUri) : "";
    }

    @Override
    public void onDestroy() {
        // Unregister receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Attempt to save cache on destroy if needed
        saveCurrentIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    // Saves the cache of the given service if it changed, or asks a new service start to do so.
    static void notifyCacheChanged(Context ctx, AudioCacheService service) {
        if (service != null) {
            service.saveCurrentIfChanged();
        } else {
            // Without an instance, the service is started with SAVE_CACHE and ONLY_IF_CHANGED, so
            // the save happens there only if that instance reports unsaved changes.
            Intent intent = new Intent("com.telretra.tigrignaaudiobible.AudioCache.action.SAVE_CACHE", null, ctx.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.telretra.tigrignaaudiobible.extra.ONLY_IF_CHANGED", true);
            ctx.startService(intent);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private static String getFileNameFromPath(String path) {
        // Returns the part after the last '/', or after the last '\\' when there is no '/', else
        // the whole path; /data/files/gen_1.mp3 gives gen_1.mp3, and a trailing slash gives an
        // empty string.
        if (path == null) return "";
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash < 0) lastSlash = path.lastIndexOf('\\');
        if (lastSlash >= 0) return path.substring(lastSlash + 1);
        return path;
    }

    /**
     * Size argument passed to every AudioCacheMap this service creates, and the value
     * getDefaultCacheSize returns.
     */
    private static int DEFAULT_CACHE_SIZE = 1024;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Shared by the channel created in onCreate and the builder of the progress notification, so
     * the notification posts to that channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

}
