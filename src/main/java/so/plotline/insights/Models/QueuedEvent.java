package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * A metric event waiting in MetricQueue.
 */
public class QueuedEvent {

    public JSONObject event;

    public QueuedEvent(JSONObject event) {
        this.event = event;
    }
}
