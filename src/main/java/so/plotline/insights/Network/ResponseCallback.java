package so.plotline.insights.Network;

import org.json.JSONObject;

/**
 * Receives a server answer on the main thread.
 */
public interface ResponseCallback {
    void onSuccess(JSONObject response);

    default void onError() {}
}
