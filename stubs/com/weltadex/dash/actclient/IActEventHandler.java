/*
 * Stand-in for the maker's VPN engine client: the event callback interface the engine calls back on.
 */
package com.weltadex.dash.actclient;

public interface IActEventHandler {
    /** An engine event, e.g. 115 init failed, 116 init completed, 120 account info, 139 licence info. */
    void actEvent(int type);

    /** An event the engine waits on; the answer is an error message or null. */
    String actBlockingEvent(int type);
}
