package com.syvovan.share;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric as Android does (GlobalApplication, then
 * MainActivity, with -Durl=... as a VIEW intent), runs its boot and prints what it did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = AppHarness.launch(intent).get();
        boolean gone = AppHarness.boot(activity);
        System.out.println("launch mode: " + GlobalApplication.launchMode);
        System.out.println("WebView loaded: "
            + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        System.out.println("boot overlay gone: " + gone);
        System.out.println("pending deep links: " + DeepLinkStore.getItems(activity));
        System.out.println("NativePlugin.test: " + AppHarness.call(activity, "test", "{}"));
    }
}
