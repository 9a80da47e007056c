/*
 * Opens a SQLite database in which it creates only a key/value config table, and reads other
 * tables by name, turning rows into JSONObjects that map column names to string values. Each read
 * method gets the readable database, runs one query, copies the wanted rows through
 * parseCurrentRecord and closes the cursor. Table names, where clauses and order-by text are
 * concatenated into the SQL as passed.
 */
package com.sydazo.multistop.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contain the SQLiteOpenHelper. Handle database creation and version management.
 * Intended to use READ ONLY SQLITE methods
 * */
public class MultiStopDBHandler extends SQLiteOpenHelper {
    // Database useful data
    private static final String DB_NAME      = "MultiStopRegistros.db";
    /**
     * Raising this value makes onUpgrade run, which drops and recreates the config table and loses
     * its stored values.
     */
    private static final int    DB_VERSION   = 1;


    private static final String TABLE_CONFIG                = "__MultiStopConfig__";
    private static final String TABLE_CONFIG_COLUMN_KEY     = "key";
    private static final String TABLE_CONFIG_COLUMN_VALUE   = "value";
    /**
     * getRecord matches the given key against this column in whatever table it is passed.
     */
    private static final String TABLE_RECORDS_COLUMN_KEY    = "Registro_Key";
    

    public MultiStopDBHandler(Context context){
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The key column is the primary key, so each key holds at most one value.
        String CREATE_CONFIG_TABLE = "CREATE TABLE IF NOT EXISTS "
                + TABLE_CONFIG + " ("
                + TABLE_CONFIG_COLUMN_KEY + " TEXT UNIQUE PRIMARY KEY, "
                + TABLE_CONFIG_COLUMN_VALUE + " TEXT"
                + ")";
        database.execSQL(CREATE_CONFIG_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only the config table is dropped and rebuilt; any other table in the database is left
        // untouched.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_CONFIG);

        onCreate(sqLiteDatabase);
    }

    /**
     * Get configuration data
     * */
    public String getConfigValue(String key) {
        SQLiteDatabase database = this.getReadableDatabase();

        // Returns the first matching value, or null when the key is absent or its stored value is
        // SQL NULL.
        Cursor cursor = database.query(TABLE_CONFIG, new String[]{TABLE_CONFIG_COLUMN_VALUE},
                TABLE_CONFIG_COLUMN_KEY+"=?", new String[]{key},null, null, null);

        String result = null;
        if ( cursor != null && cursor.moveToFirst() ) { result = cursor.getString(0); }

        cursor.close();

        return result;
    }

    /**
     * Get all records of the given table
     * */
    public List<JSONObject> getAllRecords(String index) {
        List<JSONObject> records = new ArrayList<>();

        // The index argument is used as a table name.
        String query = "SELECT * FROM " + index;
        SQLiteDatabase database = this.getReadableDatabase();

        Cursor cursor = database.rawQuery(query, null);

        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst()) {
            // A do-while loop is used because moveToFirst has already placed the cursor on the
            // first row, which must be parsed before advancing.
            do {
                JSONObject record = parseCurrentRecord(cursor);
                records.add(record);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return records;
    }

    /**
     * Get record using a key and a index as base
     * "Registro_Key" will be used as the key by default
     * */
    @Nullable
    public JSONObject getRecord(String key, String index) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Passing null for the columns selects every column; if several rows match, only the first
        // is returned.
        Cursor cursor = db.query(index, null, TABLE_RECORDS_COLUMN_KEY+"=?", new String[]{key}, null, null, null);

        JSONObject record = null;
        if (cursor != null && cursor.moveToFirst()) {
            record = parseCurrentRecord(cursor);
        }

        cursor.close();

        return record;
    }

    /**
     * Get records count using a index and a where clause
     * */
    public int getRecordsCount(String index, String whereClause) {
        SQLiteDatabase database = this.getReadableDatabase();

        // The clause must omit the WHERE keyword: "a = 1" becomes " WHERE a = 1", and null means
        // no filter.
        whereClause = whereClause != null ? " WHERE " + whereClause : "";
        Cursor cursor = database.rawQuery("SELECT COUNT(1) AS count FROM " + index + whereClause, null);

        int count = 0;
        // COUNT(1) yields exactly one row, so count stays 0 only if the cursor is empty.
        if ( cursor != null && cursor.moveToFirst() ) { count = cursor.getInt(0); }

        cursor.close();

        return count;
    }

    /**
     * Get a specific record position using a index, a where clause, an order by and the register index
     * */
    @Nullable
    public JSONObject getRecordAt(int registerIndex, String index, String whereClause, String orderBy) {
        SQLiteDatabase db = this.getReadableDatabase();

        whereClause = whereClause != null ? " WHERE " + whereClause : "";
        orderBy = orderBy != null ? " ORDER BY " + orderBy : "";
        // Example: index "T", no where clause, orderBy "x" and registerIndex 2 give "SELECT * FROM
        // T  ORDER BY x LIMIT 1 OFFSET 2", the third row. Without orderBy, SQLite fixes no row
        // order. Offsets from 0 to getRecordsCount minus 1 return rows; larger offsets return
        // null.
        String query = "SELECT * FROM " + index + whereClause + " " + orderBy + " LIMIT 1 OFFSET " + registerIndex;

        Cursor cursor = db.rawQuery(query, null);

        JSONObject record = null;
        if (cursor != null && cursor.moveToFirst()) {
            record = parseCurrentRecord(cursor);
        }

        cursor.close();

        return record;
    }

    /**
     * Every value is read with getString, so numbers become text, and SQL NULL becomes "", so a
     * null and an empty string look the same. If two columns share a name, put keeps the later
     * value. A column whose put throws is left out, and the other columns are still read.
     */
    private JSONObject parseCurrentRecord(Cursor cursor) {
        JSONObject record = new JSONObject();

        int columnsCount = cursor.getColumnCount();
        for (int i=0; i < columnsCount; ++i){
            try {
                record.put(cursor.getColumnName(i), cursor.isNull(i) ? "" : cursor.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return record;
    }
}
