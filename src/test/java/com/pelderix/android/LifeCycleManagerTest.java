package com.pelderix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.pelderix.joyride.AppTestCase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.Test;

public class LifeCycleManagerTest extends AppTestCase {

    /** A timed Wi-Fi lock drops when its timers run; one taken with no timeout stays. */
    @Test
    public void wifiLockWithoutTimeoutOutlastsTheTimers() throws Exception {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        LifeCycleManager manager = app().getLifeCycleManager();
        runNewTimers(() -> manager.acquireWifiLock(10000));
        assertEquals(0, shadowOf(wifi).getActiveLockCount());

        runNewTimers(() -> manager.acquireWifiLock(-1));
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
    }

    /** Does the step, then runs at once the timers it scheduled, as if their time had passed. */
    private static void runNewTimers(Runnable step) {
        BlockingQueue<Runnable> queue = ((ScheduledThreadPoolExecutor) BTApplication.getScheduledExecutorService()).getQueue();
        List<Runnable> before = new ArrayList<>(queue);
        step.run();
        for (Runnable task : new ArrayList<>(queue)) {
            if (!before.contains(task) && queue.remove(task)) {
                task.run();
            }
        }
    }
}
