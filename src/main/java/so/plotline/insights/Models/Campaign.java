/*
 * Base of the campaign models, filled from server JSON: the subclass names the id key and the
 * type, and absent fields default to no trigger events, bypassSessionLimit false and null labels.
 * A static filter splits campaigns against the flow that is active in the FlowStore and hands both
 * lists to the callback synchronously.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Plotline;

/**
 * A campaign the server can trigger: a flow, a study or a journey.
 */
public abstract class Campaign {

    public String id;
    public String type;
    public List<String> triggerEvents = new ArrayList<>();
    public boolean bypassSessionLimit;
    public JSONObject labels;

    protected Campaign(JSONObject json, String idKey, String type) throws JSONException {
        // A missing id throws JSONException, so no campaign is built without an id.
        this.id = json.getString(idKey);
        this.type = type;
        JSONArray events = json.optJSONArray("triggerEvents");
        if (events != null) {
            for (int i = 0; i < events.length(); i++) triggerEvents.add(events.getString(i));
        }
        this.bypassSessionLimit = json.optBoolean("bypassSessionLimit", false);
        this.labels = json.optJSONObject("labels");
    }

    public interface EligibilityCallback {
        void onResult(List<Campaign> eligibleCampaigns, List<Campaign> ineligibleCampaigns);
    }

    /**
     * Calls back at once: the flow already running is ineligible, every other campaign eligible.
     */
    public static void filterEligible(List<Campaign> campaigns, EligibilityCallback callback) {
        String activeFlowId = Plotline.getInstance().getFlowStore().activeFlowId;
        List<Campaign> eligible = new ArrayList<>();
        List<Campaign> ineligible = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            // equals is called on the campaign's id, so a null activeFlowId, meaning no active
            // flow, matches nothing and every campaign is eligible.
            if (campaign instanceof FlowCampaign && campaign.id.equals(activeFlowId)) {
                ineligible.add(campaign);
            } else {
                eligible.add(campaign);
            }
        }
        callback.onResult(eligible, ineligible);
    }
}
