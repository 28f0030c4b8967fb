/*
 * Takes app events, routes them to analytics, and turns them into on-screen campaigns. trackEvent
 * expands one event into a set that adds any composite events whose property rules match, and
 * feeds that set to the flow store. It sends or queues metric copies and records the event. It
 * then gathers the flow, study and journey campaigns listening to any name in the set and passes
 * them through showCampaigns, checkEligibility and launchCampaigns. The server picks at most one
 * campaign to trigger, and the shared study-shown flag on the Plotline singleton keeps two studies
 * from opening together.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.WidgetsUpdate;
import so.plotline.insights.Database.EventRecord;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LogParams;
import so.plotline.insights.Helpers.EventHelper;
import so.plotline.insights.Helpers.LogCodes;
import so.plotline.insights.Helpers.ModalHelper;
import so.plotline.insights.Helpers.ModalHelper.ModalCallback;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.StudyCampaign;
import so.plotline.insights.Models.QueuedEvent;
import so.plotline.insights.Models.FlowCampaign;
import so.plotline.insights.Models.JourneyCampaign;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.QuestionFactory;
import so.plotline.insights.Modal.StudyModal;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Network.ResponseCallback;
import so.plotline.insights.Tasks.CompositeEventHelper;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.MetricQueue;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * Stateless entry point: every method is static and reads or writes state only through
 * Plotline.getInstance() and its flow, study and journey stores.
 */
public class Track {

    /**
     * Convenience overload with no properties and no context; the campaign code later falls back
     * to the resumed activity when the context is null.
     */
    public static void trackEvent(String eventName) {
        trackEvent(eventName, null, null);
    }

    public static void trackEvent(String eventName, JSONObject properties) {
        trackEvent(eventName, properties, null);
    }

    /**
     * Runs the whole event pipeline on the calling thread up to the network calls and background
     * tasks it starts; rawProperties and context may both be null.
     */
    public static void trackEvent(String eventName, JSONObject rawProperties, Context context) {
        // Sanitized once here so the pre-init queue, registration, metrics, the event record and
        // the campaign trigger all see the same property object.
        JSONObject properties = EventHelper.sanitizeProperties(rawProperties);

        // Before initialization the event is only queued with its sanitized properties; no
        // registration, metrics or campaign lookup happens for it on this call.
        if (!Plotline.getInstance().getInitialized()) {
            // We queue pre-init events
            Plotline.getInstance().addPreInitEvent(eventName, properties);
            return;
        }

        // Register the event the first time it is triggered
        if(Plotline.getInstance().shouldRegisterAttributesEvents() && !Plotline.getInstance().getEvents().contains(eventName)) {
            // This is the first time we are triggering this event
            List<String> attributes = new ArrayList<>();
            // Attribute names are the top-level property keys, so with null properties the event
            // is registered with an empty attribute list.
            if(properties != null) {
                Iterator<String> iter = properties.keys();
                while(iter.hasNext()) {
                    attributes.add(iter.next());
                }
            }
            // Runs only when registration is enabled and the name is not yet in the known events
            // set, i.e. the first time this name is seen.
            ApiClient.registerEvent(eventName, attributes, null, null);
        }

        // The set always holds the tracked name; composite names added below join it, and a
        // composite that resolves to the same name is not counted twice.
        Set<String> events = new HashSet<>();
        events.add(eventName);

        // Composite events, if any
        if(properties != null && Plotline.getInstance().getCompositeCodeEventsMap().size() > 0) {
            // The composite map is keyed by the tracked event name; composite rules are only tried
            // when there are properties to test them against.
            ArrayList<JSONObject> validCompositeEvents = Plotline.getInstance().getCompositeCodeEventsMap().get(eventName);
            if(validCompositeEvents != null && validCompositeEvents.size() > 0) { // check if there are any composite events for this event
                // let's take a look at its properties
                Set<String> compositeEventSet = CompositeEventHelper.resolve(validCompositeEvents, properties);
                events.addAll(compositeEventSet);
            }
        }

        // The flow store gets the full expanded set before any campaign lookup, with the
        // manual-launch flag false for this automatic pass.
        Plotline.getInstance().getFlowStore().processEvents(context, events, false);

        String metricType = Plotline.getInstance().getMetricEventsType();
        // Metrics are handled when the type is ALL or SELECTED, or when some events are named as
        // metric events even though the type is neither.
        if(metricType.equals("ALL") || metricType.equals("SELECTED") || Plotline.getInstance().getMetricEvents().size() > 0) {

            JSONArray metricedEvents = new JSONArray();
            try {
                for (String event : events) {
                    JSONObject eventObj = new JSONObject();
                    eventObj.put("eventName", event);
                    // Only the tracked event carries the properties: for events {Purchase,
                    // BigPurchase} with properties {amount: 50}, only the Purchase object gets
                    // them.
                    if (properties != null && eventName.equals(event)) { // properties belong to the tracked event only
                        eventObj.put("properties", properties);
                    }

                    // Named metric events go out together in one immediate request; under ALL
                    // every other event is queued, under SELECTED only stored events are queued,
                    // and in any other case the remaining events are not sent as metrics.
                    if (Plotline.getInstance().getMetricEvents().contains(event)) {
                        // metric events are sent right away
                        metricedEvents.put(eventObj);
                    } else {
                        // otherwise queue it for ALL, or for SELECTED when it is a stored event
                        if (metricType.equals("ALL")) {
                            MetricQueue.enqueue(new QueuedEvent(eventObj));
                        } else if (metricType.equals("SELECTED") && Plotline.getInstance().getStoredEvents().contains(event)) {
                            MetricQueue.enqueue(new QueuedEvent(eventObj));
                        }
                    }
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }

            // No request is made when none of the events is a named metric event.
            if(metricedEvents.length() > 0) {
                ApiClient.sendMetricEvents(metricedEvents, new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // Check if we received widget updates
                            JSONArray updatedWidgets = response.getJSONObject("data").optJSONArray("updatedWidgets");
                            // A non-empty updatedWidgets array in the response data starts a
                            // background widget update; any parse failure in the response is
                            // ignored.
                            if(updatedWidgets != null && updatedWidgets.length() > 0 ) {
                                TaskExecutor.execute(new WidgetsUpdate(updatedWidgets, true, true));
                            }
                        } catch (Exception ignored) {}
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }
        // The event record is always written after the metrics step, whatever the metric type,
        // with the tracked name, the expanded set and the properties.
        TaskExecutor.execute(new EventRecord(eventName, events, properties));

        // Collect the campaigns triggered by these events
        Set<String> studyIds = new HashSet<>();
        // Study ids from every event in the set are merged, so a study listening to both the
        // tracked and a composite event is collected once.
        for(String ev : events) if(Plotline.getInstance().getStudyStore().eventMap.containsKey(ev)) {
            Set<String> csIds = Plotline.getInstance().getStudyStore().eventMap.get(ev);
            if (csIds != null) {
                studyIds.addAll(csIds);
            }
        }

        Set<String> flowIdSet = new HashSet<>();
        for(String ev : events) if(Plotline.getInstance().getFlowStore().eventMap.containsKey(ev)) {
            Set<String> flowIds = Plotline.getInstance().getFlowStore().eventMap.get(ev);
            if (flowIds != null) {
                flowIdSet.addAll(flowIds);
            }
        }

        Set<String> jIdSet = new HashSet<>();
        for(String ev : events) if(Plotline.getInstance().getJourneyStore().eventMap.containsKey(ev)) {
            Set<String> jIds = Plotline.getInstance().getJourneyStore().eventMap.get(ev);
            if (jIds != null) {
                jIdSet.addAll(jIds);
            }
        }

        // Candidates are ordered flows first, then studies, then journeys; this list is all the
        // campaign steps below receive.
        List<Campaign> campaigns = new ArrayList<>();

        if(flowIdSet.size() > 0) {
            for(String fid : flowIdSet) {
                FlowCampaign flowCampaign = Plotline.getInstance().getFlowStore().flows.get(fid);
                // Only flows outside any journey and without a valid element selector are
                // triggered by events here.
                if (flowCampaign != null && flowCampaign.journeyId.isEmpty()) { // Journey free flows only
                    if(!ClientElementSelector.isValid(flowCampaign.elementSelector)) { // no valid element selector
                        campaigns.add(flowCampaign);
                    }
                }
            }
        }

        if(studyIds.size() > 0) {
            for(String cid : studyIds) {
                StudyCampaign studyCampaign = Plotline.getInstance().getStudyStore().studies.get(cid);
                // Ids whose study is missing from the store are skipped.
                if(studyCampaign == null) continue;
                campaigns.add(studyCampaign);
            }
        }

        if(jIdSet.size() > 0) {
            for(String jid : jIdSet) {
                JourneyCampaign journeyCampaign = Plotline.getInstance().getJourneyStore().journeys.get(jid);
                if(journeyCampaign == null) continue;
                campaigns.add(journeyCampaign);
            }
        }

        // Called even when the list is empty; checkEligibility then does nothing.
        Track.showCampaigns(campaigns, eventName, events, properties, context);
    }

    // Runs the eligibility check, deferred to the main thread when the active flow listens to these events
    public static void showCampaigns(List<Campaign> campaigns, String eventName, Set<String> compositeEvents, JSONObject properties, Context context) {

        try {
            String activeFlowId = Plotline.getInstance().getFlowStore().activeFlowId;
            Campaign activeCampaign = Plotline.getInstance().getFlowStore().findCampaign(activeFlowId);

            // Deferral happens only when the active flow listens to one of these events: with
            // trigger events {Checkout} and events {Checkout, BigCheckout}, the sets overlap and
            // the check is posted to the main looper.
            if(activeCampaign != null && !Collections.disjoint(activeCampaign.triggerEvents, compositeEvents)) {

                // Defer to the main thread
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // The posted task dismisses any study that is open before running the eligibility
                // check, so a new campaign can replace it.
                mainHandler.post(() -> {
                    try {
                        if(Plotline.getInstance().getStudyShown()) {
                            ActivityCallback.dismissStudy();
                        }

                        checkEligibility(campaigns, eventName, compositeEvents, properties, context);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                });
            } else {
                // With no active flow, or no shared event, the check runs at once on the calling
                // thread.
                checkEligibility(campaigns, eventName, compositeEvents, properties, context);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Does nothing for an empty list; otherwise it hands the list to Campaign.filterEligible and
     * launches only when that callback reports at least one eligible campaign.
     */
    public static void checkEligibility(List<Campaign> campaigns, String eventName, Set<String> compositeEvents, JSONObject properties, Context context) {
        if(campaigns.size() > 0) {
            DebugHelper.log("Eligibility check start with " + campaigns.size() + " campaigns");
            Campaign.filterEligible(campaigns, (eligibleCampaigns, ineligibleCampaigns) -> {
                if (eligibleCampaigns.size() != 0) {
                    try {
                        DebugHelper.log("Campaign Trigger start with " + eligibleCampaigns.size() + " campaigns");
                        // Automatic trigger path, so shouldLaunchManually is false here.
                        launchCampaigns(eligibleCampaigns, eventName, compositeEvents, properties, context, false);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Asks the server to trigger one of the campaigns and applies whatever type it answers with;
     * shouldLaunchManually is only passed through to the flow store's processEvents in the FLOW
     * case.
     */
    public static void launchCampaigns(List<Campaign> campaigns, String eventName, Set<String> compositeEvents, JSONObject properties, Context context, boolean shouldLaunchManually) {

        if (campaigns.isEmpty()) return;

        // No campaign is requested while a study is open.
        if (Plotline.getInstance().getStudyShown()) return;

        // Session limit check
        if(Plotline.getInstance().hasExceededFlowsLimit()) {
            // If you have exceeded the limit...you can still show campaigns if any are limit-bypass enabled
            List<Campaign> campaignsOverride = new ArrayList<>();
            DebugHelper.log("Exceeded Session Campaign Limit");
            for (Campaign campaign : campaigns) {
                // Past the session limit, only campaigns with bypassSessionLimit survive; with
                // three campaigns and one bypass, one is sent.
                if (campaign.bypassSessionLimit) {
                    // Limit bypass enabled...we consider this
                    campaignsOverride.add(campaign);
                }
            }
            campaigns = campaignsOverride;
        }

        // Checked again because the session-limit filter can leave the list empty.
        if (campaigns.isEmpty()) return;

        // Campaigns are prepared and the trigger start recorded before the request, so timing data
        // exists when the response is recorded.
        EventHelper.prepareCampaigns(campaigns);
        EventHelper.recordTriggerStart(campaigns);

        // The callback runs when the response arrives; a JSONException anywhere in it is logged
        // and stops the rest of the handling.
        ApiClient.triggerCampaigns(campaigns, eventName, properties, (JSONObject response) -> {
            try {
                JSONObject responseData = response.getJSONObject("data");
                String campaignType = responseData.getString("campaignType");

                DebugHelper.log("Campaign trigger response received with " + campaignType);

                // Control groups: journeys not entered
                if (responseData.has("newJourneysNotEntered")) {
                    // Each journey id the server kept out of the campaign gets its own
                    // control-group event.
                    JSONArray newJIds = responseData.getJSONArray("newJourneysNotEntered");
                    for (int i=0; i<newJIds.length(); i++) {
                        // Let's push an event
                        JSONObject eventProps = new JSONObject();
                        eventProps.put("journeyId", newJIds.getString(i));
                        EventHelper.trackInternalEvent("Plotline Control Group Assigned", eventProps, null);
                    }
                }

                // Update the non-shown flows as well
                if (responseData.has("newFlowsNotShown")) {
                    // Same as above for flow ids, keyed by flowId instead of journeyId.
                    JSONArray newFIds = responseData.getJSONArray("newFlowsNotShown");
                    for (int i=0; i<newFIds.length(); i++) {
                        // Let's push an event
                        JSONObject eventProps = new JSONObject();
                        eventProps.put("flowId", newFIds.getString(i));
                        EventHelper.trackInternalEvent("Plotline Control Group Assigned", eventProps, null);
                    }
                }

                // Handle the triggered campaign
                switch (campaignType) {
                    // A FLOW response stores the chosen flow's steps and replays the current
                    // events so the flow store can start it.
                    case "FLOW":
                        JSONObject flowData = responseData.getJSONObject("flowData");

                        // Only one flow gets triggered here
                        String flowId = flowData.getString("flowId");
                        EventHelper.recordTriggerResponse(flowId);

                        String journeyId = null;
                        // When the flow belongs to a journey, the journey id is kept for logging
                        // and events, and the flow is marked in the flow store.
                        if (flowData.has("journeyId")) {
                            // This is a flow with journey
                            journeyId = flowData.getString("journeyId");
                            Plotline.getInstance().getFlowStore().setJourneyFlow(flowId);
                        }

                        DebugHelper.logCode(LogCodes.PL_I_RESPONSE_RECEIVED, LogParams.of("journeyId", journeyId, "flowId", flowId));
                        JSONArray flowSteps = flowData.getJSONArray("flowSteps");
                        // Steps are stored before the events are processed again, and those events
                        // are the same expanded set from trackEvent.
                        Plotline.getInstance().getFlowStore().storeFlowSteps(flowId, journeyId, flowSteps);

                        Plotline.getInstance().getFlowStore().processEvents(context, compositeEvents, shouldLaunchManually);

                        JSONObject labels = new JSONObject();
                        // Labels stay an empty object unless the response has them and the flow is
                        // in the store; the stored campaign then keeps them too.
                        if (flowData.has("labels")) {
                            FlowCampaign checkCampaign = Plotline.getInstance().getFlowStore().flows.get(flowId);
                            if (checkCampaign != null) {
                                labels = flowData.getJSONObject("labels");
                                checkCampaign.labels = labels;
                            }
                        }

                        JSONObject eventParams = new JSONObject().put("flowId", flowId);
                        if(journeyId != null) {
                            eventParams.put("journeyId", journeyId);
                        }
                        // The target-group event carries flowId, plus journeyId only for a journey
                        // flow.
                        EventHelper.trackInternalEvent("Plotline Target Group Assigned", eventParams, labels);

                        break;
                    // A STUDY response builds a modal from the returned questions and shows it
                    // after the returned delay.
                    case "STUDY":
                        JSONObject studyData = responseData.getJSONObject("studyData");

                        String studyId = studyData.getString("studyId");
                        EventHelper.recordTriggerResponse(studyId);

                        DebugHelper.logCode(LogCodes.PL_I_RESPONSE_RECEIVED, LogParams.of("studyId", studyId));

                        boolean showThankYouScreen = studyData.getBoolean("showThankYouScreen");
                        String thankYouText;
                        // Without the thank-you screen a fixed text is used, and
                        // thankYouScreenText is not read.
                        if (showThankYouScreen)
                            thankYouText = studyData.getString("thankYouScreenText");
                        else
                            thankYouText = "Thanks for your input!";

                        // A study with no parsed questions ends the callback here, so no task is
                        // scheduled and no flag changes.
                        List<Question> questions = QuestionFactory.parseQuestions(studyData.getJSONArray("questions"));

                        // Nothing to show without questions
                        if (questions.size() == 0) return;

                        final boolean hidePlotline;
                        // hidePlotline is optional and false when absent; delay, in contrast, is
                        // required and a missing key throws.
                        hidePlotline = studyData.has("hidePlotline") && studyData.getBoolean("hidePlotline");

                        int delay = studyData.getInt("delay");

                        // Response labels are stored on the study campaign so the later shown
                        // event can attach them.
                        if (studyData.has("labels")) {
                            StudyCampaign checkCampaign = Plotline.getInstance().getStudyStore().studies.get(studyId);
                            if (checkCampaign != null) {
                                checkCampaign.labels = studyData.getJSONObject("labels");
                            }
                        }

                        // The task runs after the delay, so activity state and the study flag are
                        // read again at that time, not at response time.
                        TaskExecutor.execute(new DelayedTask(() -> {
                                    // Uses the context passed to trackEvent, or the resumed
                                    // activity when that was null; null here means nothing can
                                    // show.
                                    Activity activity = getActivityIfResumed(context);
                                    // Secondary check to ensure no study will be shown twice
                                    if (activity != null && !Plotline.getInstance().getStudyShown()) {
                                        // The session count goes up as soon as a display is
                                        // attempted, before resources load.
                                        Plotline.getInstance().incrementSessionCount();
                                        try {
                                            CampaignViewManager.getInstance().prepareForStudy();
                                            StudyModal studyModal = StudyModal.create(activity, studyId, questions, showThankYouScreen, thankYouText, hidePlotline);

                                            // We want to prevent any other study right now
                                            Plotline.getInstance().setStudyShown(true);

                                            // The flag is set before the resources load, so any
                                            // trigger arriving during loading is turned away by
                                            // the checks above.
                                            ModalHelper.loadResources(activity, questions, new ModalCallback() {
                                                @Override
                                                public void onLoaded() {
                                                    try {
                                                        studyModal.show();
                                                        JSONObject labels = null;
                                                        StudyCampaign checkCampaign = Plotline.getInstance().getStudyStore().studies.get(studyId);
                                                        if (checkCampaign != null) {
                                                            labels = checkCampaign.labels;
                                                        }

                                                        JSONObject eventProps = new JSONObject();
                                                        eventProps.put("studyId", studyId);

                                                        // Timing values are added only when present, so
                                                        // either apiTime or loadTime may be missing from the
                                                        // event.
                                                        Pair<?, ?> timingData = EventHelper.getTimingData(studyId);
                                                        if (timingData != null) {
                                                            if (timingData.first != null)
                                                                eventProps.put("apiTime", timingData.first);
                                                            if (timingData.second != null)
                                                                eventProps.put("loadTime", timingData.second);
                                                        }

                                                        EventHelper.trackInternalEvent("Plotline Study Shown", eventProps, labels);
                                                    } catch (Exception e) {
                                                        DebugHelper.logException(e);
                                                        // Only showing throws here: a study that failed
                                                        // to show ends, so later campaigns can show.
                                                        studyModal.dismiss();
                                                    }
                                                }

                                                @Override
                                                public void onFailed(String reason) {
                                                    DebugHelper.log("Failed to load campaign: " + reason);
                                                    DebugHelper.logCode(LogCodes.PL_E_RESOURCE_LOADING_FAILED, LogParams.of("studyId", studyId));
                                                    // Clearing the flag after a failed load lets a later
                                                    // trigger show a study again.
                                                    Plotline.getInstance().setStudyShown(false);
                                                }
                                            });
                                        } catch (Exception e) {
                                            DebugHelper.logException(e);
                                        }
                                    } else {
                                        // Reached when the activity is not usable or another study
                                        // took the screen during the delay.
                                        DebugHelper.logCode(LogCodes.PL_E_ACTIVE_CAMPAIGN_SHOWING, LogParams.of("studyId", studyId));
                                    }
                                }, delay));
                        break;
                    case "JOURNEY":
                        // A JOURNEY response enters the journey and adds its next flow to the flow
                        // store.
                        JSONObject journeyData = responseData.getJSONObject("journeyData");
                        JSONObject nextFlow = journeyData.getJSONObject("nextFlow");
                        String newJourneyId = nextFlow.getString("journeyId");

                        DebugHelper.logCode(LogCodes.PL_I_RESPONSE_RECEIVED, LogParams.of("journeyId", newJourneyId));

                        Plotline.getInstance().getJourneyStore().enterJourney(newJourneyId);
                        // Let's push an event
                        labels = null;
                        JourneyCampaign journeyCampaign = Plotline.getInstance().getJourneyStore().journeys.get(newJourneyId);
                        if (journeyCampaign != null) {
                            labels = journeyCampaign.labels;
                        }

                        JSONObject eventProps = new JSONObject().put("journeyId", newJourneyId);
                        EventHelper.trackInternalEvent("Plotline Target Group Assigned", eventProps, labels);

                        JSONArray nextFlows = new JSONArray();
                        nextFlows.put(nextFlow);
                        // The single next flow is wrapped in an array because addFlows takes a
                        // JSONArray.
                        Plotline.getInstance().getFlowStore().addFlows(nextFlows);
                        break;
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        });
    }

    /**
     * Unwraps a context chain until it reaches an Activity: a ContextThemeWrapper around an
     * Activity yields that Activity after one step, while an application context or null yields
     * null.
     */
    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Returns an activity fit to host a study, or null.
     */
    public static Activity getActivityIfResumed(Context context) {
        Activity activity;
        if (context != null) {
            activity = findActivity(context);
        } else {
            Activity resumedActivity = Plotline.getInstance().getResumedActivity();
            // An Activity passes straight through findActivity, and a null resumed activity gives
            // null.
            activity = findActivity(resumedActivity);
        }

        if (activity != null && activity instanceof FragmentActivity) {
            // Check for resumed or started state
            FragmentActivity fa = (FragmentActivity) activity;
            // STARTED is accepted as well as RESUMED; any other lifecycle state gives null.
            if (fa.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED || fa.getLifecycle().getCurrentState() == Lifecycle.State.STARTED) {
                return activity;
            } else {
                return null;
            }
        } else {
            // Assume activity can show study
            return activity;
        }
    }
}
