package mr.battery.dr;

import android.content.Context;

/**
 * Ad callbacks. Every callback does nothing, and the error code in onAdFailedToLoad is ignored.
 */
public class AdEventListener extends com.google.android.gms.ads.AdListener {

    private Context context;

    public AdEventListener(Context con) {
        this.context = con;
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdOpened() {
    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdLeftApplication() {

    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        switch (errorCode) {
            default:
                return;
        }
    }

}
