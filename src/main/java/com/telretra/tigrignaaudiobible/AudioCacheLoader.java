package com.telretra.tigrignaaudiobible;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * AudioCacheLoader
 *
 * Reads the cache file FILENAME (in the app's files dir) into a new AudioCacheMap, registers it
 * with AudioCacheService.registerCache and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read, CANCELLED when the service is stopped during the load.
 * Every broadcast carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.telretra.tigrignaaudiobible.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.telretra.tigrignaaudiobible.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.telretra.tigrignaaudiobible.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.telretra.tigrignaaudiobible.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.telretra.tigrignaaudiobible.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.telretra.tigrignaaudiobible.extra.MERGE_AND_DELETE";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (fileName == null || fileName.length() <= 0) {
            broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
            return;
        }

        if (!getFileStreamPath(fileName).exists()) {
            broadcast(BROADCAST_FILE_NOT_FOUND, fileName, mergeAndDelete);
            return;
        }

        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            map.load(this, fileName);
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
            return;
        }

        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, fileName, mergeAndDelete);
            return;
        }
        // The map is registered before LOADED, because the service looks it up by name then.
        AudioCacheService.registerCache(fileName, map);
        broadcast(BROADCAST_LOADED, fileName, mergeAndDelete);
    }

    private void broadcast(String action, String fileName, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
