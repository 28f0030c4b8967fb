package so.plotline.insights;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import so.plotline.insights.Modal.StudyModal;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Tasks.MetricQueue;
import so.plotline.insights.Tasks.TaskExecutor;
import so.plotline.insights.server.StubServer;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the server stand-in for each test, resets the library's statics, and lets background and
 * main-thread work finish.
 */
public abstract class ServerTestBase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        Plotline.instance = null;
        CampaignViewManager.instance = null;
        StudyModal.current = null;
        MetricQueue.queue.clear();
        server = new StubServer(StubServer.load());
        ApiClient.baseUrl = server.start();
    }

    @After
    public void stopServer() throws Exception {
        settle();
        server.stop();
    }

    /** Runs what is queued on the background thread and the main looper until both are idle. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 8; i++) {
            TaskExecutor.executor.submit(() -> {}).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void init() throws Exception {
        Plotline.init(RuntimeEnvironment.getApplication(), "test-key", "user-1");
        settle();
    }

    /** Every metric event the server received, in order. */
    protected List<JSONObject> metricEvents() {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject body : server.bodies("/events/metrics")) {
            JSONArray array = body.optJSONArray("events");
            for (int i = 0; i < array.length(); i++) events.add(array.optJSONObject(i));
        }
        return events;
    }

    protected JSONObject metricEvent(String name) {
        for (JSONObject event : metricEvents()) if (event.optString("eventName").equals(name)) return event;
        return null;
    }
}
