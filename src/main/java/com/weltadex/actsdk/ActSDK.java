/*
 * Wraps ActSDKInternal behind a process-wide singleton that starts a local proxy engine, drives
 * VPN connect and disconnect, and manages the product code derived from an SDK token.
 * initSDKwithToken stores the context, callback activity and "gv_settings" preferences, then
 * initWithToken loads or derives the product code, starts the proxy and registers a receiver that
 * forwards VPN state codes to the ActVPNInterface on the UI thread. Engine events come back
 * through actEvent: init results set the proxy flags and build the region map, and license events
 * feed validateProductCode. Almost all state is static, so initSDKwithToken must run before calls
 * that read the preferences or the callback.
 */
package com.weltadex.actsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.weltadex.dash.actclient.IActEventHandler;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ActSDK implements IActEventHandler {

    /**
     * Fallback region used by prepareRegionList when the engine offers no usable region list; the
     * name is also the label getCurrentRegion reads when nothing was saved.
     */
    private static final String DEFAULT_REGION_HOSTNAME = "accel.closest.f.dft-cdn42.net";
    private static final String DEFAULT_REGION_NAME = "Fastest";
    private static final String DEFAULT_SERVICE_NAME = "General";

    /**
     * Validation failures tolerated for a code that passed before: counts 0 to 4 are each
     * incremented, and a stored count of 5 makes the next failure mark the token invalid.
     */
    private static final int MAX_SDK_PRODUCT_CODE_VALIDATION_FAIL_COUNT = 5;

    private static final String PREF_SELECTED_ACCEL_HOSTNAME = "pref_sel_server_region";
    private static final String PREF_SELECTED_ACCEL_NAME = "pref_sel_server_region_label";
    private static final String PREF_SELECTED_SERVICE_NAME = "pref_sel_service_label";

    /**
     * Epoch milliseconds of the last successful validation; storing 0 makes the next
     * refreshProductCodeIfRequired validate for any interval below the current time.
     */
    private static final String SDK_PRODUCT_CODE_UPDATED_AT = "sdk_product_code_updated_at";
    private static final String SDK_PRODUCT_CODE = "sdk_product_code";

    private static final String SDK_PRODUCT_CODE_PREV_VALIDATED = "sdk_product_code_prev_validated";
    private static final String SDK_PRODUCT_CODE_VALIDATION_FAIL_COUNT = "sdk_product_code_validation_fail_count";

    /**
     * Counts fetchProductCode requests since the last success, kept in preferences so it survives
     * restarts.
     */
    private static final String TOKEN_VALIDATION_ATTEMPT = "token_validation_attempt";

    public static final int VPN_PREPARED = 101;
    /**
     * Name of the private preferences file that holds every key above.
     */
    public static final String VPN_SETTINGS = "gv_settings";

    private static ActSDK actSDK = null;

    private static Activity sActivity;
    private static SharedPreferences sAppSharedPrefs;
    private static Context sAppContext;
    private static String staticSdkToken;
    private static String staticProductCodeFromSdkToken;

    /**
     * Volatile because actEvent writes these from the engine's callback while startProxy and
     * stopProxy read them under the instance lock.
     */
    private static volatile boolean proxyStarted = false;
    private static volatile boolean proxyInStateTransition = false;
    /**
     * Keeps at most one pending one-second retry timer per direction; each timer clears its flag
     * before calling back in.
     */
    private static boolean startAttemptScheduled = false;
    private static boolean stopAttemptScheduled = false;
    /**
     * Retry counters: calls 1 to 5 that find the proxy in transition schedule a retry, and the
     * sixth gives up and resets the counter to 0.
     */
    private static int proxyStartAttempt = 0;
    private static int proxyStopAttempt = 0;
    /**
     * Read only when startProxy calls actPrepare, so a new port affects later starts only.
     */
    private static int staticLocalAdminBasePort = 8008;
    private static ActVPNInterface sActVPNInterface;
    /**
     * Region label to host name, paired by index in prepareRegionList; insertion order follows the
     * engine's list.
     */
    private final Map<String, String> regionMap = new LinkedHashMap<>();
    /**
     * Makes the account-info event trigger the license update and validation check once per
     * instance.
     */
    private Boolean license_fetched_after_launch = false;

    private ActSDK() { }

    public static ActSDK getInstance() {
        if (actSDK == null) {
            actSDK = new ActSDK();
        }
        return actSDK;
    }

    /**
     * Arguments are checked before any static field is written, so a rejected call leaves earlier
     * state untouched; the isAssignableFrom check guarantees the cast below succeeds.
     */
    public boolean initSDKwithToken(Context appContext, Activity activityCallback, String sdkToken) {
        if (appContext == null) {
            throw new InvalidParameterException("appContext is null");
        }
        if (activityCallback == null) {
            throw new InvalidParameterException("activity is null");
        } else if (!ActVPNInterface.class.isAssignableFrom(activityCallback.getClass())) {
            throw new InvalidParameterException("activity must implement ActVPNInterface");
        } else { sActVPNInterface = (ActVPNInterface) activityCallback; }

        sActivity = activityCallback;
        // Must be assigned before initWithToken, which reads the stored product code from these
        // preferences.
        sAppSharedPrefs = appContext.getSharedPreferences(VPN_SETTINGS, Context.MODE_PRIVATE);
        sAppContext = appContext;

        ActSDKInternal.init(appContext, sActivity, sAppSharedPrefs);
        return initWithToken(sdkToken);
    }

    /**
     * Replaces the callback activity without re-initializing; the cast throws ClassCastException
     * if the activity does not implement ActVPNInterface.
     */
    public void updateReceiver(Activity activityCallback) {
        sActVPNInterface = (ActVPNInterface) activityCallback;
        sActivity = activityCallback;
        ActSDKInternal.updateReceiver(activityCallback);
    }

    /**
     * Returns false for a blank token or one whose derived product code is null or fails
     * isValidProductCode; otherwise it starts the proxy, registers the state receiver and returns
     * true without waiting for the engine.
     */
    private boolean initWithToken(String sdkToken) {
        Logger.debug("initWithToken called");
        if (sdkToken == null || sdkToken.trim().length() == 0) {
            Logger.error("Invalid SDK Token: " + sdkToken);
            return false;
        }
        staticSdkToken = sdkToken;// Set for later usage
        // A stored code takes precedence, so the token is parsed only when nothing non-empty is
        // saved; a code stored by setInvalidSDKToken is therefore reused rather than re-derived.
        staticProductCodeFromSdkToken = sAppSharedPrefs.getString(SDK_PRODUCT_CODE, "");

        if (staticProductCodeFromSdkToken == null || staticProductCodeFromSdkToken.equals("")) {

            String product_code_from_sdk_token = ActSDKInternal.getProductCodeFromSDKToken(sdkToken);
            Logger.debug("product_code_from_sdk_token is " + product_code_from_sdk_token);

            if (product_code_from_sdk_token == null) {
                Logger.error("Invalid SDK token");
                return false;

            } else{
                staticProductCodeFromSdkToken = product_code_from_sdk_token;

                if (!ActSDKInternal.isValidProductCode(staticProductCodeFromSdkToken)) {
                    Logger.error("Invalid SDK token");
                    return false;
                }
                // Storing the timestamp as 0 makes the first account-info event after this run
                // validate the new code.
                sAppSharedPrefs.edit().putString(SDK_PRODUCT_CODE, staticProductCodeFromSdkToken).apply();
                sAppSharedPrefs.edit().putLong(SDK_PRODUCT_CODE_UPDATED_AT, 0).apply();
            }
        }
        startProxy();

        // A ResultReceiver built with a null handler runs onReceiveResult on the sender's thread,
        // which is why the dispatch is posted to the activity's UI thread.
        SDKVPNService.setVpnServiceResultReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(final int vpnState, Bundle resultData) {
                Logger.debug("onReceiveResult " + vpnState + " " + resultData.getString("state"));
                sActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Codes outside -1 to 3 are ignored, and exceptions thrown by the
                            // app's callbacks are logged rather than propagated into the UI
                            // thread.
                            switch (vpnState) {
                                case -1: // launch failed
                                    sActVPNInterface.onVPNFailed();
                                    break;
                                case 0: // disconnected
                                    sActVPNInterface.onVPNDisconnected();
                                    break;
                                case 1: // launching
                                    sActVPNInterface.onVPNConnecting();
                                    break;
                                case 2: // retrying
                                    sActVPNInterface.onVPNRetrying();
                                    break;
                                case 3: // connected
                                    sActVPNInterface.onVPNConnected();
                                    break;
                            }
                        } catch (Exception e) {
                            Logger.error("Exception while updating VPN state" + e.getMessage());
                        }
                    }
                });
            }
        });
        return true;
    }

    /**
     * Shares the instance lock with stopProxy, and timer callbacks re-enter through the same lock.
     * Example: called while in transition, it schedules a retry one second later; if the engine is
     * still transitioning it retries again, and the sixth call, about five seconds in, gives up.
     */
    private synchronized void startProxy() {
        Logger.debug("Attempt start proxy : " + proxyStartAttempt);
        if (proxyStarted && !proxyInStateTransition) {
            Logger.debug("Actproxy already running.");
            proxyStartAttempt = 0;
            return;
        }
        // Stops a second request from stacking another timer on top of a pending one.
        if (startAttemptScheduled) {
            Logger.debug("Proxy start attempt scheduled, ignoring this request.");
            return;
        }
        if (proxyInStateTransition) {
            proxyStartAttempt ++;
            if (proxyStartAttempt > 5) {
                Logger.error("Attempts threshold reached in trying to start proxy, giving up.");
                proxyStartAttempt = 0;
                return;
            }
            Logger.debug("Proxy in transition state, will retry after a second.");
            startAttemptScheduled = true;
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    startAttemptScheduled = false;
                    startProxy();
                }
            }, 1000);
            return;
        }
        // Marks the transition before handing work to the engine; only actEvent codes 116 and 115
        // clear it.
        proxyInStateTransition = true;
        proxyStartAttempt = 0;
        // Passing this registers the instance as the engine's IActEventHandler, so engine events
        // arrive at actEvent.
        ActSDKInternal.actPrepare(staticProductCodeFromSdkToken, staticSdkToken, this, staticLocalAdminBasePort);
        if (ActSDKInternal.isValidProductCode(staticProductCodeFromSdkToken)) {
            // Records the code as previously validated and clears the failure count before the
            // engine starts.
            initProductCode();
            // actStart runs on its own thread, so startProxy returns and releases the lock without
            // waiting for it.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    ActSDKInternal.actStart();
                }
            };
            thread.start();
        } else {
            Logger.error("Failed to start the proxy, invalid SDK Token");
        }
    }

    /**
     * Mirrors startProxy with its own counter and timer flag, returning at once when the proxy is
     * neither started nor transitioning.
     */
    private synchronized void stopProxy() {
        Logger.debug("Attempt: " + proxyStopAttempt);
        if (!proxyStarted && !proxyInStateTransition) {
            Logger.debug("Actproxy not running.");
            proxyStopAttempt = 0;
            return;
        }
        if (stopAttemptScheduled) {
            Logger.debug("Proxy stop attempt scheduled, ignoring this request.");
            return;
        }
        if (proxyInStateTransition) {
            proxyStopAttempt ++;
            if (proxyStopAttempt > 5) {
                Logger.error("Attempts threshold reached in trying to stop proxy, giving up.");
                proxyStopAttempt = 0;
                return;
            }
            Logger.debug("Proxy in transition state, will retry after a second.");
            stopAttemptScheduled = true;
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    stopAttemptScheduled = false;
                    stopProxy();
                }
            }, 1000);
            return;
        }
        proxyInStateTransition = true;
        proxyStopAttempt = 0;
        ActSDKInternal.actStop();
    }

    /**
     * Call before initSDKwithToken for the port to apply to the first proxy start.
     */
    public void setAdminPort(int port) {
        staticLocalAdminBasePort = port;
    }

    private void stopVpn() {
        ActSDKInternal.stopVPN();
    }

    /**
     * Checks connectivity first, showing a toast through the application context, then reports
     * onSDKTokenError instead of starting when the in-memory code fails isValidProductCode.
     */
    public void connectVPN() {
        if (!ActSDKInternal.isInternetConnected()) {
            Toast.makeText(sAppContext, "No internet connection", Toast.LENGTH_LONG).show();
            return;
        } else if (!ActSDKInternal.isValidProductCode(staticProductCodeFromSdkToken)){
            sActVPNInterface.onSDKTokenError();
            return;
        }
        ActSDKInternal.startVpn();
    }

    public void disconnectVPN() {
        stopVpn();
    }

    /**
     * Disconnects only the VPN; the proxy flags and static state are left as they are.
     */
    public void destroy() {
        if (isVpnConnected()) {
            disconnectVPN();
        }
    }

    public boolean isProxyStarted() {
        return proxyStarted;
    }

    public boolean isVpnConnected() {
        return ActSDKInternal.isVPNConnected();
    }

    public boolean isInitComplete() {
        return ActSDKInternal.isActInit();
    }

    /**
     * When the saved label is no longer offered, the first engine region is used and persisted
     * through changeRegion. Example: saved "Fastest" with regions {"Europe", "Asia"} returns
     * "Europe" and stores it.
     */
    public String getCurrentRegion() {

        String selectedAccelerationLabel = sAppSharedPrefs.getString(PREF_SELECTED_ACCEL_NAME, DEFAULT_REGION_NAME);

        if (!Arrays.asList(getRegions()).contains(selectedAccelerationLabel)) {
            selectedAccelerationLabel = getRegions()[0];
            changeRegion(selectedAccelerationLabel);
        }

        return selectedAccelerationLabel;
    }

    public String[] getRegions() {
        return ActSDKInternal.getRegions();
    }

    public String[] getServices() {
        return ActSDKInternal.getServices();
    }

    /**
     * Returns null when no services exist; otherwise the saved label if still offered, else the
     * first. Every call re-applies the choice through setService, so reading also pushes the
     * selection to the engine.
     */
    public String getSelectedService() {
        if (getServices().length == 0) {
            return null;
        }
        String selectedServiceName = sAppSharedPrefs.getString(PREF_SELECTED_SERVICE_NAME, DEFAULT_SERVICE_NAME);
        if (!Arrays.asList(getServices()).contains(selectedServiceName)) {
            selectedServiceName = getServices()[0];
        }
        setService(selectedServiceName);
        return selectedServiceName;
    }

    /**
     * A non-default service is applied after first switching the engine to the default, so
     * "Gaming" leads to setService("General") and then setService("Gaming"); only the second
     * result is returned.
     */
    public boolean setService(String service_name) {
        sAppSharedPrefs.edit().putString(PREF_SELECTED_SERVICE_NAME, service_name).apply();

        if (! service_name.equalsIgnoreCase(DEFAULT_SERVICE_NAME)) {
            Logger.info("resetting service to general");
            ActSDKInternal.setService(DEFAULT_SERVICE_NAME);
        }
        Logger.info("setting service to " + service_name);
        return ActSDKInternal.setService(service_name);
    }

    /**
     * The host name comes from regionMap, filled after init completes; a label missing from the
     * map gives null, which is what gets stored and passed on.
     */
    public void changeRegion(String name) {
        String accelerationProfileName = regionMap.get(name);
        sAppSharedPrefs.edit().putString(PREF_SELECTED_ACCEL_HOSTNAME, accelerationProfileName).apply();
        sAppSharedPrefs.edit().putString(PREF_SELECTED_ACCEL_NAME, name).apply();
        ActSDKInternal.changeRegion(accelerationProfileName);
    }

    /**
     * Reconnects through connectVPN, so the connectivity and product-code checks apply again
     * before the VPN restarts.
     */
    public void tryAlternateServer() {

        boolean wasConnected = false;
        if (isVpnConnected()) {
            stopVpn();
            wasConnected = true;
        }
        ActSDKInternal.tryAlternateServer();
        if (wasConnected) {
            connectVPN();
        }
    }

    public boolean setAcceleration(boolean enable) {
        return ActSDKInternal.setAcceleration(enable);
    }

    public boolean isAccelerationOn() {
        return ActSDKInternal.getAccelerationState();
    }

    /**
     * Same product-code gate as connectVPN but without the connectivity check; resetProxy below
     * has no gate.
     */
    public boolean setProxy(Context appContext) {
        if (!ActSDKInternal.isValidProductCode(staticProductCodeFromSdkToken)){
            sActVPNInterface.onSDKTokenError();
            return false;
        }
        return ActSDKInternal.setProxy(appContext);
    }

    public boolean resetProxy(Context appContext) {
        return ActSDKInternal.resetProxy(appContext);
    }

    public void addBypassHostForProxy(String hostname) {
        ActSDKInternal.addBypassHostForProxy(hostname);
    }

    public void clearBypassHosts() {
        ActSDKInternal.clearBypassHosts();
    }

    public void setApplicationClass(String appClass) {
        ActSDKInternal.setApplicationClass(appClass);
    }

    public void setGlobalAdBlock(boolean blockAds) {
        ActSDKInternal.setAdBlock(blockAds);
    }

    /**
     * Pairs labels with host names by index only when both arrays exist with equal length;
     * otherwise, or when both are empty, the single default entry is added. The map is never
     * cleared, so a repeated init event overwrites matching labels and keeps older ones.
     */
    private void prepareRegionList() {


        String[] regions = getRegions();
        String[] regionHostNames = ActSDKInternal.getRegionHostNames();

        if ((regions != null) && (regionHostNames != null)  && (regions.length == regionHostNames.length)) {
            for (int i = 0; i < regions.length; i++) {
                regionMap.put(regions[i], regionHostNames[i]);
            }
        }

        if (regionMap.size() == 0) {
            regionMap.put(DEFAULT_REGION_NAME, DEFAULT_REGION_HOSTNAME);
        }
    }

    /**
     * Returns null for every event type.
     */
    @Override
    public String actBlockingEvent(int type) {
        return null;
    }

    /**
     * Codes other than the four handled below are only logged.
     */
    @Override
    public void actEvent(final int type) {
        Logger.info("Received Act Event:" + type);

        switch (type) {
            case 116: // init completed
                // These flags are the only completion signal startProxy and stopProxy see;
                // clearing the transition lets a pending retry proceed.
                proxyStarted = true;
                proxyInStateTransition = false;
                // The region map is built before vpnInitComplete fires, so the app can use
                // changeRegion and getCurrentRegion from that callback.
                prepareRegionList();
                sActVPNInterface.vpnInitComplete();
                break;

            case 115: // init failed
                proxyStarted = false;
                proxyInStateTransition = false;
                break;

            case 120: // account info
                if (! license_fetched_after_launch) {
                    ActSDKInternal.updateLicenseNow();
                    license_fetched_after_launch = true;
                    Logger.debug("will call refreshProductCodeIfRequired()");
                    refreshProductCodeIfRequired();
                }
                break;

            case 139: // license info updated

                // The fetched code replaces the in-memory value before validation; it is persisted
                // only when validateProductCode accepts it or marks it invalid.
                staticProductCodeFromSdkToken =  ActSDKInternal.getFetchedProductCode();
                validateProductCode();
                break;
        }
    }

    /**
     * Example: last validated at 1,000,000 ms, now 90,000,000 ms, interval 86,400,000 ms; the gap
     * of 89,000,000 exceeds the interval, so validation runs.
     */
    private void refreshProductCodeIfRequired() {

        long sdk_product_code_last_validated_at = sAppSharedPrefs.getLong(SDK_PRODUCT_CODE_UPDATED_AT, 0);
        long current_time_millis = System.currentTimeMillis();

        Logger.debug("last updated token at : " + sdk_product_code_last_validated_at);
        Logger.debug("current time : " + current_time_millis);


        // validateProductCode checks the in-memory code; a network fetch happens only through its
        // retry timer when that code is not valid.
        if (current_time_millis - sdk_product_code_last_validated_at > ActSDKInternal.getTokenValidationInterval()) {
            Logger.debug("validating token");
            validateProductCode();
        }
    }

    /**
     * Counts the attempt before asking the engine to fetch; the result arrives asynchronously as
     * event 139, which calls validateProductCode again and closes the retry loop.
     */
    private void doValidateProductCode() {
        Logger.debug("doValidateProductCode() called");
        int token_validation_attempt = sAppSharedPrefs.getInt(TOKEN_VALIDATION_ATTEMPT, 0);
        token_validation_attempt ++;
        sAppSharedPrefs.edit().putInt(TOKEN_VALIDATION_ATTEMPT, token_validation_attempt).apply();
        ActSDKInternal.fetchProductCode(staticSdkToken);
    }

    /**
     * Only a code passing isValidProductCode sets the previously-validated flag, clears the fail
     * count and reaches the engine; otherwise nothing is written.
     */
    private void initProductCode() {
        Logger.debug("calling initProductCode()");
        if (!ActSDKInternal.isValidProductCode(staticProductCodeFromSdkToken)){
            Logger.error("product_code is not valid");
            return;
        }

        sAppSharedPrefs.edit().putBoolean(SDK_PRODUCT_CODE_PREV_VALIDATED, true).apply();

        // reset the attempts for token validation fail here.
        sAppSharedPrefs.edit().putInt(SDK_PRODUCT_CODE_VALIDATION_FAIL_COUNT, 0).apply();
        ActSDKInternal.initProductCode(staticProductCodeFromSdkToken);
        Logger.debug("initProductCode() successful");
    }

    /**
     * Persists the marker, so a later initWithToken finds a non-empty stored code and does not
     * derive a new one from the token.
     */
    private void setInvalidSDKToken() {
        staticProductCodeFromSdkToken = "invalid";
        sAppSharedPrefs.edit().putString(SDK_PRODUCT_CODE, staticProductCodeFromSdkToken).apply();
        initProductCode();
    }


    /**
     * Example with an engine maximum of 3: while the attempt counter is 0 to 3 each failure
     * schedules another fetch; at 4 the tolerance path runs. That counter is reset only on
     * success, so every later failed event 139 goes straight to the fail count or to
     * setInvalidSDKToken.
     */
    private void validateProductCode() {
        Logger.debug("validateProductCode called");

        if (ActSDKInternal.isValidProductCode(staticProductCodeFromSdkToken)) {
            sAppSharedPrefs.edit().putString(SDK_PRODUCT_CODE, staticProductCodeFromSdkToken).apply();
            initProductCode();
            // The timestamp and attempt counter reset only on success, which restarts the
            // validation interval.
            sAppSharedPrefs.edit().putLong(SDK_PRODUCT_CODE_UPDATED_AT, System.currentTimeMillis()).apply();
            sAppSharedPrefs.edit().putInt(TOKEN_VALIDATION_ATTEMPT, 0).apply();

        } else {

            int token_validation_attempt = sAppSharedPrefs.getInt(TOKEN_VALIDATION_ATTEMPT, 0);

            if (token_validation_attempt > ActSDKInternal.getMaxTokenValidationAttempt()) {

                // Check if previously valid SDK token attained
                boolean product_code_prev_validated = sAppSharedPrefs.getBoolean(SDK_PRODUCT_CODE_PREV_VALIDATED, false);

                if (product_code_prev_validated) {
                    Logger.debug("sdkToken was previously validated");

                    int attempt = sAppSharedPrefs.getInt(SDK_PRODUCT_CODE_VALIDATION_FAIL_COUNT, 0);

                    if (attempt < MAX_SDK_PRODUCT_CODE_VALIDATION_FAIL_COUNT) {
                        attempt++;
                        Logger.debug("allowing one sdkToken fail event");
                        sAppSharedPrefs.edit().putInt(SDK_PRODUCT_CODE_VALIDATION_FAIL_COUNT, attempt).apply();
                    } else {
                        Logger.debug("max sdk fail events allowed completed");
                        setInvalidSDKToken();
                    }

                } else {
                    setInvalidSDKToken();
                }

            } else {

                // Each retry uses a new Timer with the engine-supplied delay, and
                // doValidateProductCode runs on that timer's thread.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        doValidateProductCode();
                    }
                }, ActSDKInternal.getFailedTokenValidationAttemptInterval());
            }
        }
    }

    /**
     * Uses the application context stored at init; the result is delivered through the supplied
     * callback.
     */
    public void getCurrentIP(ActIPResponse ipResponse) {
        ActSDKInternal.getCurrentIPInfo(sAppContext, ipResponse);
    }

    /**
     * Returns the fixed default label, not the current selection; getCurrentRegion gives that.
     */
    public String getDefaultRegion() {
        return DEFAULT_REGION_NAME;
    }
}
