/*
 * Stand-in for the maker's VPN engine client: the VPN service base class. It sets up no real
 * tunnel (that is a device's work); it only walks the states and reports them to the receiver.
 */
package com.weltadex.dash.actclient;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

public abstract class ActVpnService extends VpnService {
    private static final String TAG = "ActVpnService";

    private static final int STATE_FAILED = -1;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 3;

    private static volatile ResultReceiver sReceiver;
    private static volatile ActVpnService sInstance;
    private static volatile boolean sConnected;

    public static void setVpnServiceResultReceiver(ResultReceiver receiver) {
        sReceiver = receiver;
    }

    public abstract boolean shouldBeConnected();

    public abstract Context getAppContext();

    public abstract void saveIntendedVpnState(boolean value);

    public abstract Class<?> getVpnServiceClass();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sInstance = this;
        saveIntendedVpnState(true);
        report(STATE_CONNECTING, "connecting");
        if (VpnService.prepare(this) != null) {
            // no user consent: no VPN may be set up
            sConnected = false;
            report(STATE_FAILED, "failed");
            stopSelf();
            return START_NOT_STICKY;
        }
        sConnected = true;
        report(STATE_CONNECTED, "connected");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        if (sConnected) {
            sConnected = false;
            report(STATE_DISCONNECTED, "disconnected");
        }
        super.onDestroy();
    }

    /** ActAPI.isVpnConnected follows this. */
    static boolean isConnected() {
        return sConnected;
    }

    /** ActAPI.stopVPN: the running instance (if any) disconnects and stops. */
    static void stopRunning() {
        ActVpnService service = sInstance;
        if (service == null) {
            Log.d(TAG, "stop: no VPN service running");
            return;
        }
        // marked first so listeners of the report already see it disconnected
        sConnected = false;
        report(STATE_DISCONNECTED, "disconnected");
        service.saveIntendedVpnState(false);
        service.stopSelf();
    }

    private static void report(int state, String name) {
        Log.d(TAG, "state " + state + " " + name);
        ResultReceiver receiver = sReceiver;
        if (receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("state", name);
            receiver.send(state, bundle);
        }
    }
}
