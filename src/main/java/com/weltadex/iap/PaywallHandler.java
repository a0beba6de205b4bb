package com.weltadex.iap;

/**
 * Paywall actions, implemented by the activity that hosts the paywall sheet.
 */
public interface PaywallHandler {
    /**
     * The button was tapped before a store listing for the plan arrived.
     */
    public void doPaywallNoPlan();

    /**
     * plan is UtilMethods.getWhichPlan of the shown SKU: 0 weekly, 1 monthly, 2 yearly.
     */
    public void doPaywallPurchase(int plan);

    public void doToggleFreeTrial(boolean value);
}
