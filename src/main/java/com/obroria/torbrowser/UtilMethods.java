/*
 * Static Android helpers: sharing text, opening the app's store page, reading the external
 * purchase settings from AppConfig, and sending a support email. Without diagnostics,
 * onBtnEmailClick builds the email body from version and device details. With diagnostics, it
 * creates a Handler and a Volley queue and then calls generateDiagnosticInfo. That method shows a
 * progress dialog and sends a GET request to a local admin port, while a self-reposting Runnable
 * copies ActAPI's percent complete into the dialog once a second. On success the response is
 * written to a file and attached through FileProvider, falling back to an inline HTML body. The
 * static handler, queue, dialog and generatingDiagnostics flag are shared by these steps, so the
 * handler and queue must exist before generateDiagnosticInfo runs.
 */
package com.obroria.torbrowser;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActConfig;
import com.weltadex.dash.actclient.AppConfig;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.json.JSONArray;

public class UtilMethods {

    private static final String TAG = "ABV_UTIL";
    /**
     * Created in onBtnEmailClick on the calling thread's Looper; it drives the progress ticks, and
     * every diagnostics callback dereferences it without a null check.
     */
    private static Handler diagnosticProgressHandler = null;
    /**
     * Gates the progress Runnable: set true when the request starts, false on success, error or
     * Cancel, after which the Runnable stops reposting.
     */
    private static boolean generatingDiagnostics = false;
    /**
     * A new queue is made for each diagnostics email, and the Cancel button uses it to cancel by
     * the "Diagnostics" tag.
     */
    private static RequestQueue queue;
    private static StringRequest stringRequest;
    /**
     * Shared by the Cancel button, the progress Runnable and both response callbacks of the
     * current run.
     */
    private static ProgressDialog mProgressDialog;
    private static String filePath;
    private static boolean isDiagnosticsSupport = false;

    /**
     * Sends the referral text through a chooser; NEW_TASK is needed because the context may not be
     * an Activity.
     */
    public static void shareApp(Context context, String referral) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //noinspection ConstantConditions
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "An Amazing VPN App for you!");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, referral);
        sharingIntent = Intent.createChooser(sharingIntent, "Share using");
        // createChooser returns a new Intent, so the flag set on the inner intent does not carry
        // over and must be added again.
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(sharingIntent);
    }

    public static void rateApp(Context context, String packageName) {
        // Tries the store app's market scheme first and opens the https-less web listing only if
        // no activity can handle that scheme.
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(rateIntent);
        } catch (ActivityNotFoundException exception) {
            // No store app installed, fall back to the web page
            rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(rateIntent);
        }
    }

    /**
     * True if either the bitcoin or the stripe purchase URL is a non-empty string, false when both
     * are empty.
     */
    public static boolean isExternalPaymentsEnabled() {
        boolean enablePurchaseButton = false;
        if (AppConfig.getString("bitcoin_purchase_url", "") != null &&
                AppConfig.getString("bitcoin_purchase_url", "").length() > 0)
            enablePurchaseButton = true;
        if (AppConfig.getString("stripe_purchase_url", "") != null &&
                AppConfig.getString("stripe_purchase_url", "").length() > 0)
            enablePurchaseButton = true;
        return enablePurchaseButton;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Stripe is checked last, so when both URLs are set, the stripe plans win; returns null when
     * neither URL is set, or when the matching plans key is absent.
     */
    public static JSONArray getExternalPaymentPlan() {
        JSONArray plan = null;
        if (AppConfig.getString("bitcoin_purchase_url", "") != null &&
                AppConfig.getString("bitcoin_purchase_url", "").length() > 0)
            plan = AppConfig.getJSArray("bitcoin_purchase_plans", null);
        if (AppConfig.getString("stripe_purchase_url", "") != null &&
                AppConfig.getString("stripe_purchase_url", "").length() > 0)
            plan = AppConfig.getJSArray("stripe_purchase_plans", null);
        return plan;
    }

    /**
     * Same precedence as the plan lookup: for example, with both URLs set, the stripe URL is
     * returned, and with neither set, the result is an empty string.
     */
    public static String getExternalPurchaseURL() {
        String purchaseURL = "";
        if (AppConfig.getString("bitcoin_purchase_url", "") != null &&
                AppConfig.getString("bitcoin_purchase_url", "").length() > 0)
            purchaseURL = AppConfig.getString("bitcoin_purchase_url", "");
        if (AppConfig.getString("stripe_purchase_url", "") != null &&
                AppConfig.getString("stripe_purchase_url", "").length() > 0)
            purchaseURL = AppConfig.getString("stripe_purchase_url", "");
        return purchaseURL;
    }

    public static void onBtnEmailClick(final Context context, final String subject, boolean includeDiagnostics) {
        if (includeDiagnostics) {
            // The handler and queue must be created here, before generateDiagnosticInfo, which
            // uses both immediately; the diagnostics path returns early and builds its own subject
            // and body.
            diagnosticProgressHandler = new Handler();

            generatingDiagnostics = false;
            queue = Volley.newRequestQueue(context);
            generateDiagnosticInfo(context, subject);
            return;
        }
        String productName = context.getString(R.string.product_short_code).toUpperCase();
        String appVersion = "Unknown";
        try {
            // A missing package leaves the version as "Unknown" rather than failing the email.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // For example, short code "abc" and version "1.2" give the suffix " - (ABC)(1.2)", which
        // is appended to the caller's subject.
        final String appVersionStringForSubject = " - (" + productName + ")(" + appVersion + ")";
        ActConfig actConfig = new ActConfig();
        // Fills actConfig in place; only its codecID is used here, as the Device ID line.
        ActAPI.getActConfig(actConfig);
        String device = Build.MANUFACTURER + " " + Build.MODEL;
        String separator = "----------------------------------\n";
        String eol = "\n";
        String body = separator + "App Version: " + appVersion + eol
                + "Device ID: " + actConfig.codecID + eol
                + "Device: " + device + eol
                + "Android: " + getAndroidVersion() + eol
                + separator + eol
                + "Enter Your Message Here:" + eol + eol;
        sendEmail(context, subject + appVersionStringForSubject, body, null, null, false);
    }

    /**
     * Builds and launches the send intent. isFailsafe selects the HTML-converted htmlMessage
     * instead of the plain message. On failure with both an attachment and HTML present, it
     * retries once with no attachment in failsafe mode; that retry has a null URI, so a second
     * failure only shows a toast and does not recurse again.
     */
    private static void sendEmail(Context context, String subject, final String message, final String htmlMessage, Uri uriToAttach, boolean isFailsafe) {
        try {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            final String emailAddress = "support@app.example";
            emailIntent.setData(Uri.parse("mailto:" + emailAddress));
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_CC, "");

            // When adding as text directly we need to create an html version so line feeds get processed
            if (isFailsafe) {
                // The two-argument fromHtml exists only from API 24; older devices use the
                // deprecated one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlMessage));
                }
            } else {
                emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            }


            if (uriToAttach != null) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, uriToAttach);
                // setFlags replaces all existing flags, so it must come before the addFlags call
                // for NEW_TASK, or that flag would be wiped.
                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            //noinspection ConstantConditions
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(emailIntent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send email. Exception:" + e.getMessage());
            if (uriToAttach != null && htmlMessage != null) {
                sendEmail(context, subject, message, htmlMessage, null, true);
            } else {
                String error = "Failed to send email. Error:" + e.getMessage();
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Scans the public static fields of VERSION_CODES for the first one whose value equals
     * SDK_INT. For example, release "13" with SDK 33 gives "13 TIRAMISU sdk-33". If no field
     * matches, only the release string is returned.
     */
    private static String getAndroidVersion() {
        final Field[] fields = Build.VERSION_CODES.class.getFields();
        for (final Field field : fields) {
            final String strName = field.getName();
            int intValue = -1;
            try {
                // The object argument is ignored for static fields; a failed read leaves -1, which
                // cannot equal SDK_INT.
                intValue = field.getInt(new Object());
            } catch (final IllegalArgumentException | NullPointerException | IllegalAccessException e) {
                e.printStackTrace();
            }
            if (intValue == Build.VERSION.SDK_INT) {
                return Build.VERSION.RELEASE + " " + strName + " sdk-" + intValue;
            }
        }
        return Build.VERSION.RELEASE;
    }

    /**
     * Each tick copies the percent complete into the dialog and reschedules itself one second
     * later while the flag is true. Removing callbacks first keeps at most one pending copy in the
     * queue.
     */
    private static Runnable refreshDiagnosticProgress = new Runnable() {
        @Override
        public void run() {
            if (generatingDiagnostics) {
                Log.d("Progress:", "" + ActAPI.getDiagnosePercentComplete());
                mProgressDialog.setProgress(ActAPI.getDiagnosePercentComplete());
                if (diagnosticProgressHandler != null) {
                    diagnosticProgressHandler.removeCallbacks(refreshDiagnosticProgress);
                    diagnosticProgressHandler.postDelayed(refreshDiagnosticProgress, 1000);
                }
            }
        }
    };

    private static void generateDiagnosticInfo(final Context context, final String subject) {
        mProgressDialog = new ProgressDialog(context);
        {
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(0);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Not cancelable by back or outside touch, so the Cancel button is the only way for
            // the user to abort.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancels the pending request and the progress tick only while the dialog
                    // is still up.
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.cancel();
                        // Matches the tag set on the request below, so only the diagnostics
                        // request is dropped.
                        queue.cancelAll("Diagnostics");
                        diagnosticProgressHandler.removeCallbacks(refreshDiagnosticProgress);
                        generatingDiagnostics = false;
                    }
                }
            });
            mProgressDialog.show();
        }
        generatingDiagnostics = true;
        // Clears leftovers from an earlier run before scheduling the first tick.
        diagnosticProgressHandler.removeCallbacksAndMessages(null);
        diagnosticProgressHandler.postDelayed(refreshDiagnosticProgress, 1000);
        String url = "http://localhost:" + ActAPI.getAdminPort() + "/html/accel_mgr_test?diagnose";

        // Request a string response from the provided URL.
        stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Polling stops before progress is set to 100, so a late tick cannot lower the bar
                // again.
                diagnosticProgressHandler.removeCallbacks(refreshDiagnosticProgress);
                mProgressDialog.setProgress(100);
                generatingDiagnostics = false;
                String productName = context.getString(R.string.product_short_code).toUpperCase();
                String appVersion = "Unknown";
                try {
                    appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }
                String appVersionStringForSubject = " - (" + productName + ")(" + appVersion + ")";
                final String message = "(Diagnostic info is attached)\n\nPlease provide a brief description of the issue:\n";

                // Attempt to save the data the user as a file and send it as a mail attachment. If we encounter an error, embed it directly into the body.
                try {
                    File dir = new File(context.getFilesDir().getAbsolutePath() + "/diagnostics/");

                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    // A fixed name inside the app's files directory, so each run overwrites the
                    // previous report.
                    File diagnostics = new File(context.getFilesDir().getAbsolutePath() + "/diagnostics/" + "diagnostics.html");

                    // An existing report is truncated to zero length before being rewritten with
                    // the new response.
                    if (diagnostics.exists()) {
                        RandomAccessFile raf = new RandomAccessFile(diagnostics, "rw");
                        raf.setLength(0);
                        raf.close();
                    }
                    FileWriter writer = new FileWriter(diagnostics);
                    writer.write(response);
                    writer.close();
                    filePath = diagnostics.getAbsolutePath();
                    isDiagnosticsSupport = true;
                    // Now add as an attachment, if this fails then we will catch the exception and try to send without one
                    sendEmail(context, subject + appVersionStringForSubject, message, response, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", diagnostics), false);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to write diagnostic info to disk, will attach as body");
                    Log.e(TAG, e.toString());
                    // Failsafe mode puts the response, converted from HTML, into the email text,
                    // since there is no attachment.
                    sendEmail(context, subject + appVersionStringForSubject, message, response, null, true);
                }
                // The dialog is closed only after the email intent has been launched or the
                // failure toast shown.
                mProgressDialog.cancel();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error while trying to retrieve diagnostic information: " + error);
                // The dialog is cancelled and polling stopped before the error toast, mirroring
                // the Cancel button's cleanup.
                mProgressDialog.cancel();
                diagnosticProgressHandler.removeCallbacks(refreshDiagnosticProgress);
                mProgressDialog.setProgress(0);
                generatingDiagnostics = false;
                String toastMessage = "Failed to generate diagnostic info. Error:" + error;
                Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
            }
        });

        // Timeout is ActAPI's maximum diagnose time plus 60 seconds, in ms; for example, a maximum
        // of 120 gives 180000 ms. Up to 2 retries are allowed, each with the timeout grown by the
        // default backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                (ActAPI.getMaxTimeToDiagnose() + 60) * 1000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The Cancel button relies on this tag to cancel the request through the queue.
        stringRequest.setTag("Diagnostics");
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
        Log.e(TAG, "Kicked off diagnostics generation.");
    }
}
