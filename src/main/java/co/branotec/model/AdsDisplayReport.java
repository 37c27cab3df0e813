/*
 * Stores ad display records in a local SQLite table and reads them back. insert appends one row
 * per report, getAll returns every row in ascending id order, and removeCurrentAndBefore deletes
 * rows up to an id ceiling. If a caller runs getAll, handles the list and then passes its last id
 * to removeCurrentAndBefore, exactly the rows that were read are cleared. Rows inserted in between
 * normally survive because they get higher ids. The instance fields mirror the table's columns one
 * for one.
 */
package co.branotec.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import app.shared.helper.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad display record, kept as a row of the ads_display table. Each static helper opens its own
 * database through DatabaseHelper and closes it before returning, so no handle outlives a call.
 */
public class AdsDisplayReport {

    /**
     * Row id from the _id column. It stays 0 for a record built with the no-id constructor, and
     * insert never writes it, so the database picks the stored value.
     */
    private int id;
    private String ad_uuid;
    private String ad_name;
    private long display_start;
    private long display_end;
    private int duration;

    public AdsDisplayReport() {

    }

    /**
     * Builds a record with no row id yet, the form insert expects; id stays 0 until setId is
     * called.
     */
    public AdsDisplayReport(String ad_uuid, String ad_name, long display_start, long display_end, int duration) {
        this.ad_uuid = ad_uuid;
        this.ad_name = ad_name;
        this.display_start = display_start;
        this.display_end = display_end;
        this.duration = duration;
    }

    /**
     * Full constructor that getAll uses to rebuild a stored row, id included.
     */
    public AdsDisplayReport(int id, String ad_uuid, String ad_name, long display_start, long display_end, int duration) {
        this.id = id;
        this.ad_uuid = ad_uuid;
        this.ad_name = ad_name;
        this.display_start = display_start;
        this.display_end = display_end;
        this.duration = duration;
    }

    /**
     * Schema text for the table. The table name is written out literally here, while queries use
     * AdsDisplayReportTable.TABLE_NAME, so renaming one means renaming the other. Declaring _ID as
     * INTEGER PRIMARY KEY makes it SQLite's rowid, so a row inserted without an _ID is given one
     * automatically.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS ads_display " +
                    " (" +
                    AdsDisplayReportTable._ID + " INTEGER PRIMARY KEY," +
                    AdsDisplayReportTable.COLUMN_NAME_AD_UUID + " TEXT," +
                    AdsDisplayReportTable.COLUMN_NAME_AD_NAME + " TEXT," +
                    AdsDisplayReportTable.COLUMN_NAME_START + " INTEGER," +
                    AdsDisplayReportTable.COLUMN_NAME_END + " INTEGER," +
                    AdsDisplayReportTable.COLUMN_NAME_DURATION + " INTEGER" +
                    ")";
    /**
     * Column names shared by the schema and every query; _ID is inherited from BaseColumns.
     */
    public static class AdsDisplayReportTable implements BaseColumns {
        public static final String TABLE_NAME = "ads_display";
        public static final String COLUMN_NAME_AD_UUID = "ad_uuid";
        public static final String COLUMN_NAME_AD_NAME = "ad_name";
        public static final String COLUMN_NAME_START = "display_start";
        public static final String COLUMN_NAME_END = "display_end";
        public static final String COLUMN_NAME_DURATION = "duration";
    }

    public String getAd_name() {
        return ad_name;
    }

    public String getAd_uuid() {
        return ad_uuid;
    }

    public long getDisplay_end() {
        return display_end;
    }

    public long getDisplay_start() {
        return display_start;
    }

    public int getDuration() {
        return duration;
    }

    public int getId() {
        return id;
    }

    public void setAd_name(String ad_name) {
        this.ad_name = ad_name;
    }

    public void setAd_uuid(String ad_uuid) {
        this.ad_uuid = ad_uuid;
    }

    public void setDisplay_end(long display_end) {
        this.display_end = display_end;
    }

    public void setDisplay_start(long display_start) {
        this.display_start = display_start;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Reads every stored row into new objects. An empty table yields an empty list, never null.
     * Nothing is removed, so two calls return the same rows unless insert or
     * removeCurrentAndBefore ran between them.
     */
    public static List<AdsDisplayReport> getAll(Context context) {

        List<AdsDisplayReport> reports = new ArrayList<>();

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                AdsDisplayReportTable._ID,
                AdsDisplayReportTable.COLUMN_NAME_AD_UUID,
                AdsDisplayReportTable.COLUMN_NAME_AD_NAME,
                AdsDisplayReportTable.COLUMN_NAME_START,
                AdsDisplayReportTable.COLUMN_NAME_END,
                AdsDisplayReportTable.COLUMN_NAME_DURATION
        };

        // Ascending id order puts the highest id last, so the last element's id is the value that
        // makes removeCurrentAndBefore drop exactly the rows just read.
        String sortOrder =
                AdsDisplayReportTable._ID + " ASC";

        Cursor cr = db.query(
                AdsDisplayReportTable.TABLE_NAME,  // The table to query
                projection,            // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );

        // moveToFirst runs only on a non-empty cursor, so the do-while body never reads from a
        // cursor that sits on no row.
        if (cr.getCount() > 0) {
            cr.moveToFirst();
            do {
                // Columns are looked up by name; getColumnIndexOrThrow throws
                // IllegalArgumentException if the projection and these names disagree.
                reports.add(new AdsDisplayReport(
                        cr.getInt(cr.getColumnIndexOrThrow(AdsDisplayReportTable._ID)),
                        cr.getString(cr.getColumnIndexOrThrow(AdsDisplayReportTable.COLUMN_NAME_AD_UUID)),
                        cr.getString(cr.getColumnIndexOrThrow(AdsDisplayReportTable.COLUMN_NAME_AD_NAME)),
                        cr.getLong(cr.getColumnIndexOrThrow(AdsDisplayReportTable.COLUMN_NAME_START)),
                        cr.getLong(cr.getColumnIndexOrThrow(AdsDisplayReportTable.COLUMN_NAME_END)),
                        cr.getInt(cr.getColumnIndexOrThrow(AdsDisplayReportTable.COLUMN_NAME_DURATION))
                ));
            } while (cr.moveToNext());
        }
        // The cursor is closed before the database it came from.
        cr.close();
        db.close();

        return reports;
    }

    /**
     * Writes one row from the report's fields. The report's id is not put into the values, so
     * SQLite assigns a fresh _id. The report object keeps whatever id it already had.
     */
    public static void insert(Context context, AdsDisplayReport report) {

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(AdsDisplayReportTable.COLUMN_NAME_AD_UUID, report.getAd_uuid());
        values.put(AdsDisplayReportTable.COLUMN_NAME_AD_NAME, report.getAd_name());
        values.put(AdsDisplayReportTable.COLUMN_NAME_START, report.getDisplay_start());
        values.put(AdsDisplayReportTable.COLUMN_NAME_END, report.getDisplay_end());
        values.put(AdsDisplayReportTable.COLUMN_NAME_DURATION, report.getDuration());

        // Insert the new row
        db.insert(AdsDisplayReportTable.TABLE_NAME, null, values);

        db.close();
    }

    /**
     * Deletes every row whose _id is at most last_id. With rows 1 to 5 and last_id 3, rows 1, 2
     * and 3 go while 4 and 5 stay. A last_id of 0 removes nothing, since assigned row ids start at
     * 1.
     */
    public static void removeCurrentAndBefore(Context context, int last_id) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Define 'where' part of query.
        String selection = AdsDisplayReportTable._ID + " <= ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {  String.valueOf(last_id)  };
        // Issue SQL statement.
        db.delete(AdsDisplayReportTable.TABLE_NAME, selection, selectionArgs);

        db.close();
    }
}
