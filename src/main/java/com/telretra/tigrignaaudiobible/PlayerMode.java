package com.telretra.tigrignaaudiobible;

/**
 * How the podcast screens play an episode: straight from the network, or downloaded to the cache
 * first. Stored by name() under the "player_mode" preference (see PodcastPreferences).
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
