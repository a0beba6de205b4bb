/*
 * Stand-in for the maker's VPN engine client: the config holder that ActAPI.getActConfig fills.
 */
package com.weltadex.dash.actclient;

public class ActConfig {
    public String codecID;
    /** Seconds; 0 means unset. */
    public int token_validation_interval;
    public int failed_token_validation_attempt_threshold;
    /** Seconds; 0 means unset. */
    public int failed_token_validation_attempt_interval;
}
