/*
 * Wraps a single SQLite database with three tables: locations, geofences and log. Locations and
 * geofences are stored as JSON text and parsed again on read, and a parse failure is rethrown as
 * IllegalStateException. Every public method is synchronized on the instance, so callers on
 * different threads take turns; getInstance is synchronized on the class.
 */
package com.dorbefen.locationmanager.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's one SQLite database: recorded locations, geofences and the log.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "locationmanager.db";
    private static final int VERSION = 1;
    /**
     * The shared helper is replaced only when a different application context is passed in.
     */
    private static DatabaseHelper instance;

    private final Context context;

    public static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Application contexts are compared by identity; when they differ, the old helper is
        // closed before a new one is opened.
        if (instance == null || instance.context != appContext) {
            if (instance != null) instance.close();
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        // With version 1, onCreate runs only when the database file does not exist yet.
        super(context, DATABASE_NAME, null, VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow, so id order is insertion order; getLocations sorting and
        // the maxRecords pruning rely on this.
        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, created INTEGER, json TEXT)");
        // Identifier is the primary key, which lets putGeofence overwrite a geofence with the same
        // identifier.
        db.execSQL("CREATE TABLE geofences (identifier TEXT PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    // ---- locations ----

    /**
     * Stores a record, then drops those older than maxDays days and all but the newest maxRecords
     * (0 or less: no limit).
     */
    public synchronized void insertLocation(String uuid, JSONObject json, int maxDays, int maxRecords) {
        SQLiteDatabase db = getWritableDatabase();
        // One timestamp is used both as the new row's created time and as the base of the age
        // cutoff, so the new row always survives the age pruning.
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("created", now);
        values.put("json", json.toString());
        db.insert("locations", null, values);
        if (maxDays > 0) {
            // For example, maxDays 1 gives a cutoff of now minus 86,400,000 ms. The long
            // multiplier keeps large day counts from overflowing int; 25 days is already
            // 2,160,000,000.
            db.delete("locations", "created < ?", new String[]{String.valueOf(now - maxDays * 86400000L)});
        }
        if (maxRecords > 0) {
            // Keeps the maxRecords rows with the highest ids; for example, with maxRecords 3 and
            // ids 1 to 5, ids 1 and 2 are deleted.
            db.delete("locations", "id NOT IN (SELECT id FROM locations ORDER BY id DESC LIMIT ?)",
                    new String[]{String.valueOf(maxRecords)});
        }
    }

    /**
     * @param ascending oldest first when true.
     * @param limit     at most this many; 0 or less: all.
     */
    public synchronized List<LocationModel> getLocations(boolean ascending, int limit) {
        List<LocationModel> records = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("locations", new String[]{"id", "json"}, null, null,
                null, null, "id " + (ascending ? "ASC" : "DESC"), limit > 0 ? String.valueOf(limit) : null)) {
            while (c.moveToNext()) {
                // Each row is parsed as it is read, so one unreadable row fails the whole call.
                records.add(new LocationModel(c.getLong(0), new JSONObject(c.getString(1))));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return records;
    }

    public synchronized int countLocations() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM locations", null)) {
            // COUNT(*) returns exactly one row; the 0 applies only if the cursor is empty.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public synchronized int deleteLocation(String uuid) {
        // Returns the number of deleted rows; uuid is not unique in the table, so this may be more
        // than one.
        return getWritableDatabase().delete("locations", "uuid = ?", new String[]{uuid});
    }

    public synchronized void deleteLocations(List<LocationModel> records) {
        SQLiteDatabase db = getWritableDatabase();
        for (LocationModel record : records) {
            // Deletes one row per call, outside a transaction; a row that is already gone deletes
            // nothing.
            db.delete("locations", "id = ?", new String[]{String.valueOf(record.getId())});
        }
    }

    public synchronized void deleteAllLocations() {
        getWritableDatabase().delete("locations", null, null);
    }

    // ---- geofences ----

    public synchronized void putGeofence(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("json", geofence.toJson().toString());
        getWritableDatabase().insertWithOnConflict("geofences", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized TSGeofence getGeofence(String identifier) {
        try (Cursor c = getReadableDatabase().query("geofences", new String[]{"json"}, "identifier = ?",
                new String[]{identifier}, null, null, null)) {
            // Returns null when no geofence has this identifier.
            return c.moveToFirst() ? TSGeofence.fromJson(new JSONObject(c.getString(0))) : null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized List<TSGeofence> getGeofences() {
        List<TSGeofence> geofences = new ArrayList<>();
        // Geofences come back sorted by identifier text.
        try (Cursor c = getReadableDatabase().query("geofences", new String[]{"json"}, null, null, null, null,
                "identifier")) {
            while (c.moveToNext()) geofences.add(TSGeofence.fromJson(new JSONObject(c.getString(0))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return geofences;
    }

    public synchronized int deleteGeofence(String identifier) {
        return getWritableDatabase().delete("geofences", "identifier = ?", new String[]{identifier});
    }

    public synchronized void deleteAllGeofences() {
        getWritableDatabase().delete("geofences", null, null);
    }

    // ---- log ----

    public synchronized void insertLog(long timestamp, String level, String message) {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("level", level);
        values.put("message", message);
        getWritableDatabase().insert("log", null, values);
    }

    public synchronized void pruneLog(long before) {
        // The cutoff is exclusive; a row stamped exactly at before is kept.
        getWritableDatabase().delete("log", "timestamp < ?", new String[]{String.valueOf(before)});
    }

    /**
     * Rows as {timestamp, level, message} between the query's start and end, in its order, at most
     * its limit.
     */
    public synchronized List<Object[]> getLog(SQLQuery query) {
        List<String> args = new ArrayList<>();
        // Starting with "1 = 1" lets each filter append with AND; for example, start 1000 and end
        // 0 give "1 = 1 AND timestamp >= ?" with the argument "1000".
        StringBuilder where = new StringBuilder("1 = 1");
        if (query.getStart() > 0) {
            where.append(" AND timestamp >= ?");
            args.add(String.valueOf(query.getStart()));
        }
        if (query.getEnd() > 0) {
            where.append(" AND timestamp <= ?");
            args.add(String.valueOf(query.getEnd()));
        }
        // Any order value other than ORDER_DESC reads in ascending order.
        String order = "id " + (query.getOrder() == SQLQuery.ORDER_DESC ? "DESC" : "ASC");
        String limit = query.getLimit() > 0 ? String.valueOf(query.getLimit()) : null;
        List<Object[]> rows = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("log", new String[]{"timestamp", "level", "message"},
                where.toString(), args.toArray(new String[0]), null, null, order, limit)) {
            while (c.moveToNext()) rows.add(new Object[]{c.getLong(0), c.getString(1), c.getString(2)});
        }
        return rows;
    }

    public synchronized void deleteLog() {
        getWritableDatabase().delete("log", null, null);
    }
}
