/*
 * Stand-in for the maker's VPN engine client: the device id (codec id) helper.
 */
package com.weltadex.dash.actclient;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.UUID;

public final class ActProxyService {
    private ActProxyService() { }

    /** A stable name-based UUID of both values (androidId may be null), upper case. */
    public static String getCodecId(String androidId, String productCode) {
        String name = String.valueOf(androidId) + ":" + String.valueOf(productCode);
        return UUID.nameUUIDFromBytes(name.getBytes(Charset.forName("UTF-8")))
                .toString().toUpperCase(Locale.US);
    }
}
