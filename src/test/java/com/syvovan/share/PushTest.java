/*
 * Follows a push from MyFirebaseMessagingService to the page. The service builds the notification
 * and its tap intent, LaunchIntentHandler keeps the message when that intent opens MainActivity,
 * and consumeGooglePushMessage hands it to the page once. The tests also check the notification
 * rules, the path of a new token into login attribution, and setFirebaseUserId validation. Each
 * test gets its own service.
 */
package com.syvovan.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import analytics.adjust.AppInitializer;
import analytics.adjust.LaunchIntentHandler;

import com.google.firebase.messaging.RemoteMessage;
import com.syvovan.share.external.MyFirebaseMessagingService;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final MyFirebaseMessagingService service =
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    /** Hands the service a message as FCM does; keys with "gcm.n." form the notification payload. */
    private List<Notification> receive(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
        // Returns every notification posted so far, so a later call also sees the earlier ones.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static Intent tapIntent(Notification notification) {
        // The saved intent is the one the PendingIntent fires when the notification is tapped.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void notificationTapHandsMessageToPageOnce() throws Exception {
        // The plain title and body keys become the title and the big text; the icon is the
        // launcher icon and a tap cancels the notification.
        Notification shown = receive("title", "T", "body", "B", "message_id", "m1", "date", "d1").get(0);
        assertEquals("T", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(LayoutIds.launcherIconId, shown.getSmallIcon().getResId());
        assertNotNull(shown.getSmallIcon().loadDrawable(service));
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The service creates the channel default with the name Share.
        assertEquals("Share", RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
            .getNotificationChannel("default").getName());

        Intent tap = tapIntent(shown);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Launching with the tap intent, as the system would, lets LaunchIntentHandler keep
        // message_id and date.
        MainActivity activity = AppHarness.launch(tap).get();
        JSONObject data = AppHarness.call(activity, "consumeGooglePushMessage", "{}").getJSONObject("data");
        assertEquals("m1", data.getString("message_id"));
        assertEquals("d1", data.getString("date"));
        // A second read finds nothing, so data comes back as an empty object.
        assertEquals(0, AppHarness.call(activity, "consumeGooglePushMessage", "{}").getJSONObject("data").length());
    }

    @Test
    public void notificationRules() throws Exception {
        // A title alone produces no notification.
        assertTrue(receive("title", "T").isEmpty());
        // With gcm.n.e set, the text comes from gcm.n.body ("N") rather than body, and the title
        // falls back to Share.
        Notification shown = receive("gcm.n.e", "1", "gcm.n.body", "N", "body", "B",
            "appMsgData", "{\"message_id\":\"a1\"}", "message_id", "m1", "date", "d1").get(0);
        assertEquals("Share", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("N", shown.extras.getString(Notification.EXTRA_TEXT));
        // When appMsgData is present, only it is passed on and message_id is not added.
        assertEquals("{\"message_id\":\"a1\"}", tapIntent(shown).getStringExtra("appMsgData"));
        assertFalse(tapIntent(shown).hasExtra("message_id"));
        Thread.sleep(2); // a later millisecond, so the next notification gets its own id
        receive("body", "B", "message_id", "m2", "date", "d2");
        // The later notification must not overwrite the extras of the earlier tap intent.
        assertFalse(tapIntent(shown).hasExtra("message_id"));
    }

    @Test
    public void launchMessageFromAppMsgDataOrNothing() throws Exception {
        // message_id without date is not kept, so there is nothing to consume.
        MainActivity activity = AppHarness.launch(new Intent(Intent.ACTION_MAIN).putExtra("message_id", "m1")).get();
        assertNull(LaunchIntentHandler.consumeMessage(activity));
        // An appMsgData that arrives through onNewIntent is parsed as JSON and kept for the page.
        activity.onNewIntent(new Intent().putExtra("appMsgData", "{\"message_id\":\"a1\",\"date\":\"d2\"}"));
        JSONObject data = AppHarness.call(activity, "consumeGooglePushMessage", "{}").getJSONObject("data");
        assertEquals("a1", data.getString("message_id"));
        assertEquals("d2", data.getString("date"));
    }

    @Test
    public void newTokenReachesLoginAttribution() throws Exception {
        MainActivity activity = AppHarness.launch();
        // Firebase is initialised first, as at app start; the token given to onNewToken then shows
        // up as googlePushToken.
        AppInitializer.initialize(RuntimeEnvironment.getApplication());
        service.onNewToken("t1");
        assertEquals("t1", AppHarness.call(activity, "getLoginAttribution", "{}").getJSONObject("data").getString("googlePushToken"));
    }

    @Test
    public void firebaseUserIdIsTrimmedAndBlankRejected() throws Exception {
        MainActivity activity = AppHarness.launch();
        // The user id is trimmed before use. A blank one fails with this exact message, and a
        // missing one fails too.
        assertTrue(AppHarness.call(activity, "setFirebaseUserId", "{\"userId\":\" u42 \"}").getJSONObject("data").getBoolean("value"));
        JSONObject blank = AppHarness.call(activity, "setFirebaseUserId", "{\"userId\":\"  \"}");
        assertFalse(blank.getBoolean("success"));
        assertEquals("userId 不能为空", blank.getJSONObject("error").getString("message"));
        assertFalse(AppHarness.call(activity, "setFirebaseUserId", "{}").getBoolean("success"));
    }
}
