// Stand-in for the store's billing service, which cannot be had here: every purchase answers
// unpaid. Only a test's own call to setPaid marks an item as paid.
package com.lordavia.billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class BillingService {
    private static final Set<String> paidItems = new HashSet<>();

    public interface PurchaseListener {
        void onPurchaseResult(String item, boolean paid);
    }

    public static void purchase(Activity activity, String item, PurchaseListener listener) {
        listener.onPurchaseResult(item, paidItems.contains(item));
    }

    /** For tests only. */
    public static void setPaid(String item, boolean paid) {
        if (paid) {
            paidItems.add(item);
        } else {
            paidItems.remove(item);
        }
    }
}
