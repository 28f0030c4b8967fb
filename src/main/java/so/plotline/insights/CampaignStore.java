package so.plotline.insights;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import so.plotline.insights.Models.Campaign;

/**
 * What the flow, study and journey stores share: the index from trigger event to campaign ids.
 */
public class CampaignStore {

    public Map<String, Set<String>> eventMap = new HashMap<>();

    /**
     * Indexes the campaign under each of its trigger events.
     */
    protected void indexTriggerEvents(Campaign campaign) {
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
