package com.google.android.gms.ads;

/**
 * STAND-IN for Google Mobile Ads' AdListener (ad service, not reachable here): the callbacks of an
 * ad, each doing nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
