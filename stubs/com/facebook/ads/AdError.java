package com.facebook.ads;

/**
 * STAND-IN for Facebook Audience Network's AdError (ad service, not reachable here): why a load
 * failed.
 */
public class AdError {

    public static final AdError NETWORK_ERROR = new AdError();

    private AdError() {
    }
}
