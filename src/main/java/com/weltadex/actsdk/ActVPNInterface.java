package com.weltadex.actsdk;

/**
 * Callbacks for VPN lifecycle and token errors. After onVPNFailed or onVPNDisconnected, packets
 * are no longer handled.
 */
public interface ActVPNInterface {
    /**
     * To inform the SDK has completed initialization and is waiting for next input.
     */
    public void vpnInitComplete();

    /**
     * Vpn is connected. Incoming packets are already being handled.
     */
    public void onVPNConnected();

    /**
     * Vpn is connecting.
     */
    public void onVPNConnecting();

    /**
     * Vpn failed to connect. Packets are not being handled.
     */
    public void onVPNFailed();

    /**
     * Vpn is disconnected. Packets are not being handled.
     */
    public void onVPNDisconnected();

    /**
     * Failed to get sdk product code from token.
     */
    public void onSDKTokenError();

    /**
     * Retrying connection to server.
     */
    public void onVPNRetrying();
}
