/*
 * Maps one row of the SQLite "listens" table to and from an object. MIGRATION_0 creates the table.
 * read turns the next row of a query cursor into a Listen, and toContentValues turns a Listen back
 * into column values for an insert or update. The COLUMN_ index constants must keep the same order
 * as the columns in MIGRATION_0, because read fetches values by position, not by name. The ACTION_
 * and STATUS_ constants are the values kept in the action and status columns.
 */
package com.pelderix.joyride.data.models;

import android.content.ContentValues;
import android.database.Cursor;

public class Listen {

    public static final String TABLE = "listens";
    /**
     * The column order here fixes the positions COLUMN_ID through COLUMN_REPORTED_AT. Adding or
     * reordering a column means renumbering those constants. A cursor passed to read must return
     * every column in this order, as SELECT * does.
     */
    public static final String MIGRATION_0 = "CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER, show_id INTEGER, position INTEGER, progress REAL, volume INTEGER, status INTEGER, mode TEXT, action TEXT, updated_at INTEGER, reported_at INTEGER)";

    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_FWD = "action_fwd";
    public static final String ACTION_RWD = "action_rwd";
    public static final String ACTION_FWD_SEEK = "action_fwd_seek";
    public static final String ACTION_RWD_SEEK = "action_rwd_seek";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_ERRORED = "action_errored";

    /**
     * Kept in the status column; a new Listen starts at STATUS_LISTENING.
     */
    public static final int STATUS_LISTENING = 0;
    public static final int STATUS_FINISHED = 1;

    private static final int COLUMN_ID = 0;
    private static final int COLUMN_TRACK_ID = 1;
    private static final int COLUMN_SHOW_ID = 2;
    private static final int COLUMN_POSITION = 3;
    private static final int COLUMN_PROGRESS = 4;
    private static final int COLUMN_VOLUME = 5;
    private static final int COLUMN_STATUS = 6;
    private static final int COLUMN_MODE = 7;
    private static final int COLUMN_ACTION = 8;
    private static final int COLUMN_UPDATED_AT = 9;
    private static final int COLUMN_REPORTED_AT = 10;

    private int id;
    private int trackId;
    private int showId;
    private double progress;
    private int position;
    private int volume;
    private int status = STATUS_LISTENING;
    /**
     * mode and action start as empty strings, but read copies whatever the cursor holds, so a NULL
     * column still yields null here.
     */
    private String mode = "";
    private String action = "";
    private long updatedAt;
    private long reportedAt;

    /**
     * Advances the cursor one row before reading, so repeated calls walk the result set. Returns
     * null when the cursor is null or has no further row, so a loop such as while ((l = read(c))
     * != null) stops cleanly.
     */
    public static Listen read(Cursor cursor) {
        Listen listen = null;
        if (cursor != null && cursor.moveToNext()) {
            listen = new Listen();
            listen.setId(cursor.getInt(COLUMN_ID));
            listen.setTrackId(cursor.getInt(COLUMN_TRACK_ID));
            listen.setShowId(cursor.getInt(COLUMN_SHOW_ID));
            listen.setPosition(cursor.getInt(COLUMN_POSITION));
            listen.setProgress(cursor.getDouble(COLUMN_PROGRESS));
            listen.setVolume(cursor.getInt(COLUMN_VOLUME));
            listen.setStatus(cursor.getInt(COLUMN_STATUS));
            listen.setMode(cursor.getString(COLUMN_MODE));
            listen.setAction(cursor.getString(COLUMN_ACTION));
            listen.setUpdatedAt(cursor.getLong(COLUMN_UPDATED_AT));
            listen.setReportedAt(cursor.getLong(COLUMN_REPORTED_AT));
        }
        return listen;
    }

    /**
     * Only read uses this constructor, and it fills every field from the row, id included.
     */
    private Listen() {
    }

    public Listen(int trackId) {
        setTrackId(trackId);
    }

    /**
     * id is left out, so an insert lets AUTOINCREMENT assign it and an update never rewrites the
     * key. The other ten columns are always written, so a field still at its default, such as
     * status 0, overwrites what the row held.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("track_id", getTrackId());
        values.put("show_id", getShowId());
        values.put("position", getPosition());
        values.put("progress", getProgress());
        values.put("volume", getVolume());
        values.put("status", getStatus());
        values.put("mode", getMode());
        values.put("action", getAction());
        values.put("updated_at", getUpdatedAt());
        values.put("reported_at", getReportedAt());
        return values;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTrackId() {
        return trackId;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getShowId() {
        return showId;
    }

    public void setShowId(int showId) {
        this.showId = showId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getReportedAt() {
        return reportedAt;
    }

    public void setReportedAt(long reportedAt) {
        this.reportedAt = reportedAt;
    }
}
