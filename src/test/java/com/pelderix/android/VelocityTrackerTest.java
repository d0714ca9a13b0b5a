/*
 * Tests the speed report that JoyrideService logs when a track starts playing, and the
 * LocationTracker beneath it. Playing a track through the app's player lets the service ask for
 * location fixes. The simulated fixes, the allow-GPS preference and the provider state decide what
 * gets logged. passTime runs the app's scheduled executor by hand, so the lock window closes
 * without real waiting. assertReported keeps only log lines ending in the velocity tracker's
 * current stamp, and any service a test started is destroyed afterwards.
 */
package com.pelderix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pelderix.android.utils.LocationTracker;
import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.JoyrideService;
import com.pelderix.joyride.data.models.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class VelocityTrackerTest extends AppTestCase {
    private LocationManager gps;
    /**
     * Fix times are set relative to this, as milliseconds after the test began.
     */
    private final long now = System.currentTimeMillis();
    /**
     * What the tracker's listener heard, in order: "none" or "lat,lon at speed".
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Null unless the test started the service.
     */
    private ServiceController<JoyrideService> service;

    @Before
    public void findGps() {
        // Fixes are fed into Robolectric's shadow of this manager.
        gps = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The service leaves the (process-wide) event bus, as when the system destroys it. */
    @After
    public void destroyService() {
        // Tests that use only LocationTracker never build the service.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void loadingATrackReportsTheTopSpeedOnce() throws Exception {
        startServiceAndPlay(101);
        shadowOf(gps).simulateLocation(fix("gps", 52.50, 13.40, 8f, 0, 10));
        shadowOf(gps).simulateLocation(fix("gps", 52.51, 13.41, 10f, 1000, 10));
        shadowOf(gps).simulateLocation(fix("gps", 52.52, 13.42, 4f, 2000, 10));
        // The whole lock window runs out after the three fixes.
        passTime(60_000);

        // The top speed of the three fixes is 10 m/s, about 22.37 mph, logged as 22; lat and lon
        // are those of the latest fix.
        assertReported("velocity mph=22 lat=52.52 lon=13.42 lock_time=[0-9.]+ velocity_stamp=[0-9a-z]{10}");
        // Once the report is made, the service no longer listens for fixes.
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void noFixWithinTheLockWindowReportsNoVelocity() throws Exception {
        startServiceAndPlay(101);
        // No fix arrives before the window closes.
        passTime(60_000);

        assertReported("no_velocity velocity_stamp=[0-9a-z]{10}");
    }

    @Test
    public void gpsNotAllowedOrSwitchedOffIsNeverAsked() throws Exception {
        // With the preference off, no location listener is registered at all.
        app().getSharedPreferences().edit().putBoolean("pref_allow_gps_location", false).commit();
        startServiceAndPlay(101);
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());

        app().getSharedPreferences().edit().putBoolean("pref_allow_gps_location", true).commit();
        // GPS is allowed again but its provider is off, so a second track must still register
        // nothing.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        play(102);
        passTime(60_000);
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        // The empty pattern means not even no_velocity is logged for this stamp when GPS is never
        // asked.
        assertReported("");
    }

    /** No fix: none. Then fixes refine the entry (an older, less accurate one is dropped): one answer. */
    @Test
    public void locationTrackerReportsNoneOrTheRefinedFixWithTheTopSpeed() throws Exception {
        // LocationTracker is used directly, without the service.
        LocationTracker tracker = new LocationTracker(app());
        tracker.addListener(new LocationTracker.Listener() {
            @Override
            public void onNewLocation(Location l) {
                heard.add(l.getLatitude() + "," + l.getLongitude() + " at " + l.getSpeed());
            }

            @Override
            public void onNoNewLocation() {
                heard.add("none");
            }
        });
        tracker.start();
        // No fix comes within the window, so the listener gets one onNoNewLocation call.
        passTime(60_000);
        assertEquals(Arrays.asList("none"), heard);

        // The same tracker is started a second time, with its listener still attached.
        tracker.start();
        shadowOf(gps).simulateLocation(fix("gps", 52.50, 13.40, 3f, 0, 50));
        // A fix from the network provider counts as well: its 6 m/s ends up as the reported top
        // speed.
        shadowOf(gps).simulateLocation(fix("network", 52.51, 13.41, 6f, 5000, 20));
        shadowOf(gps).simulateLocation(fix("gps", 52.52, 13.42, 2f, 10000, 20));
        // This fix is older than the one at 10 s and far less accurate, so it is dropped entirely
        // and its 30 m/s never becomes the top speed.
        shadowOf(gps).simulateLocation(fix("gps", 53.00, 14.00, 30f, 9000, 400));
        passTime(60_000);
        // One answer: the position of the 10 s fix, with the highest speed of the kept fixes (3, 6
        // and 2 give 6.0).
        assertEquals(Arrays.asList("none", "52.52,13.42 at 6.0"), heard);
        // The tracker stops listening after it answers.
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }

    private void startServiceAndPlay(int trackId) throws Exception {
        // The service is only created, not started by an intent.
        service = Robolectric.buildService(JoyrideService.class).create();
        // Robolectric's media player then reports a 60000 ms duration and no preparation delay for
        // every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        play(trackId);
    }

    /** The user plays a track of show 1 (the player goes LOADING). */
    private void play(int trackId) throws Exception {
        String base = server.getBaseUrl();
        // The track's media url and both image urls point at the stub server; the images are those
        // of show 1.
        app().getPlayer().play(new Track(new JSONObject().put("id", trackId).put("title", "Track " + trackId)
                .put("media_url", base + "/media/" + trackId + ".wav").put("image_thumb", base + "/images/show1_thumb.png")
                .put("image_large", base + "/images/show1_large.png")));
        // Idling runs what play posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix as the device reports it, taken the given ms after the test began. */
    private Location fix(String provider, double lat, double lon, float speed, long after, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setAccuracy(accuracy);
        // Times are absolute wall-clock milliseconds, offset from now.
        l.setTime(now + after);
        return l;
    }

    /** Time passes for the app's timers: its scheduled tasks due within the span run, in order. */
    private void passTime(long millis) {
        // The main thread runs first, so any work it posts that schedules new tasks is queued
        // before the scan.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast needs the app's executor to be a ScheduledThreadPoolExecutor; its queue holds
        // the pending delayed tasks.
        BlockingQueue<Runnable> queue = ((ScheduledThreadPoolExecutor) BTApplication.getScheduledExecutorService()).getQueue();
        List<Runnable> due = new ArrayList<>();
        for (Runnable task : queue) {
            // A task is due if its remaining delay fits in the span: with 60000 ms, a task 30000
            // ms away runs and one 90000 ms away stays queued.
            if (((Delayed) task).getDelay(TimeUnit.MILLISECONDS) <= millis) {
                due.add(task);
            }
        }
        // Sorted by delay, earliest first, so the tasks run in the order their timers would fire.
        due.sort((a, b) -> ((Delayed) a).compareTo((Delayed) b));
        for (Runnable task : due) {
            // Removing the task first keeps the executor's own thread from also running it, and
            // skips any task no longer queued.
            if (queue.remove(task)) {
                task.run();
            }
            // Each run may post work to the main thread, and that work runs before the next task;
            // tasks scheduled during this loop are not run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What JoyrideService reported of this run's velocity (its stamp), one line per report. */
    private void assertReported(String regex) {
        StringBuilder reports = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JoyrideService")) {
            // A line counts only if it ends with the stamp the app's velocity tracker now holds;
            // lines with any other stamp are ignored.
            if (item.msg.endsWith("velocity_stamp=" + app().getVelocityTracker().getVelocityStamp())) {
                // Matched lines are joined by newlines, so the regex must match all of them at
                // once and two reports fail a one-line pattern.
                reports.append(reports.length() > 0 ? "\n" : "").append(item.msg);
            }
        }
        // The joined text becomes the failure message.
        assertTrue(reports.toString(), reports.toString().matches(regex));
    }
}
