/*
 * Holds the library's shared state in one singleton created on first use: the key and user sent
 * with each request, the settings from the /init reply, the flow, study and journey stores, the
 * session count and the resumed activity. init records the context and credentials, registers an
 * ActivityCallback and calls ApiClient.init. Only a successful reply applies the settings, marks
 * the library initialized and replays the events queued by addPreInitEvent through Track. Other
 * classes read and change this state through the getters and setters, which hand out the live
 * collections.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.QueuedEvent;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Network.ResponseCallback;

/**
 * The library's singleton: the start (init), the settings the server sends at init, the campaign
 * stores, and the screen state Track reads.
 */
public class Plotline {

    /**
     * Setting this to null makes the next getInstance build a fresh instance, which the tests rely
     * on to start over.
     */
    public static Plotline instance = null;

    public Context context;
    public String apiKey;
    public String userId;
    /**
     * Set to true only in init's success callback, and nothing here sets it back.
     */
    private boolean initialized = false;
    /**
     * Events tracked before init succeeds, kept in arrival order until a successful init replays
     * them.
     */
    private final List<QueuedEvent> preInitEvents = new ArrayList<>();
    private boolean registerAttributesEvents = false;
    private final Set<String> events = new HashSet<>();
    private final Map<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();
    private final FlowStore flowStore = new FlowStore();
    private final StudyStore studyStore = new StudyStore();
    private final JourneyStore journeyStore = new JourneyStore();
    private String metricEventsType = "NONE";
    private final Set<String> metricEvents = new HashSet<>();
    private final Set<String> storedEvents = new HashSet<>();
    private boolean studyShown = false;
    /**
     * 0 means no limit, since hasExceededFlowsLimit needs a positive value.
     */
    private int sessionLimit = 0;
    private int sessionCount = 0;
    private Activity resumedActivity = null;

    public static Plotline getInstance() {
        if (instance == null) {
            instance = new Plotline();
        }
        return instance;
    }

    /**
     * Keeps the application context, key and user, follows the activities, and asks the server for
     * the settings and campaigns. On success the queued pre-init events are replayed; on error the
     * library stays uninitialized and keeps them.
     */
    public static void init(Context context, String apiKey, String userId) {
        Plotline plotline = getInstance();
        // Keeping the application context means the singleton does not hold the caller's activity.
        plotline.context = context.getApplicationContext();
        plotline.apiKey = apiKey;
        plotline.userId = userId;
        // Activity tracking is set up only when that context is an Application; otherwise no
        // lifecycle callbacks are registered.
        if (plotline.context instanceof Application) {
            ((Application) plotline.context).registerActivityLifecycleCallbacks(new ActivityCallback());
        }
        ApiClient.init(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    plotline.applySettings(response.getJSONObject("data"));
                    // Set only after applySettings returns, so a throw there leaves the library
                    // uninitialized with its queue kept.
                    plotline.initialized = true;
                    // The queue is copied and cleared before the replay, so the loop never walks a
                    // list that the replayed tracking could change.
                    List<QueuedEvent> queued = new ArrayList<>(plotline.preInitEvents);
                    plotline.preInitEvents.clear();
                    for (QueuedEvent queuedEvent : queued) {
                        Track.trackEvent(queuedEvent.event.getString("eventName"), queuedEvent.event.optJSONObject("properties"), null);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            @Override
            public void onError() {
                DebugHelper.log("Plotline init failed");
            }
        });
    }

    /**
     * Absent settings fall back to defaults. The three name sets are added to rather than
     * replaced, so a second successful init keeps the earlier names, and a compositeEvents value
     * that is not an array of objects throws out to init.
     */
    private void applySettings(JSONObject data) throws Exception {
        registerAttributesEvents = data.optBoolean("registerEvents", false);
        metricEventsType = data.optString("metricEventsType", "NONE");
        addAll(metricEvents, data.optJSONArray("metricEvents"));
        addAll(storedEvents, data.optJSONArray("storedEvents"));
        addAll(events, data.optJSONArray("events"));
        sessionLimit = data.optInt("sessionLimit", 0);
        // Maps each base event name to its composite definitions, replacing any earlier list for
        // that name.
        JSONObject composites = data.optJSONObject("compositeEvents");
        if (composites != null) {
            Iterator<String> keys = composites.keys();
            while (keys.hasNext()) {
                String event = keys.next();
                JSONArray list = composites.getJSONArray(event);
                ArrayList<JSONObject> compositeList = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) compositeList.add(list.getJSONObject(i));
                compositeCodeEventsMap.put(event, compositeList);
            }
        }
        if (data.has("flows")) flowStore.addFlows(data.getJSONArray("flows"));
        if (data.has("studies")) studyStore.addStudies(data.getJSONArray("studies"));
        if (data.has("journeys")) journeyStore.addJourneys(data.getJSONArray("journeys"));
    }

    private static void addAll(Set<String> set, JSONArray array) {
        if (array == null) return;
        // optString turns non-string entries such as numbers into their text.
        for (int i = 0; i < array.length(); i++) set.add(array.optString(i));
    }

    public static void track(String eventName) {
        Track.trackEvent(eventName);
    }

    public static void track(String eventName, JSONObject properties) {
        Track.trackEvent(eventName, properties);
    }

    public static void identify(JSONObject attributes) {
        // No callback is given, so the reply is discarded.
        ApiClient.identify(attributes, null);
    }

    public boolean getInitialized() {
        return initialized;
    }

    /**
     * Uses the same eventName and properties shape that init reads back on replay; a null
     * properties object leaves that key out.
     */
    public void addPreInitEvent(String eventName, JSONObject properties) {
        try {
            preInitEvents.add(new QueuedEvent(new JSONObject().put("eventName", eventName).put("properties", properties)));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public boolean shouldRegisterAttributesEvents() {
        return registerAttributesEvents;
    }

    public Set<String> getEvents() {
        return events;
    }

    public Map<String, ArrayList<JSONObject>> getCompositeCodeEventsMap() {
        return compositeCodeEventsMap;
    }

    public FlowStore getFlowStore() {
        return flowStore;
    }

    public StudyStore getStudyStore() {
        return studyStore;
    }

    public JourneyStore getJourneyStore() {
        return journeyStore;
    }

    public String getMetricEventsType() {
        return metricEventsType;
    }

    public Set<String> getMetricEvents() {
        return metricEvents;
    }

    public Set<String> getStoredEvents() {
        return storedEvents;
    }

    public boolean getStudyShown() {
        return studyShown;
    }

    public void setStudyShown(boolean studyShown) {
        this.studyShown = studyShown;
    }

    /**
     * Example: with a limit of 1, one incrementSessionCount gives 1 >= 1, so the limit counts as
     * reached.
     */
    public boolean hasExceededFlowsLimit() {
        return sessionLimit > 0 && sessionCount >= sessionLimit;
    }

    public void incrementSessionCount() {
        sessionCount++;
    }

    public Activity getResumedActivity() {
        return resumedActivity;
    }

    public void setResumedActivity(Activity resumedActivity) {
        this.resumedActivity = resumedActivity;
    }

    /**
     * The page key of the resumed activity, as WebElementFinder.attach makes it; "" when none.
     */
    public String getCurrentPage() {
        // Example: a resumed activity whose local class name is MainActivity gives a:MainActivity.
        return resumedActivity == null ? "" : "a:" + resumedActivity.getLocalClassName();
    }
}
