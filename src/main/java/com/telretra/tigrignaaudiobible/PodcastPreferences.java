package com.telretra.tigrignaaudiobible;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings of the podcast screens. Its one setting is the player mode: stream an episode, or
 * download it and then play it from the cache.
 */
public class PodcastPreferences extends PreferenceActivity {

    // Key of the player mode in the default SharedPreferences; the value is a PlayerMode name.
    private static final String KEY_PLAYER_MODE = "player_mode";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    // The chosen player mode; STREAM until one is chosen.
    public static PlayerMode getPlayerMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name());
        return PlayerMode.valueOf(mode);
    }
}
