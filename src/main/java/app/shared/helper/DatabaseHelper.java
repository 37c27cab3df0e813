/*
 * Opens the SQLite file player.db and creates its two tables from the create statements that the
 * model classes hold.
 */
package app.shared.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.branotec.model.AdsDisplayReport;
import co.branotec.model.DownloadObject;

/**
 * The app's SQLite database: the media cache table of DownloadObject and the ads display table of
 * AdsDisplayReport.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "player.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing file the next time the
     * database is opened.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when player.db is opened for the first time and does not exist yet.
        // SQLiteOpenHelper wraps both statements in one transaction.
        db.execSQL(DownloadObject.SQL_CREATE_ENTRIES);
        db.execSQL(AdsDisplayReport.SQL_CREATE_ENTRIES);
    }

    /**
     * Both statements create a table only if it is missing, so the stored rows stay.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
