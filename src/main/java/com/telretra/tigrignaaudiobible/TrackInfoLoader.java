package com.telretra.tigrignaaudiobible;

import android.os.AsyncTask;

/**
 * TrackInfoLoader
 *
 * The common type of the track info lookups (StreamInfoTask, CacheTask, AssetInfoTask), so a screen can keep
 * the running one in one field and cancel it. Results are delivered on the main thread.
 *
 * @param <P> what the lookup is executed with (a URI, or an asset's file descriptor)
 * @param <R> the lookup's result
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Receives the result of a file or asset lookup as a MediaInfo. A file carries no stream status, so
     * onResolveFinished gets MediaInfo.empty(); success says whether the file could be read.
     */
    public interface Callback {

        void onResolveFinished(boolean success, MediaInfo mediaInfo);

        // The file lookups have no time limit of their own (MediaMetadataRetriever sets none), so they
        // do not raise this.
        void onTimeOut();

        /** The task was cancelled. */
        void onAbort();
    }
}
