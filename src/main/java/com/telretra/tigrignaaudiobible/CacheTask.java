package com.telretra.tigrignaaudiobible;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * CacheTask
 *
 * Reads the tags of an audio file. Executed with the file's URI: a URL, or the absolute path of a file on
 * the device. Serves both callback shapes: a TrackInfoCallback gets the TrackInfo (null when the file
 * cannot be read), a TrackInfoLoader.Callback gets onResolveFinished(read, MediaInfo.empty()) or onAbort().
 */
public class CacheTask extends TrackInfoLoader<String, TrackInfo> {

    // One of the two is set, by the constructor used.
    private final TrackInfoCallback trackInfoCallback;
    private final TrackInfoLoader.Callback callback;

    public CacheTask(TrackInfoCallback trackInfoCallback) {
        this.trackInfoCallback = trackInfoCallback;
        this.callback = null;
    }

    public CacheTask(TrackInfoLoader.Callback callback) {
        this.trackInfoCallback = null;
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("/")) {
                retriever.setDataSource(uri);
            } else {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the file cannot be reached or read.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfoCallback != null) {
            trackInfoCallback.onTrackInfo(trackInfo);
        } else {
            callback.onResolveFinished(trackInfo != null, MediaInfo.empty());
        }
    }

    @Override
    protected void onCancelled(TrackInfo trackInfo) {
        // A TrackInfoCallback's screen closes its dialog itself when it cancels.
        if (callback != null) {
            callback.onAbort();
        }
    }
}
