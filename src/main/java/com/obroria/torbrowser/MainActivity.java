/*
 * Starts the VPN SDK once, when the launcher screen is created, and registers this activity to
 * receive its VPN and token callbacks. It also wires the single button to open VPNActivity. Every
 * callback here only logs, so connection state and token errors are shown elsewhere.
 */
package com.obroria.torbrowser;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.weltadex.actsdk.ActSDK;
import com.weltadex.actsdk.ActVPNInterface;

/**
 * Launcher: starts the VPN SDK with the app's token and opens the VPN screen.
 */
public class MainActivity extends AppCompatActivity implements ActVPNInterface {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The token is checked by the SDK; VPNActivity reports when it was refused.
        boolean started = ActSDK.getInstance().initSDKwithToken(getApplicationContext(), this,
                getString(R.string.sdk_token));
        // initSDKwithToken returns false when the token is blank or when no licence-validated
        // product code is stored, as ActSDKTest checks. The result is only logged.
        Log.d(TAG, "SDK started: " + started);

        findViewById(R.id.open_vpn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Intent's context only names the target class. The activity itself starts it,
                // so no new-task flag is needed.
                startActivity(new Intent(getApplicationContext(), VPNActivity.class));
            }
        });
    }

    @Override
    public void vpnInitComplete() {
        Log.d(TAG, "vpnInitComplete");
    }

    @Override
    public void onVPNConnected() {
        Log.d(TAG, "vpnConnected");
    }

    @Override
    public void onVPNConnecting() {
        Log.d(TAG, "vpnConnecting");
    }

    @Override
    public void onVPNFailed() {
        Log.d(TAG, "vpnFailed");
    }

    @Override
    public void onVPNDisconnected() {
        Log.d(TAG, "vpnDisconnected");
    }

    @Override
    public void onSDKTokenError() {
        Log.d(TAG, "sdkTokenError");
    }

    @Override
    public void onVPNRetrying() {
        Log.d(TAG, "vpnRetrying");
    }
}
