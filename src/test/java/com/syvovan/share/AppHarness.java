/*
 * Drives the app under Robolectric the way the system and the page would. launch builds
 * MainActivity through its full setup. boot pumps the main looper until the boot overlay leaves
 * the decor view. call posts a plugin message to the WebView's androidBridge interface, drains the
 * loopers, then reads the reply back from the last script the WebView evaluated. Tests launch
 * first, usually boot, then call.
 */
package com.syvovan.share;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as Android does and calls NativePlugin as the page's JavaScript does. */
final class AppHarness {
    private AppHarness() {
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    /** Runs the main looper in 50 ms steps until the boot overlay is gone, 10 s at most. */
    static boolean boot(MainActivity activity) throws InterruptedException {
        // 200 steps of 50 ms give the 10 s limit in looper time, and the real sleep lets
        // background threads make progress between steps.
        for (int i = 0; i < 200 && overlayShown(activity); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return !overlayShown(activity);
    }

    static boolean overlayShown(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            // The overlay is recognised only by an elevation of exactly 100, and every other decor
            // child is ignored.
            if (child.getElevation() == 100f) {
                return true;
            }
        }
        return false;
    }

    /** Posts a plugin call to androidBridge and returns the object handed to fromNative. */
    static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"NativePlugin\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // The plugin runs on the Bridge's private handlerThread, reached by reflection. The idles
        // go main, worker, main, so that work posted between the two threads has run before the
        // last evaluated script is read.
        Field field = Bridge.class.getDeclaredField("handlerThread");
        field.setAccessible(true);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(((HandlerThread) field.get(activity.getBridge())).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The reply is the argument of the last evaluated call, cut from just after its first '('
        // to just before its last ')'. For f({"success":true}) that gives {"success":true}.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
