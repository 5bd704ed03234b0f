package com.facebook.ads;

/**
 * STAND-IN for Facebook Audience Network's Ad (ad service, not reachable here): an ad unit.
 */
public interface Ad {

    void loadAd();

    void destroy();
}
