/*
 * Stand-in for the maker's VPN engine client: the static engine API. The real engine is native
 * and talks to the maker's servers; this one keeps what it is told, answers from that, serves a
 * small diagnose page on 127.0.0.1 and fires the events that move the SDK on.
 */
package com.weltadex.dash.actclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every setting it is handed in static fields guarded by the class lock, and answers its
 * getters and the diagnose report from those fields. actStart must follow the setters: under the
 * lock it reads region labels, hostnames and service names from servers.json on the classpath and
 * binds a loopback HTTP server at the admin port (a free port when that port is zero or less,
 * which then becomes the admin port), and only after releasing the lock fires event 116 then 120,
 * or 115 if either step failed. Each accepted connection runs on its own daemon thread, and only a
 * GET of /html/accel_mgr_test carrying a diagnose parameter gets the HTML state table, while any
 * other request gets 404. Licence calls never yield a product code, and updateLicenseNow always
 * resets to the sponsored state. Events reach the handler on the calling thread after the lock is
 * released.
 */
public final class ActAPI {
    private static final String TAG = "ActAPI";
    private static final String SERVERS_FILE = "servers.json";
    private static final String DIAGNOSE_PATH = "/html/accel_mgr_test";
    private static final String DEFAULT_SERVICE = "General";
    private static final int MAX_TIME_TO_DIAGNOSE = 60; // seconds
    private static final int VPN_CONSENT_REQUEST = 101;

    private static final int EVENT_INIT_FAILED = 115;
    private static final int EVENT_INIT_COMPLETED = 116;
    private static final int EVENT_ACCOUNT_INFO = 120;
    private static final int EVENT_LICENSE_INFO = 139;

    private static final int LICENSE_UNKNOWN = 0;
    private static final int LICENSE_SPONSORED = 1;
    private static final int LICENSE_PENDING = 2;

    public enum ACT_CLIENT_TYPE { CLIENT_TYPE_PROXY, CLIENT_TYPE_FREEVPN }

    // State below is guarded by ActAPI.class unless volatile.
    private static int sClientType;
    private static String sDataDir;
    private static String sInitProductCode;
    private static String sProductCode;
    private static String sDeviceId;
    private static String sOsName;
    private static String sOsVersion;
    private static String sDevice;
    private static String sAppId;
    private static String sUserName;
    private static boolean sRegistered;
    private static String sSdkToken; // kept, never accepted
    private static int sAdminPort;
    private static int sProxyPort;
    private static String sRegionHost;
    private static String sService = DEFAULT_SERVICE;
    private static boolean sAcceleration;
    private static boolean sAdBlock;
    private static boolean sProxyOn;
    private static String sApplicationClass;
    private static final List<String> sBypassHosts = new ArrayList<String>();
    private static final Map<String, Integer> sAlternates = new HashMap<String, Integer>();
    private static final Map<String, Long> sBlocked = new LinkedHashMap<String, Long>();
    private static final Map<String, Long> sPassed = new LinkedHashMap<String, Long>();
    private static String[] sLabels = new String[0];
    private static String[] sHosts = new String[0];
    private static String[] sServices = new String[0];
    private static int sLicenseState = LICENSE_UNKNOWN;
    private static String sPendingProduct;
    private static String sFetchedProductCode;
    private static boolean sInited;
    private static ServerSocket sServer;

    private static volatile IActEventHandler sHandler;
    private static volatile int sDiagnosePercent;

    private ActAPI() { }

    // ---- setup and identity ----

    public static synchronized void actPrepare(int clientType) { sClientType = clientType; }

    public static synchronized void init(String dataDir, String productCode) {
        sDataDir = dataDir;
        sInitProductCode = productCode;
    }

    public static synchronized void actSetDeviceId(String deviceId) { sDeviceId = deviceId; }

    public static synchronized void setDeviceInfo(String os, String osVersion, String device) {
        sOsName = os;
        sOsVersion = osVersion;
        sDevice = device;
    }

    public static void setActEventHandler(IActEventHandler handler) { sHandler = handler; }

    public static synchronized void setAdminPort(int port) { sAdminPort = port; }

    public static synchronized int getAdminPort() { return sAdminPort; }

    public static synchronized void setProxyPort(int port) { sProxyPort = port; }

    public static synchronized String getUserName() { return sUserName; }

    public static synchronized void setUserName(String userName) { sUserName = userName; }

    public static synchronized void setRegistered() { sRegistered = true; }

    public static synchronized void actSetSDKToken(String sdkToken) { sSdkToken = sdkToken; }

    public static synchronized void setAppId(String appId) { sAppId = appId; }

    public static synchronized void actSetProductCode(String productCode) { sProductCode = productCode; }

    public static synchronized void setApplicationClass(String className) { sApplicationClass = className; }

    // ---- start / stop ----

    /** Loads servers.json, serves the admin page, then fires 116 and 120; fires 115 on failure. */
    public static void actStart() {
        boolean ok;
        synchronized (ActAPI.class) {
            ok = loadServers() && startAdminServer();
            sInited = ok;
        }
        if (!ok) {
            fire(EVENT_INIT_FAILED);
            return;
        }
        fire(EVENT_INIT_COMPLETED);
        fire(EVENT_ACCOUNT_INFO);
    }

    public static void actStop() {
        synchronized (ActAPI.class) {
            closeQuietly(sServer);
            sServer = null;
            sInited = false;
        }
    }

    public static synchronized boolean actIsInited() { return sInited; }

    // ---- licence: no token or key is ever accepted ----

    /** No token verifies here. */
    public static String actGetProductCodeFromSDKToken(String sdkToken) { return null; }

    /** The licence server refuses every token: the fetched code is null, then event 139. */
    public static void fetchSDKProductCode(String sdkToken) {
        synchronized (ActAPI.class) { sFetchedProductCode = null; }
        Log.i(TAG, "licence server refused the SDK token");
        fire(EVENT_LICENSE_INFO);
    }

    public static synchronized String getFetchedSDKProductCode() { return sFetchedProductCode; }

    /** The server knows no payment: the user stays on the free (sponsored) licence. */
    public static synchronized void updateLicenseNow() {
        sLicenseState = LICENSE_SPONSORED;
        sPendingProduct = null;
    }

    public static synchronized boolean isSponsored() { return sLicenseState == LICENSE_SPONSORED; }

    public static synchronized boolean isLicenseUnknown() { return sLicenseState == LICENSE_UNKNOWN; }

    static synchronized void setLicensePending(String product) {
        sLicenseState = LICENSE_PENDING;
        sPendingProduct = product;
    }

    // ---- regions and services ----

    public static synchronized void changeAccelerator(String hostname) { sRegionHost = hostname; }

    public static synchronized String[] getAccelerators() { return sHosts.clone(); }

    public static synchronized String[] getAcceleratorLabels() { return sLabels.clone(); }

    public static synchronized String[] getServices() { return sServices.clone(); }

    public static synchronized String getSelectedService() { return sService; }

    /** Keeps the name; true only when it is one of the loaded services. */
    public static synchronized boolean setService(String service) {
        if (service == null) {
            return false;
        }
        sService = service;
        return Arrays.asList(sServices).contains(service);
    }

    /** Counts one more alternate server for the current region. */
    public static synchronized void actTryAlternateServer() {
        String key = String.valueOf(sRegionHost);
        Integer n = sAlternates.get(key);
        sAlternates.put(key, n == null ? 1 : n + 1);
    }

    // ---- VPN and proxy ----

    public static boolean isVpnConnected() { return ActVpnService.isConnected(); }

    public static void stopVPN() { ActVpnService.stopRunning(); }

    /** Asks for VPN consent first (request 101); with consent starts the service. */
    public static boolean startVpn(Context context, Activity activity, Class<?> serviceClass) {
        Intent consent = VpnService.prepare(context);
        if (consent != null) {
            activity.startActivityForResult(consent, VPN_CONSENT_REQUEST);
            return false;
        }
        context.startService(new Intent(context, serviceClass));
        return true;
    }

    public static synchronized boolean setProxy(Context context) {
        sProxyOn = true;
        return true;
    }

    public static synchronized boolean resetProxy(Context context) {
        sProxyOn = false;
        return true;
    }

    public static synchronized void addBypassHostForProxy(String host) { sBypassHosts.add(host); }

    public static synchronized void clearBypassHosts() { sBypassHosts.clear(); }

    public static synchronized void actSetAdBlock(boolean enabled) { sAdBlock = enabled; }

    public static synchronized boolean getAcceleration() { return sAcceleration; }

    public static synchronized void setAcceleration(boolean enabled) { sAcceleration = enabled; }

    // ---- config, diagnostics, stats ----

    public static void getActConfig(ActConfig config) {
        synchronized (ActAPI.class) { config.codecID = sDeviceId; }
        config.token_validation_interval = AppConfig.getInt("token_validation_interval", 0);
        config.failed_token_validation_attempt_threshold =
                AppConfig.getInt("failed_token_validation_attempt_threshold", 0);
        config.failed_token_validation_attempt_interval =
                AppConfig.getInt("failed_token_validation_attempt_interval", 0);
    }

    public static int getDiagnosePercentComplete() { return sDiagnosePercent; }

    /** Seconds. */
    public static int getMaxTimeToDiagnose() { return MAX_TIME_TO_DIAGNOSE; }

    /** {"adblock_blocked":{host:"count"},"adblock_passed":{...}} from the counters. */
    public static synchronized String actGetAdBlockStats() {
        JSONObject stats = new JSONObject();
        try {
            stats.put("adblock_blocked", countsJson(sBlocked));
            stats.put("adblock_passed", countsJson(sPassed));
        } catch (JSONException e) {
            Log.e(TAG, "stats: " + e);
        }
        return stats.toString();
    }

    /** Test hook: the only way counts arrive here, since no traffic passes a stand-in. */
    public static synchronized void recordAdBlockMatch(String host, boolean blocked) {
        if (host == null) {
            return;
        }
        Map<String, Long> counts = blocked ? sBlocked : sPassed;
        Long n = counts.get(host);
        counts.put(host, n == null ? 1L : n + 1);
    }

    // ---- internals ----

    private static JSONObject countsJson(Map<String, Long> counts) throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, Long> e : counts.entrySet()) {
            o.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return o;
    }

    private static void fire(int type) {
        IActEventHandler handler = sHandler;
        Log.d(TAG, "event " + type);
        if (handler != null) {
            handler.actEvent(type);
        }
    }

    /** Reads the region and service lists from servers.json beside this class. Holds the lock. */
    private static boolean loadServers() {
        InputStream in = ActAPI.class.getResourceAsStream(SERVERS_FILE);
        if (in == null) {
            Log.e(TAG, SERVERS_FILE + " missing");
            return false;
        }
        try {
            JSONObject data = new JSONObject(readAll(in));
            JSONArray regions = data.getJSONArray("regions");
            JSONArray services = data.getJSONArray("services");
            String[] labels = new String[regions.length()];
            String[] hosts = new String[regions.length()];
            for (int i = 0; i < regions.length(); i++) {
                JSONObject r = regions.getJSONObject(i);
                labels[i] = r.getString("label");
                hosts[i] = r.getString("hostname");
            }
            String[] names = new String[services.length()];
            for (int i = 0; i < services.length(); i++) {
                names[i] = services.getString(i);
            }
            sLabels = labels;
            sHosts = hosts;
            sServices = names;
            return true;
        } catch (IOException | JSONException e) {
            Log.e(TAG, "bad " + SERVERS_FILE + ": " + e);
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /** Binds 127.0.0.1 at the admin port; keeps our own server if it already listens there. Holds the lock. */
    private static boolean startAdminServer() {
        if (sServer != null && !sServer.isClosed()
                && (sAdminPort <= 0 || sServer.getLocalPort() == sAdminPort)) {
            return true;
        }
        closeQuietly(sServer);
        sServer = null;
        ServerSocket server = null;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(
                    InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), Math.max(sAdminPort, 0)));
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "admin port " + sAdminPort + ": " + e);
            closeQuietly(server);
            return false;
        }
        if (sAdminPort <= 0) {
            sAdminPort = server.getLocalPort(); // no port set: answer the one we got
        }
        sServer = server;
        final ServerSocket listening = server;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(listening);
            }
        }, "act-admin");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private static void serve(ServerSocket server) {
        while (!server.isClosed()) {
            final Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    Log.w(TAG, "accept: " + e);
                }
                continue;
            }
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    handle(client);
                }
            }, "act-admin-client");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /** Minimal HTTP/1.0: GET /html/accel_mgr_test?diagnose answers the report, all else 404. */
    private static void handle(Socket client) {
        try {
            client.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            String request = in.readLine();
            String header;
            while ((header = in.readLine()) != null && header.length() > 0) {
                // headers are not used
            }
            String[] parts = request == null ? new String[0] : request.split(" ");
            boolean found = parts.length >= 2 && "GET".equals(parts[0]) && isDiagnose(parts[1]);
            String body = found ? buildDiagnoseReport()
                    : "<html><body><h1>404 Not Found</h1></body></html>\n";
            byte[] bytes = body.getBytes("UTF-8");
            String head = "HTTP/1.0 " + (found ? "200 OK" : "404 Not Found") + "\r\n"
                    + "Content-Type: text/html; charset=utf-8\r\n"
                    + "Content-Length: " + bytes.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream out = client.getOutputStream();
            out.write(head.getBytes("ISO-8859-1"));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "admin request: " + e);
        } finally {
            closeQuietly(client);
        }
    }

    private static boolean isDiagnose(String target) {
        int q = target.indexOf('?');
        if (q < 0 || !DIAGNOSE_PATH.equals(target.substring(0, q))) {
            return false;
        }
        for (String param : target.substring(q + 1).split("&")) {
            if (param.equals("diagnose") || param.startsWith("diagnose=")) {
                return true;
            }
        }
        return false;
    }

    /** The report from our own state; the diagnose percent moves 0 to 100 as rows are built. */
    private static String buildDiagnoseReport() {
        sDiagnosePercent = 0;
        String[][] rows;
        synchronized (ActAPI.class) {
            Integer alternates = sAlternates.get(String.valueOf(sRegionHost));
            rows = new String[][] {
                {"Device ID", sDeviceId},
                {"Product code", sProductCode},
                {"App ID", sAppId},
                {"User name", sUserName},
                {"Device info", sOsName + " " + sOsVersion + " " + sDevice},
                {"Region hostname", sRegionHost},
                {"Service", sService},
                {"VPN connected", String.valueOf(ActVpnService.isConnected())},
                {"Acceleration", String.valueOf(sAcceleration)},
                {"Ad block", String.valueOf(sAdBlock)},
                {"Proxy", sProxyOn ? "on" : "off"},
                {"Bypass hosts", TextUtils.join(", ", sBypassHosts)},
                {"Application class", sApplicationClass},
                {"Alternate servers tried", String.valueOf(alternates == null ? 0 : alternates)},
            };
        }
        StringBuilder html = new StringBuilder(
                "<html><head><title>Diagnostics</title></head><body>\n<h1>Diagnostics</h1>\n<table>\n");
        for (int i = 0; i < rows.length; i++) {
            html.append("<tr><th>").append(TextUtils.htmlEncode(rows[i][0])).append("</th><td>")
                    .append(rows[i][1] == null ? "(none)" : TextUtils.htmlEncode(rows[i][1]))
                    .append("</td></tr>\n");
            sDiagnosePercent = (i + 1) * 100 / rows.length;
        }
        html.append("</table>\n</body></html>\n");
        sDiagnosePercent = 100;
        return html.toString();
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
