package com.google.android.gms.ads;

/**
 * STAND-IN for Google Mobile Ads' AdRequest (ad service, not reachable here): what a load asks for.
 */
public class AdRequest {

    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
