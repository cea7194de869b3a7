package com.telretra.tigrignaaudiobible;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * AssetInfoTask
 *
 * Reads the tags of a bundled asset. Executed with the asset's open AssetFileDescriptor, which it closes.
 * Serves both callback shapes, as CacheTask does: a TrackInfoCallback gets the TrackInfo (null when the asset
 * cannot be read), a TrackInfoLoader.Callback gets onResolveFinished(read, MediaInfo.empty()) or onAbort().
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {

    // One of the two is set, by the constructor used.
    private final TrackInfoCallback trackInfoCallback;
    private final TrackInfoLoader.Callback callback;

    public AssetInfoTask(TrackInfoCallback trackInfoCallback) {
        this.trackInfoCallback = trackInfoCallback;
        this.callback = null;
    }

    public AssetInfoTask(TrackInfoLoader.Callback callback) {
        this.trackInfoCallback = null;
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the asset cannot be read.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fd.close();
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
