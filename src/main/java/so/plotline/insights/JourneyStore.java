/*
 * Holds parsed journeys by id, indexed by trigger event through CampaignStore, plus the set of
 * journey ids the user has entered; entering the same journey twice keeps one entry.
 */
package so.plotline.insights;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

import so.plotline.insights.Models.JourneyCampaign;

/**
 * The journeys known to the client, and those the user has entered.
 */
public class JourneyStore extends CampaignStore {

    public Map<String, JourneyCampaign> journeys = new HashMap<>();
    public Set<String> enteredJourneys = new HashSet<>();

    public void addJourneys(JSONArray journeyArray) {
        addCampaigns(journeyArray, journeys, JourneyCampaign::new);
    }

    public void enterJourney(String journeyId) {
        enteredJourneys.add(journeyId);
    }
}
