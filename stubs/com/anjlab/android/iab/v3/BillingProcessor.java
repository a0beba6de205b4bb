// Stand-in for the billing library's BillingProcessor (2.x API), which is not served. Billing is
// not rebuilt: it answers unpaid, with no listings and no owned subscriptions, and every
// subscribe ends in onBillingError. Only a test's own call (addListing, addOwnedSubscription)
// may give it a listing or a paid purchase. Answers arrive later on the main thread, as the
// library's do.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingProcessor {

    private static final String TAG = "BillingProcessor";

    /** Error code for billing that is not available (1 would mean the user cancelled). */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final Map<String, SkuDetails> listings = new LinkedHashMap<>();
    private static final Map<String, PurchaseInfo> ownedSubscriptions = new LinkedHashMap<>();

    private final IBillingHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface IBillingHandler {
        void onProductPurchased(String productId, PurchaseInfo details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public interface ISkuDetailsResponseListener {
        void onSkuDetailsResponse(List<SkuDetails> products);

        void onSkuDetailsError(String error);
    }

    public interface IPurchasesResponseListener {
        void onPurchasesSuccess();

        void onPurchasesError();
    }

    private BillingProcessor(IBillingHandler handler) {
        this.handler = handler;
    }

    public static BillingProcessor newBillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        return new BillingProcessor(handler);
    }

    /** For tests only: a store listing for a subscription SKU. */
    public static void addListing(String sku, SkuDetails details) {
        listings.put(sku, details);
    }

    /** For tests only: a subscription the user owns. */
    public static void addOwnedSubscription(String sku, PurchaseInfo purchaseInfo) {
        ownedSubscriptions.put(sku, purchaseInfo);
    }

    /** For tests only: back to no listings and nothing owned. */
    public static void reset() {
        listings.clear();
        ownedSubscriptions.clear();
    }

    public void initialize() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onBillingInitialized();
            }
        });
    }

    public void loadOwnedPurchasesFromGoogleAsync(final IPurchasesResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesSuccess();
            }
        });
    }

    public List<String> listOwnedSubscriptions() {
        return new ArrayList<>(ownedSubscriptions.keySet());
    }

    public PurchaseInfo getSubscriptionPurchaseInfo(String sku) {
        return ownedSubscriptions.get(sku);
    }

    public void getSubscriptionListingDetailsAsync(final String sku, final ISkuDetailsResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> details = new ArrayList<>();
                if (listings.containsKey(sku)) {
                    details.add(listings.get(sku));
                }
                listener.onSkuDetailsResponse(details);
            }
        });
    }

    /** No store here, so a subscription can't be bought. */
    public boolean subscribe(Activity activity, String sku) {
        Log.i(TAG, "subscribe " + sku + ": billing unavailable");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
            }
        });
        return false;
    }

    public void release() {
        Log.d(TAG, "released");
    }
}
