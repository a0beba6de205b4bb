/*
 * Builds a JSON object from the purchase fields when constructed. On a background thread it then
 * posts that object to the report URL named in the app config and returns whether the server
 * answered with a 2xx status. With no URL configured, the purchase is only logged and the result
 * is false.
 */
package com.weltadex.iap;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.weltadex.dash.actclient.AppConfig;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a purchase as JSON to the URL that the app config names under "purchase_report_url".
 * When that is unset the purchase is only logged.
 */
public class ReportPurchaseTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "ReportPurchaseTask";

    private final JSONObject purchase = new JSONObject();

    public ReportPurchaseTask(Context context, String receipt, String product, String currency,
                              String price, String userId, String packageName) {
        // A null value leaves its key out, since org.json's put removes the mapping. An exception
        // stops the later puts and is only logged.
        try {
            purchase.put("receipt", receipt);
            purchase.put("product", product);
            purchase.put("currency", currency);
            purchase.put("price", price);
            purchase.put("user_id", userId);
            purchase.put("package_name", packageName);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        String reportUrl = AppConfig.getString("purchase_report_url", "");
        if (reportUrl == null || reportUrl.length() == 0) {
            Log.i(TAG, "No purchase report URL, purchase: " + purchase);
            return false;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(reportUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(purchase.toString().getBytes("UTF-8"));
            out.close();
            // getResponseCode sends the request and reads the status line.
            int code = connection.getResponseCode();
            connection.disconnect();
            Log.d(TAG, "Purchase reported, response " + code);
            // Only 2xx counts as success: 201 gives true, while 302 or 500 give false. Any
            // exception on the way also gives false.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            Log.e(TAG, "Failed to report purchase: " + e);
            return false;
        }
    }
}
