/*
 * Downloads files for local-broadcast listeners, one at a time. onStartCommand runs on the main
 * thread: it records each request in activeUris and pendingCount and queues a Download on a
 * single-thread executor, or marks a URI in cancelledUris for CANCEL. The download thread polls
 * cancelledUris, which is why it is a concurrent set, and posts onDownloadEnded back to the main
 * thread when it finishes. That callback clears the request's bookkeeping and stops the service
 * once no download is pending.
 */
package com.telretra.tigrignaaudiobible;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * FileDownloader
 *
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time, and reports each step with
 * local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR). Every broadcast carries
 * the extras of the request (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...).
 * The action CANCEL stops the download of FROM_URI, queued or running.
 */
public class FileDownloader extends Service {

    /**
     * The cancel intent must also carry FROM_URI; only a URI that is queued or running gets
     * marked.
     */
    private static final String ACTION_CANCEL = "com.telretra.tigrignaaudiobible.FileDownloader.action.CANCEL";

    /**
     * A successful download sends DOWNLOADING, then PROGRESS at least once, then DOWNLOADED. One
     * cancelled while queued sends only CANCELLED. A rejected response sends ERROR without
     * DOWNLOADING.
     */
    private static final String BROADCAST_DOWNLOADING = "com.telretra.tigrignaaudiobible.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.telretra.tigrignaaudiobible.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.telretra.tigrignaaudiobible.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.telretra.tigrignaaudiobible.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.telretra.tigrignaaudiobible.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.telretra.tigrignaaudiobible.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.telretra.tigrignaaudiobible.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.telretra.tigrignaaudiobible.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.telretra.tigrignaaudiobible.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Both are longs; TOTAL_BYTES is 0 when the server sends no content length.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.telretra.tigrignaaudiobible.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.telretra.tigrignaaudiobible.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.telretra.tigrignaaudiobible.extra.ERROR_MESSAGE";

    /**
     * In milliseconds: 15 s to connect and 30 s for each read.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    // Least time between two PROGRESS broadcasts
    private static final long PROGRESS_INTERVAL = 500;

    private LocalBroadcastManager localBroadcastManager;
    private ExecutorService executor;
    private Handler mainHandler;

    // Downloads queued or running, and the start id of the latest request (main thread only)
    private final Set<String> activeUris = new HashSet<>();
    /**
     * The count, not the size of activeUris, decides when to stop: the same URI requested twice is
     * one set entry but two downloads.
     */
    private int pendingCount;
    private int lastStartId;

    // URIs whose download is to stop (read by the download thread)
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before any branch so that stopIfIdle always passes the newest start id.
        lastStartId = startId;
        String fromUri = intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null;
        // A request without a URI does nothing, but it must not keep an idle service alive.
        if (fromUri == null || fromUri.length() <= 0) {
            stopIfIdle();
        } else if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel for a URI that is not active is dropped, so it cannot cancel a later
            // request for that URI.
            if (activeUris.contains(fromUri)) cancelledUris.add(fromUri);
            stopIfIdle();
        } else {
            activeUris.add(fromUri);
            pendingCount++;
            // The single-thread executor runs the queued downloads in request order.
            executor.execute(new Download(intent));
        }
        // If the process is killed, the system does not recreate the service to redeliver these
        // requests.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Downloads still queued or running end as cancelled
        cancelledUris.addAll(activeUris);
        executor.shutdown();
        super.onDestroy();
    }

    private void stopIfIdle() {
        // stopSelf with a start id does nothing if a newer start request has arrived since, so a
        // request that comes in just as the last download ends is not lost.
        if (pendingCount <= 0) stopSelf(lastStartId);
    }

    // Runs on the main thread when a download has ended
    private void onDownloadEnded(String fromUri) {
        pendingCount--;
        activeUris.remove(fromUri);
        // Clearing the mark lets a later request for the same URI download normally.
        cancelledUris.remove(fromUri);
        stopIfIdle();
    }

    private class Download implements Runnable {
        private final Intent request;
        private final String fromUri;
        private final String toPath;

        Download(Intent request) {
            this.request = request;
            this.fromUri = request.getStringExtra(EXTRA_FROM_URI);
            this.toPath = request.getStringExtra(EXTRA_TO_PATH);
        }

        @Override
        public void run() {
            try {
                download();
            } finally {
                // Posted from finally, so pendingCount drops even when download() throws.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDownloadEnded(fromUri);
                    }
                });
            }
        }

        private void download() {
            // Checked before connecting, so a download cancelled while queued opens no connection.
            if (cancelledUris.contains(fromUri)) {
                send(newBroadcast(BROADCAST_CANCELLED));
                return;
            }
            if (toPath == null || toPath.length() <= 0) {
                sendError("No target path");
                return;
            }
            File file = new File(toPath);
            HttpURLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null && accept.length() > 0) connection.setRequestProperty("Accept", accept);

                int code = connection.getResponseCode();
                // Only 200 is accepted; any other code, 206 included, ends as ERROR.
                if (code != HttpURLConnection.HTTP_OK) {
                    sendError("HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                String contentType = connection.getContentType();
                if (isUnacceptable(contentType)) {
                    sendError("Unacceptable content type " + contentType);
                    return;
                }
                // getContentLength returns -1 when the length is unknown; for example -1 becomes
                // 0.
                long totalBytes = Math.max(0, connection.getContentLength());

                File parent = file.getParentFile();
                // A failed mkdirs is not checked here; it shows up as an IOException from
                // FileOutputStream.
                if (parent != null) parent.mkdirs();
                send(newBroadcast(BROADCAST_DOWNLOADING));

                in = connection.getInputStream();
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read of up to 8192 bytes, so a cancel takes effect at the
                    // next chunk. The partial file is closed before it is deleted.
                    if (cancelledUris.contains(fromUri)) {
                        out.close();
                        out = null;
                        file.delete();
                        send(newBroadcast(BROADCAST_CANCELLED));
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.elapsedRealtime();
                    // lastProgressTime starts at 0, so the first chunk reports at once. With
                    // chunks arriving every 100 ms, about every fifth chunk sends PROGRESS.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        sendProgress(progressBytes, totalBytes);
                    }
                }
                // Closed before the final PROGRESS and DOWNLOADED, so the file is complete when
                // listeners hear of it. A failing close is caught below and ends as ERROR.
                out.close();
                out = null;
                sendProgress(progressBytes, totalBytes);
                send(newBroadcast(BROADCAST_DOWNLOADED));
            } catch (IOException e) {
                // The stream is closed before the delete, and out is nulled so finally does not
                // close it again. A malformed URL also lands here, as MalformedURLException is an
                // IOException.
                closeQuietly(out);
                out = null;
                file.delete();
                sendError(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                // This covers the early returns, which leave the streams and connection open.
                closeQuietly(out);
                closeQuietly(in);
                if (connection != null) connection.disconnect();
            }
        }

        // True when the response's MIME type is one of UNACCEPTABLE_MIME_TYPES
        private boolean isUnacceptable(String contentType) {
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // With no content type or no list, every response is accepted.
            if (contentType == null || unacceptable == null) return false;
            String mimeType = contentType;
            // Parameters are dropped before the case-insensitive compare: "Audio/MPEG; charset=x"
            // becomes "Audio/MPEG", which matches "audio/mpeg".
            int end = mimeType.indexOf(';');
            if (end >= 0) mimeType = mimeType.substring(0, end);
            mimeType = mimeType.trim();
            for (String type : unacceptable) {
                if (mimeType.equalsIgnoreCase(type)) return true;
            }
            return false;
        }

        private void sendProgress(long progressBytes, long totalBytes) {
            Intent intent = newBroadcast(BROADCAST_PROGRESS);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            send(intent);
        }

        private void sendError(String message) {
            Intent intent = newBroadcast(BROADCAST_ERROR);
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
            send(intent);
        }

        // A broadcast carrying the request's extras
        private Intent newBroadcast(String action) {
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // All request extras are copied, so receivers can match each broadcast to its request
            // by FROM_URI or TO_PATH.
            intent.putExtras(request);
            return intent;
        }

        private void send(Intent intent) {
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Close errors are ignored, since by then the download's outcome has already been decided.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }
}
