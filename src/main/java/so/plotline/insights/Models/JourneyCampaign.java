/*
 * Models a journey, built by Campaign from JSON keyed by journeyId with type JOURNEY.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A journey, keyed by journeyId.
 */
public class JourneyCampaign extends Campaign {

    public JourneyCampaign(JSONObject json) throws JSONException {
        super(json, "journeyId", "JOURNEY");
    }
}
