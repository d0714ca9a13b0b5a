package com.pelderix.joyride.utils;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;

import com.pelderix.joyride.App;

import java.io.File;
import java.io.IOException;

/**
 * General helpers: logging, file locations, pixel and date conversions.
 */
public class Util {

    /**
     * Logs the message under the class's simple name, followed by key=value pairs. A key without a
     * value (odd count) is logged alone.
     */
    public static void log(int priority, Class<?> cls, String message, String... keyValues) {
        StringBuilder builder = new StringBuilder(String.valueOf(message));
        if (keyValues != null) {
            for (int i = 0; i < keyValues.length; i += 2) {
                builder.append(' ').append(keyValues[i]);
                if (i + 1 < keyValues.length) {
                    builder.append('=').append(keyValues[i + 1]);
                }
            }
        }
        Log.println(priority, cls.getSimpleName(), builder.toString());
    }

    /**
     * A file under the app's external files folder; its parent folders are made.
     */
    public static File getExternalFile(String... path) throws IOException {
        return makeFile(App.getInstance().getExternalFilesDir(null), path);
    }

    /**
     * A file under the external storage root, kept when the app is removed; its parent folders
     * are made.
     */
    public static File getPermanentExternalFile(String... path) throws IOException {
        return makeFile(Environment.getExternalStorageDirectory(), path);
    }

    public static File getCacheFile(String dir, String name) {
        File folder = new File(App.getInstance().getCacheDir(), dir);
        folder.mkdirs();
        return new File(folder, name);
    }

    private static File makeFile(File root, String... path) throws IOException {
        if (root == null) {
            throw new IOException("external storage unavailable");
        }
        File file = root;
        for (String part : path) {
            file = new File(file, part);
        }
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        return file;
    }

    public static int dipToPixel(Context context, int dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Short relative time, e.g. "3 days ago".
     */
    public static String formatRelativeDateShort(long ms) {
        return DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    /**
     * "Today", "Yesterday", else the date.
     */
    public static String formatRelativeDateLong(Context context, long ms) {
        if (DateUtils.isToday(ms) || DateUtils.isToday(ms + DateUtils.DAY_IN_MILLIS)) {
            return DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
        }
        return DateUtils.formatDateTime(context, ms, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    /**
     * Whole days between the day of ms and the day starting at todayMidnightMs: 0 for today, 1
     * for yesterday.
     */
    public static long daysAgoFrom(long ms, long todayMidnightMs) {
        if (ms >= todayMidnightMs) {
            return 0;
        }
        return (todayMidnightMs - ms - 1) / DateUtils.DAY_IN_MILLIS + 1;
    }
}
