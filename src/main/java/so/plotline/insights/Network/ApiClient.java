/*
 * Sends every server request as a JSON POST to a path under baseUrl. Each public method builds a
 * body and hands it to post, which queues the work on TaskExecutor's single background thread,
 * attaches the apiKey and userId read from the Plotline singleton at send time, and delivers the
 * parsed reply to the callback through a main-thread Handler. A status other than 200, a network
 * failure or a reply that does not parse reaches the callback as onError. Requests run one at a
 * time in the order they were queued, since they share that one thread.
 */
package so.plotline.insights.Network;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * Talks to the server: every call POSTs JSON on the background thread with the apiKey and userId
 * headers, and answers on the main thread.
 */
public class ApiClient {

    // The server's address, set by the caller before Plotline.init
    public static String baseUrl;

    public static void init(ResponseCallback callback) {
        post("/init", new JSONObject(), callback);
    }

    /**
     * Registers an event name with its attribute names; the name counts as known at once.
     */
    public static void registerEvent(String eventName, List<String> attributes, String eventType, ResponseCallback callback) {
        // Added before the body is built, so anything reading getEvents sees the name as known
        // even if the JSON step or the request then fails.
        Plotline.getInstance().getEvents().add(eventName);
        try {
            JSONObject body = new JSONObject().put("eventName", eventName).put("attributes", new JSONArray(attributes));
            // eventType is optional; null leaves the key out of the body.
            if (eventType != null) body.put("eventType", eventType);
            post("/events/register", body, callback);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    public static void sendMetricEvents(JSONArray events, ResponseCallback callback) {
        try {
            post("/events/metrics", new JSONObject().put("events", events), callback);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Asks the server to pick one of the campaigns for this event.
     */
    public static void triggerCampaigns(List<Campaign> campaigns, String eventName, JSONObject properties, ResponseCallback callback) {
        try {
            JSONArray candidates = new JSONArray();
            for (Campaign campaign : campaigns) {
                // Each candidate goes out as just its id and type.
                candidates.put(new JSONObject().put("id", campaign.id).put("type", campaign.type));
            }
            JSONObject body = new JSONObject().put("eventName", eventName).put("campaigns", candidates);
            // A null properties object makes JSONObject.put drop the key, so the body then has no
            // properties.
            body.put("properties", properties);
            post("/campaigns/trigger", body, callback);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    public static void submitStudyResponse(String studyId, JSONArray responses, ResponseCallback callback) {
        try {
            post("/studies/response", new JSONObject().put("studyId", studyId).put("responses", responses), callback);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    public static void identify(JSONObject attributes, ResponseCallback callback) {
        try {
            post("/identify", new JSONObject().put("attributes", attributes), callback);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    private static void post(String path, JSONObject body, ResponseCallback callback) {
        TaskExecutor.execute(() -> {
            JSONObject response = null;
            try {
                // An unset baseUrl gives the text null followed by the path, which fails as a URL
                // and ends in onError.
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Connecting and reading each give up after 10 s, which also ends in onError.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("apiKey", Plotline.getInstance().apiKey);
                connection.setRequestProperty("userId", Plotline.getInstance().userId);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (connection.getResponseCode() == 200) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        in.transferTo(text);
                    }
                    // The body must be a single JSON object in UTF-8; an array or bad text throws,
                    // is logged and leads to onError.
                    response = new JSONObject(text.toString("UTF-8"));
                }
                connection.disconnect();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
            // Without a callback the outcome is dropped and nothing is posted to the main thread.
            if (callback == null) return;
            // A final copy, because the lambda cannot capture the reassigned response.
            final JSONObject answer = response;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (answer != null) callback.onSuccess(answer);
                else callback.onError();
            });
        });
    }
}
