/*
 * Exposes Android features to the web layer as a Capacitor plugin. Each public method reads its
 * arguments from a PluginCall and settles it with a JSObject or a rejection message. The sound
 * switch has shared state: the on/off choice is kept in private SharedPreferences, and the
 * soundUsesAudioManagerFallback flag records whether the current mute went through the system
 * music stream. load, setSoundEnabled and the resume and pause hooks all go through
 * applyWebViewAudioMuted, which keeps that flag and the stream in step. Other methods handle
 * window colours and flags, safe-area insets, package and version data, attribution and push data,
 * clipboard and links, a deep-link queue, and a token kept in an older SQLite store.
 */
package com.syvovan.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import analytics.adjust.AdjustManager;
import analytics.adjust.AppInitializer;
import analytics.adjust.LaunchIntentHandler;

import java.io.File;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativePlugin")
public class NativePlugin extends Plugin {
    private static final String TAG = "NativePlugin";
    /**
     * One preferences file holds only the sound flag, and every reader treats a missing value as
     * true, meaning sound is on.
     */
    private static final String PREFS_NAME = "native_plugin_prefs";
    private static final String KEY_SOUND_ENABLED = "sound_enabled";
    /**
     * These three constants locate the legacy token: a database file found via getDatabasePath, a
     * key/value table, and a key made by joining getAppId() and the suffix with no separator, so
     * an app id of a.b gives the key a.bjwtToken.
     */
    private static final String COCOS_STORAGE_DATABASE = "jsb.sqlite";
    private static final String COCOS_STORAGE_TABLE = "data";
    private static final String COCOS_JWT_TOKEN_SUFFIX = "jwtToken";

    /**
     * 为 true 时表示当前静音通过 AudioManager 完成，恢复有声须通过 AudioManager。
     */
    private boolean soundUsesAudioManagerFallback = false;

    /**
     * 设置导航栏颜色
     *
     * @param call 插件调用，包含 color 参数（格式：#RRGGBB）
     */
    @PluginMethod
    public void setNavigationBarColor(PluginCall call) {
        String color = call.getString("color");

        // The pattern takes exactly six hex digits after the hash, so #1A2b3C passes while #FFF or
        // the eight-digit #80FFFFFF are rejected before Color.parseColor sees them.
        if (color == null || !color.matches("^#[0-9a-fA-F]{6}$")) {
            call.reject("参数 color 必须为 #RRGGBB");
            return;
        }

        try {
            final int parsedColor = Color.parseColor(color);
            // Window and view changes must run on the UI thread, and the call resolves there, so
            // the JavaScript promise settles only after the colours are applied.
            getActivity().runOnUiThread(() -> {
                applyNativeNavigationBackground(parsedColor);
                Log.i(TAG, "navigation background applied color=" + color);
                JSObject ret = new JSObject();
                ret.put("value", true);
                call.resolve(ret);
            });
        } catch (Exception e) {
            call.reject("设置导航栏颜色失败: " + e.getMessage(), e);
        }
    }

    /** 将窗口背景、导航栏以及 WebView 与其各级父视图的背景统一设为指定颜色。 */
    private void applyNativeNavigationBackground(int color) {
        Window window = getActivity().getWindow();
        // The colour is set on the window drawable, the navigation bar and the decor view, so no
        // default background shows through around the bar.
        window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(color));
        window.setNavigationBarColor(color);
        window.getDecorView().setBackgroundColor(color);
        // From Android Q the system may draw a contrast scrim over the navigation bar, which would
        // change the colour seen; turning enforcement off keeps the exact colour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }
        // Starting at the WebView, the loop colours each ancestor view until the chain reaches the
        // top.
        if (getBridge() != null && getBridge().getWebView() != null) {
            View current = getBridge().getWebView();
            while (current != null) {
                current.setBackgroundColor(color);
                android.view.ViewParent parent = current.getParent();
                // The top of the hierarchy has a parent that is not a View, so current becomes
                // null and the loop ends there.
                current = parent instanceof View ? (View) parent : null;
            }
        }
    }

    /**
     * Applies the sound setting to the WebView. Uses WebViewCompat.setAudioMuted when the
     * MUTE_AUDIO feature is supported; otherwise tries WebView.setAudioMuted via reflection
     * and falls back to muting STREAM_MUSIC through AudioManager. Returns the strategy used.
     */
    private String applyWebViewAudioMuted(boolean enabled) {
        // The public flag means sound enabled, so it is inverted here; enabled=false gives
        // muted=true.
        boolean muted = !enabled;
        boolean muteAudioSupported = WebViewFeature.isFeatureSupported(WebViewFeature.MUTE_AUDIO);
        Log.i(TAG, "applySound muted=" + muted + " MUTE_AUDIO=" + muteAudioSupported);
        // With no WebView the system music stream is the only control left; the flag is set so a
        // later switch to another strategy first undoes this stream mute.
        if (getBridge() == null || getBridge().getWebView() == null) {
            Log.w(TAG, "bridge/webView null, fallback AudioManager");
            soundUsesAudioManagerFallback = true;
            setStreamMuted(muted);
            return "audioManager";
        }
        WebView wv = getBridge().getWebView();
        if (muteAudioSupported) {
            // An earlier fallback may have left STREAM_MUSIC muted; without this unmute, turning
            // sound back on through WebViewCompat would still leave the stream silent.
            if (soundUsesAudioManagerFallback) {
                setStreamMuted(false);
            }
            soundUsesAudioManagerFallback = false;
            // The mute runs posted to the WebView, so the returned strategy name reports the path
            // chosen, not that the mute has happened yet.
            wv.post(() -> {
                WebViewCompat.setAudioMuted(wv, muted);
                Log.i(TAG, "WebViewCompat.setAudioMuted muted=" + muted);
            });
            return "webviewCompat";
        } else {
            // Here the choice between reflection and AudioManager is made inside the posted task,
            // so the flag changes after this method has returned.
            wv.post(() -> {
                if (applyMuteByReflection(wv, muted)) {
                    if (soundUsesAudioManagerFallback) {
                        setStreamMuted(false);
                    }
                    soundUsesAudioManagerFallback = false;
                } else {
                    // Reflection failed, so the stream is set directly, and the flag marks that
                    // pause and later strategy changes must unmute it.
                    soundUsesAudioManagerFallback = true;
                    setStreamMuted(muted);
                }
            });
            return "reflectionOrAudioManager";
        }
    }

    private boolean applyMuteByReflection(WebView wv, boolean muted) {
        try {
            // Any lookup or invocation failure, such as a missing method, lands in the catch and
            // returns false, which selects the AudioManager path.
            wv.getClass().getMethod("setAudioMuted", boolean.class).invoke(wv, muted);
            Log.i(TAG, "WebView.setAudioMuted via reflection muted=" + muted);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "reflection setAudioMuted unavailable: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // The stored preference defaults to sound on, so nothing is done unless the user turned
        // sound off; passing false to the helper means muted.
        if (!getPrefs().getBoolean(KEY_SOUND_ENABLED, true)) {
            applyWebViewAudioMuted(false);
        }
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // 使用 AudioManager 兜底静音时，进入后台前暂时恢复 STREAM_MUSIC
        if (soundUsesAudioManagerFallback) {
            setStreamMuted(false);
            Log.i(TAG, "pause: temporarily unmute STREAM_MUSIC");
        }
    }

    /** 兜底：通过 AudioManager 静音或恢复 STREAM_MUSIC */
    private void setStreamMuted(boolean muted) {
        try {
            // A null service makes this a silent no-op, and any exception is only logged, so
            // callers never see a failure from here.
            android.media.AudioManager am = (android.media.AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // The flags value 0 asks for no volume UI and no feedback sound while the mute state
            // changes.
            am.adjustStreamVolume(
                android.media.AudioManager.STREAM_MUSIC,
                muted
                    ? android.media.AudioManager.ADJUST_MUTE
                    : android.media.AudioManager.ADJUST_UNMUTE,
                0
            );
            Log.i(TAG, "AudioManager STREAM_MUSIC muted=" + muted);
        } catch (Exception e) {
            Log.w(TAG, "AudioManager mute failed: " + e.getMessage());
        }
    }

    /**
     * 设置应用音频开关
     *
     * @param call 插件调用，包含 enabled 布尔参数
     */
    @PluginMethod
    public void setSoundEnabled(PluginCall call) {
        Boolean enabled = call.getBoolean("enabled");
        if (enabled == null) {
            call.reject("参数 enabled 缺失");
            return;
        }

        try {
            SharedPreferences prefs = getPrefs();
            // The choice is saved before it is applied, so load and handleOnResume use it even if
            // the mute is still pending on the WebView.
            prefs.edit().putBoolean(KEY_SOUND_ENABLED, enabled).apply();
            String strategy = applyWebViewAudioMuted(enabled);
            JSObject result = new JSObject();
            result.put("value", enabled);
            result.put("strategy", strategy);
            // Feature support is reported apart from the strategy, so callers can see why the
            // reflection or AudioManager path was taken.
            result.put("muteAudioSupported", WebViewFeature.isFeatureSupported(WebViewFeature.MUTE_AUDIO));
            call.resolve(result);
        } catch (Exception e) {
            call.reject("设置音频开关失败: " + e.getMessage(), e);
        }
    }

    /**
     * 获取应用音频开关
     *
     * @param call 插件调用
     */
    @PluginMethod
    public void getSoundEnabled(PluginCall call) {
        try {
            SharedPreferences prefs = getPrefs();
            // An unset preference reads as true, matching the default used by load and
            // handleOnResume.
            boolean enabled = prefs.getBoolean(KEY_SOUND_ENABLED, true);
            JSObject result = new JSObject();
            result.put("value", enabled);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("读取音频开关失败: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void test(PluginCall call) {
        // Fixed message with no inputs or side effects.
        JSObject ret = new JSObject();
        ret.put("message", "Hello from Android native (NativePlugin.test)");
        call.resolve(ret);
    }

    @Override
    public void load() {
        super.load();
        // 按上次保存的偏好同步一次静音状态
        applyWebViewAudioMuted(getPrefs().getBoolean(KEY_SOUND_ENABLED, true));
    }

    private SharedPreferences getPrefs() {
        // Each call asks the context for the same named private file, so every reader and writer
        // shares one store.
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 获取包名（根据启动模式返回对应的包名）
     *
     * @param call 插件调用
     */
    @PluginMethod
    public void getPackageName(PluginCall call) {
        String packageName;

        // 根据启动模式获取包名
        switch (GlobalApplication.launchMode) {
            case 0:
                packageName = "com.syvovan.share";
                break;
            case 1:
                packageName = "com.a21.game";
                break;
            case 2:
                packageName = "com.syvovan.self";
                break;
            case 3:
                packageName = "com.syvovan.share";
                break;
            default:
                packageName = getAppId();
                break;
        }

        JSObject ret = new JSObject();
        ret.put("value", packageName);
        call.resolve(ret);
    }

    /**
     * 获取应用版本号
     *
     * @param call 插件调用
     */
    @PluginMethod
    public void getVersionCode(PluginCall call) {
        // If the lookup fails the exception is only printed and the call still resolves with 1,
        // never rejecting.
        long versionCode = 1;
        PackageManager packageManager = getActivity().getPackageManager();

        try {
            // From Android P getLongVersionCode returns the full 64-bit code; older versions only
            // have the int versionCode field.
            versionCode = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ?
                    packageManager.getPackageInfo(getAppId(), 0).getLongVersionCode() :
                    packageManager.getPackageInfo(getAppId(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSObject ret = new JSObject();
        ret.put("value", versionCode);
        call.resolve(ret);
    }

    /**
     * 获取应用版本号
     *
     * @param call 插件调用
     */
    @PluginMethod
    public void getVersionName(PluginCall call) {
        try {
            // Unlike getVersionCode, a failed lookup here rejects the call instead of resolving
            // with a default.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getAppId(), 0);
            JSObject ret = new JSObject();
            ret.put("value", pInfo.versionName);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("获取应用版本号失败: " + e.getMessage(), e);
        }
    }

    /**
     * 是否 Debug 构建（始终返回 false）。
     */
    @PluginMethod
    public void isDebugBuild(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("value", false);
        call.resolve(ret);
    }

    /**
     * 设置 Firebase userId。
     *
     * @param call 需包含非空参数 userId
     */
    @PluginMethod
    public void setFirebaseUserId(PluginCall call) {
        String userId = call.getString("userId");
        // Whitespace-only ids are rejected, and surrounding spaces are stripped, so " 42 " is
        // stored as "42".
        if (userId == null || userId.trim().isEmpty()) {
            call.reject("userId 不能为空");
            return;
        }
        try {
            AppInitializer.setUserId(getContext(), userId.trim());
            JSObject ret = new JSObject();
            ret.put("value", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("设置 Firebase userId 失败: " + e.getMessage(), e);
        }
    }

    /**
     * 获取设备标识
     */
    @PluginMethod
    public void getIMEI(PluginCall call) {
        try {
            // Whatever DeviceIdentifier.generateDeviceId returns is passed on unchanged, and any
            // exception rejects the call.
            String deviceId = DeviceIdentifier.generateDeviceId(getContext());
            JSObject ret = new JSObject();
            ret.put("value", deviceId);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("获取设备标识失败: " + e.getMessage(), e);
        }
    }

    /**
     * 不支持安装 APK，始终返回失败。
     *
     * @param call 插件调用
     */
    @PluginMethod
    public void downloadAndInstallApk(PluginCall call) {
        call.reject("APK install is not supported", "APK_UPDATE_FAILED");
    }

    /**
     * 设置是否保持屏幕常亮。
     */
    @PluginMethod
    public void setKeepScreenOn(PluginCall call) {
        Boolean enabled = call.getBoolean("enabled");
        if (enabled == null) {
            call.reject("参数 enabled 缺失");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity 不可用");
            return;
        }

        // Window flags must change on the UI thread; the call resolves there with the requested
        // value.
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            if (enabled) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            JSObject ret = new JSObject();
            ret.put("value", enabled);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void getSafeAreaInsets(PluginCall call) {
        JSObject result;
        try {
            // The raw root insets, resources and WebView go to SafeAreaInsets for adjustment, and
            // the display density is passed to its conversion step.
            WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(
                getActivity().getWindow().getDecorView()
            );
            float density = getContext().getResources().getDisplayMetrics().density;
            result = SafeAreaInsets.toJsObject(
                SafeAreaInsets.getAdjustedInsets(
                    windowInsets,
                    getContext().getResources(),
                    getBridge() != null ? getBridge().getWebView() : null
                ),
                density
            );
        } catch (Exception e) {
            // Any failure still resolves, with zero on all four sides, so callers always receive a
            // result.
            e.printStackTrace();
            result = new JSObject();
            result.put("top", 0);
            result.put("bottom", 0);
            result.put("left", 0);
            result.put("right", 0);
        }
        call.resolve(result);
    }

    /**
     * 读取并消费 Google Push 启动消息，有消息时返回其 message_id 与 date。
     */
    @PluginMethod
    public void consumeGooglePushMessage(PluginCall call) {
        JSObject ret = new JSObject();
        // With no message the call resolves with an empty object; opt returns null for a missing
        // key.
        JSONObject message = LaunchIntentHandler.consumeMessage(getContext());
        if (message != null) {
            ret.put("message_id", message.opt("message_id"));
            ret.put("date", message.opt("date"));
        }
        call.resolve(ret);
    }

    /**
     * 获取登录归因数据和推送 Token
     */
    @PluginMethod
    public void getLoginAttribution(PluginCall call) {
        try {
            String apkData = ApkPayloadHelper.readCommentFromApk(getContext());
            if (apkData == null) {
                apkData = "";
            }
            String inviterId = "";
            String channelSource = "";
            // Only in launch mode 2 is the APK data split, and at its first underscore only:
            // "123_ads_x" gives inviterId "123" and channelSource "ads_x", while "_x" gives an
            // empty inviterId.
            if (GlobalApplication.launchMode == 2 && apkData.contains("_")) {
                String[] parts = apkData.split("_", 2);
                inviterId = parts.length > 0 && parts[0] != null ? parts[0] : "";
                channelSource = parts.length > 1 && parts[1] != null ? parts[1] : "";
            }
            Log.i(TAG, "getLoginAttribution inviter apkData=" + apkData + " inviterId=" + inviterId + " channelSource=" + channelSource);

            // Each value is turned from null into an empty string, so the result always holds six
            // string fields.
            String afData = AdjustManager.getInstance().getAttributionJson();
            if (afData == null) {
                afData = "";
            }

            String adjustId = AdjustManager.getInstance().getAdid();
            if (adjustId == null) {
                adjustId = "";
            }

            String googlePushToken = AppInitializer.getPushToken();
            if (googlePushToken == null) {
                googlePushToken = "";
            }

            JSObject ret = new JSObject();
            ret.put("apkData", apkData);
            ret.put("inviterId", inviterId);
            ret.put("channelSource", channelSource);
            ret.put("afData", afData);
            ret.put("adjustId", adjustId);
            ret.put("googlePushToken", googlePushToken);
            Log.i(TAG, "getLoginAttribution=" + ret);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("获取登录归因失败: " + e.getMessage(), e);
        }
    }

    /**
     * 复制文本到剪贴板
     *
     * @param call 插件调用，包含 text 参数
     */
    @PluginMethod
    public void copyTextToClipboard(PluginCall call) {
        String text = call.getString("text");

        // Only empty text is rejected; whitespace is copied unchanged because the text is not
        // trimmed.
        if (text == null || text.isEmpty()) {
            call.reject("文本不能为空");
            return;
        }

        try {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is the fixed word text; only the content comes from the caller.
            ClipData clip = ClipData.newPlainText("text", text);
            clipboard.setPrimaryClip(clip);

            JSObject ret = new JSObject();
            ret.put("value", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("复制文本失败: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void openExternalUrl(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("url 不能为空");
            return;
        }
        // The scheme is not checked, so any string that parses is handed to ACTION_VIEW.
        final String trimmed = url.trim();
        final Uri uri;
        try {
            uri = Uri.parse(trimmed);
        } catch (Exception e) {
            call.reject("url 无效: " + e.getMessage(), e);
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity 不可用，无法打开外链");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // The first try launches from the activity; an exception such as having no
                // matching handler moves to the chooser path.
                getActivity().startActivity(intent);
                JSObject ret = new JSObject();
                ret.put("value", true);
                call.resolve(ret);
            } catch (Exception e) {
                // 失败时改用选择器在新任务中打开
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // The chooser is started from getContext(), which need not be an Activity, so
                    // both intents carry FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent chooser = Intent.createChooser(intent, null);
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(chooser);
                    JSObject ret = new JSObject();
                    ret.put("value", true);
                    call.resolve(ret);
                } catch (Exception e2) {
                    call.reject("打开链接失败: " + e2.getMessage(), e2);
                }
            }
        });
    }

    @PluginMethod
    public void getPendingDeepLinks(PluginCall call) {
        // The stored items are returned as one JSON array under items, with no changes made to the
        // store here.
        org.json.JSONArray items = DeepLinkStore.getItems(getContext());
        JSObject ret = new JSObject();
        ret.put("items", items);
        call.resolve(ret);
    }

    @PluginMethod
    public void ackDeepLink(PluginCall call) {
        // A missing id becomes an empty string, and value reports whatever removeById returns for
        // it.
        String id = call.getString("id", "").trim();
        boolean removed = DeepLinkStore.removeById(getContext(), id);
        JSObject ret = new JSObject();
        ret.put("value", removed);
        call.resolve(ret);
    }

    @PluginMethod
    public void getLegacyJwtToken(PluginCall call) {
        File databaseFile = getContext().getDatabasePath(COCOS_STORAGE_DATABASE);
        // A missing database file means there is no legacy token, so the call resolves with an
        // empty string instead of rejecting.
        if (!databaseFile.exists()) {
            JSObject ret = new JSObject();
            ret.put("value", "");
            call.resolve(ret);
            return;
        }

        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            // Read-only mode prevents this lookup from changing the file.
            database = SQLiteDatabase.openDatabase(
                databaseFile.getAbsolutePath(),
                null,
                SQLiteDatabase.OPEN_READONLY
            );
            // The limit "1" returns at most one row, even if the key occurs more than once.
            cursor = database.query(
                COCOS_STORAGE_TABLE,
                new String[] { "value" },
                "key = ?",
                new String[] { getAppId() + COCOS_JWT_TOKEN_SUFFIX },
                null,
                null,
                null,
                "1"
            );
            String token = "";
            if (cursor.moveToFirst()) {
                token = cursor.getString(cursor.getColumnIndexOrThrow("value"));
            }
            JSObject ret = new JSObject();
            // A SQL NULL in the value column reads back as null and is returned as an empty
            // string.
            ret.put("value", token != null ? token : "");
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("读取旧版登录状态失败: " + e.getMessage(), e);
        } finally {
            // The cursor is closed before the database that owns it, on both the success and the
            // failure paths.
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    @PluginMethod
    public void clearLegacyJwtToken(PluginCall call) {
        File databaseFile = getContext().getDatabasePath(COCOS_STORAGE_DATABASE);
        // With no database file there is nothing to clear, so this counts as success.
        if (!databaseFile.exists()) {
            JSObject ret = new JSObject();
            ret.put("value", true);
            call.resolve(ret);
            return;
        }

        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(
                databaseFile.getAbsolutePath(),
                null,
                SQLiteDatabase.OPEN_READWRITE
            );
            // All rows with the token key are deleted, and the call resolves true even when none
            // matched.
            database.delete(
                COCOS_STORAGE_TABLE,
                "key = ?",
                new String[] { getAppId() + COCOS_JWT_TOKEN_SUFFIX }
            );
            JSObject ret = new JSObject();
            ret.put("value", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("清理旧版登录状态失败: " + e.getMessage(), e);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }
}
