package analytics.adjust;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Starts Firebase for the app and keeps the latest push token.
 */
public abstract class AppInitializer {
    private static volatile String pushToken = "";

    /**
     * Initialises Firebase and asks for the push token. Without a Firebase project config
     * initializeApp returns null, and the token request is skipped so the app still starts.
     */
    public static void initialize(Application application) {
        if (FirebaseApp.initializeApp(application) == null) {
            Log.w("AppInitializer", "Firebase is not configured, push token skipped");
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(AppInitializer::updatePushToken);
    }

    public static void setUserId(Context context, String userId) {
        FirebaseAnalytics.getInstance(context).setUserId(userId);
    }

    /**
     * Returns "" until a token has been received.
     */
    public static String getPushToken() {
        return pushToken;
    }

    public static void updatePushToken(String token) {
        pushToken = token == null ? "" : token;
    }
}
