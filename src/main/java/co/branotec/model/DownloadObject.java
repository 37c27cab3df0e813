package co.branotec.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.core.content.FileProvider;

import co.branotec.application.MyApplication;

import app.shared.helper.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of the cache_file table, linking a source URL to a file name inside the app cache
 * folder. Every static helper opens its own database connection and closes it before returning.
 */
public class DownloadObject {

    /**
     * Values stored in the type column.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_ANIMATION = 3;
    public static final int TYPE_AUDIO = 4;
    public static final int TYPE_FONT = 5;
    public static final int TYPE_PDF = 6;
    /**
     * IF NOT EXISTS leaves an existing table unchanged, so adding a column here does not alter a
     * table already on the device.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + DownloadObjectTable.TABLE_NAME + " (" +
                    DownloadObjectTable._ID + " INTEGER PRIMARY KEY," +
                    DownloadObjectTable.COLUMN_NAME_NAME + " TEXT," +
                    DownloadObjectTable.COLUMN_NAME_URL + " TEXT," +
                    DownloadObjectTable.COLUMN_NAME_TYPE + " INTEGER," +
                    DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME + " TEXT)";

    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + DownloadObjectTable.TABLE_NAME;
    private int id;
    private String name;
    private String url;
    private int type;
    private String local_filename;

    public DownloadObject() {

    }

    public DownloadObject(int id, String name, String url, int type, String local_filename) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.type = type;
        this.local_filename = local_filename;
    }

    /**
     * id stays 0 until the row is stored. addToCache never writes id, so SQLite assigns it as the
     * INTEGER PRIMARY KEY.
     */
    public DownloadObject(String name, String url, int type) {
        this(name, url, type, null);
    }

    public DownloadObject(String name, String url, int type, String local_filename) {
        this(0, name, url, type, local_filename);
    }

    /**
     * Inserts without checking for an existing row with the same URL, so one URL can have several
     * rows. clearDuplicateFile reduces them to one.
     */
    public static void addToCache(Context context, DownloadObject obj) {
        DatabaseHelper helper = new DatabaseHelper(context);

        // Gets the data repository in write mode
        SQLiteDatabase db = helper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(DownloadObjectTable.COLUMN_NAME_NAME, obj.getName());
        values.put(DownloadObjectTable.COLUMN_NAME_URL, obj.getUrl());
        values.put(DownloadObjectTable.COLUMN_NAME_TYPE, obj.getType());
        values.put(DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME, obj.getLocalFilename());

        // Insert the new row
        db.insert(DownloadObjectTable.TABLE_NAME, null, values);
        db.close();
    }

    public static void clearAllCache(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context);

        // Gets the data repository in write mode
        SQLiteDatabase db = helper.getWritableDatabase();

        // Delete all rows
        db.delete(DownloadObjectTable.TABLE_NAME, null, null);
        db.close();
    }

    /**
     * Leaves one row per URL, the one getAllCached returns first for it, and deletes the others.
     * It repeats full passes until a pass deletes nothing. Example: rows 3, 5 and 7 share a URL.
     * Visiting row 3 deletes 5 and 7. Later entries for 5 and 7 in the same snapshot then count 1
     * and are left alone, and a second pass confirms there is nothing left to remove.
     */
    public static void clearDuplicateFile(Context context) {
        boolean finished;

        // Repeat full passes until one pass removes nothing
        do {
            finished = true;
            // getAllCached also deletes rows whose file is missing, so each pass starts from rows
            // that still have their files.
            List<DownloadObject> arrData = getAllCached(context);
            for (int i = 0; i < arrData.size(); i++) {
                DownloadObject obj = arrData.get(i);

                int totalRecords = countBySourceURL(context, obj.getUrl());
                Log.i("TAG_DEBUG_FILES", "TOTAL RECORD: " + totalRecords + " BY URL: " + obj.getUrl());
                if (totalRecords > 1) {
                    Log.i("TAG_DEBUG_FILES", "DELETING CAHCED BY URL EXCEPT ID: " + obj.getId());
                    removeCacheByURLExceptGivenID(context, obj.getUrl(), obj.getId());
                    finished = false;
                } else {
                    Log.i("TAG_DEBUG_FILES", "NOT FOUND DUPLICATE");
                }
            }
        } while (!finished);
    }

    /**
     * Counts rows whose URL matches exactly. The sort order does not affect the count.
     */
    public static int countBySourceURL(Context context, String sourceURL) {
        DatabaseHelper helper = new DatabaseHelper(context);

        // Gets the data repository in read mode
        SQLiteDatabase db = helper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                DownloadObjectTable._ID,
                DownloadObjectTable.COLUMN_NAME_NAME,
                DownloadObjectTable.COLUMN_NAME_URL,
                DownloadObjectTable.COLUMN_NAME_TYPE,
                DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder =
                DownloadObjectTable._ID + " ASC";

        // Query the database
        Cursor cursor = db.query(
                DownloadObjectTable.TABLE_NAME,     // table to query
                projection,                         // columns to return
                DownloadObjectTable.COLUMN_NAME_URL + " = ?",   // columns for the WHERE clause
                new String[]{sourceURL},            // values for the WHERE clause
                null,                               // don't group the rows
                null,                               // don't filter by row groups
                sortOrder                           // sort order
        );

        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Returns only rows whose file still exists in the cache folder. Rows with a missing file are
     * deleted from the table as a side effect. No sort order is given, so the row order is
     * whatever SQLite returns.
     */
    public static List<DownloadObject> getAllCached(Context context) {
        List<DownloadObject> arrData = new ArrayList<>();

        DatabaseHelper helper = new DatabaseHelper(context);

        // Gets the data repository in read mode
        SQLiteDatabase db = helper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                DownloadObjectTable._ID,
                DownloadObjectTable.COLUMN_NAME_NAME,
                DownloadObjectTable.COLUMN_NAME_URL,
                DownloadObjectTable.COLUMN_NAME_TYPE,
                DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME
        };

        // Query the database
        Cursor cursor = db.query(
                DownloadObjectTable.TABLE_NAME,     // table to query
                projection,                         // columns to return
                null,                           // columns for the WHERE clause
                null,            // values for the WHERE clause
                null,                               // don't group the rows
                null,                               // don't filter by row groups
                null                           // sort order
        );

        List<String> arrInvalidURL = new ArrayList<>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String filename = cursor.getString(cursor.getColumnIndexOrThrow(DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME));
                String sourceURL = cursor.getString(cursor.getColumnIndexOrThrow(DownloadObjectTable.COLUMN_NAME_URL));

                // local_filename is relative to the cache folder.
                File f = new File(MyApplication.getInstance().getCacheFolder() + File.separator + filename);
                if (!f.exists()) {
                    boolean deleted = f.delete();

                    // Clears any media store entry left for the missing path.
                    scanaddedFile(context, f);

                    arrInvalidURL.add(sourceURL);
                } else {
                    DownloadObject obj = new DownloadObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadObjectTable._ID)));
                    obj.setName(cursor.getString(cursor.getColumnIndexOrThrow(DownloadObjectTable.COLUMN_NAME_NAME)));
                    obj.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(DownloadObjectTable.COLUMN_NAME_URL)));
                    obj.setType(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadObjectTable.COLUMN_NAME_TYPE)));
                    obj.setLocalFilename(cursor.getString(cursor.getColumnIndexOrThrow(DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME)));

                    arrData.add(obj);
                }
            } while (cursor.moveToNext());

        }
        cursor.close();
        db.close();

        // The invalid URLs are removed only after this cursor and connection are closed, because
        // removeCacheByURL opens its own connection. Each removal deletes every row for that URL,
        // including rows whose file does exist.
        if (arrInvalidURL.size() > 0) {
            for (int i = 0; i < arrInvalidURL.size(); i++) {
                removeCacheByURL(context, arrInvalidURL.get(i));
            }
        }

        return arrData;
    }

    /**
     * Returns the local file name from the lowest-id row for the URL, or null if there is none. If
     * that file is missing, every row for the URL is deleted, but the stale name is still
     * returned.
     */
    public static String getLocalPathBySourceURL(Context context, String sourceURL) {
        String returnData = null;

        DatabaseHelper helper = new DatabaseHelper(context);

        // Gets the data repository in read mode
        SQLiteDatabase db = helper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                DownloadObjectTable._ID,
                DownloadObjectTable.COLUMN_NAME_NAME,
                DownloadObjectTable.COLUMN_NAME_URL,
                DownloadObjectTable.COLUMN_NAME_TYPE,
                DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder =
                DownloadObjectTable._ID + " ASC";

        // Query the database
        Cursor cursor = db.query(
                DownloadObjectTable.TABLE_NAME,                             // table to query
                projection,                                                 // columns to return
                DownloadObjectTable.COLUMN_NAME_URL + " = ?",             // columns for the WHERE clause
                new String[]{sourceURL},    // values for the WHERE clause
                null,                                                       // don't group the rows
                null,                                                       // don't filter by row groups
                sortOrder                                                   // sort order
        );

        boolean found = cursor.getCount() > 0;
        if (found) {
            cursor.moveToFirst();
            returnData = cursor.getString(cursor.getColumnIndexOrThrow(DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME));
        }
        cursor.close();
        db.close();

        if (found) {
            File f = new File(MyApplication.getInstance().getCacheFolder() + File.separator + returnData);
            if (!f.exists()) {
                removeCacheByURL(context, sourceURL);
            }
        }

        return returnData;
    }

    /**
     * Reverse lookup by file name, using the lowest-id row. If the file is missing, every row for
     * the returned URL is deleted, but the URL is still returned.
     */
    public static String getSourceURLByLocalFilename(Context context, String localFilename) {
        String returnData = null;

        DatabaseHelper helper = new DatabaseHelper(context);

        // Gets the data repository in read mode
        SQLiteDatabase db = helper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                DownloadObjectTable._ID,
                DownloadObjectTable.COLUMN_NAME_NAME,
                DownloadObjectTable.COLUMN_NAME_URL,
                DownloadObjectTable.COLUMN_NAME_TYPE,
                DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder =
                DownloadObjectTable._ID + " ASC";

        // Query the database
        Cursor cursor = db.query(
                DownloadObjectTable.TABLE_NAME,                             // table to query
                projection,                                                 // columns to return
                DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME + " = ?",             // columns for the WHERE clause
                new String[]{localFilename},    // values for the WHERE clause
                null,                                                       // don't group the rows
                null,                                                       // don't filter by row groups
                sortOrder                                                   // sort order
        );

        boolean found = cursor.getCount() > 0;
        if (found) {
            cursor.moveToFirst();
            returnData = cursor.getString(cursor.getColumnIndexOrThrow(DownloadObjectTable.COLUMN_NAME_URL));
        }
        cursor.close();
        db.close();

        if (found) {
            File f = new File(MyApplication.getInstance().getCacheFolder() + File.separator + localFilename);
            if (!f.exists()) {
                removeCacheByURL(context, returnData);
            }
        }

        return returnData;
    }

    /**
     * Returns true only when a row with this file name exists and the file is on disk.
     */
    public static boolean isExistsFilenameInCache(Context context, String localFilename) {
        String returnData = null;

        DatabaseHelper helper = new DatabaseHelper(context);

        // Gets the data repository in read mode
        SQLiteDatabase db = helper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                DownloadObjectTable._ID,
                DownloadObjectTable.COLUMN_NAME_NAME,
                DownloadObjectTable.COLUMN_NAME_URL,
                DownloadObjectTable.COLUMN_NAME_TYPE,
                DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder =
                DownloadObjectTable._ID + " ASC";

        // Query the database
        Cursor cursor = db.query(
                DownloadObjectTable.TABLE_NAME,                             // table to query
                projection,                                                 // columns to return
                DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME + " = ?",             // columns for the WHERE clause
                new String[]{localFilename},    // values for the WHERE clause
                null,                                                       // don't group the rows
                null,                                                       // don't filter by row groups
                sortOrder                                                   // sort order
        );

        boolean found = cursor.getCount() > 0;
        if (found) {
            cursor.moveToFirst();
            returnData = cursor.getString(cursor.getColumnIndexOrThrow(DownloadObjectTable.COLUMN_NAME_URL));
        }
        cursor.close();
        db.close();

        if (found) {
            File f = new File(MyApplication.getInstance().getCacheFolder() + File.separator + localFilename);
            if (!f.exists()) {
                f.delete();

                scanaddedFile(context, f);

                removeCacheByURL(context, returnData);

                found = false;
            }
        }

        return found;
    }

    /**
     * Returns true only when a row for the URL exists and its file is on disk. If the file is
     * missing, every row for the URL is deleted and false is returned.
     */
    public static boolean isExistsURLInCache(Context context, String sourceURL) {
        String returnData = null;

        DatabaseHelper helper = new DatabaseHelper(context);

        // Gets the data repository in read mode
        SQLiteDatabase db = helper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                DownloadObjectTable._ID,
                DownloadObjectTable.COLUMN_NAME_NAME,
                DownloadObjectTable.COLUMN_NAME_URL,
                DownloadObjectTable.COLUMN_NAME_TYPE,
                DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder =
                DownloadObjectTable._ID + " ASC";

        // Query the database
        Cursor cursor = db.query(
                DownloadObjectTable.TABLE_NAME,                             // table to query
                projection,                                                 // columns to return
                DownloadObjectTable.COLUMN_NAME_URL + " = ?",             // columns for the WHERE clause
                new String[]{sourceURL},    // values for the WHERE clause
                null,                                                       // don't group the rows
                null,                                                       // don't filter by row groups
                sortOrder                                                   // sort order
        );

        boolean found = cursor.getCount() > 0;
        if (found) {
            cursor.moveToFirst();
            returnData = cursor.getString(cursor.getColumnIndexOrThrow(DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME));
        }
        cursor.close();
        db.close();

        if (found) {
            // Drop the record if its file is missing
            File f = new File(MyApplication.getInstance().getCacheFolder() + File.separator + returnData);
            if (!f.exists()) {
                f.delete();

                scanaddedFile(context, f);

                // Remove from cache record
                removeCacheByURL(context, sourceURL);

                found = false;
            }
        }

        return found;
    }

    /**
     * Deletes every row with this URL. The file on disk is left in place.
     */
    public static void removeCacheByURL(Context context, String sourceURL) {
        DatabaseHelper helper = new DatabaseHelper(context);

        // Gets the data repository in write mode
        SQLiteDatabase db = helper.getWritableDatabase();

        String[] whereArgs = {sourceURL};
        // Delete the matching rows
        db.delete(
                DownloadObjectTable.TABLE_NAME,                             // table to query
                DownloadObjectTable.COLUMN_NAME_URL + " = ?",             // columns for the WHERE clause
                whereArgs    // values for the WHERE clause
        );
        db.close();
    }

    /**
     * The id is bound as text, and SQLite's integer affinity on _id makes the comparison numeric.
     * Example: URL X with id 3 deletes the rows for X whose id is not 3.
     */
    public static void removeCacheByURLExceptGivenID(Context context, String sourceURL, int id) {
        DatabaseHelper helper = new DatabaseHelper(context);

        // Gets the data repository in write mode
        SQLiteDatabase db = helper.getWritableDatabase();

        String[] whereArgs = {sourceURL, String.valueOf(id)};
        // Delete the matching rows except the given one
        db.delete(
                DownloadObjectTable.TABLE_NAME,                             // table to query
                DownloadObjectTable.COLUMN_NAME_URL + " = ? AND " + DownloadObjectTable._ID + " != ?",             // columns for the WHERE clause
                whereArgs    // values for the WHERE clause
        );

        db.close();
    }

    /**
     * Removes media store entries for the file in three ways: a legacy scan broadcast, an
     * asynchronous scan whose callback deletes the URI it finds, and an immediate delete through
     * this app's FileProvider. The provider authority is the package name plus ".provider".
     * getUriForFile throws if the file lies outside the paths the provider declares.
     */
    private static void scanaddedFile(Context context, final File file) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

        MediaScannerConnection.scanFile(context, new String[]{ file.getAbsolutePath() }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // The scan reports a null URI when the path is not indexed, so there is
                        // nothing to delete.
                        if(uri == null) return;

                        Log.i("TAG_DEBUG_HC", "ON SCANNED COMPLETED: " + uri);

                        context.getContentResolver().delete(uri, null, null);
                    }
                });
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        context.getContentResolver().delete(uri, null, null);
    }

    public int getId() {
        return id;
    }

    public String getLocalFilename() {
        return local_filename;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLocalFilename(String local_filename) {
        this.local_filename = local_filename;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /* Inner class that defines the table contents */
    public static class DownloadObjectTable implements BaseColumns {
        /**
         * These names are part of the stored schema. Renaming one breaks queries against tables
         * already created on a device, because SQL_CREATE_ENTRIES does not recreate an existing
         * table. _ID comes from BaseColumns.
         */
        public static final String TABLE_NAME = "cache_file";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_URL = "url";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_LOCAL_FILENAME = "local_filename";
    }
}
