/*
 * Drives MenuActivity under Robolectric to check the premium paywall sheet and the purchase helper
 * against BillingProcessor, whose listings and owned subscriptions are static maps a test fills
 * before opening the menu. Each test opens the menu and idles the main looper so work posted
 * there, such as billing answers, runs before any assertion. It then clicks views or calls the
 * helper's billing callbacks directly and reads the plan text, the sheet state or the latest
 * toast. One test runs a local HTTP server to capture the purchase report sent to the configured
 * report URL.
 */
package com.obroria.torbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;

import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaywallTest {

    /**
     * One monthly listing shared by the tests; its display price "$4.99" is the text the plan-line
     * assertions expect.
     */
    private static final SkuDetails MONTHLY = new SkuDetails("USD", 4.99, "$4.99");

    @Before
    public void setUp() {
        // The listing and ownership maps are static, so without this clear one test's addListing
        // or addOwnedSubscription would leak into the next.
        BillingProcessor.reset();
        ActAPI.updateLicenseNow();
    }

    /**
     * Idling after setup delivers anything posted to the main looper during creation, for instance
     * BillingProcessor's initialize and listing answers, which never run inline.
     */
    private MenuActivity openMenu() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return menu;
    }

    private static String text(MenuActivity menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    /**
     * The token is derived from the order id, so order "GPA.1234-5678" gives
     * "token-GPA.1234-5678", the receipt the report test expects.
     */
    private static PurchaseInfo purchase(String sku, String orderId) {
        PurchaseData data = new PurchaseData();
        data.productId = sku;
        data.orderId = orderId;
        data.purchaseToken = "token-" + orderId;
        data.autoRenewing = true;
        return new PurchaseInfo(data);
    }

    @Test
    public void goPremiumWithoutListingReportsNoPlan() {
        MenuActivity menu = openMenu();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(menu.findViewById(R.id.paywall_sheet));
        menu.findViewById(R.id.btn_premium).performClick();
        // Advancing the looper clock by a second lets the bottom sheet finish settling before its
        // state is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        // With no listing added, the plan line keeps its generic header instead of a price.
        assertEquals("Go Premium Now!", text(menu, R.id.paywall_plan));

        menu.findViewById(R.id.paywall_btn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("No plan available right now", ShadowToast.getTextOfLatestToast());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
    }

    @Test
    public void planTextWithAndWithoutTrialThenPurchaseFails() {
        // Added before the menu opens so the listing lookup made while the sheet is shown finds
        // it.
        BillingProcessor.addListing("tbv_monthly", MONTHLY);
        MenuActivity menu = openMenu();
        menu.findViewById(R.id.btn_premium).performClick();
        ShadowLooper.idleMainLooper();
        // The trial box starts checked, so the price carries the "7 Days Free, then" prefix;
        // unchecking it below leaves only "$4.99 / Month".
        assertEquals("7 Days Free, then $4.99 / Month", text(menu, R.id.paywall_plan));
        assertEquals(menu.getString(R.string.paywall_trialtext_header_on), text(menu, R.id.freetrial_header));

        ((CheckBox) menu.findViewById(R.id.freetrial_switch)).setChecked(false);
        ShadowLooper.idleMainLooper();
        assertEquals("$4.99 / Month", text(menu, R.id.paywall_plan));
        assertEquals(menu.getString(R.string.paywall_trialtext_header), text(menu, R.id.freetrial_header));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.freetrial_text).getVisibility());

        // The plan is bought through MenuActivity's helper; the store stand-in can't sell.
        menu.findViewById(R.id.paywall_btn).performClick();
        // BillingProcessor.subscribe posts onBillingError with code 3 to the main looper and
        // returns false, so the failure toast only appears after this idle.
        ShadowLooper.idleMainLooper();
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showPaywallWithImage() {
        MenuActivity menu = openMenu();
        menu.paywall.showPaywall("Title", "Text", R.drawable.ic_check, "tbv_yearly");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(menu.paywall.isPaywallShowing());
        // getCreatedFromResId proves the ImageView was filled from the same drawable resource
        // passed to showPaywall.
        assertEquals(R.drawable.ic_check, shadowOf(((ImageView) menu.findViewById(R.id.paywall_img)).getDrawable()).getCreatedFromResId());
        menu.findViewById(R.id.close_btn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(menu.paywall.isPaywallShowing());
    }

    @Test
    public void gpaPurchaseIsReportedAndOthersFail() throws Exception {
        // Capacity one holds the single report the first purchase is expected to send; a second
        // report arriving before the first is taken would make add throw inside the handler.
        final BlockingQueue<String> reports = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system choose a free port, read back below to build the report URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The "\\A" delimiter makes Scanner return the whole request body as one token.
                reports.add(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                // A length of -1 sends the 200 status with no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            // The config file is written first and AppConfig.init called after it, so the report
            // URL is in place before the menu opens.
            SdkTestSupport.writeAppConfig("{\"purchase_report_url\":\"http://127.0.0.1:"
                    + server.getAddress().getPort() + "/report\"}");
            AppConfig.init(SdkTestSupport.app(), "device");
            BillingProcessor.addListing("tbv_monthly", MONTHLY);
            MenuActivity menu = openMenu();

            // The purchase callback is invoked directly because subscribe here never succeeds; an
            // order id starting "GPA." is accepted and reported, while "1234" below is rejected.
            menu.purchaseHelper.onProductPurchased("tbv_monthly", purchase("tbv_monthly", "GPA.1234-5678"));
            ShadowLooper.idleMainLooper();
            assertEquals("Purchase successful", ShadowToast.getTextOfLatestToast());
            assertFalse(ActAPI.isSponsored());
            assertFalse(ActAPI.isLicenseUnknown());
            // The report arrives on the server's thread, so the test waits up to ten seconds; if
            // none comes, poll yields null and the test fails when parsing it.
            JSONObject report = new JSONObject(reports.poll(10, TimeUnit.SECONDS));
            assertEquals("tbv_monthly", report.getString("product"));
            assertEquals("token-GPA.1234-5678", report.getString("receipt"));
            assertEquals("USD", report.getString("currency"));

            menu.purchaseHelper.onProductPurchased("tbv_monthly", purchase("tbv_monthly", "1234"));
            assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopping with a zero delay closes the server at once, even when an assertion has
            // failed.
            server.stop(0);
            AppConfig.init(SdkTestSupport.app(), "device");
        }
    }

    @Test
    public void ownedSubscriptionIsRestored() {
        BillingProcessor.addListing("tbv_yearly", new SkuDetails("USD", 29.99, "$29.99"));
        // Owned before the menu opens, since the restore toast is expected as soon as openMenu
        // returns.
        BillingProcessor.addOwnedSubscription("tbv_yearly", purchase("tbv_yearly", "GPA.9"));
        MenuActivity menu = openMenu();
        assertEquals("Premium restored", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.purchaseHelper.isPurchasePresent());
    }

    @Test
    public void cancelIsToldApartFromFailure() {
        MenuActivity menu = openMenu();
        // Code 1 is reported as a cancel and code 6 as a failure, so the two toasts must differ.
        menu.purchaseHelper.onBillingError(1, null);
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
        menu.purchaseHelper.onBillingError(6, null);
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());
    }
}
