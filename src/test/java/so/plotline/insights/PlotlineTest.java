package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import so.plotline.insights.Network.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class PlotlineTest extends ServerTestBase {

    @Test
    public void initFillsSettingsAndReplaysQueuedEvents() throws Exception {
        JSONObject properties = new JSONObject().put("source", "push");
        Plotline.track("App Opened", properties);
        properties.put("source", "edited after track");
        settle();
        // Nothing is sent to /events/metrics before init.
        assertTrue(server.bodies("/events/metrics").isEmpty());

        init();

        assertTrue(Plotline.getInstance().getInitialized());
        assertEquals("SELECTED", Plotline.getInstance().getMetricEventsType());
        assertTrue(Plotline.getInstance().getFlowStore().flows.containsKey("f1"));
        assertTrue(Plotline.getInstance().getStudyStore().eventMap.get("Big Purchase").contains("s1"));
        assertTrue(Plotline.getInstance().getCompositeCodeEventsMap().containsKey("Purchase"));
        // The replayed event is a stored event, so it is queued as a metric with its first properties
        JSONObject replayed = metricEvent("App Opened");
        assertNotNull(replayed);
        assertEquals("push", replayed.getJSONObject("properties").getString("source"));
        // The apiKey header carries the key passed to init.
        assertEquals("test-key", server.requests.get(0).getString("apiKey"));
    }

    @Test
    public void initWithoutAnswerKeepsTheQueue() throws Exception {
        String serverUrl = ApiClient.baseUrl;
        // Port 1 on loopback normally refuses connections, so /init fails and the instance stays
        // uninitialized.
        ApiClient.baseUrl = "http://127.0.0.1:1";
        Plotline.track("App Opened");
        init();
        assertFalse(Plotline.getInstance().getInitialized());

        // Once the URL is restored, a second init succeeds and still sends the event queued before
        // the first attempt.
        ApiClient.baseUrl = serverUrl;
        init();
        assertTrue(Plotline.getInstance().getInitialized());
        assertNotNull(metricEvent("App Opened"));
    }

    @Test
    public void identifyReachesTheServer() throws Exception {
        init();
        Plotline.identify(new JSONObject().put("plan", "pro"));
        settle();
        assertEquals("pro", server.bodies("/identify").get(0).getJSONObject("attributes").getString("plan"));
    }
}
