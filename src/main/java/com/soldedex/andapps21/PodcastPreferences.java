package com.soldedex.andapps21;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen: how an episode that is not downloaded yet is played.
 */
public class PodcastPreferences extends PreferenceActivity {

    /** Preference key of the play mode, a PlayMode name. */
    static final String KEY_PLAY_MODE = "play_mode";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /** The play mode chosen in the settings, STREAM until one is chosen. */
    public static PlayMode getPlayMode(Context context) {
        return PlayMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAY_MODE, PlayMode.STREAM.name()));
    }
}
