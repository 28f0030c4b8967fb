/*
 * Opens the library's SQLite file at version 1 and creates its two tables on first open: events,
 * an append log with an autoincrement id and a time in ms, and widgets, keyed by widgetId. One
 * shared helper is kept and rebuilt whenever Plotline's context object changes; EventRecord and
 * WidgetsUpdate open the database through it.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import so.plotline.insights.Plotline;

/**
 * The library's SQLite database, insights.db: the event record and the stored widgets.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static DatabaseHelper instance = null;
    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, "insights.db", null, 1);
        this.context = context;
    }

    /**
     * The helper for Plotline's application context, made again when that context changes.
     */
    public static synchronized DatabaseHelper getInstance() {
        Context context = Plotline.getInstance().context;
        // Compared by reference, so any other context object gives a fresh helper.
        if (instance == null || instance.context != context) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, events TEXT, properties TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE widgets (widgetId TEXT PRIMARY KEY, widget TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
