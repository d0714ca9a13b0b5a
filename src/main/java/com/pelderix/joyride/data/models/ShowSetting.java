/*
 * Maps a per-show settings row of the SQLite "show_settings" table, one row per show id, to and
 * from an object. read takes the next cursor row by column position, so the COLUMN_ constants must
 * follow the column order in MIGRATION_0. toContentValues writes all three columns back.
 */
package com.pelderix.joyride.data.models;

import android.content.ContentValues;
import android.database.Cursor;

public class ShowSetting {

    public static final String TABLE = "show_settings";
    public static final String MIGRATION_0 = "CREATE TABLE " + TABLE + " (show_id INTEGER PRIMARY KEY, autodownload INTEGER DEFAULT 1, last_viewed_at INTEGER DEFAULT 0)";

    private static final int COLUMN_SHOW_ID = 0;
    private static final int COLUMN_AUTODOWNLOAD = 1;
    private static final int COLUMN_LAST_VIEWED_AT = 2;

    private int showId;
    /**
     * These defaults match the table's DEFAULT clauses (autodownload 1, last_viewed_at 0), so a
     * new ShowSetting and a freshly inserted row agree.
     */
    private int autodownload = 1;
    private long lastViewedAt = 0;

    private ShowSetting() {
    }

    public ShowSetting(int showId) {
        setShowId(showId);
    }

    /**
     * Moves the cursor forward one row before reading, and returns null if the cursor is null or
     * exhausted.
     */
    public static ShowSetting read(Cursor cursor) {
        ShowSetting setting = null;
        if (cursor != null && cursor.moveToNext()) {
            setting = new ShowSetting();
            setting.setShowId(cursor.getInt(COLUMN_SHOW_ID));
            setting.setAutodownload(cursor.getInt(COLUMN_AUTODOWNLOAD));
            setting.setLastViewedAt(cursor.getLong(COLUMN_LAST_VIEWED_AT));
        }
        return setting;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // show_id is written because it is the primary key and is not generated, so it alone
        // identifies the row the values belong to.
        values.put("show_id", getShowId());
        values.put("autodownload", getAutodownload());
        values.put("last_viewed_at", getLastViewedAt());
        return values;
    }

    public int getShowId() {
        return showId;
    }

    public void setShowId(int showId) {
        this.showId = showId;
    }

    public int getAutodownload() {
        return autodownload;
    }

    public void setAutodownload(int autodownload) {
        this.autodownload = autodownload;
    }

    public long getLastViewedAt() {
        return lastViewedAt;
    }

    public void setLastViewedAt(long lastViewedAt) {
        this.lastViewedAt = lastViewedAt;
    }
}
