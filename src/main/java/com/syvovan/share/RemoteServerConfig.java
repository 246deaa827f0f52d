/*
 * Refreshes the "serverUrl" stored in the "CapDevConfig" preferences from a remote JSON file. The
 * bundled capacitor.config.json server host decides whether the test or production CDN URL string
 * resource is fetched. The returned serverUrl is written only if it parses and begins with an http
 * or https scheme. A developer lock flag in the same preferences skips the whole update.
 */
package com.syvovan.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteServerConfig {

    /**
     * Performs blocking network I/O on the calling thread. Every failure is caught and logged,
     * leaving any previously stored serverUrl unchanged.
     */
    public static void updateServerUrl(Context context) {
        if (isServerUrlLocked(context)) {
            return;
        }
        try {
            String cdnUrl = resolveCdnUrlResource(context);
            String json = fetchRemoteJson(cdnUrl);
            String serverUrl = parseServerUrl(json);
            if (!isValidUrl(serverUrl)) {
                Log.w("RemoteServerConfig", "CDN 返回的 serverUrl 无效: " + serverUrl);
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences(
                    "CapDevConfig",
                    Context.MODE_PRIVATE
            );
            prefs.edit().putString("serverUrl", serverUrl).apply();
            Log.i("RemoteServerConfig", "已更新 serverUrl: " + serverUrl);
        } catch (Exception e) {
            Log.w("RemoteServerConfig", "拉取远程 server.json 失败，沿用本地缓存或默认配置", e);
        }
    }

    /**
     * @return true 表示已锁定开发用 serverUrl，不应再拉取 CDN 覆盖 serverUrl
     */
    public static boolean isServerUrlLocked(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("CapDevConfig", Context.MODE_PRIVATE);
        return prefs.getBoolean("devServerUrlLocked", false);
    }

    /**
     * 从 capacitor.config.json 的 server.url 解析环境，
     * 映射到 server.json 的线上地址。
     */
    private static String resolveCdnUrlResource(Context context)
            throws IOException, JSONException {
        // Throws if the asset, its "server" object, or its "url" string is missing. A URL with no
        // host resolves to the production URL.
        String json = readAssetText(context, "capacitor.config.json");
        JSONObject server = new JSONObject(json).getJSONObject("server");
        Uri uri = Uri.parse(server.getString("url").trim());
        String host = uri.getHost();
        return context.getString(isTestHost(host) ? StringIds.testServerUrlId : StringIds.prodServerUrlId);
    }

    private static boolean isTestHost(String host) {
        if (null == host) {
            return false;
        }
        // The host must equal the domain or end with it after a dot. "api.staging.example" counts
        // as a test host; "staging.example.com" does not.
        return host.equals("staging.example")
                || host.endsWith(".staging.example");
    }

    /**
     * Each of the connect and read timeouts is 5000 ms. The connection is disconnected in finally,
     * even when an exception is thrown.
     */
    private static String fetchRemoteJson(String urlString) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("GET");
        connection.setInstanceFollowRedirects(true);
        try {
            int status = connection.getResponseCode();
            // A non-2xx response reads the error stream so the body can go into the exception
            // message.
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            if (stream == null) {
                throw new IllegalStateException("HTTP " + status + "，无响应体");
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                // Lines are joined without separators, which is harmless for JSON.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    sb.append(line);
                }
            }
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("HTTP " + status + ": " + sb);
            }
            return sb.toString();
        } finally {
            connection.disconnect();
        }
    }

    private static String parseServerUrl(String json) throws JSONException {
        JSONObject payload = new JSONObject(json);
        if (!payload.has("serverUrl")) {
            throw new IllegalArgumentException("缺少 serverUrl 字段");
        }
        // Throws JSONException if the value cannot be read as a string. Surrounding whitespace is
        // removed before validation.
        return payload.getString("serverUrl").trim();
    }

    private static boolean isValidUrl(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith("https://") || url.startsWith("http://"));
    }

    private static String readAssetText(Context context, String assetName) throws IOException {
        try (InputStream stream = context.getAssets().open(assetName);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }
}
