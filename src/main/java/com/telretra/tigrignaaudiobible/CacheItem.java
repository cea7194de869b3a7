package com.telretra.tigrignaaudiobible;

import android.content.Context;

/**
 * CacheItem
 *
 * One entry of an AudioCacheMap: whether the file of an audio URI is saved in the cache, the path
 * of that file, its download/playback state and the saved playback position (ms, -1 = none).
 */
public class CacheItem {

    /**
     * Download and playback states of a cache entry. The name is sent in the
     * AudioCache STATUS_CHANGE broadcast and read back with valueOf.
     */
    public enum DownloadState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        DownloadState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The status text shown for this state.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public boolean saved;
    public String filePath;
    public DownloadState state;
    public int progress;

    CacheItem() {
        this(false, "", DownloadState.NONE, -1);
    }

    CacheItem(boolean saved, String filePath, DownloadState state, int progress) {
        this.saved = saved;
        this.filePath = filePath;
        this.state = state;
        this.progress = progress;
    }

    CacheItem(CacheItem other) {
        this(other.saved, other.filePath, other.state, other.progress);
    }

    /**
     * An item with no file, state NONE and no saved position.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
