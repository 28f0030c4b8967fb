/*
 * A Runnable that appends one row to the events table, stamped with the current time in ms; the
 * event set is stored as JSON array text and absent properties as SQL NULL. Any failure while
 * writing is logged and the row is dropped.
 */
package so.plotline.insights.Database;

import android.content.ContentValues;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Writes one row of the event record: the tracked name, the expanded event set and the properties.
 */
public class EventRecord implements Runnable {

    private final String name;
    private final Set<String> events;
    private final JSONObject properties;

    public EventRecord(String name, Set<String> events, JSONObject properties) {
        this.name = name;
        this.events = events;
        this.properties = properties;
    }

    @Override
    public void run() {
        try {
            ContentValues values = new ContentValues();
            values.put("name", name);
            // The array takes the order in which the set iterates.
            values.put("events", new JSONArray(events).toString());
            values.put("properties", properties == null ? null : properties.toString());
            values.put("time", System.currentTimeMillis());
            DatabaseHelper.getInstance().getWritableDatabase().insert("events", null, values);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
