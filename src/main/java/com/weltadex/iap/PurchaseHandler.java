package com.weltadex.iap;

/**
 * Purchase results from PurchaseHelper, implemented by the activity that hosts the paywall.
 */
public interface PurchaseHandler {
    public void purchaseFail();

    public void userCancelledPurchase();

    public void purchaseSuccess();

    public void iabInitialized();

    /**
     * An owned subscription was found and reported again (a restore).
     */
    public void validPurchaseFound();
}
