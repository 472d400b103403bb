package storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the named database file at the given version, holding one table of events.
 */
public final class EventDatabase extends SQLiteOpenHelper {

    private static final String CREATE =
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, backend_name TEXT, payload BLOB,"
                    + " timestamp_ms INTEGER)";

    public EventDatabase(Context context, int version, String name) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE);
    }

    // The events are only a queue of pending uploads, so an upgrade starts the table afresh.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS events");
        onCreate(db);
    }
}
