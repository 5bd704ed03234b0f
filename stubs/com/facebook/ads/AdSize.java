package com.facebook.ads;

/**
 * STAND-IN for Facebook Audience Network's AdSize (ad service, not reachable here): a banner size.
 */
public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
