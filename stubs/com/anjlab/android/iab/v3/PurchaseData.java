// Stand-in for the billing library's PurchaseData: the fields PurchaseHelper reads.
package com.anjlab.android.iab.v3;

public class PurchaseData {
    public String productId;
    public String orderId;
    public String purchaseToken;
    public boolean autoRenewing;
}
