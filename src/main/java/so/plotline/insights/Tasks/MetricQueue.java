package so.plotline.insights.Tasks;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

import so.plotline.insights.Models.QueuedEvent;
import so.plotline.insights.Network.ApiClient;

/**
 * Metric events waiting to be sent; each enqueue has the background thread send everything
 * queued by then in one request.
 */
public class MetricQueue {

    public static final ConcurrentLinkedQueue<QueuedEvent> queue = new ConcurrentLinkedQueue<>();

    public static void enqueue(QueuedEvent event) {
        queue.add(event);
        TaskExecutor.execute(() -> {
            JSONArray events = new JSONArray();
            QueuedEvent queued;
            while ((queued = queue.poll()) != null) events.put(queued.event);
            if (events.length() > 0) ApiClient.sendMetricEvents(events, null);
        });
    }
}
