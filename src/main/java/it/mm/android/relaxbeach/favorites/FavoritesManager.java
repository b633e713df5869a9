package it.mm.android.relaxbeach.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.mm.android.relaxbeach.MainActivity;
import it.mm.android.relaxbeach.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Favourite pages and the last page shown, kept in SQLite. Pages are identified by their index in
 * the pager (the same index as ocean_title_array and the MediaResources tables). The favourites
 * are also held in memory, so the pager can ask for them on every page without touching the
 * database.
 */
public class FavoritesManager {

    private static final String DATABASE_NAME = "favorites.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_FAVORITES = "favorites";
    private static final String COLUMN_PAGE_INDEX = "page_index";

    /**
     * One-row table: the row with id 0 holds the last page shown.
     */
    private static final String TABLE_LAST_POSITION = "last_position";
    private static final String COLUMN_ID = "id";
    private static final int LAST_POSITION_ROW = 0;

    private final MainActivity activity;
    private DatabaseHelper databaseHelper;
    private SQLiteDatabase database;

    /**
     * Sorted, so titles and indexes come out in page order.
     */
    private final TreeSet<Integer> favorites = new TreeSet<>();
    private int lastPosition = -1;

    public FavoritesManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens the database and reads the favourites and the last page into memory.
     */
    public void load() {
        close();
        databaseHelper = new DatabaseHelper(activity);
        database = databaseHelper.getWritableDatabase();

        favorites.clear();
        Cursor cursor = database.query(TABLE_FAVORITES, new String[]{COLUMN_PAGE_INDEX},
                null, null, null, null, COLUMN_PAGE_INDEX);
        try {
            while (cursor.moveToNext()) {
                favorites.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }

        lastPosition = -1;
        cursor = database.query(TABLE_LAST_POSITION, new String[]{COLUMN_PAGE_INDEX},
                COLUMN_ID + " = ?", new String[]{String.valueOf(LAST_POSITION_ROW)},
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                lastPosition = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Closes the database. The data read stays in memory, but later writes are ignored.
     */
    public void close() {
        if (databaseHelper != null) {
            databaseHelper.close();
        }
        databaseHelper = null;
        database = null;
    }

    private boolean isOpen() {
        return database != null && database.isOpen();
    }

    /**
     * Deletes every favourite and returns how many there were (0 when there were none, or when the
     * database is closed).
     */
    public int eraseAll() {
        if (!isOpen()) {
            return 0;
        }
        int erased = database.delete(TABLE_FAVORITES, null, null);
        favorites.clear();
        return erased;
    }

    /**
     * Titles of the favourite pages, in page order.
     */
    public List<String> getFavoriteTitles() {
        String[] titles = activity.getResources().getStringArray(R.array.ocean_title_array);
        List<String> result = new ArrayList<>();
        for (Integer index : favorites) {
            result.add(titles[index]);
        }
        return result;
    }

    /**
     * Indexes of the favourite pages, in the same order and with the same length as
     * getFavoriteTitles().
     */
    public List<Integer> getFavoriteIndexes() {
        return new ArrayList<>(favorites);
    }

    /**
     * The last page shown, or -1 when none was saved.
     */
    public int getLastPosition() {
        return lastPosition;
    }

    public boolean isFavorite(int index) {
        return favorites.contains(index);
    }

    /**
     * Adds the page to the favourites, or removes it when it already is one. Does nothing when the
     * database is closed.
     */
    public void toggleFavorite(int index) {
        if (!isOpen()) {
            return;
        }
        if (favorites.contains(index)) {
            database.delete(TABLE_FAVORITES, COLUMN_PAGE_INDEX + " = ?",
                    new String[]{String.valueOf(index)});
            favorites.remove(index);
        } else {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PAGE_INDEX, index);
            database.insertWithOnConflict(TABLE_FAVORITES, null, values,
                    SQLiteDatabase.CONFLICT_IGNORE);
            favorites.add(index);
        }
    }

    /**
     * Saves the page shown. Only a change is written; nothing happens when the database is closed.
     */
    public void setLastPosition(int index) {
        if (!isOpen() || index == lastPosition) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, LAST_POSITION_ROW);
        values.put(COLUMN_PAGE_INDEX, index);
        database.insertWithOnConflict(TABLE_LAST_POSITION, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        lastPosition = index;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " ("
                    + COLUMN_PAGE_INDEX + " INTEGER PRIMARY KEY)");
            db.execSQL("CREATE TABLE " + TABLE_LAST_POSITION + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY, "
                    + COLUMN_PAGE_INDEX + " INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only one version exists so far.
        }
    }
}
