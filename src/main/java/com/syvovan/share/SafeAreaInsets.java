/*
 * Works out safe-area insets for a WebView and sends them to its page. getSafeAreaInsets merges
 * system bar, cutout, keyboard and gesture insets. adjustInsetsForView then reduces them by how
 * far the view already sits from each window edge. pushSafeAreaCss converts the pixels to CSS
 * pixels, sets CSS variables, and fires a page event on the WebView's thread.
 */
package com.syvovan.share;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;

import java.util.Locale;

/**
 * WebView 安全区逻辑工具。
 */
public abstract class SafeAreaInsets {

    /**
     * Subtracts the view's distance from each window edge, clamping at zero. For example, with a
     * top inset of 80 px, a view at screen y=100 gets 0, and a view at y=0 keeps 80. With a root
     * height of 2400, a view at y=0 of height 2300 has a bottom gap of 100, so a bottom inset of
     * 120 becomes 20.
     */
    public static Insets adjustInsetsForView(Insets insets, View view) {
        if (insets == null || view == null) {
            // A null view returns the insets unchanged, and null insets become Insets.NONE.
            return insets == null ? Insets.NONE : insets;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewTop = Math.max(0, location[1]);
        int viewLeft = Math.max(0, location[0]);

        int topInset = Math.max(0, insets.top - viewTop);
        int leftInset = Math.max(0, insets.left - viewLeft);

        // If the root view is missing or not yet measured, the gaps are 0 and the bottom and right
        // insets are kept whole.
        int windowBottom = view.getRootView() != null ? view.getRootView().getHeight() : 0;
        int windowRight = view.getRootView() != null ? view.getRootView().getWidth() : 0;
        int bottomGap = windowBottom > 0
                ? Math.max(0, windowBottom - (location[1] + view.getHeight()))
                : 0;
        int rightGap = windowRight > 0
                ? Math.max(0, windowRight - (location[0] + view.getWidth()))
                : 0;

        int bottomInset = Math.max(0, insets.bottom - bottomGap);
        int rightInset = Math.max(0, insets.right - rightGap);

        return Insets.of(leftInset, topInset, rightInset, bottomInset);
    }

    public static void dispatchSafeAreaToWebView(WebView webView, View decorView, float density) {
        if (null == webView || null == decorView) {
            return;
        }

        // Returns silently when the decor view is not attached and has no root insets yet.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
        if (insets == null) {
            return;
        }

        pushSafeAreaCss(webView, insets, density, decorView.getResources());
    }

    public static void pushSafeAreaCss(WebView webView, WindowInsetsCompat insets, float density, Resources resources) {
        if (null == webView || insets == null) {
            return;
        }

        Insets adjustedInset = getAdjustedInsets(insets, resources, webView);
        // Dividing by density turns physical pixels into CSS pixels. For example, 96 px at density
        // 3.0 gives 32.000000px, since %f prints six decimals.
        float top = adjustedInset.top / density;
        float bottom = adjustedInset.bottom / density;
        float left = adjustedInset.left / density;
        float right = adjustedInset.right / density;
        // Locale.US keeps a dot as the decimal separator, so the CSS and JavaScript numbers stay
        // valid on comma locales.
        String js = String.format(Locale.US,
                "(function(){var r=document.documentElement;" +
                        "r.style.setProperty('--sat-top','%fpx');" +
                        "r.style.setProperty('--sat-bottom','%fpx');" +
                        "r.style.setProperty('--sat-left','%fpx');" +
                        "r.style.setProperty('--sat-right','%fpx');" +
                        "window.dispatchEvent(new CustomEvent('safeareainsetchange',{detail:{top:%f,bottom:%f,left:%f,right:%f}}));" +
                        "})()",
                top, bottom, left, right,
                top, bottom, left, right);
        // Posting runs evaluateJavascript on the WebView's thread, even if called from elsewhere.
        webView.post(() -> evaluateScript(webView, js));
    }

    /**
     * Zeroes the padding of the view and of its direct parent only.
     */
    public static void clearPadding(View view) {
        if (view == null) {
            return;
        }
        view.setPadding(0, 0, 0, 0);
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            ((View) parent).setPadding(0, 0, 0, 0);
        }
    }

    public static Insets getSafeAreaInsets(WindowInsetsCompat insets, Resources resources) {
        if (insets == null) {
            // Without window insets, the status bar height alone is used as the top inset.
            int statusBarHeight = getStatusBarHeight(resources);
            return statusBarHeight > 0 ? Insets.of(0, statusBarHeight, 0, 0) : Insets.NONE;
        }
        Insets systemInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets stableInset = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
        Insets cutoutInset = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

        Insets imeInset = insets.getInsets(WindowInsetsCompat.Type.ime());
        Insets gestureInset = insets.getInsets(WindowInsetsCompat.Type.systemGestures());

        // Prefers visible system bars, falls back to their stable size when hidden, and takes the
        // cutout if it is larger. The status bar dimension applies only when all of these are 0.
        int top = Math.max(systemInset.top > 0 ? systemInset.top : stableInset.top, cutoutInset.top);
        if (top <= 0) {
            top = getStatusBarHeight(resources);
        }

        // Stable insets keep side space reserved even when the bars are hidden.
        int left = Math.max(stableInset.left, cutoutInset.left);
        int right = Math.max(stableInset.right, cutoutInset.right);
        // The bottom inset is the largest of the keyboard, cutout and system-gesture bottom
        // insets.
        int bottom = Math.max(imeInset.bottom, Math.max(cutoutInset.bottom, gestureInset.bottom));
        return Insets.of(left, top, right, bottom);
    }

    public static Insets getAdjustedInsets(WindowInsetsCompat insets, Resources resources, View view) {
        return adjustInsetsForView(getSafeAreaInsets(insets, resources), view);
    }

    private static void evaluateScript(WebView webView, String js) {
        webView.evaluateJavascript(js, null);
    }

    /**
     * Returns 0 when resources is null, when the platform dimension is not found, or when lookup
     * throws.
     */
    public static int getStatusBarHeight(Resources resources) {
        if (resources == null) {
            return 0;
        }
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId <= 0) {
            return 0;
        }
        try {
            return resources.getDimensionPixelSize(resourceId);
        } catch (Resources.NotFoundException e) {
            return 0;
        }
    }

    /**
     * Uses the same density scaling as pushSafeAreaCss, so native results match the CSS values.
     */
    public static JSObject toJsObject(Insets inset, float density) {
        JSObject object = new JSObject();
        object.put("top", inset.top / density);
        object.put("bottom", inset.bottom / density);
        object.put("left", inset.left / density);
        object.put("right", inset.right / density);
        return object;
    }
}
