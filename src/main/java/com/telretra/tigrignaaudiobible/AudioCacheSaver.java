package com.telretra.tigrignaaudiobible;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * AudioCacheSaver
 *
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.getCacheMap) to the cache
 * file of that name in the app's files dir, then broadcasts SAVED; ERROR when there is no such map
 * or it cannot be written, CANCELLED when the service is stopped before the write. It is started
 * with ContextCompat.startForegroundService, so it runs in the foreground with a small
 * notification on the "audio_cache" channel (made by AudioCacheService).
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.telretra.tigrignaaudiobible.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.telretra.tigrignaaudiobible.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.telretra.tigrignaaudiobible.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.telretra.tigrignaaudiobible.extra.FILENAME";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    // Its own id, so that ending this service does not remove the download notification
    private static final int NOTIFICATION_ID = 1801;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each foreground start must be answered with startForeground.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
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
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            broadcast(BROADCAST_ERROR, fileName);
            return;
        }
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, fileName);
            return;
        }

        try {
            map.save(this, fileName);
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, fileName);
            return;
        }
        broadcast(BROADCAST_SAVED, fileName);
    }

    // Also the notification of AudioCacheUpdater, the other cache file worker in the foreground
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcast(String action, String fileName) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
