/*
 * Checks start-up and the stores behind it: the boot overlay, the loaded page URL, the
 * notification permission, the frame animation's end callback, RemoteServerConfig fetching
 * server.json, and DeepLinkStore recording, listing, acknowledging and trimming VIEW links. The
 * fetch goes to a local HTTP server whose URL is injected through overridden string resources. The
 * server tests share a helper that seeds the cached URL in CapDevConfig prefs and returns what
 * stays cached. The deep-link tests go through the plugin calls the page would use.
 */
package com.syvovan.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void bootsAndAnswersBridgeCall() throws Exception {
        MainActivity activity = AppHarness.launch();
        // Child 1 of the decor view is taken as the overlay, and it must show the primary colour
        // before boot removes it.
        View overlay = ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(1);
        assertEquals(activity.getColor(ColorIds.primaryColorId), ((ColorDrawable) overlay.getBackground()).getColor());
        assertTrue(AppHarness.boot(activity));
        assertEquals("https://app.example.com", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // The first launch asks for POST_NOTIFICATIONS, and the second launch below must not ask
        // again.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        JSONObject reply = AppHarness.call(activity, "test", "{}");
        assertTrue(reply.getBoolean("success"));
        assertEquals("Hello from Android native (NativePlugin.test)", reply.getJSONObject("data").getString("message"));

        MainActivity again = AppHarness.launch();
        AppHarness.boot(again);
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void frameAnimationReportsItsEnd() throws Exception {
        StreamedFrameView view = new StreamedFrameView(RuntimeEnvironment.getApplication());
        AtomicInteger finished = new AtomicInteger();
        view.setOnPlaybackFinishedListener(finished::incrementAndGet);
        view.start();
        // Polls for up to 100 steps of 50 ms of looper time and stops as soon as the listener has
        // fired.
        for (int i = 0; i < 100 && finished.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Cancelling after the end and idling again must not report a second finish, so the count
        // stays at 1.
        view.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished.get());
    }

    /** Serves server.json on this machine and points both server.json URL strings at it. */
    private static Context serving(HttpServer server, int status, String body, AtomicInteger hits) {
        // Each request bumps hits, so callers can tell whether a fetch happened at all.
        server.createContext("/server.json", exchange -> {
            hits.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        // The caller binds port 0, so the OS picks a free port, and the URL is built from whatever
        // port it chose.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/server.json";
        Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
            app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                // Both server.json ids, production and test, return the local URL, so the fetch
                // reaches this server whichever one the code reads. Every other id falls through
                // to the real resources.
                return id == StringIds.prodServerUrlId || id == StringIds.testServerUrlId ? url : super.getString(id);
            }
        };
        // Only getResources is replaced. Prefs and services still come from the application, so
        // values written here are the ones MainActivity later reads.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    private static String updateWith(int status, String body, boolean locked) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger hits = new AtomicInteger();
        try {
            Context context = serving(server, status, body, hits);
            SharedPreferences prefs = context.getSharedPreferences("CapDevConfig", Context.MODE_PRIVATE);
            // commit rather than apply, so the seeded URL and lock flag are stored before
            // updateServerUrl reads them.
            prefs.edit().putString("serverUrl", "https://cached.example.com").putBoolean("devServerUrlLocked", locked).commit();
            RemoteServerConfig.updateServerUrl(context);
            // A locked URL must stop the fetch itself (0 requests); otherwise exactly one request
            // is made.
            assertEquals(locked ? 0 : 1, hits.get());
            return prefs.getString("serverUrl", "");
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void serverUrlFromServerJsonIsLoadedAtLaunchAndOnResume() throws Exception {
        assertEquals("https://new.example.com", updateWith(200, "{\"serverUrl\":\" https://new.example.com \"}", false));
        ActivityController<MainActivity> controller = AppHarness.launch(new Intent(Intent.ACTION_MAIN));
        AppHarness.boot(controller.get());
        assertEquals("https://new.example.com", shadowOf(controller.get().getBridge().getWebView()).getLastLoadedUrl());

        controller.get().getSharedPreferences("CapDevConfig", Context.MODE_PRIVATE).edit()
            .putString("serverUrl", "https://next.example.com").commit();
        // Pause then resume re-reads the cached URL and reloads the WebView when it has changed.
        controller.pause().resume();
        assertEquals("https://next.example.com", shadowOf(controller.get().getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void serverJsonThatCannotBeUsedKeepsTheCache() throws Exception {
        String cached = "https://cached.example.com";
        // Each of these keeps the cached URL: a locked URL, a body without serverUrl, an ftp URL,
        // and an HTTP 500 even with a valid body.
        assertEquals(cached, updateWith(200, "{\"serverUrl\":\"https://new.example.com\"}", true));
        assertEquals(cached, updateWith(200, "{\"other\":\"https://new.example.com\"}", false));
        assertEquals(cached, updateWith(200, "{\"serverUrl\":\"ftp://new.example.com\"}", false));
        assertEquals(cached, updateWith(500, "{\"serverUrl\":\"https://new.example.com\"}", false));
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static JSONArray pending(MainActivity activity) throws Exception {
        return AppHarness.call(activity, "getPendingDeepLinks", "{}").getJSONObject("data").getJSONArray("items");
    }

    @Test
    public void deepLinksAreRecordedListedAndAcknowledged() throws Exception {
        // Launching with a VIEW intent records the link, and each item carries url, id and a
        // positive receivedAt.
        ActivityController<MainActivity> controller = AppHarness.launch(view("com.syvovan.share://open/a"));
        MainActivity activity = controller.get();
        JSONObject item = pending(activity).getJSONObject(0);
        assertEquals("com.syvovan.share://open/a", item.getString("url"));
        assertTrue(item.getLong("receivedAt") > 0);

        // The scheme matches regardless of case, and the same link sent twice adds one entry, so a
        // plus b twice makes 2.
        controller.newIntent(view("COM.SYVOVAN.SHARE://open/b"));
        controller.newIntent(view("COM.SYVOVAN.SHARE://open/b"));
        assertEquals(2, pending(activity).length());

        String id = item.getString("id");
        // Acking answers true for a known id and for an unknown one alike; only a missing id gives
        // false.
        assertTrue(AppHarness.call(activity, "ackDeepLink", "{\"id\":\"" + id + "\"}").getJSONObject("data").getBoolean("value"));
        assertEquals(1, pending(activity).length());
        assertTrue(AppHarness.call(activity, "ackDeepLink", "{\"id\":\"unknown\"}").getJSONObject("data").getBoolean("value"));
        assertFalse(AppHarness.call(activity, "ackDeepLink", "{}").getJSONObject("data").getBoolean("value"));
        String last = pending(activity).getJSONObject(0).getString("id");
        AppHarness.call(activity, "ackDeepLink", "{\"id\":\"" + last + "\"}");
        // Acking the last item deletes the backing file in no-backup storage instead of leaving an
        // empty list.
        assertFalse(new File(activity.getNoBackupFilesDir(), "pending_deep_links.json").exists());
    }

    @Test
    public void deepLinkRules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An https link and a com.syvovan.share link without "//" are both refused.
        assertFalse(DeepLinkStore.recordViewIntent(context, view("https://open/a")));
        assertFalse(DeepLinkStore.recordViewIntent(context, view("com.syvovan.share:open")));
        for (int i = 0; i < 11; i++) {
            assertTrue(DeepLinkStore.recordViewIntent(context, view("com.syvovan.share://open/" + i)));
        }
        JSONArray items = DeepLinkStore.getItems(context);
        // Eleven links keep only the newest ten: /0 is dropped, so the list starts at /1.
        assertEquals(10, items.length());
        assertEquals("com.syvovan.share://open/1", items.getJSONObject(0).getString("url"));

        // A file that is not valid JSON reads as an empty list instead of failing.
        Files.write(new File(context.getNoBackupFilesDir(), "pending_deep_links.json").toPath(), "{not json".getBytes());
        assertEquals(0, DeepLinkStore.getItems(context).length());
    }
}
