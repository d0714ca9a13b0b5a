/*
 * Maps one row of the downloads table to an object and back. read() advances a cursor by one row
 * and fills every field by column position, while toContentValues() writes every field back by
 * column name. The public constructor starts a record for a track, stamped with the current time.
 * Setters then change status, progress and the other fields before the row is written again.
 */
package com.pelderix.joyride.data.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Row model for the SQLite "downloads" table, one row per track_id. status is -1 failed, 1
 * running, 2 paused, 3 done; type is 0 automatic (sync), 1 manual; dm_status is DownloadManager's
 * own status.
 */
public class Download {

    /**
     * Positions in a row of all columns, in the order of the table's migration.
     */
    private static final int COLUMN_TRACK_ID = 0;
    private static final int COLUMN_DOWNLOAD_ID = 1;
    private static final int COLUMN_FILENAME = 2;
    private static final int COLUMN_STATUS = 3;
    private static final int COLUMN_TYPE = 4;
    private static final int COLUMN_TOTAL_BYTES = 5;
    private static final int COLUMN_PROGRESS = 6;
    private static final int COLUMN_START_AT = 7;
    private static final int COLUMN_END_AT = 8;
    private static final int COLUMN_DM_STATUS = 9;

    private int trackId;
    private long downloadId;
    private String filename;
    private int status;
    private int type;
    private long totalBytes;
    private int progress;
    private long startAt;
    private long endAt;
    private int dmStatus;

    /**
     * Each call moves the cursor forward one row, so repeated calls walk the result set. It
     * returns null for a null cursor or when no row is left, for example on an empty query. The
     * fixed column positions only match when the query returns every column in table order.
     */
    public static Download read(Cursor cursor) {
        Download download = null;
        if (cursor != null && cursor.moveToNext()) {
            download = new Download();
            download.trackId = cursor.getInt(COLUMN_TRACK_ID);
            download.downloadId = cursor.getLong(COLUMN_DOWNLOAD_ID);
            download.filename = cursor.getString(COLUMN_FILENAME);
            download.status = cursor.getInt(COLUMN_STATUS);
            download.type = cursor.getInt(COLUMN_TYPE);
            download.totalBytes = cursor.getLong(COLUMN_TOTAL_BYTES);
            download.progress = cursor.getInt(COLUMN_PROGRESS);
            download.startAt = cursor.getLong(COLUMN_START_AT);
            download.endAt = cursor.getLong(COLUMN_END_AT);
            download.dmStatus = cursor.getInt(COLUMN_DM_STATUS);
        }
        return download;
    }

    /**
     * Used only by read(), which fills each field straight from the cursor.
     */
    private Download() {
    }

    /**
     * A new download starts now.
     */
    public Download(int trackId) {
        this.trackId = trackId;
        // The start time is in epoch milliseconds. Every other field keeps its Java default, so
        // status is 0, none of the values the class comment lists, until setStatus is called.
        // end_at and total_bytes stay 0 until set.
        this.startAt = System.currentTimeMillis();
    }

    /**
     * track_id is included because it is the primary key and is never generated.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("track_id", trackId);
        values.put("download_id", downloadId);
        // The filename may still be null here, as it is for a record from the public constructor;
        // put() then stores a SQL NULL.
        values.put("filename", filename);
        values.put("status", status);
        values.put("type", type);
        values.put("total_bytes", totalBytes);
        values.put("progress", progress);
        values.put("start_at", startAt);
        values.put("end_at", endAt);
        values.put("dm_status", dmStatus);
        return values;
    }

    public int getTrackId() {
        return trackId;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDmStatus(int dmStatus) {
        this.dmStatus = dmStatus;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setEndAt(long endAt) {
        this.endAt = endAt;
    }
}
