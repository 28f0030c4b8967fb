package so.plotline.insights;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

import so.plotline.insights.Models.FlowCampaign;

/**
 * The flows known to the client, and the one running now.
 */
public class FlowStore extends CampaignStore {

    public Map<String, FlowCampaign> flows = new HashMap<>();
    public String activeFlowId = null;
    public String journeyFlowId = null;

    public void addFlows(JSONArray flowArray) {
        addCampaigns(flowArray, flows, FlowCampaign::new);
    }

    /**
     * The stored flow with that id; null for a null or unknown id.
     */
    public FlowCampaign findCampaign(String flowId) {
        return flowId == null ? null : flows.get(flowId);
    }

    public void storeFlowSteps(String flowId, String journeyId, JSONArray steps) {
        FlowCampaign flow = flows.get(flowId);
        if (flow != null) {
            flow.steps = steps;
        }
    }

    /**
     * Records the flow the journey is on now.
     */
    public void setJourneyFlow(String flowId) {
        journeyFlowId = flowId;
    }

    /**
     * A stored flow with steps whose trigger events meet these events (any such flow when
     * launchManually) becomes the active flow.
     */
    public void processEvents(Context context, Set<String> events, boolean launchManually) {
        for (FlowCampaign flow : flows.values()) {
            if (flow.steps != null && (launchManually || !Collections.disjoint(flow.triggerEvents, events))) {
                activeFlowId = flow.id;
                return;
            }
        }
    }
}
