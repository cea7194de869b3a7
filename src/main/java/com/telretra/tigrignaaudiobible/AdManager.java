package com.telretra.tigrignaaudiobible;

import android.app.Activity;
import android.widget.LinearLayout;

import com.telretra.tigrignaaudiobible.ads.AdNetwork;

/**
 * The app's wrapper around the ad network: a banner in each screen's ad layout, and an
 * interstitial before the episode screen opens.
 */
public final class AdManager {

    private AdManager() {
    }

    // Loads a banner into the screen's ad layout, if the screen has one.
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            AdNetwork.loadBanner(activity, adLayout);
        }
    }

    // Called when a screen comes back to the front.
    public static void onActivityRestart() {
        AdNetwork.resume();
    }

    // Shows an interstitial, then starts the launcher's activity once the ad is closed.
    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        AdNetwork.showInterstitial(activity, launcher);
    }
}
