/*
 * Reads a string payload stored under a fixed ID in the installed APK's signing block through
 * Walle's PayloadReader and hands it to callers. Results also go into shared static state:
 * isPublicBuild marks the "public" marker, and lastStatus holds a device-tagged reason when
 * nothing usable was read and is empty otherwise. Every failure path returns an empty string
 * rather than null or an exception.
 */
package com.syvovan.share;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.meituan.android.walle.PayloadReader;

import java.io.File;

public abstract class ApkPayloadHelper {
    private static final String TAG = "InviterHelper";
    private static final int COMMENT_ID = 564271649;
    public static boolean isPublicBuild = false;
    public static String lastStatus = "";

    public static String readCommentFromApk(Context context) {
        // Cleared before the null check so that a missing path never leaves a flag set by an
        // earlier call.
        isPublicBuild = false;
        String path = context != null ? context.getPackageCodePath() : null;
        Log.i(TAG, "readComment apkPath=" + path);
        if (path == null) {
            lastStatus = Build.BRAND + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE + "_file=null";
            Log.i(TAG, "readComment skip: " + lastStatus);
            return "";
        }
        return readPayload(new File(path));
    }

    private static String readPayload(File file) {
        String diag = Build.BRAND + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE;
        // A path that does not exist on disk gets the same "file=null" suffix as a null path.
        if (file == null || !file.exists()) {
            lastStatus = diag + "_file=null";
            Log.i(TAG, "readPayload skip: " + lastStatus);
            return "";
        }
        Log.i(TAG, "readPayload file=" + file.getAbsolutePath() + " length=" + file.length());
        isPublicBuild = false;
        try {
            String data = PayloadReader.getString(file, COMMENT_ID);
            if (data != null && !data.isEmpty()) {
                // Surrounding whitespace is ignored for the marker, and the marker itself comes
                // back as an empty string, so callers must check isPublicBuild to tell it apart
                // from no payload.
                if ("public".equals(data.trim())) {
                    isPublicBuild = true;
                    lastStatus = "";
                    Log.i(TAG, "readPayload official public");
                    return "";
                }
                lastStatus = "";
                Log.i(TAG, "readPayload apkData=" + data);
                return data;
            }
            lastStatus = diag + "_payload=empty";
            Log.i(TAG, "readPayload empty: " + lastStatus);
            return "";
        } catch (Exception e) {
            lastStatus = diag + "_" + e.getMessage();
            Log.i(TAG, "readPayload failed: " + lastStatus, e);
            return "";
        }
    }
}
