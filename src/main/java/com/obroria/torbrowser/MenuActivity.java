/*
 * Hosts the menu buttons and the premium paywall sheet, and receives both the paywall's actions
 * and the billing helper's purchase results. onCreate loads the subscription SKUs, creates the
 * paywall and the purchase helper with the billing key, then wires each button. The paywall later
 * calls doPaywallPurchase, which hands the chosen SKU to the purchase helper. The helper's outcome
 * comes back through the purchase callbacks and is shown as toasts. The helper is released in
 * onDestroy.
 */
package com.obroria.torbrowser;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.weltadex.adblock.AdBlockStats;
import com.weltadex.iap.Paywall;
import com.weltadex.iap.PaywallHandler;
import com.weltadex.iap.PurchaseHandler;
import com.weltadex.iap.PurchaseHelper;

/**
 * The app's menu, opened from the VPN screen: share, rate, support, diagnostics, ad-block stats
 * and the premium paywall, which this activity hosts.
 */
public class MenuActivity extends AppCompatActivity implements PaywallHandler, PurchaseHandler {

    private static final String TAG = "MenuActivity";

    Paywall paywall;
    PurchaseHelper purchaseHelper;
    /**
     * Indexed by plan number, so the resource array must list its SKUs in the order getWhichPlan
     * counts: weekly, monthly, yearly.
     */
    String[] skus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        // Read before the paywall is built. The premium button and doPaywallPurchase both index
        // this array, and an array shorter than the index used would throw
        // ArrayIndexOutOfBoundsException there.
        skus = getResources().getStringArray(R.array.subscription_skus);
        paywall = new Paywall(this, R.id.paywall_sheet, getString(R.string.billing_key));
        purchaseHelper = new PurchaseHelper(this, getString(R.string.billing_key),
                getString(R.string.product_short_code));

        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared text is the share_text string followed by the package name.
                // MenuActivityTest expects it to end in the store's details?id= link for this
                // package.
                UtilMethods.shareApp(MenuActivity.this, getString(R.string.share_text) + getPackageName());
            }
        });

        findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the store page for this package, or the web page when no store app
                // resolves, as MenuActivityTest checks.
                UtilMethods.rateApp(MenuActivity.this, getPackageName());
            }
        });

        findViewById(R.id.btn_support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The false flag sends a plain support email. The Diagnostics button passes true,
                // which fetches the engine's report and attaches it.
                UtilMethods.onBtnEmailClick(MenuActivity.this, "Support", false);
            }
        });

        findViewById(R.id.btn_diagnostics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UtilMethods.onBtnEmailClick(MenuActivity.this, "Diagnostics", true);
            }
        });

        findViewById(R.id.btn_adblock_stats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // AdBlockStats builds its screen from the layout ids passed as extras, so the host
                // app supplies its own layouts here.
                Intent stats = new Intent(getApplicationContext(), AdBlockStats.class);
                stats.putExtra("layout", R.layout.activity_adblock_stats);
                stats.putExtra("webview_layout", R.layout.activity_webview);
                stats.putExtra("hide_toolbar", true);
                startActivity(stats);
            }
        });

        findViewById(R.id.btn_premium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The monthly plan, with the animation from assets.
                paywall.showAnimatedPaywall(getString(R.string.paywall_title),
                        getString(R.string.paywall_description), "paywall.json", skus[1]);
            }
        });
    }

    @Override
    public void doPaywallNoPlan() {
        UtilMethods.showToast(getApplicationContext(), "No plan available right now");
    }

    @Override
    public void doPaywallPurchase(int plan) {
        // plan comes from the paywall as an index into skus; for example, 2 subscribes skus[2].
        purchaseHelper.subscribe(skus[plan]);
    }

    @Override
    public void doToggleFreeTrial(boolean value) {
        Log.d(TAG, "free trial toggled: " + value);
    }

    @Override
    public void purchaseFail() {
        UtilMethods.showToast(getApplicationContext(), "Purchase failed");
    }

    @Override
    public void userCancelledPurchase() {
        UtilMethods.showToast(getApplicationContext(), "Purchase cancelled");
    }

    @Override
    public void purchaseSuccess() {
        UtilMethods.showToast(getApplicationContext(), "Purchase successful");
    }

    @Override
    public void iabInitialized() {
        Log.d(TAG, "billing initialized");
    }

    @Override
    public void validPurchaseFound() {
        UtilMethods.showToast(getApplicationContext(), "Premium restored");
    }

    @Override
    protected void onDestroy() {
        // Lets the purchase helper release its billing resources before the activity is destroyed.
        purchaseHelper.onDestroy();
        super.onDestroy();
    }
}
