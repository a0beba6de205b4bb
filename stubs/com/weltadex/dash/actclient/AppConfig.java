/*
 * Stand-in for the maker's VPN engine client: the per-device app config the maker's server hands
 * out. Here it is read from app_config.json in the app's files folder, if present.
 */
package com.weltadex.dash.actclient;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AppConfig {
    private static final String TAG = "AppConfig";
    private static final String FILE_NAME = "app_config.json";

    // null until init finds a readable file: every getter then answers its default
    private static volatile JSONObject sConfig;

    private AppConfig() { }

    /** Re-reads app_config.json from context.getFilesDir() on every call. */
    public static void init(Context context, String codecId) {
        JSONObject config = null;
        File file = context == null ? null : new File(context.getFilesDir(), FILE_NAME);
        if (file != null && file.isFile()) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                config = new JSONObject(ActAPI.readAll(in));
            } catch (IOException | JSONException e) {
                Log.w(TAG, "unreadable " + FILE_NAME + ": " + e);
                config = null;
            } finally {
                ActAPI.closeQuietly(in);
            }
        }
        Log.d(TAG, "init for " + codecId + (config == null ? ": no config" : ": config loaded"));
        sConfig = config;
    }

    public static String getString(String key, String def) {
        JSONObject c = sConfig;
        if (c == null || key == null || c.isNull(key)) {
            return def;
        }
        return c.optString(key, def);
    }

    public static int getInt(String key, int def) {
        JSONObject c = sConfig;
        if (c == null || key == null || c.isNull(key)) {
            return def;
        }
        return c.optInt(key, def);
    }

    public static JSONArray getJSArray(String key, JSONArray def) {
        JSONObject c = sConfig;
        JSONArray a = (c == null || key == null) ? null : c.optJSONArray(key);
        return a != null ? a : def;
    }
}
