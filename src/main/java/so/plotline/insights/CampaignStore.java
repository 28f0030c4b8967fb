package so.plotline.insights;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;

/**
 * What the flow, study and journey stores share: the index from trigger event to campaign ids.
 */
public class CampaignStore {

    public Map<String, Set<String>> eventMap = new HashMap<>();

    protected interface Parser<T extends Campaign> {
        T parse(JSONObject json) throws JSONException;
    }

    /**
     * Parses each campaign into the map by id and indexes it; a malformed entry is skipped.
     */
    protected <T extends Campaign> void addCampaigns(JSONArray array, Map<String, T> campaigns, Parser<T> parser) {
        for (int i = 0; i < array.length(); i++) {
            try {
                T campaign = parser.parse(array.getJSONObject(i));
                campaigns.put(campaign.id, campaign);
                indexTriggerEvents(campaign);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Indexes the campaign under each of its trigger events.
     */
    private void indexTriggerEvents(Campaign campaign) {
        for (String event : campaign.triggerEvents) {
            Set<String> ids = eventMap.get(event);
            if (ids == null) {
                ids = new HashSet<>();
                eventMap.put(event, ids);
            }
            ids.add(campaign.id);
        }
    }
}
