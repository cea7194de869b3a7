package com.telretra.tigrignaaudiobible;

/**
 * Told when the state of the cache entry under key (the audio URI) changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.DownloadState state);
}
