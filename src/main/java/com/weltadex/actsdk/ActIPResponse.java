package com.weltadex.actsdk;

import org.json.JSONObject;

/**
 * Receives the result of ActSDK.getCurrentIP: the geo-IP server's JSON, or null when it could not
 * be fetched or read.
 */
public interface ActIPResponse {
    public void onIPResponse(JSONObject result);
}
