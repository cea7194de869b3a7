package com.telretra.tigrignaaudiobible;

/**
 * Gives the cache state of audio URIs (AudioCacheService implements it; list rows show it).
 */
public interface CacheStatusSource {

    /**
     * The saved playback position of the URI in ms, or -1 when there is none.
     */
    int getItemProgress(String fromUri);

    /**
     * The cache state of the URI, NONE when it has no entry.
     */
    CacheItem.DownloadState getItemState(String fromUri);
}
