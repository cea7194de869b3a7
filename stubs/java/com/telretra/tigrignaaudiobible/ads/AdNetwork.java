/*
 * Stand-in for the ad network SDK that AdManager talks to; the real network cannot be had here.
 * It shows no ad: a banner request leaves its layout empty, and an interstitial's follow-up runs
 * at once.
 */
package com.telretra.tigrignaaudiobible.ads;

import android.app.Activity;
import android.view.ViewGroup;

public final class AdNetwork {

    private AdNetwork() {
    }

    public static void loadBanner(Activity activity, ViewGroup container) {
    }

    public static void resume() {
    }

    public static void showInterstitial(Activity activity, Runnable onClosed) {
        onClosed.run();
    }
}
