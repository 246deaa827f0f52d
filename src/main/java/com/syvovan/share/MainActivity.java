/*
 * Runs a Capacitor bridge activity behind a full-screen startup overlay that plays a frame
 * animation while a background thread refreshes the stored server address. The overlay goes up in
 * load(), the animation ends on playback finish or after 3 s, and the code then waits up to 350 ms
 * for the config latch. After that it polls the WebView's load progress until it reaches 60 or 1.2
 * s pass, then fades the overlay out. A set of one-shot AtomicBoolean flags lets each stage run
 * only once per activity instance. The flags are never reset. The rest of the class keeps system
 * bars hidden, passes window insets to the WebView as safe-area CSS and reloads the WebView when
 * the stored URL changes.
 */
package com.syvovan.share;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import analytics.adjust.AdjustManager;
import analytics.adjust.LaunchIntentHandler;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BridgeActivity {

    private String serverUrl = "";
    /**
     * The flags below are only ever flipped from false to true with compareAndSet, so the first
     * caller wins and later calls return early.
     */
    private final AtomicBoolean overlayShown = new AtomicBoolean(false);
    private final AtomicBoolean overlayDismissed = new AtomicBoolean(false);
    private final AtomicBoolean webReadyWaitStarted = new AtomicBoolean(false);
    private final AtomicBoolean animationFinished = new AtomicBoolean(false);
    /**
     * Counted down exactly once, in the finally block of loadServerConfigInBackground, so waiters
     * are released even if the remote update throws.
     */
    private final CountDownLatch configLatch = new CountDownLatch(1);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FrameLayout overlayView;
    private StreamedFrameView frameView;
    private Runnable animationTimeoutRunnable;
    private Runnable webReadyCheckRunnable;
    private long webReadyDeadline;
    private Button actionButton;

    /**
     * Trims whitespace and strips every trailing slash before comparing, so "host/path//" and "
     * host/path" count as equal. A null on either side is never equal, not even null against null.
     */
    private static boolean urlsEqual(String a, String b) {
        if (a == null || b == null) return false;
        String na = a.trim().replaceAll("/+$", "");
        String nb = b.trim().replaceAll("/+$", "");
        return na.equals(nb);
    }

    private void loadServerConfig() {
        android.content.SharedPreferences prefs =
            getSharedPreferences("CapDevConfig", MODE_PRIVATE);
        String stored = prefs.getString("serverUrl", "");

        // A non-empty stored value overrides the bundled default. serverUrl is never left null,
        // because a null default URL becomes "".
        if (!stored.isEmpty()) {
            // 有存储值 - 直接使用
            this.config = new CapConfig.Builder(this)
                .setServerUrl(stored)
                .setAllowMixedContent(true)
                .setAllowNavigation(new String[]{"*"})
                .create();
            this.serverUrl = stored;
        } else {
            // 没有存储值，使用默认配置
            this.config = CapConfig.loadDefault(this);
            String configUrl = this.config.getServerUrl();
            this.serverUrl = configUrl != null ? configUrl : "";
        }
    }

    private void showBootstrapOverlay() {
        // The compareAndSet makes a second call a no-op, and setting the flag also releases the
        // splash screen's keep-on-screen condition.
        if (!overlayShown.compareAndSet(false, true)) return;
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        overlayView = new FrameLayout(this);
        overlayView.setBackgroundColor(getColor(ColorIds.primaryColorId));
        // The high elevation and bringChildToFront keep the overlay drawn above the WebView
        // content that the bridge adds to the same decor view.
        overlayView.setElevation(100f);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        decorView.addView(overlayView, params);
        decorView.bringChildToFront(overlayView);
    }

    private void awaitConfig() {
        try {
            // The boolean result is ignored, so after at most 350 ms the caller carries on whether
            // or not the config arrived.
            configLatch.await(350, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code higher up the thread can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private void startBootstrapAnimation() {
        // overlay 仍在且未关闭时，动画只启动一次，并带 3 秒超时。
        if (overlayView == null) return;
        if (overlayDismissed.get()) return;
        // A non-null frameView means the animation is already attached, so a repeated post cannot
        // stack a second one.
        if (frameView != null) return;

        bringOverlayToFront();
        Log.d("MainActivity", "attach bounded bootstrap frame animation");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        frameView = new StreamedFrameView(this);
        frameView.setOnPlaybackFinishedListener(this::onAnimationComplete);
        overlayView.addView(frameView, params);
        frameView.start();
        // Clears any earlier timeout before scheduling the 3000 ms one, so only one timeout
        // runnable is ever pending.
        cancelAnimationTimeout();
        animationTimeoutRunnable = this::onAnimationTimeout;
        mainHandler.postDelayed(animationTimeoutRunnable, 3000);
    }

    private void onAnimationComplete() {
        finishAnimation("animation-complete");
    }

    private void onAnimationTimeout() {
        finishAnimation("animation-timeout");
    }

    private void finishAnimation(String reason) {
        // Playback completion and the 3 s timeout can both arrive. Only the first gets past this
        // guard, and it also cancels the timeout.
        if (!animationFinished.compareAndSet(false, true)) return;
        cancelAnimationTimeout();
        Log.d("MainActivity", "bootstrap animation done, hold final logo: " + reason);
        // 停在最后一帧 logo，再等 serverUrl 拿到后进入（见 enterWhenReady -> waitThenEnter）。
        mainHandler.post(() -> enterApp(reason));
    }

    private void enterApp(String reason) {
        if (frameView != null) {
            // Cancelling stops playback. The view stays attached inside the overlay until
            // resetBootstrap releases it.
            frameView.cancel();
        }
        enterWhenReady(reason);
    }

    /**
     * 配置已拿到 → 直接开始 WebView 短等；没拿到 → 另起线程等配置，
     * 然后 runOnUiThread 再开始短等 WebView paint。
     */
    private void enterWhenReady(String reason) {
        // A count of zero means the background config thread has already finished, so there is
        // nothing to wait for.
        if (configLatch.getCount() == 0) {
            startWebReadyWait(reason);
            return;
        }
        // The wait of up to 350 ms happens on its own thread so the UI thread never blocks. The
        // result is passed back with runOnUiThread.
        new Thread(() -> waitThenEnter(reason), "wait-config-then-enter").start();
    }

    private void waitThenEnter(String reason) {
        awaitConfig();
        runOnUiThread(() -> onConfigReady(reason));
    }

    private void onConfigReady(String reason) {
        startWebReadyWait(reason);
    }

    private void startWebReadyWait(String reason) {
        // Reached from either branch of enterWhenReady, but the guard lets the polling start only
        // once.
        if (!webReadyWaitStarted.compareAndSet(false, true)) return;
        Log.d("MainActivity", "wait briefly for WebView paint after: " + reason);
        // Any newer stored URL is applied before polling begins, so the overlay stays over the
        // page reload.
        boolean serverChanged = reloadIfServerChanged();

        // Gives the WebView at most 1200 ms. At 50 ms per poll, that is about 24 checks before the
        // timeout path dismisses the overlay anyway.
        webReadyDeadline = SystemClock.uptimeMillis() + 1200;
        webReadyCheckRunnable = this::checkWebReady;
        if (serverChanged) {
            // After a reload, the first check waits one 50 ms tick instead of running immediately.
            mainHandler.postDelayed(webReadyCheckRunnable, 50);
        } else {
            webReadyCheckRunnable.run();
        }
    }

    private void checkWebReady() {
        if (overlayDismissed.get()) return;
        WebView webView = null;
        if (getBridge() != null) {
            webView = getBridge().getWebView();
        }
        // A load progress of 60 or more counts as ready. A missing bridge or WebView only lets the
        // deadline end the wait.
        boolean progressReady = webView != null && webView.getProgress() >= 60;
        boolean timedOut = SystemClock.uptimeMillis() >= webReadyDeadline;
        if (progressReady || timedOut) {
            // Example: if progress stays at 40, no branch fires until uptime passes the deadline,
            // and the reason logged is "web-ready-timeout".
            dismissOverlay(progressReady ? "web-ready" : "web-ready-timeout");
            return;
        }
        mainHandler.postDelayed(webReadyCheckRunnable, 50);
    }

    private void dismissOverlay(String reason) {
        // Makes the dismissal one-shot, and the true flag also stops checkWebReady rescheduling
        // itself.
        if (!overlayDismissed.compareAndSet(false, true)) return;
        Log.d("MainActivity", "dismiss bootstrap overlay: " + reason);
        mainHandler.post(this::fadeOutOverlay);
    }

    private void fadeOutOverlay() {
        // Removes a poll that is still queued so it cannot run after the overlay is gone.
        if (webReadyCheckRunnable != null) {
            mainHandler.removeCallbacks(webReadyCheckRunnable);
            webReadyCheckRunnable = null;
        }
        // Captured locally because resetBootstrap nulls overlayView. The end action still needs a
        // reference to the view it must detach.
        FrameLayout currentOverlay = overlayView;
        if (currentOverlay == null) {
            resetBootstrap();
            return;
        }

        // Short fade-out (160ms) before the overlay is removed.
        currentOverlay.animate().alpha(0f).setDuration(160)
            .withEndAction(() -> removeOverlay(currentOverlay)).start();
    }

    private void removeOverlay(FrameLayout currentOverlay) {
        // A null parent means the view is already detached, and cleanup still runs.
        ViewGroup parent = (ViewGroup) currentOverlay.getParent();
        if (parent != null) {
            parent.removeView(currentOverlay);
        }
        resetBootstrap();
    }

    private void cancelAnimationTimeout() {
        if (animationTimeoutRunnable != null) {
            mainHandler.removeCallbacks(animationTimeoutRunnable);
            animationTimeoutRunnable = null;
        }
    }

    private void bringOverlayToFront() {
        if (overlayView == null) return;
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.bringChildToFront(overlayView);
        overlayView.bringToFront();
    }

    private void bringButtonToFront() {
        if (actionButton == null) return;
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.bringChildToFront(actionButton);
        actionButton.bringToFront();
    }

    /**
     * Runs only after the overlay is gone, so the notification permission prompt and the button
     * appear over the web content, not under the overlay.
     */
    private void resetBootstrap() {
        if (frameView != null) {
            frameView.release();
            frameView = null;
        }
        overlayView = null;
        requestNotificationPermission();
        bringButtonToFront();
    }

    /**
     * Runs on the main thread once the background config update ends. Before dismissal,
     * startWebReadyWait performs this check instead.
     */
    private void onWebViewReady() {
        // 若 overlay 已关闭且 serverUrl 读到新值，则 reload。
        if (!serverUrl.isEmpty() && overlayDismissed.get()) {
            reloadIfServerChanged();
        }
    }

    /**
     * Returns true only when a non-empty stored URL differs from the current one under urlsEqual
     * and a reload was issued.
     */
    private boolean reloadIfServerChanged() {
        android.content.SharedPreferences prefs =
            getSharedPreferences("CapDevConfig", MODE_PRIVATE);
        String stored = prefs.getString("serverUrl", "");
        if (!stored.isEmpty() && !urlsEqual(stored, serverUrl)) {
            Log.i("MainActivity", "serverUrl updated from CDN, reload WebView: " + stored);
            loadServerUrl(stored);
            return true;
        }
        return false;
    }

    private void loadServerUrl(String targetUrl) {
        // Rebuilds the config with the same options as loadServerConfig so the stored and loaded
        // paths stay consistent. The WebView is only navigated when it already exists.
        serverUrl = targetUrl;
        this.config = new CapConfig.Builder(this)
            .setServerUrl(targetUrl)
            .setAllowMixedContent(true)
            .setAllowNavigation(new String[]{"*"})
            .create();
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().loadUrl(targetUrl);
        }
    }
    private void loadServerConfigInBackground() {
        try {
            // Runs off the UI thread, started from onCreate.
            RemoteServerConfig.updateServerUrl(this);
        } finally {
            configLatch.countDown();
            // Posted, because this method runs on the background thread and onWebViewReady touches
            // the WebView.
            mainHandler.post(this::onWebViewReady);
        }
    }

    @Override
    protected void load() {
        // The overlay goes up first. The config is assigned before super.load() so it is in place
        // when the superclass runs.
        showBootstrapOverlay();
        // Reads the stored URL from the same preferences store that the background thread may be
        // updating at the same time. Whatever it sees at this moment becomes the first page.
        loadServerConfig();
        super.load();
        Log.d("MainActivity", "bridge load, serverUrl=" + serverUrl);
        // Posted so the animation attaches after the current layout pass rather than inside load.
        getWindow().getDecorView().post(this::startBootstrapAnimation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register the plugin before super.onCreate.
        registerPlugin(NativePlugin.class);

        // The view intent is recorded before super.onCreate, which is the same order onNewIntent
        // uses.
        DeepLinkStore.recordViewIntent(this, getIntent());

        // 让 inset 派发到子视图（WebView）。
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // overlay 显示前保持启动画面。
        SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(this::isOverlayNotShown);
        // Started before super.onCreate so the network update overlaps bridge setup. Its latch
        // bounds how long entry waits on it.
        new Thread(this::loadServerConfigInBackground, "bootstrap-server-config").start();

        super.onCreate(savedInstanceState);
        LaunchIntentHandler.handle(this, getIntent());

        installInsetsListener();
        // Posted so the bridge's WebView exists by the time setupWebView runs. setupWebView skips
        // WebView styling if the WebView is not there.
        getWindow().getDecorView().post(this::setupWebView);
    }

    private void installInsetsListener() {
        // 在 DecorView 上监听 inset，同步到 WebView 的 CSS 和高度。
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), this::onApplyInsets);
    }

    /**
     * bridge 已初始化时，把 inset 推给 WebView 的 safe-area CSS。
     */
    private void applyWebViewInsets(WindowInsetsCompat insets) {
        // Insets can arrive before the bridge or WebView exists, and those early callbacks are
        // dropped.
        if (getBridge() == null || getBridge().getWebView() == null || insets == null) {
            return;
        }
        WebView webView = getBridge().getWebView();
        float density = getResources().getDisplayMetrics().density;
        // The density is read on this thread, and the CSS push is queued on the WebView's own
        // message queue.
        webView.post(() -> applyWebInsets(webView, insets, density));
    }

    /**
     * DecorView 的 inset 回调：更新 WebView 的 CSS 和高度，再交给默认处理。
     */
    private WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets) {
        applyWebViewInsets(insets);
        applyInsetHeight(v, insets);
        // Passes the insets on to the default handling once the WebView has been updated.
        return ViewCompat.onApplyWindowInsets(v, insets);
    }

    private void applyInsetHeight(View v, WindowInsetsCompat insets) {
        if (getBridge() == null || getBridge().getWebView() == null || insets == null) {
            return;
        }
        WebView webView = getBridge().getWebView();
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        if (params == null) {
            return;
        }
        // 该类型 inset 可见时，WebView 高度减去其底部 inset；否则恢复 MATCH_PARENT。
        int h = insets.isVisible(WindowInsetsCompat.Type.ime())
            ? Math.max(0, v.getHeight() - insets.getInsets(WindowInsetsCompat.Type.ime()).bottom)
            : ViewGroup.LayoutParams.MATCH_PARENT;
        // Layout params are only reassigned when the height changes, so repeated inset callbacks
        // do not trigger a relayout each time.
        if (params.height != h) {
            params.height = h;
            webView.setLayoutParams(params);
        }
    }

    /**
     * 把 window 级 inset 作为 safe-area CSS 推给 WebView。
     */
    private void applyWebInsets(WebView webView, WindowInsetsCompat insets, float density) {
        SafeAreaInsets.pushSafeAreaCss(webView, insets, density, getResources());
    }

    private static WindowInsetsCompat passInsets(View v, WindowInsetsCompat insets) {
        SafeAreaInsets.clearPadding(v);
        // Returning CONSUMED stops these insets from going on to the WebView's children. Clearing
        // the padding keeps the page edge-to-edge.
        return WindowInsetsCompat.CONSUMED;
    }

    private void setupWebView() {
        if (getBridge() != null && getBridge().getWebView() != null) {
            // WebView 自己消费 inset 并清除 padding，safe-area 由 window 级注入。
            WebView webView = getBridge().getWebView();
            ViewCompat.setOnApplyWindowInsetsListener(webView, MainActivity::passInsets);
            SafeAreaInsets.clearPadding(webView);
            webView.post(() -> applyWebViewStyle(webView));
        }
        // Runs even when the WebView is absent, since it only touches the decor view.
        hideSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can return with the bars visible again, so they are re-hidden. Layering is
        // restored for whichever of overlay or button should be on top.
        if (hasFocus) {
            hideSystemBars();
            if (!overlayDismissed.get()) {
                bringOverlayToFront();
            } else {
                bringButtonToFront();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AdjustManager.getInstance().resume();
        // Re-applies WebView inset handling and bar hiding on every resume.
        getWindow().getDecorView().post(this::setupWebView);

        // overlay 关闭后才检查 serverUrl 是否变化
        if (!overlayDismissed.get()) return;

        android.content.SharedPreferences prefs =
            getSharedPreferences("CapDevConfig", MODE_PRIVATE);
        String stored = prefs.getString("serverUrl", "");
        if (!stored.isEmpty() && !urlsEqual(stored, serverUrl)) {
            Log.i("MainActivity", "serverUrl changed on resume, reload WebView: " + stored);
            loadServerUrl(stored);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DeepLinkStore.recordViewIntent(this, intent);
        super.onNewIntent(intent);
        // Keep getIntent() in sync with the latest intent.
        setIntent(intent);
        LaunchIntentHandler.handle(this, intent);
    }

    @Override
    public void onPause() {
        // The analytics pause call comes before the superclass pause, mirroring onResume, where it
        // comes after.
        AdjustManager.getInstance().pause();
        super.onPause();
    }

    private void applyWebViewStyle(WebView webView) {
        SafeAreaInsets.dispatchSafeAreaToWebView(
            webView,
            getWindow().getDecorView(),
            getResources().getDisplayMetrics().density
        );
    }

    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                java.util.Calendar cal = java.util.Calendar.getInstance();
                // DAY_OF_YEAR is at most 366, so multiplying the year by 1000 gives each day a
                // unique key. For example, day 45 of year Y gives Y*1000+45.
                int today = cal.get(java.util.Calendar.YEAR) * 1000
                        + cal.get(java.util.Calendar.DAY_OF_YEAR);
                android.content.SharedPreferences prefs =
                    getSharedPreferences("CapDevConfig", MODE_PRIVATE);
                // 每天最多请求一次
                if (prefs.getInt("notificationPermissionRequestDay", -1) == today) {
                    return;
                }
                // The day is stored before the prompt is shown, so a prompt that is dismissed or
                // denied is not shown again until the next calendar day.
                prefs.edit().putInt("notificationPermissionRequestDay", today).apply();
                requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    1001
                );
            }
        }
    }

    private boolean isOverlayNotShown() {
        // Used as the splash screen's keep-on-screen condition. It turns false the moment
        // showBootstrapOverlay sets the flag.
        return !overlayShown.get();
    }

    private void hideSystemBars() {
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = decorView.getWindowInsetsController();
            if (controller != null) {
                // From Android R on, only the navigation bar is hidden and it comes back
                // temporarily on swipe. Clearing the light-status-bar flag keeps the status bar
                // icons light.
                controller.hide(WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                );
                controller.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
            }
        } else {
            // Older versions use the legacy sticky-immersive flags, which also hide the navigation
            // bar and lay content out behind the system bars.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
        }
    }
}
