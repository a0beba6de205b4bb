/*
 * Drives MenuActivity under Robolectric by clicking its buttons, then checks the intents they
 * start, the dialogs and toasts they show and the files they write. Tests that need the engine
 * start it the way MainActivity does, behind a stored validated product code, and wait for init.
 * nextStarted waits for clicks whose work finishes later. The diagnostics tests cover the
 * attachment, the fallback into the email body, an unreachable admin port and a Cancel pressed
 * before a late answer.
 */
package com.obroria.torbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.weltadex.adblock.AdBlockStats;
import com.weltadex.common.util.WebViewController;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    private MenuActivity menu;

    @Before
    public void setUp() throws Exception {
        // Robolectric creates no manifest content providers, so the image library's provider is
        // set up by hand before any screen needs it.
        Robolectric.setupContentProvider(PicassoProvider.class);
        SdkTestSupport.resetSdk();
        // setup() runs create, start and resume, so the buttons are wired when each test begins.
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    /** The engine runs behind the licence check, as MainActivity starts it. */
    private void startSdk() throws Exception {
        SdkTestSupport.storeValidatedProductCode();
        // Running MainActivity's onCreate is what starts the SDK.
        Robolectric.buildActivity(MainActivity.class).setup();
        SdkTestSupport.awaitInit();
    }

    /**
     * Some clicks start their activity only after background work, so this waits until one is
     * queued. peek leaves the intent in place for the get that consumes it.
     */
    private Intent nextStarted() throws Exception {
        SdkTestSupport.idleUntil(new SdkTestSupport.Condition() {
            @Override
            public boolean holds() {
                return shadowOf(menu.getApplication()).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(menu.getApplication()).getNextStartedActivity();
    }

    @Test
    public void shareSendsStoreLink() throws Exception {
        menu.findViewById(R.id.btn_share).performClick();
        Intent chooser = nextStarted();
        // Share goes through a chooser that wraps the SEND intent, whose text ends in the store
        // link for this package.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.obroria.torbrowser"));
    }

    @Test
    public void rateOpensStoreOrWebPage() throws Exception {
        menu.findViewById(R.id.btn_rate).performClick();
        // The store app's market URI is tried first.
        assertEquals("market://details?id=com.obroria.torbrowser", nextStarted().getDataString());

        // No store app: only the web page resolves.
        shadowOf(menu.getApplication()).checkActivities(true);
        // checkActivities(true) above makes starts fail for intents that nothing resolves.
        // Registering only a browser for the web URL therefore forces the fallback.
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.obroria.torbrowser");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        menu.findViewById(R.id.btn_rate).performClick();
        assertEquals(web, nextStarted().getData());
    }

    @Test
    public void supportEmailCarriesDeviceDetails() throws Exception {
        // The body's device id must equal the uuid that the SDK stored in its preferences when it
        // started.
        startSdk();
        menu.findViewById(R.id.btn_support).performClick();
        Intent email = nextStarted();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Support - (TBV)(1.0)", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("App Version: 1.0"));
        assertTrue(body.contains("Device ID: " + SdkTestSupport.sdkPrefs().getString("uuid", null)));
    }

    @Test
    public void diagnosticsAttachedFromAdminPage() throws Exception {
        startSdk();
        menu.findViewById(R.id.btn_diagnostics).performClick();
        // A progress dialog is up while the report is fetched from the admin page.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent email = nextStarted();
        assertEquals("Diagnostics - (TBV)(1.0)", email.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attached = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The report is saved under files/diagnostics and attached through the app's file provider
        // URI.
        assertEquals("content://com.obroria.torbrowser.fileprovider/diagnostics/diagnostics.html", attached.toString());
        File report = new File(menu.getFilesDir(), "diagnostics/diagnostics.html");
        String html = new Scanner(report, "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains(SdkTestSupport.PRODUCT_CODE));
        // The dialog is dismissed once the email is started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void diagnosticsInBodyWhenFileCantBeWritten() throws Exception {
        startSdk();
        // A plain file where the folder should be: the report can't be saved.
        assertTrue(new File(menu.getFilesDir(), "diagnostics").createNewFile());
        // With the folder blocked, the report travels in the email text instead of as an
        // attachment.
        menu.findViewById(R.id.btn_diagnostics).performClick();
        Intent email = nextStarted();
        assertNull(email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(SdkTestSupport.PRODUCT_CODE));
    }

    @Test
    public void diagnosticsErrorAndCancel() throws Exception {
        // Nothing answers on the admin port.
        menu.findViewById(R.id.btn_diagnostics).performClick();
        // The failed fetch shows up as a toast, and its arrival marks the end of the attempt.
        SdkTestSupport.idleUntil(new SdkTestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to generate diagnostic info."));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The admin port answers only after Cancel, so the answer must be dropped.
        ServerSocket admin = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ActAPI.setAdminPort(admin.getLocalPort());
        menu.findViewById(R.id.btn_diagnostics).performClick();
        // accept and the read hold until the app's request arrives, which leaves the app waiting
        // for a reply.
        Socket late = admin.accept();
        late.getInputStream().read(new byte[4096]);
        // Cancel is pressed while the request is still unanswered.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ProgressDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The progress tick stops with the dialog.
        assertEquals(Duration.ZERO, ShadowLooper.shadowMainLooper().getNextScheduledTaskTime());
        late.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<html>report</html>".getBytes("UTF-8"));
        late.close();
        admin.close();
        // Gives the background reader time to receive the late reply before the looper is idled.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // No email is started from an answer that arrived after Cancel.
        assertNull(shadowOf(menu.getApplication()).getNextStartedActivity());
    }

    @Test
    public void externalPaymentsFromConfig() throws Exception {
        // With no payment keys in the config, external payments are off, the plan is null and the
        // URL is empty.
        AppConfig.init(menu, "device");
        assertFalse(UtilMethods.isExternalPaymentsEnabled());
        assertNull(UtilMethods.getExternalPaymentPlan());
        assertEquals("", UtilMethods.getExternalPurchaseURL());

        SdkTestSupport.writeAppConfig("{\"bitcoin_purchase_url\":\"https://pay.example/btc\","
                + "\"bitcoin_purchase_plans\":[\"btc\"]}");
        AppConfig.init(menu, "device");
        assertTrue(UtilMethods.isExternalPaymentsEnabled());
        assertEquals("btc", UtilMethods.getExternalPaymentPlan().getString(0));
        assertEquals("https://pay.example/btc", UtilMethods.getExternalPurchaseURL());

        // When both URL and plan pairs are present, the second pair, "card", is the one returned.
        SdkTestSupport.writeAppConfig("{\"bitcoin_purchase_url\":\"https://pay.example/btc\","
                + "\"bitcoin_purchase_plans\":[\"btc\"],\"stripe_purchase_url\":\"https://pay.example/card\","
                + "\"stripe_purchase_plans\":[\"card\"]}");
        AppConfig.init(menu, "device");
        assertEquals("card", UtilMethods.getExternalPaymentPlan().getString(0));
        assertEquals("https://pay.example/card", UtilMethods.getExternalPurchaseURL());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void adBlockStatsShowsEngineCounts() throws Exception {
        // Two blocked hits for one host, one for another, and one passed host. The lists show
        // counts in brackets, for example "ads.example (2)".
        ActAPI.recordAdBlockMatch("ads.example", true);
        ActAPI.recordAdBlockMatch("ads.example", true);
        ActAPI.recordAdBlockMatch("tracker.example", true);
        ActAPI.recordAdBlockMatch("cdn.example", false);
        menu.findViewById(R.id.btn_adblock_stats).performClick();
        Intent intent = nextStarted();
        assertEquals(AdBlockStats.class.getName(), intent.getComponent().getClassName());
        AdBlockStats stats = Robolectric.buildActivity(AdBlockStats.class, intent).setup().get();

        // The total is only checked for its format, "(N blocked)".
        assertTrue(((TextView) stats.findViewById(R.id.total_blocked_count)).getText().toString().matches("\\(\\d+ blocked\\)"));
        ListView blocked = stats.findViewById(R.id.ad_block_list);
        assertTrue(adapterHas(blocked, "ads.example (2)"));
        assertTrue(adapterHas((ListView) stats.findViewById(R.id.ad_pass_list), "cdn.example (1)"));
        // Sized before layout: each row one line high, plus dividers.
        int height = blocked.getDividerHeight() * (blocked.getCount() - 1);
        for (int i = 0; i < blocked.getCount(); i++) {
            View row = blocked.getAdapter().getView(i, null, blocked);
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        assertEquals(height, blocked.getLayoutParams().height);

        // More info opens WebViewController, which takes its title and URL from the intent extras.
        stats.findViewById(R.id.global_adblock_more_info).performClick();
        Intent info = shadowOf(stats).getNextStartedActivity();
        assertEquals(WebViewController.class.getName(), info.getComponent().getClassName());
        WebViewController page = Robolectric.buildActivity(WebViewController.class, info).setup().get();
        assertEquals("About Global Ad Block", ((TextView) page.findViewById(R.id.webview_title)).getText().toString());
        assertEquals(menu.getString(R.string.adblock_website), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        page.findViewById(R.id.webview_close).performClick();
        assertTrue(page.isFinishing());

        // The close button finishes the stats screen, just as webview_close finished the page
        // above.
        stats.findViewById(R.id.action_close).performClick();
        assertTrue(stats.isFinishing());
    }

    /**
     * Compares each adapter item with the row text, so an item that is not an equal string never
     * matches.
     */
    private static boolean adapterHas(ListView list, String row) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row.equals(list.getAdapter().getItem(i))) {
                return true;
            }
        }
        return false;
    }
}
