package so.plotline.insights.Helpers;

import android.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.QueuedEvent;
import so.plotline.insights.Tasks.MetricQueue;

/**
 * Event helpers: property copies, internal events, and the timing of campaign triggers.
 */
public class EventHelper {

    // Campaign id -> {trigger start, trigger response} in ms; a missing time is null
    private static final Map<String, Long[]> timings = new HashMap<>();

    /**
     * A copy of the properties parsed from their text, so later edits by the caller reach no
     * queued event; null stays null.
     */
    public static JSONObject sanitizeProperties(JSONObject properties) {
        if (properties == null) return null;
        try {
            return new JSONObject(properties.toString());
        } catch (JSONException e) {
            DebugHelper.logException(e);
            return new JSONObject();
        }
    }

    /**
     * Queues an event of the library's own as a metric; labels, when not null, go into the
     * properties under "labels".
     */
    public static void trackInternalEvent(String eventName, JSONObject properties, JSONObject labels) {
        try {
            if (labels != null) properties.put("labels", labels);
            JSONObject event = new JSONObject().put("eventName", eventName).put("properties", properties);
            MetricQueue.enqueue(new QueuedEvent(event));
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Drops timing held for these campaigns from an earlier trigger.
     */
    public static synchronized void prepareCampaigns(List<Campaign> campaigns) {
        for (Campaign campaign : campaigns) timings.remove(campaign.id);
    }

    public static synchronized void recordTriggerStart(List<Campaign> campaigns) {
        long now = System.currentTimeMillis();
        for (Campaign campaign : campaigns) timings.put(campaign.id, new Long[]{now, null});
    }

    public static synchronized void recordTriggerResponse(String campaignId) {
        Long[] timing = timings.get(campaignId);
        if (timing == null) {
            timing = new Long[]{null, null};
            timings.put(campaignId, timing);
        }
        timing[1] = System.currentTimeMillis();
    }

    /**
     * Pair(apiTime: response minus start, loadTime: now minus response) in ms, either null when
     * not recorded; null when nothing is held for the id.
     */
    public static synchronized Pair<Long, Long> getTimingData(String campaignId) {
        Long[] timing = timings.get(campaignId);
        if (timing == null) return null;
        Long apiTime = timing[0] != null && timing[1] != null ? timing[1] - timing[0] : null;
        Long loadTime = timing[1] != null ? System.currentTimeMillis() - timing[1] : null;
        return new Pair<>(apiTime, loadTime);
    }
}
