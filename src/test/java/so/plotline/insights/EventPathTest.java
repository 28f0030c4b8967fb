/*
 * Checks the event path under Robolectric against the recording test server: registering new event
 * names, composite events and their rules, which events reach /events/metrics for each
 * metricEventsType, and what tracking stores locally. Each test inits the library, tracks events
 * and settles the background and main-thread work. It then reads the recorded request bodies or
 * queries the widgets and events tables.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import so.plotline.insights.Database.DatabaseHelper;
import so.plotline.insights.Tasks.CompositeEventHelper;

@RunWith(RobolectricTestRunner.class)
public class EventPathTest extends ServerTestBase {

    /**
     * Clears the singleton first so applySettings starts from empty sets instead of adding to the
     * previous init's names.
     */
    private void initWithMetricType(String type, String... metricEvents) throws Exception {
        Plotline.instance = null;
        server.data.getJSONObject("init").put("metricEventsType", type).put("metricEvents", new JSONArray(metricEvents));
        init();
    }

    @Test
    public void firstTrackOfANameRegistersIt() throws Exception {
        init();
        // Only the first track of Signup registers it, using the attribute names from that first
        // call.
        Plotline.track("Signup", new JSONObject().put("plan", "pro").put("source", "ad"));
        Plotline.track("Signup", new JSONObject().put("plan", "pro"));
        settle();
        List<JSONObject> registered = server.bodies("/events/register");
        assertEquals(1, registered.size());
        assertEquals("Signup", registered.get(0).getString("eventName"));
        assertEquals(new HashSet<>(Arrays.asList("plan", "source")),
                new HashSet<>(Arrays.asList(registered.get(0).getJSONArray("attributes").join(",").replace("\"", "").split(","))));

        // After a fresh init with registerEvents off, a new name goes unregistered and the count
        // stays 1.
        server.data.getJSONObject("init").put("registerEvents", false);
        Plotline.instance = null;
        init();
        Plotline.track("Logout");
        settle();
        assertEquals(1, server.bodies("/events/register").size());
    }

    @Test
    public void compositeEventReachesMetricsAndCampaigns() throws Exception {
        // ALL, with Purchase listed among the metric events.
        initWithMetricType("ALL", "Purchase");
        Plotline.track("Purchase", new JSONObject().put("amount", 150));
        settle();
        // Named metric event at once with its properties; the composite queued without them
        assertEquals(150, metricEvent("Purchase").getJSONObject("properties").getInt("amount"));
        assertFalse(metricEvent("Big Purchase").has("properties"));
        // The trigger is sent for the base event Purchase and names s1 as its first candidate.
        JSONObject trigger = server.bodies("/campaigns/trigger").get(0);
        assertEquals("Purchase", trigger.getString("eventName"));
        assertEquals("s1", trigger.getJSONArray("campaigns").getJSONObject(0).getString("id"));
    }

    @Test
    public void compositeRules() throws Exception {
        JSONObject properties = new JSONObject().put("amount", 150).put("plan", "pro");
        String[][] cases = {
                {"amount", "equals", "150", "true"}, {"amount", "notEquals", "150", "false"},
                {"amount", "greaterThan", "100", "true"}, {"amount", "lessThan", "100", "false"},
                {"plan", "equals", "\"pro\"", "true"}, {"plan", "notEquals", "\"pro\"", "false"},
                {"plan", "greaterThan", "1", "false"}, {"amount", "equals", "150.0", "true"},
                {"missing", "notEquals", "1", "false"}};
        for (String[] c : cases) {
            // The value text is parsed through a JSON array, so 150 becomes a number, 150.0 a
            // double and "pro" a string. For example, amount equals 150.0 holds because both sides
            // compare as doubles, plan greaterThan 1 fails because greaterThan needs two numbers,
            // and missing notEquals 1 fails because a missing property fails every rule.
            JSONObject rule = new JSONObject().put("property", c[0]).put("operator", c[1]).put("value", new JSONArray("[" + c[2] + "]").get(0));
            ArrayList<JSONObject> composites = new ArrayList<>(Collections.singletonList(
                    new JSONObject().put("name", "C").put("rules", new JSONArray().put(rule))));
            assertEquals(Arrays.toString(c), Boolean.parseBoolean(c[3]), CompositeEventHelper.resolve(composites, properties).contains("C"));
        }
        // Every rule must hold
        JSONArray rules = new JSONArray("[{property: amount, operator: greaterThan, value: 100}, {property: plan, operator: equals, value: free}]");
        ArrayList<JSONObject> composites = new ArrayList<>(Collections.singletonList(new JSONObject().put("name", "C").put("rules", rules)));
        // amount > 100 holds but plan equals free does not, so C is left out.
        assertTrue(CompositeEventHelper.resolve(composites, properties).isEmpty());
    }

    @Test
    public void metricTypes() throws Exception {
        // ALL sends Browse even though no names are listed.
        initWithMetricType("ALL");
        Plotline.track("Browse");
        settle();
        assertEquals(1, metricEvents().size());

        // The server's record keeps the earlier Browse at index 0. With SELECTED, only App Opened
        // is added, so the count goes from 1 to 2.
        initWithMetricType("SELECTED");
        Plotline.track("Browse");
        Plotline.track("App Opened");
        settle();
        assertEquals("App Opened", metricEvents().get(1).getString("eventName"));
        assertEquals(2, metricEvents().size());

        // NONE sends nothing, so the count stays at 2.
        initWithMetricType("NONE");
        Plotline.track("App Opened");
        settle();
        assertEquals(2, metricEvents().size());
    }

    @Test
    public void metricAnswerStoresUpdatedWidgets() throws Exception {
        init();
        // The metric reply's widget w1 is written to the widgets table.
        Plotline.track("Purchase", new JSONObject().put("amount", 5));
        settle();
        try (Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().rawQuery("SELECT widgetId, widget FROM widgets", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("w1", cursor.getString(0));
            assertEquals("Total spend", new JSONObject(cursor.getString(1)).getString("title"));
        }
    }

    @Test
    public void eachEventLeavesARecord() throws Exception {
        init();
        Plotline.track("Purchase", new JSONObject().put("amount", 150));
        settle();
        // Tracking Purchase writes one events row holding the name, the two events it produced,
        // one of them Big Purchase, and its properties.
        try (Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().rawQuery("SELECT name, events, properties FROM events", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Purchase", cursor.getString(0));
            JSONArray events = new JSONArray(cursor.getString(1));
            assertEquals(2, events.length());
            assertTrue(events.toString().contains("Big Purchase"));
            assertEquals(150, new JSONObject(cursor.getString(2)).getInt("amount"));
            assertFalse(cursor.moveToNext());
        }
    }
}
