/*
 * Supplies the VPN service class that ActSDKInternal.startVpn hands to ActAPI. It answers the base
 * service's hooks by always asking to be connected and by returning itself as the service class.
 */
package com.weltadex.actsdk;

import android.content.Context;
import android.util.Log;

import com.weltadex.dash.actclient.ActVpnService;

public class SDKVPNService extends ActVpnService {
    private static String TAG = "SDKVPNService";


    @Override
    public boolean shouldBeConnected() {
        return true;
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Discards the value, so no intended VPN state is stored.
     */
    @Override
    public void saveIntendedVpnState(final boolean value) {

    }

    @Override
    public Class<?> getVpnServiceClass() {
        return SDKVPNService.class;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }
}
