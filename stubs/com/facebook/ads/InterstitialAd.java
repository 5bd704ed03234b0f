package com.facebook.ads;

import android.content.Context;

/**
 * STAND-IN for Facebook Audience Network's full-screen ad (ad service, not reachable here). Nothing
 * is fetched, so it is never loaded and show() does nothing.
 */
public class InterstitialAd implements Ad {

    public InterstitialAd(Context context, String placementId) {
    }

    @Override
    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }

    @Override
    public void destroy() {
    }
}
