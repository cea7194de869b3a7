package com.telretra.tigrignaaudiobible;

import android.content.Context;

/**
 * Names of the app's screens, used as the source in "Listening to ..." texts. A source id is the
 * index of a screen in R.array.activity_000_classes; its name is the title beside it in
 * R.array.activity_000_titles.
 */
public final class AudioTitles {

    private AudioTitles() {
    }

    // The index of the screen the context is, or 0 (the first screen) for any other context.
    public static int defaultSourceId(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        String className = context.getClass().getName();
        for (int i = 0; i < classes.length; i++) {
            if (className.equals(context.getPackageName() + "." + classes[i])) {
                return i;
            }
        }
        return 0;
    }

    // The title of the screen with the given id; the app's name for an id that names no screen.
    public static String sourceName(Context context, int id) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (id >= 0 && id < titles.length) {
            return titles[id];
        }
        return context.getString(R.string.app_name);
    }
}
