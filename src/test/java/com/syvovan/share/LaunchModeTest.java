/*
 * Points the app at a hand-built APK whose signing block holds a payload, re-runs
 * Application.onCreate, and checks how that payload sets GlobalApplication.launchMode. It then
 * checks what the page gets for that mode: the package name, the login attribution, and whether
 * Adjust follows the activity. Each mode-dependent check calls start first. An activity launched
 * earlier keeps answering plugin calls and reflects the new mode, because launchMode is a static
 * field.
 */
package com.syvovan.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import analytics.adjust.AdjustManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchModeTest {
    /**
     * Installs an APK whose signing block holds the payload (no pair when null; no file at all
     * when absent is true), then starts the application again as Android does.
     */
    private static void start(String payload, boolean absent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // When absent is true the path names a file that is never written.
        File apk = new File(app.getCacheDir(), absent ? "missing.apk" : "base.apk");
        if (!absent) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("classes.dex"));
                out.write(1);
            }
            byte[] bytes = zip.toByteArray();
            ByteBuffer eocd = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // With no archive comment, the end-of-central-directory record is the last 22 bytes,
            // and its central directory offset sits 6 bytes from the end.
            int directory = eocd.getInt(bytes.length - 6);
            byte[] value = payload == null ? new byte[0] : payload.getBytes(StandardCharsets.UTF_8);
            // A pair is an 8-byte length, a 4-byte ID and the value, so it takes 12 + value length
            // bytes; "abc" gives 15. The block adds an 8-byte size at each end and a 16-byte
            // magic, so capacity is 15 + 32 = 47. Both size fields hold 15 + 24 = 39, the size
            // without the first field.
            int pairs = payload == null ? 0 : 12 + value.length;
            ByteBuffer block = ByteBuffer.allocate(pairs + 32).order(ByteOrder.LITTLE_ENDIAN).putLong(pairs + 24);
            if (payload != null) {
                block.putLong(4 + value.length).putInt(564271649).put(value);
            }
            block.putLong(pairs + 24).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
            // The block is spliced in just before the central directory, so the recorded offset
            // moves forward by the block's length.
            eocd.putInt(bytes.length - 6, directory + block.capacity());
            try (FileOutputStream out = new FileOutputStream(apk)) {
                out.write(bytes, 0, directory);
                out.write(block.array());
                out.write(bytes, directory, bytes.length - directory);
            }
        }
        // Points the loaded package's mAppDir at this file so the application reads it, and
        // onCreate then runs start-up again.
        ReflectionHelpers.setField(ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo"), "mAppDir", apk.getPath());
        app.onCreate();
    }

    @Test
    public void launchModeFromApkPayload() throws Exception {
        start(null, true);
        assertEquals(0, GlobalApplication.launchMode);
        // A missing file and a block with no pair both give mode 0, told apart only by lastStatus.
        assertTrue(ApkPayloadHelper.lastStatus.endsWith("_file=null"));
        start(null, false);
        assertEquals(0, GlobalApplication.launchMode);
        assertTrue(ApkPayloadHelper.lastStatus.endsWith("_payload=empty"));
        // Surrounding spaces are ignored for public (mode 1), an underscored payload gives mode 2,
        // and a plain word such as abc gives mode 3.
        start(" public ", false);
        assertEquals(1, GlobalApplication.launchMode);
        start("123_ads_x", false);
        assertEquals(2, GlobalApplication.launchMode);
        start("abc", false);
        assertEquals(3, GlobalApplication.launchMode);
    }

    @Test
    public void packageNameFollowsLaunchMode() throws Exception {
        MainActivity activity = AppHarness.launch();
        String[] payloads = {null, "public", "1_a", "abc"};
        // Modes 0 and 3 report the same package name, while modes 1 and 2 each report their own.
        String[] names = {"com.syvovan.share", "com.a21.game", "com.syvovan.self", "com.syvovan.share"};
        for (int mode = 0; mode < 4; mode++) {
            start(payloads[mode], false);
            assertEquals(mode, GlobalApplication.launchMode);
            assertEquals(names[mode], AppHarness.call(activity, "getPackageName", "{}").getJSONObject("data").getString("value"));
        }
    }

    @Test
    public void loginAttributionByLaunchMode() throws Exception {
        MainActivity activity = AppHarness.launch();
        start("123_ads_x", false);
        JSONObject data = AppHarness.call(activity, "getLoginAttribution", "{}").getJSONObject("data");
        // The mode-2 payload is split at its underscore: 123 becomes inviterId and ads_x becomes
        // channelSource.
        assertEquals("123_ads_x", data.getString("apkData"));
        assertEquals("123", data.getString("inviterId"));
        assertEquals("ads_x", data.getString("channelSource"));

        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerName = "tracker";
        attribution.clickLabel = "label";
        // The attribution is set directly on AdjustManager, so afData has values to report without
        // the SDK running.
        ReflectionHelpers.setField(AdjustManager.getInstance(), "attribution", attribution);
        start("abc", false);
        data = AppHarness.call(activity, "getLoginAttribution", "{}").getJSONObject("data");
        assertEquals("", data.getString("inviterId"));
        assertEquals("", data.getString("channelSource"));
        JSONObject afData = new JSONObject(data.getString("afData"));
        assertEquals("", afData.getString("adjustId"));
        // In mode 3, afData ignores that attribution. clickLabel carries the payload as JSON under
        // gqUrvF, adjustId is empty and trackerName is absent.
        assertEquals("{\"gqUrvF\":\"abc\"}", afData.getString("clickLabel"));
        assertFalse(afData.has("trackerName"));

        start(null, false);
        afData = new JSONObject(AppHarness.call(activity, "getLoginAttribution", "{}").getJSONObject("data").getString("afData"));
        // In mode 0, the Adjust attribution is passed through unchanged.
        assertEquals("tracker", afData.getString("trackerName"));
        assertEquals("label", afData.getString("clickLabel"));
    }

    @Test
    public void adjustFollowsActivityOnlyOnceInitialised() throws Exception {
        // Clearing both singletons means any Adjust default instance seen later was created during
        // this test.
        ReflectionHelpers.setStaticField(AdjustManager.class, "instance", null);
        ReflectionHelpers.setStaticField(Adjust.class, "defaultInstance", null);
        start("public", false);
        ActivityController<MainActivity> controller = AppHarness.launch(new Intent(Intent.ACTION_MAIN));
        controller.pause().resume();
        // In mode 1, neither the launch nor pause and resume creates it.
        assertNull(ReflectionHelpers.getStaticField(Adjust.class, "defaultInstance"));

        start(null, false);
        // The reset comes after start, so an instance seen next can only come from the pause.
        ReflectionHelpers.setStaticField(Adjust.class, "defaultInstance", null);
        controller.pause();
        assertNotNull(ReflectionHelpers.getStaticField(Adjust.class, "defaultInstance"));
    }
}
