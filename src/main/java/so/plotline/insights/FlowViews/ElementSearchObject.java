package so.plotline.insights.FlowViews;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.ClientElementSelector;

/**
 * An element a page is asked to look for, sent to and read back from the WebView as JSON.
 */
public class ElementSearchObject extends ClientElementSelector {

    public ElementSearchObject(JSONObject json) {
        super(json);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("clientFragmentId", clientFragmentId);
            json.put("clientElementId", clientElementId);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
        return json;
    }
}
