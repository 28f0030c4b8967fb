/*
 * A Runnable that syncs the widgets table with a JSON array of widget objects inside one
 * transaction: it reads every widgetId, optionally deletes rows whose id is absent from the array,
 * then inserts each widget's JSON text under its id. Any exception, such as a widget lacking
 * widgetId, is logged and the transaction ends without being marked successful, so none of its
 * changes are kept.
 */
package so.plotline.insights.Database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Stores widgets by widgetId: a stored one is replaced when overwrite, and when not keepOthers the
 * widgets missing from the array are deleted first.
 */
public class WidgetsUpdate implements Runnable {

    private final JSONArray widgets;
    private final boolean overwrite;
    private final boolean keepOthers;

    public WidgetsUpdate(JSONArray widgets, boolean overwrite, boolean keepOthers) {
        this.widgets = widgets;
        this.overwrite = overwrite;
        this.keepOthers = keepOthers;
    }

    @Override
    public void run() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < widgets.length(); i++) ids.add(widgets.getJSONObject(i).getString("widgetId"));
            if (!keepOthers) {
                // One placeholder per id, e.g. three widgets give "?,?,?", so the ids are passed
                // as bound arguments.
                String marks = String.join(",", Collections.nCopies(ids.size(), "?"));
                db.delete("widgets", "widgetId NOT IN (" + marks + ")", ids.toArray(new String[0]));
            }
            for (int i = 0; i < widgets.length(); i++) {
                JSONObject widget = widgets.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("widgetId", ids.get(i));
                values.put("widget", widget.toString());
                // REPLACE swaps the stored row for the new one; IGNORE leaves an existing row
                // untouched.
                db.insertWithOnConflict("widgets", null, values,
                        overwrite ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            DebugHelper.logException(e);
        } finally {
            db.endTransaction();
        }
    }
}
