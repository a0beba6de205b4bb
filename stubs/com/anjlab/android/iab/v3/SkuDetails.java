// Stand-in for the billing library's SkuDetails: a store listing's price.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public final String currency;
    public final Double priceValue;
    public final String priceText;

    public SkuDetails(String currency, Double priceValue, String priceText) {
        this.currency = currency;
        this.priceValue = priceValue;
        this.priceText = priceText;
    }
}
