package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A flow, keyed by flowId; journeyId is "" for a flow outside any journey.
 */
public class FlowCampaign extends Campaign {

    public String journeyId;
    public ClientElementSelector elementSelector;
    public JSONArray steps;

    public FlowCampaign(JSONObject json) throws JSONException {
        super(json, "flowId", "FLOW");
        this.journeyId = json.optString("journeyId", "");
        JSONObject selector = json.optJSONObject("elementSelector");
        this.elementSelector = selector == null ? null : new ClientElementSelector(selector);
    }
}
