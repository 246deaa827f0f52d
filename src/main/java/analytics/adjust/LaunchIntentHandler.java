package analytics.adjust;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the push message that opened the activity until the page consumes it. The extras are
 * the ones MyFirebaseMessagingService puts on the notification's intent.
 */
public abstract class LaunchIntentHandler {
    private static final String PREFS_NAME = "launch_intent";
    private static final String KEY_MESSAGE = "pending_message";

    /**
     * appMsgData wins when present; otherwise message_id and date are kept when both are there.
     * An intent without them leaves the kept message as it is.
     */
    public static void handle(Activity activity, Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            JSONObject message;
            String appMsgData = intent.getStringExtra("appMsgData");
            if (appMsgData != null && !appMsgData.isEmpty()) {
                message = new JSONObject(appMsgData);
            } else if (intent.hasExtra("message_id") && intent.hasExtra("date")) {
                message = new JSONObject();
                message.put("message_id", intent.getStringExtra("message_id"));
                message.put("date", intent.getStringExtra("date"));
            } else {
                return;
            }
            prefs(activity).edit().putString(KEY_MESSAGE, message.toString()).apply();
        } catch (JSONException e) {
            Log.w("LaunchIntentHandler", "appMsgData is not a JSON object", e);
        }
    }

    /**
     * Returns the kept message once, then null.
     */
    public static JSONObject consumeMessage(Context context) {
        SharedPreferences prefs = prefs(context);
        String message = prefs.getString(KEY_MESSAGE, null);
        if (message == null) {
            return null;
        }
        prefs.edit().remove(KEY_MESSAGE).apply();
        try {
            return new JSONObject(message);
        } catch (JSONException e) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
