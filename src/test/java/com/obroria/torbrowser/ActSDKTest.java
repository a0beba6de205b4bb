/*
 * Exercises the SDK singleton under Robolectric, using MainActivity as context and listener. It
 * covers the argument and token checks in initSDKwithToken, the licence retry and failure counters
 * kept in the SDK's preferences, and settings that must show up on the engine's local diagnose
 * page. Each test starts from a reset SDK. Tests that need the engine first store a validated
 * product code, then wait for the asynchronous init before asserting.
 */
package com.obroria.torbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.SharedPreferences;

import com.weltadex.actsdk.ActIPResponse;
import com.weltadex.actsdk.ActSDK;
import com.weltadex.actsdk.SDKVPNService;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActProxyService;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ActSDKTest {

    private ActSDK sdk;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The SDK is a process-wide singleton, so state left by an earlier test is cleared first.
        SdkTestSupport.resetSdk();
        sdk = ActSDK.getInstance();
        // get() creates the activity without running onCreate, so MainActivity does not start the
        // SDK here.
        main = Robolectric.buildActivity(MainActivity.class).get();
    }

    /**
     * Reads the engine's diagnose page from its admin port on loopback. The \A delimiter makes
     * next() return the whole body at once.
     */
    private String diagnose() throws Exception {
        InputStream in = new URL("http://127.0.0.1:" + ActAPI.getAdminPort() + "/html/accel_mgr_test?diagnose").openStream();
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return page;
    }

    @Test
    public void initChecksArgumentsAndToken() throws Exception {
        try {
            sdk.initSDKwithToken(null, main, "token");
            fail();
        } catch (InvalidParameterException expected) {
        }
        try {
            // A plain Activity, which does not implement ActVPNInterface, is refused as the
            // callback receiver.
            sdk.initSDKwithToken(main, Robolectric.buildActivity(Activity.class).get(), "token");
            fail();
        } catch (InvalidParameterException expected) {
        }
        assertFalse(sdk.initSDKwithToken(main, main, " "));
        // The licence check: no product code from the token, so nothing starts.
        assertFalse(sdk.initSDKwithToken(main, main, main.getString(R.string.sdk_token)));
        assertFalse(sdk.isProxyStarted());

        SdkTestSupport.storeValidatedProductCode();
        assertTrue(sdk.initSDKwithToken(main, main, main.getString(R.string.sdk_token)));
        // Init completes on another thread, and the engine checks below need it done.
        SdkTestSupport.awaitInit();
        assertTrue(sdk.isProxyStarted());
        assertTrue(sdk.isInitComplete());
        // The diagnose page reports the product code the engine was started with.
        assertTrue(diagnose().contains(SdkTestSupport.PRODUCT_CODE));

        // The VPN state receiver is in place: a started service reports connected.
        ShadowVpnService.setPrepareResult(null);
        // setPrepareResult(null) above makes VpnService.prepare report that consent is already
        // given, so starting the service can reach connected.
        Robolectric.buildService(SDKVPNService.class).create().startCommand(0, 1);
        assertTrue(sdk.isVpnConnected());
        // destroy drops the connected state.
        sdk.destroy();
        assertFalse(sdk.isVpnConnected());
    }

    /** An engine whose derived device id has lower-case letters. */
    @Implements(ActProxyService.class)
    public static class LowerCaseCodecId {
        @Implementation
        protected static String getCodecId(String androidId, String productCode) {
            return (androidId + "-" + productCode).toLowerCase();
        }
    }

    /**
     * Checks that getCodecId gives the same id on repeated calls when the engine's id contains
     * lower-case letters.
     */
    @Test
    @Config(shadows = LowerCaseCodecId.class)
    public void deviceIdIsTheSameOnEveryCall() throws Exception {
        // Gives the SDK its context and preferences; a blank token starts nothing.
        assertFalse(sdk.initSDKwithToken(main, main, " "));
        // Found by name through reflection and invoked with a null target, because the method is
        // static.
        Method codecId = Class.forName("com.weltadex.actsdk.ActSDKInternal").getMethod("getCodecId", String.class);
        codecId.setAccessible(true);
        String first = (String) codecId.invoke(null, SdkTestSupport.PRODUCT_CODE);
        assertEquals(first, codecId.invoke(null, SdkTestSupport.PRODUCT_CODE));
    }

    /**
     * With a threshold of 1 and an interval of 1 second, a refused licence is refetched until the
     * threshold is passed. After that, the stored code becomes "invalid" and setProxy refuses.
     */
    @Test
    public void refusedLicenceMarksCodeInvalidAfterAttempts() throws Exception {
        SdkTestSupport.storeValidatedProductCode();
        SdkTestSupport.writeAppConfig("{\"failed_token_validation_attempt_threshold\":1,"
                + "\"failed_token_validation_attempt_interval\":1}");
        sdk.initSDKwithToken(main, main, "token");
        SdkTestSupport.awaitInit();
        SharedPreferences prefs = SdkTestSupport.sdkPrefs();
        // Clears the previously-validated flag, so this code gets none of the failure tolerance
        // that the next test relies on.
        prefs.edit().putBoolean("sdk_product_code_prev_validated", false).commit();

        // The licence server refuses: refetched once a second until the threshold, then invalid.
        sdk.actEvent(139);
        // The refetches run off the test thread, so the stored code is polled every 50 ms for up
        // to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!"invalid".equals(prefs.getString("sdk_product_code", ""))) {
            assertTrue("not marked invalid", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // With a threshold of 1, the counter stands at 2, one past the threshold, when the code is
        // dropped.
        assertEquals(2, prefs.getInt("token_validation_attempt", 0));
        assertFalse(sdk.setProxy(main));
    }

    @Test
    public void previouslyValidCodeToleratesFiveFailures() throws Exception {
        SdkTestSupport.storeValidatedProductCode();
        sdk.initSDKwithToken(main, main, "token");
        SdkTestSupport.awaitInit();
        SharedPreferences prefs = SdkTestSupport.sdkPrefs();
        // With the attempt counter preset to 11, each refusal only raises the fail count while the
        // code stays stored. Five refusals are tolerated, and the sixth marks the code invalid.
        prefs.edit().putInt("token_validation_attempt", 11).commit();

        for (int failure = 1; failure <= 5; failure++) {
            sdk.actEvent(139);
            assertEquals(failure, prefs.getInt("sdk_product_code_validation_fail_count", 0));
            assertEquals(SdkTestSupport.PRODUCT_CODE, prefs.getString("sdk_product_code", ""));
        }
        sdk.actEvent(139);
        assertEquals("invalid", prefs.getString("sdk_product_code", ""));
    }

    @Test
    public void settingsCallsReachTheEngine() throws Exception {
        // Set before init. The assertion after init shows that the engine picked up this port.
        sdk.setAdminPort(8108);
        SdkTestSupport.storeValidatedProductCode();
        sdk.initSDKwithToken(main, main, "token");
        SdkTestSupport.awaitInit();
        assertEquals(8108, ActAPI.getAdminPort());

        assertTrue(sdk.setProxy(main));
        sdk.addBypassHostForProxy("bank.example");
        sdk.setGlobalAdBlock(true);
        sdk.setApplicationClass("com.example.App");
        // Each setting is read back from the engine's diagnose page rather than from the SDK
        // object.
        String page = diagnose();
        assertTrue(page.contains("<th>Proxy</th><td>on</td>"));
        assertTrue(page.contains("bank.example"));
        assertTrue(page.contains("<th>Ad block</th><td>true</td>"));
        assertTrue(page.contains("com.example.App"));

        // Clearing the bypass hosts and resetting the proxy must both show on the next diagnose
        // page.
        sdk.clearBypassHosts();
        assertTrue(sdk.resetProxy(main));
        sdk.setGlobalAdBlock(false);
        page = diagnose();
        assertTrue(page.contains("<th>Proxy</th><td>off</td>"));
        assertFalse(page.contains("bank.example"));
        // Both regions stay at "Fastest" when none was chosen.
        assertEquals("Fastest", sdk.getDefaultRegion());
        assertEquals("Fastest", sdk.getCurrentRegion());

        // The geo-IP server can't be reached here: the answer is null.
        final JSONObject[] answer = {new JSONObject()};
        // answer starts non-null, so finding null there proves the callback ran.
        sdk.getCurrentIP(new ActIPResponse() {
            @Override
            public void onIPResponse(JSONObject result) {
                answer[0] = result;
            }
        });
        // Waits until the callback has stored its null result.
        SdkTestSupport.idleUntil(new SdkTestSupport.Condition() {
            @Override
            public boolean holds() {
                return answer[0] == null;
            }
        });
        assertNull(answer[0]);
    }
}
