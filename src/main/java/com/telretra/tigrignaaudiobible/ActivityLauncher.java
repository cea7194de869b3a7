package com.telretra.tigrignaaudiobible;

import android.app.Activity;
import android.content.Intent;

/**
 * A startActivity kept for later: AdManager runs it once an interstitial is done.
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
