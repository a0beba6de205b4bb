/*
 * Drives a bottom-sheet paywall inside the host activity. The constructor looks up its views by
 * resource name through UtilMethods and wires the close button, the purchase button and an
 * optional free-trial checkbox. showPaywall or showAnimatedPaywall fill in the title, description
 * and artwork, store the plan SKU, request its price through PurchaseHelper and expand the sheet.
 * The price reply arrives later; it rewrites the plan line and sets isIAPInitialized, which the
 * purchase button reads to choose between doPaywallPurchase and doPaywallNoPlan. The host activity
 * must implement PaywallHandler, and PurchaseHelper also casts it to PurchaseHandler.
 */
package com.weltadex.iap;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltadex.common.util.UtilMethods;
import com.airbnb.lottie.LottieAnimationView;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

public class Paywall implements PurchaseHandler {
    private static final String TAG = "ActPaywall";
    private LinearLayout paywallSheet;
    private BottomSheetBehavior paywallSheetBehavior;
    private TextView paywallTitle;
    private TextView paywallDescription;
    private TextView paywallPlan;
    private Button paywallButton;
    private CheckBox paywallSwitch;
    private TextView paywallTrialHeader;
    private TextView paywallTrialDescription;
    private ImageView closeButton;

    PurchaseHelper iapHelper;
    PaywallHandler handler;
    private String packageName;
    private String planID;
    private Activity activity;

    /**
     * Stays false until a price reply for the current SKU holds a non-null first entry. Each reply
     * overwrites it, so an empty or null reply turns purchasing off again.
     */
    boolean isIAPInitialized;

    public Paywall(Activity activity, int viewID, String licenseKey) {
        this.activity = activity;
        this.packageName = activity.getPackageName();
        this.handler = (PaywallHandler)activity;
        // Billing starts as soon as the helper is built. Its callbacks go to the activity, cast to
        // PurchaseHandler, rather than to this Paywall. The product short code is read from a
        // string resource found by name.
        this.iapHelper = new PurchaseHelper(activity, licenseKey, activity.getString(UtilMethods.getStringId(activity,"product_short_code",packageName)));
        this.paywallSheet = activity.findViewById(viewID);
        this.paywallSheetBehavior = BottomSheetBehavior.from(paywallSheet);
        this.paywallTitle = activity.findViewById(UtilMethods.getResId(activity,"paywall_title",packageName));
        this.paywallDescription = activity.findViewById(UtilMethods.getResId(activity,"paywall_description",packageName));
        this.paywallPlan = activity.findViewById(UtilMethods.getResId(activity,"paywall_plan",packageName));
        this.paywallButton = activity.findViewById(UtilMethods.getResId(activity,"paywall_btn",packageName));

        // The free-trial views are optional. If a lookup throws, the remaining trial fields stay
        // null and the checkbox listener below is not registered.
        try {
            this.paywallSwitch = activity.findViewById(UtilMethods.getResId(activity, "freetrial_switch", packageName));
            this.paywallTrialHeader = activity.findViewById(UtilMethods.getResId(activity, "freetrial_header", packageName));
            this.paywallTrialDescription = activity.findViewById(UtilMethods.getResId(activity, "freetrial_text", packageName));
        } catch (Exception e){
            //not using trial
        }
        this.closeButton = activity.findViewById(UtilMethods.getResId(activity, "close_btn", packageName));
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePaywall();
            }
        });

        // Buying is only offered once a price reply has arrived; before that the handler is told
        // no plan is available. The sheet collapses in both cases.
        this.paywallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isIAPInitialized){
                    handler.doPaywallNoPlan();
                } else {
                    handler.doPaywallPurchase(UtilMethods.getWhichPlan(planID));
                }
                closePaywall();
            }
        });

        if (this.paywallSwitch != null) {
            this.paywallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkbox, boolean value) {
                    // The handler receives the inverse of the checked state. The plan text is then
                    // requested again so the price line and the trial header follow the checkbox.
                    handler.doToggleFreeTrial(!value);
                    setPlanText(planID);
                }
            });
        }
    }

    /**
     * Collapsing also sets the free-trial flag to false through the handler, whatever state the
     * checkbox is in.
     */
    public void closePaywall(){
        paywallSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        handler.doToggleFreeTrial(false);
    }

    public void showPaywall(String title, String description, int image, String sku){
        paywallTitle.setText(title);
        paywallDescription.setText(description);
        ((ImageView) activity.findViewById(UtilMethods.getResId(activity, "paywall_img", packageName))).setImageResource(image);
        // planID must be set before setPlanText runs, so that the purchase button and the checkbox
        // listener use the SKU shown here.
        this.planID = sku;
        setPlanText(sku);
        paywallSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void showAnimatedPaywall(String title, String description, String relPath, String sku){
        paywallTitle.setText(title);
        paywallDescription.setText(description);
        ((LottieAnimationView) activity.findViewById(UtilMethods.getResId(activity, "paywall_animation", packageName))).cancelAnimation();
        ((LottieAnimationView) activity.findViewById(UtilMethods.getResId(activity, "paywall_animation", packageName))).setAnimation(relPath);
        ((LottieAnimationView) activity.findViewById(UtilMethods.getResId(activity, "paywall_animation", packageName))).playAnimation();
        this.planID = sku;
        setPlanText(sku);
        paywallSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public boolean isPaywallShowing(){
        // Only the expanded state counts, so dragging, settling or collapsed sheets all return
        // false.
        return (paywallSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED);
    }

    private String returnText(String stringID){
        return activity.getString(UtilMethods.getStringId(activity, stringID, packageName));
    }

    /**
     * All view updates happen inside the reply callback, so the plan line keeps its old text until
     * the billing library answers. An error reply changes nothing and leaves isIAPInitialized as
     * it was.
     */
    private void setPlanText(String sku){
        Log.d(TAG, "SKU: "+sku);
        final String selectedSKU = sku;
        if(iapHelper != null){
            iapHelper.getSKUDetail(sku, new BillingProcessor.ISkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(List<SkuDetails> skuDetails) {
                    // This fallback text is shown when the reply list is empty or its first entry
                    // is null.
                    String newPlanText = "Go Premium Now!";
                    if (skuDetails.size() > 0){
                        SkuDetails details = skuDetails.get(0);
                        if(details != null) {
                            // With no checkbox in the layout the trial wording is always used;
                            // with a checkbox, checked means trial. Example: price text P and
                            // duration string D give "7 Days Free, then P / D".
                            if(paywallSwitch == null || paywallSwitch.isChecked()){
                                newPlanText = "7 Days Free, then "+details.priceText+" / "+ UtilMethods.getPlanDuration(selectedSKU);
                                if(paywallSwitch!=null) {
                                    paywallTrialHeader.setText(returnText("paywall_trialtext_header_on"));
                                    paywallTrialDescription.setVisibility(View.GONE);
                                }
                            } else {
                                // Unchecked trial box: the line shows only "P / D", the header
                                // switches to the non-trial text and the trial description becomes
                                // visible.
                                newPlanText = details.priceText+" / "+ UtilMethods.getPlanDuration(selectedSKU);
                                paywallTrialHeader.setText(returnText("paywall_trialtext_header"));
                                paywallTrialDescription.setVisibility(View.VISIBLE);
                            }
                            isIAPInitialized = true;
                        } else {
                            isIAPInitialized = false;
                        }
                    } else {
                        isIAPInitialized = false;
                    }
                    paywallPlan.setText(newPlanText);
                }

                @Override
                public void onSkuDetailsError(String error) {

                }
            });
        }
    }

    // all unused
    @Override
    public void purchaseFail() {

    }

    @Override
    public void userCancelledPurchase() {

    }

    @Override
    public void purchaseSuccess() {

    }

    @Override
    public void iabInitialized() {

    }

    /**
     * Left empty like the callbacks above; the PurchaseHelper built here reports to the activity's
     * handler instead.
     */
    @Override
    public void validPurchaseFound() {

    }
}
