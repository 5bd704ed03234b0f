package mr.battery.dr.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import billing.BillingService;

/**
 * The "pro" purchase, which removes the ads. It asks the app store's billing service; ads and the
 * "get pro" entries show while pro is not bought.
 */
public class PurchaseManager {

    public static final String PRO = "pro_version";

    public interface PurchaseListener {
        void onPurchased();

        void onFailed();
    }

    private final Activity activity;
    private final PurchaseListener listener;

    public PurchaseManager(Activity activity, PurchaseListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /** True while pro is not bought: ads and "get pro" are shown. */
    public static boolean isInAppShown(Context context) {
        return !BillingService.isPurchased(context, PRO);
    }

    public void purchasePro() {
        if (BillingService.purchase(activity, PRO)) {
            listener.onPurchased();
        } else {
            listener.onFailed();
        }
    }

    /** Hands an activity result to the billing service, whose purchase flow it may end. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (BillingService.handleActivityResult(requestCode, resultCode, data)) {
            listener.onPurchased();
        }
    }
}
