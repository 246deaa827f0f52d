/*
 * Wraps the Adjust SDK in one shared instance that collects attribution data for the app. init
 * configures and starts the SDK once, registers a listener that stores the latest attribution, and
 * asks asynchronously for the advertising id; pause and resume forward lifecycle events only after
 * init has run. getAttributionJson builds its output from whatever those callbacks have stored so
 * far, so a call made before they fire yields an empty adjustId and no attribution fields.
 */
package analytics.adjust;

import android.app.Application;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAttributionChangedListener;

import org.json.JSONObject;

public final class AdjustManager {
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static AdjustManager instance;

    private AdjustAttribution attribution;
    /**
     * Stays empty until the adid callback registered in init fires; that callback maps null to
     * empty.
     */
    private String adid = "";
    private String clickLabel = "";
    /**
     * Set right after initSdk; it makes repeated init calls no-ops and keeps pause and resume from
     * reaching the SDK before it is started.
     */
    private boolean initialized = false;

    private AdjustManager() {
    }

    public static AdjustManager getInstance() {
        if (instance == null) {
            instance = new AdjustManager();
        }

        return instance;
    }

    public String getAdid() {
        return adid == null ? "" : adid;
    }

    /**
     * Always writes adjustId, then either the manual click label or the stored attribution fields,
     * or neither when both are missing; any failure yields an empty string.
     */
    public String getAttributionJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("adjustId", getAdid());

            if (!clickLabel.isEmpty()) {
                // A manually set click label takes precedence over the attribution data.
                JSONObject clickLabelJson = new JSONObject();
                clickLabelJson.put("gqUrvF", clickLabel);
                // The value is the nested object's serialized text, so clickLabel holds a string
                // here but a plain attribution value in the other branch.
                json.put("clickLabel", clickLabelJson.toString());
            }
            else if (attribution != null) {
                json.put("trackerToken", attribution.trackerToken);
                json.put("trackerName", attribution.trackerName);
                json.put("network", attribution.network);
                json.put("campaign", attribution.campaign);
                json.put("adgroup", attribution.adgroup);
                json.put("creative", attribution.creative);

                json.put("clickLabel", attribution.clickLabel);
            }

            Log.e("AdjustManager", "json = " + json);

            return json.toString();
        } catch (Exception e) {
            Log.e("AdjustManager", "getAttributionJson failed", e);
            return "";
        }
    }

    public void init(Application application, String appToken, boolean isDebug) {
        // A second call returns at once, even with a different token or debug flag.
        if (initialized) return;

        // isDebug selects the sandbox environment and verbose logging; otherwise production and
        // warnings only.
        String environment = isDebug ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;

        AdjustConfig config = new AdjustConfig(application, appToken, environment);
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                // Each reported change replaces the previous attribution, which getAttributionJson
                // reads.
                AdjustManager.this.attribution = attribution;
                Log.d("AdjustManager", "Attribution received" + AdjustManager.this.attribution);
            }
        });

        config.setLogLevel(isDebug ? LogLevel.VERBOSE : LogLevel.WARN);

        Adjust.initSdk(config);
        initialized = true;

        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String value) {
                adid = value == null ? "" : value;
                Log.d("AdjustManager", "Adid: " + adid);
            }
        });
    }

    public void pause() {
        if (initialized) {
            Adjust.onPause();
        }
    }

    public void resume() {
        if (initialized) {
            Adjust.onResume();
        }
    }

    /**
     * Trimming means a whitespace-only label counts as empty, so attribution data is used instead.
     */
    public void setClickLabel(String clickLabel) {
        this.clickLabel = clickLabel == null ? "" : clickLabel.trim();
    }
}
