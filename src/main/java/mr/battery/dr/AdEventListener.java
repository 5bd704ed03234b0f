package mr.battery.dr;

import android.content.Context;

/**
 * Ad callbacks. Every callback does nothing, and the error code in a(int) is ignored.
 */
public class AdEventListener extends com.google.android.gms.ads.a_2 {

    private Context context;

    public AdEventListener(Context con) {
        this.context = con;
    }

    @Override
    public void a() {
    }

    @Override
    public void b() {
    }

    @Override
    public void c() {

    }

    @Override
    public void d() {

    }

    @Override
    public void a(int errorCode) {
        switch (errorCode) {
            default:
                return;
        }
    }

}
