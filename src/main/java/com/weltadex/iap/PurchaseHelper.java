/*
 * Wraps an anjlab BillingProcessor for subscriptions. The constructor starts the billing
 * connection. onBillingInitialized then loads owned purchases, and reportPendingPurchasesIfAny
 * reports again the first auto-renewing subscription while the license is sponsored or unknown.
 * New purchases arrive in onProductPurchased. Both paths fetch the SKU's price and currency, then
 * reportPurchase marks the license pending, resolves a user id, starts ReportPurchaseTask and
 * notifies the activity's PurchaseHandler. The shared isRestoring flag decides whether that
 * notification is validPurchaseFound or purchaseSuccess.
 */
package com.weltadex.iap;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.ActProxyService;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;

import java.util.List;

public class PurchaseHelper implements BillingProcessor.IBillingHandler {

    private static final String TAG = "PurchaseHelper";

    BillingProcessor bp;
    /**
     * Only onBillingInitialized sets this; getSKUDetail and subscribe do not check it.
     */
    boolean isInitialized = false;
    Activity activity;
    PurchaseHandler handler;
    String s_productShortCode;
    /**
     * Both reporting paths set this right before calling reportPurchase, and reportPurchase clears
     * it afterwards.
     */
    boolean isRestoring;
    /**
     * Set once an auto-renewing owned subscription is seen; this class never clears it.
     */
    boolean isPurchasePresent;


    /**
     * The context must be an Activity that implements PurchaseHandler, or one of the two casts
     * throws ClassCastException.
     */
    public PurchaseHelper(Context context, String licenseKey, String shortcode){
        this.activity = (Activity)context;
        this.bp = BillingProcessor.newBillingProcessor(context, licenseKey, this);
        this.bp.initialize();
        this.handler = (PurchaseHandler)context;
        this.s_productShortCode = shortcode;
    }

    @Override
    public void onProductPurchased(String productID, PurchaseInfo purchaseInfo) {

        try {
            Log.d(TAG, purchaseInfo.purchaseData.productId);
            // Only order ids containing "GPA." are reported; any other order id is passed to the
            // handler as a failed purchase.
            if (purchaseInfo.purchaseData.orderId.contains("GPA.")) {
                final String sPurchaseToken = purchaseInfo.purchaseData.purchaseToken;
                final String sProductId = purchaseInfo.purchaseData.productId;

                getSKUDetail(sProductId, new BillingProcessor.ISkuDetailsResponseListener() {
                                         @Override
                                         public void onSkuDetailsResponse(List<SkuDetails> skuDetails) {
                                             // Price and currency come from the first subscription
                                             // listing entry rather than from the purchase record.
                                             // priceValue is turned into its decimal string.
                                             SkuDetails perDetails = skuDetails.get(0);
                                             String sCurrency = perDetails.currency;
                                             String sPrice = String.valueOf(perDetails.priceValue);
                                             isRestoring = false;

                                             reportPurchase(sPurchaseToken, sProductId, activity.getPackageName(), sCurrency, sPrice, isRestoring);
                                         }

                                         @Override
                                         public void onSkuDetailsError(String error) {

                                         }
                                     });

            } else {
                handler.purchaseFail();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The license is marked pending before the report starts. With no known user name, the id
     * comes from the device's ANDROID_ID combined with the product short code. The handler is
     * notified right after the task starts, without waiting for its result, and still notified if
     * creating the task threw.
     */
    private void reportPurchase(String receiptData, String product, String packageName, String sCurrency, String sPrice, boolean isRestoring) {
        Log.d(TAG, "reportPurchase, product:" + product);
        ActLicense.setPendingLicenseState(product);
        String userId = ActAPI.getUserName();
        if (userId == null) {
            String android_id = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            userId = ActProxyService.getCodecId(android_id, s_productShortCode);
        }

        try {
            ReportPurchaseTask task = new ReportPurchaseTask(activity.getApplicationContext(), receiptData, product, sCurrency, sPrice, userId, packageName);
            task.execute();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        Log.d(TAG, String.valueOf(isRestoring));
        if(isRestoring) {
            Log.d(TAG, "calling purchase found");
            handler.validPurchaseFound();
        } else {
            Log.d(TAG, "Calling purchase success");
            handler.purchaseSuccess();
        }
        // Reset so that a later call does not inherit restore mode.
        this.isRestoring = false;
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.d(TAG, "history restored called");
    }

    @Override
    public void onBillingError(int i, Throwable throwable) {
        Log.d(TAG, "billing error called");
        Log.d(TAG, "error code: " + i);
        // Error code 1 is treated as a user cancellation. An Adjust event is tracked when the
        // token string resource resolves. Lookup failures are swallowed, so the handler is still
        // called.
        if(i==1){
            try {
                if( activity.getString(UtilMethods.getStringId(activity,"AdjustEventToken_SKErrorPaymentCancelled",activity.getPackageName()) )!=null) {
                    AdjustEvent event = new AdjustEvent(activity.getString(UtilMethods.getStringId(activity, "AdjustEventToken_SKErrorPaymentCancelled", activity.getPackageName())));
                    Adjust.trackEvent(event);
                }
            } catch (Exception e){

            }

            handler.userCancelledPurchase();
        } else {
            // Any other error code is reported to the handler as a purchase failure.
            if (handler != null) {
                handler.purchaseFail();
            }
        }
    }

    @Override
    public void onBillingInitialized() {
        Log.d(TAG, "billing initialized");
        // The handler hears iabInitialized before owned purchases load. Pending reports follow
        // only if that load succeeds; a load error does nothing.
        isInitialized = true;
        handler.iabInitialized();
        bp.loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {
            @Override
            public void onPurchasesSuccess() {
                reportPendingPurchasesIfAny();
            }

            @Override
            public void onPurchasesError() {
            }
        });
    }

    public void reportPendingPurchasesIfAny() {
        Log.d(TAG, "Checking pending purchases");
        // Reads the library's list of owned subscriptions, which onBillingInitialized refreshes
        // just before calling here.
        if (bp != null && bp.listOwnedSubscriptions().size() > 0) {
            for (String sku : bp.listOwnedSubscriptions()) {
                PurchaseInfo purchaseInfo = bp.getSubscriptionPurchaseInfo(sku);
                if (purchaseInfo != null && purchaseInfo.purchaseData != null && purchaseInfo.purchaseData.autoRenewing) {
                    isPurchasePresent = true;

                    // An auto-renewing subscription is reported again only while the license is
                    // sponsored or unknown; otherwise only isPurchasePresent is set.
                    if (ActAPI.isSponsored() || ActAPI.isLicenseUnknown()) {
                        Log.d(TAG, "found existing purchase");
                        final String sPurchaseToken = purchaseInfo.purchaseData.purchaseToken;
                        final String sProductId = purchaseInfo.purchaseData.productId;

                        getSKUDetail(sProductId, new BillingProcessor.ISkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(List<SkuDetails> skuDetails) {
                                SkuDetails perDetails = skuDetails.get(0);
                                String sCurrency = perDetails.currency;
                                String sPrice = String.valueOf(perDetails.priceValue);

                                // Restore mode makes reportPurchase call validPurchaseFound
                                // instead of purchaseSuccess.
                                isRestoring = true;
                                reportPurchase(sPurchaseToken, sProductId, activity.getPackageName(), sCurrency, sPrice, isRestoring);
                            }

                            @Override
                            public void onSkuDetailsError(String error) {

                            }
                        });
                    }
                    // only the first auto-renewing subscription is considered
                    return;
                }
            }
        }
    }

    public boolean isBillingInitialized(){
        // Returns true once onBillingInitialized has run; onDestroy does not reset it.
        return isInitialized;
    }

    public void onDestroy() {
        if (bp != null) {
            // Releases the billing processor; bp itself keeps its reference.
            bp.release();
        }
    }

    public boolean isPurchasePresent() {
        return isPurchasePresent;
    }

    public void getSKUDetail(String SKU, BillingProcessor.ISkuDetailsResponseListener mListener){
        // Queries subscription listings only, and the reply arrives later on the listener. Both
        // paywall prices and purchase reports use this lookup.
        bp.getSubscriptionListingDetailsAsync(SKU, mListener);
    }

    public void subscribe(String SKU){
        Log.d(TAG, "start subscription "+SKU);
        // Launches the purchase flow; the outcome arrives later in onProductPurchased or
        // onBillingError.
        bp.subscribe(activity, SKU);
    }
}
