package com.telretra.tigrignaaudiobible;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * FileInfoTask
 *
 * What CacheTask and AssetInfoTask share: reads the tags of the source a subclass hands to
 * MediaMetadataRetriever, and serves both callback shapes: a TrackInfoCallback gets the TrackInfo
 * (null when the source cannot be read), a TrackInfoLoader.Callback gets
 * onResolveFinished(read, MediaInfo.empty()) or onAbort().
 */
abstract class FileInfoTask<P> extends TrackInfoLoader<P, TrackInfo> {

    // One of the two is set, by the constructor used.
    private final TrackInfoCallback trackInfoCallback;
    private final TrackInfoLoader.Callback callback;

    FileInfoTask(TrackInfoCallback trackInfoCallback, TrackInfoLoader.Callback callback) {
        this.trackInfoCallback = trackInfoCallback;
        this.callback = callback;
    }

    /** Points the retriever at the source; a RuntimeException when it cannot be read. */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source);

    /** Closes what the source holds open, if anything. */
    void close(P source) {
    }

    @Override
    protected TrackInfo doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the source cannot be reached or read.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            close(sources[0]);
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
