/*
 * Static facade the SDK classes call into. init stores the application context, a receiving
 * Activity and a SharedPreferences instance in static fields, and most other methods either read
 * those fields or forward straight to ActAPI. init must run before any method that touches the
 * context or preferences, such as dataDir, getCodecId, isInternetConnected, startVpn or
 * actPrepare. A typical start sets the product code, runs actPrepare to configure the client
 * (device id, ports, user name, token) and then calls actStart. The three token-validation getters
 * read a fresh ActConfig on every call and fall back to built-in defaults when a field is zero;
 * getCurrentIPInfo uses none of the stored state.
 */
package com.weltadex.actsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActConfig;
import com.weltadex.dash.actclient.ActProxyService;
import com.weltadex.dash.actclient.AppConfig;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

class ActSDKInternal {
    /**
     * The proxy port is derived from the admin port and sits PROXY_BASE_PORT_OFFSET -
     * ADMIN_BASE_PORT_OFFSET = 40 above it; see actPrepare.
     */
    public static final int ADMIN_BASE_PORT_OFFSET = 10;
    public static final int PROXY_BASE_PORT_OFFSET = 50;

    private static Context sAppContext;
    private static Activity sActivity;
    private static SharedPreferences sAppSharedPrefs;

    public static void init(Context aAppContext, Activity aActivity, SharedPreferences aSharedPrefs) {
        sAppContext = aAppContext;
        sActivity = aActivity;
        sAppSharedPrefs = aSharedPrefs;
    }

    /**
     * Replaces only the Activity later passed to ActAPI.startVpn; the context and preferences stay
     * as init set them.
     */
    public static void updateReceiver(Activity aReceiver) {
        sActivity = aReceiver;
    }

    public static boolean startVpn() {
        return ActAPI.startVpn(sAppContext, sActivity, SDKVPNService.class);
    }

    /**
     * Returns milliseconds: the configured value is multiplied by 1000, so 3600 becomes 3,600,000.
     * A zero value means unset and keeps the default 24*60*60*1000 = 86,400,000 (one day).
     */
    public static int getTokenValidationInterval() {
        final ActConfig aConfig = new ActConfig();
        ActAPI.getActConfig(aConfig);

        int token_check_interval = 24*60*60*1000;
        if (aConfig.token_validation_interval != 0)
            token_check_interval =
                    1000 * aConfig.token_validation_interval;


        return token_check_interval;
    }

    /**
     * A threshold of zero in ActConfig means unset, so the default of 10 attempts applies.
     */
    public static int getMaxTokenValidationAttempt() {
        final ActConfig aConfig = new ActConfig();
        ActAPI.getActConfig(aConfig);

        int failed_attempt_count = 10;
        if ( aConfig.failed_token_validation_attempt_threshold != 0)
            failed_attempt_count = aConfig.failed_token_validation_attempt_threshold;

        return failed_attempt_count;
    }
    /**
     * Follows the same scheme as getTokenValidationInterval: the configured value times 1000, so
     * 30 gives 30,000. Zero keeps the default 2*60*1000 = 120,000 ms.
     */
    public static int getFailedTokenValidationAttemptInterval() {
        final ActConfig aConfig = new ActConfig();
        ActAPI.getActConfig(aConfig);

        int failed_attempt_interval = 2*60*1000;

        if ( aConfig.failed_token_validation_attempt_interval != 0)
            failed_attempt_interval = 1000 * aConfig.failed_token_validation_attempt_interval;

        return failed_attempt_interval;
    }

    /**
     * False for null, for an empty string, or for "INVALID" in any letter case (for example
     * "invalid"). Anything else is accepted, including a whitespace-only string.
     */
    public static boolean isValidProductCode(String productCode) {

        return (!((productCode == null) ||
                (productCode.length() <= 0) ||
                (productCode.equalsIgnoreCase("INVALID"))));
    }

    /**
     * Reads the app's data directory from its own PackageInfo. If the lookup throws, it logs and
     * returns null, and actPrepare then passes that null to ActAPI.init.
     */
    public static String dataDir() {
        PackageManager pm = sAppContext.getPackageManager();
        String packageName = sAppContext.getPackageName();
        String dataDirVar = null;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            dataDirVar = packageInfo.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Error Package name not found " + e);
        } catch (RuntimeException e) {
            Logger.error("Runtime exception:" + e.getMessage());
        }
        return dataDirVar;
    }

    /**
     * Computes the id once and caches it in preferences under "uuid"; later calls return the
     * cached value whatever productCode is passed. The first call derives it from ANDROID_ID and
     * the upper-cased product code and upper-cases the result, so productCode must be non-null
     * until the cache is filled.
     */
    public static String getCodecId(String productCode) {
        String codecId = sAppSharedPrefs.getString("uuid", null);
        if (codecId == null) {
            String android_id = Settings.Secure.getString(sAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            /* All instances of the application running on a single device will get the same codecId */
            codecId = ActProxyService.getCodecId(android_id, productCode.toUpperCase()).toUpperCase();
            // apply() writes to disk asynchronously, but the next getString on the same
            // preferences already sees the new value, so repeated calls do not recompute the id.
            sAppSharedPrefs.edit().putString("uuid", codecId).apply();
        }
        return codecId;
    }

    public static boolean isInternetConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                sAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;

        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }

        // A network that is still connecting counts as connected. A missing connectivity service
        // or no active network gives false.
        return (activeNetwork != null)
                && activeNetwork.isConnectedOrConnecting();
    }

    public static void showSDKTokenError() {
        Toast.makeText(sAppContext, "Invalid SDK Token", Toast.LENGTH_LONG).show();
    }

    public static void initAppConfig(String productCode) {
        AppConfig.init(sAppContext, getCodecId(productCode));
    }

    /**
     * Returns true only when the state actually changes. Asking for the current state, such as
     * enabling while already enabled, returns false and makes no ActAPI set call.
     */
    public static boolean setAcceleration(boolean bEnable) {
        if (bEnable) {
            if (ActAPI.getAcceleration()) {
                return false;
            }
            ActAPI.setAcceleration(true);
        } else {
            if (!ActAPI.getAcceleration()) {
                return false;
            }
            ActAPI.setAcceleration(false);
        }
        return true;
    }

    public static boolean getAccelerationState() {
        return ActAPI.getAcceleration();
    }

    public static String getProductCodeFromSDKToken(String sdkToken) {
        return ActAPI.actGetProductCodeFromSDKToken(sdkToken);
    }

    public static void updateLicenseNow() {
        ActAPI.updateLicenseNow();
    }

    /**
     * Configures the client in a fixed sequence: client type, data directory and product code,
     * device id, device info (OS release and manufacturer:model), event handler, ports, user name,
     * and finally the SDK token. For example, portNumber 8010 gives a proxy port of 8010 + 50 - 10
     * = 8050.
     */
    public static void actPrepare(String productCode, String sdkToken, ActSDK sdkObject, int portNumber) {
        ActAPI.actPrepare(ActAPI.ACT_CLIENT_TYPE.CLIENT_TYPE_FREEVPN.ordinal());
        ActAPI.init(dataDir(), productCode);
        ActAPI.actSetDeviceId(getCodecId(productCode));
        ActAPI.setDeviceInfo("android", android.os.Build.VERSION.RELEASE, Build.MANUFACTURER + ":" + Build.MODEL);
        ActAPI.setActEventHandler(sdkObject);

        ActAPI.setAdminPort(portNumber);
        ActAPI.setProxyPort(portNumber + PROXY_BASE_PORT_OFFSET - ADMIN_BASE_PORT_OFFSET);
        // Only a missing or blank user name is replaced, with the cached device id, and the client
        // is then marked registered; an existing name is kept.
        if (ActAPI.getUserName() == null || ActAPI.getUserName().trim().isEmpty()) {
            ActAPI.setUserName(getCodecId(productCode));
            ActAPI.setRegistered();
        }
        ActAPI.actSetSDKToken(sdkToken);
    }

    public static void actStart() {
        ActAPI.actStart();
    }

    public static void actStop() {
        ActAPI.actStop();
    }

    public static void fetchProductCode(String sdkToken) {
        ActAPI.fetchSDKProductCode(sdkToken);
    }

    /**
     * Unlike actPrepare, this overwrites the user name with the device id unconditionally.
     * initAppConfig runs first and already fills the cached id that the two calls below read.
     */
    public static void initProductCode(String productCode) {
        ActSDKInternal.initAppConfig(productCode);
        ActAPI.setAppId(sAppContext.getPackageName());
        ActAPI.actSetProductCode(productCode);
        ActAPI.actSetDeviceId(ActSDKInternal.getCodecId(productCode));
        ActAPI.setUserName(ActSDKInternal.getCodecId(productCode));
    }

    public static String getFetchedProductCode() {
        return ActAPI.getFetchedSDKProductCode();
    }

    public static void changeRegion(String region) {
        ActAPI.changeAccelerator(region);
    }

    public static String[] getRegionHostNames() {
        return ActAPI.getAccelerators();
    }

    public static String[] getRegions() {
        return ActAPI.getAcceleratorLabels();
    }

    public static String[] getServices() {return ActAPI.getServices();}

    public static String getSelectedService() { return ActAPI.getSelectedService(); }

    public static boolean setService(String service) {
        return ActAPI.setService(service);
    }

    public static void tryAlternateServer() {
        ActAPI.actTryAlternateServer();
    }

    public static boolean isVPNConnected() {
        return ActAPI.isVpnConnected();
    }

    public static boolean isActInit() {
        return ActAPI.actIsInited();
    }

    public static void stopVPN() {
        ActAPI.stopVPN();
    }

    public static boolean setProxy(Context context) {
        return ActAPI.setProxy(context);
    }

    public static void addBypassHostForProxy(String bypassHost) {
        ActAPI.addBypassHostForProxy(bypassHost);
    }

    public static void clearBypassHosts() {
        ActAPI.clearBypassHosts();
    }

    public static boolean resetProxy(Context context) {
        return ActAPI.resetProxy(context);
    }

    public static void setAdBlock(boolean status) {
        ActAPI.actSetAdBlock(status);
    }

    public static void setApplicationClass(String appClassName) {
        ActAPI.setApplicationClass(appClassName);
    }

    /**
     * Creates a new Volley queue on every call and stops it once answered. Volley delivers the
     * callback on the main thread.
     * ipResponse receives null on a network error and also when the body is not valid JSON.
     */
    public static void getCurrentIPInfo(Context context, ActIPResponse ipResponse) {

        String url = "https://mygeoip.org/fetch-ip-info.php";
        // GET a response from Server
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject result = null;
                        try {
                            result = new JSONObject(response);
                        } catch (Exception e) {

                        }

                        // Each call creates its own queue, so it is stopped here and in the error
                        // path to release its worker threads.
                        requestQueue.stop();
                        ipResponse.onIPResponse(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        ipResponse.onIPResponse(null);
                    }
                });

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }
}
