package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Names an element on a page: the fragment (or web hostname) and the element's id.
 */
public class ClientElementSelector {

    public String clientFragmentId;
    public String clientElementId;

    public ClientElementSelector(JSONObject json) {
        this.clientFragmentId = json.optString("clientFragmentId", "");
        this.clientElementId = json.optString("clientElementId", "");
    }

    public static boolean isValid(ClientElementSelector selector) {
        return selector != null && selector.clientElementId != null && !selector.clientElementId.isEmpty();
    }
}
