/*
 * Content provider over one SQLite database with a cars table and a news table. query serves the
 * cars collection, a single car by _id and the news collection, each with a default order. insert
 * and update work on the two collections only, and delete is refused. Every successful write calls
 * notifyChange on the written URI, and query registers its URI on the cursor, which is how
 * loader-backed lists refresh. DatabaseHelper creates both tables on first open and fills cars
 * from the raw plist, so afterwards only news rows are added.
 */
package com.allanex.maengelreport.models;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.allanex.maengelreport.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * Serves content://com.allanex.maengelreport.provider/cars, cars/<_id> and news from SQLite. The
 * cars are seeded from R.raw.cars when the database is created.
 */
public class DataProvider extends ContentProvider {
    public static final String AUTHORITY = "com.allanex.maengelreport.provider";
    public static final Uri CARS_URI = Uri.parse("content://" + AUTHORITY + "/cars");
    public static final Uri NEWS_URI = Uri.parse("content://" + AUTHORITY + "/news");

    private static final int CARS = 1;
    private static final int CAR = 2;
    private static final int NEWS = 3;
    /**
     * Maps a URI to CARS, CAR or NEWS; anything else gives NO_MATCH, which query, insert and
     * update reject with IllegalArgumentException.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        matcher.addURI(AUTHORITY, "cars", CARS);
        matcher.addURI(AUTHORITY, "cars/#", CAR);
        matcher.addURI(AUTHORITY, "news", NEWS);
    }

    /**
     * Each language adds one description column and three fault columns to the cars table, e.g.
     * description_german and fault0_german to fault2_german.
     */
    private static final String[] LANGUAGES = { "german", "english", "italian", "french", "polish", "swedish" };

    /**
     * SQLiteOpenHelper opens lazily: the file and tables are created at the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHelper database;

    @Override
    public boolean onCreate() {
        database = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor;

        switch (matcher.match(uri)) {
            case CARS:
                // Rows of one name and model follow each other by mileage type, as the car list
                // expects when it merges them.
                cursor = db.query("cars", projection, selection, selectionArgs, null, null,
                        sortOrder != null ? sortOrder : "long_name, model, mileage_type");
                break;
            case CAR:
                // The id comes from the URI's last segment, which the # pattern requires to be
                // numeric; the caller's selection and sort order are ignored here.
                cursor = db.query("cars", projection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
                break;
            case NEWS:
                cursor = db.query("news", projection, selection, selectionArgs, null, null,
                        sortOrder != null ? sortOrder : "date DESC");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Ties the cursor to the queried URI, so a later notifyChange on that URI makes loaders
        // watching it reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** A news item whose remoteId is stored already is not inserted again; the result is then null. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // table rejects cars/<_id>, so single rows cannot be inserted or updated through their own
        // URI.
        String table = table(uri);
        // With CONFLICT_IGNORE, a duplicate of the news table's UNIQUE remoteId returns -1 instead
        // of throwing. This lets the feed task insert every item on each run.
        long id = database.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1) {
            // Nothing is notified when no row was inserted, so a feed with only known items does
            // not reload the list.
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        // When no row matches, as for a news image whose item is missing, no change is notified.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Nothing is deleted");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        switch (matcher.match(uri)) {
            case CARS:
                return "cars";
            case NEWS:
                return "news";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context context;

        DatabaseHelper(Context context) {
            // Version 1 with an empty onUpgrade: the schema is only ever created, in onCreate.
            super(context, "maengelreport.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the language columns, e.g. ", description_german TEXT, fault0_german TEXT,
            // fault1_german TEXT, fault2_german TEXT" for one language, 24 columns in all.
            StringBuilder texts = new StringBuilder();
            for (String language : LANGUAGES) {
                texts.append(", description_").append(language).append(" TEXT");
                for (int i = 0; i < 3; i++) {
                    texts.append(", fault").append(i).append('_').append(language).append(" TEXT");
                }
            }
            db.execSQL("CREATE TABLE cars (_id INTEGER PRIMARY KEY AUTOINCREMENT, class_type INTEGER, mileage_type INTEGER,"
                    + " long_name TEXT, model TEXT, modelYear TEXT, image_name TEXT" + texts + ", index_type TEXT,"
                    + " total0_value REAL, total1_value REAL, total2_value REAL, chassis_value REAL, engine_value REAL,"
                    + " body_value REAL, brake_value REAL, eletronics_value REAL, chassis_rating INTEGER,"
                    + " engine_rating INTEGER, body_rating INTEGER, brake_rating INTEGER, electronics_rating INTEGER)");
            // remoteId is UNIQUE, so the provider's conflict-ignoring insert drops repeated feed
            // items.
            db.execSQL("CREATE TABLE news (_id INTEGER PRIMARY KEY AUTOINCREMENT, remoteId TEXT UNIQUE, title TEXT,"
                    + " text TEXT, date INTEGER, imageId TEXT, imageUrl TEXT, thumbData BLOB, imageData BLOB)");
            // The cars are seeded inside onCreate; if the raw data cannot be read, the thrown
            // exception aborts creation and the next open tries again.
            seedCars(db);
        }

        @SuppressWarnings("unchecked")
        private void seedCars(SQLiteDatabase db) {
            List<Map<String, Object>> cars;
            try (InputStream in = context.getResources().openRawResource(R.raw.cars)) {
                // available() is taken as the whole length of the raw resource; readFully fills
                // exactly that many bytes or throws EOFException, which is an IOException.
                byte[] data = new byte[in.available()];
                new DataInputStream(in).readFully(data);
                cars = (List<Map<String, Object>>) Plist.fromXml(new String(data, "UTF-8")).get("cars");
            } catch (IOException | XmlParseException e) {
                throw new IllegalStateException("Car data cannot be read", e);
            }

            // Each plist dictionary becomes one row, so its keys must be column names of the cars
            // table, or that row is not inserted.
            for (Map<String, Object> car : cars) {
                ContentValues values = new ContentValues();
                for (Map.Entry<String, Object> entry : car.entrySet()) {
                    Object value = entry.getValue();
                    // Integers and doubles keep their SQL type; everything else, including
                    // booleans and dates, is stored as its string form.
                    if (value instanceof Integer) {
                        values.put(entry.getKey(), (Integer) value);
                    } else if (value instanceof Double) {
                        values.put(entry.getKey(), (Double) value);
                    } else {
                        values.put(entry.getKey(), String.valueOf(value));
                    }
                }
                db.insert("cars", null, values);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
