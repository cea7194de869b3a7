package com.telretra.tigrignaaudiobible;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * AudioCacheUpdater
 *
 * Action SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME
 * (a download that finished for a cache file other than the current one). The map registered
 * under that name is updated when there is one, otherwise the file is read; then the file is
 * written and SAVED is broadcast; ERROR when it cannot be, CANCELLED when the service is stopped
 * before the write. Every broadcast carries the extras it was started with (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT...). Started with ContextCompat.startForegroundService, so it runs in the
 * foreground with a small notification on the "audio_cache" channel.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.telretra.tigrignaaudiobible.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_SAVED = "com.telretra.tigrignaaudiobible.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.telretra.tigrignaaudiobible.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.telretra.tigrignaaudiobible.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.telretra.tigrignaaudiobible.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.telretra.tigrignaaudiobible.extra.KEY";
    private static final String EXTRA_PATH = "com.telretra.tigrignaaudiobible.extra.PATH";

    // Its own id, so that ending this service does not remove the download notification
    private static final int NOTIFICATION_ID = 1802;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each foreground start must be answered with startForeground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        if (fileName == null || fileName.length() <= 0 || key == null || key.length() <= 0
                || path == null || path.length() <= 0) {
            broadcast(BROADCAST_ERROR, intent);
            return;
        }

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (getFileStreamPath(fileName).exists()) {
                    map.load(this, fileName);
                }
            }
            map.setPath(key, path);
            map.setSaved(key, true);
            map.setState(key, CacheItem.DownloadState.DOWNLOADED);

            if (cancelled) {
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            map.save(this, fileName);
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, intent);
            return;
        }
        broadcast(BROADCAST_SAVED, intent);
    }

    // Sends the broadcast with the extras of the request
    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
