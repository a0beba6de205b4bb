package com.obroria.torbrowser;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltadex.actsdk.ActSDK;
import com.weltadex.dash.actclient.ActAPI;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helpers: static SDK state is reset between tests, and a product code is stored as a
 * device that validated its token earlier would have it (the licence check stays in force).
 */
public class SdkTestSupport {

    public static final String PRODUCT_CODE = "TBVTEST";

    /** A fresh ActSDK singleton and a stopped engine, as at process start. */
    public static void resetSdk() throws Exception {
        ActAPI.stopVPN();
        ActAPI.actStop();
        setStatic(ActSDK.class, "actSDK", null);
        setStatic(ActSDK.class, "proxyStarted", false);
        setStatic(ActSDK.class, "proxyInStateTransition", false);
        setStatic(ActSDK.class, "staticLocalAdminBasePort", 8008);
        setStatic(VPNActivity.class, "isServicesInit", false);
    }

    public static SharedPreferences sdkPrefs() {
        return app().getSharedPreferences(ActSDK.VPN_SETTINGS, Context.MODE_PRIVATE);
    }

    public static void storeValidatedProductCode() {
        sdkPrefs().edit().putString("sdk_product_code", PRODUCT_CODE).commit();
    }

    /** The config the server would have given this device. */
    public static void writeAppConfig(String json) throws Exception {
        FileWriter writer = new FileWriter(new File(app().getFilesDir(), "app_config.json"));
        writer.write(json);
        writer.close();
    }

    /** Waits until the engine started and the SDK handled its account-info event. */
    public static void awaitInit() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (sdkPrefs().getLong("sdk_product_code_updated_at", 0) == 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("SDK init did not complete");
            }
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds (Volley and billing answer there). */
    public static void idleUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
