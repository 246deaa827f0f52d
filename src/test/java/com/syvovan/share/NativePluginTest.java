/*
 * Exercises NativePlugin through the bridge one method at a time against a freshly launched
 * MainActivity. Each test checks both the reply and the Android state the call changes: audio
 * mute, window and view colours, the screen-on flag, insets, app info, device id, clipboard,
 * outgoing intents, a legacy SQLite token and the APK install refusal. data asserts success and
 * unwraps the data object, while assertRejected only checks that success is false. That lets bad
 * options be tested right next to valid ones.
 */
package com.syvovan.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own activity; the
     * controller is kept for pause and resume.
     */
    private final ActivityController<MainActivity> controller = AppHarness.launch(new Intent(Intent.ACTION_MAIN));
    private final MainActivity activity = controller.get();

    private JSONObject data(String method, String options) throws Exception {
        JSONObject reply = AppHarness.call(activity, method, options);
        // The whole reply serves as the assertion message, so a failure shows its error.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    private void assertRejected(String method, String options) throws Exception {
        assertFalse(AppHarness.call(activity, method, options).getBoolean("success"));
    }

    @Test
    public void soundSettingMutesAndFollowsPauseAndResume() throws Exception {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        assertTrue(data("getSoundEnabled", "{}").getBoolean("value"));
        JSONObject set = data("setSoundEnabled", "{\"enabled\":false}");
        assertFalse(set.getBoolean("value"));
        // The reply names the strategy it used, and the mute lands on the music stream.
        assertEquals("reflectionOrAudioManager", set.getString("strategy"));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertFalse(data("getSoundEnabled", "{}").getBoolean("value"));

        // Muting is lifted on pause and restored on resume once posted work runs, which is why the
        // looper is idled before the check.
        controller.pause();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // Options without enabled are refused.
        assertRejected("setSoundEnabled", "{}");
    }

    @Test
    public void navigationBarColor() throws Exception {
        assertTrue(data("setNavigationBarColor", "{\"color\":\"#112233\"}").getBoolean("value"));
        // #112233 has no alpha, so it is taken as opaque 0xFF112233.
        int color = 0xFF112233;
        assertEquals(color, activity.getWindow().getNavigationBarColor());
        assertEquals(color, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        WebView webView = activity.getBridge().getWebView();
        assertEquals(color, shadowOf(webView).getBackgroundColor());
        // Walks every ancestor of the WebView up to the root, and each must carry the same colour,
        // not just the window.
        for (View view = (View) webView.getParent(); view != null;
             view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            assertEquals(color, ((ColorDrawable) view.getBackground()).getColor());
        }
        // A colour with alpha, a colour name and a missing color are all refused.
        assertRejected("setNavigationBarColor", "{\"color\":\"#80112233\"}");
        assertRejected("setNavigationBarColor", "{\"color\":\"red\"}");
        assertRejected("setNavigationBarColor", "{}");
    }

    @Test
    public void keepScreenOn() throws Exception {
        data("setKeepScreenOn", "{\"enabled\":true}");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        data("setKeepScreenOn", "{\"enabled\":false}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertRejected("setKeepScreenOn", "{}");
    }

    @Test
    public void safeAreaInsetsAnswerAndFollowTheWindow() throws Exception {
        JSONObject insets = data("getSafeAreaInsets", "{}");
        assertTrue(insets.has("top") && insets.has("bottom") && insets.has("left") && insets.has("right"));

        View decor = activity.getWindow().getDecorView();
        WebView webView = activity.getBridge().getWebView();
        // Dispatches an IME inset of 100 at the bottom through the decor view, as a shown keyboard
        // would.
        ViewCompat.dispatchApplyWindowInsets(decor, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 100))
            .setVisible(WindowInsetsCompat.Type.ime(), true).build());
        shadowOf(Looper.getMainLooper()).idle();
        // The page is told through a safeareainsetchange event, and the WebView shrinks by the
        // keyboard height, clamped at 0 when the decor is shorter than 100.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("safeareainsetchange"));
        assertEquals(Math.max(0, decor.getHeight() - 100), webView.getLayoutParams().height);
    }

    @Test
    public void appInfo() throws Exception {
        // Expected values come from the test build: version code 1, name 1.0, not debuggable.
        assertEquals(1, data("getVersionCode", "{}").getInt("value"));
        assertEquals("1.0", data("getVersionName", "{}").getString("value"));
        assertFalse(data("isDebugBuild", "{}").getBoolean("value"));
    }

    @Test
    public void deviceIdIsStableHex() throws Exception {
        String id = data("getIMEI", "{}").getString("value");
        // The id is 32 lowercase hex digits and is the same on a second call.
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, data("getIMEI", "{}").getString("value"));
    }

    @Test
    public void clipboardAndExternalUrl() throws Exception {
        data("copyTextToClipboard", "{\"text\":\"hello\"}");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Empty text is refused.
        assertRejected("copyTextToClipboard", "{\"text\":\"\"}");

        // The URL is trimmed and opened as a browsable VIEW intent, while a blank one is refused.
        data("openExternalUrl", "{\"url\":\" https://example.com/a \"}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/a", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertRejected("openExternalUrl", "{\"url\":\" \"}");
    }

    @Test
    public void legacyJwtToken() throws Exception {
        // With no jsb.sqlite, the token reads as empty and clearing still reports true.
        assertEquals("", data("getLegacyJwtToken", "{}").getString("value"));
        assertTrue(data("clearLegacyJwtToken", "{}").getBoolean("value"));
        activity.getDatabasePath("jsb.sqlite").getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(activity.getDatabasePath("jsb.sqlite"), null)) {
            db.execSQL("CREATE TABLE data (key TEXT PRIMARY KEY, value TEXT)");
            // The row's key is the package name followed by jwtToken, in a data table of key and
            // value.
            db.execSQL("INSERT INTO data VALUES (?, ?)", new Object[] {"com.syvovan.sharejwtToken", "jwt1"});
        }
        assertEquals("jwt1", data("getLegacyJwtToken", "{}").getString("value"));
        // Clearing removes the row, so the next read is empty again.
        assertTrue(data("clearLegacyJwtToken", "{}").getBoolean("value"));
        assertEquals("", data("getLegacyJwtToken", "{}").getString("value"));
    }

    @Test
    public void apkInstallIsRejected() throws Exception {
        // Without options the install fails with the APK_UPDATE_FAILED code.
        JSONObject reply = AppHarness.call(activity, "downloadAndInstallApk", "{}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("APK_UPDATE_FAILED", reply.getJSONObject("error").getString("code"));
    }
}
