/*
 * Stand-in for the maker's VPN engine client: the licence state entry point. The state itself
 * lives in ActAPI (isSponsored / isLicenseUnknown).
 */
package com.weltadex.dash.actclient;

public final class ActLicense {
    private ActLicense() { }

    /** A purchase was reported: the licence becomes pending for that product. */
    public static void setPendingLicenseState(String product) {
        ActAPI.setLicensePending(product);
    }
}
