/*
 * Receives Firebase Cloud Messaging pushes and shows them as tappable notifications.
 * onMessageReceived takes title and body from the notification payload, or from the data map when
 * no payload exists, and drops messages without a body. showNotification posts the notification,
 * and a tap opens MainActivity with extras copied by addMessageExtras. onNewToken passes each
 * refreshed registration token to AppInitializer.
 */
package com.syvovan.share.external;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import analytics.adjust.AppInitializer;

import com.syvovan.share.LayoutIds;
import com.syvovan.share.MainActivity;
import com.syvovan.share.StringIds;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Copies appMsgData when non-empty; otherwise copies message_id and date only when both are
     * present. For example, data holding message_id "7" but no date adds no extras.
     */
    private void addMessageExtras(@NonNull RemoteMessage message, @NonNull Intent intent) {
        String appMsgData = message.getData().get("appMsgData");
        if (appMsgData != null && !appMsgData.isEmpty()) {
            // Pass appMsgData through to the activity opened on tap.
            intent.putExtra("appMsgData", appMsgData);
            return;
        }

        // Fallback to lightweight fields when appMsgData is not provided.
        String messageId = message.getData().get("message_id");
        String date = message.getData().get("date");
        if (messageId != null && date != null) {
            intent.putExtra("message_id", messageId);
            intent.putExtra("date", date);
        }
    }

    private void showNotification(@Nullable String title, @NonNull String body, @NonNull RemoteMessage message) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            Log.w("MyFirebaseMessagingService", "NotificationManager unavailable");
            return;
        }

        // Notification channels exist only from Android O; recreating the same "default" id on
        // every message does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default", getString(StringIds.appNameId),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already on top, it is reused and gets this intent through
        // onNewIntent; otherwise activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        addMessageExtras(message, intent);

        // A time-based id keeps each notification from replacing the previous one. The int cast
        // keeps only the low 32 bits, so the id may be negative. As the request code, it also gives
        // each notification its own PendingIntent, so a tap delivers that message's extras.
        int notificationId = (int) System.currentTimeMillis();
        // FLAG_IMMUTABLE keeps the receiver from changing the intent; FLAG_UPDATE_CURRENT
        // refreshes extras if a PendingIntent with the same request code exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // An empty or missing title falls back to the app name, BigTextStyle shows the full body
        // when expanded, and auto-cancel removes the notification after a tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(LayoutIds.launcherIconId)
                .setContentTitle(title == null || title.isEmpty() ? getString(StringIds.appNameId) : title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMessagingService", "From: " + remoteMessage.getFrom());

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // When a notification payload exists, data title and body are ignored. For example, a
        // payload with only a title plus a data body gives a null body, so the message is dropped.
        String title = notification != null ? notification.getTitle() : remoteMessage.getData().get("title");
        String body = notification != null ? notification.getBody() : remoteMessage.getData().get("body");

        if (body == null || body.isEmpty()) {
            Log.d("MyFirebaseMessagingService", "Message has no notification body");
            return;
        }

        showNotification(title, body, remoteMessage);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Log.d("MyFirebaseMessagingService", "onNewToken");
        // Firebase calls this when the registration token changes; the token is passed on
        // unchanged.
        AppInitializer.updatePushToken(token);
    }
}
