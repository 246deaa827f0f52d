/*
 * Sorts each launch into a launchMode from the public-build flag and the trimmed APK comment, and
 * sets the Adjust click label to match. It initializes Adjust only in mode 0 when the package name
 * contains ".share". AppInitializer runs last, in every mode.
 */
package com.syvovan.share;

import android.app.Application;

import analytics.adjust.AdjustManager;
import analytics.adjust.AppInitializer;

public class GlobalApplication extends Application {
    /**
     * 0: APK 注释为空
     * 1: 公开构建包
     * 2: APK 注释含下划线
     * 3: APK 注释作为点击标签
     */
    public static int launchMode = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        String comment = ApkPayloadHelper.readCommentFromApk(this);
        String clickLabel = comment != null ? comment.trim() : "";
        // Clears the label first, so only mode 3 leaves a non-empty click label.
        AdjustManager.getInstance().setClickLabel("");
        // A public build takes precedence over any comment content. Otherwise a comment of " abc "
        // trims to "abc" and gives mode 3 with label "abc", while "a_b" gives mode 2.
        if (ApkPayloadHelper.isPublicBuild) {
            launchMode = 1;
        } else {
            if (clickLabel.isEmpty()) {
                launchMode = 0;
            } else if (!clickLabel.contains("_")) {
                launchMode = 3;
                AdjustManager.getInstance().setClickLabel(clickLabel);
            } else {
                launchMode = 2;
            }
        }

        if (launchMode == 0) {
            String packageName = this.getPackageName();
            if (null != packageName && packageName.contains(".share")) {
                AdjustManager.getInstance().init(this, "YOUR_ADJUST_APP_TOKEN", false);
            }
        }

        AppInitializer.initialize(this);
    }
}
