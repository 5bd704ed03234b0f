package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the app store's billing service, which can't be reached here. It sells nothing:
 * every purchase answers "not purchased", and nothing is bought unless a test's own call to
 * setPurchased says so.
 */
public class BillingService {

    private static final Set<String> purchased = new HashSet<>();

    public static boolean isPurchased(Context context, String product) {
        return purchased.contains(product);
    }

    /** Asks the store to sell the product; true when it is bought. This stand-in never sells. */
    public static boolean purchase(Activity activity, String product) {
        return isPurchased(activity, product);
    }

    /** An activity result of a purchase flow; true when it completed one. This stand-in starts none. */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** For tests only. */
    public static void setPurchased(String product, boolean bought) {
        if (bought) {
            purchased.add(product);
        } else {
            purchased.remove(product);
        }
    }
}
